/*
 * Checks rules that need no platform: phone number formats, value equality of setting models and
 * lists, and the function mask bits read from the login data. Robolectric supplies the application
 * context that FunctionMask and Utils read.
 */
package com.hi.huluwa;

import android.content.Context;

import com.google.gson.Gson;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.model.LoginRspDto;
import com.hi.huluwa.model.NumberInfoJson;
import com.hi.huluwa.model.TerminalAutoAnswerCall;
import com.hi.huluwa.utils.FunctionMask;
import com.hi.huluwa.utils.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void numberRules() {
		// Accepted: an 11-digit mobile, an area code with or without a dash, and an 8-digit local
		// number. Refused: a 12 prefix, 10 or 12 digits, letters, empty and null.
		for (String n : new String[] { "13912345678", "010-12345678", "02112345678", "87654321" }) {
			assertTrue(n, StringUtil.isMobleOrFixedNumner(n));
		}
		for (String n : new String[] { "12912345678", "1391234567", "139123456789", "12ab", "", null }) {
			assertFalse(n, StringUtil.isMobleOrFixedNumner(n));
		}
		assertTrue(StringUtil.isEmergencyNumner("110") && StringUtil.isEmergencyNumner("120"));
		assertFalse(StringUtil.isEmergencyNumner("114") || StringUtil.isEmergencyNumner(null));
		// Short numbers of 3 and 5 digits pass; 2 or 7 digits, a letter and null fail.
		assertTrue(StringUtil.isShortNumner("955") && StringUtil.isShortNumner("10086"));
		assertFalse(StringUtil.isShortNumner("12") || StringUtil.isShortNumner("1234567")
				|| StringUtil.isShortNumner("1008a") || StringUtil.isShortNumner(null));
	}

	@Test
	public void valueEquality() {
		NumberInfoJson a = number("爷爷"), b = number("爷爷"), c = number("奶奶");
		assertTrue(StringUtil.equals(a, b) && StringUtil.equals(null, null));
		assertFalse(StringUtil.equals(a, c) || StringUtil.equals(a, null) || StringUtil.equals(null, a));
		TerminalAutoAnswerCall x = answer(1, 10);
		assertTrue(StringUtil.equals(x, answer(1, 10)));
		assertFalse(StringUtil.equals(x, answer(1, 20)) || StringUtil.equals(x, answer(0, 10)));
		// Lists compare element by element in order; a null list equals an empty one but not a
		// non-empty one.
		assertTrue(StringUtil.equalsList(asList(a, c), asList(b, c)) && StringUtil.equalsList(null, new ArrayList<>()));
		assertFalse(StringUtil.equalsList(asList(a, c), asList(c, a)) || StringUtil.equalsList(asList(a), asList(a, c))
				|| StringUtil.equalsList(asList(a), null));
	}

	@Test
	public void maskBits() {
		Context ctx = RuntimeEnvironment.getApplication();
		List<Predicate<Context>> checks = asList(FunctionMask::isSupportKeyTone, FunctionMask::isSupportLocation,
				FunctionMask::isSupportAnswerOption, FunctionMask::isSupportGsensor, FunctionMask::isSupportRecord,
				FunctionMask::isSupportSettingName, FunctionMask::isSupportTextRecord);
		// Each bit pairs with the check at the same index in checks.
		int[] bits = { 0x4000, 0x1000, 0x0800, 0x0400, 0x0200, 0x0100, 0x0001 };
		Utils.setLoginAddr(ctx, "13800138000");
		for (int i = 0; i < bits.length; i++) {
			for (boolean with : new boolean[] { true, false }) {
				// Each bit is tested alone and as the only bit missing. For 0x0400, with gives
				// "0400" and without gives 0xFFFF ^ 0x0400 = "FBFF". Check j must be true exactly
				// when j is i with the bit set, or j is not i with the bit cleared.
				login(String.format("%04X", with ? bits[i] : 0xFFFF ^ bits[i]));
				for (int j = 0; j < bits.length; j++) {
					assertEquals(i + "," + j + "," + with, (i == j) == with, checks.get(j).test(ctx));
				}
			}
		}
		// no mask: nothing; the special number: everything
		login(null);
		assertFalse(checks.stream().anyMatch(c -> c.test(ctx)) || FunctionMask.isSupportJT(ctx));
		// Only the login number changes here; the null mask from above stays in place.
		Utils.setLoginAddr(ctx, "13900000000");
		assertTrue(checks.stream().allMatch(c -> c.test(ctx)) && FunctionMask.isSupportJT(ctx));
	}

	private static void login(String mask) {
		// The login data carries type G211 and, unless mask is null, the mask string.
		String json = "{\"terminalinfo\":{\"type\":\"G211\"}" + (mask == null ? "" : ",\"mask\":\"" + mask + "\"") + "}";
		BabyMainApplication.getInstance().setLoginData(new Gson().fromJson(json, LoginRspDto.class));
	}

	private static NumberInfoJson number(String name) {
		NumberInfoJson n = new NumberInfoJson();
		n.setName(name);
		n.setNumber("13600136000");
		return n;
	}

	private static TerminalAutoAnswerCall answer(int type, int time) {
		TerminalAutoAnswerCall a = new TerminalAutoAnswerCall();
		a.setType(type);
		a.setTime(time);
		return a;
	}
}
