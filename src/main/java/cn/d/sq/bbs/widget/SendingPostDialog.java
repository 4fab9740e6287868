/*
 * Shows a progress dialog while a post is being sent, with an animated image, two text lines and a
 * skip button, and reports skip and back presses to a registered listener. show builds the content
 * and caches the text views. showInfo, showInfoDes and showSkip update those cached views and do
 * nothing before the first show. Touches outside never close the dialog, and the back key is
 * passed to the listener instead of dismissing it.
 */
package cn.d.sq.bbs.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.d.sq.bbs.R;

/**
 * post topic sending dialog
 */
public class SendingPostDialog {
    private Dialog mDialog;
    private final static String TAG = SendingPostDialog.class.getSimpleName();
    private OnSendingPostListener mOnDialogClickListener;
    private TextView mSendingInfo;
    private TextView mSendingDes;
    private TextView mSendingSkip;

    private SendingPostDialog(Context context){
        mDialog = new Dialog(context, R.style.PersonalizeDialog);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(true);
    }

    public static SendingPostDialog getInstance(Context context){
        return new SendingPostDialog(context);
    }

    public void show(){
        show(null);
    }

    public void show(String des){
        if(mDialog != null && !mDialog.isShowing()){
            mDialog.show();
            //监听back键
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The listener is attached after show(). A back event with a repeat count of
                    // zero goes to onBackKey and is consumed, so the dialog stays open and the
                    // listener decides what happens. Any other key or repeated event returns false
                    // and gets default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        mOnDialogClickListener.onBackKey();
                        return true;
                    }
                    return false;
                }
            });
            Window window = mDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setContentView(R.layout.post_topic_sending_pop);
            initViews(window, des);
        }
    }

    /**
     * Has no effect before show() has run initViews, because the cached view is still null until
     * then.
     */
    public void showInfo(String info){
        if(null != mSendingInfo){
            mSendingInfo.setText(info);
        }
    }

    public void showInfoDes(String des){
        if(null != mSendingDes){
            mSendingDes.setText(des);
        }
    }

    public void showSkip(String skip){
        if(null != mSendingSkip){
            mSendingSkip.setText(skip);
        }
    }

    public void dismiss(){
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
    }

    private void initViews(Window window, String des) {
        View skipBtn = window.findViewById(R.id.post_topic_sending_pop_skip);
        mSendingInfo = (TextView) window.findViewById(R.id.post_topic_sending_pop_info2);
        mSendingDes = (TextView) window.findViewById(R.id.post_topic_sending_pop_info1);
        // The same view as skipBtn, kept so that showSkip can change its label.
        mSendingSkip = (TextView) window.findViewById(R.id.post_topic_sending_pop_skip);
        ImageView animIv = (ImageView) window.findViewById(R.id.post_topic_sending_pop_iv);
        // The background must be an AnimationDrawable for the cast below to succeed.
        animIv.setBackgroundResource(R.anim.posting);
        final AnimationDrawable animationDrawable = (AnimationDrawable) animIv.getBackground();
        //绘制前启动帧动画
        ViewTreeObserver viewTreeObserver = animIv.getViewTreeObserver();
        // Calls start() before each draw of the view tree instead of right away. Returning true
        // lets each draw go ahead.
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                animationDrawable.start();
                return true;
            }
        });

        // A listener must be set through setOnSendingPostListener before a tap, since both the
        // skip and back handlers call it without a null check.
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogClickListener.onSkip();
                mDialog.dismiss();
            }
        });
    }



    public void setOnSendingPostListener(OnSendingPostListener onDialogClickListener){
        this.mOnDialogClickListener = onDialogClickListener;
    }

    /**
     * True only while the dialog is on screen.
     */
    public boolean isShow(){
        return mDialog != null && mDialog.isShowing();
    }

    public interface OnSendingPostListener {
        public void onSkip();
        public void onBackKey();
    }
}
