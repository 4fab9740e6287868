/*
 * Tests reading a topic while signed out: loading its detail and replies, pulling to reload, the
 * sign-in-only case, the reply filter, reading settings, links and pictures in the post, topic
 * addresses opened from outside, sharing and the author's avatar. Every test resets ForumServer to
 * its seed data and installs the picker. Topics are opened from an intent, and open waits until
 * either replies or the sign-in prompt show. When a test needs data beyond the seed, post writes
 * it to the server's API directly with the member's token, and the screen must then load it. Touch
 * gestures and popups are driven through Robolectric's shadows and the main looper.
 */
package cn.d.sq.bbs.activity;

import static cn.d.sq.bbs.activity.HomeActivityTest.texts;
import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.type.FontType;
import stubs.forum.ForumServer;
import stubs.signin.AccountPicker;

/** Reading a topic (J16-J20, J22, J25); a tall screen lays out every reply row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class TopicActivityTest {

	@Before
	public void setUp() {
		ForumServer.start().reset();
		// Installs the picker so a test can sign in once it reaches a prompt.
		AccountPicker.install(FrmApp.get());
	}

	/** Opens the topic and waits until its replies, or its sign-in prompt, show. */
	static TopicActivity open(long forumId, long topicId) throws Exception {
		TopicActivity topic = Robolectric.buildActivity(TopicActivity.class,
				new Intent().putExtra("forumId", forumId).putExtra("topicId", topicId)).setup().get();
		// A sign-in-only topic shows its prompt and never lists replies, so waiting for replies
		// alone would never end.
		waitFor(() -> replies(topic).size() > 0 || topic.findViewById(R.id.topic_detail_head_special_info).isShown());
		return topic;
	}

	static java.util.List<String> replies(TopicActivity topic) {
		// The text of every reply row, top to bottom.
		return texts(topic.findViewById(R.id.topic_detail_lv), R.id.topic_detail_item_content);
	}

	static String text(TopicActivity topic, int id) {
		return ((TextView) topic.findViewById(id)).getText().toString();
	}

	/** Posts the form to the forum stand-in's API as the seeded member; the answer's DATA. */
	public static JSONObject post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://forum-api.example/api/" + path).openConnection();
		c.setDoOutput(true);
		// The member's token goes in the form as oa_at, appended after the caller's fields.
		c.getOutputStream().write((form + "&oa_at=" + AccountPicker.MEMBER_TOKEN).getBytes("UTF-8"));
		// Reads the whole answer as UTF-8 and returns its DATA object; a JSON answer without DATA
		// throws.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("DATA");
	}

	/** Posts a topic in forum 101 as the seeded member; its id. */
	static long postTopic(String ubb) throws Exception {
		// The content is URL-encoded because the UBB tags carry characters that have a meaning in
		// a form.
		return post("topic/add", "forumId=101&title=topic&content=" + URLEncoder.encode(ubb, "UTF-8")).getLong("TOPIC_ID");
	}

	@Test
	public void readsTheTopicAndItsRepliesAndToastsAMissingOne() throws Exception {
		TopicActivity topic = open(101, 1001);
		// Replies and title can arrive separately, so both are awaited.
		waitFor(() -> replies(topic).size() == 3 && !text(topic, R.id.topic_detail_forum_name).isEmpty());
		assertEquals("新手入门攻略大全", text(topic, R.id.topic_detail_forum_name));
		assertTrue(text(topic, R.id.topic_detail_head_content).contains("先做主线任务，再加入门派。"));
		assertEquals(Arrays.asList("谢谢楼主分享", "不客气，有问题再问", "该回复已被删除"), replies(topic));

		// Topic 9999 is not on the server, so the screen reports it missing with a toast.
		open(101, 9999);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("帖子不存在或已被删除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pullingReloadsTheRepliesFromTheServerAndEnds() throws Exception {
		TopicActivity topic = open(101, 1001);
		waitFor(() -> replies(topic).size() == 3);
		// The reply is added on the server only, so just a reload can show it.
		post("reply/add", "forumId=101&topicId=1001&content=" + URLEncoder.encode("新回复", "UTF-8"));
		PullToRefreshListView list = (PullToRefreshListView) topic.findViewById(R.id.topic_detail_lv);
		pull(list);
		waitFor(() -> replies(topic).size() == 4);
		// The new reply is appended after the three seeded ones.
		assertEquals("新回复", replies(topic).get(3));
		// The pull's refresh state has ended once the reload finishes.
		assertFalse(list.isRefreshing());
	}

	/** A finger pulling the list down from its top and letting go. */
	static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// All events share the same time, so they arrive together as one gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Moves down from 120 to 1500 in steps of 20, 70 moves in all, past the distance needed to
		// start a refresh.
		for (int y = 120; y <= 1500; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1500, 0));
		// Lets the release animation and its posted callbacks run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void signInOnlyTopicShowsItsContentAfterSigningIn() throws Exception {
		TopicActivity topic = open(202, 1006);
		waitFor(() -> topic.findViewById(R.id.topic_detail_head_special_info).isShown());
		assertEquals(topic.getString(R.string.show_need_login), text(topic, R.id.topic_detail_head_special_info));
		// The body is hidden until a member signs in.
		assertFalse(topic.findViewById(R.id.topic_detail_head_content).isShown());
		// Signed out, the reply filter offers 3 options.
		assertEquals(3, openDropDown(topic).getCount());
		// Closes the popup so the next popup found is a new one.
		latestPopup().dismiss();

		// Tapping the prompt starts sign-in.
		topic.findViewById(R.id.topic_detail_head_special_info).performClick();
		AccountPicker.signIn(topic);
		waitFor(() -> topic.findViewById(R.id.topic_detail_head_content).isShown());
		assertEquals("大家来这里聊天吧。", text(topic, R.id.topic_detail_head_content));
		assertFalse(topic.findViewById(R.id.topic_detail_head_special_info).isShown());
		// the reply filter, opened again, offers the member's own replies too
		assertEquals(4, openDropDown(topic).getCount());
	}

	@Test
	public void replyFilterShowsTheAuthorOnlyThenNewestFirst() throws Exception {
		TopicActivity topic = open(101, 1001);
		waitFor(() -> replies(topic).size() == 3);
		ListView options = openDropDown(topic);
		// signed out: no "my replies"
		assertEquals(3, options.getAdapter().getCount());

		// Option 1 keeps only the author's replies: 2 of the 3.
		options.getAdapter().getView(1, null, options).findViewById(R.id.drop_text_item_option_unselect).performClick();
		waitFor(() -> replies(topic).size() == 2);
		assertEquals(Arrays.asList("不客气，有问题再问", "该回复已被删除"), replies(topic));

		options = openDropDown(topic);
		// Option 2 lists all three replies newest first, the seeded order reversed.
		options.getAdapter().getView(2, null, options).findViewById(R.id.drop_text_item_option_unselect).performClick();
		waitFor(() -> replies(topic).size() == 3);
		assertEquals(Arrays.asList("该回复已被删除", "不客气，有问题再问", "谢谢楼主分享"), replies(topic));
	}

	private static ListView openDropDown(TopicActivity topic) {
		((ViewGroup) topic.findViewById(R.id.topic_detail_title_content)).getChildAt(0).performClick();
		// That popup's content is the option list itself.
		return (ListView) latestPopup().getContentView();
	}

	private static PopupWindow latestPopup() {
		return shadowOf(FrmApp.get()).getLatestPopupWindow();
	}

	@Test
	public void readingSettingsEnlargeTheTextAndStayForTheNextTopic() throws Exception {
		TopicActivity topic = open(101, 1001);
		topic.findViewById(R.id.topic_detail_bottom_more).performClick();
		PopupWindow settings = latestPopup();
		((RadioButton) settings.getContentView().findViewById(R.id.topic_detail_more_popup_font_large)).setChecked(true);
		assertEquals(FontType.LARGE.getSize(), textSizeSp(topic), 0.01);

		// back closes the settings first
		topic.onBackPressed();
		// The first back press only closes the settings popup; the topic stays open.
		assertFalse(settings.isShowing());
		assertFalse(topic.isFinishing());

		// Another topic opened afterwards keeps the large font, so the choice is stored.
		assertEquals(FontType.LARGE.getSize(), textSizeSp(open(101, 1002)), 0.01);
	}

	private static float textSizeSp(TopicActivity topic) {
		TextView content = (TextView) topic.findViewById(R.id.topic_detail_head_content);
		// Dividing the pixel size by scaledDensity turns it back into sp, the unit FontType gives.
		return content.getTextSize() / topic.getResources().getDisplayMetrics().scaledDensity;
	}

	@Test
	public void picturesAndLinksInThePostOpenTheGalleryTheTopicAndTheBrowser() throws Exception {
		// The post holds two pictures, a link to topic 1002 of the forum and a link to another
		// site: four clickable spans.
		long id = postTopic("[img]http://files.example:28055/files/a.png[/img][img]http://files.example:28055/files/b.png[/img]"
				+ "[url=http://community.forum.example/bbs/topic/detail_101_1002.html]副本[/url] [url=http://www.example.com/a.html]外站[/url]");
		TopicActivity topic = open(101, id);
		TextView content = (TextView) topic.findViewById(R.id.topic_detail_head_content);
		waitFor(() -> content.getText().length() > 0);
		Spanned text = (Spanned) content.getText();
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(4, spans.length);

		// The second picture opens the gallery with both picture addresses and index 1.
		spans[1].onClick(content);
		Intent gallery = shadowOf(topic).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(Arrays.asList("http://files.example:28055/files/a.png", "http://files.example:28055/files/b.png"),
				gallery.getStringArrayListExtra("pics"));
		assertEquals(1, gallery.getIntExtra("pic_index", 0));

		// A link in the forum's topic address form opens the topic screen for that topic and not a
		// browser.
		spans[2].onClick(content);
		Intent linked = shadowOf(topic).getNextStartedActivity();
		assertEquals(TopicActivity.class.getName(), linked.getComponent().getClassName());
		assertEquals(1002, linked.getLongExtra("topicId", 0));
		// a second tap at once is refused
		spans[2].onClick(content);
		assertEquals(null, shadowOf(topic).getNextStartedActivity());
		assertEquals(topic.getString(R.string.topic_airplane), ShadowToast.getTextOfLatestToast());

		// A link to another site is handed to the system with ACTION_VIEW.
		spans[3].onClick(content);
		Intent browser = shadowOf(topic).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/a.html", browser.getDataString());
	}

	@Test
	public void forumLinksTakeTheTokenAsAQueryAndAnchorAndUpperCaseDownloadLinksOpen() throws Exception {
		// A forum page link, an anchor link and a download link whose file extension is upper
		// case.
		long id = postTopic("[url=http://bbs.forum.example/thread/5]论坛[/url] [url=#top]顶部[/url] "
				+ "[url=http://files.example:28055/files/GAME.APK]下载[/url]");
		TopicActivity topic = open(101, id);
		TextView content = (TextView) topic.findViewById(R.id.topic_detail_head_content);
		waitFor(() -> content.getText().length() > 0);
		Spanned text = (Spanned) content.getText();
		URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
		// The forum link gets the member's token appended as an appAccessToken query; the URL is
		// the failure message.
		assertTrue(spans[0].getURL(), spans[0].getURL().startsWith("http://bbs.forum.example/thread/5?appAccessToken="));

		spans[1].onClick(content);
		// The anchor is passed on as it stands as the intent's data.
		assertEquals("#top", shadowOf(topic).getNextStartedActivity().getDataString());
		spans[2].onClick(content);
		DownloadManager downloads = (DownloadManager) FrmApp.get().getSystemService(Context.DOWNLOAD_SERVICE);
		// The upper-case .APK link is handed to DownloadManager as its first request.
		assertEquals("http://files.example:28055/files/GAME.APK",
				shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
	}

	@Test
	public void topicAddressOpenedFromOutsideShowsThatTopic() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://community.forum.example/bbs/topic_101_1002.html"));
		// Resolving through the package manager checks that the manifest routes this address form
		// to the topic screen.
		ResolveInfo found = FrmApp.get().getPackageManager().resolveActivity(view, 0);
		assertEquals(TopicActivity.class.getName(), found.activityInfo.name);
		// the host's other pages are not topics
		assertEquals(null, FrmApp.get().getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://community.forum.example/bbs/topic/list_101.html")), 0));

		TopicActivity topic = Robolectric.buildActivity(TopicActivity.class,
				view.setClassName(found.activityInfo.packageName, found.activityInfo.name)).setup().get();
		waitFor(() -> replies(topic).size() > 0 && !text(topic, R.id.topic_detail_forum_name).isEmpty());
		assertEquals("这个副本怎么打？", text(topic, R.id.topic_detail_forum_name));
		// The address names topic 1002 of forum 101, whose one reply shows.
		assertEquals(Arrays.asList("先清小怪，再集中打首领。"), replies(topic));
	}

	@Test
	public void addressFromOutsideWithoutATopicNumberSaysTheTopicIsMissing() throws Exception {
		// The first address is not a topic page; the second has no number where the topic id
		// belongs.
		for (String address : new String[] { "http://board.forum.example/", "http://community.forum.example/bbs/topic_101_new.html" }) {
			// Cleared for each address so the toast checked comes from that address.
			ShadowToast.reset();
			Robolectric.buildActivity(TopicActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(address))).setup();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("帖子不存在或已被删除", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void repliesChangedBeforeTheTopicLoadsKeepTheScreenOpen() throws Exception {
		TopicActivity topic = Robolectric.buildActivity(TopicActivity.class,
				new Intent().putExtra("forumId", 101L).putExtra("topicId", 9999L)).setup().get();
		// The missing topic leaves the screen with no detail loaded when the broadcast arrives.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null); // its detail never loads
		// A request to drop the cached replies of this very topic.
		topic.sendBroadcast(new Intent("com.bbs.dorrevik.action.EXITRECEIVER")
				.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA", "SETTINGS_KEY_NEED_REMOVE_TOPIC_REPLY_CACHE")
				.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMID", "101")
				.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_TOPICID", "9999"));
		// Delivers the broadcast and runs what it posts before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// Handling the request before the detail has loaded does not close the screen.
		assertFalse(topic.isFinishing());
	}

	@Test
	public void shareSendsTheTitleAndAddressButNotOffline() throws Exception {
		TopicActivity topic = open(101, 1001);
		topic.findViewById(R.id.topic_detail_title_share).performClick();
		Intent share = shadowOf(topic).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the title followed by the topic's web address.
		assertEquals("新手入门攻略大全（分享自社区客户端）地址：http://community.forum.example/bbs/topic_101_1001.html 。",
				share.getStringExtra(Intent.EXTRA_TEXT));

		// With no active network, sharing is refused with a toast and no intent.
		shadowOf((ConnectivityManager) topic.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		topic.findViewById(R.id.topic_detail_title_share).performClick();
		assertEquals(null, shadowOf(topic).getNextStartedActivity());
		assertEquals(topic.getString(R.string.toast_no_aviliable_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void authorAvatarOpensTheMemberSpace() throws Exception {
		TopicActivity topic = open(101, 1001);
		// Tapping the author's avatar opens a web page of that member's space.
		topic.findViewById(R.id.topic_detail_head_icon).performClick();
		Intent web = shadowOf(topic).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("member10002", web.getStringExtra("title"));
		// The address carries the author's id, 10002, and the author's name is the page title.
		assertEquals("http://member.forum.example/space/10002?oa_appid=1001&oa_at=&djca=2", web.getStringExtra("url"));
	}
}
