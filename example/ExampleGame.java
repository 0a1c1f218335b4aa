// Runs the example game on Robolectric's device and prints the dialogs that kbdrmsrv shows:
// mvn -B test -Dtest=ExampleGame -Dkbdrmsrv.server=http://127.0.0.1:8080 -Dexample.installed=com.xmcy.hykb
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * Each name in the comma-separated example.installed property is registered with Robolectric's
     * package manager before the activity starts, so the installed-app checks see it. Blank
     * entries are skipped, including the empty default.
     */
    @Test
    public void run() throws InterruptedException {
        for (String name : System.getProperty("example.installed", "").split(",")) {
            if (name.trim().isEmpty()) continue;
            PackageInfo info = new PackageInfo();
            info.packageName = name.trim();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // setup() takes the activity through create, start and resume, so the initialize and
        // simpleCheck calls in onCreate run here.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // The real pause leaves time for the server answers. idle() then runs what was queued on
        // the main looper, which is where the dialogs get shown.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowDialog.getShownDialogs().isEmpty()) System.out.println("no dialog");
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // The cast only holds while every shown dialog is an AlertDialog; any other kind
            // throws ClassCastException.
            AlertDialog dialog = (AlertDialog) shown;
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                // Only buttons with text are printed, so a button the dialog never set, whose text
                // is empty, is skipped.
                if (button.getText().length() > 0) System.out.println("  button: " + button.getText());
            }
        }
    }
}
