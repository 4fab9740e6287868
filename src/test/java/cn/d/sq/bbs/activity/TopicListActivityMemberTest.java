/*
 * Checks that tapping the collect icon on a forum's topic list leads through sign-in to a
 * favourite and that a second tap removes it. The drawable resource id on the icon and the list of
 * toasts show each state.
 */
package cn.d.sq.bbs.activity;

import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static cn.d.sq.bbs.activity.Steps.toasts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.R;
import stubs.signin.AccountPicker;

/** The member's favourite on a forum's topic list. */
@RunWith(RobolectricTestRunner.class)
public class TopicListActivityMemberTest {

	@Before
	public void setUp() {
		Steps.freshStart();
	}

	/**
	 * setup() takes the activity through its lifecycle so its views exist. The parameter is a
	 * long, so callers passing 101 still put a long "forumId" extra.
	 */
	static TopicListActivity open(long forumId, String name) {
		return Robolectric.buildActivity(TopicListActivity.class,
				new Intent().putExtra("forumId", forumId).putExtra("forumName", name)).setup().get();
	}

	/**
	 * Reads which drawable resource the icon was created from through Robolectric's shadow, so
	 * tests compare resource ids rather than images.
	 */
	static int collectIcon(TopicListActivity forum) {
		return shadowOf(((ImageView) forum.findViewById(R.id.topic_list_title_collect)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void favouriteSignsInFirstAndATapMoreUndoesIt() throws Exception {
		TopicListActivity forum = open(101, "剑侠世界");
		forum.findViewById(R.id.topic_list_title_collect).performClick();
		// The tap alone is followed by a sign-in through AccountPicker, and the icon turns to
		// collected only after that.
		AccountPicker.signIn(forum);
		waitFor(() -> collectIcon(forum) == R.drawable.collected);
		assertEquals(Arrays.asList("收藏成功"), toasts());
		assertEquals(R.drawable.collected, collectIcon(forum));

		forum.findViewById(R.id.topic_list_title_collect).performClick();
		waitFor(() -> collectIcon(forum) == R.drawable.collect);
		// toasts() keeps every toast shown since setUp, so the second tap's message follows the
		// first one rather than replacing it.
		assertEquals(Arrays.asList("收藏成功", "已取消收藏"), toasts());
		assertEquals(R.drawable.collect, collectIcon(forum));
	}
}
