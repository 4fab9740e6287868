/*
 * Same flow as the framework fragment, on the support-v4 DialogFragment. Fields set in newInstance
 * feed onCreateDialog, which wraps SelectAccountDialog.createAccountList in a plain Dialog.
 * Cancelling that dialog ends in the listener's cancel.
 */
package cn.d.oauth.lib;

import android.accounts.Account;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * 账号选择对话框（support-v4的<code>DialogFragment</code>）
 */
public class SelectAccountV4DialogFragment extends DialogFragment {

    private ChooseAccountListener mListener;
    private String mTitle;
    private Account[] mAccounts;
    private boolean mShowAddAccount;

    public static SelectAccountV4DialogFragment newInstance(ChooseAccountListener listener, String title,
                                                            Account[] accounts, boolean showAddAccount) {
        SelectAccountV4DialogFragment fragment = new SelectAccountV4DialogFragment();
        fragment.mListener = listener;
        fragment.mTitle = title;
        fragment.mAccounts = accounts;
        fragment.mShowAddAccount = showAddAccount;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // A null title shows SelectAccountDialog.DEF_TITLE.
        dialog.setTitle(mTitle == null ? SelectAccountDialog.DEF_TITLE : mTitle);
        // A tap dismisses this Dialog directly, so a pick never reaches onCancel below.
        dialog.setContentView(SelectAccountDialog.createAccountList(getActivity(), dialog, mListener, mAccounts, mShowAddAccount));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.cancel();
    }
}
