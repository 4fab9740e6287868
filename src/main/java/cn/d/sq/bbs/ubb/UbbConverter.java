/*
 * Converts between UBB markup and Android Spanned text. fromUbb runs the UBB scanner over the
 * string, and the scan handler builds the styled text with image spans. toUbb walks the image
 * spans in start order and puts each UbbSpannable's markup back in place of the text it covers.
 * The ordering comes from getSpanInfoWithOrder, which wraps each span with its range in a sortable
 * SpanInfo.
 */
package cn.d.sq.bbs.ubb;

import android.content.Context;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Text lexical analyzer
 */
public abstract class UbbConverter {

	/**
	 * Use ubb converter to handle text
	 */
	public static Spanned fromUbb(Context ctx, String text, TextView textView,
			int placeHolderResId, Map<Uri, List<UbbSpannable>> cacheMap) {
		Spanned defaultSpanned = null;
		// Any Throwable during scanning is swallowed, and the method returns null instead of
		// partial text.
		try {
			Reader in = new StringReader(text);
			UbbScanner scanner = new UbbScanner();
			UbbScanHandler handler = new UbbScanHandler(ctx, textView,
					placeHolderResId, cacheMap);
			scanner.scan(in, handler);
			defaultSpanned = handler.getText();
		} catch (Throwable e) {
		}
		return defaultSpanned;
	}

	/**
	 * Encode back the Ubb code by the Spannable instance.<br>
	 * Inner span will be replaced by {@link UbbSpannable#toUbb()}
	 */
	public static String toUbb(Spanned spanned) {
		StringBuilder sb = new StringBuilder();
		int lastPos = 0;
		// Spans must be in start order for the lastPos bookkeeping below to copy each stretch of
		// plain text once.
		final SpanInfo<ImageSpan>[] spans = getSpanInfoWithOrder(spanned);
		for (int i = 0; i < spans.length; i++) {
			// An ImageSpan that is not a UbbSpannable is skipped without moving lastPos, so the
			// text it covers is copied as plain text.
			if (spans[i].span instanceof UbbSpannable) {
				if (spans[i].start > lastPos) {
					sb.append(spanned.subSequence(lastPos, spans[i].start));
				}
				// If a span starts before lastPos, as with overlapping spans, no text is copied
				// but its markup is still appended.
				lastPos = spans[i].end;
				UbbSpannable span = (UbbSpannable) spans[i].span;
				sb.append(span.toUbb());
			}
		}
		// Copies the text after the last Ubb span. For "ab" + span + "cd", with a span whose toUbb
		// is "[b]x[/b]", the result is "ab[b]x[/b]cd".
		final int len = spanned.length();
		if (len > lastPos) {
			sb.append(spanned.subSequence(lastPos, len));
		}
		return sb.toString();
	}

	static <T extends ImageSpan> SpanInfo<T>[] getSpanInfoWithOrder(
			Spanned spanned) {
		List<SpanInfo<T>> spans = new ArrayList<SpanInfo<T>>();
		// Returns every ImageSpan overlapping the whole text, in no promised order, hence the sort
		// below.
		T[] spansT = spanned.getSpans(0, spanned.length(), (Class<T>)ImageSpan.class);
		if (spansT != null) {
			for (T span : spansT) {
				SpanInfo<T> spanInfo = new SpanInfo<T>();
				spanInfo.span = span;
				spanInfo.start = spanned.getSpanStart(span);
				spanInfo.end = spanned.getSpanEnd(span);
				spans.add(spanInfo);
			}
		}
		// Sorts by start only; spans with equal starts keep no defined order.
		Collections.sort(spans);
		return spans.toArray(new SpanInfo[spans.size()]);
	}

	static class SpanInfo<T extends ImageSpan> implements
			Comparable<SpanInfo<T>> {
		int start;
		int end;
		T span;

		public SpanInfo() {
		}

		@Override
		public int compareTo(SpanInfo<T> another) {
			// Subtraction cannot overflow here because span starts are non-negative text offsets.
			return this.start - another.start;
		}

	}
}
