/*
 * Keeps the chosen theme number in Settings under SETTINGS_KEY_THEME and applies the matching
 * style to an activity. onActivityCreateSetTheme reads the number back and has to run before the
 * activity's views are created, because setTheme does not restyle views that already exist.
 */
package cn.d.sq.bbs.util;

import android.app.Activity;
import android.content.Intent;

import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.HomeActivity;

import com.dorrevik.android.base.util.Settings;

public class ThemeUtils {

	public static final int THEME_DEFAULT = 0;
	public static final int THEME_A = 1;
	public static final int THEME_B = 2;
	public static final int THEME_C = 3;
	public static final int THEME_D = 4;
	
	/**
	 * 切换到某theme
	 */
	public static void changeToTheme(Activity activity, int theme) {
		Settings setting = new Settings(activity,"bbs.settings");
		setting.setInt("SETTINGS_KEY_THEME",theme);
		// Finishing the activity and starting a new instance of the same class recreates the
		// screen, so the new theme is applied when the activity is created.
		activity.finish();
		activity.startActivity(new Intent(activity, activity.getClass()));
	}
	
	/**
	 * 设置该activity的theme
	 */
	public static void onActivityCreateSetTheme(Activity activity) {
		Settings settings = new Settings(activity,"bbs.settings");
		int currentTheme = settings.getInt("SETTINGS_KEY_THEME",THEME_DEFAULT);
		//HomeActivity时记录SETTINGS_KEY_THEME_HOME=currentTheme
		if(activity instanceof HomeActivity){
			settings.setInt("SETTINGS_KEY_THEME_HOME",currentTheme);
		}
		switch (currentTheme) {
		case THEME_A:
			activity.setTheme(R.style.ThemeA);
			break;
		case THEME_B:
			activity.setTheme(R.style.ThemeB);
			break;
		case THEME_C:
			activity.setTheme(R.style.ThemeC);
			break;
		case THEME_D:
			activity.setTheme(R.style.ThemeD);
			break;
		// THEME_DEFAULT and any unknown number get ThemeA, the same style as THEME_A.
		default:
			activity.setTheme(R.style.ThemeA);
			break;
		}
	}
}
