/*
 * Exercises what a member does on a topic screen: favouriting, voting and viewing results,
 * replying, editing and deleting, and the sign-in that a signed-out tap starts. Each test begins
 * from Steps.freshStart, and most sign the seeded member in first. Topics are opened straight from
 * an intent carrying forumId and topicId. Steps.toasts works as an ordered log of what the app
 * reported, and several tests sleep past the windows in which the app ignores repeated taps.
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

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.to.TopicPollTO;
import stubs.forum.ForumServer;
import stubs.signin.AccountPicker;

/** The member's actions on a topic: favourite, vote, results, reply, edit and delete, and signing in for them. */
@RunWith(RobolectricTestRunner.class)
public class TopicActivityMemberTest {
	/**
	 * The running application, read for the signed-in user and for popups.
	 */
	private final FrmApp app = FrmApp.get();

	@Before
	public void setUp() {
		// Clears the forum tables and the server data left by earlier tests, so each test sees the
		// seeded topics.
		Steps.freshStart();
	}

	/** Opens the topic as a tap on its row does, and waits for its detail. */
	static TopicActivity open(long forumId, long topicId) throws Exception {
		// The extras are passed as longs, the type the topic screen reads them as.
		TopicActivity topic = Robolectric.buildActivity(TopicActivity.class,
				new Intent().putExtra("forumId", forumId).putExtra("topicId", topicId)).setup().get();
		// The forum-name field fills once the topic's detail has loaded, so an empty title means
		// it is still loading.
		waitFor(() -> !title(topic).isEmpty());
		return topic;
	}

	static String title(TopicActivity topic) {
		return ((TextView) topic.findViewById(R.id.topic_detail_forum_name)).getText().toString();
	}

