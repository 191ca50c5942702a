/*
 * Starts a fresh platform for each test, logs in, then builds every activity listed in the
 * package's manifest through Robolectric's full create-start-resume setup and checks that each has
 * a content view. The platform is stopped after every test so the next one starts clean.
 */
package com.hi.huluwa;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.Host;
import platform.WatchPlatform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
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

	/** Every activity in the manifest opens with the stand-in's login data and shows its content. */
	@Test
	@SuppressWarnings("unchecked")
	public void everyScreenOpensAfterLogin() throws Exception {
		Host.login("13800138000", "123456");
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.hi.huluwa", PackageManager.GET_ACTIVITIES).activities;
		// The lower bound keeps the loop from passing on a short or empty activity list.
		assertTrue(activities.length >= 19);
		for (ActivityInfo info : activities) {
			// Class.forName needs the fully qualified names the manifest holds; the unchecked cast
			// is why the method suppresses the warning.
			Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name)).setup().get();
			// A condition that never holds makes waitFor run out its full 300 ms, which gives work
			// the screen started in onCreate time to settle before the check.
			Host.waitFor(() -> false, 300);
			assertFalse(info.name, screen.getWindow().getDecorView().findViewById(android.R.id.content) == null);
		}
	}
}
