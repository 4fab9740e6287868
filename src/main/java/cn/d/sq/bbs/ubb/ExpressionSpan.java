/*
 * Turns UBB emoticon codes such as ":em01:" into inline drawable images. EXP_CODE pairs each code
 * name with a drawable resource, and EXP_CODE_NAMES lets a lookup reject an unknown name without
 * an exception. A span keeps its source text so toUbb can write back exactly what was parsed. The
 * drawable is fetched again and sized to a scaled 40 by 40 on each getDrawable call, and a failure
 * gives null.
 */
package cn.d.sq.bbs.ubb;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ImageSpan;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;

import java.util.HashSet;
import java.util.Set;

/**
 * UBB中表情模块,对UBB中的表情部分进行解析
 */
public class ExpressionSpan extends ImageSpan implements UbbSpannable {
	/**
	 * The exact text returned by toUbb(): the parsed source, or the enum's code.
	 */
	private String mSourceCode;
	private int mResId;

	/**
	 * Each constant's name doubles as the code written in the text, between colons.
	 */
	public enum EXP_CODE {
		em01(R.drawable.em01), em02(R.drawable.em02), em03(R.drawable.em03), em04(
				R.drawable.em04), em05(R.drawable.em05), em06(R.drawable.em06), em07(
				R.drawable.em07), em08(R.drawable.em08), em09(R.drawable.em09), em10(
				R.drawable.em10), em11(R.drawable.em11), em12(R.drawable.em12), em13(
				R.drawable.em13), em14(R.drawable.em14), em101(R.drawable.em101), em102(
				R.drawable.em102), em103(R.drawable.em103), em104(
				R.drawable.em104), em105(R.drawable.em105), em106(
				R.drawable.em106), em107(R.drawable.em107), em108(
				R.drawable.em108), em109(R.drawable.em109), em110(
				R.drawable.em110), em111(R.drawable.em111), em112(
				R.drawable.em112), em113(R.drawable.em113), em114(R.drawable.em114);

		int resId;
		String code;

		private EXP_CODE(int resId) {
			this.resId = resId;
			// Built from the constant's name, so em101 yields ":em101:".
			this.code = ":" + name() + ":";
		}

		public String getCode() {
			return code;
		}

		public int getResId() {
			return resId;
		}
	};

	/**
	 * Holds the names of all 28 constants, filled once when the class loads.
	 */
	public static Set<String> EXP_CODE_NAMES = new HashSet<String>();
	static {
		EXP_CODE_NAMES.add(EXP_CODE.em01.name());
		EXP_CODE_NAMES.add(EXP_CODE.em02.name());
		EXP_CODE_NAMES.add(EXP_CODE.em03.name());
		EXP_CODE_NAMES.add(EXP_CODE.em04.name());
		EXP_CODE_NAMES.add(EXP_CODE.em05.name());
		EXP_CODE_NAMES.add(EXP_CODE.em06.name());
		EXP_CODE_NAMES.add(EXP_CODE.em07.name());
		EXP_CODE_NAMES.add(EXP_CODE.em08.name());
		EXP_CODE_NAMES.add(EXP_CODE.em09.name());
		EXP_CODE_NAMES.add(EXP_CODE.em10.name());
		EXP_CODE_NAMES.add(EXP_CODE.em11.name());
		EXP_CODE_NAMES.add(EXP_CODE.em12.name());
		EXP_CODE_NAMES.add(EXP_CODE.em13.name());
		EXP_CODE_NAMES.add(EXP_CODE.em14.name());
		EXP_CODE_NAMES.add(EXP_CODE.em101.name());
		EXP_CODE_NAMES.add(EXP_CODE.em102.name());
		EXP_CODE_NAMES.add(EXP_CODE.em103.name());
		EXP_CODE_NAMES.add(EXP_CODE.em104.name());
		EXP_CODE_NAMES.add(EXP_CODE.em105.name());
		EXP_CODE_NAMES.add(EXP_CODE.em106.name());
		EXP_CODE_NAMES.add(EXP_CODE.em107.name());
		EXP_CODE_NAMES.add(EXP_CODE.em108.name());
		EXP_CODE_NAMES.add(EXP_CODE.em109.name());
		EXP_CODE_NAMES.add(EXP_CODE.em110.name());
		EXP_CODE_NAMES.add(EXP_CODE.em111.name());
		EXP_CODE_NAMES.add(EXP_CODE.em112.name());
		EXP_CODE_NAMES.add(EXP_CODE.em113.name());
		EXP_CODE_NAMES.add(EXP_CODE.em114.name());
	}

	public static EXP_CODE valueOf(String code) {
		// Unlike EXP_CODE.valueOf, which throws IllegalArgumentException for an unknown name, this
		// returns null. So "em15" gives null, while "em14" gives the constant.
		return EXP_CODE_NAMES.contains(code) ? EXP_CODE.valueOf(code) : null;
	}

	public ExpressionSpan(Context ctx, EXP_CODE expCode) {
		// The parent ImageSpan is built from the resource id, but getDrawable below is overridden
		// and resolves the image itself.
		super(ctx, expCode.resId);
		// The source text is always the canonical ":name:" form of the constant.
		this.mSourceCode = expCode.code;
		this.mResId = expCode.resId;
	}

	public ExpressionSpan(Context ctx, String sourceCode,
			String expressionCode, int index) {
		// Looks the name up with EXP_CODE.valueOf directly, so an unknown name makes this
		// constructor throw.
		super(ctx, EXP_CODE.valueOf(expressionCode).resId);
		this.mSourceCode = sourceCode;
		this.mResId = EXP_CODE.valueOf(expressionCode).resId;
	}

	@Override
	public String toUbb() {
		return mSourceCode;
	}

	@Override
	public void replace(String regex, String replacement) {
	}

	@Override
	public Uri getUri() {
		// Emoticons come from app resources, so there is no Uri to report.
		return null;
	}

	@Override
	public String toString() {
		return "ExpressionSpan:" + mSourceCode;
	}

	@Override
	public void destroy() {

	}

	@Override
	public Drawable getDrawable() {
		// Local and not cached, so each call loads a new Drawable from resources.
		Drawable mDrawable = null;
		try {
			mDrawable = FrmApp.get().getResources().getDrawable(mResId);
			// A square of 40 units scaled by the screen's Y ratio, the same for every emoticon.
			mDrawable.setBounds(0, 0, FrmApp.get().getIntForScalY(40), FrmApp.get()
					.getIntForScalY(40));
		} catch (Exception e) {

		}
		// Null if loading failed; if only setBounds failed, the drawable comes back without those
		// bounds.
		return mDrawable;
	}

}
