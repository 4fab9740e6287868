/*
 * Runs the favourite-forums screen end to end under Robolectric. From the home screen's left menu
 * the favourites entry is tapped while signed out, and AccountPicker then completes sign-in. A
 * forum is starred from its topic list and appears as the only row on the favourites screen.
 * Deleting that row must empty the list, show the empty view, and turn the forum screen's collect
 * icon back, so both screens reflect one shared favourite state.
 */
package cn.d.sq.bbs.activity;

import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static cn.d.sq.bbs.activity.Steps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import stubs.signin.AccountPicker;

@RunWith(RobolectricTestRunner.class)
public class MyCollectedForumActivityTest {

	@Before
	public void setUp() {
		// Runs before each test, so every test begins from the state Steps.freshStart prepares.
		Steps.freshStart();
	}

	@Test
	public void leftMenuAsksToSignInThenListsTheFavouriteForumsAndDeletes() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_personal_center).performClick();
		home.findViewById(R.id.left_menu_collected_forum).performClick();
		AccountPicker.signIn(home);
		// Sign-in finishes asynchronously, so later steps wait for the login flag before they need
		// a member.
		waitFor(() -> FrmApp.get().isLogined());
		Steps.forumsSynced(); // the home screen refreshes them for the member signed in
		TopicListActivity forum = TopicListActivityMemberTest.open(101, "剑侠世界");
		forum.findViewById(R.id.topic_list_title_collect).performClick();
		// The star is saved through a server round trip; waiting for the collected icon makes sure
		// the favourite exists before the list that should show it is opened.
		waitFor(() -> TopicListActivityMemberTest.collectIcon(forum) == R.drawable.collected);

		MyCollectedForumActivity mine = Steps.fromLeftMenu(home, R.id.left_menu_collected_forum, MyCollectedForumActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.collected_forum_list);
		// The list fills in the background, so reading rows before the adapter has any would see
		// an empty list.
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("剑侠世界"), rows(list, R.id.item_my_collected_forum_name));
		// getView builds a fresh row at position 0, the only favourite; the long press comes
		// first, as a user would do it, and the row's delete control is then tapped.
		View row = list.getAdapter().getView(0, null, list);
		row.performLongClick();
		row.findViewById(R.id.item_my_collected_forum_name_del).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		// Running the posted main-thread work settles the empty view's visibility before isShown
		// is checked.
		shadowOf(mine.getMainLooper()).idle();
		assertTrue(mine.findViewById(R.id.empty_collected_forum).isShown());
		// The forum screen opened earlier must show the uncollected icon again, so the delete
		// reached the state that screen reads.
		assertEquals(R.drawable.collect, TopicListActivityMemberTest.collectIcon(forum));
	}
}
