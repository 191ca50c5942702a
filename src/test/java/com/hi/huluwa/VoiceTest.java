package com.hi.huluwa;

import android.Manifest;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hi.huluwa.activity.VoiceActivity;
import com.hi.huluwa.utils.AudioFileFunc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import platform.Host;
import platform.State;
import platform.WatchPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = "com.hi.huluwa.activity.VoiceActivity")
public class VoiceTest {
	private WatchPlatform platform;
	private VoiceActivity voice;
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		platform = Host.startPlatform();
		Host.prepare();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.hi.huluwa/" + R.raw.a0),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		assertTrue(Host.login("13800138000", "123456") != null);
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	private void open() throws Exception {
		voice = Robolectric.buildActivity(VoiceActivity.class).setup().get();
		assertTrue(Host.waitFor(() -> voice.datas.size() > 0, 10000));
	}

	private void touch(int action, float y) {
		voice.onTouch(voice.findViewById(R.id.btn_record), MotionEvent.obtain(0, 0, action, 100, y, 0));
	}

	static String texts(View v) {
		if (v instanceof TextView) {
			return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	@Test
	public void explore3() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupService(com.hi.huluwa.service.NetworkMonitor.class);
		app.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		boolean topic = Host.waitFor(() -> platform.state().pushTopic != null, 10000);
		System.out.println("TOPIC " + topic + " " + platform.state().pushTopic);
		open();
		ListView list = ((com.hi.huluwa.refresh.widget.PullToRefreshListView) voice.findViewById(R.id.voice_list)).getRefreshableView();
		System.out.println("children " + list.getChildCount());
		// play the baby row (index 2)
		String dl = AudioFileFunc.getAMRDirectoryPath() + "baby_13912345678_seed1.amr";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dl), new ShadowMediaPlayer.MediaInfo(3000, 0));
		View row = list.getChildAt(2);
		View bubble = row.findViewById(R.id.record_baby);
		bubble.performClick();
		boolean dled = Host.waitFor(() -> new java.io.File(dl).length() > 0, 5000);
		android.graphics.drawable.AnimationDrawable anim = (android.graphics.drawable.AnimationDrawable) row.findViewById(R.id.iv_baby).getBackground();
		System.out.println("DL " + dled + " anim " + anim.isRunning() + " read " + platform.state().findMessage("baby_13912345678_seed1.amr").readflag);
		boolean reread = Host.waitFor(() -> voice.datas.get(2).getReadflag() == 1, 8000);
		System.out.println("REREAD " + reread + " anim " + anim.isRunning());
		// text
		voice.findViewById(R.id.imgjianpan).performClick();
		((TextView) voice.findViewById(R.id.edittext)).setText("今天放学我来接你");
		voice.findViewById(R.id.sendtext).performClick();
		boolean sent = Host.waitFor(() -> voice.datas.size() == 4, 5000);
		System.out.println("TEXT " + sent + " " + ShadowToast.getTextOfLatestToast() + " " + texts(list));
		// push
		int before = ShadowToast.shownToastCount();
		platform.watchSendsMessage("13912345678", "babyt", "我饿了", null, 0);
		boolean pushed = Host.waitFor(() -> voice.datas.size() == 5, 8000);
		System.out.println("PUSH " + pushed + " players " + players.size());
		platform.watchSendsMessage("13987654321", "babyt", "我饿了", null, 0);
		boolean other = Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 8000);
		System.out.println("OTHER " + other + " " + (other ? texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()) : ""));
		android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		System.out.println("NOTIF " + shadowOf(nm).getAllNotifications().size());
		ShadowDialog.getLatestDialog().dismiss();
		// time limit
		touch(MotionEvent.ACTION_DOWN, 500);
		Host.waitFor(() -> players.stream().anyMatch(s -> s.getSourceResId() == R.raw.a0
				&& s.getState() == ShadowMediaPlayer.State.END), 5000);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20));
		Thread.sleep(1200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("COUNT " + ((TextView) voice.findViewById(R.id.tv_hint_recording)).getText());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + (d == null ? null : d.isShowing() + texts(d.getWindow().getDecorView())));
	}

	@Test
	public void explore2() throws Exception {
		for (int i = 0; i < 12; i++) {
			platform.state().messages.add(new State.Message("13912345678", "baby", "old" + i + ".amr",
					String.format("2024-04-30 10:%02d:00", i), 2, 1));
		}
		open();
		ListView list = ((com.hi.huluwa.refresh.widget.PullToRefreshListView) voice.findViewById(R.id.voice_list)).getRefreshableView();
		System.out.println("ROWS " + voice.datas.size() + " children " + list.getChildCount() + " h " + list.getHeight());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("ROW " + i + " " + texts(list.getAdapter().getView(i, null, list)));
		}
		View pull = voice.findViewById(R.id.voice_list);
		long t = android.os.SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 200, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		boolean more = Host.waitFor(() -> voice.datas.size() > 10, 5000);
		System.out.println("PULLDOWN " + more + " " + voice.datas.size() + " toast " + ShadowToast.getTextOfLatestToast());
		long now = System.currentTimeMillis();
		touch(MotionEvent.ACTION_DOWN, 500);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
		System.out.println("CLOCK real+" + (System.currentTimeMillis() - now));
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + (d == null ? null : d.isShowing() + texts(d.getWindow().getDecorView())));
	}

	@Test
	public void explore() throws Exception {
		open();
		System.out.println("ROWS " + voice.datas.size());
		touch(MotionEvent.ACTION_DOWN, 500);
		boolean beep = Host.waitFor(() -> players.stream().anyMatch(s -> s.getSourceResId() == R.raw.a0
				&& s.getState() == ShadowMediaPlayer.State.END), 5000);
		System.out.println("BEEP " + beep + " " + players.size());
		String path = AudioFileFunc.getUploadAMRFilePath();
		System.out.println("PATH " + path);
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write("#!AMR\n".getBytes());
			out.write(new byte[3 * 50 * 32]);
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		touch(MotionEvent.ACTION_UP, 500);
		boolean up = Host.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
		System.out.println("UP " + up + " " + ShadowToast.getTextOfLatestToast());
		for (State.Message m : platform.state().messages) {
			System.out.println("MSG " + m.terminal + " " + m.type + " " + m.filename + " " + m.msglen);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + (d == null ? null : d.isShowing()));
	}
}
