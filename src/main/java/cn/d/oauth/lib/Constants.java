/*
 * Shared keys, codes and component names for the intent exchange with the picker package: extra
 * names used by AccountHelper, token result keys, settings keys, error codes and the default
 * scope. Both component names use the same package name that AccountHelper checks for
 * installation, so changing one means changing the other too.
 */
package cn.d.oauth.lib;

import android.content.ComponentName;

/**
 * 常量定义接口
 */
public interface Constants {

    // 行者账号体系在系统中建立的账号类型
    static final String ACCOUNT_TYPE = "cn.d.oauth";

    // 作为应用使用方使用OAuth接口获取Token之后，OAuth回调中的key-value常量定义
    static final String OAUTH2_MID = "auth_mid";
    static final String OAUTH2_ACCESS_TOKEN = "auth_access_token";
    static final String OAUTH2_REFRESH_TOKEN = "auth_refresh_token";
    static final String OAUTH2_SCOPES = "scopes";
    static final String OAUTH2_EXPIRES_IN = "auth_expires_in";
    static final String OAUTH2_EXCEPTION_CLZ = "ex";
    static final String OAUTH2_EXCEPTION_MSG = "ex_msg";

    // 错误码
    static final int ERROR_CODE_REFRESH_TOKEN_EXPIRED = 10001;
    static final int ERROR_CODE_NOT_GRANT = 10002;

    static final String SETTINGS_NAME = "lib.settings";
    static final String SETTINGS_KEY_LATEST_MID = "SETTINGS_KEY_LATEST_MID";
    static final String SETTINGS_KEY_LATEST_NAME = "SETTINGS_KEY_LATEST_NAME";

    /**
     * DefaultChooseAccountCallback.selected puts the registration request code into the options
     * bundle under this key.
     */
    static final String KEY_RQUEST_CODE = "KEY_RQUEST_CODE";

    // 行者通行证返回给接入应用的Token的字段
    static final String PICKER_ACCESS_TOKEN = "access_token";

    // 构建行者通行证的Intent常用常量参数
    static final String PARAM_CALLER_UID = "cn.d.oauth.CALLER_UID";
    static final String PARAM_ANDROID_PACKAGE_NAME = "cn.d.oauth.ANDROID_PKG_NAME";
    static final String PARAM_KEY_ACCOUNT = "cn.d.oauth.KEY_ACCOUNT";
    static final String PARAM_CONFIRM_CREDENTIALS = "cn.d.oauth.CONFIRM_CREDENTIALS";
    static final String PARAM_OPTIONS = "cn.d.oauth.OPTIONS";
    static final String PARAM_FEATURES= "cn.d.oauth.FEATURES";
    /**
     * Unlike the package-qualified PARAM_ keys above, these four extra names are short unqualified
     * strings.
     */
    static final String PARAM_APP_ID = "auth_appid";
    static final String PARAM_REQ_SIGNATE = "auth_sig";
    static final String PARAM_USERNAME = "username";
    static final String PARAM_AUTHTOKEN_SCOPE = "scope";

    // 注册/登录行者通行证组件的信息
    static final ComponentName SIGNUP_ACT_COMPONENT_NAME = new ComponentName("cn.d.oauth.picker", "cn.d.oauth.picker.ui.DorrevikSignupActivity"); //Signup
    /**
     * Sign-up and sign-in activities share one package, so both are unreachable when that package
     * is not installed.
     */
    static final ComponentName SIGNIN_ACT_COMPONENT_NAME = new ComponentName("cn.d.oauth.picker", "cn.d.oauth.picker.ui.DorrevikSigninActivity"); //Signin

    // 升级安装包的文件名格式
    static final String UPGRADE_FILE_NAME = "dorrevik_account_picker_%d.apk";
    static final String CONFIG_HAS_DOWNLOADED_UPGRAGE_APK = "CONFIG_HAS_DOWNLOADED_UPGRAGE_APK";

    /**
     * AccountHelper uses this value whenever a caller passes a null or empty scope, and
     * DefaultChooseAccountCallback.createNew always uses it.
     */
    static final String DEF_OAUTH_SCOPE = "oauth2:default";
}
