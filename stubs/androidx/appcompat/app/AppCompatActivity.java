// Stand-in for androidx.appcompat's AppCompatActivity, whose AAR cannot be linked with Debian's
// aapt: a plain Activity, which already has what RuntimePermissionActivity calls.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends plain Activity here, while androidx's AppCompatActivity extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
