package com.hi.huluwa;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.hi.huluwa.activity.ChangeTerminalActivity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.activity.VoiceActivity;
import com.hi.huluwa.service.NetworkMonitor;
import com.hi.huluwa.utils.AudioFileFunc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import platform.Host;
import platform.State;
import platform.WatchPlatform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** VoiceActivity: the app's clock follows the looper's (instrumented), so the record limits can be reached. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.hi.huluwa.activity.VoiceActivity")
public class VoiceTest {
	private static final String BABY = "13912345678", SEED = "baby_13912345678_seed1.amr";
	private WatchPlatform platform;
	private VoiceActivity voice;
	private ListView list;
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		platform = Host.startPlatform();
		Host.prepare();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.hi.huluwa/" + R.raw.a0),
				new MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		Host.login("13800138000", "123456");
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	private void open(Intent intent) throws Exception {
		voice = Robolectric.buildActivity(VoiceActivity.class, intent).setup().get();
		list = (ListView) voice.findViewById(android.R.id.list);
		assertTrue(Host.waitFor(() -> voice.datas.size() > 0, 10000));
	}

	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	private static String dialog() {
		return ShadowDialog.getLatestDialog().isShowing() ? texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()) : "";
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		View r = null;
		for (int i = 0; v instanceof ViewGroup && r == null && i < ((ViewGroup) v).getChildCount(); i++) {
			r = find(((ViewGroup) v).getChildAt(i), text);
		}
		return r;
	}

	private static void click(String label) {
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
	}

	private String row(int i) {
		return texts(list.getAdapter().getView(i, null, list));
	}

	private void pull(float dy) {
		View v = voice.findViewById(R.id.voice_list);
		float y = dy > 0 ? 50 : 400;
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 100, a == MotionEvent.ACTION_DOWN ? y : y + dy, 0));
		}
	}

	private void touch(int action, float y) {
		voice.onTouch(voice.findViewById(R.id.btn_record), MotionEvent.obtain(0, 0, action, 100, y, 0));
	}

	/** Holds the record button until the beep has ended and stands in for the microphone. */
	private byte[] hold(int ms) throws Exception {
		int before = players.size();
		touch(MotionEvent.ACTION_DOWN, 500);
		assertTrue(Host.waitFor(() -> players.size() > before && players.get(before).getState() == ShadowMediaPlayer.State.END, 5000));
		byte[] amr = new byte[6 + Math.max(1, ms / 20) * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
		Files.write(new File(AudioFileFunc.getUploadAMRFilePath()).toPath(), amr);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioFileFunc.getUploadAMRFilePath()), new MediaInfo(ms, 0));
		return amr;
	}

	private State.Message last() {
		List<State.Message> m = platform.state().messages;
		return m.get(m.size() - 1);
	}

	@Test
	public void listShowsNewestPageAndPagesOlderAndNewest() throws Exception {
		for (int i = 0; i < 12; i++) {
			platform.state().messages.add(new State.Message(BABY, "app", "old" + i, "2024-04-30 10:" + (10 + i) + ":00", 2, 1));
		}
		open(null);
		assertEquals(10, voice.datas.size());
		assertEquals("2024-04-30 10:15:00|2\"|", row(0));
		assertEquals("2024-05-01 08:05:00|爸爸，我到学校了|", row(7));
		assertEquals("2024-05-01 08:06:30|好的，放学等我来接你|", row(8));
		View baby = list.getAdapter().getView(9, null, list);
		assertEquals("2024-05-01 16:20:00|3\"|", texts(baby));
		assertEquals(View.VISIBLE, baby.findViewById(R.id.iv_baby_read).getVisibility());
		System.out.println("VIS first " + list.getFirstVisiblePosition() + " last " + list.getLastVisiblePosition());
		list.setSelection(0);
		Host.waitFor(() -> list.getFirstVisiblePosition() == 0, 1000);
		pull(400);
		assertTrue(Host.waitFor(() -> voice.datas.size() == 15, 5000));
		assertEquals("还有更早5条留言", ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> false, 500);
		System.out.println("VIS2 first " + list.getFirstVisiblePosition() + " last " + list.getLastVisiblePosition());
		assertEquals("2024-04-30 10:10:00|2\"|", row(0));
		list.setSelection(0);
		Host.waitFor(() -> list.getFirstVisiblePosition() == 0, 1000);
		pull(400);
		assertTrue(Host.waitFor(() -> "没有更多留言了".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(15, voice.datas.size());
		list.setSelection(14);
		Host.waitFor(() -> list.getLastVisiblePosition() == 14, 1000);
		pull(-400);
		assertTrue(Host.waitFor(() -> voice.datas.size() == 10, 5000));
		assertEquals("2024-04-30 10:15:00|2\"|", row(0));
	}

	@Test
	public void recordUploadsAndReloads() throws Exception {
		open(null);
		byte[] amr = hold(3000);
		assertEquals(View.VISIBLE, voice.findViewById(R.id.rcChat_popup).getVisibility());
		touch(MotionEvent.ACTION_UP, 500);
		assertTrue(Host.waitFor(() -> voice.datas.size() == 4, 10000));
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		assertEquals("app", last().type);
		assertEquals(3, last().msglen);
		assertArrayEquals(amr, platform.state().files.get(last().filename));
		assertTrue(row(3).endsWith("|3\"|"));
		assertEquals(View.GONE, voice.findViewById(R.id.rcChat_popup).getVisibility());
	}

	@Test
	public void recordTimeLimits() throws Exception {
		open(null);
		int n = platform.state().messages.size();
		hold(900);
		touch(MotionEvent.ACTION_UP, 500);
		assertEquals(View.VISIBLE, voice.findViewById(R.id.layout_warn).getVisibility());
		hold(2000);
		touch(MotionEvent.ACTION_MOVE, 440);
		assertEquals(View.VISIBLE, voice.findViewById(R.id.layout_cancel).getVisibility());
		touch(MotionEvent.ACTION_UP, 440);
		assertFalse(Host.waitFor(() -> platform.state().messages.size() > n, 1500));
		hold(30100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		TextView hint = (TextView) voice.findViewById(R.id.tv_hint_recording);
		assertTrue(Host.waitFor(() -> "还可以说9秒".contentEquals(hint.getText()), 3000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals("提示|录音已达30秒上限，是否上传？|取消|上传|", dialog());
		click("上传");
		assertTrue(Host.waitFor(() -> platform.state().messages.size() > n, 10000));
		assertEquals(30, last().msglen);
	}

	@Test
	public void uploadFailureRetryDeregisteredWatchAndSmsRelay() throws Exception {
		open(null);
		// the phone's SMS service, which SmsManager.divideMessage asks for the subscription
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (o, m, a) -> m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : new android.os.Binder()));
		platform.stop();
		hold(2000);
		touch(MotionEvent.ACTION_UP, 500);
		assertTrue(Host.waitFor(() -> dialog().contains("留言发送失败"), 10000));
		platform = Host.startPlatform();
		platform.state().watchOnline = false;
		click("确定");
		assertTrue(Host.waitFor(() -> dialog().contains("是否发短信提醒"), 10000));
		assertEquals(2, last().msglen);
		click("发短信");
		assertEquals(BABY, shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("您有一条新留言，请联网收听", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		Utils.setCurrentBabyAddr(voice, "13000000000");
		hold(2000);
		touch(MotionEvent.ACTION_UP, 500);
		assertTrue(Host.waitFor(() -> dialog().contains("手表号码13000000000已注销,\n是否重试?"), 10000));
		click("确定");
		assertEquals(ChangeTerminalActivity.class.getName(), shadowOf(voice).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playDownloadsThenPlaysAndMarksRead() throws Exception {
		open(null);
		String path = AudioFileFunc.getAMRDirectoryPath() + SEED;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(3000, 0));
		View row = list.getChildAt(2);
		AnimationDrawable anim = (AnimationDrawable) row.findViewById(R.id.iv_baby).getBackground();
		row.findViewById(R.id.record_baby).performClick();
		assertTrue(Host.waitFor(anim::isRunning, 5000));
		assertArrayEquals(platform.state().files.get(SEED), Files.readAllBytes(new File(path).toPath()));
		assertEquals(1, platform.state().findMessage(SEED).readflag);
		assertTrue(Host.waitFor(() -> voice.datas.get(2).getReadflag() == 1, 8000));
		assertFalse(anim.isRunning());
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.iv_baby_read).getVisibility());
		// played again from the cache: the stand-in no longer has the file
		platform.state().files.clear();
		list.getChildAt(2).findViewById(R.id.record_baby).performClick();
		assertTrue(((AnimationDrawable) list.getChildAt(2).findViewById(R.id.iv_baby).getBackground()).isRunning());
		assertEquals(DataSource.toDataSource(path), players.get(players.size() - 1).getDataSource());
		assertTrue(players.get(players.size() - 1).isReallyPlaying());
	}

	@Test
	public void sendText() throws Exception {
		open(null);
		voice.findViewById(R.id.imgjianpan).performClick();
		EditText edit = (EditText) voice.findViewById(R.id.edittext);
		edit.setText("今天放学我来接你");
		voice.findViewById(R.id.sendtext).performClick();
		assertTrue(Host.waitFor(() -> voice.datas.size() == 4, 5000));
		assertEquals("appt", last().type);
		assertEquals("今天放学我来接你", last().filename);
		assertTrue(row(3).endsWith("|今天放学我来接你|"));
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void textLengthAndEmojiRules() throws Exception {
		open(null);
		EditText edit = (EditText) voice.findViewById(R.id.edittext);
		String seventy = new String(new char[70]).replace('\0', '字');
		edit.setText(seventy);
		edit.append("多");
		assertEquals("输入内容已达到最大限度", ShadowToast.getTextOfLatestToast());
		assertEquals(seventy, edit.getText().toString());
		edit.append("\uD83D\uDE00");
		assertEquals("不支持输入表情符号", ShadowToast.getTextOfLatestToast());
		assertEquals(seventy, edit.getText().toString());
		edit.setText("好\uD83D\uDE00");
		voice.findViewById(R.id.sendtext).performClick();
		assertEquals("不支持输入表情符号,请重新输入", ShadowToast.getTextOfLatestToast());
		edit.setText(seventy);
		voice.findViewById(R.id.sendtext).performClick();
		assertTrue(Host.waitFor(() -> seventy.equals(last().filename), 5000));
	}

	@Test
	public void bubbleWidth() throws Exception {
		open(null);
		int[] len = { 0, 1, 2, 3, 10, 11, 20, 21, 30, 31 };
		int[] dp = { 0, 0, 0, 6, 48, 50, 68, 70, 88, 0 };
		float d = voice.getResources().getDisplayMetrics().density;
		for (int i = 0; i < len.length; i++) {
			assertEquals("len " + len[i], (int) (dp[i] * d), voice.getWidth(len[i]), 1);
		}
		View baby = list.getAdapter().getView(2, null, list).findViewById(R.id.record_baby);
		assertEquals((int) (66 * d), baby.getLayoutParams().width, 1);
	}

	@Test
	public void recordPushReloadsOrHintsAndNotifies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupService(NetworkMonitor.class);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Host.waitFor(() -> ShadowLog.getLogsForTag("Baby").stream().anyMatch(l -> l.msg.contains("SUBSCRIBE ok")), 15000));
		open(null);
		int beeps = players.size();
		platform.watchSendsMessage(BABY, "babyt", "我饿了", null, 0);
		assertTrue(Host.waitFor(() -> voice.datas.size() == 4, 10000));
		assertTrue(row(3).endsWith("|我饿了|"));
		assertTrue(Host.waitFor(() -> players.size() > beeps && players.get(beeps).getSourceResId() == R.raw.a0, 3000));
		platform.watchSendsMessage("13987654321", "babyt", "我想你", null, 0);
		assertTrue(Host.waitFor(() -> dialog().contains("您的另一个手表(13987654321)收到一条新留言"), 10000));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("RECORD", open.getAction());
		assertEquals("13987654321", open.getStringExtra("baby"));
		open(open);
		assertTrue(dialog().contains("您的另一个手表(13987654321)收到一条新留言"));
	}
}
