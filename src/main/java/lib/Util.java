package lib;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	Util() {
	}

	//
	// true when none of the strings matches the pattern
	//
	public static boolean noneMatch(String[] strings, String ptrn) {
		Pattern p = Pattern.compile(ptrn);
		List<String> matches = new ArrayList<String>();
		for (String s : strings) {
			if (p.matcher(s).matches()) {
				matches.add(s);
			}
		}
		return matches.isEmpty();
	}

	//
	// for each match: groups 0 .. n-1, then the last group with
	// leading whitespace removed
	//
	public static String[] getMatches(String[] strings, String ptrn) {
		List<String> allMatches = new ArrayList<String>();
		for (String s : strings) {
			// The pattern is compiled again for each input string.
			Matcher m = Pattern.compile(ptrn).matcher(s);
			while (m.find()) {
				for (int i = 0; i < m.groupCount(); i++) {
					allMatches.add(m.group(i));
				}
				// trim leading whitespace from last group (if any)
				String trimmed = m.group(m.groupCount()).replaceAll("^\\s+", "");
				allMatches.add(trimmed);
			}
		}
		return allMatches.toArray(new String[allMatches.size()]);
	}

	public static String[] getMatchesIgnoreCase(String string, String ptrn) {
		List<String> allMatches = new ArrayList<String>();

		Matcher m = Pattern.compile(ptrn, Pattern.CASE_INSENSITIVE).matcher(string);
		while (m.find()) {
			for (int i = 0; i < m.groupCount(); i++) {
				allMatches.add(m.group(i));
			}
			try {
				// trim leading whitespace from last group (if any)
				String str = m.group(m.groupCount()).replaceAll("^\\s+", "");
				allMatches.add(str);
			} catch (Exception ex) {
			}
			;
		}
		return allMatches.toArray(new String[allMatches.size()]);
	}

	public static String[] getMatches(String string, String ptrn) {
		List<String> allMatches = new ArrayList<String>();

		// For example, RXSTRIP on "  x1 " gives ["  x1 ", "x1"], so index 1 holds group 1. A
		// pattern with no groups yields only the trimmed whole match.
		Matcher m = Pattern.compile(ptrn).matcher(string);
		while (m.find()) {
			for (int i = 0; i < m.groupCount(); i++) {
				allMatches.add(m.group(i));
			}
			try {
				// trim leading whitespace from last group (if any)
				String str = m.group(m.groupCount()).replaceAll("^\\s+", "");
				allMatches.add(str);
			} catch (Exception ex) {
			};
		}
		return allMatches.toArray(new String[allMatches.size()]);
	}

	public static boolean isMatch(String str, String ptrn) {
		Pattern p = Pattern.compile(ptrn);
		// Needs a whole-string match, not a substring.
		return p.matcher(str).matches();
	}

	/**
	 * An unsigned byte holds 0 to 255. An signed byte holds -128 to 127. The bit
	 * patterns for signed and unsigned bytes are the same. It is only a matter of
	 * interpreting them.
	 */
	public static short toUnsigned(byte b) {
		// For example, byte -1 becomes 255.
		return (short) (b & 0xff);
	}

	public static byte toSigned(short i) {
		// Keeps the low 8 bits, so 200 becomes -56 and 300 becomes 44.
		return (byte) i;
	}

	//
	// convert primitive to boolean (as in C)
	//
	public static boolean toBool(int pVal) {
		if (pVal != 0)
			return true;
		return false;
	}

	public static boolean toBool(long pVal) {
		if (pVal != 0)
			return true;
		return false;
	}

}
