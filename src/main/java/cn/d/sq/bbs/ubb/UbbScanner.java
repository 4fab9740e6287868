package cn.d.sq.bbs.ubb;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans UBB text for the handler: start tags <code>[name]</code>, <code>[name=value]</code>,
 * <code>[name attr=value ...]</code> (values may be quoted), end tags <code>[/name]</code>,
 * emoticon codes <code>:code:</code> and the text between them. A bracket that does not make a
 * tag, or an end tag with no tag open, is text. A start tag left open when another starts or the
 * text ends is handed back with {@link ScanHandler#stage} so the handler writes it out as text.
 */
public class UbbScanner implements Scanner {

	/**
	 * The kind of each start-tag event, kept in e[0]; emit treats any kind it does not list as
	 * STAGC.
	 */
	private static final int GI = 0, ANAME = 1, ADUP = 2, AVAL = 3, STAGC = 4;

	@Override
	public void scan(Reader reader, ScanHandler handler) throws IOException {
		// The whole input is read first, so a tag or code can be looked ahead across buffer
		// boundaries. The loop stops on -1 at the end of input, and on a read of 0.
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[1024];
		for (int n; (n = reader.read(buf)) > 0;) {
			sb.append(buf, 0, n);
		}
		char[] ch = sb.toString().toCharArray();
		// text is where the pending plain text starts; open means a start tag is waiting for an
		// end tag.
		int text = 0;
		boolean open = false;
		List<int[]> events = new ArrayList<int[]>();
		for (int i = 0; i < ch.length;) {
			int end;
			// A colon that starts no complete code stays in the pending text.
			if (ch[i] == ':' && (end = emoticonEnd(ch, i)) > 0) {
				pcdata(handler, ch, text, i);
				handler.exp(ch, i, end - i);
			} else if (ch[i] == '[' && open && (end = endTagEnd(ch, i)) > 0) {
				pcdata(handler, ch, text, i);
				// Skips "[/" and drops the "]": "[/b]" at 0 ends at 4, so the name is at 2 with
				// length 4-0-3=1.
				handler.etag(ch, i + 2, end - i - 3);
				open = false;
			} else if (ch[i] == '[' && (end = startTag(ch, i, events)) > 0) {
				pcdata(handler, ch, text, i);
				// Only one tag is open at a time: the earlier open tag is staged as text and the
				// new one takes its place.
				if (open) {
					handler.stage(ch, i, 0);
				}
				for (int[] e : events) {
					emit(handler, ch, e);
				}
				open = true;
			} else {
				// A character matching none of these joins the pending text.
				i++;
				continue;
			}
			i = end;
			text = end;
		}
		// A tag still open at the end: the text after it goes out first, then the tag is staged.
		if (open) {
			pcdata(handler, ch, text, ch.length);
			handler.stage(ch, ch.length, 0);
			text = ch.length;
		}
		// Always called, with a zero length when no text is left.
		handler.eof(ch, text, ch.length - text);
	}

	private static void pcdata(ScanHandler handler, char[] ch, int from, int to) {
		// Empty runs are never reported.
		if (to > from) {
			handler.pcdata(ch, from, to - from);
		}
	}

	private static void emit(ScanHandler handler, char[] ch, int[] e) {
		switch (e[0]) {
		case GI:
			handler.gi(ch, e[1], e[2]);
			break;
		case ANAME:
			handler.aname(ch, e[1], e[2]);
			break;
		case ADUP:
			handler.adup(ch, e[1], e[2]);
			break;
		case AVAL:
			handler.aval(ch, e[1], e[2]);
			break;
		default:
			handler.stagc(ch, e[1], e[2]);
		}
	}

	/** @return the index after the closing colon of ":code:" at i, or -1 */
	private static int emoticonEnd(char[] ch, int i) {
		int j = i + 1;
		while (j < ch.length && Character.isLetterOrDigit(ch[j])) {
			j++;
		}
		// Needs at least one letter or digit and a closing colon: ":smile:" at 0 gives 7, and "::"
		// gives -1.
		return j > i + 1 && j < ch.length && ch[j] == ':' ? j + 1 : -1;
	}

	/** @return the index after "[/name]" at i, or -1 */
	private static int endTagEnd(char[] ch, int i) {
		if (i + 1 >= ch.length || ch[i + 1] != '/') {
			return -1;
		}
		int j = name(ch, i + 2);
		return j > i + 2 && j < ch.length && ch[j] == ']' ? j + 1 : -1;
	}

	/**
	 * Reads the start tag at i into events (gi, attributes, stagc).
	 *
	 * @return the index after its ']', or -1 when it is no tag
	 */
	private static int startTag(char[] ch, int i, List<int[]> events) {
		// The list is reused between calls. A rejected tag leaves partial events behind, but they
		// are never emitted, and the next call clears them.
		events.clear();
		int j = name(ch, i + 1);
		if (j == i + 1) {
			return -1;
		}
		events.add(new int[] { GI, i + 1, j - i - 1 });
		// A value straight after the name is read whole, so "[url=a b]" has the value "a b".
		if (j < ch.length && ch[j] == '=') {
			j = value(ch, j + 1, true, events);
		}
		// j becomes -1 after an unclosed quote, which ends the loop and rejects the tag.
		while (j >= 0 && j < ch.length && ch[j] != ']') {
			if (ch[j] == ' ') {
				j++;
				continue;
			}
			int k = name(ch, j);
			if (k == j) {
				return -1;
			}
			if (k < ch.length && ch[k] == '=') {
				events.add(new int[] { ANAME, j, k - j });
				j = value(ch, k + 1, false, events);
			} else {
				// A name with no '=' is reported as ADUP, an attribute without a value.
				events.add(new int[] { ADUP, j, k - j });
				j = k;
			}
		}
		if (j < 0 || j >= ch.length) {
			return -1;
		}
		// The ']' itself, length 1.
		events.add(new int[] { STAGC, j, 1 });
		return j + 1;
	}

	/** @return the index after the letters and digits at i */
	private static int name(char[] ch, int i) {
		while (i < ch.length && Character.isLetterOrDigit(ch[i])) {
			i++;
		}
		return i;
	}

	/**
	 * Reads a value, quoted or up to ']' (or up to a space unless whole), into events.
	 *
	 * @return the index after it, or -1 when a quote is not closed
	 */
	private static int value(char[] ch, int i, boolean whole, List<int[]> events) {
		if (i < ch.length && (ch[i] == '"' || ch[i] == '\'')) {
			int close = i + 1;
			while (close < ch.length && ch[close] != ch[i]) {
				close++;
			}
			if (close >= ch.length) {
				return -1;
			}
			events.add(new int[] { AVAL, i + 1, close - i - 1 });
			return close + 1;
		}
		int j = i;
		// Unquoted attribute values stop at a space; whole values run on to ']'.
		while (j < ch.length && ch[j] != ']' && (whole || ch[j] != ' ')) {
			j++;
		}
		events.add(new int[] { AVAL, i, j - i });
		return j;
	}
}
