// Stand-in for com.android.support:support-fragment (not served by the registry): only the members this app calls.
package android.support.v4.app;

/** support Fragment 的替身：一个普通的 android.app.Fragment */
public class Fragment extends android.app.Fragment {
}
