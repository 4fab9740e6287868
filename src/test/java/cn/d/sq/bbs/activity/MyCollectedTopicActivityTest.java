package cn.d.sq.bbs.activity;

import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static cn.d.sq.bbs.activity.Steps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.R;

@RunWith(RobolectricTestRunner.class)
public class MyCollectedTopicActivityTest {

	@Before
	public void setUp() {
		Steps.freshStart();
	}

	@Test
	public void listsTheFavouriteTopicsAndDeletesOne() throws Exception {
		Steps.signIn();
		TopicActivity topic = TopicActivityMemberTest.open(101, 1001);
		topic.findViewById(R.id.topic_detail_title_collect).performClick();
		waitFor(() -> Steps.toasts().contains("收藏成功"));

		HomeActivity home = Steps.home();
		MyCollectedTopicActivity mine = Steps.fromLeftMenu(home, R.id.left_menu_collected_topic, MyCollectedTopicActivity.class);
		ListView list = Steps.list(mine, R.id.collected_topic_list);
		waitFor(() -> !rows(list, R.id.item_my_collected_topic_title).isEmpty());
		assertEquals(Arrays.asList("新手入门攻略大全"), rows(list, R.id.item_my_collected_topic_title));
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		row.performLongClick();
		row.findViewById(R.id.item_my_collected_topic_name_del).performClick();
		waitFor(() -> rows(list, R.id.item_my_collected_topic_title).isEmpty());

		MyCollectedTopicActivity again = Steps.fromLeftMenu(home, R.id.left_menu_collected_topic, MyCollectedTopicActivity.class);
		waitFor(() -> again.findViewById(R.id.empty_collected_topic).isShown());
		assertTrue(again.findViewById(R.id.empty_collected_topic).isShown());
	}
}
