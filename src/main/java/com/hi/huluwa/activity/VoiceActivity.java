/*
 * Records hold-to-talk voice messages and typed text messages for the current watch, uploads them,
 * and shows the exchanged messages as a chat-style list that can play them back. A press on the
 * record button calls startRecorder and starts a beep on a worker thread; when the beep completes,
 * onCompletion starts SoundUtils recording, and mPollTask polls amplitude and elapsed time until
 * release, cancel or the time limit. On release, the file's real duration is measured and
 * sendFileToServer posts the AMR file. Server replies reach onHttpSuccess, which dispatches on the
 * reply's command name; list pages update datas and nameDatas and then post what code 29, which
 * handleMessage uses to finish the refresh and set the scroll position. The state field, shared by
 * the touch handler, the beep, the poll task and onCompletion, tells which phase a completion or
 * touch belongs to, and operateMode tells onHttpFailure and handleMessage which request was last
 * issued.
 */
package com.hi.huluwa.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.asyncHttp.AsyncHttpHelper;
import com.hi.huluwa.model.CommandRspDto;
import com.hi.huluwa.model.LoginRspDto;
import com.hi.huluwa.model.PPTDetails;
import com.hi.huluwa.model.PPTListRspDto;
import com.hi.huluwa.model.RequestLoginUserInfoJson;
import com.hi.huluwa.refresh.widget.PullToRefreshBase;
import com.hi.huluwa.refresh.widget.PullToRefreshListView;
import com.hi.huluwa.sweetalert.SweetAlertDialog;
import com.hi.huluwa.utils.AudioFileFunc;
import com.hi.huluwa.utils.ErrorCode;
import com.hi.huluwa.utils.FunctionMask;
import com.hi.huluwa.utils.JsonUtils;
import com.hi.huluwa.utils.LogUtil;
import com.hi.huluwa.utils.SoundUtils;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceActivity extends BaseUIActivity implements View.OnTouchListener,
		MediaPlayer.OnCompletionListener {
	private Button btnRecord;
	private ImageView volume;
	private View rcChat_popup;

	private LinearLayout recordLayout;
	private LinearLayout bntLayoutText;
	private LinearLayout bntLayoutRec;
	private LinearLayout supportTextLayout;
	private RelativeLayout cancelLayout;
	private RelativeLayout warnLayout;

	private EditText editText;
	private TextView sendText;

	/**
	 * Wall-clock time of the press that began the current take; stopRecorder resets it to 0, and
	 * the release handler treats 0 as a take with no start.
	 */
	private long startTime;
	private SoundUtils soundUtils;
	/**
	 * Milliseconds from the press to the moment recording began after the beep, so that now -
	 * startTime - intervalTime is the time actually recorded.
	 */
	private long intervalTime;
	/**
	 * One of the STATE_ constants; decides which branch onCompletion takes and whether a release
	 * or a slide counts as ending a take.
	 */
	private int state = 0;
	/**
	 * Recorded milliseconds: first derived from timestamps while polling, then replaced on release
	 * by the file's measured duration, and later sent rounded to seconds as msg_len.
	 */
	private float recordTime = 0;

	private ListView voice_list;
	private VoiceAdapter voiceAdapter;
	private List<AnimationDrawable> animationList;
	private AnimationDrawable currentAnimation;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * First visible row and its top offset, saved whenever scrolling settles, so that
	 * handleMessage can put the list back after a playback refresh.
	 */
	private int listFirstPosition;
	private int scrolledY;

	private TextView tvHintRecord;

	private MediaPlayer mp;
	private Timer timer;
	/**
	 * Seconds left in the closing countdown; it is decremented on the countdown Timer thread and
	 * read on the handler when message 31 arrives.
	 */
	private int countDownNumber;
	private Timer countDownTimer;
	/**
	 * Chooses which JsonUtils list URL builder getVoiceList uses; initView sets it from
	 * FunctionMask.isSupportTextRecord.
	 */
	private Boolean bSupportText = true;
	private InputMethodManager imm;
	private ImageButton imgText;
	private ImageButton imgRecord;
	private final int STATE_STOP = 0;
	private final int STATE_BEEP = 1;
	private final int STATE_RECORDING = 2;
	private final int STATE_PLAY = 3;
	/**
	 * Period of mPollTask in milliseconds, so the volume image and time checks refresh ten times a
	 * second.
	 */
	private final int POLL_INTERVAL = 100;
	/**
	 * Takes whose measured duration is under this many milliseconds are rejected with the warn
	 * view.
	 */
	private final int MIN_RECORD_TIME = 1000;
	/**
	 * Recorded time at which the countdown starts. With LAST_RECORD_TIME of 10 and one tick per
	 * second after a one-second delay, the hint shows 9 at about 20 s and 0 at about 29 s, just
	 * before MAX_RECORD_TIME stops the take at 30.1 s.
	 */
	private final int COUNT_RECORD_TIME = 19000;
	private final int MAX_RECORD_TIME = 30100;
	private final int LAST_RECORD_TIME = 10;
	private final int DIALOG_TYPE_RECORDING = 0;
	private final int DIALOG_TYPE_CANCEL = 1;
	private final int DIALOG_TYPE_WARN = 2;
	/**
	 * Y of the press, compared with later move events to detect an upward slide that cancels the
	 * take.
	 */
	private float downY;
	/**
	 * Text of the edit box before the latest change; the TextWatcher restores it when an insertion
	 * is refused.
	 */
	private String tmp;
	/**
	 * Set just before the watcher writes tmp back, so the change events caused by that write are
	 * not checked again; the next onTextChanged clears it.
	 */
	private boolean resetText;
	private int record_mode = 0;
	private final int MODE_YUYIN = 0;
	private final int MODE_TEXT = 1;
	/**
	 * Time of the first row of the last page fetched, used as the anchor for the next pull-down
	 * request.
	 */
	private String topTime = null;
	/**
	 * The time argument of the last list request that returned rows, reused after a baby message
	 * finishes playing to fetch that same page again.
	 */
	private String currentTopTime = null;
	/**
	 * Time argument of the request in flight, copied into currentTopTime only when its reply has
	 * rows.
	 */
	private String getListTime = null;
	private String nickName = null;
	private String retryCause = null;

	private IntentFilter pushfilter;
	private PushMessageReceiver mPushMessageReceiver;
	/**
	 * Rows shown by VoiceAdapter. nameDatas holds one filename per row in the same order, so
	 * handleMessage can turn a visible row back into its index.
	 */
	public List<PPTDetails> datas = new ArrayList<PPTDetails>();
	public List<String> nameDatas = new ArrayList<String>();
	/**
	 * Which kind of request or action happened last (the MODE_TYPE_ constants); handleMessage
	 * resets it to MODE_TYPE_OTHER after each list result.
	 */
	private int operateMode = 0;
	private final int MODE_TYPE_PLAY = 1;
	private final int MODE_TYPE_DOWNLOAD = 2;
	private final int MODE_TYPE_UPLOAD = 3;
	private final int MODE_TYPE_REFRESH_DOWN = 4;
	private final int MODE_TYPE_REFRESH_UP = 5;
	private final int MODE_TYPE_OTHER = 0;

	/**
	 * Lowercase digits indexed by nibble value for toHexString.
	 */
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	/**
	 * Notification id cancelled on a normal launch: the index of the current watch in the login
	 * terminal list, or 0 if it is not found.
	 */
	private int notifyNum = 0;
	/**
	 * Message whose bubble is playing or was last played; its bPlaying flag drives the animation
	 * when rows are rebuilt.
	 */
	private PPTDetails currentRecord = null;

	/**
	 * Sets up the screen, then shows a wait dialog that stays up until the list request started
	 * from onResume returns.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar()
				.setBackgroundDrawable(
						getResources().getDrawable(R.drawable.top_back));
		setTitle();
		setContentView(R.layout.custom_sound);
		initView();
		showProgressDialog(getString(R.string.wait_pls));

		// Has to run after initView, which assigns soundUtils. Playback completion then reaches
		// onCompletion, where state STATE_PLAY tells it apart from the beep.
		soundUtils.setCompleteListener(this);

		// The same action string is matched again in PushMessageReceiver; the receiver itself is
		// registered in onStart.
		pushfilter = new IntentFilter();
		pushfilter.addAction("RECORD");

		Intent intent = getIntent();
		String currentBabyID = Utils.getCurrentBabyAddr(this, "");
		// Opened from a RECORD intent: if the message belongs to a different watch from the
		// current one, the user is told to switch first. Otherwise the notification for the
		// current watch is cleared.
		if (intent != null
				&& "RECORD".equals(intent.getAction())) {
			String baby = intent
					.getStringExtra("baby");
			if (!currentBabyID.equals(baby)) {
				showHintDialog("您的另一个手表(" + baby + ")收到一条新留言，请先切换再查看。");
			}
		} else {
			// Finds the index of the current watch among the logged-in terminals; that index is
			// the notification id to cancel. When several entries share the number, the last one
			// wins.
			LoginRspDto dto = BabyMainApplication.getInstance().getLoginData();
			if (dto != null) {
				List<RequestLoginUserInfoJson> terminals = dto.getTerminals();
				for (RequestLoginUserInfoJson terminal : terminals) {
					if (currentBabyID.equals(terminal.getPhonenum())) {
						notifyNum = terminals.indexOf(terminal);
					}
				}
			}
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.cancel(notifyNum);
		}

		FunctionMask.setbNeedToGetUnreadVoice(true);
	}

	/**
	 * Without login data, push is turned off and the relogin dialog is shown. Otherwise the bar
	 * title becomes the watch's nickname followed by its number in brackets.
	 */
	private void setTitle() {
		if (getLoginData() == null) {
			Utils.setPush(false);
			showExitHintDialog(getString(R.string.relogin_hint));
		} else {
			List<RequestLoginUserInfoJson> terminals = getLoginData()
					.getTerminals();
			String babyNumber = Utils.getCurrentBabyAddr(this, "");
			// The current watch's entry gives the name.
			for (RequestLoginUserInfoJson terminal : terminals) {
				if ("terminal"
						.equals(terminal.getDescription())
						&& babyNumber.equals(terminal.getPhonenum())) {
					nickName = terminal.getNickName();
				}
			}
			String title = nickName + "(" + babyNumber + ")";
			setTitle(title);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v("Baby", "registerReceiver");
		// Registered once, on the first start; onDestroy unregisters it.
		if (mPushMessageReceiver == null) {
			mPushMessageReceiver = new PushMessageReceiver();
			registerReceiver(mPushMessageReceiver, pushfilter);
		}
	}

	/**
	 * Requests one page of messages; a null time asks for the newest page, and topTime asks for
	 * the page used by a pull-down. The reply is handled under GetPPTListsRsp in onHttpSuccess.
	 */
	private void getVoiceList(String time) {
		getListTime = time;
		// With no network, message 29 with a count of 0 still ends the pull-to-refresh animation
		// and resets operateMode.
		if (!Utils.isNetworkAvailable(this)) {
			closeProgressDailog();
			showHintDialog(R.string.network_err);
			mBaseHandler.obtainMessage(29, 0).sendToTarget();
		} else {
			if (bSupportText == true) {
				String url = JsonUtils.getPPTListsString(time, bSupportText);
				JsonUtils.sendAsyncJsonHttp(this, url, this);
			} else {
				String url = JsonUtils.getPPTListsString(time);
				JsonUtils.sendAsyncJsonHttp(this, url, this);
			}
		}
	}

	/**
	 * Binds views and wires the mode switch, the text watcher, the record button, pull-to-refresh
	 * and scroll tracking. soundUtils must be assigned here before onCreate registers the
	 * completion listener.
	 */
	private void initView() {
		btnRecord = (Button) findViewById(R.id.btn_record);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.voice_list);
		recordLayout = (LinearLayout) findViewById(R.id.layout_record);
		cancelLayout = (RelativeLayout) findViewById(R.id.layout_cancel);
		warnLayout = (RelativeLayout) findViewById(R.id.layout_warn);
		bntLayoutText = (LinearLayout) findViewById(R.id.bntLayoutText);
		bntLayoutRec = (LinearLayout) findViewById(R.id.bntLayoutRec);
		supportTextLayout = (LinearLayout) findViewById(R.id.supportTextLayout);

		// The text-input row appears only when the watch supports text messages.
		if (FunctionMask.isSupportTextRecord(this)) {
			bSupportText = true;
			supportTextLayout.setVisibility(View.VISIBLE);
		} else {
			bSupportText = false;
			supportTextLayout.setVisibility(View.GONE);
		}

		if (record_mode == MODE_YUYIN) {
			bntLayoutText.setVisibility(View.GONE);
			bntLayoutRec.setVisibility(View.VISIBLE);
		} else if (record_mode == MODE_TEXT) {
			bntLayoutText.setVisibility(View.VISIBLE);
			bntLayoutRec.setVisibility(View.GONE);
		}

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		imgRecord = (ImageButton) findViewById(R.id.imgyuyin);
		imgText = (ImageButton) findViewById(R.id.imgjianpan);
		imgRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				record_mode = MODE_YUYIN;
				bntLayoutText.setVisibility(View.GONE);
				bntLayoutRec.setVisibility(View.VISIBLE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

			}
		});
		imgText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				record_mode = MODE_TEXT;
				bntLayoutText.setVisibility(View.VISIBLE);
				bntLayoutRec.setVisibility(View.GONE);

				editText.requestFocus();
			}
		});

		sendLayout = (LinearLayout) findViewById(R.id.sendlayout);
		sendLayout.setVisibility(View.GONE);
		editText = (EditText) findViewById(R.id.edittext);
		editText.requestFocus();
		// Keeps the send button visible only while there is text, and refuses an insertion whose
		// first character isEmojiCharacter flags or that pushes the length past 70. For example,
		// with "abc" typed and an emoji added at start 3, charAt(3) is a surrogate, so "abc" is
		// written back and the cursor goes to its end.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Uses the live EditText length, so the send row reflects the text after the
				// change.
				if (editText.length() < 1) {
					sendLayout.setVisibility(View.GONE);
				} else {
					sendLayout.setVisibility(View.VISIBLE);
				}

				// A write-back with setText fires this method again; that call only clears
				// resetText, so the restored text is not checked a second time.
				if (!resetText) {
					if (start < s.length()) {
						char temp = s.charAt(start);
						if (isEmojiCharacter(temp)) {
							resetText = true;
							editText.setText(tmp);
							editText.setSelection(tmp.length());
							Toast.makeText(VoiceActivity.this,
									"不支持输入表情符号", Toast.LENGTH_SHORT).show();
						}

						// Runs even if the emoji check already restored tmp; in that case the
						// restored text is shorter, so this check does not fire as well.
						if (editText.length() > 70) {
							resetText = true;
							editText.setText(tmp);
							editText.setSelection(tmp.length());
							Toast.makeText(VoiceActivity.this, "输入内容已达到最大限度",
									Toast.LENGTH_SHORT).show();
						}

					}

				} else {
					resetText = false;
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// During a write-back, s still holds the refused text, start is usually 0, and the
				// early return keeps tmp holding the last accepted text.
				if (resetText) {
					if (s.toString().length() > start) {
						return;
					}
					tmp = s.toString();
				} else {
					tmp = s.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		sendText = (TextView) findViewById(R.id.sendtext);
		sendText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				sendTextMsgToServer();
			}
		});
		tvHintRecord = (TextView) findViewById(R.id.tv_hint_recording);

		// Shared SoundUtils instance, used for amplitude, recording and playback.
		soundUtils = SoundUtils.getInstance();

		btnRecord.setOnTouchListener(this);

		rcChat_popup = findViewById(R.id.rcChat_popup);
		volume = (ImageView) this.findViewById(R.id.volume);

		// A pull-down fetches relative to topTime and prepends the rows. A pull-up reloads the
		// newest page and replaces the list.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh(int showMode) {
						if (showMode == PullToRefreshBase.MODE_PULL_DOWN) {
							operateMode = MODE_TYPE_REFRESH_DOWN;
							getVoiceList(topTime);
						} else if (showMode == PullToRefreshBase.MODE_PULL_UP) {
							operateMode = MODE_TYPE_REFRESH_UP;
							getVoiceList(null);
						}

					}
				});
		voice_list = mPullRefreshListView.getRefreshableView();
		voice_list
				.setSelector(getResources().getDrawable(R.color.white));
		voiceAdapter = new VoiceAdapter(this);
		voice_list.setAdapter(voiceAdapter);

		listFirstPosition = voice_list.getFirstVisiblePosition();

		// Saves the position only when scrolling settles; getChildAt(0) is null for an empty list,
		// which gives an offset of 0.
		voice_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					listFirstPosition = voice_list.getFirstVisiblePosition();

					View firstVisibleItemView = voice_list.getChildAt(0);
					scrolledY = (firstVisibleItemView != null) ? firstVisibleItemView
							.getTop() : 0;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

	}

	/**
	 * Polls while a take is in progress: it updates the volume image, starts the countdown once,
	 * and either stops the take at MAX_RECORD_TIME or reposts itself after POLL_INTERVAL.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = soundUtils.getAmplitude();
			updateDisplay(amp);
			// Example: press at t, beep ends 600 ms later so intervalTime is 600; at t+20600 this
			// gives 20000 ms recorded.
			recordTime = System.currentTimeMillis() - startTime - intervalTime;

			// The two-second window, together with the null check, creates the countdown only once
			// per take; after it cancels itself near 30 s, recordTime is outside the window and no
			// new countdown starts.
			if (recordTime >= COUNT_RECORD_TIME
					&& recordTime < COUNT_RECORD_TIME + 2000) {
				if (countDownTimer == null) {
					Log.v("Baby", "START recordTime "
							+ recordTime);
					// Runs on the Timer's own thread, so the hint text is changed only through
					// message 31 on the handler. Once the count reaches 0 the timer cancels
					// itself.
					TimerTask countDownTask = new TimerTask() {
						@Override
						public void run() {
							if (countDownNumber <= 0) {
								Log.v("Baby", "stop recordTime "
										+ recordTime);
								if (countDownTimer != null) {
									countDownTimer.cancel();
									countDownTimer = null;
								}
							} else {
								countDownNumber--;
								Log.v("Baby",
										"countDownNumber " + countDownNumber);

								// Message 31 calls updateCountDown with the current
								// countDownNumber.
								mBaseHandler
										.obtainMessage(31)
										.sendToTarget();
							}
						}
					};
					countDownTimer = new Timer();
					countDownNumber = LAST_RECORD_TIME;
					countDownTimer
							.schedule(countDownTask, 1000, 1000);
				}
			}
			// Reaching the limit stops the take and posts message 30, which asks whether to upload
			// what was recorded. The poll task is not reposted.
			if (recordTime >= MAX_RECORD_TIME) {
				Log.v("Baby", "comp recordTime " + recordTime);
				stopRecorder();
				mBaseHandler.obtainMessage(30)
						.sendToTarget();
			} else {
				mBaseHandler.postDelayed(mPollTask, POLL_INTERVAL);
			}
		}
	};

	/**
	 * Changes the hint only while the recording layout is showing, so a cancel or warn view is not
	 * overwritten.
	 */
	private void updateCountDown(int second) {
		if (recordLayout.isShown()) {
			tvHintRecord.setText("还可以说" + second + "秒");
		}
	}

	/**
	 * Runs on the worker thread started by ACTION_DOWN. synchronized with stopBeep, because both
	 * change mp.
	 */
	private synchronized void playBeep() {
		// A take already released before the beep thread got here gets no beep.
		if (state != STATE_RECORDING) {
			return;
		}
		// The press has already set STATE_RECORDING, so a playing message is told by its flag.
		if (currentRecord != null && currentRecord.isbPlaying()) {
			currentRecord.setbPlaying(false);
			if (currentAnimation != null) {
				currentAnimation.selectDrawable(0);
				currentAnimation.stop();
			}
			soundUtils.stopPlay();
		}
		// stopBeep releases mp and sets it to null, so each new take normally gets a fresh player
		// from the raw a0 resource.
		if (mp == null) {
			mp = MediaPlayer.create(this, R.raw.a0);
		} else {
			try {
				mp.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The completion callback is onCompletion, where STATE_RECORDING starts the real recording
		// once the beep has finished.
		mp.setOnCompletionListener(this);
		mp.start();
		Log.v("Baby", "playBeep");
	}

	private void showToast(String hint) {
		Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Truncates the amplitude to an int and picks one of seven images: 0 to 2 each get their own,
	 * 3 to 5 share amp4, 6 and 7 share amp5, 8 gets amp6, and 9 and above (or any negative value)
	 * get amp7.
	 */
	private void updateDisplay(double signalEMA) {
		switch ((int) signalEMA) {
		case 0:
			volume.setImageResource(R.drawable.amp1);
			break;
		case 1:
			volume.setImageResource(R.drawable.amp2);
			break;
		case 2:
			volume.setImageResource(R.drawable.amp3);
			break;
		case 3:
		case 4:
		case 5:
			volume.setImageResource(R.drawable.amp4);
			break;
		case 6:
		case 7:
			volume.setImageResource(R.drawable.amp5);
			break;
		case 8:
			volume.setImageResource(R.drawable.amp6);
			break;
		case 9:
		case 10:
		case 11:
			volume.setImageResource(R.drawable.amp7);
			break;
		default:
			volume.setImageResource(R.drawable.amp7);
			break;
		}
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. The mask before the shift
	 * drops sign extension, so byte 0xA3 (-93) gives "a3".
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// (b & 0xf0) >>> 4 selects the high nibble, 0 to 15.
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Hashes the stream in 1024-byte chunks until read returns 0 or less and returns the
	 * 32-character lowercase hex MD5. Any exception returns null. The stream is left open for the
	 * caller to close.
	 */
	public String getMd5sum(InputStream fis) {
		String ret = null;
		byte[] buffer = new byte[1024];
		int numRead = 0;

		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			// Only the numRead bytes filled by this read are hashed, so a short last chunk adds no
			// stale bytes.
			while ((numRead = fis.read(buffer)) > 0) {
				md5.update(buffer, 0, numRead);
			}
			ret = toHexString(md5.digest());
		} catch (Exception e) {
			System.out.println("error");
			return null;
		}
		return ret;
	}

	/**
	 * Returns true at the first char that isEmojiCharacter flags; an empty string gives false.
	 */
	public static boolean containsEmoji(String source) {
		int len = source.length();
		for (int i = 0; i < len; i++) {
			char codePoint = source.charAt(i);
			if (isEmojiCharacter(codePoint)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Flags any char outside tab, LF, CR, 0x20–0xD7FF and 0xE000–0xFFFD. Because a char is 16
	 * bits, this flags control characters, 0xFFFE/0xFFFF and the surrogate halves D800–DFFF that
	 * encode characters above 0xFFFF, such as most emoji. The 0 check means '\0' is not flagged.
	 */
	private static boolean isEmojiCharacter(char codePoint) {
		return !((codePoint == 0x0) || (codePoint == 0x9)
				|| (codePoint == 0xA) || (codePoint == 0xD)
				|| ((codePoint >= 0x20) && (codePoint <= 0xD7FF))
				|| ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF)));
	}

	/**
	 * Sends the typed text as a MessageRecord request only when it is at most 70 chars and has no
	 * flagged character. Otherwise a toast names the first failing rule, with length checked
	 * before emoji.
	 */
	void sendTextMsgToServer() {
		String textMsg = editText.getText().toString();

		if (editText.length() <= 70 && containsEmoji(textMsg) == false) {
			String url = JsonUtils.getMessageRecordString(this, textMsg);
			JsonUtils.sendAsyncJsonHttp(this, url, this);
			showProgressDialog(R.string.upload_wait);
		} else {
			if (editText.length() > 70) {
				Toast.makeText(VoiceActivity.this, "输入内容已超出最大限度，请重新输入",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(VoiceActivity.this, "不支持输入表情符号,请重新输入",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Hashes and measures the recorded AMR file and posts it with the watch number, app number,
	 * app uuid, rounded length in seconds, size and MD5. operateMode is set to MODE_TYPE_UPLOAD so
	 * a failure shows the retry dialog. The retry dialog calls this again and re-reads the same
	 * file.
	 */
	private void sendFileToServer() {
		String uri = null;
		FileInputStream fis = null;

		String master_num = Utils.getLoginAddr(this);
		String baby_number = Utils.getCurrentBabyAddr(this, "");
		String uuid = JsonUtils.getSavedUuid(this);
		if (!Utils.isNetworkAvailable(this)) {
			closeProgressDailog();
			showHintDialog(R.string.network_err);
		} else {
			if (!isFinishing()) {
				showProgressDialog(R.string.upload_wait);
				setProgressDialogCancel(false);
			}
			// The path comes from getUploadAMRFilePath, while the release handler measures
			// duration from getAMRDirectoryPath plus AUDIO_AMR_FILENAME.
			File amrFile = new File(AudioFileFunc.getUploadAMRFilePath());

			String md5 = null;
			String len = null;
			try {

				fis = new FileInputStream(amrFile);
				// The size is read from available() before hashing, while the stream is still at
				// its start; the hash then consumes the stream.
				len = String.valueOf(fis.available());
				md5 = getMd5sum(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				closeProgressDailog();
				showHintDialog("录音数据出错，请重新录制哦~");
				return;
			} catch (Exception e) {
				e.printStackTrace();
				closeProgressDailog();
				showHintDialog("录音数据出错，请重新录制哦~");
				return;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
						closeProgressDailog();
						showHintDialog("录音数据出错，请重新录制哦~");
						return;
					}
				}
			}
			// A size of exactly "6" is handled like unreadable recording data: the wait dialog
			// closes and the re-record hint is shown.
			if ("6".equals(len)) {
				closeProgressDailog();
				showHintDialog("录音数据出错，请重新录制哦~");
				return;
			}
			LoginRspDto loginDto = BabyMainApplication.getInstance()
					.getLoginData();
			if (loginDto != null) {
				// The upload endpoint is the ppt URL from the login configs with "ngxupload"
				// appended.
				uri = loginDto.getConfigs().getPpt().getUrl() + "ngxupload";
				RequestParams params = new RequestParams();
				params.put("filename", "record.amr");
				params.put("terminal_num", baby_number);
				params.put("type", "app");
				params.put("master_num", master_num);
				params.put("app_uuid", uuid);
				// recordTime is a float in ms, so Math.round gives whole seconds: 4600 ms becomes
				// 4.6 and is sent as 5.
				params.put("msg_len",
						String.valueOf(Math.round(recordTime / 1000)));
				params.put("msg_size", len);
				params.put("msg_md5", md5);
				try {
					params.put("file1", amrFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					closeProgressDailog();
					showHintDialog("录音数据出错，请重新录制哦~");
					return;
				}

				operateMode = MODE_TYPE_UPLOAD;

				try {
					AsyncHttpHelper asyncHttpHelper = new AsyncHttpHelper();
					// true means the request was queued and its result will come to onHttpSuccess
					// or onHttpFailure. false falls through to the retry dialog.
					if (asyncHttpHelper.postFile(this, uri, params, this)) {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					closeProgressDailog();
					showRetryDialog(null);
					return;
				}
				showRetryDialog(null);
			} else {
				Utils.setPush(false);
				showExitHintDialog(getString(R.string.relogin_hint));
			}
		}
	}

	/**
	 * Reloads the newest page on every resume; the reply also closes the wait dialog shown in
	 * onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getVoiceList(null);
		voiceAdapter.notifyDataSetChanged();
	}

	/**
	 * Leaving the screen ends any take and any playback and releases the beep player, so the next
	 * take builds a new one.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (soundUtils != null) {
			stopRecorder();
			soundUtils.stopPlay();
		}
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	/**
	 * The warn Timer is cancelled here. The push receiver is unregistered here because onStart
	 * registers it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		if (mPushMessageReceiver != null) {
			Log.v("Baby", "INTENT_ACT_RECORD unregisterReceiver");
			unregisterReceiver(mPushMessageReceiver);
			mPushMessageReceiver = null;
		}
	}

	/**
	 * Drives a take from the record button's events and always returns false. Down starts a take,
	 * up ends and uploads it, an upward slide over 50 px cancels it, and cancel or outside stops
	 * it.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.btn_record) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Log.v("Baby", "ACTION_DOWN state:" + state);
				// The storage check applies only when nothing is in progress; a refused press
				// returns before any state changes.
				if (state == STATE_STOP
						&& !Environment.getExternalStorageDirectory().exists()) {
					showHintDialog("无sd卡，不能录音");
					return false;
				}
				downY = event.getY();
				startRecorder();
				// The beep starts on a worker thread. Recording itself begins in onCompletion
				// after the beep, not here.
				new Thread(new Runnable() {
					@Override
					public void run() {
						playBeep();
					}
				}).start();
				break;
			// Only a release during STATE_RECORDING can upload. If a slide or the time limit
			// already stopped the take, state is STATE_STOP and the release only resets the button
			// text and popup.
			case MotionEvent.ACTION_UP:
				if (state == STATE_RECORDING) {
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					Log.v("Baby", "ACTION_UP");
					// A startTime of 0 means the take has no start time, so it is stopped and
					// warned about without measuring.
					if (startTime == 0) {
						stopRecorder();
						showRecordHintView(DIALOG_TYPE_WARN);
						break;
					}
					stopRecorder();

					// This timestamp value is only logged; the file's measured duration below
					// replaces it.
					recordTime = System.currentTimeMillis()
							- startTime - intervalTime;
					LogUtil.log("recordTime " + recordTime
							+ " System.currentTimeMillis() :"
							+ System.currentTimeMillis() + " intervalTime"
							+ intervalTime);
					// Reads the duration in ms from the saved AMR file. If the file can't be
					// opened or prepared, the take is treated as too short; the finally block
					// releases the player on both paths.
					MediaPlayer mp = new MediaPlayer();
					try {
						mp.setDataSource(AudioFileFunc.getAMRDirectoryPath()
								+ AudioFileFunc.AUDIO_AMR_FILENAME);
						mp.prepare();
						recordTime = mp.getDuration();
					} catch (Exception e) {
						if (e != null) {
							e.printStackTrace();
							LogUtil.log("mp get length  " + e.getMessage());
						}
						showRecordHintView(DIALOG_TYPE_WARN);
						break;
					} finally {
						mp.release();
					}
					LogUtil.log("recordTime " + recordTime);
					// Example: a 700 ms file is below MIN_RECORD_TIME, so the warn view shows and
					// nothing uploads.
					if (recordTime < MIN_RECORD_TIME) {
						showRecordHintView(DIALOG_TYPE_WARN);
						startTime = 0;
						break;
					}
					// Takes at or over the limit are left to message 30's dialog, which does its
					// own upload.
					if (recordTime >= MAX_RECORD_TIME) {
						break;
					}
					// The popup is hidden before the upload starts, so the wait dialog is the only
					// feedback.
					startTime = 0;
					showMicDialog(false);
					sendFileToServer();
				} else if (state == STATE_STOP) {
					btnRecord.setText(R.string.voice_pressed);
					showMicDialog(false);
				}

				break;
			// downY - y grows as the finger moves up; past 50 px during a take, the cancel view
			// replaces the recording view and the take stops.
			case MotionEvent.ACTION_MOVE:
				float y = event.getY();
				float height = downY - y;
				if (height > 50 && state == STATE_RECORDING) {
					Log.v("Baby", "ACTION_MOVE " + state);
					showRecordHintView(DIALOG_TYPE_CANCEL);
					stopRecorder();
				}
				if (height < 20 && state == STATE_STOP) {

				}
				break;
			}
			// Either event ends the take and hides the popup, whichever switch branch ran.
			if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| (event.getAction() == MotionEvent.ACTION_OUTSIDE)) {
				stopRecorder();
				state = STATE_STOP;
				showMicDialog(false);
			}
		}
		return false;
	}

	/**
	 * Resets the time values and shows the recording view. The previous sound file is deleted so
	 * the new take doesn't add to it. Polling starts one interval later.
	 */
	private void startRecorder() {
		recordTime = 0;
		startTime = System.currentTimeMillis();
		Log.v("Baby", "startTime :" + startTime);
		state = STATE_RECORDING;
		btnRecord.setText(getString(R.string.voice_release));
		showRecordHintView(DIALOG_TYPE_RECORDING);
		AudioFileFunc.deleteSoundFile();
		mBaseHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	/**
	 * Leaves state STOP, removes the pending poll, cancels the countdown, and stops recording and
	 * the beep. The touch handler and the poll task can both call it for the same take.
	 */
	private void stopRecorder() {
		Log.v("Baby", "stopRecorder");
		state = STATE_STOP;
		btnRecord.setText(R.string.voice_pressed);
		mBaseHandler.removeCallbacks(mPollTask);
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		// Zeroing startTime is what the release handler's startTime == 0 check detects.
		startTime = 0;
		soundUtils.stopRecord();
		stopBeep();

	}

	/**
	 * Parses every reply as a CommandRspDto and branches on its command name: message list, voice
	 * upload, retried push, or text message. Within each, status 0 is success, 1 is failure with a
	 * cause, and 2 starts the poll timer with the server period.
	 */
	@Override
	public void onHttpSuccess(int statusCode, String content) {
		super.onHttpSuccess(statusCode, content);
		if (!TextUtils.isEmpty(content) && !content.equalsIgnoreCase("error")) {
			Gson mGson = new Gson();
			CommandRspDto dto = mGson.fromJson(content, CommandRspDto.class);
			String cause = dto.getCause();
			String command = dto.getCommand();
			// A nonzero period is stored globally and later passed to setPollTimer by the status 2
			// branches.
			if (dto.getPeriod() != 0) {
				JsonUtils.mJsonPeriod = dto.getPeriod();
			}
			int status = JsonUtils.convertStatus(dto.getStatus());
			int sendsms = dto.getSendsms();
			System.out.println("onHttpSuccess:result=" + content);

			if (command.equalsIgnoreCase("GetPPTListsRsp")) {
				switch (status) {
				case 1:
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					break;
				case 0:
					closeProgressDailog();
					PPTListRspDto ppt = mGson.fromJson(content,
							PPTListRspDto.class);
					// An empty page shows the no-more-messages text (message 100) and then ends
					// the refresh with a count of 0; the existing rows stay.
					if (ppt.getLists().size() == 0) {
						mBaseHandler
								.obtainMessage(100,
										getString(R.string.no_more_voice))
								.sendToTarget();
						mBaseHandler.obtainMessage(
								29, 0)
								.sendToTarget();
						break;
					}
					// Playback stops before the rows are replaced, because the views holding the
					// playing animation are rebuilt.
					if (soundUtils != null) {
						soundUtils.stopPlay();
					}
					// Saved only when rows came back, so a later replay refresh asks with the time
					// that last produced rows.
					currentTopTime = getListTime;
					Log.v("Baby", "currentTopTime "
							+ currentTopTime);

					List<PPTDetails> newDatas = ppt.getLists();
					List<PPTDetails> tempDatas = new ArrayList<PPTDetails>();
					List<String> tempName = new ArrayList<String>();

					// A pull-down puts the fetched rows before the current ones. nameDatas is
					// rebuilt the same way so it stays parallel to datas, one filename per row,
					// for the index lookup in message 29. A pull-up reloads the newest page.
					if (operateMode == MODE_TYPE_REFRESH_DOWN) {
						tempDatas.addAll(datas);
						tempName.addAll(nameDatas);
						datas.clear();
						datas.addAll(newDatas);
						datas.addAll(tempDatas);

						nameDatas.clear();
						for (PPTDetails info : newDatas) {
							nameDatas.add(info.getFilename());
						}
						nameDatas.addAll(tempName);
					} else {
						// The reply's list object becomes datas; the adapter reads the field on
						// each call, so it sees the new list.
						datas = newDatas;

						nameDatas.clear();
						for (PPTDetails info : newDatas) {
							nameDatas.add(info.getFilename());
						}
					}

					// The fetched page's first row sets the anchor for the next pull-down.
					topTime = newDatas.get(0).getTime();
					LogUtil.log("topTime " + topTime);

					// The object is the number of rows fetched; for a pull-down, handleMessage
					// uses it to choose the selection and the toast count.
					mBaseHandler
							.obtainMessage(
									29,
									newDatas.size()).sendToTarget();
					break;
				default:
					break;
				}
			} else if (command
					.equalsIgnoreCase("UploadRsp")) {
				// Voice upload reply. Every branch except status 2 returns state to STOP.
				switch (status) {
				case 1:
					state = STATE_STOP;
					closeProgressDailog();
					// A cause containing the push_err string still gets the upload-success hint
					// and a list reload; any other cause offers a retry.
					if (cause != null
							&& cause.contains(getString(R.string.push_err))) {
						showHintDialog(R.string.voice_upload_success);
						getVoiceList(null);
					} else {
						showRetryDialog(cause);
					}
					break;
				case 0:
					// With sendsms of 1, the user is offered an SMS. Confirming sends the reply's
					// content to the watch number through msgService; cancelling only reloads the
					// list.
					if (sendsms == 1) {
						state = STATE_STOP;
						new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
								.setTitleText("提示")
								.setContentText(
										getString(R.string.voice_upload_success_sms))
								.setConfirmText("发短信")
								.setCancelText(getString(R.string.cancel))
								.showCancelButton(true)
								.setConfirmClickListener(
										new SweetAlertDialog.OnSweetClickListener() {
											@Override
											public void onClick(
													SweetAlertDialog sDialog) {
												sDialog.dismiss();
												getVoiceList(null);
												showProgressDialog();
												// Marks the pending operation as the SMS send;
												// handleMessage's 1005 case closes the wait dialog
												// with a sent toast.
												mMessageType = 50;
												msgService
														.sendSMS(
																Utils.getCurrentBabyAddr(
																		VoiceActivity.this,
																		""),
																dto.getContent(),
																0);
											}

										})
								.setCancelClickListener(
										new SweetAlertDialog.OnSweetClickListener() {
											@Override
											public void onClick(
													SweetAlertDialog sDialog) {
												sDialog.dismiss();
												getVoiceList(null);
											}
										}).show();
					} else {
						state = STATE_STOP;
						uploadSuccess(content);
					}

					break;
				case 2:
					// Status 2 only schedules polling, and only if a period is known; the progress
					// dialog stays up.
					if (JsonUtils.mJsonPeriod != 0) {
						setPollTimer(this, JsonUtils.mJsonPeriod);
					}
					break;
				default:
					break;
				}
			} else if (command
					.equalsIgnoreCase("RetryPPTPushRsp")) {
				// Reply to a retried push: failure shows the cause, success follows the normal
				// upload-success path.
				switch (status) {
				case 1:
					state = STATE_STOP;
					closeProgressDailog();
					Log.v("Baby", "RetryPPTPushRsp " + cause);
					showHintDialog(getString(R.string.set_fail), cause);
					break;
				case 0:
					state = STATE_STOP;
					uploadSuccess(content);
					break;
				case 2:
					if (JsonUtils.mJsonPeriod != 0) {
						setPollTimer(this, JsonUtils.mJsonPeriod);
					}
					break;
				default:
					break;
				}
			} else if (command
					.equalsIgnoreCase("MessageRecordRsp")) {
				// Text message reply. It mirrors UploadRsp, but also closes the wait dialog and
				// clears the edit box on success.
				switch (status) {
				case 1:
					state = STATE_STOP;
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					break;
				case 0:
					closeProgressDailog();
					editText.setText("");
					if (sendsms == 1) {
						state = STATE_STOP;
						new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
								.setTitleText("提示")
								.setContentText(
										getString(R.string.voice_upload_success_sms))
								.setConfirmText("发短信")
								.setCancelText(getString(R.string.cancel))
								.showCancelButton(true)
								.setConfirmClickListener(
										new SweetAlertDialog.OnSweetClickListener() {
											@Override
											public void onClick(
													SweetAlertDialog sDialog) {
												sDialog.dismiss();
												getVoiceList(null);
												showProgressDialog();
												mMessageType = 50;
												msgService
														.sendSMS(
																Utils.getCurrentBabyAddr(
																		VoiceActivity.this,
																		""),
																dto.getContent(),
																0);
											}

										})
								.setCancelClickListener(
										new SweetAlertDialog.OnSweetClickListener() {
											@Override
											public void onClick(
													SweetAlertDialog sDialog) {
												sDialog.dismiss();
												getVoiceList(null);
											}
										}).show();
					} else {
						state = STATE_STOP;
						uploadSuccess(content);
					}

					break;
				case 2:
					if (JsonUtils.mJsonPeriod != 0) {
						setPollTimer(this, JsonUtils.mJsonPeriod);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * A finished download: start the bubble animation chosen by the click and play the saved file.
	 */
	@Override
	public void onHttpSuccess(int statusCode, File file) {
		super.onHttpSuccess(statusCode, file);
		if (file != null && soundUtils != null) {
			currentAnimation.start();
			soundUtils.playSound(file.getPath());
			closeProgressDailog();
		}
	}

	@SuppressWarnings("unused")
	private void uploadFailure(String content) {
		try {
			JSONObject mFailureObject = new JSONObject(content);
			String cause = mFailureObject.getString("cause");
			showHintDialog(cause);
		} catch (JSONException e) {
			e.printStackTrace();
			showHintDialog(R.string.upload_err);
		} finally {
			closeProgressDailog();
		}
	}

	/**
	 * Refreshes the rows, confirms with a toast, and reloads the newest page.
	 */
	private void uploadSuccess(String content) {
		voiceAdapter.notifyDataSetChanged();
		showToast("上传成功");
		getVoiceList(null);
	}

	/**
	 * Chooses the message by operateMode: a download error, a retry dialog for uploads, or
	 * otherwise just ending the list refresh.
	 */
	@Override
	public void onHttpFailure(String reason, String throwString) {
		LogUtil.log("onHttpFailure " + throwString);
		closeProgressDailog();
		if (operateMode == MODE_TYPE_DOWNLOAD) {
			showHintDialog(R.string.download_err);
		} else if (operateMode == MODE_TYPE_UPLOAD) {
			// the failure body may carry an UploadRsp with a readable cause
			if (!TextUtils.isEmpty(reason) && reason.contains("UploadRsp")) {
				CommandRspDto dto = new Gson().fromJson(reason,
						CommandRspDto.class);
				reason = dto.getCause();
			}
			showRetryDialog(reason);
		} else {
			// A failed list load still closes the refresh indicator and resets operateMode.
			mBaseHandler.obtainMessage(29, 0).sendToTarget();
		}
		// Rebuilds the rows so a bubble left in a playing state redraws from its flag.
		voiceAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds each row from datas with a fresh view. The type picks one of four layouts: voice from
	 * the app, voice from the watch, and the text form of each. Voice bubbles also get click
	 * handlers that start playback.
	 */
	public class VoiceAdapter extends BaseAdapter {
		private Context context = null;

		public VoiceAdapter(Context context) {
			this.context = context;
			if (animationList == null) {
				animationList = new ArrayList<AnimationDrawable>();
			}
		}

		@Override
		public int getCount() {
			// A null datas gives zero rows.
			return datas == null ? 0 : datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public List<PPTDetails> getData() {
			return datas;
		}

		/**
		 * Rows can't be selected; only the bubble layouts inside them respond to clicks.
		 */
		public boolean isEnabled(int id) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused, so every row gets new views and its own
			// AnimationDrawable.
			View mView = View.inflate(context, R.layout.voice_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.babyLayout = (LinearLayout) mView
					.findViewById(R.id.record_baby);
			viewHolder.appLayout = (LinearLayout) mView
					.findViewById(R.id.record_app);
			viewHolder.babytLayout = (LinearLayout) mView
					.findViewById(R.id.record_babyt);
			viewHolder.apptLayout = (LinearLayout) mView
					.findViewById(R.id.record_appt);
			viewHolder.imageViewBaby = (ImageView) mView
					.findViewById(R.id.iv_baby);
			viewHolder.imageViewApp = (ImageView) mView
					.findViewById(R.id.iv_app);
			viewHolder.tvTime = (TextView) mView.findViewById(R.id.tv_time);
			viewHolder.imageReadApp = (ImageView) mView
					.findViewById(R.id.iv_app_read);
			viewHolder.imageReadBaby = (ImageView) mView
					.findViewById(R.id.iv_baby_read);
			viewHolder.tvBabyLen = (TextView) mView.findViewById(R.id.tv_baby_len);
			viewHolder.tvAppLen = (TextView) mView.findViewById(R.id.tv_app_len);
			viewHolder.babytText = (TextView) mView.findViewById(R.id.babyt_text);
			viewHolder.apptText = (TextView) mView.findViewById(R.id.appt_text);
			mView.setTag(R.id.tag_view, viewHolder);
			mView.setEnabled(false);

			PPTDetails data = (PPTDetails) getItem(position);
			// The download URL is rebuilt from type and filename on every bind, before a click can
			// read it.
			data.setUrl(Utils.spellDownloadUrl(context, data.getType(),
					data.getFilename()));
			viewHolder.tvTime.setText(data.getTime());

			if ("app".equals(data.getType())) {
				viewHolder.appLayout.setVisibility(View.VISIBLE);
				viewHolder.babyLayout.setVisibility(View.GONE);
				viewHolder.apptLayout.setVisibility(View.GONE);
				viewHolder.babytLayout.setVisibility(View.GONE);
				viewHolder.imageReadBaby.setVisibility(View.GONE);
				viewHolder.tvBabyLen.setVisibility(View.GONE);
				if (data.getMsglen() != 0) {
					viewHolder.tvAppLen.setVisibility(View.VISIBLE);
					viewHolder.tvAppLen.setText(data.getMsglen() + "\"");
				} else {
					viewHolder.tvAppLen.setVisibility(View.GONE);
				}

				// Bubble width is the base dimension plus getWidth of the length in seconds, so
				// longer messages draw wider.
				ViewGroup.LayoutParams linearParams = viewHolder.appLayout
						.getLayoutParams();
				linearParams.width = (int) getResources().getDimension(
						R.dimen.voice_base_width) + getWidth(data.getMsglen());
				viewHolder.appLayout.setLayoutParams(linearParams);
				AnimationDrawable animateApp = ((AnimationDrawable) viewHolder.imageViewApp
						.getBackground());
				// A rebuilt row for the playing message restarts its animation and becomes
				// currentAnimation, so the animation shown follows the row after a refresh.
				if (data.isbPlaying()) {
					currentAnimation = animateApp;
					currentAnimation.start();
				} else {
					if (animateApp != null && animateApp.isRunning()) {
						animateApp.stop();
						animateApp.selectDrawable(0);
					}
				}

				// The position tag is what the click listener reads to find its row.
				viewHolder.appLayout.setTag(position);
			} else if ("baby".equals(data
					.getType())) {
				viewHolder.appLayout.setVisibility(View.GONE);
				viewHolder.tvAppLen.setVisibility(View.GONE);
				viewHolder.babyLayout.setVisibility(View.VISIBLE);
				viewHolder.apptLayout.setVisibility(View.GONE);
				viewHolder.babytLayout.setVisibility(View.GONE);
				if (data.getMsglen() != 0) {
					viewHolder.tvBabyLen.setVisibility(View.VISIBLE);
					viewHolder.tvBabyLen.setText(data.getMsglen() + "\"");
				} else {
					viewHolder.tvBabyLen.setVisibility(View.GONE);
				}
				// Only watch messages show the unread dot, and only while readflag is 0.
				if (data.getReadflag() == 0) {
					viewHolder.imageReadBaby.setVisibility(View.VISIBLE);
				} else {
					viewHolder.imageReadBaby.setVisibility(View.GONE);
				}
				viewHolder.imageReadApp.setVisibility(View.GONE);

				ViewGroup.LayoutParams linearParams = viewHolder.babyLayout
						.getLayoutParams();
				linearParams.width = (int) getResources().getDimension(
						R.dimen.voice_base_width) + getWidth(data.getMsglen());
				viewHolder.babyLayout.setLayoutParams(linearParams);
				AnimationDrawable animateBaby = ((AnimationDrawable) viewHolder.imageViewBaby
						.getBackground());
				if (data.isbPlaying()) {
					currentAnimation = animateBaby;
					currentAnimation.start();
				} else {
					if (animateBaby != null && animateBaby.isRunning()) {
						animateBaby.stop();
						animateBaby.selectDrawable(0);
					}
				}

				viewHolder.babyLayout.setTag(position);
			} else if ("appt".equals(data
					.getType())) {
				viewHolder.appLayout.setVisibility(View.GONE);
				viewHolder.babyLayout.setVisibility(View.GONE);
				viewHolder.apptLayout.setVisibility(View.VISIBLE);
				viewHolder.babytLayout.setVisibility(View.GONE);
				viewHolder.imageReadBaby.setVisibility(View.GONE);
				viewHolder.tvBabyLen.setVisibility(View.GONE);
				viewHolder.tvAppLen.setVisibility(View.GONE);
				// For text rows the filename field holds the text that is shown; a msglen of 0
				// hides it.
				if (data.getMsglen() != 0) {
					viewHolder.apptText.setVisibility(View.VISIBLE);
					viewHolder.apptText.setText(data.getFilename());
				} else {
					viewHolder.apptText.setVisibility(View.GONE);
				}
				viewHolder.apptLayout.setTag(position);
			} else if ("babyt".equals(data
					.getType())) {
				viewHolder.appLayout.setVisibility(View.GONE);
				viewHolder.babyLayout.setVisibility(View.GONE);
				viewHolder.apptLayout.setVisibility(View.GONE);
				viewHolder.babytLayout.setVisibility(View.VISIBLE);
				viewHolder.imageReadBaby.setVisibility(View.GONE);
				viewHolder.tvBabyLen.setVisibility(View.GONE);
				viewHolder.tvAppLen.setVisibility(View.GONE);
				if (data.getMsglen() != 0) {
					viewHolder.babytText.setVisibility(View.VISIBLE);
					viewHolder.babytText.setText(data.getFilename());
				} else {
					viewHolder.babytText.setVisibility(View.GONE);
				}
				viewHolder.babytLayout.setTag(position);
			}

			// Moves playback to this row: clears the previous row's flag, stops the old animation
			// and sound, then plays this file and makes this bubble's animation current.
			viewHolder.babyLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					LogUtil.log("position baby" + position);
					state = STATE_PLAY;
					PPTDetails data = (PPTDetails) getItem(position);
					// The old row's flag is cleared before the new one is set, so at most one row
					// is marked playing.
					if (currentRecord != null) {
						currentRecord.setbPlaying(false);
					}
					data.setbPlaying(true);
					if (currentAnimation != null) {
						currentAnimation.stop();
						currentAnimation.selectDrawable(0);
						soundUtils.stopPlay();
					}
					AnimationDrawable animateBaby = ((AnimationDrawable) viewHolder.imageViewBaby
							.getBackground());
					currentAnimation = animateBaby;
					currentRecord = data;
					playAmr(data.getUrl(), data.getFilename());
					Log.v("Baby", "Baby time " + data.getTime());
				}
			});
			viewHolder.appLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					state = STATE_PLAY;
					PPTDetails data = (PPTDetails) getItem(position);
					if (currentRecord != null) {
						currentRecord.setbPlaying(false);
					}
					data.setbPlaying(true);
					if (currentAnimation != null) {
						currentAnimation.stop();
						currentAnimation.selectDrawable(0);
						soundUtils.stopPlay();
					}
					AnimationDrawable animateApp = ((AnimationDrawable) viewHolder.imageViewApp
							.getBackground());
					LogUtil.log("before currentAnimation = animateApp");
					currentAnimation = animateApp;
					currentRecord = data;
					playAmr(data.getUrl(), data.getFilename());
				}
			});

			mView.setTag(R.id.tag_data, data);

			return mView;
		}
	}

	/**
	 * Holds one row's views; it is stored on the row under tag_view.
	 */
	public class ViewHolder {
		public LinearLayout babyLayout;
		public LinearLayout appLayout;
		public LinearLayout apptLayout;
		public LinearLayout babytLayout;
		public TextView babytText;
		public TextView apptText;
		public ImageView imageViewBaby;
		public ImageView imageViewApp;
		public TextView tvTime;
		public ImageView imageReadApp;
		public ImageView imageReadBaby;
		public TextView tvBabyLen;
		public TextView tvAppLen;
	}

	/**
	 * Plays the cached file if it exists and isn't empty. With no storage directory it gives up
	 * with a hint. Otherwise it shows a wait dialog and downloads the file, and playback then
	 * starts in onHttpSuccess(File).
	 */
	private void playAmr(String url, String filename) {
		boolean bExist = AudioFileFunc.isFileExistAndNotEmpty(filename);
		Log.v("Baby", "bool " + bExist + "fileName" + filename);
		if (bExist) {
			closeProgressDailog();
			currentAnimation.start();
			soundUtils.playSound(AudioFileFunc.getAMRDirectoryPath() + filename);
		} else {

			// A null directory path means there is nowhere to store the file, so the bubble
			// animation is dropped and state returns to STOP.
			if (AudioFileFunc.getAMRDirectoryPath() == null) {
				if (currentAnimation != null) {
					currentAnimation = null;
				}
				state = STATE_STOP;
				showHintDialog("很抱歉没有存储卡，播放不了~");
				return;
			} else {
				if (!isFinishing()) {
					showProgressDialog("请稍候...");
				}
				downLoadAmr(url, filename);
			}
		}
	}

	/**
	 * Handles the what codes this class posts through mBaseHandler: 0 plays a path, 29 ends a list
	 * load, 30 asks about a maxed-out take, 31 updates the countdown, 32 hides the popup, and 1005
	 * confirms an SMS. Every code is then passed on to the superclass.
	 */
	public boolean handleMessage(Message msg) {
		// Once the activity is finishing, nothing is handled or forwarded, so no views or dialogs
		// are touched.
		if (isFinishing()) {
			return true;
		}
		switch (msg.what) {
		case 0:
			String path = msg.obj.toString();
			closeProgressDailog();
			soundUtils.playSound(path);
			break;
		// Ends the refresh and sets the scroll position for the last operation, then resets
		// operateMode.
		case 29:
			int refreshResult = 0;
			mPullRefreshListView.onRefreshComplete();
			// Looks up the second-to-last visible row by its tag_data filename to get its index in
			// datas. Fewer than two visible rows, or no names, leave the index at 0.
			if (voice_list.getChildCount() >= 2 && nameDatas.size() != 0) {
				PPTDetails dto = (PPTDetails) voice_list.getChildAt(
						voice_list.getChildCount() - 2).getTag(R.id.tag_data);
				if (dto != null) {
					refreshResult = nameDatas.indexOf(dto.getFilename());
				}
			}
			// After playback, the saved scroll position is restored unless that row is the last in
			// datas; in that case a plain refresh follows.
			if (operateMode == MODE_TYPE_PLAY && refreshResult != datas.size() - 1) {
				voiceAdapter.notifyDataSetInvalidated();
				voice_list.setSelectionFromTop(listFirstPosition, scrolledY);
			} else if (operateMode == MODE_TYPE_REFRESH_DOWN) {
				int refreshDownNumber = Integer.valueOf(msg.obj.toString());
				if (refreshDownNumber != 0) {
					voiceAdapter.notifyDataSetInvalidated();
					// After a pull-down, selects the row two past the prepended count. For
					// example, 5 new rows select row 7, and the toast reports 5 earlier messages.
					voice_list.setSelection(refreshDownNumber + 2);
					Toast toast = Toast.makeText(VoiceActivity.this, "还有更早"
							+ refreshDownNumber + "条留言", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				} else {
					voiceAdapter.notifyDataSetInvalidated();
					voice_list.setSelection(0);
				}
			} else {
				voiceAdapter.notifyDataSetChanged();
			}
			// Reset in every case, so the next result is not read as the same kind of operation.
			operateMode = MODE_TYPE_OTHER;
			Log.v("Baby", "listFirstPosition " + listFirstPosition
					+ " scrolledY" + scrolledY);
			break;
		case 31:
			Log.v("Baby", "HANDLER_UPDATE_COUNTDOWN");
			updateCountDown(countDownNumber);
			break;
		// A take stopped at the limit: confirming measures the file duration and uploads it;
		// cancelling only hides the popup.
		case 30:
			if (!isFinishing()) {
				new SweetAlertDialog(this)
						.setTitleText("提示")
						.setContentText(getString(R.string.voice_max_time))
						.setConfirmText(getString(R.string.upload))
						.setCancelText(getString(R.string.cancel))
						.showCancelButton(true)
						.setConfirmClickListener(
								new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sDialog) {
										sDialog.dismiss();
										showMicDialog(false);
										// Same measurement as on release. A failure shows the warn
										// view and skips the upload.
										MediaPlayer mp = new MediaPlayer();
										try {
											mp.setDataSource(AudioFileFunc
													.getAMRDirectoryPath()
													+ AudioFileFunc.AUDIO_AMR_FILENAME);
											mp.prepare();
											recordTime = mp.getDuration();
										} catch (Exception e){
											e.printStackTrace();
											LogUtil.log("mp get length  "+ e.getMessage());
											showRecordHintView(DIALOG_TYPE_WARN);
											return;
										}finally {
											mp.release();
										}
										LogUtil.log("recordTime" + recordTime);
										sendFileToServer();
									}
								})
						.setCancelClickListener(
								new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sDialog) {
										sDialog.dismiss();
										showMicDialog(false);
									}
								}).show();
			}
			break;
		// Posted 800 ms after a warn view, so the warning shows briefly before the popup closes.
		case 32:
			showMicDialog(false);
			break;
		case 1005:
			closeProgressDailog();
			Toast.makeText(this, "短信发送成功", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		return super.handleMessage(msg);
	}

	/**
	 * Sets MODE_TYPE_DOWNLOAD so onHttpFailure shows a download error. The file goes into the AMR
	 * directory under its own name, where playAmr looks for it next time.
	 */
	private void downLoadAmr(String url, String file) {
		Log.v("Baby", "downLoadAmr url" + url + " file " + file);
		operateMode = MODE_TYPE_DOWNLOAD;
		try {
			AsyncHttpHelper asyncHttpHelper = new AsyncHttpHelper();
			asyncHttpHelper.AsyncHttpGetFileJson(this, url,
					AudioFileFunc.getAMRDirectoryPath() + file, this);
		} catch (Exception e) {
			e.printStackTrace();
			closeProgressDailog();
			showHintDialog(R.string.download_err);
		}
	}

	/**
	 * Both the beep player and SoundUtils playback report here, and state decides which one
	 * finished.
	 */
	public void onCompletion(MediaPlayer mplayer) {
		switch (state) {
		case STATE_BEEP:
			break;
		// The beep has ended, so the real recording starts; intervalTime records the delay from
		// the press so recordTime counts only recorded audio.
		case STATE_RECORDING:
			Log.v("Baby", "before mplayer.isPlaying():"
					+ mplayer.isPlaying());
			try {
				stopBeep();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			SoundUtils record = SoundUtils.getInstance();
			int result = record.startRecord();
			// Measured after startRecord returns, so the time spent starting the recorder is
			// counted as part of the delay.
			intervalTime = System.currentTimeMillis() - startTime;
			// RECORD_OK is the only result that lets recording go on. RECORD_NO_PERMISSION gets the
			// permission hint. Any other code stops recording and shows the text ErrorCode maps it to.
			if (result == SoundUtils.RECORD_NO_PERMISSION) {
				state = STATE_STOP;
				btnRecord.setText("按住 说话");
				mBaseHandler.removeCallbacks(mPollTask);
				showHintDialog("录音权限没有打开，请检查下哦");
			} else if (result != SoundUtils.RECORD_OK) {
				stopRecorder();
				showMicDialog(false);
				showHintDialog(ErrorCode.getErrorInfo(this, result));
			}
			break;
		// Playback finished: the bubble is reset and state returns to STOP.
		case STATE_PLAY:
			if (currentAnimation != null) {
				currentAnimation.stop();
				currentAnimation.selectDrawable(0);
			}
			state = STATE_STOP;
			currentRecord.setbPlaying(false);
			// 当点击的是那条留言的时候，刷新列表
			if (currentRecord != null
					&& "baby"
							.equals(currentRecord.getType())) {
				// Only watch messages mark the next list result as a replay, which makes
				// handleMessage restore the scroll position.
				operateMode = MODE_TYPE_PLAY;
			}

			if (currentRecord != null
					&& currentRecord.getReadflag() == 0
					&& "baby"
							.equals(currentRecord.getType())) {
				// An unread watch message is refetched with the page's own time, so its row picks
				// up the new read flag.
				getVoiceList(currentTopTime);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Stops and releases the beep player; the IllegalStateException a player in the wrong state
	 * may throw is only logged. mp is null afterwards, so playBeep builds a new one.
	 */
	private synchronized void stopBeep() {
		Log.v("Baby", "stopBeep");
		try {
			if (mp != null) {
				mp.stop();
				mp.release();
				mp = null;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows or hides the recording popup that holds the recording, cancel and warn views.
	 */
	public void showMicDialog(boolean isShow) {
		if (isShow) {
			rcChat_popup.setVisibility(View.VISIBLE);
		} else {
			rcChat_popup.setVisibility(View.GONE);
		}
	}

	/**
	 * Always shows the popup, then exactly one of its three views. The warn view hides itself
	 * through message 32 after 800 ms, on a Timer made on first use and cancelled in onDestroy.
	 */
	public void showRecordHintView(int hintType) {
		showMicDialog(true);
		switch (hintType) {
		case DIALOG_TYPE_RECORDING:
			recordLayout.setVisibility(View.VISIBLE);
			cancelLayout.setVisibility(View.GONE);
			warnLayout.setVisibility(View.GONE);
			tvHintRecord.setText("手指上滑，取消发送");
			break;
		case DIALOG_TYPE_CANCEL:
			cancelLayout.setVisibility(View.VISIBLE);
			recordLayout.setVisibility(View.GONE);
			warnLayout.setVisibility(View.GONE);
			break;
		case DIALOG_TYPE_WARN:
			warnLayout.setVisibility(View.VISIBLE);
			cancelLayout.setVisibility(View.GONE);
			recordLayout.setVisibility(View.GONE);
			if (timer == null) {
				timer = new Timer();
			}
			// A new task is scheduled for each warning on the shared timer.
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					mBaseHandler.obtainMessage(32).sendToTarget();
				}
			};
			timer.schedule(task, 800);
			break;
		}
	}

	/**
	 * Keeps the message in retryCause for the confirm handler: the default upload-error text, or
	 * the cause followed by a retry question.
	 */
	public void showRetryDialog(String cause) {
		if (!isFinishing()) {
			if (TextUtils.isEmpty(cause)) {
				retryCause = getString(R.string.upload_err_try);
			} else {
				retryCause = cause + ",\n是否重试?";
			}
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("提示").showCancelButton(true)
					.setContentText(retryCause)
					.setCancelText(getString(R.string.cancel))
					.setConfirmText(getString(R.string.ok))
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(
										SweetAlertDialog sweetAlertDialog) {
									// A cause containing this marker sends the user to
									// ChangeTerminalActivity in a new task, clearing the existing
									// ones; any other cause re-sends the file.
									if (retryCause.contains("已注销")) {
										Intent intent = new Intent(
												VoiceActivity.this,
												ChangeTerminalActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(intent);
									} else {
										sweetAlertDialog.dismiss();
										sendFileToServer();
									}
								}
							})
					.setCancelClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(
										SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismiss();
									closeProgressDailog();
								}
							}).show();
		}
	}

	/**
	 * Handles RECORD broadcasts while the screen is alive. It stops an ordered broadcast from
	 * going further, reloads the list or warns about another watch, and plays the a0 sound.
	 */
	private class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null
					&& action.equals("RECORD")) {
				Log.v("Baby", "voicelist INTENT_ACT_RECORD");
				// abortBroadcast only has effect for ordered broadcasts; there it stops
				// lower-priority receivers from getting the message.
				abortBroadcast();
				String baby = intent
						.getStringExtra("baby_number");
				// The watch number comes from the "baby_number" extra here, while onCreate reads
				// "baby" from its intent.
				if (!Utils.getCurrentBabyAddr(context, "").equals(baby)) {
					showHintDialog("您的另一个手表(" + baby + ")收到一条新留言，请先切换再查看。");
				} else {
					getVoiceList(null);
				}

				// The sound plays on its own player, separate from mp, which releases itself on
				// completion.
				new Thread(new Runnable() {
					@Override
					public void run() {
						MediaPlayer beep = MediaPlayer.create(context,
								R.raw.a0);
						try {
							beep.prepare();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						beep.start();

					}
				}).start();

			}
		}

	}

	/**
	 * Extra bubble width for a message of num seconds: 1 or 2 add nothing, 3 to 10 add the large
	 * step per second over 2, 11 to 20 add the small step, and 21 to 30 continue with the small
	 * step. Any other value gives 0.
	 */
	public int getWidth(int num) {
		int result = 0;
		final int base_interval_max = (int) getResources().getDimension(
				R.dimen.voice_base_interval_MAX);
		int base_interval_min = (int) getResources().getDimension(
				R.dimen.voice_base_interval_MIN);
		if (num == 1 || num == 2) {
			result = 0;
		} else if (2 < num && num < 11) {
			// Example: 7 seconds gives 5 large steps.
			result = (num - 2) * base_interval_max;
		} else if (10 < num && num < 21) {
			// Example: 15 seconds gives 8 large steps plus 5 small ones; the first 10 seconds
			// always add up to 8 large steps.
			result = base_interval_max * 8 + (num - 10) * base_interval_min;
		} else if (20 < num && num < 31) {
			// Continues smoothly: 20 seconds gives 8 large plus 10 small steps, and 21 seconds
			// gives one small step more.
			result = base_interval_max * 8 + base_interval_min * 10
					+ (num - 20) * base_interval_min;
		}
		return result;
	}

	/**
	 * Container of the send button; the text watcher shows it only while the edit box holds text.
	 */
	private LinearLayout sendLayout;
}
