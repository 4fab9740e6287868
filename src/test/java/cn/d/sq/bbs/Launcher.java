package cn.d.sq.bbs;

import static cn.d.sq.bbs.activity.HomeActivityTest.texts;
import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.d.sq.bbs.activity.HomeActivity;
import stubs.forum.ForumServer;
import stubs.signin.AccountPicker;

/**
 * The start (not a test; its name keeps it out of the plain test run): the app as Robolectric
 * hosts it, on the forum and sign-in stand-ins. It prints what the home screen shows and saves a
 * picture of it as target/home.png. Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	@Test
	public void start() throws Exception {
		ForumServer.start();
		AccountPicker.install(RuntimeEnvironment.getApplication());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View topics = home.findViewById(R.id.lastest_topic_list);
		waitFor(() -> !texts(topics, R.id.item_topic_topic_title).isEmpty());
		// and the rest: avatars, the forum tables, the upgrade check
		waitFor(() -> false);

		// waitFor(() -> false) above always runs all 500 rounds: 5 s of sleep and 10 s of looper
		// time.
		System.out.println("Tabs: " + texts(home.findViewById(R.id.indicator), 0));
		System.out.println("Topics of the first tab: " + texts(topics, R.id.item_topic_topic_title));
		View screen = home.getWindow().getDecorView();
		// 360×640 dp at xhdpi, 2 px per dp, makes a 720×1280 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory, the module's own when Maven runs it; target/ must
		// exist.
		try (OutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/home.png");
	}
}
