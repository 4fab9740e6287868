package com.dorrevik.android.base.data.model;

/**
 * 数据状态改变通知接口
 * 
 * @see ListLoader
 * @see StatusChangedListener.Status
 */
public interface StatusChangedListener {

    /**
     * 数据状态信息
     * 
     */
    public enum Status {

        /**
         * 数据正在加载
         */
        LOADING,

        /**
         * 数据加载失败
         */
        FAIL,

        /**
         * 当前页没有更多数据
         */
        NO_MORE,

        /**
         * 当前页加载成功
         */
        DONE,
        
        /**
         * 初始状态
         */
        NONE,
    }

    /**
     * 当前页加载状态通知
     * 
     * @param base
     *            状态改变的数据模型
     * @param status
     *            当前页加载状态 {@link Status}
     */
    public void onChanged(BaseModel<?, ?> base, Status status);
}
