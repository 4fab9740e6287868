package com.dorrevik.android.base.data.model;

import android.net.Uri;

import com.dorrevik.android.base.data.Filter;
import com.dorrevik.android.base.data.Request;

import java.util.Comparator;
import java.util.List;

/**
 * 分页加载的列表数据
 */
public interface IListLoader {

    void addChangedListener(ChangedListener listener);

    int getCount();

    Object getItem(int index);

    boolean hasMore();

    boolean isMoreAvailable();

    boolean isErrorState();

    /** Loads the first page when nothing is loaded yet. */
    void startLoadItems();

    void startLoadNextPage();

    /** Requests again the page whose loading failed. */
    void retryLoadItems();

    /** Drops the items and loads again from the first page. */
    void refresh();

    /** Drops the items. */
    void reset();

    void onDestory();

    void setWindowDistance(int window);

    String getUriByPosition(int position);

    Uri getNextPageUri(Uri uri);

    int getPageSize(String uri);

    Request makeRequest(String uri);

    boolean getAutoLoadNextPage();

    void sort(Comparator comparator);

    boolean hasFilters();

    boolean addFilter(Filter filter);

    boolean removeFilter(Filter filter);

    void filter(List<Filter> filters);
}
