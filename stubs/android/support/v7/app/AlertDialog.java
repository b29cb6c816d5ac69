/*
 * Stand-in for appcompat-v7's AlertDialog, which the registries here do not serve: the platform
 * AlertDialog with the one constructor that the app calls.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }
}
