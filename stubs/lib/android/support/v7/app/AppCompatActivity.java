// Stand-in for com.android.support:appcompat-v7 (not served by the registry): only the members this app calls.
package android.support.v7.app;

import android.app.Activity;

/** AppCompatActivity 的替身：一个普通的 Activity */
public class AppCompatActivity extends Activity {
}
