/*
 * The start under Robolectric, the app's host here (see README): starts the watch platform
 * stand-in, launches the app's launcher Map2Activity, logs in with the data file's account,
 * lets the started NetworkMonitor set up the push, saves a PNG of the screen to target/start.png
 * and prints the texts on it.
 * Run: mvn -q test -Dtest=Start
 */
package platform;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hi.huluwa.activity.Map2Activity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.application.BabyMainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		WatchPlatform platform = Host.startPlatform();
		try {
			Host.prepare();
			JsonObject account = JsonParser.parseString(new String(Files.readAllBytes(Host.DATA.toPath()), "UTF-8"))
					.getAsJsonObject().getAsJsonObject("account");
			Map2Activity start = Host.login(account.get("master").getAsString(), account.get("password").getAsString());
			// the device tells the started NetworkMonitor of the network, which sets up the push
			Host.startNetworkMonitor();
			start.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			boolean bPush = Host.waitFor(() -> BabyMainApplication.client != null
					&& BabyMainApplication.client.isConnected(), 15000);
			View root = start.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("push " + (bPush ? "connected" : "not connected") + " to " + Utils.getMqttAddress(start));
			System.out.println("screen saved to target/start.png; texts on it:");
			printTexts(root);
		} finally {
			platform.stop();
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
