/*
 * Logs in through Host against the watch platform and checks the start screen. The right password
 * stores the login and current-watch numbers, shows the main layout with the watch's name, and
 * gives the temporary settings the same sleep periods as the login data. A wrong password leaves
 * no login data, keeps the login layout and shows a dialog.
 */
package com.hi.huluwa;

import android.view.View;
import android.widget.TextView;

import com.hi.huluwa.activity.Map2Activity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.application.BabyMainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import platform.Host;
import platform.WatchPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private WatchPlatform platform;

	@Before
	public void setUp() throws Exception {
		platform = Host.startPlatform();
		Host.prepare();
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	@Test
	public void rightPasswordOpensTheWatchScreens() throws Exception {
		Map2Activity start = Host.login("13800138000", "123456");
		assertEquals("13800138000", Utils.getLoginAddr(start));
		assertEquals("13912345678", Utils.getCurrentBabyAddr(start, ""));
		assertEquals(View.VISIBLE, start.findViewById(R.id.main_layout).getVisibility());
		assertTrue(((TextView) start.findViewById(R.id.tv_watch)).getText().toString().contains("小宝"));
		assertEquals("sleep periods are a copy", BabyMainApplication.getInstance().getLoginData().getConfigs().getSleeps(),
				BabyMainApplication.getInstance().getTempSettingData().getSleeps());
	}

	@Test
	public void wrongPasswordShowsTheCause() throws Exception {
		Map2Activity start = Host.login("13800138000", "000000");
		assertNull(BabyMainApplication.getInstance().getLoginData());
		assertEquals(View.VISIBLE, start.findViewById(R.id.login_layout).getVisibility());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
