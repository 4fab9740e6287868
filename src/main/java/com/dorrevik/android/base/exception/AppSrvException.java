/*
 * Server exception that also carries an app-server status code and message, with the code parsed
 * from text into an int.
 */
package com.dorrevik.android.base.exception;

import android.text.TextUtils;

import java.util.Map;

public class AppSrvException extends ServerException {
    private static final long serialVersionUID = 1L;

    private final int mAppSrvStatusCode;
    private final String mAppSrvMessage;

    public AppSrvException(String exMsg, int errorStatusCode, Map<String, String> headers,
            String appSrvStatusCode, String appSrvMessage) {
        super(exMsg, errorStatusCode, headers);
        // Null, empty or non-digit text gives -1, so "E12" yields -1 and "404" yields 404; digit
        // strings past int range make Integer.valueOf throw.
        mAppSrvStatusCode = TextUtils.isEmpty(appSrvStatusCode) || !TextUtils.isDigitsOnly(appSrvStatusCode)  ? -1
                : Integer.valueOf(appSrvStatusCode);
        mAppSrvMessage = appSrvMessage;
    }

    public int getmAppSrvStatusCode() {
        return mAppSrvStatusCode;
    }

    public String getmAppSrvMessage() {
        return mAppSrvMessage;
    }
}
