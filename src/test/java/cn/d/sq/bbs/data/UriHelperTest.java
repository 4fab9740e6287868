/*
 * Tests UriHelper's requests and two parsers against ForumServer. A forum list arrives as ForumTOs
 * on the main thread, and a forum without pinyin and a detail with a null role both parse. A
 * failure envelope reaches an AsyncCallback as AppSrvException off the main thread. A cached forum
 * list answers while the server is out of reach, until its cache entry is removed. Result records
 * what arrived and on which thread, and await() polls for it.
 */
package cn.d.sq.bbs.data;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.data.parser.ForumDetailParser;
import cn.d.sq.bbs.data.parser.ForumParser;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.ForumDetailTO;
import cn.d.sq.bbs.data.to.ForumTO;

import com.dorrevik.android.base.data.AsyncCallback;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.exception.AppSrvException;
import stubs.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class UriHelperTest {

	/** Collects what a request delivers and the thread it arrives on. */
	public static class Result<D> implements DataCallback<D> {
		/**
		 * These fields are volatile because callbacks may run on a worker thread while await()
		 * reads them on the test thread.
		 */
		volatile Object value;
		volatile Thread thread;

		public void onSuccess(D result) {
			thread = Thread.currentThread();
			value = result;
		}

		public void onFailure(Throwable error) {
			thread = Thread.currentThread();
			value = error;
		}

		/**
		 * Alternates running the main looper's pending callbacks with 10 ms sleeps. It gives up
		 * after 1000 rounds, at least 10 seconds, and then returns null if nothing arrived.
		 */
		public Object await() throws InterruptedException {
			for (int i = 0; value == null && i < 1000; i++) {
				shadowOf(getMainLooper()).idle();
				Thread.sleep(10);
			}
			return value;
		}
	}

	@Before
	public void setUp() {
		ForumServer.start().reset();
	}

	@Test
	public void forumListComesFromTheServerAsForumTOsOnTheUiThread() throws Exception {
		Result<List<ForumTO>> cb = new Result<List<ForumTO>>();
		FrmApp.get().addRequest(UriHelper.getForumListRequest(FrmApp.get(), cb));

		List<String> names = new ArrayList<String>();
		for (ForumTO f : (List<ForumTO>) cb.await()) {
			// Joining id and name lets the assertion message list every forum when one is missing.
			names.add(f.forumId + " " + f.forumName);
		}
		assertTrue(names.toString(), names.contains("101 剑侠世界") && names.contains("8374 综合社区"));
		// A plain DataCallback is delivered on the main thread; compare the AsyncCallback case
		// below.
		assertSame(Looper.getMainLooper().getThread(), cb.thread);
	}

	@Test
	public void forumWithoutPinyinAndForumDetailWithANullRoleAreParsed() throws Exception {
		assertEquals("剑侠世界", new ForumParser().parseObject(new JSONObject("{\"ID\":101,\"NAME\":\"剑侠世界\"}")).forumName);
		// The first ROLES entry is null, yet entry 0 of the parsed roles is the named one, so the
		// null entry is dropped.
		ForumDetailTO detail = new ForumDetailParser().parseObject(new JSONObject("{\"TOPIC_CNT\":1,\"REPLY_CNT\":2,"
				+ "\"ICON\":\"\",\"OFFICIAL_WAP_URL\":\"\",\"NAME\":\"剑侠世界\",\"ROLES\":[null,{\"ROLE_NAME\":\"版主\"}]}"));
		assertEquals("版主", detail.roles.get(0).roleName);
	}

	@Test
	public void failureEnvelopeReachesAnAsyncCallbackAsAppSrvException() throws Exception {
		final Result<List<ForumTO>> result = new Result<List<ForumTO>>();
		// ForumServer answers this request with a failure envelope, which must reach the
		// AsyncCallback's onFailure.
		FrmApp.get().addRequest(UriHelper.getCollectedForumRequest(new AsyncCallback<List<ForumTO>>() {
			public void onSuccess(List<ForumTO> forums) {
				result.onSuccess(forums);
			}

			public void onFailure(Throwable error) {
				result.onFailure(error);
			}
		}));

		AppSrvException e = (AppSrvException) result.await();
		assertEquals(405, e.getmAppSrvStatusCode());
		// The message arrives URL-encoded, so it is decoded as UTF-8 before comparing.
		assertEquals("登录已过期，请重新登录", URLDecoder.decode(e.getmAppSrvMessage(), "UTF-8"));
		// The AsyncCallback runs off the main thread, unlike the DataCallback in the first test.
		assertNotSame(Looper.getMainLooper().getThread(), result.thread);
	}

	@Test
	public void cachedForumListAnswersWithoutTheServerUntilRemoved() throws Exception {
		Result<List<ForumTO>> first = new Result<List<ForumTO>>();
		FrmApp.get().addRequest(UriHelper.getForumListRequest(FrmApp.get(), first));
		assertTrue(first.await() instanceof List);

		// With the server unreachable, only a cached answer can satisfy the next request.
		ForumServer.outOfReach();
		try {
			Result<List<ForumTO>> cached = new Result<List<ForumTO>>();
			BaseJsonRequest<List<ForumTO>> again = UriHelper.getForumListRequest(FrmApp.get(), cached);
			FrmApp.get().addRequest(again);
			// An equal size to the first answer shows the cached list came back.
			assertEquals(((List<?>) first.value).size(), ((List<?>) cached.await()).size());

			// Removing the entry under the request URI's string makes the next identical request
			// go to the unreachable server and fail.
			FrmApp.get().removeApiCache(again.getUri().toString());
			Result<List<ForumTO>> uncached = new Result<List<ForumTO>>();
			FrmApp.get().addRequest(UriHelper.getForumListRequest(FrmApp.get(), uncached));
			assertTrue(String.valueOf(uncached.await()), uncached.value instanceof Throwable);
		} finally {
			// Restores the server even when an assertion fails, so later tests can reach it.
			ForumServer.start();
		}
	}
}
