/*
 * Launches Splash and keeps building whichever activity the current one starts until it reaches
 * Home, printing each step. It then waits for the Talk tab's recent list to fill and prints every
 * non-empty visible text under the refresh view.
 */
package in.fenlatia.fullytalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the stand-in server with the shipped seed, then the manifest's launcher (Splash) under
 * Robolectric, following each activity that the app starts, and the texts that Home's Talk tab
 * shows once loaded. Runs only when named: mvn -q test -Dtest=StartApp
 */
public class StartApp extends ServerTestCase {

    @Override
    protected String seed() {
        return "stubs/server/seed.json";
    }

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server at " + server.url());
        Activity activity = Robolectric.buildActivity(Splash.class).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName());
        while (!(activity instanceof Home)) {
            Activity current = activity;
            // The one-element array lets the lambda hand back the started intent, since a lambda
            // cannot assign a local variable.
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
            // The activity class is loaded by name from the intent and built with it, so any chain
            // of started activities is followed.
            activity = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
            System.out.println("Started " + activity.getClass().getSimpleName());
        }
        RecyclerView recent = activity.findViewById(R.id.recent_post);
        // Waits for the adapter and for as many laid-out children as it has items.
        waitFor(() -> recent.getAdapter() != null && recent.getChildCount() == recent.getAdapter().getItemCount());
        for (String text : texts(activity.findViewById(R.id.refresh))) {
            if (!text.isEmpty()) {
                System.out.println(text);
            }
        }
    }
}
