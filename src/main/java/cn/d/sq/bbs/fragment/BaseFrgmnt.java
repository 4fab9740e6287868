/*
 * Abstract base fragment that keeps a SlidingCenterFrgmnt passed at construction and receives
 * touches from the views it is registered on. Subclasses supply show().
 */
package cn.d.sq.bbs.fragment;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

public abstract class BaseFrgmnt extends Fragment implements View.OnTouchListener {

    private static final String TAG = BaseFrgmnt.class.getSimpleName();
    private int mOrginY = 0;
    private int mMotionY = 0;
    private SlidingCenterFrgmnt mCenterFragment;

    public BaseFrgmnt(SlidingCenterFrgmnt centerFragment) {
        mCenterFragment = centerFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Records the Y position at press and the latest Y while moving. Returning false leaves
        // the event unconsumed, so the touched view still scrolls and handles clicks.
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                mOrginY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mMotionY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if(mMotionY > mOrginY){
                }
                break;
            default:
                break;
        }
        return false;
    }

    public abstract void show();

}
