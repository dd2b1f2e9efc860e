// Stand-in for AndroidX AppCompat's AppCompatActivity (served only from Google's registry):
// a plain Activity; the action bar comes from the manifest's platform theme.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Has no getSupportActionBar, which the AppCompat class provides.
 */
public class AppCompatActivity extends Activity {
}
