/*
 * Checks Home's Notifications tab against server data created through post(), which acts as other
 * users' apps would. The first test adds a follow and a talk like for user 1. It expects the like,
 * the follow and then a profile like already in the seed, and it follows row clicks to
 * OthersTimeline and DiscussionArea. The second test uploads a 30 by 30 picture for user 2 only.
 * It then rebinds that user's row with the next row's data, to check that a recycled row does not
 * keep the old avatar.
 */
package in.fenlatia.fullytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationsTest extends ServerTestCase {

    @Test
    public void listsFollowsLikesAndProfileLikesAndOpensThem() throws Exception {
        signIn(1, "Asha");
        // my_user_id is the follower and user_id the one followed, so user 2 now follows the
        // signed-in user 1.
        assertEquals(200, post("followUser", new JSONObject().put("my_user_id", 2).put("user_id", 1)).getInt("code"));
        assertEquals(200, post("likeTalk", new JSONObject().put("user_id", 2).put("talk_id", 1)).getInt("code"));

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ViewPager pager = home.findViewById(R.id.pager);
        // Stepping through tab 1 reaches tab 2 the way a swipe would.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        assertEquals("NOTIFICATIONS", pager.getAdapter().getPageTitle(2));
        RecyclerView list = home.findViewById(R.id.notifications);
        // Three rows: the two posted above plus the profile like already in the seed.
        waitFor(() -> list.getChildCount() == 3);
        TextView liked = list.getChildAt(0).findViewById(R.id.noti_message);
        TextView followed = list.getChildAt(1).findViewById(R.id.noti_message);
        assertEquals("Vikram liked your discussion : \"Potholes\"", liked.getText().toString());
        assertEquals("Vikram is now following you", followed.getText().toString());
        assertEquals("Meera liked your profile", ((TextView) list.getChildAt(2).findViewById(R.id.noti_message)).getText().toString());

        // A follow row opens the follower's timeline with their user_id; a like row opens the
        // liked discussion with its d_id.
        followed.performClick();
        Intent timeline = shadowOf(home).getNextStartedActivity();
        assertEquals(OthersTimeline.class.getName(), timeline.getComponent().getClassName());
        assertEquals(2, timeline.getIntExtra("user_id", 0));
        liked.performClick();
        Intent discussion = shadowOf(home).getNextStartedActivity();
        assertEquals(DiscussionArea.class.getName(), discussion.getComponent().getClassName());
        assertEquals(1, discussion.getIntExtra("d_id", 0));
    }

    @Test
    public void aReusedRowWithoutAPictureShowsThePlaceholder() throws Exception {
        signIn(1, "Asha");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Only user 2 gets a picture; user 3's follow is posted first so that user 2's later
        // follow sits at position 0, as the comment below describes.
        post("uploadProfilePic", new JSONObject().put("user_id", 2).put("image_data", Base64.getEncoder().encodeToString(jpeg.toByteArray())));
        post("followUser", new JSONObject().put("my_user_id", 3).put("user_id", 1));
        post("followUser", new JSONObject().put("my_user_id", 2).put("user_id", 1));

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ViewPager pager = home.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        RecyclerView list = home.findViewById(R.id.notifications);
        waitFor(() -> list.getChildCount() == 3);
        // Vikram's follow, with his picture, then Meera's, with none
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        ImageView avatar = row.itemView.findViewById(R.id.user_pic);
        // Waits until the avatar at position 0 is the uploaded 30 pixel picture.
        waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 30);
        // Rebinding the same holder with position 1, whose user has no picture, acts as a recycle;
        // the avatar must then change away from the 30 pixel image.
        list.getAdapter().bindViewHolder(row, 1);
        assertNotEquals(30, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }
}
