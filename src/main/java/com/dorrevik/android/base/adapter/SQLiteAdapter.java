/*
 * A list adapter that passes either a request queue with a content Uri and an auto-load-next-page
 * flag, or a ready list loader, unchanged to BaseListAdapter. It adds no behavior of its own
 * beyond the getView override.
 */
package com.dorrevik.android.base.adapter;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevik.android.base.data.RequestQueue;
import com.dorrevik.android.base.data.model.IListLoader;

/**
 * <pre>
 * 根据sqlite数据更新列表Adapter.<br>
 * 注意:如果列表需要根据数据的变化而更新显示列表,则在方法{@link #getView(int, View, ViewGroup)}的实现中需要进行相应的判断修改.<br>
 * </pre>
 *
 */
public class SQLiteAdapter<D> extends BaseListAdapter<D> {
    /**
     * @param queue       请求队列
     * @param contentUri  数据Uri
     */
    public SQLiteAdapter(RequestQueue queue, Uri contentUri,boolean autoLoadNextPage) {
        super(queue, contentUri,autoLoadNextPage);
    }


    public SQLiteAdapter(IListLoader loader) {
        super(loader);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