	private static int collectIcon(TopicActivity topic) {
		// The resource the favourite icon was created from tells whether the topic shows as
		// favourited.
		return shadowOf(((ImageView) topic.findViewById(R.id.topic_detail_title_collect)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void favouriteWhileSignedOutSignsInThenFavouritesOnce() throws Exception {
		TopicActivity topic = open(101, 1001);
		topic.findViewById(R.id.topic_detail_title_collect).performClick();
		topic.findViewById(R.id.topic_detail_title_collect).performClick(); // a second tap within a second is ignored
		// The first tap started sign-in; completing it lets the waiting favourite go through.
		AccountPicker.signIn(topic);
		waitFor(() -> toasts().contains("收藏成功"));

		// The picker's token is now the app's token, so the favourite ran as that member.
		assertEquals(AccountPicker.MEMBER_TOKEN, app.getAuthAccessToken());
		// Exactly two toasts show that the ignored second tap sent no second favourite.
		assertEquals(Arrays.asList(topic.getString(R.string.toast_collect_topic), "收藏成功"), toasts());
		// A newly opened screen loads the state from the server, so the favourite was stored there
		// and not only shown.
		assertEquals(R.drawable.collected, collectIcon(open(101, 1001)));
	}

	@Test
	public void favouriteThatFailsIsAskedForAgainByTheNextTap() throws Exception {
		Steps.signIn();
		TopicActivity topic = open(101, 1001);
		// With the server unreachable the favourite fails and produces a second toast.
		ForumServer.outOfReach();
		try {
			topic.findViewById(R.id.topic_detail_title_collect).performClick();
			waitFor(() -> toasts().size() == 2);
		} finally {
			// Restarted in finally so a failed wait does not leave the server unreachable for
			// later tests.
			ForumServer.start();
		}
		Thread.sleep(1000); // taps less than a second apart are ignored
		topic.findViewById(R.id.topic_detail_title_collect).performClick();
		// After the retry, two more toasts: the adding message and the success message.
		waitFor(() -> toasts().size() == 4);
		String add = topic.getString(R.string.toast_collect_topic);
		// Index 1, the failure message, is skipped so its wording is not compared.
		assertEquals(Arrays.asList(add, add, "收藏成功"), Arrays.asList(toasts().get(0), toasts().get(2), toasts().get(3)));
		assertEquals(R.drawable.collected, collectIcon(topic));
	}

	@Test
	public void accountChooserSignsInTheAccountPicked() throws Exception {
		// Two stored accounts make the app show a chooser; 10002 is added first.
		AccountPicker.addMember(app, 10002, "member10002", "token-10002", AccountPicker.TOKEN_LIFETIME);
		AccountPicker.addMember(app);
		TopicActivity topic = open(101, 1001);
		// Dialogs shown earlier are counted so only those opened by this tap are searched.
		int shown = ShadowDialog.getShownDialogs().size();
		topic.findViewById(R.id.topic_detail_title_collect).performClick();
		// Runs pending main-thread work so the chooser is shown before it is looked for.
		shadowOf(topic.getMainLooper()).idle();
		Dialog chooser = null; // the picker's update offer may come before or after it
		for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
			if (texts(dialog.getWindow().getDecorView(), 0).contains("member10002")) {
				chooser = dialog;
			}
		}
		// The first text is skipped; the two accounts follow in the order they were added.
		assertEquals(Arrays.asList("member10002", "member10001"), texts(chooser.getWindow().getDecorView(), 0).subList(1, 3));

		((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
		// Tapping position 1 picks the second account, so the favourite completes as member10001.
		waitFor(() -> toasts().contains("收藏成功"));
		assertEquals(AccountPicker.MEMBER_NAME, app.getUserName());
		assertEquals("10001", app.getUserIdStr());
	}

	@Test
	public void voteNeedsAChoiceThenTheResultsListTheVoters() throws Exception {
		Steps.signIn();
		TopicActivity topic = open(101, 1003);
		// Asking for results before voting is refused with a toast.
		topic.findViewById(R.id.topic_detail_multiple_poll_result).performClick();
		// Voting with nothing picked is refused with a toast.
		topic.findViewById(R.id.topic_detail_multiple_poll_vote).performClick();
		ViewGroup options = (ViewGroup) topic.findViewById(R.id.topic_detail_multiple_poll_item);
		for (int i = 0; i < 3; i++) {
			options.getChildAt(i).performClick(); // the third is one more than the poll allows
		}
		// The third pick was refused with the allowed-count toast, so the vote is sent with the
		// two options accepted.
		topic.findViewById(R.id.topic_detail_multiple_poll_vote).performClick();
		waitFor(() -> toasts().contains(topic.getString(R.string.toast_poll_success)));
		// The four toasts in order: results refused, no option picked, at most 2 options, vote
		// accepted.
		assertEquals(Arrays.asList(topic.getString(R.string.toast_no_voting_no_allowed_view),
				topic.getString(R.string.toast_please_select_option), topic.getString(R.string.allow_poll_cnt, 2),
				topic.getString(R.string.toast_poll_success)), toasts());

		topic.findViewById(R.id.topic_detail_multiple_poll_result).performClick();
		ViewResultActivity result = next(topic, ViewResultActivity.class);
		// Writing and reading the poll back through a Parcel checks that the multiple-choice flag
		// survives that round trip.
		Parcel parcel = Parcel.obtain(); // as the extra crosses to another process
		result.getIntent().<TopicPollTO>getParcelableExtra("poll").writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertTrue(TopicPollTO.CREATOR.createFromParcel(parcel).isMultiplex());
		ListView voters = (ListView) result.findViewById(R.id.view_result_list);
		waitFor(() -> voters.getAdapter().getCount() == 2);
		// Shares come from 3 votes in all and are cut down, not rounded: 2 of 3 is 66.67%, shown
		// as 66%; 1 of 3 shows 33%.
		assertEquals(Arrays.asList("少林  2票  66%", "武当  1票  33%", "峨眉  0票  0%"), texts(result.findViewById(R.id.view_result_options), 0));
		// Two voters listed, each once, in this order.
		assertEquals(Arrays.asList("member10001", "member10002"), rows(voters, R.id.view_result_item_name));
	}

	@Test
	public void replyAndReplyToAFloorShowAmongTheReplies() throws Exception {
		Steps.signIn();
		TopicActivity topic = open(101, 1001);
		ListView replies = Steps.list(topic, R.id.topic_detail_lv);
		topic.findViewById(R.id.topic_detail_bottom_reply).performClick();
		PostActivity reply = next(topic, PostActivity.class);
		// Sending an empty reply is refused before anything is posted.
		reply.findViewById(R.id.post_topic_title_ok).performClick();
		assertEquals(reply.getString(R.string.toast_reply_content_no_null), toasts().get(0));
		((TextView) reply.findViewById(R.id.post_topic_content)).setText("同意楼主的看法");
		Thread.sleep(1500); // taps on send less than 1.5 s apart are ignored
		reply.findViewById(R.id.post_topic_title_ok).performClick();
		waitFor(() -> rows(replies, R.id.topic_detail_item_content).contains("同意楼主的看法"));
		// After a successful send the reply screen closes itself.
		assertTrue(reply.isFinishing());

		replies.getChildAt(1).performClick(); // the first floor, below the topic
		// The popup opened by tapping a floor offers a reply that quotes that floor.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.topic_detail_reply_popup_window).performClick();
		PostActivity quote = next(topic, PostActivity.class);
		((TextView) quote.findViewById(R.id.post_topic_content)).setText("楼上说得对");
		quote.findViewById(R.id.post_topic_title_ok).performClick();
		waitFor(() -> rows(replies, R.id.topic_detail_item_content).contains("楼上说得对"));
		// The three seeded replies come first, then the two new ones in the order they were sent.
		assertEquals(Arrays.asList("谢谢楼主分享", "不客气，有问题再问", "该回复已被删除", "同意楼主的看法", "楼上说得对"),
				rows(replies, R.id.topic_detail_item_content));
		assertEquals(Arrays.asList("谢谢楼主分享", "谢谢楼主分享"), rows(replies, R.id.topic_detail_item_quote_content));
	}

	@Test
	public void editMyTopicShowsItsNewTitle() throws Exception {
		Steps.signIn();
		TopicActivity topic = open(101, 1002);
		topic.findViewById(R.id.topic_detail_head_edit).performClick();
		PostActivity edit = next(topic, PostActivity.class);
		TextView name = (TextView) edit.findViewById(R.id.post_topic_name);
		// The editor loads the topic's current text in the background, so the fields are empty at
		// first.
		waitFor(() -> name.getText().length() > 0);
		assertEquals("这个副本怎么打？", name.getText().toString());
		assertEquals("卡在第三关的首领很久了，求大家指点一下。", ((TextView) edit.findViewById(R.id.post_topic_content)).getText().toString());
		assertEquals("求助", ((TextView) edit.findViewById(R.id.post_topic_category_tv)).getText().toString());

		name.setText("");
		edit.findViewById(R.id.post_topic_title_ok).performClick();
		// An empty title is refused and the editor stays open.
		assertTrue(toasts().contains(edit.getString(R.string.toast_post_title_no_null)));
		name.setText("第三关首领怎么打？");
		Thread.sleep(1500);
		edit.findViewById(R.id.post_topic_title_ok).performClick();
		// The topic screen shows the new title once the edit is saved.
		waitFor(() -> title(topic).equals("第三关首领怎么打？"));
		assertTrue(toasts().contains(edit.getString(R.string.toast_topic_edit_success)));
		assertTrue(edit.isFinishing());

		// the topic keeps its class: the editor opened again shows it
		topic.findViewById(R.id.topic_detail_head_edit).performClick();
		PostActivity again = next(topic, PostActivity.class);
		TextView category = (TextView) again.findViewById(R.id.post_topic_category_tv);
		// Waits for the editor to load before reading the class, which is filled in with the rest.
		waitFor(() -> ((TextView) again.findViewById(R.id.post_topic_name)).getText().length() > 0);
		assertEquals("求助", category.getText().toString());
	}

	@Test
	public void deleteMyTopicOnceConfirmedAndItIsGone() throws Exception {
		Steps.signIn();
		TopicActivity topic = open(101, 1002);
		topic.findViewById(R.id.topic_detail_head_delete).performClick();
		// Cancel closes the confirmation and leaves the topic open.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.topic_detail_delete_cancel).performClick();
		assertFalse(topic.isFinishing());
		Thread.sleep(1000); // taps on delete less than a second apart are ignored
		topic.findViewById(R.id.topic_detail_head_delete).performClick();
		// Confirming deletes the topic and closes its screen.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.topic_detail_delete_ok).performClick();
		waitFor(() -> topic.isFinishing());
		assertEquals("删除成功", toasts().get(toasts().size() - 1));

		// Toasts shown so far are counted so that only those of the reopened topic are checked.
		int before = toasts().size();
		Robolectric.buildActivity(TopicActivity.class, new Intent().putExtra("forumId", 101L).putExtra("topicId", 1002L)).setup();
		waitFor(() -> toasts().size() > before);
		// Runs any remaining main-thread work so a second toast, if one came, would already be
		// counted.
		shadowOf(app.getMainLooper()).idle();
		// Reopening the deleted topic gives exactly one toast, saying it no longer exists.
		assertEquals(Arrays.asList("帖子不存在或已被删除"), toasts().subList(before, toasts().size()));
	}
}
