/*
 * Exercises the topic composer PostActivity against the stub forum server. A classed topic with an
 * emoticon, a picture and a poll is posted, then checked on the detail screen and in the forum's
 * filtered list. Other tests cover the poll deadline calendar under a locale whose weeks start on
 * Monday, the vote count field when it is emptied, and a topic draft surviving a reply. Text and
 * pictures shared in through ACTION_SEND are covered, as are picks that cannot be read or whose
 * extension is refused, and a send retried after the server was unreachable. Helpers write real
 * PNG files into the cache dir, return picker results with receiveResult, and find views by their
 * shown text.
 */
package cn.d.sq.bbs.activity;

import static cn.d.sq.bbs.activity.HomeActivityTest.texts;
import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static cn.d.sq.bbs.activity.Steps.next;
import static cn.d.sq.bbs.activity.Steps.rows;
import static cn.d.sq.bbs.activity.Steps.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.core.FrmMgr;
import cn.d.sq.bbs.util.UploadFileUtil;
import stubs.forum.ForumServer;
import stubs.signin.AccountPicker;

/** The composer: a new topic, drafts, and text and pictures shared into the app. */
@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

	@Before
	public void setUp() {
		Steps.freshStart();
	}

	/** The view under root that shows that text, or its nearest clickable parent. */
	static View find(View root, String text) {
		// The match is on the whole text, not a substring.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			// A label is often not clickable itself; climbing through its parents lets
			// performClick reach the view that holds the listener.
			while (!root.isClickable()) {
				root = (View) root.getParent();
			}
			return root;
		}
		// The search is depth first in child order and the first match wins; for a view that is
		// not a ViewGroup the loop condition fails at once and null is returned.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static TextView text(Activity screen, int id) {
		return (TextView) screen.findViewById(id);
	}

	@Test
	public void newTopicWithClassEmoticonsPictureAndPoll() throws Exception {
		Steps.signIn();
		TopicListActivity forum = Robolectric.buildActivity(TopicListActivity.class,
				new Intent().putExtra("forumId", 101L).putExtra("forumName", "剑侠世界")).setup().get();
		forum.findViewById(R.id.topic_list_title_edit).performClick();
		PostActivity post = next(forum, PostActivity.class);
		// The test waits until the voting button is visible before using the form.
		waitFor(() -> post.findViewById(R.id.post_topic_add_voting_btn).isShown());
		// Sending with no title must raise exactly one toast, the missing-title message, and
		// nothing else.
		post.findViewById(R.id.post_topic_title_ok).performClick();
		assertEquals(Arrays.asList(post.getString(R.string.toast_post_title_no_null)), toasts());

		post.findViewById(R.id.post_topic_category).performClick();
		// The class panel opened by the previous tap is searched by the label's text, and the cell
		// holding it is tapped.
		find(post.findViewById(R.id.post_topic_category_grid), "求助").performClick();
		text(post, R.id.post_topic_name).setText("新人求带副本");
		TextView body = text(post, R.id.post_topic_content);
		body.setText("有没有大佬带一下第三关");
		// The body takes focus so that the emoticon and the picture are inserted into it at the
		// cursor.
		body.requestFocus();
		post.findViewById(R.id.post_topic_face).performClick();
		// Idling lays out the emoticon pager so its pages have children to read.
		shadowOf(post.getMainLooper()).idle();
		ViewGroup pages = (ViewGroup) post.findViewById(R.id.post_topic_face_pager);
		// Child 1 is the pager's second page.
		GridView second = (GridView) pages.getChildAt(1).findViewById(R.id.face_gridview_layout);
		assertEquals(10, second.getChildCount()); // emoticons 19 to 28
		// Taps the tenth cell, the last one on that page.
		second.performItemClick(null, 9, 9);
		File pic = picture("boss.png");
		pick(post, R.id.post_topic_albums, Uri.fromFile(pic));
		// Each insertion lands at the cursor and moves it past itself, so the body reads emoticon
		// code, then the picture tag, then the text that was there before.
		assertEquals(":em114:[img]" + Uri.fromFile(pic) + "[/img]有没有大佬带一下第三关", body.getText().toString());
		post.findViewById(R.id.post_topic_add_voting_btn).performClick();
		for (String option : new String[] {"今晚八点", "明早九点"}) {
			post.findViewById(R.id.post_topic_add_voting_item).performClick();
			ViewGroup options = (ViewGroup) post.findViewById(R.id.post_topic_add_voting_items_content);
			((TextView) options.getChildAt(options.getChildCount() - 1).findViewById(R.id.post_topic_voting_item_content)).setText(option);
		}
		// Steps the poll's count field up once, the same control whose behaviour on an empty field
		// is tested below.
		post.findViewById(R.id.post_topic_add_voting_items_add).performClick();
		Thread.sleep(1500); // taps on send less than 1.5 s apart are ignored
		post.findViewById(R.id.post_topic_title_ok).performClick();
		// The composer finishes only after a successful send, so this wait also marks the post as
		// accepted.
		waitFor(() -> post.isFinishing());

		TopicActivity topic = next(post, TopicActivity.class);
		waitFor(() -> !TopicActivityMemberTest.title(topic).isEmpty());
		assertEquals("新人求带副本", TopicActivityMemberTest.title(topic));
		TextView content = text(topic, R.id.topic_detail_head_content);
		ClickableSpan[] images = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
		assertEquals(2, images.length); // the emoticon and the picture
		// Span 1 is the picture, since the emoticon comes before it in the text.
		images[1].onClick(content);
		Intent gallery = shadowOf(topic).getNextStartedActivity();
		// The gallery receives a server file address rather than the local file uri, which shows
		// the picture was uploaded before the topic was posted.
		assertTrue(gallery.getStringArrayListExtra("pics").get(0).startsWith("http://files.example:28055/files/"));
		// The poll options come back in the order they were typed.
		assertEquals(Arrays.asList("今晚八点", "明早九点"), texts(topic.findViewById(R.id.topic_detail_signle_poll_item), 0));

		// the forum's list, refreshed after the post, shows it under its class
		forum.findViewById(R.id.topic_list_sort).performClick();
		// Filters the forum's list to the class the topic was posted under.
		find(forum.findViewById(R.id.topic_list_option_grid), "求助").performClick();
		ListView topics = Steps.list(forum, R.id.topic_list_lv);
		// Waiting until the new topic is present and a topic of another class is gone makes sure
		// the filtered reload has arrived, not the stale list.
		waitFor(() -> rows(topics, 0).contains("新人求带副本") && !rows(topics, 0).contains("新手入门攻略大全"));
		// containsAll lets other topics of the same class stay listed beside the new one.
		assertTrue(rows(topics, 0).containsAll(Arrays.asList("新人求带副本", "这个副本怎么打？")));
		assertFalse(rows(topics, 0).contains("新手入门攻略大全"));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void pollDeadlineCalendarStartsItsWeeksOnSundayAsItsHeadersDo() throws Exception {
		Steps.signIn();
		PostActivity post = Robolectric.buildActivity(PostActivity.class,
				new Intent().putExtra("forumId", 101L).putExtra("forumName", "剑侠世界")).setup().get();
		post.findViewById(R.id.post_topic_deadline).performClick();
		// The calendar opens in a popup window, which Robolectric records on the application
		// shadow.
		GridView days = (GridView) shadowOf(FrmApp.get()).getLatestPopupWindow().getContentView().findViewById(R.id.calendar_layout_day);
		// this locale's weeks start on Monday; the first date cell, under 日, is the Sunday on or before the 1st
		Calendar sunday = Calendar.getInstance();
		// Set to the 1st, then moved back by its distance from Sunday: a 1st on a Wednesday (4)
		// moves by 1 - 4 = -3 days, and a 1st on a Sunday stays. The DAY_OF_WEEK constants do not
		// depend on the locale's first weekday.
		sunday.set(Calendar.DATE, 1);
		sunday.add(Calendar.DATE, Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK));
		// Cell 0 is the first weekday header and must read Sunday.
		assertEquals(Arrays.asList(post.getString(R.string.sunday)), texts(days.getAdapter().getView(0, null, days), 0));
		// Cells 0 to 6 are the seven headers, so cell 7 is the first date.
		assertEquals(Arrays.asList(String.valueOf(sunday.get(Calendar.DATE))), texts(days.getAdapter().getView(7, null, days), 0));
	}

	@Test
	public void clearedVoteCountCountsFromNone() throws Exception {
		Steps.signIn();
		PostActivity post = Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("forumId", 101L)).setup().get();
		waitFor(() -> post.findViewById(R.id.post_topic_add_voting_btn).isShown());
		post.findViewById(R.id.post_topic_add_voting_btn).performClick();
		post.findViewById(R.id.post_topic_add_voting_item).performClick();
		// Two options are added so the count field has a range to move within.
		post.findViewById(R.id.post_topic_add_voting_item).performClick();
		TextView count = text(post, R.id.post_topic_add_voting_num);
		count.setText("");
		post.findViewById(R.id.post_topic_add_voting_items_add).performClick();
		// An empty field counts as none, so one step up gives 1.
		assertEquals("1", count.getText().toString());
		count.setText("");
		post.findViewById(R.id.post_topic_add_voting_items_cut).performClick();
		// Stepping down from none is held at 1 rather than going below it.
		assertEquals("1", count.getText().toString());
	}

	@Test
	public void topicDraftOutlivesASuccessfulReplyAndIsRestored() throws Exception {
		Steps.signIn();
		ActivityController<PostActivity> first = Robolectric.buildActivity(PostActivity.class,
				new Intent().putExtra("forumId", 101L).putExtra("forumName", "剑侠世界")).setup();
		text(first.get(), R.id.post_topic_name).setText("草稿标题");
		text(first.get(), R.id.post_topic_content).setText("还没写完的内容");
		// Backing out with a title and body typed in is what leaves the draft; the full lifecycle
		// then ends that screen.
		first.get().onBackPressed();
		first.pause().stop().destroy();

		TopicActivity topic = TopicActivityMemberTest.open(101, 1001);
		topic.findViewById(R.id.topic_detail_bottom_reply).performClick();
		// The reply tap starts a second composer, which is driven through its controller.
		ActivityController<PostActivity> reply = Steps.start(topic, PostActivity.class);
		text(reply.get(), R.id.post_topic_content).setText("顶一下");
		reply.get().findViewById(R.id.post_topic_title_ok).performClick();
		// The reply succeeds, and the later draft offer shows that this success did not clear the
		// topic draft.
		waitFor(() -> reply.get().isFinishing());
		reply.pause().stop().destroy();

		// This composer is built with no extras, so the forum shown later can only come from the
		// draft.
		PostActivity again = Robolectric.buildActivity(PostActivity.class).setup().get();
		Dialog draft = ShadowDialog.getLatestDialog();
		assertTrue(draft.isShowing()); // offers the unfinished topic
		// Accepting the dialog fills the form from the draft.
		draft.findViewById(R.id.post_topic_pop_ok).performClick();
		assertEquals("草稿标题", text(again, R.id.post_topic_name).getText().toString());
		assertEquals("还没写完的内容", text(again, R.id.post_topic_content).getText().toString());
		assertEquals("剑侠世界", text(again, R.id.post_topic_title_forum).getText().toString());
	}

	@Test
	public void sharedTextAsksToSignInThenPostsInThePickedForum() throws Exception {
		// setClass gives the shared intent an explicit target so Robolectric can build the
		// activity from it.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(FrmApp.get(), PostActivity.class)
				.putExtra(Intent.EXTRA_TEXT, "这篇攻略写得很详细，推荐大家看看");
		PostActivity cancelled = Robolectric.buildActivity(PostActivity.class, send).setup().get();
		// The first attempt cancels sign-in; the composer must then finish, and no member must be
		// signed in.
		AccountPicker.cancelSignIn(cancelled);
		// Idling runs the posted work so finishing is observable.
		shadowOf(cancelled.getMainLooper()).idle();
		assertTrue(cancelled.isFinishing());
		assertFalse(FrmApp.get().isLogined());

		PostActivity post = Robolectric.buildActivity(PostActivity.class, send).setup().get();
		AccountPicker.signIn(post);
		waitFor(() -> FrmApp.get().isLogined());
		// After sign-in the shared text is in the body.
		assertEquals("这篇攻略写得很详细，推荐大家看看", text(post, R.id.post_topic_content).getText().toString());
		// the forum tables the home screen fills, which the forum picker searches
		FrmMgr.getInstance(FrmApp.get()).refreshAllForums();
		// The sync must finish before the picker searches the forum tables.
		Steps.forumsSynced();
		post.findViewById(R.id.post_topic_title_forum).performClick();
		SuggestActivity suggest = next(post, SuggestActivity.class);
		ListView forums = (ListView) suggest.findViewById(R.id.suggest_list);
		// The picker's list fills in the background.
		waitFor(() -> forums.getAdapter().getCount() > 0);
		// Typing narrows the list to the single forum whose name holds that text.
		text(suggest, R.id.suggest_search_edit).setText("灌水");
		assertEquals(Arrays.asList("灌水乐园"), rows(forums, 0));
		forums.performItemClick(null, 0, 0);
		// Robolectric does not pass a result between activities, so the picker's result code and
		// intent are handed to the composer by hand.
		shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent,
				shadowOf(suggest).getResultCode(), shadowOf(suggest).getResultIntent());
		text(post, R.id.post_topic_name).setText("转一篇好攻略");
		post.findViewById(R.id.post_topic_title_ok).performClick();
		waitFor(() -> post.isFinishing());

		TopicActivity topic = next(post, TopicActivity.class);
		waitFor(() -> !TopicActivityMemberTest.title(topic).isEmpty());
		// The topic was posted in the forum picked in the search, not in one given by the intent.
		assertEquals("灌水乐园", text(topic, R.id.topic_detail_forum).getText().toString());
		assertEquals("这篇攻略写得很详细，推荐大家看看", text(topic, R.id.topic_detail_head_content).getText().toString());
	}

	@Test
	public void sharedPictureIsUploadedAndShowsInThePostedTopic() throws Exception {
		Steps.signIn();
		File pic = picture("shot.png");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").setClass(FrmApp.get(), PostActivity.class)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic)).putExtra(Intent.EXTRA_TEXT, "今天的截图");
		PostActivity post = Robolectric.buildActivity(PostActivity.class, send).setup().get();
		// The shared stream becomes a picture tag placed before the shared text.
		assertEquals("[img]" + Uri.fromFile(pic) + "[/img]今天的截图", text(post, R.id.post_topic_content).getText().toString());
		post.findViewById(R.id.post_topic_title_forum).performClick();
		// The forum is returned directly as a picker result with the result_forum_id and
		// result_forum extras, without opening the picker.
		shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("result_forum_id", 202L).putExtra("result_forum", "灌水乐园"));
		text(post, R.id.post_topic_name).setText("分享一张截图");
		post.findViewById(R.id.post_topic_title_ok).performClick();
		waitFor(() -> post.isFinishing());

		TopicActivity topic = next(post, TopicActivity.class);
		waitFor(() -> !TopicActivityMemberTest.title(topic).isEmpty());
		TextView content = text(topic, R.id.topic_detail_head_content);
		ClickableSpan[] images = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
		// Only the picture yields a clickable span here.
		assertEquals(1, images.length);
		images[0].onClick(content);
		Intent gallery = shadowOf(topic).getNextStartedActivity();
		assertTrue(gallery.getStringArrayListExtra("pics").get(0).startsWith("http://files.example:28055/files/"));
	}

	/** A picker's provider that names its files but gives no path column. */
	public static class NoPathProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query ignores its arguments and returns one row that holds only the display
			// name.
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			c.addRow(new Object[] {"boss.png"});
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** An 8x8 PNG of that name in the app's cache. */
	private static File picture(String name) throws IOException {
		File pic = new File(FrmApp.get().getCacheDir(), name);
		// ImageIO writes a real PNG from the JVM; a new TYPE_INT_RGB image is all black.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", pic);
		return pic;
	}

	private static void pick(PostActivity post, int button, Uri picked) {
		// The button must start an activity for result; its intent is then answered with RESULT_OK
		// and the picked uri as data.
		post.findViewById(button).performClick();
		shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(picked));
	}

	@Test
	public void picksWithoutAPathToastAndAFileNameMayHoldAPercentButNotAPartOfAnExtension() throws Exception {
		Steps.signIn();
		// Registers the provider so content uris under this authority resolve to it.
		Robolectric.setupContentProvider(NoPathProvider.class, "picker.example");
		// The upload details for forum 101 are fetched and awaited first, because the
		// accepted-format check and its toast text come from them.
		UploadFileUtil.requestFileUploadInfo(101);
		waitFor(() -> UploadFileUtil.getFileUploadInfo() != null);
		PostActivity post = Robolectric.buildActivity(PostActivity.class,
				new Intent().putExtra("forumId", 101L).putExtra("forumName", "剑侠世界")).setup().get();
		TextView body = text(post, R.id.post_topic_content);
		body.requestFocus();
		// One name holds a percent sign and a whole extension; the other has a shortened
		// extension.
		File full = new File(post.getCacheDir(), "100%.txt");
		File part = new File(post.getCacheDir(), "notes.tx");
		Files.write(full.toPath(), new byte[] {1});
		Files.write(part.toPath(), new byte[] {1});
		// Only toasts raised after this point are compared.
		int shown = toasts().size();
		// Four picks follow: the same content uri through the album and through the file button,
		// then the shortened extension, then the percent name.
		pick(post, R.id.post_topic_albums, Uri.parse("content://picker.example/1"));
		pick(post, R.id.post_topic_file, Uri.parse("content://picker.example/1"));
		pick(post, R.id.post_topic_file, Uri.fromFile(part));
		pick(post, R.id.post_topic_file, Uri.fromFile(full));
		String unreadable = post.getString(R.string.toast_cannot_read_please_select_orther_file_manager);
		// Both content picks give the unreadable message, the shortened extension gives the format
		// message, and the percent file raises no toast.
		assertEquals(Arrays.asList(unreadable, unreadable,
				post.getString(R.string.toast_support_upload_file_format, UploadFileUtil.getFileUpLoad())),
				toasts().subList(shown, toasts().size()));
		// Only the percent file is inserted, as a url tag, with its name kept as it is.
		assertEquals("[url=" + Uri.fromFile(full) + "]100%.txt[/url]", body.getText().toString());
		// Clears the cached upload details that the earlier request filled.
		UploadFileUtil.clearUploadInfoCache();
	}

	@Test
	public void picturesDeletedTogetherFromTheTextPostTheRest() throws Exception {
		Steps.signIn();
		PostActivity post = Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("mark_multiple_page_tag", 0)
				.putExtra("forumId", 202L).putExtra("forumName", "灌水乐园")).setup().get();
		for (String name : new String[] { "a.png", "b.png" }) {
			pick(post, R.id.post_topic_albums, Uri.fromFile(picture(name)));
		}
		// setText replaces the body, dropping both picture tags added by the picks, so the topic
		// is sent as text only.
		text(post, R.id.post_topic_content).setText("两张图都不发了，只发文字");
		text(post, R.id.post_topic_name).setText("只有文字");
		post.findViewById(R.id.post_topic_title_ok).performClick();
		waitFor(() -> post.isFinishing());
		assertTrue(post.isFinishing());
		// A success toast confirms that the send with text only was accepted.
		assertTrue(toasts().contains(post.getString(R.string.toast_topic_add_success)));
	}

	@Test
	public void sendThatFailsStaysOpenAndPostsOnceWhenSentAgain() throws Exception {
		Steps.signIn();
		PostActivity post = Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("mark_multiple_page_tag", 0)
				.putExtra("forumId", 202L).putExtra("forumName", "灌水乐园")).setup().get();
		pick(post, R.id.post_topic_albums, Uri.fromFile(picture("boss.png")));
		// append keeps the picture tag already in the body.
		text(post, R.id.post_topic_content).append("首领的截图，大家看看");
		text(post, R.id.post_topic_name).setText("首领截图");
		// The server is made unreachable, and the finally block restarts it even if the wait times
		// out.
		ForumServer.outOfReach();
		try {
			post.findViewById(R.id.post_topic_title_ok).performClick();
			waitFor(() -> toasts().size() == 2); // the picture and file upload details both failed
		} finally {
			ForumServer.start();
		}
		shadowOf(post.getMainLooper()).idle();
		// A failed send leaves the composer open with its content.
		assertFalse(post.isFinishing());

		// The second tap is spaced past the gap that makes repeated send taps be ignored.
		Thread.sleep(1500);
		post.findViewById(R.id.post_topic_title_ok).performClick();
		waitFor(() -> post.isFinishing());
		for (int i = 0; i < 20; i++) { // time for a second post, were there one
			Thread.sleep(50);
			shadowOf(post.getMainLooper()).idle();
		}
		// Exactly one success toast means the failed attempt did not also go out once the server
		// was back.
		assertEquals(1, Collections.frequency(toasts(), post.getString(R.string.toast_topic_add_success)));
	}
}
