package cn.d.sq.bbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout that reports the soft keyboard showing and hiding. With adjustResize the window
 * shrinks while the keyboard is up, so a height below the largest seen means the keyboard shows.
 */
public class KeyboardListenRelativeLayout extends RelativeLayout {
    /**
     * The values handed to the listener: -3 when the keyboard shows, -2 when it hides.
     */
    private static final int KEYBOARD_STATE_HIDE = -2;
    private static final int KEYBOARD_STATE_SHOW = -3;

    private IOnKeyboardStateChangedListener mListener;
    private int mMaxHeight;
    /**
     * Starts false. The first size change has a new width and sets the height as the maximum, so
     * it reports nothing.
     */
    private boolean mKeyboardShown;

    public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardStateChangedListener(IOnKeyboardStateChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width is a new orientation: its full height is measured anew.
        mMaxHeight = w != oldw ? h : Math.max(mMaxHeight, h);
        // With a maximum of 1800, a height of 1000 reports shown; going back to 1800 reports
        // hidden. Any shrink counts, whatever its cause.
        boolean shown = h < mMaxHeight;
        if (shown != mKeyboardShown) {
            mKeyboardShown = shown;
            if (mListener != null) {
                // Called only when the state flips, not on every resize.
                mListener.onKeyboardStateChanged(shown ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
            }
        }
    }

    public interface IOnKeyboardStateChangedListener {
        void onKeyboardStateChanged(int state);
    }
}
