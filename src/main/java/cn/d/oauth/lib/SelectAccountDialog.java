/*
 * Builds a list of account names, optionally followed by one add-account row, and routes a tap to
 * ChooseAccountListener.selected or createNew after dismissing the dialog; a cancel goes to
 * cancel. The list builder and the default title are package-level so both DialogFragment variants
 * reuse them.
 */
package cn.d.oauth.lib;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 账号选择对话框：列出账号，可选地加上"添加账号"一项
 */
public class SelectAccountDialog extends Dialog {

    /**
     * Used whenever a null title is passed, here and in both fragments.
     */
    static final String DEF_TITLE = "选择账号";
    static final String ADD_ACCOUNT = "添加账号";

    private SelectAccountDialog(Context ctx) {
        super(ctx);
    }

    public static SelectAccountDialog newInstance(Context ctx, final ChooseAccountListener listener, String title,
                                                  Account[] accounts, boolean showAddAccount) {
        SelectAccountDialog dialog = new SelectAccountDialog(ctx);
        dialog.setTitle(title == null ? DEF_TITLE : title);
        dialog.setContentView(createAccountList(ctx, dialog, listener, accounts, showAddAccount));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface d) {
                listener.cancel();
            }
        });
        return dialog;
    }

    /**
     * 账号列表：点击账号回调<code>selected</code>，点击"添加账号"回调<code>createNew</code>，并关闭对话框
     */
    static ListView createAccountList(Context ctx, final DialogInterface dialog, final ChooseAccountListener listener,
                                      final Account[] accounts, boolean showAddAccount) {
        // Item i is accounts[i], so the add row, when present, sits at position accounts.length.
        List<String> items = new ArrayList<String>();
        for (Account account : accounts) {
            items.add(account.name);
        }
        if (showAddAccount) {
            items.add(ADD_ACCOUNT);
        }
        ListView listView = new ListView(ctx);
        listView.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing, unlike cancelling, does not fire the cancel listener, so a pick is
                // never also reported as a cancel.
                dialog.dismiss();
                // With two accounts and the add row, positions 0 and 1 pick an account and
                // position 2 calls createNew; without the row every position is below the length.
                if (position < accounts.length) {
                    listener.selected(accounts[position]);
                } else {
                    listener.createNew();
                }
            }
        });
        return listView;
    }
}
