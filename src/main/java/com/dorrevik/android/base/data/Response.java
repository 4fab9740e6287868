package com.dorrevik.android.base.data;

import com.dorrevik.android.base.exception.DALException;

/**
 * 执行器的执行结果: 结果或错误
 */
public class Response<D> {

    private final D mResult;
    private final DALException mError;

    /**
     * @param intermediate true when a later response for the same request follows (a cached answer
     *            that is being refreshed); no executor here produces one
     */
    public Response(D result, boolean intermediate) {
        // A success may carry a null result, so callers tell success from failure by getError()
        // being null.
        mResult = result;
        mError = null;
    }

    /**
     * Failure: the result is always null.
     */
    public Response(DALException error) {
        mResult = null;
        mError = error;
    }

    public D getResult() {
        return mResult;
    }

    public DALException getError() {
        return mError;
    }
}
