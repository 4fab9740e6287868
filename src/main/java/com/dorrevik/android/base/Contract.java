/*
 * URI scheme names shared across the code; LocalResImageRequestCreator compares a Uri's scheme
 * against the app icon entry.
 */
package com.dorrevik.android.base;

/**
 * 系统合同声明接口
 *
 */
public interface Contract {
    String URI_NET_SCHEME = "http";
    String URI_DB_SCHEME = "db";
    String URI_LOCAL_IMAGE_SCHEME = "file";
    String URI_CMD_SCHEME = "cmd";
    String URI_CONTENT_URI_SCHEME = "content";
    String URI_APP_ICON_SCHEME = "app";
    String URI_APK_ICON_SCHEME = "apk";
}
