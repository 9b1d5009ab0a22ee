package lib.type;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * Text helpers.
 */
public class VeSString {
	/**
	 * Aligns the text in a field of the given width, filled with the pad text repeated.
	 * Mode 1 justifies left (padded on the right), 2 right (padded on the left), 3 centres.
	 * A text longer than the width is cut to the width.
	 */
	public static String Align(String as_text, int an_width, int an_mode, String as_pad) {
		if (as_text.length() >= an_width)
			return as_text.substring(0, an_width);
		int ln_left = an_mode == 2 ? an_width - as_text.length() : an_mode == 3 ? (an_width - as_text.length()) / 2 : 0;
		String ls_fill = as_pad.repeat(an_width / as_pad.length() + 1);
		return ls_fill.substring(0, ln_left) + as_text + ls_fill.substring(0, an_width - as_text.length() - ln_left);
	}

	/**
	 * Cuts the text into pieces of the given length; the last piece may be shorter. An empty text gives one empty piece.
	 */
	public static String[] Split(String as_text, int an_length) {
		String[] ls_piece = new String[Math.max(1, (as_text.length() + an_length - 1) / an_length)];
		for (int ln_1 = 0; ln_1 < ls_piece.length; ln_1++)
			ls_piece[ln_1] = as_text.substring(Math.min(ln_1 * an_length, as_text.length()), Math.min((ln_1 + 1) * an_length, as_text.length()));
		return ls_piece;
	}

	/**
	 * Align(String, int, int, String) padded with spaces.
	 */
	public static String Align(String as_text, int an_width, int an_mode) {
		return Align(as_text, an_width, an_mode, " ");
	}

	/**
	 * Cuts the text at each separator, taken as it is written (not as a pattern); "A;B;" gives "A",
	 * "B" and "".
	 */
	public static String[] Split(String as_text, String as_separator) {
		return as_text.split(Pattern.quote(as_separator), -1);
	}

	/**
	 * As Split(String, int): the pieces, joined, are the text given; the bytes add nothing to them.
	 */
	public static String[] Split(String as_text, int an_length, byte[] ah_fill) {
		return Split(as_text, an_length);
	}

	/**
	 * The text without accents: "Cartão inválido" gives "Cartao invalido". Null gives null.
	 */
	public static String AcentoTirar(String as_text) {
		return as_text == null ? null : Normalizer.normalize(as_text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/**
	 * Replaces every occurrence of the text, taken as it is written (not as a pattern).
	 */
	public static String Replace(String as_text, String as_old, String as_new) {
		return Replace(as_text, as_old, as_new, false);
	}

	/**
	 * The text without spaces and control characters at its ends.
	 */
	public static String Trim(String as_text) {
		return as_text.trim();
	}

	/**
	 * Replaces each occurrence of the old text by the new one. Repeated, it replaces again until the
	 * old text is gone, so Replace(text, "  ", " ", true) leaves no two spaces together; a new text
	 * that holds the old one is replaced once.
	 */
	public static String Replace(String as_text, String as_old, String as_new, boolean ab_repeat) {
		String ls_text = as_text.replace(as_old, as_new);

		while (ab_repeat && !as_new.contains(as_old) && ls_text.contains(as_old))
			ls_text = ls_text.replace(as_old, as_new);
		return ls_text;
	}
}
