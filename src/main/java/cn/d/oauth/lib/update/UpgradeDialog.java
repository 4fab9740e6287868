/*
 * Wraps an Android Dialog that shows an upgrade prompt with a title, HTML-derived content and two
 * buttons. Each getInstance call creates a new dialog. show sets the layout only after the dialog
 * is visible, then binds the views and routes the cancel and ok buttons to the listener before
 * dismissing. A listener must be set through setOnUpgradeListener before either button is tapped,
 * because the clicks call it directly.
 */
package cn.d.oauth.lib.update;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.d.oauth.lib.R;

/**
 * 升级对话框
 */
public class UpgradeDialog {

  private static final String TAG = UpgradeDialog.class.getSimpleName();

  private Dialog mDialog;
  private TextView mTitle;
  private TextView mContent;
  private OnUpgradeListener mOnDialogClickListener;

  /**
   * 获取该类的实例
   */
  public static UpgradeDialog getInstance(Context ctx) {
    return new UpgradeDialog(ctx);
  }

  /**
   * 弹出对话框
   * 
   * @param title
   * @param content
   */
  public void show(String title, Spanned content) {
    // Does nothing while the dialog is already showing, so a repeated call neither rebinds the
    // views nor changes the text.
    if (mDialog != null && !mDialog.isShowing()) {
      mDialog.show();
      Window window = mDialog.getWindow();
      window.setGravity(Gravity.CENTER);
      // The content view is set on the window after show(), so its views exist only from this
      // point, which is why initViews comes next.
      window.setContentView(R.layout.remote_version);
      initViews(window, title, content);
    }
  }
  
  /**
   * 隐藏对话框
   */
  public void dismiss() {
    if (mDialog != null && mDialog.isShowing()) {
      mDialog.dismiss();
    }
  }

  private UpgradeDialog(Context context) {
    mDialog = new Dialog(context, R.style.PersonalizeDialog);
    // Tapping outside or pressing back closes the dialog without calling the listener, so neither
    // onOk nor onCancel runs in that case.
    mDialog.setCanceledOnTouchOutside(true);
    mDialog.setCancelable(true);
  }

  private void initViews(Window window, String title, Spanned content) {
    mTitle = (TextView) window.findViewById(R.id.remote_version_title);
    mContent = (TextView) window.findViewById(R.id.remote_version_content);

    mTitle.setText(title);
    mContent.setText(content);

    View cancelBtn = window.findViewById(R.id.remote_version_cancel);
    View okBtn = window.findViewById(R.id.remote_version_update);
    cancelBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // The listener runs before dismissal, so it still sees the dialog open.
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

  public void setOnUpgradeListener(OnUpgradeListener onDialogClickListener) {
    mOnDialogClickListener = onDialogClickListener;
  }

  public interface OnUpgradeListener {

    void onCancel();

    void onOk();
  }
}
