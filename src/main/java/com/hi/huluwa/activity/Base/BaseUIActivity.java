/*
 * Gives every screen a shared frame. onCreate inflates base_ui, wires the five bottom buttons to
 * onClick, binds SmsService and registers the send receiver, and onDestroy undoes each of these.
 * Subclasses inflate their content into main_container and reuse the dialog helpers. A settings
 * change runs through sendSettingData, then onHttpSuccess on SettingRsp arms the poll timer, and
 * each GetSettingRsp either ends the round in settingSuccess or settingFailure or arms the timer
 * again. bCommandStopped and pollTask are the state these steps share, and mBaseHandler runs both
 * the poll and the deferred commits on the main thread.
 */
package com.hi.huluwa.activity.Base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.huluwa.R;
import com.hi.huluwa.activity.Map2Activity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.asyncHttp.AsyncHttpHelperInterface;
import com.hi.huluwa.http.SmsService;
import com.hi.huluwa.model.BabyData;
import com.hi.huluwa.model.CommandRspDto;
import com.hi.huluwa.model.LoginRspDto;
import com.hi.huluwa.model.LoginTerminalConfJson;
import com.hi.huluwa.sweetalert.SweetAlertDialog;
import com.hi.huluwa.utils.FunctionMask;
import com.hi.huluwa.utils.JsonUtils;

import java.io.File;

/**
 * The base of the app's screens: the container layout with its help text and buttons, the
 * dialogs, the SMS service, the poll timer and the settings round trip (Setting, SettingRsp, then
 * GetSetting polled until it is done).
 */
