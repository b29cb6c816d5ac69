/*
 * Shows a dialog from the dialog_info layout that the user can close only with its one button.
 * Building it also stores true under "dialog" in the default shared preferences, so the flag is
 * set when the dialog is constructed, even if it is never shown.
 */
package key.mouse.bluetooth.bluetoothmousekey.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import key.mouse.bluetooth.bluetoothmousekey.R;

public class DialogInfo  extends AlertDialog {

    private View.OnClickListener mOnCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public DialogInfo(final Activity context) {
        super( context );
        // The back key and taps outside do not close the dialog, which leaves the submit button's
        // dismiss as the way out.
        setCancelable( false );
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // No parent is passed because setView attaches the view to the dialog itself.
        final View v = inflater.inflate( R.layout.dialog_info, null );
        PrefUtils.putBool("dialog", true, context);
        initView(v);
        setView( v );
    }

    private void initView(View v) {
        v.findViewById(R.id.forgot_pass_submit).setOnClickListener(mOnCancelClick);
    }

    @Override
    public Bundle onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState( savedInstanceState );
    }
}
