/*
 * Wraps a themed Dialog that asks the user what to do with an unfinished post, using cancel and OK
 * buttons that notify a registered listener and then close the dialog. Each getInstance call
 * builds a new instance with its own Dialog. The content view and button handlers are set up on
 * every show, after the dialog is displayed.
 */
package cn.d.sq.bbs.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.d.sq.bbs.R;

/**
 * post topic dialog shown when the edit is not finished
 */
public class NoFinishedEditDialog {
    private Dialog mDialog;
    private final static String TAG = NoFinishedEditDialog.class.getSimpleName();
    private OnNoFinishedEditListener mOnDialogClickListener;


    private NoFinishedEditDialog(Context context){
        mDialog = new Dialog(context, R.style.PersonalizeDialog);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
    }

    public static NoFinishedEditDialog getInstance(Context context){
        return new NoFinishedEditDialog(context);
    }

    public void show(){
        show(null);
    }

    /**
     * Does nothing while the dialog is already showing. A null or empty des keeps the description
     * text that comes from the layout.
     */
    public void show(String des){
        if(mDialog != null && !mDialog.isShowing()){
            mDialog.show();
            // The content is set after show(), so the window exists by then. initViews has to come
            // after this because it looks up its views in this content.
            Window window = mDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setContentView(R.layout.post_topic_unedited_pop);
            initViews(window, des);
        }
    }

    public void dismiss(){
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
    }

    private void initViews(Window window, String des) {
        View cancelBtn = window.findViewById(R.id.post_topic_pop_cancel);
        View okBtn  = window.findViewById(R.id.post_topic_pop_ok);
        TextView desTv = (TextView) window.findViewById(R.id.post_topic_pop_des);
        if(!TextUtils.isEmpty(des)){
            desTv.setText(des);
        }

        // setOnNoFinishedEditListener must be called before a button is tapped, since both
        // handlers call the listener without a null check. A tap outside or the back key closes
        // the dialog without any listener call.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogClickListener.onCancel();
                mDialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogClickListener.onOk();
                mDialog.dismiss();
            }
        });
    }


    public void setOnNoFinishedEditListener(OnNoFinishedEditListener onDialogClickListener){
        this.mOnDialogClickListener = onDialogClickListener;
    }

    public interface OnNoFinishedEditListener {
        public void onOk();

        public void onCancel();
    }

}
