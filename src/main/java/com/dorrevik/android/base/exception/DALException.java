/*
 * Checked base exception for data-access failures; the executors here wrap I/O failures in it.
 */
package com.dorrevik.android.base.exception;

/**
 * 数据访问层异常, 请求失败时回调收到的错误类型
 */
public class DALException extends Exception {
    private static final long serialVersionUID = 1L;

    public DALException(String msg) {
        super(msg);
    }

    public DALException(Throwable cause) {
        super(cause);
    }

    public DALException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