public class BaseUIActivity extends Activity implements View.OnClickListener, AsyncHttpHelperInterface,
		Handler.Callback {
	/**
	 * Built in onCreate with this activity as its callback, so handleMessage receives its
	 * messages; it must exist before setPollTimer or any obtainMessage call.
	 */
	protected Handler mBaseHandler;
	/**
	 * Set when the bound SmsService connects and cleared when it disconnects; onHttpSuccess checks
	 * it for null before relaying an SMS.
	 */
	protected SmsService msgService;
	/**
	 * Read from the preferences in onCreate, empty when no watch has been chosen.
	 */
	protected String babyAddr;
	protected String babyPassword;
	protected BabyData babyData;
	/** 50 while a message relayed to the watch by SMS is being sent. */
	protected int mMessageType;

	/**
	 * Created on first show and then reused, so every showProgressDialog overload updates one
	 * dialog instead of stacking new ones.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The poll waiting on mBaseHandler, or null when none is; the task clears it itself when it
	 * runs, so stopPollTimer skips a task that already fired.
	 */
	private Runnable pollTask;
	/**
	 * Starts true, so isCommandStopped reports no command in flight until startCommand.
	 */
	private boolean bCommandStopped = true;

	/**
	 * The send report of a relayed message reaches the screen as 1005 (sent).
	 */
	private BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a successful send while a relayed message is pending counts; resetting
			// mMessageType to 0 means a later send report produces no second 1005.
			if (getResultCode() == RESULT_OK && mMessageType == 50) {
				mMessageType = 0;
				mBaseHandler.obtainMessage(1005).sendToTarget();
			}
		}
	};

	private ServiceConnection smsConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only the SmsService binder gives access to the service; any other binder leaves
			// msgService unchanged.
			if (service instanceof SmsService.MsgBinder) {
				msgService = ((SmsService.MsgBinder) service).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			msgService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaseHandler = new Handler(this);
		babyData = BabyMainApplication.getInstance().getBabyData();
		babyAddr = Utils.getCurrentBabyAddr(this, "");
		// The layout must be set before the buttons below are looked up, since they live in
		// base_ui.
		setContentView(R.layout.base_ui);
		// All five base buttons report to onClick; subclasses tell them apart by id and call super
		// so btn_close keeps working.
		int[] buttons = { R.id.btn_add, R.id.btn_sync, R.id.btn_ok, R.id.btn_update, R.id.btn_close };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		// Binding is asynchronous, so msgService stays null until onServiceConnected runs.
		bindService(new Intent(this, SmsService.class), smsConnection, Context.BIND_AUTO_CREATE);
		// Only broadcasts with this action reach smsSentReceiver.
		registerReceiver(smsSentReceiver, new IntentFilter("lab.sodino.sms.send"));
	}

	@Override
	protected void onDestroy() {
		// The pending poll is removed first so no request fires for a destroyed screen; the
		// dialog, binding and receiver from onCreate are released before the superclass call.
		stopPollTimer();
		closeProgressDailog();
		unbindService(smsConnection);
		unregisterReceiver(smsSentReceiver);
		super.onDestroy();
	}

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	public void addToMainContainer(int layoutResId) {
		LayoutInflater.from(this).inflate(layoutResId, (ViewGroup) findViewById(R.id.main_container), true);
	}

	public void setHelpInfo(String info) {
		TextView help = (TextView) findViewById(R.id.help_info);
		help.setText(info);
		// The text is always set but only shown when FunctionMask allows help info.
		help.setVisibility(FunctionMask.bSupportHelpInfo() ? View.VISIBLE : View.GONE);
	}

	public void showButtons(boolean showUpdate, boolean showClose) {
		findViewById(R.id.btn_update).setVisibility(showUpdate ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_close).setVisibility(showClose ? View.VISIBLE : View.GONE);
	}

	/**
	 * Labels the function button; a null listener leaves its clicks to onClick.
	 */
	public void setupFunctionButton(String label, View.OnClickListener listener) {
		Button button = (Button) findViewById(R.id.btn_update);
		button.setText(label);
		// Falling back to this lets a screen handle the button in its own onClick by checking for
		// btn_update.
		button.setOnClickListener(listener != null ? listener : this);
	}

	public void showProgressDialog() {
		showProgressDialog(getString(R.string.wait_pls));
	}

	public void showProgressDialog(int messageResId) {
		showProgressDialog(getString(messageResId));
	}

	public void showProgressDialog(String message) {
		// A dialog cannot be shown for a finishing activity, so the call does nothing.
		if (isFinishing()) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void setProgressDialogCancel(boolean cancelable) {
		if (progressDialog != null) {
			progressDialog.setCancelable(cancelable);
		}
	}

	public void closeProgressDailog() {
		// Does nothing when no dialog was made or none is showing, so it can be called on any
		// path.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void showHintDialog(int messageResId) {
		showHintDialog(getString(messageResId));
	}

	public void showHintDialog(String message) {
		showHintDialog("提示", message);
	}

	public void showHintDialog(String title, String message) {
		if (!isFinishing()) {
			new SweetAlertDialog(this).setTitleText(title).setContentText(message)
					.setConfirmText(getString(R.string.ok)).show();
		}
	}

	/**
	 * Tells the user to log in again; confirming drops the login data and opens the login screen.
	 */
	public void showExitHintDialog(String message) {
		if (isFinishing()) {
			return;
		}
		new SweetAlertDialog(this).setTitleText("提示").setContentText(message)
				.setConfirmText(getString(R.string.ok))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismiss();
						// Clearing the login data means Map2Activity's onCreate finds none and
						// shows the login form, and the task flags drop every screen behind it.
						BabyMainApplication.getInstance().setLoginData(null);
						startActivity(new Intent(BaseUIActivity.this, Map2Activity.class)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
						finish();
					}
				}).show();
	}

	public LoginRspDto getLoginData() {
		return BabyMainApplication.getInstance().getLoginData();
	}

	public LoginTerminalConfJson getTempSettingData() {
		return BabyMainApplication.getInstance().getTempSettingData();
	}

	/**
	 * Sends JsonUtils.mJsonContent once more to context after period seconds, replacing any poll
	 * still waiting.
	 */
	public void setPollTimer(final Context context, int period) {
		// Any earlier poll is removed first, so at most one poll waits at a time.
		stopPollTimer();
		pollTask = new Runnable() {
			@Override
			public void run() {
				// Cleared before sending, so a stopPollTimer during the request finds no stale
				// task.
				pollTask = null;
				// context must implement AsyncHttpHelperInterface or the cast throws; the answer
				// returns to its onHttpSuccess.
				JsonUtils.sendAsyncJsonHttp(context, JsonUtils.mJsonContent, (AsyncHttpHelperInterface) context);
			}
		};
		// period is in seconds: 5 gives 5000 ms, and the long literal makes the product a long so
		// large periods do not overflow int.
		mBaseHandler.postDelayed(pollTask, period * 1000L);
	}

	public void stopPollTimer() {
		if (pollTask != null) {
			mBaseHandler.removeCallbacks(pollTask);
			pollTask = null;
		}
	}

	public void startCommand() {
		bCommandStopped = false;
	}

	public void stopCommand() {
		bCommandStopped = true;
	}

	public boolean isCommandStopped() {
		return bCommandStopped;
	}

	/**
	 * Whether the temp settings hold a change worth sending; screens compare their own part.
	 */
	public boolean settingCheck() {
		// The base accepts every state, so sendSettingData sends unless a screen overrides this.
		return true;
	}

	public void sendSettingData() {
		// Checked in order: unchanged settings, then network, and only then the dialog and
		// request.
		if (!settingCheck()) {
			showHintDialog("您的设置没有变化，请检查下哦。");
		} else if (!Utils.isNetworkAvailable(this)) {
			showHintDialog(R.string.network_err);
		} else {
			showProgressDialog();
			// Marks the round in flight, so the first settingSuccess closes the dialog and posts
			// the toast.
			startCommand();
			// The SettingRsp answer arrives in onHttpSuccess.
			JsonUtils.sendAsyncJsonHttp(this, JsonUtils.getSettingString(this), this);
		}
	}

	/**
	 * Ends the command (once, whether the poll answer or the "setting" push comes first) and then
	 * commits the temp settings that were sent.
	 */
	public void settingSuccess() {
		// A repeated success for the same round skips the closing steps but still commits.
		if (!isCommandStopped()) {
			stopCommand();
			stopPollTimer();
			closeProgressDailog();
			// Message 100 becomes a toast in handleMessage.
			mBaseHandler.obtainMessage(100, getString(R.string.success)).sendToTarget();
		}
		// Posted so the commit runs after the current callback, including any subclass code that
		// follows the super call.
		mBaseHandler.post(new Runnable() {
			@Override
			public void run() {
				BabyMainApplication.getInstance().commitTempSettingData();
			}
		});
	}

	/**
	 * Shows the cause; the screen rolls its temp part back, which is then copied again so that it
	 * shares nothing with the login configs.
	 */
	public void settingFailure(String cause) {
		stopCommand();
		stopPollTimer();
		closeProgressDailog();
		showHintDialog(getString(R.string.set_fail), cause);
		// Posting defers the copy until the current callback returns, so a screen that rolls back
		// its part after calling super finishes first.
		mBaseHandler.post(new Runnable() {
			@Override
			public void run() {
				BabyMainApplication.getInstance().copyTempSettingData();
			}
		});
	}

	/**
	 * 100 shows its text as a toast, which outlives a screen that finishes right after.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Only 100 with text does anything here; returning true marks every message handled, so
		// the Handler does not process it further.
		if (msg.what == 100 && msg.obj != null) {
			Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// The close button acts like the back key, so each screen's onBackPressed decides what
		// closing does.
		if (v.getId() == R.id.btn_close) {
			onBackPressed();
		}
	}

	@Override
	public void onHttpStart() {
	}

	@Override
	public void onHttpFinish() {
	}

	@Override
	public void onHttpFailure(String reason, String errorInfo) {
		// Ends the round like settingFailure but shows the network error and leaves the temp
		// settings as they are.
		stopCommand();
		stopPollTimer();
		closeProgressDailog();
		showHintDialog(R.string.network_err);
	}

	/**
	 * Handles the settings round trip: SettingRsp starts polling GetSetting, whose answer ends it.
	 */
	@Override
	public void onHttpSuccess(int statusCode, String body) {
		// An empty body or the literal error has nothing to parse.
		if (TextUtils.isEmpty(body) || body.equalsIgnoreCase("error")) {
			return;
		}
		CommandRspDto dto = new Gson().fromJson(body, CommandRspDto.class);
		// A nonzero period from the server replaces the poll interval for this and later polls.
		if (dto.getPeriod() != 0) {
			JsonUtils.mJsonPeriod = dto.getPeriod();
		}
		// For GetSettingRsp, 0 means done, 1 failed and any other value still pending.
		int status = JsonUtils.convertStatus(dto.getStatus());
		if ("SettingRsp".equals(dto.getCommand())) {
			if (status == 1) {
				settingFailure(dto.getCause());
			} else {
				// Later polls send the GetSetting request, which setPollTimer resends from
				// mJsonContent.
				JsonUtils.mJsonContent = JsonUtils.getPollSettingString();
				setPollTimer(this, JsonUtils.mJsonPeriod);
				// When the server asks for it, the content is relayed to the watch by SMS; it is
				// skipped while the service is not yet bound.
				if (dto.getSendsms() == 1 && msgService != null) {
					msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""), dto.getContent(), 0);
				}
			}
		} else if ("GetSettingRsp".equals(dto.getCommand())) {
			if (status == 0) {
				settingSuccess();
			} else if (status == 1) {
				settingFailure(dto.getCause());
			} else {
				// Still pending, so the same request is sent again after the current period.
				setPollTimer(this, JsonUtils.mJsonPeriod);
			}
		} else if ("JTRsp".equals(dto.getCommand()) && status == 1) {
			// Only a failed JTRsp is handled here; other statuses are left to the screen.
			closeProgressDailog();
			showHintDialog(getString(R.string.set_fail), dto.getCause());
		}
	}

	@Override
	public void onHttpSuccess(int statusCode, File file) {
	}
}
