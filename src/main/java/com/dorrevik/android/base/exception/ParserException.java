/*
 * Signals that data could not be parsed, carrying either a message or the underlying cause as a
 * DALException.
 */
package com.dorrevik.android.base.exception;

/**
 * 数据解析异常
 */
public class ParserException extends DALException {
    private static final long serialVersionUID = 1L;

    public ParserException(String msg) {
        super(msg);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }
}
