package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydavik.hypnosisapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

/**
 * The start command (see README): starts the store server stand-in, launches the app's
 * MAIN/LAUNCHER activity under Robolectric as the system would, prints the first screen's visible
 * texts, and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StoreServer.start(Uri.parse(context.getString(R.string.domain_url)).getPort());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name comes from the manifest's MAIN/LAUNCHER entry, so this follows whichever
        // activity is declared there.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible, as a real launch
        // would.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Drains work posted to the main looper during startup, such as finishing AsyncTask
        // results, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk in layout order. An invisible view is skipped with all its children; an
     * empty TextView, an EditText included, prints its hint in brackets.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println(text.getText());
            } else if (text.getHint() != null) {
                System.out.println("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
