/*
 * Wraps a Dialog whose only content is a ProgressBar. Each getInstance call builds a new one, so a
 * caller must keep the instance it got in order to dismiss it. The dialog cannot be cancelled;
 * back key releases are passed to the owning Activity's onBackPressed instead.
 */
package cn.d.sq.bbs.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import cn.d.sq.bbs.R;

/**
 * Loading dialog shown while a screen waits for its data.
 */
public class LoadingDialog {
    private Dialog mDialog;

    private LoadingDialog(final Context context) {
        mDialog = new Dialog(context, R.style.PersonalizeDialog);
        mDialog.setContentView(new ProgressBar(context));
        // With cancelling off, the key listener below is the only thing that reacts to back.
        mDialog.setCancelable(false);
        // Back goes on to the owner, which closes the dialog and leaves the screen.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of back acts, so one press calls onBackPressed once. With a
                // context that is not an Activity, back returns false, and the dialog stays open
                // because it is not cancelable.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && context instanceof Activity) {
                    ((Activity) context).onBackPressed();
                    return true;
                }
                return false;
            }
        });
    }

    public static LoadingDialog getInstance(Context context) {
        // No instance is reused: two calls give two separate dialogs.
        return new LoadingDialog(context);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public boolean isShow() {
        return mDialog.isShowing();
    }
}
