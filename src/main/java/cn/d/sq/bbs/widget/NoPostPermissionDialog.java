/*
 * Shows a themed Dialog telling the user they cannot post, with a single button that notifies a
 * registered listener and then closes the dialog. Each getInstance call makes a new instance. show
 * builds the content and wires the button only when the dialog is not already showing.
 */
package cn.d.sq.bbs.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import cn.d.sq.bbs.R;

/**
 * post topic dialog shown when there is no permission to post
 */
public class NoPostPermissionDialog {
    private Dialog mDialog;
    private final static String TAG = NoPostPermissionDialog.class.getSimpleName();
    private OnNoPostPermissionListener mOnDialogClickListener;

    private NoPostPermissionDialog(Context context){
        mDialog = new Dialog(context, R.style.PersonalizeDialog);
        // Taps outside do not close it, but the back key does because it stays cancelable. Neither
        // path calls the listener.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(true);
    }

    public static NoPostPermissionDialog getInstance(Context context){
        return new NoPostPermissionDialog(context);
    }

    public void show(){
        if(mDialog != null && !mDialog.isShowing()){
            mDialog.show();
            Window window = mDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setContentView(R.layout.post_topic_no_permission_pop);
            initViews(window);
        }
    }

    public void dismiss(){
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
    }

    private void initViews(Window window) {
        View okBtn  = window.findViewById(R.id.post_topic_no_permission_btn);
        // A listener must be set through setOnNoPostPermissionListener before the tap, since it is
        // called without a null check.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogClickListener.onOk();
                mDialog.dismiss();
            }
        });
    }

    public boolean isShowing(){
        return mDialog != null && mDialog.isShowing();
    }


    public void setOnNoPostPermissionListener(OnNoPostPermissionListener onDialogClickListener){
        this.mOnDialogClickListener = onDialogClickListener;
    }

    public interface OnNoPostPermissionListener {
        public void onOk();
    }
}
