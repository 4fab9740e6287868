package cn.d.sq.bbs.fragment;

import static cn.d.sq.bbs.activity.HomeActivityTest.texts;
import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.HomeActivity;
import cn.d.sq.bbs.core.FrmMgr;
import cn.d.sq.bbs.db.DBHelper;
import stubs.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumFrgmntTest {

	@After
	public void tearDown() throws Exception {
		// FrmMgr and DBHelper outlive the Application of the test that made them.
		for (Field f : new Field[] { FrmMgr.class.getDeclaredField("mInstance"), DBHelper.class.getDeclaredField("INSTANCE") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** The forum tab loads as it is first shown, one header above each group's rows. */
	@Test
	public void forumTabShowsOneHeaderPerForumGroup() throws Exception {
		ForumServer.start().reset();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(3);
		View forums = home.findViewById(R.id.forum_list);
		waitFor(() -> texts(forums, R.id.item_home_forum_name_left).size() == 3);

		// 精品网游: 剑侠世界 and 梦幻西游 in one row; 热门网游: all three of group 8373 in two rows
		assertEquals(3, texts(forums, R.id.item_home_forum_name_left).size());
		assertEquals(Arrays.asList("精品网游", "热门网游"), texts(forums, R.id.list_title));
	}
}
