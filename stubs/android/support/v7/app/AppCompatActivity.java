/*
 * Stand-in for appcompat-v7's AppCompatActivity, which the registries here do not serve. It adds
 * nothing to the real support-v4 FragmentActivity; the app's theme gives the platform action bar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
