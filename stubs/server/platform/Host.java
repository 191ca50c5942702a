/*
 * Stand-in for the phone that hosts the app: Robolectric runs the app here, so this class does
 * what the device would, for the start and the tests: it starts the watch platform stand-in,
 * hands the app's bound services their binders (Robolectric binds none by itself), stands in for
 * the external storage, and waits on the main looper for answers that arrive from other threads.
 */
package platform;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.android.internal.telephony.ISms;
import com.hi.huluwa.R;
import com.hi.huluwa.activity.Map2Activity;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.http.SmsService;
import com.hi.huluwa.service.NetworkMonitor;
import com.hi.huluwa.sweetalert.SweetAlertDialog;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {
	public static final File DATA = new File("stubs/server/data.json");

	/** Starts the stand-in on its default ports, seeded from the data file. */
	public static WatchPlatform startPlatform() throws Exception {
		WatchPlatform platform = new WatchPlatform(DATA);
		platform.start(WatchPlatform.DEFAULT_HTTP_PORT, WatchPlatform.DEFAULT_MQTT_PORT);
		return platform;
	}

	/** Makes the device ready: storage mounted, the bound services' binders and the SMS service registered. */
	public static void prepare() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		bind(app, SmsService.class, Robolectric.setupService(SmsService.class).onBind(new Intent()));
		bind(app, MqttService.class, Robolectric.setupService(MqttService.class).onBind(new Intent()));
		// the phone's SMS service, which SmsManager asks for the subscription before it sends
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (o, m, a) -> m.getReturnType() == int.class ? 1
						: m.getReturnType() == boolean.class ? false : new Binder()));
	}

	private static void bind(Application app, Class<?> service, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
				new ComponentName(app, service), binder);
	}

	/**
	 * Runs the main looper, its clock moving with real time so that delayed posts (the poll
	 * timer) fire, until the condition holds; false after timeoutMs.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Creates the NetworkMonitor that the start asked for (the device would create it). */
	public static void startNetworkMonitor() {
		Intent started;
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!NetworkMonitor.class.getName().equals(started.getComponent().getClassName()));
		Robolectric.buildService(NetworkMonitor.class, started).create().startCommand(0, 1);
	}

	/** Opens the start screen and logs in; returns it once the stand-in has answered. */
	public static Map2Activity login(String user, String password) throws InterruptedException {
		Map2Activity start = Robolectric.buildActivity(Map2Activity.class).setup().get();
		((EditText) start.findViewById(R.id.login_user)).setText(user);
		((EditText) start.findViewById(R.id.login_pwd)).setText(password);
		start.findViewById(R.id.btn_login).performClick();
		waitFor(() -> BabyMainApplication.getInstance().getLoginData() != null
				|| ShadowDialog.getLatestDialog() instanceof SweetAlertDialog, 10000);
		return start;
	}
}
