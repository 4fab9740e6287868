/*
 * Shows the shared account list inside a framework DialogFragment. newInstance stores the
 * listener, title, accounts and add-account flag in fields, onCreateDialog builds a plain Dialog
 * around SelectAccountDialog.createAccountList, and cancelling the fragment's dialog reaches the
 * listener's cancel.
 */
package cn.d.oauth.lib;

import android.accounts.Account;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 账号选择对话框（API Level >= 11的<code>DialogFragment</code>）
 */
public class SelectAccountDialogFragment extends DialogFragment {

    private ChooseAccountListener mListener;
    private String mTitle;
    private Account[] mAccounts;
    private boolean mShowAddAccount;

    public static SelectAccountDialogFragment newInstance(ChooseAccountListener listener, String title,
                                                          Account[] accounts, boolean showAddAccount) {
        SelectAccountDialogFragment fragment = new SelectAccountDialogFragment();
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
        // A tap dismisses this Dialog, which ends the fragment without passing through onCancel.
        dialog.setContentView(SelectAccountDialog.createAccountList(getActivity(), dialog, mListener, mAccounts, mShowAddAccount));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.cancel();
    }
}
