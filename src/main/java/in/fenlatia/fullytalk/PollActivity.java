/*
 * Comment screen for a poll: the intent supplies the poll id and title, comments are keyed by
 * topic_id, and each row also shows a like count that opens the list of likers.
 */
package in.fenlatia.fullytalk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class PollActivity extends CommentsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_layout);
        setTitle(getIntent().getStringExtra("poll_title"));
        setUpComments(getIntent().getIntExtra("poll_id", 0));
    }

    @Override
    String idKey() {
        return "topic_id";
    }

    @Override
    String loadUrl() {
        return "http://203.0.113.10:3000/v1/topic?topic_id=" + id + "&user_id=" + app.getUserId(getApplicationContext());
    }

    @Override
    String postUrl() {
        return "http://203.0.113.10:3000/v1/topicComment";
    }

    @Override
    void showData(JSONObject response) {
        // Here the data key holds the comment array directly, unlike the talk answer.
        comments = response.optJSONArray("data");
    }

    @Override
    void bindComment(View itemView, final JSONObject comment) {
        TextView likeCount = (TextView) itemView.findViewById(R.id.like_count);
        // The like count appears only on poll rows, since only this subclass makes it visible.
        likeCount.setVisibility(View.VISIBLE);
        likeCount.setText(comment.optString("like_count") + " Likes");
        likeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment's comment_id is passed under the user_id extra, together with status
                // topic.
                startActivity(new Intent(PollActivity.this, DiscussionLikedUsers.class)
                        .putExtra("user_id", comment.optInt("comment_id")).putExtra("status", "topic"));
            }
        });
    }
}
