/*
 * Drives VoiceActivity against the running platform: paging through messages, recording with touch
 * events on the record button, uploading with a retry and an SMS fallback, playing downloaded or
 * cached audio, sending text, and reacting to pushes. Playback runs on ShadowMediaPlayer, and
 * every player created is collected in players so tests can watch a press's sound finish and
 * inspect the take. media registers how long each data source lasts. A recording is produced by
 * writing an AMR file to the path the screen uploads from once that sound has ended.
 */
package com.hi.huluwa;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.view.*;
import android.widget.*;

import com.hi.huluwa.activity.*;
import com.hi.huluwa.utils.AudioFileFunc;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import platform.*;

import static android.view.MotionEvent.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// VoiceActivity instrumented: its clock is the looper's, so 30 s pass at once
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.hi.huluwa.activity.VoiceActivity")
public class VoiceTest {
	/**
	 * The baby's number, used by the messages already on the platform and as the SMS destination.
	 */
	private static final String BABY = "13912345678";
	private WatchPlatform platform;
	private ActivityController<VoiceActivity> controller;
	private VoiceActivity voice;
	private ListView list;
	/**
	 * A copy-on-write list keeps stream checks over players valid while the create listener adds
	 * new ones.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		platform = Host.startPlatform();
		Host.prepare();
		// Granting RECORD_AUDIO lets the record button work without a permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Gives raw resource a0 a length of 300 ms so players using it reach their end.
		media("android.resource://com.hi.huluwa/" + R.raw.a0, 300);
		// Players are appended in creation order, so tests find a press's player by the list size
		// taken before the press.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		Host.login("13800138000", "123456");
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	private static void media(String src, int ms) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	private static void await(BooleanSupplier c) throws Exception {
		assertTrue(Host.waitFor(c, 15000));
	}

	private void open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(VoiceActivity.class, intent).setup();
		voice = controller.get();
		list = (ListView) v(android.R.id.list);
		// open returns only once the first page has loaded.
		await(() -> voice.datas.size() > 0);
	}

	private View v(int id) {
		return voice.findViewById(id);
	}

	private static String texts(View v) {
		// Invisible views give nothing, visible TextViews give their text followed by a bar, and
		// groups recurse, so a row reads for example "2024-04-30 10:15:00|2\"|".
		String s = v.getVisibility() != View.VISIBLE ? null : v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; s != null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s == null ? "" : s;
	}

	private static String dialog() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static void click(String label) {
		ArrayList<View> b = new ArrayList<>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(b, label, View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText collects matches in traversal order, and the last match is the one
		// clicked.
		b.get(b.size() - 1).performClick();
	}

	private View cell(int id) {
		// Child 2 of the visible rows is the row used for the per-cell checks.
		return list.getChildAt(2).findViewById(id);
	}

	private String row(int i) {
		// Builds a fresh view for position i from the adapter, so rows that are off screen can be
		// read too.
		return texts(list.getAdapter().getView(i, null, list));
	}

	private void pull(int at, float dy) throws Exception {
		// The selection scrolls the target row into place, and the 300 ms wait lets that settle
		// before the gesture.
		list.setSelection(at);
		Host.waitFor(() -> false, 300);
		for (int a : new int[] { ACTION_DOWN, ACTION_MOVE, ACTION_UP }) {
			// Down at y 200, then move and up at 200+dy: a positive dy pulls down at the top, a
			// negative one pulls up at the bottom.
			v(R.id.voice_list).dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 9, a == ACTION_DOWN ? 200 : 200 + dy, 0));
		}
	}

	private void touch(int action, float y) {
		voice.onTouch(v(R.id.btn_record), MotionEvent.obtain(0, 0, action, 9, y, 0));
	}

	// holds the button past the beep; the test stands in for the microphone
	private byte[] hold(int ms) throws Exception {
		// n marks the first player that this press will create.
		int n = players.size();
		touch(ACTION_DOWN, 500);
		await(() -> players.size() > n && players.get(n).getState() == ShadowMediaPlayer.State.END);
		// The data is an AMR header followed by 32 bytes for each 20 ms, so 3000 ms gives 150
		// frames and 4800 filler bytes.
		byte[] amr = ("#!AMR\n" + "<".repeat(ms / 20 * 32)).getBytes();
		Files.write(Path.of(AudioFileFunc.getUploadAMRFilePath()), amr);
		// Registering the file's duration lets the screen measure the take as ms long.
		media(AudioFileFunc.getUploadAMRFilePath(), ms);
		return amr;
	}

	private State.Message last() {
		// The newest message on the platform, which is the one just uploaded.
		List<State.Message> m = platform.state().messages;
		return m.get(m.size() - 1);
	}

	@Test
	public void listNewestPageThenOlderThenNewest() throws Exception {
		// Twelve messages stamped 10:10 to 10:21 join the three already there, fifteen in all.
		for (int i = 10; i < 22; i++) {
			platform.state().messages.add(new State.Message(BABY, "app", "a" + i, "2024-04-30 10:" + i + ":00", 2, 1));
		}
		open(null);
		// The newest page holds ten messages, oldest first: 10:15 to 10:21 plus the three existing
		// ones, so row 0 is 10:15.
		assertEquals("2024-04-30 10:15:00|2\"|", row(0));
		assertEquals("2024-05-01 16:20:00|3\"|", row(9));
		assertEquals(View.VISIBLE, cell(R.id.iv_baby_read).getVisibility());
		assertEquals(9, list.getLastVisiblePosition());
		// Pulling down at the top loads the remaining five, so row 0 becomes 10:10.
		pull(0, 400);
		await(() -> voice.datas.size() == 15);
		assertEquals("还有更早5条留言", ShadowToast.getTextOfLatestToast());
		assertEquals("2024-04-30 10:10:00|2\"|", row(0));
		pull(0, 400);
		await(() -> "没有更多留言了".equals(ShadowToast.getTextOfLatestToast()));
		// Pulling up at the bottom reloads the newest page and brings the list back to ten.
		pull(14, -400);
		await(() -> voice.datas.size() == 10);
		// a pull that fails still closes the indicator
		platform.stop();
		pull(0, 400);
		View header = ((ViewGroup) v(R.id.voice_list)).getChildAt(0);
		assertEquals(View.VISIBLE, header.getVisibility());
		await(() -> header.getVisibility() == View.GONE);
	}

	@Test
	public void recordUploadsAndReloads() throws Exception {
		open(null);
		byte[] amr = hold(3000);
		// The release is at the same y as the press, so the take is kept and uploaded.
		touch(ACTION_UP, 500);
		await(() -> voice.datas.size() == 4);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// Type "app" joined to the length of 3 seconds from the 3000 ms take.
		assertEquals("app3", last().type + last().msglen);
		assertArrayEquals(amr, platform.state().files.get(last().filename));
		assertTrue(row(3).endsWith("|3\"|"));
	}

	@Test
	public void recordTimeLimits() throws Exception {
		open(null);
		int n = platform.state().messages.size();
		// a tap released before its beep gets none
		touch(ACTION_DOWN, 500);
		touch(ACTION_UP, 500);
		Host.waitFor(() -> false, 600);
		assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
		// A 999 ms take is too short, so the release shows the warning layout.
		hold(999);
		touch(ACTION_UP, 500);
		assertEquals(View.VISIBLE, v(R.id.layout_warn).getVisibility());
		hold(2000);
		// Moving 60 px up to y 440 enters the cancel state, and releasing there sends nothing.
		touch(ACTION_MOVE, 440);
		assertEquals(View.VISIBLE, v(R.id.layout_cancel).getVisibility());
		touch(ACTION_UP, 440);
		assertFalse(Host.waitFor(() -> platform.state().messages.size() > n, 1500));
		// The file lasts 30.1 s; looper time is advanced in two steps, with the hint checked after
		// the first and the limit dialog after the second.
		hold(30100);
		ShadowLooper.idleMainLooper(19, SECONDS);
		await(() -> texts(v(R.id.tv_hint_recording)).equals("还可以说9秒|"));
		ShadowLooper.idleMainLooper(11, SECONDS);
		assertTrue(dialog().contains("录音已达30秒上限"));
		click("上传");
		await(() -> platform.state().messages.size() > n);
		// The stored length is 30 even though the file lasts 30.1 s.
		assertEquals(30, last().msglen);
	}

	@Test
	public void uploadRetryDeregisteredWatchSmsRelay() throws Exception {
		open(null);
		// With the platform stopped, the first upload fails and shows the send-failed dialog.
		platform.stop();
		hold(2000);
		touch(ACTION_UP, 500);
		await(() -> dialog().contains("留言发送失败"));
		platform = Host.startPlatform();
		// The restarted platform reports the watch offline, so the retry goes through and then
		// offers an SMS reminder.
		platform.state().watchOnline = false;
		click("确定");
		await(() -> dialog().contains("发短信提醒"));
		assertEquals(2, last().msglen);
		click("发短信");
		var sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(BABY + "您有一条新留言，请联网收听", sms.getDestinationAddress() + sms.getText());
		// Sending the sent intent with RESULT_OK acts as the delivery callback, which the screen
		// answers with a success toast.
		sms.getSentIntent().send(voice, android.app.Activity.RESULT_OK, null);
		await(() -> "短信发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// After switching the current baby to another number, the next upload gets the
		// deregistered dialog, and confirming it opens ChangeTerminalActivity.
		Utils.setCurrentBabyAddr(voice, "13000000000");
		hold(2000);
		touch(ACTION_UP, 500);
		await(() -> dialog().contains("已注销,\n是否重试?"));
		click("确定");
		assertEquals(ChangeTerminalActivity.class.getName(), shadowOf(voice).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playDownloadsOrCachedMarksRead() throws Exception {
		open(null);
		// The cache path for message seed1 of BABY; registering its duration lets its player
		// finish.
		String path = AudioFileFunc.getAMRDirectoryPath() + "baby_" + BABY + "_seed1.amr";
		media(path, 3000);
		Animatable anim = (Animatable) cell(R.id.iv_baby).getBackground();
		cell(R.id.record_baby).performClick();
		await(anim::isRunning);
		// Playback marks the message read, and the unread marker is hidden afterwards.
		await(() -> voice.datas.get(2).getReadflag() == 1);
		assertFalse(anim.isRunning());
		assertEquals(View.GONE, cell(R.id.iv_baby_read).getVisibility());
		// now from the cache: the stand-in lost the file
		platform.state().files.clear();
		cell(R.id.record_baby).performClick();
		var p = players.get(players.size() - 1);
		assertTrue(p.isReallyPlaying() && p.getDataSource().equals(DataSource.toDataSource(path)));
		// pressing record stops the message; only the beep's end starts the take
		hold(2000);
		assertEquals(ShadowMediaPlayer.State.END, p.getState());
	}

	@Test
	public void sendTextUpTo70CharsWithoutEmoji() throws Exception {
		open(null);
		v(R.id.imgjianpan).performClick();
		EditText edit = (EditText) v(R.id.edittext);
		String seventy = "字".repeat(70);
		edit.setText(seventy);
		// Both the 71st character and the emoji are refused with a toast, and the text stays at
		// seventy characters.
		edit.append("多");
		assertEquals("输入内容已达到最大限度", ShadowToast.getTextOfLatestToast());
		edit.append("\uD83D\uDE00");
		assertEquals("不支持输入表情符号", ShadowToast.getTextOfLatestToast());
		assertEquals(seventy, edit.getText().toString());
		edit.setText("好\uD83D\uDE00");
		// Text that contains an emoji is also refused when sent.
		v(R.id.sendtext).performClick();
		assertEquals("不支持输入表情符号,请重新输入", ShadowToast.getTextOfLatestToast());
		edit.setText(seventy);
		// Exactly seventy characters are sent; this adds a fourth row and empties the box.
		v(R.id.sendtext).performClick();
		await(() -> voice.datas.size() == 4);
		assertTrue(row(3).endsWith("|" + seventy + "|"));
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void bubbleWidth() throws Exception {
		open(null);
		// Length in seconds paired with width in dp: 3 gives 6, 10 gives 48, 11 gives 50, 20 gives
		// 68, 30 gives 88, while 0 to 2 and 31 give 0; each is scaled by density and checked
		// within 1 px.
		int[] len = { 0, 1, 2, 3, 10, 11, 20, 21, 30, 31 }, dp = { 0, 0, 0, 6, 48, 50, 68, 70, 88, 0 };
		float d = voice.getResources().getDisplayMetrics().density;
		for (int i = 0; i < len.length; i++) {
			assertEquals(dp[i] * d, voice.getWidth(len[i]), 1);
		}
	}

	@Test
	public void recordPushReloadsHintsNotifies() throws Exception {
		// Waiting for the subscribe log after the connectivity broadcast ensures pushes reach the
		// app before the screen opens.
		Host.startNetworkMonitor();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> ShadowLog.getLogsForTag("Baby").stream().anyMatch(l -> l.msg.contains("SUBSCRIBE ok")));
		open(null);
		// Counting before a restart cycle catches a RECORD receiver registered again on start.
		int receivers = shadowOf(voice.getApplication()).getReceiversForIntent(new Intent("RECORD")).size();
		controller.pause().stop().restart().start().resume();
		assertEquals(receivers, shadowOf(voice.getApplication()).getReceiversForIntent(new Intent("RECORD")).size());
		platform.watchSendsMessage(BABY, "babyt", "我饿了", null, 0);
		// A message from the current watch reloads the list and plays sound a0.
		await(() -> voice.datas.size() == 4 && players.stream().anyMatch(p -> p.getSourceResId() == R.raw.a0));
		// A message from another watch shows a hint dialog and posts notification 1 instead.
		platform.watchSendsMessage("13987654321", "babyt", "我想你", null, 0);
		String hint = "另一个手表(13987654321)收到一条新留言";
		await(() -> dialog().contains(hint));
		Intent intent = shadowOf(shadowOf(voice.getSystemService(NotificationManager.class)).getNotification(1).contentIntent)
				.getSavedIntent();
		assertEquals("RECORD", intent.getAction());
		// Reopening the screen with the notification's intent shows the same hint again.
		open(intent);
		assertTrue(dialog().contains(hint));
	}
}
