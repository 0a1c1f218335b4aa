// The game's part: an Activity of an example game that calls kbdrmsrv as a game does.
import android.app.Activity;
import android.os.Bundle;

import com.valbevan.service.kbdrmsrv.impl.KBDRMServiceImpl;

public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty bundle makes initialize fall back to the app's own package name, as the tests
        // show.
        KBDRMServiceImpl.getInstance().initialize(this, "1001", "", "1.0");
        KBDRMServiceImpl.getInstance().simpleCheck(this);
    }
}
