/*
 * Sets a TextView's text and colors the first match of a search string with a color resource,
 * which is theme_a unless another one is given.
 */
package cn.d.sq.bbs.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;

public class TextUtil {

	public static void setText(TextView tv, String textStr ,String inputStr){
		setText(tv, textStr, inputStr,  R.color.theme_a);
	}
	public static void setText(TextView tv, String textStr ,String inputStr ,int color){
		// The search runs on the lowercased text, so inputStr only matches when it is itself
		// lowercase; an empty input or no match sets plain text.
		if(TextUtils.isEmpty(inputStr) || textStr.toLowerCase().indexOf(inputStr) == -1){
			tv.setText(textStr);
		}else{
			int index = textStr.toLowerCase().indexOf(inputStr);
			SpannableString styledText = new SpannableString(textStr);
			styledText.setSpan(new ForegroundColorSpan(FrmApp.get().getResources().getColor(color)), index, index+inputStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			tv.setText(styledText);
		}
	}
}
