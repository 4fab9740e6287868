/*
 * Update prompt: it shows the new version and its release notes with cancel and update buttons,
 * and in forced-update mode turns into an in-dialog download progress view after the update tap.
 * Views are looked up and wired only inside show(), so setProgress and initUI act on what that
 * call bound. Each button tap and each dismissal is reported to the OnUpgradeListener.
 */
package cn.d.sq.bbs.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;

/**
 * @Use	自定义下载更新 
 */
public class UpgradeDialog
{
	private static final String TAG = UpgradeDialog.class.getSimpleName();
	/** Dialog 变量 **/
	private Dialog mDialog;
	/** Dialog 标题 **/
	private TextView mTitle;
	/** Dialog 内容 **/
	private TextView mContent;
	/** Dialog 取消按钮 **/
	private TextView mCancelBtn;
	/** Dialog 更新按钮 **/
	private TextView mOkBtn;
	/** Dialog 取消更新 **/
	private TextView mLoadingCancel;
	/** Dialog 进度布局 **/
	private RelativeLayout mLoadingLayout;
	/** Dialog 进度条 **/
	private ProgressBar mLoadingProgressBar;
	/** Dialog 进度值 **/
	private TextView mLoadingProgress;
	/** Dialog 按钮区域 **/
	private LinearLayout mBtnLayout;
	/** Dialog 取消更新选项卡布局 **/
	private LinearLayout mLoadingCancelLayout;
	/** Dialog 回调 **/
	private OnUpgradeListener mOnDialogClickListener;
	/** Dialog 是否强制更新 **/
	private boolean mForceUpdate;
	/** Loading 标题 */
	private LinearLayout mLoadingTitle;

	private UpgradeDialog(Context context)
	{
		mDialog = new Dialog(context, R.style.PersonalizeDialog);
		// A touch outside does not close the dialog, but the back key can.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(true);
	}

	public static UpgradeDialog getInstance(Context context)
	{
		// Builds a new dialog on each call rather than handing out a shared one.
		return new UpgradeDialog(context);
	}

	public void show(String version, Spanned updateInfo)
	{
		// Does nothing while already visible, so a second call does not rebind views or reset
		// text.
		if (mDialog != null && (!mDialog.isShowing()))
		{
			mDialog.show();

			Window window = mDialog.getWindow();
			window.setGravity(Gravity.CENTER);
			// The layout is set on the window after show(), and each later show replaces it and
			// re-runs initViews, which restores the prompt view after a forced download view.
			window.setContentView(R.layout.remote_version);
			initViews(window, version, updateInfo);
		}
	}

	public void dismiss()
	{
		if (mDialog != null && mDialog.isShowing())
		{
			mDialog.dismiss();
		}
	}

	/**
	 * 		初始化UI控件 
	 */
	private void initViews(Window window, String version, Spanned updateInfo)
	{
		mBtnLayout = (LinearLayout) window.findViewById(R.id.remote_version_btn_layout);
		mLoadingCancel = (TextView) window.findViewById(R.id.remote_version_loading_progress_cancel);
		mLoadingCancelLayout = (LinearLayout) window.findViewById(R.id.remote_version_loading_progress_cancel_layout);
		mLoadingLayout = (RelativeLayout) window.findViewById(R.id.remote_version_loading_progress_layout);
		mLoadingProgress = (TextView) window.findViewById(R.id.remote_version_loading_progress);
		mLoadingProgressBar = (ProgressBar) window.findViewById(R.id.remote_version_loading_progressBar);
		mLoadingTitle = (LinearLayout) window.findViewById(R.id.remote_version_loading_title);

		mTitle = (TextView) window.findViewById(R.id.remote_version_title);
		// The title is the update_title_info string formatted with the version.
		mTitle.setText(FrmApp.get().getString(R.string.update_title_info, version));
		mContent = (TextView) window.findViewById(R.id.remote_version_content);
		mContent.setText(updateInfo);
		mCancelBtn = (TextView) window.findViewById(R.id.remote_version_cancel);
		mOkBtn = (TextView) window.findViewById(R.id.remote_version_update);
		mCancelBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mOnDialogClickListener.onCancel();
				// In forced mode cancel reports onCancel but leaves the dialog open.
				if (!mForceUpdate)
				{
					mDialog.dismiss();
				}
			}
		});
		mOkBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mOnDialogClickListener.onOk();
				if (!mForceUpdate)
				{
					mDialog.dismiss();
				}
				else
				{
					// Forced mode keeps the dialog and swaps the prompt for the download view: the
					// loading title, progress area and its cancel bar appear, while title, notes
					// and buttons are hidden.
					mLoadingTitle.setVisibility(View.VISIBLE);
					mLoadingCancelLayout.setVisibility(View.VISIBLE);
					mLoadingLayout.setVisibility(View.VISIBLE);
					mContent.setVisibility(View.GONE);
					mBtnLayout.setVisibility(View.GONE);
					mTitle.setVisibility(View.GONE);
				}
			}
		});
		mDialog.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Runs on every dismissal, whether from a button, the back key or dismiss().
				mOnDialogClickListener.onDismiss();
			}
		});
		mLoadingCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The loading cancel closes the dialog in either mode, so onDismiss is reported
				// through the dismiss listener as well as onLoadingCancel.
				mDialog.dismiss();
				mOnDialogClickListener.onLoadingCancel();
			}
		});
	}

	/**
	 * 		设置回调 
	 */
	public void setOnUpgradeListener(OnUpgradeListener onDialogClickListener)
	{
		mOnDialogClickListener = onDialogClickListener;
	}

	/**
	 * 		设置强制更新 
	 */
	public void setForceUpdate(boolean forceUpdate)
	{
		mForceUpdate = forceUpdate;
	}

	/**
	 * 		设置进度条 
	 */
	public void setProgress(long progress)
	{
		// Progress is a percentage: 42 shows "42%" and sets the bar to 42 after narrowing the long
		// to int.
		mLoadingProgress.setText(String.valueOf(progress) + "%");
		mLoadingProgressBar.setProgress((int) progress);
	}

	/**
	 * 		初始化UI 
	 */
	public void initUI(String updateBtn)
	{
		// Before show() the button is not yet bound, so the label is not applied.
		if (mOkBtn != null)
		{
			mOkBtn.setText(updateBtn);
		}
	}

	/**
	 * 		回调接口
	 */
	public interface OnUpgradeListener
	{
		public void onCancel();

		public void onLoadingCancel();

		public void onOk();

		public void onDismiss();

	}

}
