/*
 * Drives the settings screen and the screens it affects through Robolectric, and checks the
 * results where the app shows or stores them: a theme change restarting screens, the sign-in
 * dialog that picks the topic source, the two source switches, traffic saving, clearing the cache,
 * and the feedback and about pages. Each test borrows the setup and teardown of HomeActivityTest
 * through a held instance, so both classes start from the same state. Work the app does in the
 * background is awaited with waitFor. Chosen options are read back from the "bbs.settings" store
 * with the same key names the app writes.
 */
package cn.d.sq.bbs.activity;

import static cn.d.sq.bbs.activity.HomeActivityTest.texts;
import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.UriHelper;
import com.dorrevik.android.base.util.Settings;
import stubs.signin.AccountPicker;

/** The settings jobs J35-J40 (notes/jobs.md), each from where the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Held only for its setUp and tearDown; none of its tests run from here.
	 */
	private final HomeActivityTest mHome = new HomeActivityTest();

	@Before
	public void setUp() throws Exception {
		// Must run before any activity is built, since every test builds its screens on the state
		// it prepares.
		mHome.setUp();
	}

	@After
	public void tearDown() throws Exception {
		mHome.tearDown();
	}

	@Test
	public void themeRestartsSettingsThenTheHomeScreenInIt() throws Exception {
		// The home screen is built first so it is already running when settings change the theme;
		// its finishing later shows that the change reached it.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Picking a theme finishes this settings screen and starts a fresh one, which is rebuilt
		// next from the intent it started.
		settings.findViewById(R.id.settings_theme_c).performClick();
		assertTrue(settings.isFinishing());
		settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		// On the new instance the chosen theme's item shows its icon, so the choice survived the
		// restart.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_theme_c).findViewById(R.id.theme_item_icon).getVisibility());

		// Leaving the restarted settings makes the old home screen finish and start itself again;
		// waitFor covers the case where that happens off the current call.
		settings.findViewById(R.id.title_back_button).performClick();
		waitFor(home::isFinishing);
		Intent again = shadowOf(home).getNextStartedActivity();
		home = Robolectric.buildActivity(HomeActivity.class, again).setup().get();
		TypedValue checkOn = new TypedValue();
		// With resolveRefs true the attribute is followed to the drawable that theme c assigns it,
		// so the id proves the new home screen uses that theme.
		home.getTheme().resolveAttribute(R.attr.dlCheckOn, checkOn, true);
		assertEquals(R.drawable.theme_c_check_on, checkOn.resourceId);
		// back where the settings were opened from
		assertTrue(home.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void firstSignInDialogChoosesWhatTheFirstHomeTabShows() throws Exception {
		FrmApp app = FrmApp.get();
		// Installs the sign-in picker that AccountPicker.signIn drives below.
		AccountPicker.install(app);
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.mhxy"; // the game of forum 102 梦幻西游
		game.applicationInfo = new ApplicationInfo();
		// A package of this name counts as an installed game for the source that lists topics of
		// installed games.
		shadowOf(app.getPackageManager()).installPackage(game);
		// Set by the observer below once the app reports a change on the forums table; the test
		// waits on it before checking the list.
		AtomicBoolean forumsChanged = new AtomicBoolean();
		app.getContentResolver().registerContentObserver(UriHelper.URI_CHANGE_TABLE_ALL_FORUM, false,
				new ContentObserver(new Handler()) {
					@Override
					public void onChange(boolean selfChange) {
						forumsChanged.set(true);
					}
				});
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View topics = home.findViewById(R.id.lastest_topic_list);
		// The first load, before any sign-in, must finish so that the later list check sees a
		// reload and not this load.
		waitFor(() -> texts(topics, R.id.item_topic_topic_title).contains("灌水专用帖"));

		home.findViewById(R.id.btn_personal_center).performClick();
		// Tapping the avatar in the left menu starts sign-in, which the picker completes.
		home.findViewById(R.id.sliding_left_user_avatar).performClick();
		AccountPicker.signIn(home);
		// the picker's update offer may show over it
		Predicate<Dialog> personalizing = d -> d.findViewById(R.id.dialog_persionaliz_ok) != null;
		// The dialog is found by its OK button among every shown dialog, so it does not matter in
		// which order it and the update offer appeared.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(personalizing));
		Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(personalizing).findFirst().get();
		// The third option comes checked by default.
		assertTrue(((CheckBox) dialog.findViewById(R.id.dialog_personaliz_check_3_cb)).isChecked());
		// the stored choice stays what the dialog shows
		assertTrue(new Settings(app, "bbs.settings").getBoolean("SETTINGS_KEY_ALL_TOPIC", false));
		// Switches to the second option before confirming.
		dialog.findViewById(R.id.dialog_personaliz_check_2_cb).performClick();
		dialog.findViewById(R.id.dialog_persionaliz_ok).performClick();
		// Confirming rewrites the forum rows; the notification marks that the new choice has been
		// applied.
		waitFor(forumsChanged::get);
		// Closes the sliding menu so the home content, and with it the topic list, is in front.
		home.getSlidingMenu().showContent();

		// The list is expected to shrink to exactly this one topic, so equals is used rather than
		// contains.
		waitFor(() -> texts(topics, R.id.item_topic_topic_title).equals(Arrays.asList("周末公会活动报名")));
		assertEquals(Arrays.asList("周末公会活动报名"), texts(topics, R.id.item_topic_topic_title));
	}

	@Test
	public void turningBothSourcesOffChoosesAllNewPosts() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_forum_new_posts).performClick();
		settings.findViewById(R.id.settings_game_new_posts).performClick();
		Settings store = new Settings(settings, "bbs.settings");
		// The defaults passed to getBoolean are the opposite of the values expected (true, true,
		// false against false, false, true), so the check passes only if all three keys were
		// written.
		assertEquals(Arrays.asList(false, false, true), Arrays.asList(store.getBoolean("SETTINGS_KEY_COLLECTION_FORUM_TOPIC", true),
				store.getBoolean("SETTINGS_KEY_INSTALLED_TOPIC", true), store.getBoolean("SETTINGS_KEY_ALL_TOPIC", false)));
	}

	@Test
	public void savingTrafficShowsFeedPicturesOnlyOnWifi() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_traffic).performClick();
		// The toast confirms that traffic saving is now on.
		assertEquals(settings.getString(R.string.settings_traffic_open), ShadowToast.getTextOfLatestToast());
		// a member's topic with a picture (a local file, so that loading it can succeed)
		String picture = "file://" + new File("src/main/res/drawable/collect.png").getAbsolutePath();
		// Creates a topic in forum 202 as the seeded member, whose picture tag points at that
		// file.
		HttpURLConnection post = (HttpURLConnection) new URL("http://forum-api.example/api/topic/add").openConnection();
		post.setRequestProperty("Auth-Access-Token", AccountPicker.MEMBER_TOKEN);
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("forumId=202&title=" + URLEncoder.encode("截图", "UTF-8") + "&content="
					+ URLEncoder.encode("[img]" + picture + "[/img]", "UTF-8")).getBytes("UTF-8"));
		}
		// A 200 answer means the topic exists before the home screen loads its feed.
		assertEquals(200, post.getResponseCode());

		// Robolectric's network is mobile
		ImageView offWifi = firstFeedPicture();
		// Off wifi the picture keeps the placeholder drawable.
		assertEquals(R.drawable.default_img_single, shadowOf(offWifi.getDrawable()).getCreatedFromResId());
		ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the active network a connected wifi connection, with roaming off.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A new home screen is built so the feed is drawn again under the changed network.
		ImageView onWifi = firstFeedPicture();
		// On wifi the real picture replaces the placeholder once it loads, which can take some
		// time.
		waitFor(() -> shadowOf(onWifi.getDrawable()).getCreatedFromResId() != R.drawable.default_img_single);
		assertNotEquals(R.drawable.default_img_single, shadowOf(onWifi.getDrawable()).getCreatedFromResId());
		// The view from the mobile-network screen keeps its placeholder; only the new screen
		// loaded the picture.
		assertEquals(R.drawable.default_img_single, shadowOf(offWifi.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Builds a new home screen on each call, waits until the posted topic shows and is the top
	 * row, and returns the picture view of that row, the first one of that id in the list.
	 */
	private static ImageView firstFeedPicture() throws InterruptedException {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View topics = home.findViewById(R.id.lastest_topic_list);
		waitFor(() -> texts(topics, R.id.item_topic_topic_title).contains("截图"));
		assertEquals("截图", texts(topics, R.id.item_topic_topic_title).get(0));
		return (ImageView) topics.findViewById(R.id.item_topic_topic_content_double_one_pic);
	}

	@Test
	public void clearCacheResetsThemeAndReadingSettingsOnly() {
		Settings store = new Settings(FrmApp.get(), "bbs.settings");
		// All four values are stored before the screen is built, so it starts from them.
		store.setInt("SETTINGS_KEY_THEME", 3);
		store.setString("SETTINGS_KEY_FONT_SIZE", "18#1");
		store.setString("SETTINGS_KEY_ROW_HEIGHT", "8#1");
		store.setBoolean("SETTINGS_KEY_SAVING_TRAFFIC", true);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_clear_cache).performClick();
		assertEquals("清除缓存", ShadowToast.getTextOfLatestToast());
		// The default 0 matches the reset value, so this holds whether the key was set to 0 or
		// removed.
		assertEquals(0, store.getInt("SETTINGS_KEY_THEME", 0));
		// Concatenating the two reads gives an empty string only if both font size and row height
		// are cleared.
		assertEquals("", store.getString("SETTINGS_KEY_FONT_SIZE", "") + store.getString("SETTINGS_KEY_ROW_HEIGHT", ""));
		// The default false here means the check passes only if traffic saving is still stored as
		// true, so clearing the cache kept it.
		assertTrue(store.getBoolean("SETTINGS_KEY_SAVING_TRAFFIC", false));
	}

	@Test
	public void feedbackAndAboutOpenInTheWebPage() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each row pairs a settings item with the title its page must show; urls holds the
		// matching address prefix at the same index.
		int[][] pages = { { R.id.settings_feedback, R.string.title_feedback }, { R.id.settings_about, R.string.title_about } };
		String[] urls = { "http://appmisc.example/goFeedback?HEAD=", "http://appmisc.example/about?HEAD=" };
		for (int i = 0; i < pages.length; i++) {
			settings.findViewById(pages[i][0]).performClick();
			Intent intent = shadowOf(settings).getNextStartedActivity();
			// Only the prefix is compared, because the value after HEAD= is not fixed by the test.
			assertTrue(intent.getStringExtra("url").startsWith(urls[i]));
			WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
			assertEquals(settings.getString(pages[i][1]), ((TextView) web.findViewById(R.id.title_content)).getText().toString());
			// The page loads exactly the address passed in the intent.
			assertEquals(intent.getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
		}
	}
}
