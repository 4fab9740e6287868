/*
 * Loads ReplyTopicTO reply items, building each page request as a BaseJsonRequest with this loader
 * as callback. Whether a request may be cached is fixed at construction by shouldCache.
 */
package cn.d.sq.bbs.model;

import android.net.Uri;

import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.ReplyTopicTO;

import com.dorrevik.android.base.data.Filter;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestQueue;
import com.dorrevik.android.base.data.model.ValidListLoader;

import java.util.List;
import java.util.Set;

/**
 * 回复列表
 */
public class TopicReplyListLoader extends ValidListLoader<ReplyTopicTO> {

	private boolean shouldCache = true;
	private int mListCount;		// 定义帖子条数
	private boolean dehydrationMode = false;	//定义脱水模式

	
	public TopicReplyListLoader(RequestQueue queue, Uri resouceUri) {
		super(queue, resouceUri, false);
	}

	public TopicReplyListLoader(RequestQueue queue, Uri resouceUri,
			boolean shouldCache) {
		// Passes false for autoNextPage while letting the caller choose caching.
		super(queue, resouceUri, false);
		this.shouldCache = shouldCache;
	}

	public TopicReplyListLoader(RequestQueue queue, Uri resouceUri,
			boolean autoNextPage, Set<Filter<ReplyTopicTO>> filters) {
		// This constructor leaves shouldCache at its default of true.
		super(queue, resouceUri, autoNextPage, filters);
	}

	public TopicReplyListLoader(RequestQueue queue, Uri resouceUri,
			boolean autoNextPage, boolean shouldCache) {
		super(queue, resouceUri, autoNextPage);
		this.shouldCache = shouldCache;
	}
	
	@Override
	public Request<List<ReplyTopicTO>, byte[]> makeRequest(String resouceUri) {
		BaseJsonRequest<List<ReplyTopicTO>> request = new BaseJsonRequest<List<ReplyTopicTO>>(
				Uri.parse(resouceUri), this);
		// Every page request made by this loader carries the same caching choice.
		request.setShouldCache(shouldCache);
		return request;
	}
	
	
	
	public void setDehydrationMode(boolean mode){
		dehydrationMode=mode;
	}
	

}
