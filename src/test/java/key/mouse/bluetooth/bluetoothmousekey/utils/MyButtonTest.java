/*
 * Calls MyButton's release listener's onTouch directly with hand-made events, so no view dispatch
 * or timing is involved.
 */
package key.mouse.bluetooth.bluetoothmousekey.utils;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyButtonTest {
    private static boolean touch(View.OnTouchListener listener, View view, int action) {
        return listener.onTouch(view, MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void releaseListenerConsumesOnlyTheUpThatEndsALongPress() {
        MyButton button = new MyButton(RuntimeEnvironment.getApplication());
        View.OnTouchListener release = button.getReleaseListener();
        // An up with no long press before it is not consumed.
        assertFalse(touch(release, button, MotionEvent.ACTION_UP));
        assertTrue(button.onLongClick(button));
        // After onLongClick, a down passes through, the first up is consumed, and a second up is
        // not, so that release resets the long-press flag.
        assertFalse(touch(release, button, MotionEvent.ACTION_DOWN));
        assertTrue(touch(release, button, MotionEvent.ACTION_UP));
        assertFalse(touch(release, button, MotionEvent.ACTION_UP));
    }
}
