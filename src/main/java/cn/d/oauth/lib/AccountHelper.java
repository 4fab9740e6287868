/*
 * Static entry points a client app uses to sign users in through a separate account-picker
 * package. If that package is missing, or an update is requested, a dialog copies an APK bundled
 * in the app's assets to external storage and opens the system installer. Sign-up and sign-in send
 * explicit intents to the picker's activities, carrying the caller's uid, app id, signature and
 * scope, and the results come back through startActivityForResult. The chooser overloads read the
 * system accounts of the library's type, wrap the request settings in a
 * DefaultChooseAccountCallback and show them in one of three dialog kinds. Token requests and
 * refreshes go to OAuthAccountManager with the caller's callback wrapped.
 */
package cn.d.oauth.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.d.oauth.lib.update.UpdateChecker;
import cn.d.oauth.lib.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 认证用助手类
 */
public final class AccountHelper {
    /**
     * Log tag shared by every method here; getSimpleName yields the bare class name.
     */
    private static final String TAG = AccountHelper.class.getSimpleName();

    // 行者通行证包名
    private static final String PICKER_PKG = "cn.d.oauth.picker";

    // 行者通行证APK名称
    private static final String DJ_PLUGIN_NAME = "dorrevik_account_picker.apk";

    /**
     * 确保当乐通行证存在，若存在则返回true，否则弹框提示安装并返回false
     * @param ctx
     * @param installApkReqCode
     * @param authAcctMgr
     * @return
     */
    public static boolean makesureDorrevikAccountPickerExists(final Activity ctx, int installApkReqCode, OAuthAccountManager authAcctMgr) {
        // The check is made before any dialog is shown, and the method returns before the user
        // answers. A false result therefore only means the install prompt is up; installation
        // finishes later in the system installer, outside this call.
        final boolean isPickerExist = existsDorrevikAccountPicker(ctx);
        if (!isPickerExist) {
            // The Activity is used as the builder's context because the dialog is attached to that
            // activity's window.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setIcon(R.drawable.dcn_logo);
            builder.setTitle("安装提示");
            builder.setMessage("需要您安装当乐通行证，才能进行登录。\n\n点击确定，立即安装。");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                // The click handler copies the file synchronously, so the install intent is sent
                // only after the whole APK has been written.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 从Assets中获取APK并拷贝到SD卡上
                    File destApk = new File(Environment.getExternalStorageDirectory(), DJ_PLUGIN_NAME);
                    // On a failed copy nothing is launched and the dialog simply closes, with no
                    // message to the user beyond the log.
                    if (retrieveApkFromAssets(ctx, destApk)) {
                        // 进行安装
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The installer is started in its own task rather than on top of this
                        // activity's back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(destApk), "application/vnd.android.package-archive");
                        ctx.startActivity(intent);
                    }
                }

            });
            // A null listener means Cancel only dismisses the dialog; the caller has already
            // received false.
            builder.setNegativeButton(ctx.getResources().getString(android.R.string.cancel), null);
            // Unlike localUpdate, this method does not hop to the UI thread itself, so it has to
            // be called on the main thread.
            builder.show();
        }

        return isPickerExist;
    }

    /**
     * 检测当前系统是否安装了行者通行证APK
     * @param ctx
     * @return
     */
    public static boolean existsDorrevikAccountPicker(Context ctx) {
        // Any lookup failure is treated as "not installed": the result starts false and becomes
        // true only when package info comes back.
        PackageManager pm = ctx.getPackageManager();
        boolean isPickerExist = false;
        try {
            // Flags 0 asks for no extra package details; the call only proves that a package with
            // this name is installed.
            PackageInfo pi = pm.getPackageInfo(PICKER_PKG, 0);
            if (pi != null) {
                isPickerExist = true;
            }
        } catch (Throwable ex) {
            // When the package is absent, PackageManager throws NameNotFoundException rather than
            // returning null. That makes this the normal not-installed path, not an unexpected
            // error.
            Log.e(TAG, ex.getMessage());
        }
        return isPickerExist;
    }

    /**
     * 本地安装更新的行者通行证
     * @param ctx
     */
    public static void localUpdate(final Activity ctx) {
        // Posting through runOnUiThread lets callers use this from a worker thread. If the caller
        // is already on the UI thread, the runnable runs at once.
        ctx.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The builder is created inside the runnable so the dialog is always built and
                // shown on the main thread.
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setIcon(R.drawable.dcn_logo);
                builder.setTitle("安装提示");
                builder.setMessage("需要您更新当乐通行证，才能进行登录。\n\n点击确定，立即安装。");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 从Assets中获取APK并拷贝到SD卡上
                        File destApk = new File(Environment.getExternalStorageDirectory(), DJ_PLUGIN_NAME);
                        // An update reinstalls whatever APK is bundled in the assets, written to
                        // the same external file name as a first install, so an earlier copy is
                        // overwritten.
                        if (retrieveApkFromAssets(ctx, destApk)) {
                            // 进行安装
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Same launch as the first-install path: a new task, a file URI and
                            // the package-archive type.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.fromFile(destApk), "application/vnd.android.package-archive");
                            ctx.startActivity(intent);
                        }
                    }

                });
                // Cancelling leaves the installed picker as it is and reports nothing back to the
                // caller.
                builder.setNegativeButton(ctx.getResources().getString(android.R.string.cancel), null);
                builder.show();
            }
        });
    }

    /**
     * Copies the asset named by DJ_PLUGIN_NAME byte for byte into dest. It returns true only when
     * the whole stream was written without an IOException.
     */
    private static boolean retrieveApkFromAssets(Context context, File dest) {
        boolean result = false;

        InputStream is = null;
        FileOutputStream fos = null;

        try {
            // An existing file is kept here, but opening the output stream below truncates it, so
            // old contents are replaced, not appended to.
            if (!dest.exists()) {
                dest.createNewFile();
            }

            is = context.getAssets().open(DJ_PLUGIN_NAME, AssetManager.ACCESS_UNKNOWN);
            // FileOutputStream(File) opens the file for writing from the start and truncates any
            // previous content.
            fos = new FileOutputStream(dest);

            // Copies in 1024-byte chunks. For example, a 2500-byte asset is written as 1024, 1024
            // and 452 bytes, then read returns -1.
            byte[] temp = new byte[1024];
            int i = 0;
            // InputStream.read returns -1 at end of stream, so the loop stops there; a non-empty
            // buffer never yields 0.
            while ((i = is.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }

            // Reached only after the last chunk has been written.
            result = true;
        } catch (IOException e) {
            // Only IOException is handled here; unchecked exceptions pass through to the click
            // handler once the finally block has closed both streams.
            LogUtil.e(TAG, e.getMessage(), e);

            result = false;
        } finally {
            // The output stream is closed first. Errors while closing are swallowed and leave the
            // result already set unchanged.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // ignore
                }
            }

            // Each stream is closed on its own, so a failure closing one does not skip the other.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return result;
    }

    private static void exec(String... command) {
        try {
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            Process process = new ProcessBuilder().command(command).redirectErrorStream(true).start();
            try {
                InputStream in = process.getInputStream();
                OutputStream out = process.getOutputStream();
                byte[] buffer = new byte[1024];
                for (int len = in.read(buffer); len > -1; len = in.read(buffer)) {
                    byteArrayOut.write(buffer, 0, len);
                }

                int exitCode = process.waitFor();
                out.close();
                in.close();
                Log.d(TAG, "exec.success" + exitCode + "|" + new String(byteArrayOut.toByteArray(), "UTF-8"));
            } finally {
                process.destroy();
            }
        } catch (Throwable ex) {
            Log.e(TAG, "exec", ex);
        }

    }

    /**
     * 注册一个通行证
     * @param resultForActivity 注册之后，返回给哪个<code>Activity</code>去通知结果
     * @param requestCodeForActivfity 注册过程结束之后的回调码
     * @param appId 申请接入当乐行者账户系统的应用ID
     * @param appSignate 申请接入当乐行者账户系统的AppSecret
     * @param scope 为空时使用默认scope
     */
    public static void registerAccount(Activity resultForActivity, int requestCodeForActivfity, int appId, String appSignate, String scope) {
        // Explicit intent to the picker's sign-up activity, identified by package and class. If
        // that package is absent, the start fails, so check for it first with
        // makesureDorrevikAccountPickerExists.
        Intent intent = new Intent();
        intent.setComponent(Constants.SIGNUP_ACT_COMPONENT_NAME);
        // Sends this process's uid so the receiving activity can tell which app called it.
        intent.putExtra(Constants.PARAM_CALLER_UID, android.os.Process.myUid());
        // The app id travels as an Integer object, and the signature under the auth_sig key.
        intent.putExtra(Constants.PARAM_APP_ID, Integer.valueOf(appId));
        intent.putExtra(Constants.PARAM_REQ_SIGNATE, appSignate);
        // A null or empty scope is replaced by DEF_OAUTH_SCOPE, so the scope extra is never empty.
        intent.putExtra(Constants.PARAM_AUTHTOKEN_SCOPE, TextUtils.isEmpty(scope) ? Constants.DEF_OAUTH_SCOPE : scope);
        // The outcome arrives in resultForActivity.onActivityResult under requestCodeForActivfity.
        resultForActivity.startActivityForResult(intent, requestCodeForActivfity);
     }

    /**
     * 注册一个通行证
     * @param resultForActivity 注册之后，返回给哪个<code>Activity</code>去通知结果
     * @param requestCodeForActivfity 注册过程结束之后的回调码
     * @param appId 申请接入当乐行者账户系统的应用ID
     * @param appSignate 申请接入当乐行者账户系统的AppSecret
     * @param scope 为空时使用默认scope
     * @param opts 注册过程中需要用到的信息，为空时不传递
     */
    public static void registerAccount(Activity resultForActivity, int requestCodeForActivfity, int appId, String appSignate, String scope, Bundle opts) {
        // Same intent as the five-argument overload, with an optional options bundle added.
        Intent intent = new Intent();
        intent.setComponent(Constants.SIGNUP_ACT_COMPONENT_NAME);
        intent.putExtra(Constants.PARAM_CALLER_UID, android.os.Process.myUid());
        intent.putExtra(Constants.PARAM_APP_ID, Integer.valueOf(appId));
        intent.putExtra(Constants.PARAM_REQ_SIGNATE, appSignate);
        intent.putExtra(Constants.PARAM_AUTHTOKEN_SCOPE, TextUtils.isEmpty(scope) ? Constants.DEF_OAUTH_SCOPE : scope);
        // A null or empty bundle is left out entirely, so the receiver sees no options extra
        // rather than an empty one.
        if (opts != null && opts.size() > 0) {
            intent.putExtra(Constants.PARAM_OPTIONS, opts);
        }
        resultForActivity.startActivityForResult(intent, requestCodeForActivfity);
     }

    /**
     * 启动登录界面进行登录；若指定了账户，则对该账户进行登录确认。
     * @param resultForActivity 登录之后，返回给哪个<code>Activity</code>去通知结果
     * @param requestCodeForActivfity 登录对话框之后的回调码
     * @param account 需要登录确认的账户，可为null
     * @param appId 申请接入当乐行者账户系统的应用ID
     * @param appSignate 申请接入当乐行者账户系统的AppSecret
     * @param scope 为空时使用默认scope
     */
    public static void confirmCredentials(Activity resultForActivity, int requestCodeForActivfity, Account account, int appId, String appSignate, String scope) {
        // Explicit intent to the picker's sign-in activity, with the same caller uid, app id,
        // signature and scope extras used for sign-up.
        Intent intent = new Intent();
        intent.setComponent(Constants.SIGNIN_ACT_COMPONENT_NAME);
        intent.putExtra(Constants.PARAM_CALLER_UID, android.os.Process.myUid());
        intent.putExtra(Constants.PARAM_APP_ID, Integer.valueOf(appId));
        intent.putExtra(Constants.PARAM_REQ_SIGNATE, appSignate);
        intent.putExtra(Constants.PARAM_AUTHTOKEN_SCOPE, TextUtils.isEmpty(scope) ? Constants.DEF_OAUTH_SCOPE : scope);
        // With an account, its name and a true confirm flag are added so the sign-in screen
        // confirms that account. With null, neither extra is set and a plain sign-in screen is
        // requested.
        if (account != null) {
            intent.putExtra(Constants.PARAM_USERNAME, account.name);
            intent.putExtra(Constants.PARAM_CONFIRM_CREDENTIALS, true);
        }
        // The result comes back to resultForActivity under requestCodeForActivfity.
        resultForActivity.startActivityForResult(intent, requestCodeForActivfity);
    }

    /**
     * 启动登录界面进行登录；若指定了账户，则对该账户进行登录确认。
     *
     * @param resultForActivity 登录之后，返回给哪个<code>Activity</code>去通知结果
     * @param requestCodeForActivfity 登录对话框之后的回调码
     * @param account 需要登录确认的账户，若该账户为null，则弹出普通的登录界面
     * @param appId 申请接入当乐行者账户系统的应用ID
     * @param appSignate 申请接入当乐行者账户系统的AppSecret
     * @param scope 为空时使用默认scope
     * @param opts 指定的一些属性，为空时不传递
     */
    public static void confirmCredentials(Activity resultForActivity, int requestCodeForActivfity, Account account, int appId, String appSignate, String scope, Bundle opts) {
        // Same as the six-argument overload, plus an optional options bundle.
        Intent intent = new Intent();
        intent.setComponent(Constants.SIGNIN_ACT_COMPONENT_NAME);
        intent.putExtra(Constants.PARAM_CALLER_UID, android.os.Process.myUid());
        intent.putExtra(Constants.PARAM_APP_ID, Integer.valueOf(appId));
        intent.putExtra(Constants.PARAM_REQ_SIGNATE, appSignate);
        intent.putExtra(Constants.PARAM_AUTHTOKEN_SCOPE, TextUtils.isEmpty(scope) ? Constants.DEF_OAUTH_SCOPE : scope);
        if (account != null) {
            intent.putExtra(Constants.PARAM_USERNAME, account.name);
            intent.putExtra(Constants.PARAM_CONFIRM_CREDENTIALS, true);
        }
        // As in registerAccount, empty options are not sent at all.
        if (opts != null && opts.size() > 0) {
            intent.putExtra(Constants.PARAM_OPTIONS, opts);
        }
        resultForActivity.startActivityForResult(intent, requestCodeForActivfity);
    }

    /**
     * 显示<code>Account</code>选择对话框
     * @param title 显示的标题对话框标题
     * @param dialog 使用的<code>SelectAccountDialogFragment</code>对象，做显示
     * @param fragmentManager 使用的<code>SelectAccountDialogFragment</code>对象时所用的Fragment管理者
     */
    @SuppressLint("NewApi")
    public static void showAccountChooser(String title, SelectAccountDialogFragment dialog, FragmentManager fragmentManager) {
        // The tag names this fragment inside the given FragmentManager.
        dialog.show(fragmentManager, "SelectAccountDialog");
    }

    /**
     * 显示<code>Account</code>选择对话框
     * @param title 显示的标题对话框标题
     * @param dialog 使用的<code>SelectAccountV4DialogFragment</code>对象，做显示
     * @param fragmentManager 使用的<code>SelectAccountV4DialogFragment</code>对象时所用的Fragment管理者
     */
    public static void showAccountChooser(String title, SelectAccountV4DialogFragment dialog, android.support.v4.app.FragmentManager fragmentManager) {
        // The support-library variant registers its fragment under a different tag string.
        dialog.show(fragmentManager, "SelectAccountDialogFragment");
    }

    /**
     * 显示<code>Account</code>选择对话框
     * @param title 显示的标题对话框，null表示默认的title
     * @param dialog 自定义实现的<code>Dialog</code>对象，具体参见<code>SelectAccountDialog</code>
     */
    public static void showAccountChooser(String title, Dialog dialog) {
        // The dialog is shown as passed in, so it must already have been built with its own title
        // and listener.
        dialog.show();
    }

    /**
     * 显示<code>Account</code>选择对话框，API Level >= 11
     * @param title 显示的标题对话框标题，null表示默认的title
     * @param fragmentManager<code>SelectAccountDialogFragment</code>对象时所用的Fragment管理者
     * @param requestTokensActivity 请求登录令牌的<code>Activity</code>
     * @param authAcctMgr 操作<code>Account</code>、获取用户Token等对象的管理类
     * @param appId 第三方使用该行者通行证系统注册得到的appId
     * @param appSignate 第三方使用该行者通行证系统注册得到的appSignate
     * @param scope<code>default</code>
     * @param opts<code>null</code>
     * @param callback 获取令牌之后的回调
     * @param registerResultForActvt 选择注册行者账户时，注册账户之后的回调Activity
     * @param registerRequestCodeForActvt 注册行者账户回调RequestCode
     */
    public static void showAccountChooser(String title, FragmentManager fragmentManager, Activity requestTokensActivity,
            OAuthAccountManager authAcctMgr, int appId, String appSignate,
            String scope, Bundle opts, TokensAcquired callback,
            Activity registerResultForActvt, int registerRequestCodeForActvt) {
        // Reads every system account of ACCOUNT_TYPE. The array can be empty, and it is passed to
        // the dialog as is.
        AccountManager accountManager = AccountManager.get(requestTokensActivity.getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);

        // The chooser captures all request settings. Registration results go to
        // registerResultForActvt with registerRequestCodeForActvt.
        DefaultChooseAccountCallback chooser = new DefaultChooseAccountCallback(requestTokensActivity, authAcctMgr, appId, appSignate, scope, opts, callback,
                                                    registerResultForActvt, registerRequestCodeForActvt);
        // The trailing boolean is true in every chooser overload that supplies a registration
        // target, and false in those that do not.
        SelectAccountDialogFragment dialog = SelectAccountDialogFragment.newInstance(chooser, title, accounts, true);
        showAccountChooser(title, dialog, fragmentManager);
     }

    /**
     * 显示<code>Account</code>选择对话框
     * @param title 显示的标题对话框标题，null表示默认的title
     * @param fragmentManager<code>SelectAccountV4DialogFragment</code>对象时所用的Fragment管理者
     * @param requestTokensActivity 请求登录令牌的<code>Activity</code>
     * @param authAcctMgr 操作<code>Account</code>、获取用户Token等对象的管理类
     * @param appId 第三方使用该行者通行证系统注册得到的appId
     * @param appSignate 第三方使用该行者通行证系统注册得到的appSignate
     * @param scope<code>default</code>
     * @param opts<code>null</code>
     * @param callback 获取令牌之后的回调
     * @param registerResultForActvt 选择注册行者账户时，注册账户之后的回调<code>Activity</code>
     * @param registerRequestCodeForActvt 注册行者账户回调RequestCode
     */
    public static void showAccountChooser(String title, android.support.v4.app.FragmentManager fragmentManager, Activity requestTokensActivity,
            OAuthAccountManager authAcctMgr, int appId, String appSignate,
            String scope, Bundle opts, TokensAcquired callback,
            Activity registerResultForActvt, int registerRequestCodeForActvt) {
        // Same as the framework-fragment overload, but built on the support-library fragment and
        // manager.
        AccountManager accountManager = AccountManager.get(requestTokensActivity.getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);

        DefaultChooseAccountCallback chooser = new DefaultChooseAccountCallback(requestTokensActivity, authAcctMgr, appId, appSignate, scope, opts, callback,
                                                    registerResultForActvt, registerRequestCodeForActvt);
        SelectAccountV4DialogFragment dialog = SelectAccountV4DialogFragment.newInstance(chooser, title, accounts, true);
        showAccountChooser(title, dialog, fragmentManager);
     }

    /**
     * 显示<code>Account</code>选择对话框
     * @param requestTokensActivity 请求登录令牌的<code>Activity</code>，注册操作的回调也在此触发
     * @param authAcctMgr 操作<code>Account</code>、获取用户Token等对象的管理类
     * @param appId 第三方使用该行者通行证系统注册得到的appId
     * @param appSignate 第三方使用该行者通行证系统注册得到的appSignate
     * @param scope<code>default</code>
     * @param opts<code>null</code>
     * @param callback 获取令牌之后的回调
     * @param registerRequestCodeForActvt 选择注册行者账户时，注册账户之后的回调码
     */
    public static void showAccountChooser(Activity requestTokensActivity, OAuthAccountManager authAcctMgr, int appId, String appSignate,
                                          String scope, Bundle opts, TokensAcquired callback,
                                          int registerRequestCodeForActvt) {
        // The requesting activity also serves as the activity that receives the registration
        // result.
        AccountManager accountManager = AccountManager.get(requestTokensActivity.getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);

        DefaultChooseAccountCallback chooser = new DefaultChooseAccountCallback(requestTokensActivity, authAcctMgr, appId, appSignate, scope, opts, callback,
                                                                               requestTokensActivity, registerRequestCodeForActvt);
        // A plain Dialog with a null title, built directly on the requesting activity, so no
        // FragmentManager is needed.
        Dialog dialog = SelectAccountDialog.newInstance(requestTokensActivity, chooser, null, accounts, true);
        showAccountChooser(null, dialog);
    }

    /**
     * 显示<code>Account</code>选择对话框
     * @param requestTokensActivity 请求登录令牌的<code>Activity</code>
     * @param authAcctMgr 操作<code>Account</code>、获取用户Token等对象的管理类
     * @param appId 第三方使用该行者通行证系统注册得到的appId
     * @param appSignate 第三方使用该行者通行证系统注册得到的appSignate
     * @param scope<code>default</code>
     * @param opts<code>null</code>
     * @param callback 获取令牌之后的回调
     */
    public static void showAccountChooser(Activity requestTokensActivity, OAuthAccountManager authAcctMgr, int appId, String appSignate,
                                          String scope, Bundle opts, TokensAcquired callback) {
        // Without a registration request code, the chooser gets the requesting activity with
        // request code 0.
        AccountManager accountManager = AccountManager.get(requestTokensActivity.getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);

        DefaultChooseAccountCallback chooser = new DefaultChooseAccountCallback(requestTokensActivity, authAcctMgr, appId, appSignate, scope, opts, callback,
                                                                               requestTokensActivity, 0);
        // Passes false, as every overload without a registration target does.
        Dialog dialog = SelectAccountDialog.newInstance(requestTokensActivity, chooser, null, accounts, false);
        showAccountChooser(null, dialog);
    }

    /**
     * 显示<code>Account</code>选择对话框
     * @param fragmentManager 使用的<code>SelectAccountDialogFragment</code>对象时所用的Fragment管理者
     * @param requestTokensActivity 请求登录令牌的<code>Activity</code>
     * @param authAcctMgr 操作<code>Account</code>、获取用户Token等对象的管理类
     * @param appId 第三方使用该行者通行证系统注册得到的appId
     * @param appSignate 第三方使用该行者通行证系统注册得到的appSignate
     * @param scope<code>default</code>
     * @param opts<code>null</code>
     * @param callback 获取令牌之后的回调
     */
    public static void showAccountChooser(FragmentManager fragmentManager, Activity requestTokensActivity, OAuthAccountManager authAcctMgr,
                                          int appId, String appSignate,
                                          String scope, Bundle opts,
                                          TokensAcquired callback) {
        AccountManager accountManager = AccountManager.get(requestTokensActivity.getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);

        // No registration target is given: the activity is null and the request code is 0.
        DefaultChooseAccountCallback chooser = new DefaultChooseAccountCallback(requestTokensActivity, authAcctMgr, appId, appSignate, scope, opts, callback,
                                                                                null, 0);
        // Null title and a false flag, shown through the framework FragmentManager.
        SelectAccountDialogFragment dialog = SelectAccountDialogFragment.newInstance(chooser, null, accounts, false);
        showAccountChooser(null, dialog, fragmentManager);
    }

    /**
     * 显示<code>Account</code>选择对话框
     * @param fragmentManager 使用的<code>SelectAccountV4DialogFragment</code>对象时所用的Fragment管理者
     * @param requestTokensActivity 请求登录令牌的<code>Activity</code>
     * @param authAcctMgr 操作<code>Account</code>、获取用户Token等对象的管理类
     * @param appId 第三方使用该行者通行证系统注册得到的appId
     * @param appSignate 第三方使用该行者通行证系统注册得到的appSignate
     * @param scope<code>default</code>
     * @param opts<code>null</code>
     * @param callback 获取令牌之后的回调
     */
    public static void showAccountChooser(android.support.v4.app.FragmentManager fragmentManager, Activity requestTokensActivity, OAuthAccountManager authAcctMgr,
                                          int appId, String appSignate,
                                          String scope, Bundle opts,
                                          TokensAcquired callback) {
        AccountManager accountManager = AccountManager.get(requestTokensActivity.getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);

        // Same settings as the previous overload: a null registration activity and request code 0.
        DefaultChooseAccountCallback chooser = new DefaultChooseAccountCallback(requestTokensActivity, authAcctMgr, appId, appSignate, scope, opts, callback,
                                                                                null, 0);
        // Support-library fragment variant of the previous overload.
        SelectAccountV4DialogFragment dialog = SelectAccountV4DialogFragment.newInstance(chooser, null, accounts, false);
        showAccountChooser(null, dialog, fragmentManager);
    }

    /**
     * 静默方式请求授权
     * @param requestTokensActivity 请求登录令牌的<code>Activity</code>
     * @param authAcctMgr 操作<code>Account</code>、获取用户Token等对象的管理类
     * @param account 需要授权登录的账号
     * @param authScope 同OAuth2.0中的scope字段
     * @param appId 当前应用在当乐行者账户系统注册的appId
     * @param reqSignate 当前应用在当乐行者账户系统注册的appSecret
     * @param callback 获取令牌之后的回调
     * @param opts
     */
    public static void getAuthTokensSilently(Activity requestTokensActivity, OAuthAccountManager authAcctMgr,
            Account account, String authScope,
            int appId, String reqSignate,
            TokensAcquired callback, Bundle opts) {
        // The wrapper keeps the activity together with the caller's callback. A Handler on the
        // activity's main looper is passed to getAuthToken.
        final TokensAcquiredWrapper callbackWrapper = new TokensAcquiredWrapper(requestTokensActivity, callback);
        // The last argument is the flag the next overload exposes as isSeniltly; here it is always
        // true.
        authAcctMgr.getAuthToken(account, authScope, appId, reqSignate, opts, requestTokensActivity, callbackWrapper, new Handler(requestTokensActivity.getMainLooper()), true);
    }

    /**
     * 请求授权，可指定是否采用静默方式
     * @param ctx 用于获取主线程的<code>Context</code>
     * @param authAcctMgr 操作<code>Account</code>、获取用户Token等对象的管理类
     * @param account 需要授权登录的账号
     * @param authScope 同OAuth2.0中的scope字段
     * @param appId 当前应用在当乐行者账户系统注册的appId
     * @param reqSignate 当前应用在当乐行者账户系统注册的appSecret
     * @param callback 获取令牌之后的回调
     * @param opts
     * @param isSeniltly 是否静默方式
     */
    public static void getAuthTokensSilently(Context ctx, OAuthAccountManager authAcctMgr,
            Account account, String authScope,
            int appId, String reqSignate,
            TokensAcquired callback, Bundle opts, boolean isSeniltly) {
        // With no activity, the wrapper and getAuthToken both get null, and the Context is only
        // used to reach the main looper.
        final TokensAcquiredWrapper callbackWrapper = new TokensAcquiredWrapper(null, callback);
        // Silent or interactive mode is chosen by the caller through isSeniltly, unlike the
        // overload above.
        authAcctMgr.getAuthToken(account, authScope, appId, reqSignate, opts, null, callbackWrapper, new Handler(ctx.getMainLooper()), isSeniltly);
    }

    /**
     * 刷新某个账号的平台令牌，refreshToken为null时按空串处理
     * @param authAcctMgr
     * @param account
     * @param refreshToken
     * @param authScope
     * @param appId
     * @param reqSignate
     * @param callback
     */
    public static void refreshTokens(OAuthAccountManager authAcctMgr, Account account, 
            String refreshToken, String authScope, 
            int appId, String reqSignate, 
            TokensRefreshed callback) {
        // The caller's TokensRefreshed is wrapped before it is handed to the manager.
        final TokensRefreshedWrapper callbackWrapper = new TokensRefreshedWrapper(callback);
        // A null refresh token becomes "", and options and handler are passed as null.
        authAcctMgr.refreshTokens(account, refreshToken == null? "" : refreshToken, authScope, appId, reqSignate, null, callbackWrapper, null);
    }

    /**
     * 检测是否是最新版的行者通行证，并在有更新的时候弹框提示更新
     * @param activity 触发更新的activity
     */
    public static void upgrade(Activity activity) {
        // A new checker is built on each call; onActivitResume is invoked before start.
        UpdateChecker checker = new UpdateChecker(activity);
        checker.onActivitResume();
        checker.start();
    }

    /**
     * 在登录的过程中有可能出现错误，判定这种状态已经脏了，则提供本接口来删除这个脏账号
     * @param authAcctMgr
     * @param authTokenType
     * @param options
     */
    public static void invalidAccount(OAuthAccountManager authAcctMgr, String authTokenType, Bundle options) {
        // Passes straight through to the manager with the same token type and options.
        authAcctMgr.invalidAccount(authTokenType, options);
    }

}
