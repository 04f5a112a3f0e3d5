/*
 * Comment screen for one talk: the id comes from the d_id extra, comments are keyed by talk_id,
 * and the load answer also fills the subject lines.
 */
package in.fenlatia.fullytalk;

import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

public class DiscussionArea extends CommentsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion_area);
        setUpComments(getIntent().getIntExtra("d_id", 0));
    }

    @Override
    String idKey() {
        return "talk_id";
    }

    @Override
    String loadUrl() {
        return "http://203.0.113.10:3000/v1/talk?talk_id=" + id + "&user_id=" + app.getUserId(getApplicationContext());
    }

    @Override
    String postUrl() {
        return "http://203.0.113.10:3000/v1/talkComment";
    }

    @Override
    void showData(JSONObject response) {
        // The answer's data holds a talk object with the two subject lines and, beside it, the
        // comments array that becomes the list.
        JSONObject data = response.optJSONObject("data");
        JSONObject talk = data.optJSONObject("talk");
        ((TextView) findViewById(R.id.subject)).setText(talk.optString("subject"));
        ((TextView) findViewById(R.id.secondary_subject)).setText(talk.optString("secondary_subject"));
        comments = data.optJSONArray("comments");
    }
}
