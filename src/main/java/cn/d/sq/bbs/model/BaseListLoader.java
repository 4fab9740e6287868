/*
 * Loads a paged list of Validable items from a resource Uri, building each page request as a
 * BaseJsonRequest that gets this loader as its callback. The shouldCache flag is set once at
 * construction and copied onto every request that makeRequest builds. The constructor taking
 * filters leaves it at its default of true. The two remove methods edit the inherited mValidItems
 * list directly.
 */
package cn.d.sq.bbs.model;

import android.net.Uri;

import cn.d.sq.bbs.data.request.BaseJsonRequest;

import com.dorrevik.android.base.data.Filter;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestQueue;
import com.dorrevik.android.base.data.model.ValidListLoader;
import com.dorrevik.android.base.data.model.Validable;

import java.util.List;
import java.util.Set;

/**
 * 论坛列表数据加载器
 */
public class BaseListLoader<D extends Validable> extends ValidListLoader<D> {

	private boolean shouldCache = true;

	public BaseListLoader(RequestQueue queue, Uri resouceUri) {
		// Passes false for the next-page permission, as the shouldCache-only constructor below
		// also does.
		super(queue, resouceUri, false);
	}

	public BaseListLoader(RequestQueue queue, Uri resouceUri, boolean shouldCache) {
		super(queue, resouceUri, false);
		this.shouldCache = shouldCache;
	}

	public BaseListLoader(RequestQueue queue, Uri resouceUri,
			boolean loadNextPagePermitted, Set<Filter<D>> filters) {
		super(queue, resouceUri, loadNextPagePermitted, filters);
	}

	public BaseListLoader(RequestQueue queue, Uri resouceUri,
			boolean loadNextPagePermitted, boolean shouldCache) {
		super(queue, resouceUri, loadNextPagePermitted);
		this.shouldCache = shouldCache;
	}

	@Override
	public Request<List<D>, byte[]> makeRequest(String resouceUri) {
		BaseJsonRequest<List<D>> request = new BaseJsonRequest<List<D>>(
				Uri.parse(resouceUri), this);
		request.setShouldCache(shouldCache);
		return request;
	}

	public void remove(int index) {
		// Removes by position in mValidItems, the same list remove(D) edits, without notifying
		// listeners.
		this.mValidItems.remove(index);
	}

	/**
	 * Removes that item from the filtered items, wherever it now is, and does not notify listeners.
	 */
	public void remove(D item) {
		this.mValidItems.remove(item);
	}
}
