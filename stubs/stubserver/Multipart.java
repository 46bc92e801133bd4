/*
 * Multipart/form-data reader for the stub server (a small replacement for the app's backend, not the
 * real one).
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Splits a multipart body on its boundary: text parts go to the params, a file part is returned. */
final class Multipart {
	private static final Pattern NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");

	private Multipart() {
	}

	/** Returns the bytes of the last part that has a filename, or null if none. */
	static byte[] parse(byte[] body, String contentType, Map<String, String> params) {
		Matcher b = BOUNDARY.matcher(contentType);
		if (!b.find())
			throw new IllegalArgumentException("Multipart without boundary");
		byte[] delim = ("--" + b.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] file = null;
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2; // the CRLF after the delimiter
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher n = NAME.matcher(head);
			if (head.toLowerCase().contains("filename="))
				file = content;
			else if (n.find())
				params.put(n.group(1), new String(content, StandardCharsets.UTF_8));
			pos = next;
		}
		return file;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
