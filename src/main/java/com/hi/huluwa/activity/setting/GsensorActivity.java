/*
 * Shows a child watch's step counts for the last seven days as a line graph with a weekly total,
 * and has a header switch that turns the watch's pedometer on or off. Step counts are cached in
 * SharedPreferences under keys prefixed with the device number and reused only on the day they
 * were saved; otherwise they are requested over async JSON HTTP. Every server reply enters
 * onHttpSuccess and is dispatched by command name: first replies usually arm a poll timer whose
 * request is stored in JsonUtils.mJsonContent, and later replies or broadcasts to
 * PushMessageReceiver finish the job. Graph redraws go through the base handler as message 29, and
 * the receiver is registered only between onStart and onStop.
 */
package com.hi.huluwa.activity.setting;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.model.CommandRspDto;
import com.hi.huluwa.model.GSensorInfoRspDto;
import com.hi.huluwa.model.RequestLoginUserInfoJson;
import com.hi.huluwa.sweetalert.SweetAlertDialog;
import com.hi.huluwa.utils.JsonUtils;
import com.hi.huluwa.utils.LogUtil;
import com.hi.huluwa.widget.MySlipSwitch;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GsensorActivity extends BaseUIActivity {
	private LinearLayout layout;
	/**
	 * Steps per day, oldest first. A server reply replaces the whole list, while clearing zeroes
	 * it in place. Index i is plotted at x = maxWidth / 7 * i.
	 */
	private List<Integer> stepList = new ArrayList<Integer>();
	private GraphView graphView;
	private GraphViewData[] data = new GraphViewData[7];
	private TextView nickNameView;
	private TextView tvView;
	/**
	 * Horizontal span used to spread the points. It stays 728 until a server reply sets it to the
	 * graph layout's measured width; with 728 the integer step is 104, so points fall at x = 0,
	 * 104, 208 and so on.
	 */
	private int maxWidth = 728;
	private MySlipSwitch gSensor;
	/**
	 * Stays false unless temp setting data exists when the action bar is built.
	 */
	private boolean bGsensor;
	private GsensorActivity mContext;
	private PushMessageReceiver mPushMessageReceiver;
	private int sumSteps = 0;
	private String babyNum;
	private final int HANDLER_REFRESH = 200;
	/**
	 * babyNum is read before setTitle and getStepData because both key on it. initView draws the
	 * graph while stepList is still empty, and only then is the cache loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gsensor_activity);
		Utils.setBabyData(this);
		mContext = this;
		babyNum = Utils.getCurrentBabyAddr(this, "");
		setActionBarLayout(R.layout.gsensor_title);
		initView();
		setTitle();
		getStepData();
		mPushMessageReceiver = new PushMessageReceiver();
		// A cache saved today is plotted straight away with no network call.
		if(stepList.size()!=0){
			data = new GraphViewData[stepList.size()];
			for (int i = 0; i < stepList.size(); i++) {
				// y is the step count tripled: with maxWidth 728, day i = 2 with 500 steps is
				// plotted at (208, 1500).
				data[i] = new GraphViewData(maxWidth / 7 * i,
						stepList.get(i) * 3);
				sumSteps+=stepList.get(i);
			}
			
			GraphViewSeries seriesData = new GraphViewSeries(data);
	
			// initView already drew the empty week, so its series is removed first.
			graphView.removeAllSeries();
			graphView.addSeries(seriesData);
			String str = "本周累计\n"+ sumSteps+ "步";
			tvView.setText(str);
		}else{
			// No usable cache, so the steps are requested and arrive later in onHttpSuccess as
			// GetGSensorInfoRsp.
			getGsensorData();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop nulls the receiver, so after a stop and a restart a new one has to be made before
		// registering.
		if (mPushMessageReceiver == null) {
			mPushMessageReceiver = new PushMessageReceiver();
		}
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("clear_gsensor");
		pushfilter.addAction("setting");
		registerReceiver(mPushMessageReceiver, pushfilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Nulling after unregistering means a second onStop does not unregister it again.
		if (mPushMessageReceiver != null) {
			unregisterReceiver(mPushMessageReceiver);
			mPushMessageReceiver = null;
		}
	}

	/**
	 * 设置ActionBar的自定义布局及计步器开关
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void setActionBarLayout(int layoutId) {
		// Must run before setTitle, which writes to nickNameView assigned here.
		ActionBar actionBar = getActionBar();
		if (null != actionBar) {

			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			LayoutInflater inflator = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(layoutId, null);
			actionBar.setCustomView(v);

			nickNameView = (TextView) v.findViewById(R.id.nickname);
			gSensor = (MySlipSwitch) v.findViewById(R.id.gsensor_switch);
			gSensor.setImageResource(R.drawable.switch_bkg_switch,
					R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
			if (getTempSettingData() != null) {
				int gsensor = getTempSettingData().getgSensor();
				// In the temp settings any non-zero value means on.
				bGsensor = gsensor == 0 ? false : true;
			}
			gSensor.setSwitchState(bGsensor);
			gSensor.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {

				@Override
				public void onSwitched(final boolean isSwitchOn) {
					String showText;
					if (isSwitchOn) {
						showText = "是否打开儿童机的计步器功能?";
					} else {
						showText = "是否关闭儿童机的计步器功能?";
					}
					new SweetAlertDialog(GsensorActivity.this)
							.setTitleText("提示")
							.setContentText(showText)
							.setConfirmText(getString(R.string.ok))
							.setCancelText(getString(R.string.cancel))
							.showCancelButton(true)
							.setConfirmClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											sDialog.dismiss();
											gSensor.setSwitchState(isSwitchOn);
											// The temp setting is updated before the settings JSON
											// is built and sent. The reply comes back as
											// SettingRsp.
											getTempSettingData().setgSensor(
													isSwitchOn ? 1 : 0);
											if (!Utils
													.isNetworkAvailable(mContext)) {
												Toast.makeText(
														mContext,
														R.string.network_err,
														Toast.LENGTH_SHORT)
														.show();
											} else {
												// startCommand pairs with stopCommand in
												// settingFinish, which acts only while
												// isCommandStopped() is false.
												showProgressDialog();
												startCommand();
												String jsonStr = JsonUtils
														.getSettingString(mContext);
												JsonUtils
														.sendAsyncJsonHttp(
																mContext,
																jsonStr,
																GsensorActivity.this);
											}
										}
									})
							.setCancelClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sweetAlertDialog) {
											sweetAlertDialog.dismiss();
											// Cancel restores the value from the login configs.
											// Here only 1 counts as on, unlike the non-zero check
											// used when the bar is built.
											getTempSettingData().setgSensor(
													getLoginData().getConfigs()
															.getgSensor());
											bGsensor = getLoginData()
													.getConfigs().getgSensor() == 1 ? true
													: false;
											gSensor.setSwitchState(bGsensor);
											gSensor.invalidate();
										}
									}).show();
				}
			});
		}
	}

	public void setTitle() {
		String nickName = null;
		// Without login data the user is asked to log in again and push is turned off.
		if (getLoginData() == null) {
			Utils.setPush(false);
			showExitHintDialog(getString(R.string.relogin_hint));

		} else {
			List<RequestLoginUserInfoJson> terminalList = getLoginData().getTerminals();
			// The current watch's entry gives the name. The device address is the fallback name.
			for (RequestLoginUserInfoJson requestLoginUserInfoJson : terminalList) {
				// If several entries match, the last one wins.
				if ("terminal".equals(requestLoginUserInfoJson.getDescription())
						&& babyNum.equals(requestLoginUserInfoJson.getPhonenum())) {
					nickName = requestLoginUserInfoJson.getNickName();
				} 
			}

			if (TextUtils.isEmpty(nickName)) {
				nickName = Utils.getCurrentBabyAddr(this, "");
			}

			if (!TextUtils.isEmpty(nickName)) {
				nickNameView.setText("计步器("+ nickName+ ")");
			} 
		}
	}
	private void initView() {

		// The graph is built and drawn from the current stepList before the layouts exist; it is
		// added to the graph layout last.
		graphView = new LineGraphView(this, "");
		((LineGraphView) graphView).setDrawBackground(false);
		updateGraph();
		layout = (LinearLayout) findViewById(R.id.graph);
		ImageView imageDel  = (ImageView)findViewById(R.id.image_del);
		ImageView imageRefresh  = (ImageView)findViewById(R.id.image_refresh);
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_layout);
		tvView  = (TextView)findViewById(R.id.tvView);
		imageDel.setOnClickListener(this);
		imageRefresh.setOnClickListener(this);
		titleLayout.setOnClickListener(this);
		layout.addView(graphView);
	}
	/**
	 * Fills integerArray with Calendar day numbers (1 = Sunday to 7 = Saturday) for the seven days
	 * ending today and returns their labels. integerArray must have length 7. Example: today = 3
	 * gives 4, 5, 6, 7, 1, 2, 3, i.e. Wednesday through today.
	 */
	private String[] getWeekData(int today,Integer[] integerArray){
		String[] weekStrArray = new String[7];
		// 获取前七天的日期
		for (int i = 0; i < 7; i++) {
			if (i == integerArray.length-1) {
				integerArray[i] = today;
				weekStrArray[i] = "今天";
			} else {
				integerArray[i] = today	- (integerArray.length - i - 1);
				// today is at least 1 and the offset at most 6, so adding one week brings any
				// value back into 1 to 7.
				if (integerArray[i] <= 0) {
					integerArray[i] += 7;
				}
				weekStrArray[i] = weekToString(integerArray[i]);
			}
		}
		return weekStrArray;
	}

	public boolean handleMessage(Message msg) {
		// Message 29 is posted after stepList changes. The old series is removed first because
		// updateGraph only adds one.
		if (msg.what == 29) {
				graphView.removeAllSeries();
				updateGraph();
				String str = "本周累计\n"+ sumSteps+ "步";
				tvView.setText(str);
		}else if(msg.what == HANDLER_REFRESH){
			// Posted by settingFailure so the reverted switch is repainted.
			gSensor.invalidate();
		}

		return super.handleMessage(msg);
	}


	/**
	 * Rebuilds the day labels, the series and sumSteps from stepList. The caller must remove
	 * earlier series first. setHintDatas gets the raw counts, while the plotted y values are
	 * tripled.
	 */
	private void updateGraph(){
		Calendar calendar = Calendar.getInstance();
		int today = calendar.get(Calendar.DAY_OF_WEEK);

		Integer[] integerArray = new Integer[7];
		String[] weekStrArray = getWeekData(today,integerArray);

		graphView.setHorizontalLabels(weekStrArray);
		graphView.setShowLegend(false);
		data = new GraphViewData[stepList.size()];
		sumSteps = 0;
		for (int i = 0; i < stepList.size(); i++) {
			data[i] = new GraphViewData(maxWidth / 7 * i,
					stepList.get(i) * 3);
			sumSteps+=stepList.get(i);
		}

			GraphViewSeries seriesData = new GraphViewSeries(data);

			graphView.addSeries(seriesData);
			graphView.setHintDatas(stepList);
			graphView.invalidate();
	}

	/**
	 * Maps Calendar DAY_OF_WEEK 1 to 7 to day names; any other value gives null.
	 */
	private String weekToString(int day) {
		String dayString = null;
		switch (day) {
		case 1:
			dayString = "周日";
			break;
		case 2:
			dayString = "周一";
			break;
		case 3:
			dayString = "周二";
			break;
		case 4:
			dayString = "周三";
			break;
		case 5:
			dayString = "周四";
			break;
		case 6:
			dayString = "周五";
			break;
		case 7:
			dayString = "周六";
			break;
		}
		return dayString;
	}
	/**
	 * Both requests show a progress dialog and are answered in onHttpSuccess. With no network they
	 * just show a hint.
	 */
	private void getGsensorData() {
		if (!Utils.isNetworkAvailable(this)) {
			closeProgressDailog();
			showHintDialog(R.string.network_err);
		} else {
			showProgressDialog();
			String jsonStr = JsonUtils.getGsensorDataString();
			JsonUtils.sendAsyncJsonHttp(this, jsonStr, this);
		}
	}
	private void clearGsensorData() {
		if (!Utils.isNetworkAvailable(this)) {
			closeProgressDailog();
			showHintDialog(R.string.network_err);
		} else {
			showProgressDialog();
			String jsonStr = JsonUtils.getClearGsensorDataString();
			JsonUtils.sendAsyncJsonHttp(this, jsonStr, this);
		}
	}
	@Override
	public void onHttpSuccess(int resultCode, String result) {
		super.onHttpSuccess(resultCode, result);
		// An empty or "error" reply is ignored, so the progress dialog stays open.
		if (TextUtils.isEmpty(result)
				|| result.equalsIgnoreCase("error")) {
			return;
		}
		Gson gson = new Gson();
		CommandRspDto commandRspDto = gson.fromJson(result,CommandRspDto.class);
		String cause = commandRspDto.getCause();
		String command = commandRspDto.getCommand();
		if (commandRspDto.getPeriod() != 0) {
			// A non-zero period is kept in JsonUtils.mJsonPeriod and used by every later poll
			// timer.
			JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
		}
		int status = JsonUtils.convertStatus(commandRspDto.getStatus());
		String content = null;
		int sendsms = commandRspDto.getSendsms();
		// Acknowledges the step request. Status 0 sets the poll request for the step data and arms
		// the timer. If sendsms is 1, the content is also sent by SMS to the watch number. Status
		// 2 re-arms the timer with the current poll request.
		if(command.equalsIgnoreCase("GSensorInfoRsp")){
			switch (status) {
			case 0:
				JsonUtils.mJsonContent = JsonUtils.getPollGsensorString();
				if (JsonUtils.mJsonPeriod!= 0) {
					setPollTimer(this,JsonUtils.mJsonPeriod);
				}
				content = commandRspDto.getContent();
				if(sendsms== 1){
					msgService.sendSMS(
							Utils.getCurrentBabyAddr(this,""), content,
							0);
				}
				break;
			case 1:
				closeProgressDailog();
				showHintDialog(getString(R.string.set_fail), cause);
				break;

			case 2:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this,JsonUtils.mJsonPeriod);
				}
				break;

			}
		}
		else if(command.equalsIgnoreCase("GetGSensorInfoRsp")){
			// Polled step data. Status 0 replaces stepList, caches it, reads the real graph width,
			// then posts message 29 so the redraw runs on the handler.
			switch (status) {
			case 0:
				closeProgressDailog();
				GSensorInfoRspDto rspDto = gson.fromJson(result, GSensorInfoRspDto.class);
				stepList = rspDto.getSteps();
				saveStepData(stepList);
				// For example, a width of 1080 spaces the points 154 apart.
				maxWidth = layout.getWidth();
				LogUtil.log(" maxw "+maxWidth);
				mBaseHandler.obtainMessage(100, "刷新成功").sendToTarget();
				mBaseHandler.obtainMessage(29).sendToTarget();
				
				break;
			case 1:
				closeProgressDailog();
				showHintDialog(getString(R.string.set_fail), cause);
				break;

			case 2:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this,JsonUtils.mJsonPeriod);
				}
				break;

			}
		}else if(command.equalsIgnoreCase("ClearGSensorInfoRsp")){
			// Acknowledges the clear request with the same status handling, but the poll request
			// is the clear-result query.
			switch (status) {
			case 0:
				JsonUtils.mJsonContent = JsonUtils.getPollClearGsensorDataString();
				if (JsonUtils.mJsonPeriod!= 0) {
					setPollTimer(this,JsonUtils.mJsonPeriod);
				}
				content = commandRspDto.getContent();
				if(sendsms== 1){
					msgService.sendSMS(
							Utils.getCurrentBabyAddr(this,""), content,
							0);
				}
				break;
			case 1:
				closeProgressDailog();
				showHintDialog(getString(R.string.set_fail), cause);
				break;

			case 2:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this,JsonUtils.mJsonPeriod);
				}
				break;

			}
		}else if(command.equalsIgnoreCase("GetClearGSensorInfoRsp")){
			switch (status) {
			case 0:
				closeProgressDailog();
				// Zeroing in place keeps the list length, so the graph keeps the same number of
				// points.
				for (int i = 0; i < stepList.size(); i++) {
					stepList.set(i, 0);
				}
				saveStepData(stepList);
				mBaseHandler.obtainMessage(100, "清除计步信息成功").sendToTarget();
				mBaseHandler.obtainMessage(29).sendToTarget();
				break;
			case 1:
				closeProgressDailog();
				showHintDialog(getString(R.string.set_fail), cause);
				break;

			case 2:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this,JsonUtils.mJsonPeriod);
				}
				break;

			}
		}
		else if (command.equals("SettingRsp")) {
			// Answer to the switch change. Status 0 starts polling for GetSettingRsp.
			switch (status) {
			case 0:
				sendsms = commandRspDto.getSendsms();
				startPollTimer();
				if(sendsms== 1){
					msgService.sendSMS(Utils.getCurrentBabyAddr(this,""), commandRspDto.getContent(), 0);
				}
				break;
			case 1:
				settingFailure(cause);
				break;
			}
		} else if (command.equals("GetSettingRsp")) {
			// Polled setting result: status 0 commits the change and status 1 reverts it.
			switch (status) {
			case 0:
				settingSuccess();
				break;
			case 1:
				settingFailure(cause);
				break;
			case 2:
				if (JsonUtils.mJsonPeriod != 0) {
					setPollTimer(this,JsonUtils.mJsonPeriod);
				}
				break;
			}

		}
	}

	private void startPollTimer() {
		JsonUtils.mJsonContent = JsonUtils.getPollSettingString();
		if (JsonUtils.mJsonPeriod!= 0) {
			setPollTimer(this,JsonUtils.mJsonPeriod);
		}
	}
	
	/**
	 * The isCommandStopped guard means a second finish from a poll answer or a broadcast does
	 * nothing.
	 */
	private void settingFinish() {
		if (!isCommandStopped()) {
			stopCommand();
			stopPollTimer();
			closeProgressDailog();
		}
	}

	@Override
	public void settingFailure(String cause) {
		// Reverts both the temp setting and the switch to the login configs value.
		getTempSettingData().setgSensor(getLoginData().getConfigs().getgSensor());
		bGsensor =  getLoginData().getConfigs().getgSensor() == 1 ? true:false;
		gSensor.setSwitchState(bGsensor);
		mBaseHandler.obtainMessage(HANDLER_REFRESH).sendToTarget();
		settingFinish();

	}
	@Override
	public void settingSuccess() {
		// Read before settingFinish stops the command, so only the first success of a command
		// (poll answer or push) shows the toast.
		boolean bStopped = isCommandStopped();
		settingFinish();
		// After this, a later cancel or failure reverts to the new value.
		getLoginData().getConfigs().setgSensor(getTempSettingData().getgSensor());
		if (!bStopped) {
			mBaseHandler.obtainMessage(100,
					getString(R.string.success)).sendToTarget();
		}
	}


	
	 /**
	  * Writes "<babyNum>step_size", "<babyNum>step_<i>" and "<babyNum>last_date" (today as
	  * yyyy-MM-dd). commit writes synchronously and returns whether it succeeded. getStepData
	  * reads only size entries, so higher indexes left from a longer list are never read.
	  */
	 public boolean saveStepData(List<Integer> stepList) {
			SharedPreferences sp = getSharedPreferences("pre", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			
			edit.putInt(babyNum+"step_size",stepList.size());
			for(int i= 0;i<stepList.size();i++){
				edit.putInt(babyNum+"step_"+i, stepList.get(i));
			}
			DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String date = sDateFormat.format(new Date());
			edit.putString(babyNum+"last_date",date);
			
			return edit.commit();
		}
	  /**
	   * Loads the cache only if it was saved on today's date; otherwise stepList is left as it
	   * was.
	   */
	  public void getStepData() {
			SharedPreferences sp = getSharedPreferences("pre", Context.MODE_PRIVATE);
			String date = sp.getString(babyNum+"last_date", null);
			DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String today = sDateFormat.format(new Date());
			if(today.equals(date)){
				stepList.clear();
				int size = sp.getInt(babyNum+"step_size", 0);
				for(int i= 0;i<size;i++){
					stepList.add(sp.getInt(babyNum+"step_"+i, 0));
				}
			}
		
	 }
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Delete clears the steps on the watch, refresh asks for them again, and the title area
		// closes the screen.
		switch (v.getId()) {
		case R.id.image_del:
			clearGsensorData();
			break;
		case R.id.image_refresh:
			getGsensorData();
			break;
		case R.id.title_layout:
			finish();
			break;
		}
	}

	/**
	 * A "clear_gsensor" broadcast does the same work as a successful GetClearGSensorInfoRsp and
	 * also stops the poll timer. A "setting" broadcast counts as a successful setting, and the
	 * isCommandStopped check in settingSuccess keeps the success toast to one.
	 */
	private class PushMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals("clear_gsensor")) {
				stopPollTimer();
				closeProgressDailog();
				for (int i = 0; i < stepList.size(); i++) {
					stepList.set(i, 0);
				}
				saveStepData(stepList);
				mBaseHandler.obtainMessage(100, "清除计步信息成功").sendToTarget();
				mBaseHandler.obtainMessage(29).sendToTarget();
			}else if (action != null && action.equals("setting")) {
				settingSuccess();
			}

		}

	}

}
