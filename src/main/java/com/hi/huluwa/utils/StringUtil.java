package com.hi.huluwa.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public class StringUtil {
	// mobile: 11 digits, 1[3-9]...; fixed line: optional area code (0 + 2-3 digits, optional '-'),
	// then 7-8 digits
	private static final Pattern MOBILE_OR_FIXED = Pattern
			.compile("1[3-9]\\d{9}|(0\\d{2,3}-?)?\\d{7,8}");
	private static final Pattern SHORT_NUMBER = Pattern.compile("\\d{3,6}");
	// anything but letters, digits, CJK ideographs, space, '_', '-' and '.'
	private static final Pattern SPECIAL = Pattern.compile("[^A-Za-z0-9\\p{IsHan} _.\\-]");
	private static final Set<String> EMERGENCY_NUMBERS = new HashSet<String>(
			Arrays.asList("110", "112", "119", "120", "122", "999", "911"));

	/** "E1" -> "11100001": 4 bits per hex digit; null if the text is empty or not hex. */
	public static String hexString2binaryString(String hex) {
		if (hex == null || hex.length() == 0)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length(); i++) {
			int digit = Character.digit(hex.charAt(i), 16);
			if (digit < 0)
				return null;
			String bits = Integer.toBinaryString(digit);
			sb.append(leftPading(bits, "0", 4));
		}
		return sb.toString();
	}

	/** Prepends pad to s until it is at least length long (null counts as ""). */
	public static String leftPading(String s, String pad, int length) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		if (pad == null || pad.length() == 0)
			return sb.toString();
		while (sb.length() < length)
			sb.insert(0, pad);
		return sb.toString();
	}

	/** Null-safe value equality. */
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/** Element-wise value equality; a null list counts as an empty one. */
	public static boolean equalsList(List<?> l1, List<?> l2) {
		List<?> a = l1 == null ? Collections.emptyList() : l1;
		List<?> b = l2 == null ? Collections.emptyList() : l2;
		if (a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++) {
			if (!Objects.equals(a.get(i), b.get(i)))
				return false;
		}
		return true;
	}

	public static boolean isMobleOrFixedNumner(String number) {
		return number != null && MOBILE_OR_FIXED.matcher(number).matches();
	}

	public static boolean isEmergencyNumner(String number) {
		return number != null && EMERGENCY_NUMBERS.contains(number);
	}

	/** Service numbers such as 10086 or 95555: 3 to 6 digits. */
	public static boolean isShortNumner(String number) {
		return number != null && SHORT_NUMBER.matcher(number).matches();
	}

	public static boolean containsSpectial(String text) {
		return text != null && SPECIAL.matcher(text).find();
	}
}
