/*
 * Lets a touch release that ends a long press be swallowed. onLongClick sets a flag, and the touch
 * listener from getReleaseListener consumes the next ACTION_UP and clears the flag. The button
 * attaches neither listener itself, so both must be registered on it from outside for this to
 * happen.
 */
package key.mouse.bluetooth.bluetoothmousekey.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class MyButton extends Button implements View.OnLongClickListener {

    private Context            mContext;
    private View.OnTouchListener    mReleaseListener = new MyButton.OnReleaseListener();
    private boolean                 mEnabled = false;
    private CountDownTimer          mCountDownTimer;

    public MyButton(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true marks the long click as handled.
        mEnabled = true;
        return true;
    }


    public View.OnTouchListener getReleaseListener() { return mReleaseListener; }

    private class OnReleaseListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only a release that follows a long click is consumed. All other events, including
            // the release of a short tap, return false so normal click handling still runs.
            if( motionEvent.getAction() == MotionEvent.ACTION_UP && mEnabled ) {
                mEnabled = false;
                return true;
            }
            return false;
        }
    }



}
