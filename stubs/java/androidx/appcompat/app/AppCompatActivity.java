// Stand-in for androidx.appcompat's AppCompatActivity (an AAR on Google's repository, not served here):
// a plain Activity whose support action bar wraps the framework's action bar.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
