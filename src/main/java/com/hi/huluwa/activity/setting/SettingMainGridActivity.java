/*
 * Runs the settings hub, a grid of buttons where each one opens a sub-settings activity, and
 * guards the exit by comparing the edited temporary settings with the configs from login. When
 * sections differ, it lists them in a dialog and either drops the edits or sends them to the
 * server as one JSON request, whose answer comes back through settingSuccess, dealWithResult and
 * onHttpSuccess. Between onStart and onStop it binds SmsService for texts the server asks for and
 * listens for SMS send and delivery broadcasts. The progress dialog, the babyData change flags and
 * msgService are shared by the dialog callbacks, the receiver and the HTTP handlers.
 */
package com.hi.huluwa.activity.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseSettingUIActivity;
import com.hi.huluwa.activity.Map2Activity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.http.SmsService;
import com.hi.huluwa.model.CommandRspDto;
import com.hi.huluwa.model.GameRecordRspDto;
import com.hi.huluwa.model.LoginTerminalConfJson;
import com.hi.huluwa.model.NumberInfoJson;
import com.hi.huluwa.model.TerminalAutoAnswerCall;
import com.hi.huluwa.model.TerminalConfAlarm;
import com.hi.huluwa.model.TerminalConfCall;
import com.hi.huluwa.model.TerminalConfCustomSMS;
import com.hi.huluwa.model.TerminalConfSleep;
import com.hi.huluwa.sweetalert.SweetAlertDialog;
import com.hi.huluwa.utils.FunctionMask;
import com.hi.huluwa.utils.JsonUtils;
import com.hi.huluwa.utils.LogUtil;
import com.hi.huluwa.utils.StringUtil;

import java.util.List;

public class SettingMainGridActivity extends BaseSettingUIActivity {
    private Context mContext;
    private Intent serverIntent;
    /**
     * Non-null only while registered, because registerBroadcastReceivers sets it and
     * unregisterBroadcastReceivers clears it, so a double unregister is skipped.
     */
    SmsResultReceiver smsReceiver = null;
    /** 提示框 */
    private SweetAlertDialog dialog = null;
    private Dialog softUpdateDialog = null;

    /** 返回键关闭进度框 */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                closeProgressDailog();
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous listeners and receivers below can use the activity as their
        // Context.
        mContext = this;
        addToContainer(R.layout.setting_main_grid_activity2);
        setupViews();
        setTitleText("设置");
        // Loads the current device's data into babyData before any click or exit check reads it.
        Utils.setBabyData(SettingMainGridActivity.this);
        // The power-saving hint is only shown outside demo mode and only while the terminal
        // reports power saving.
        if (!BabyMainApplication.getInstance().isDemo()
        		&& Utils.isTerminalInSavePower(mContext)
        		) {
            showHintDialog(R.string.setting_shengdian);
        }
    }



    @Override
	protected void onStart() {
    	 Intent intent = new Intent(this, SmsService.class);
         // The binding is undone in onStop, so each visible period binds once. msgService stays
         // null until onServiceConnected runs.
         bindService(intent, conn, Context.BIND_AUTO_CREATE);
         // Registered before super.onStart, undone in onStop, and also removed early by the
         // receiver after an SMS failure.
         registerBroadcastReceivers();
         super.onStart();
	}



	/**
	 * Codes 1, 2, 4 to 6 and 9 to 12 carry a server or network error text in msg.obj, which must
	 * be non-null here, and close the progress dialog first, while 20 only shows its text and
	 * leaves the dialog open. Every code returns true after the base class has seen it.
	 */
	@Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12: {
                //服务器或网络返回的错误信息
                closeProgressDailog();
                String server_error = msg.obj.toString();
                showHintDialog(server_error);
            }
            break;

            case 20:
                showHintDialog(msg.obj.toString());
                break;
            default:
                break;
        }
        return true;
    }

    /** 初始化视图 */
    private void setupViews() {
        // 监护号码
        findViewById(R.id.btn_jianhu).setOnClickListener(this);
        findViewById(R.id.btn_baimingdan).setOnClickListener(this);
        findViewById(R.id.btn_xiumian).setOnClickListener(this);
        findViewById(R.id.btn_huanxing).setOnClickListener(this);
        findViewById(R.id.btn_naozhong).setOnClickListener(this);
        findViewById(R.id.btn_mima).setOnClickListener(this);
        findViewById(R.id.btn_sos).setOnClickListener(this);
        findViewById(R.id.btn_mqtt).setOnClickListener(this);
        findViewById(R.id.btn_options).setOnClickListener(this);
        // 游戏
        Button btnGame = (Button) findViewById(R.id.btn_game);
        // Without game support the button stays in the grid to keep the layout, but it has no
        // listener, no text and no drawables, so clicks on it do nothing.
        if(FunctionMask.isSupportGame(mContext)){
            btnGame.setVisibility(View.VISIBLE);
            btnGame.setOnClickListener(this);
        }else{
            btnGame.setBackgroundResource(getResources().getColor(android.R.color.transparent));
            btnGame.setText("");
            btnGame.setCompoundDrawables(null, null, null, null);
        }

        if(!"V1".equals(babyData.getVersion()) && "G1".equals(babyData.getVersion())){
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // In demo mode every button except btn_jianhu is ignored, after super.onClick has already
        // run.
        if (BabyMainApplication.getInstance().isDemo()) {
        	
        	if(id != R.id.btn_jianhu) {
        		return;
        	}
        }
        
        Class activityClass  = null;
        switch (id) {
            case R.id.btn_jianhu:
                activityClass = SettingAnJianHaoMaActivity.class;
                break;
            case R.id.btn_baimingdan:
                activityClass = SettingWhiteList.class;
                break;
            case R.id.btn_huanxing:
                activityClass = TempSettingRestTime.class;
                break;
            case R.id.btn_xiumian:
                activityClass = SettingRestTime.class;
                break;
            case R.id.btn_naozhong:
                activityClass = SettingAlarm.class;
                break;
            case R.id.btn_mima:
                activityClass = ModifyPasswordActivity.class;
                break;
            case R.id.btn_sos:
                activityClass = SettingSOSNumber.class;
                break;
            case R.id.btn_mqtt:
                activityClass = SettingMqtt.class;
                break;
            case R.id.btn_options:
                activityClass = SettingOptions.class;
                break;
            case R.id.btn_game:
                activityClass = SettingGameActivity.class;
                break;
            default:
                break;
        }

        // Ids with no matching case leave activityClass null, and nothing is started.
        if (activityClass != null) {
            startActivity(new Intent(SettingMainGridActivity.this, activityClass));
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

    }

    /**
     * Exit routine: demo mode leaves at once for the map without syncing. A missing login turns
     * push off and asks for a new login. Otherwise each settings section is compared with the
     * login configs to decide between closing quietly and asking whether to sync.
     */
    public void showAlertDialog(){
        if(dialog != null)  {
            if (dialog.isShowing() && !isFinishing()){
                dialog.dismiss();
            }
        }

        if (BabyMainApplication.getInstance().isDemo()) {
            /**
             * 如果在演示界面，则直接退出,不同步信息到服务器了
             */
            finish();
            startActivity(new Intent(mContext, Map2Activity.class));
        }else{
            // The isDemo test is always true on this branch, so only a null login decides it.
            if (getLoginData() == null && !BabyMainApplication.getInstance().isDemo()) {
                Utils.setPush(false);
                showExitHintDialog(this.getResources().getString(R.string.relogin_hint));
            }else {
                LoginTerminalConfJson configs = getLoginData().getConfigs();

                List<NumberInfoJson> familys = configs.getFamilyInfo();
                configs.getReports();
                List<TerminalConfSleep> sleeps = configs.getSleeps();
                String sosNumber = configs.getSosnumber();
                int gSensorAnswer = configs.getgSensorAnswerCall();
                TerminalAutoAnswerCall autoAnswer = configs.getAutoAnswer();

                int gSensor = configs.getgSensor();
                TerminalConfCall allowcalls = configs.getAllowcalls();
                List<TerminalConfAlarm> alarms = configs.getAlarms();
                TerminalConfCustomSMS customsms = configs.getCustomsms();
                StringBuilder sb = new StringBuilder();
                StringBuilder msgBuilder = new StringBuilder();
                // Each differing section appends its label and a comma, so if only sleep times and
                // alarms differ msgBuilder holds "<sleep_time>,<alarm_set>," with the trailing
                // comma kept in the message.
                if (!getTempSettingData().getFamilyInfo().equals(familys)) {
                    msgBuilder.append(getString(R.string.keyguard)).append(",");
                    // Compares only the first family number, which assumes both lists have at
                    // least one entry; a change there marks the master number as changed for
                    // dealWithResult.
                    if(!getTempSettingData().getFamilyInfo().get(0).getNumber().equals(familys.get(0).getNumber())){
                        babyData.setMasterChange(true);
                    }
                }

                if (!StringUtil.equalsList(getTempSettingData().getSleeps(), sleeps)) {
                    msgBuilder.append(getString(R.string.sleep_time)).append(",");

                }
                if (!StringUtil.equals(getTempSettingData().getSosnumber(), sosNumber)) {
                    msgBuilder.append(getString(R.string.sos_set)).append(",");
                }

                // The G-sensor and answer-option sections are only compared when the device's
                // function mask supports them, so unsupported settings never trigger the prompt.
                if(FunctionMask.isSupportGsensor(this)){
                    if(getTempSettingData().getgSensor() != gSensor){
                        msgBuilder.append(getString(R.string.gsensor)).append(",");
                    }
                }
                if(FunctionMask.isSupportAnswerOption(this)){
                    if (getTempSettingData().getgSensorAnswerCall() != gSensorAnswer
                            || !StringUtil.equals(getTempSettingData().getAutoAnswer(), autoAnswer)) {
                        msgBuilder.append(getString(R.string.answer_option)).append(",");
                    }
                }
                // The call whitelist counts as changed when either its type or its allow list
                // differs.
                if(getTempSettingData().getAllowcalls().getType() != allowcalls.getType() ||
                        !StringUtil.equalsList(getTempSettingData().getAllowcalls().getAllowInfo(), allowcalls.getAllowInfo())){
                    msgBuilder.append(getString(R.string.incall_white)).append(",");
                }
                if (!StringUtil.equalsList(getTempSettingData().getAlarms(), alarms)) {
                    msgBuilder.append(getString(R.string.alarm_set)).append(",");

                }

                // Other custom SMS fields can make the objects differ without adding a label,
                // since only energysaving, lowpower and poweronoff are named, and then msgBuilder
                // may stay empty.
                if (!StringUtil.equals(getTempSettingData().getCustomsms(), customsms) ) {
                    if(getTempSettingData().getCustomsms().getEnergysaving() != customsms.getEnergysaving()){
                        msgBuilder.append(getString(R.string.setting_save_power)).append(",");
                    }

                    if(getTempSettingData().getCustomsms().getLowpower() != customsms.getLowpower()
                            || getTempSettingData().getCustomsms().getPoweronoff() != customsms.getPoweronoff()){
                        msgBuilder.append(getString(R.string.sms_alarm)).append(",");
                    }
                }

                // No label means nothing to sync, so the activity closes without a dialog.
                if (TextUtils.isEmpty(msgBuilder.toString())) {
                    finish();
                } else {


                    // The changed-section list is wrapped between the save_before_exit and
                    // save_before_exit_end strings to form the question.
                    sb.append(getString(R.string.save_before_exit));
                    sb.append(msgBuilder.toString());
                    sb.append(getString(R.string.save_before_exit_end));
                    new SweetAlertDialog(mContext)
                            .setTitleText("提示")
                            .setContentText(sb.toString())
                            .setCancelText("取消")
                            .setConfirmText("同步!")
                            .showCancelButton(true)
                            //取消按钮 即退出
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    dialog = sweetAlertDialog;
                                    // The three change flags are cleared so that discarded edits
                                    // do not carry over to the next session.
                                    if(babyData.isbChangeShengdian()){
                                        babyData.setbChangeShengdian(false);
                                    }
                                    if(babyData.isbChangeAlarmSms()){
                                        babyData.setbChangeAlarmSms(false);
                                    }
                                    if(babyData.isMasterChanged()){
                                        babyData.setMasterChange(false);
                                    }
                                    // the edits go: the temp settings become a fresh copy of the login configs
                                    BabyMainApplication.getInstance().setLoginData(getLoginData());
                                    finish();
                                    dialog.dismiss();
                                }
                            })
                            //确定按钮 同步设置到服务器
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    dialog = sweetAlertDialog;
                                    // The dialog is dismissed and kept in the dialog field.
                                    // Without network the activity stays open for another try.
                                    dialog.dismiss();
                                    if (!Utils.isNetworkAvailable(mContext)) {
                                        Toast.makeText(mContext,
                                                R.string.network_err, Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        // Order matters here: the progress dialog and command
                                        // state start before the request, and the answer arrives
                                        // on this activity as the callback through settingSuccess
                                        // or onHttpSuccess.
                                        showProgressDialog();
                                        startCommand();
                                        String jsonString = JsonUtils
                                                .getSettingString(mContext);
                                        JsonUtils.sendAsyncJsonHttp(mContext,jsonString, SettingMainGridActivity.this);
                                    }
                                }



                            })
                            .show();
                }
            }
        }
    }


    /**
     * super.onStop runs first; the three teardown steps share one try block, so an exception from
     * one skips the rest and is then ignored, for example unbindService throwing when no binding
     * exists.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            closeProgressDailog();
            unregisterBroadcastReceivers();
            unbindService(conn);
        } catch (Exception e) {

        }
    }

    /**
     * onServiceConnected sets msgService, while onServiceDisconnected leaves the old reference in
     * place.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            msgService = ((SmsService.MsgBinder) service).getService();
        }
    };

    /**
     * Null until the SmsService binding from onStart connects; onHttpSuccess uses it to send the
     * text a response asks for.
     */
    protected SmsService msgService;


    /**
     * A new receiver is created each time, so onStart after an earlier failure-driven unregister
     * listens again.
     */
    private void registerBroadcastReceivers() {
        /**
         * 广播messages
         */
        smsReceiver = new SmsResultReceiver();
        IntentFilter filter = new IntentFilter();
        // These two action strings are matched exactly in SmsResultReceiver.onReceive to tell send
        // results from delivery reports.
        filter.addAction("lab.sodino.sms.send");
        filter.addAction("lab.sodino.sms.delivery");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(smsReceiver, filter);
    }

    private void unregisterBroadcastReceivers() {
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    /**
     * For both send and delivery results, RESULT_OK is only logged, the four SmsManager error
     * codes close the progress dialog, stop listening and show the SMS failure hint, and any other
     * code is ignored.
     */
    private class SmsResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            int resultCode = getResultCode();
            if (actionName.equals("lab.sodino.sms.send")) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        LogUtil.log("Baby", "BaseListUIActivity ACTION_SMS_SEND RESULT_OK ");
                        // 发送成功
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        // 发送失败
                        LogUtil.log("Baby", "onReceive ACTION_SMS_SEND ERROR");
                        closeProgressDailog();
                        // Unregistering here means later SMS results are not received until
                        // onStart registers a new receiver.
                        unregisterBroadcastReceivers();
                        showHintDialog(R.string.sms_send_fail);
                        break;
                    default:
                        break;
                }

            }else if (actionName.equals("lab.sodino.sms.delivery")) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        LogUtil.log("Baby", "ACTION_SMS_DELIVERY RESULT_OK ");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        LogUtil.log("Baby", "ACTION_SMS_DELIVERY ERROR ");
                        closeProgressDailog();
                        unregisterBroadcastReceivers();
                        showHintDialog(R.string.sms_send_fail);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A synced hub reports success itself through dealWithResult, so the base's toast is skipped
     * by stopping the command first.
     */
    @Override
    public void settingSuccess() {
        stopCommand();
        super.settingSuccess();
        dealWithResult("SUCCESS");
    }

    /**
     * Sorts by substring: text containing SUCCESS is checked first, then the exact string ERROR,
     * then text containing FAIL. A FAIL result must look like "FAIL:text", for example
     * "FAIL:timeout" shows "timeout", because the part after the first colon is shown.
     */
    private void dealWithResult(String result){
    	if (result.contains("SUCCESS")) {
            closeProgressDailog();
            // Reloads babyData so that the flags cleared below belong to the freshly loaded data.
            Utils.setBabyData(SettingMainGridActivity.this);
            if(babyData.isbChangeShengdian()){
                babyData.setbChangeShengdian(false);
            }
            if(babyData.isbChangeAlarmSms()){
                babyData.setbChangeAlarmSms(false);
            }
            // A changed master number replaces the success message and finish with an exit hint,
            // so the user is led to log in again.
            if(babyData.isMasterChanged()){
                babyData.setMasterChange(false);
                showExitHintDialog(getString(R.string.master_changed));
            }else{
            // Code 100 falls to the default case of this class's handleMessage, so only the base
            // handler acts on the success text.
            mBaseHandler.obtainMessage(100, getString(R.string.set_cmd_success))
            .sendToTarget();
            finish();
            }
        } else if ("ERROR".equals(result)) {
            closeProgressDailog();
            showHintDialog(R.string.setting_success_data_error);
        } else if (result.contains("FAIL")) {
            closeProgressDailog();
            String[] resultArray = result.split(":");
            showHintDialog(resultArray[1]);
        }
    }


    @Override
    public void onHttpSuccess(int statusCode, String response) {
        super.onHttpSuccess(statusCode, response);
        // Empty bodies and the literal "error" are left to super.onHttpSuccess, which has already
        // run, and are not parsed here.
        if(TextUtils.isEmpty(response) || response.equalsIgnoreCase("error")){
            return;
        }
        Gson gson = new Gson();
        CommandRspDto commandRspDto =gson.fromJson(response,CommandRspDto.class);
        String cause = commandRspDto.getCause();
        //收到的Cmd
        String command = commandRspDto.getCommand();
        int period=commandRspDto.getPeriod();
        // A non-zero period is stored globally in JsonUtils.mJsonPeriod and later reused as the
        // poll interval when GetGameRecordRsp reports status 2.
        if(period!=0){
            JsonUtils.mJsonPeriod=period;
        }
        //Rsp的错误码
        int status = JsonUtils.convertStatus(commandRspDto.getStatus());
        //服务器端返回,表示是否需要发送短信，0 不需要, 1 需要
        int sendsms = commandRspDto.getSendsms();

        // The response must carry a command, because a null command would fail this equals call
        // before any branch is chosen.
        if (command.equals("GameRecordRsp")){
            switch (status){
                // On success the progress dialog is left open; only status 1 closes it and reports
                // the cause through settingFailure.
                case 0: {
                    //成功

                    if (sendsms == 1) {
                        // Sends to the current device's number and relies on the SmsService
                        // binding from onStart having connected.
                        msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""),
                                commandRspDto.getContent(), 0);
                    }
                }
                break;

                case 1:
                    closeProgressDailog();
                    settingFailure(cause);
                    break;
                default:
                    break;
            }
        }else if (command.equals("GetGameRecordRsp")){
            switch (status){
                // Status 0 is final: the dialog and poll timer stop, the same response is parsed a
                // second time as GameRecordRspDto for its rankings, and the game screen opens.
                case 0:
                    //关闭progress
                    closeProgressDailog();
                    stopPollTimer();
                    //成功
                    GameRecordRspDto gamesDto = gson.fromJson(response,GameRecordRspDto.class);
                    //获取排行榜
                    Utils.gameRankings = gamesDto.getGameRankings();

                    if (gamesDto.getGameRankings().size() != 0){
                    }

                    if (sendsms == 1) {
                        msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""),
                                commandRspDto.getContent(), 0);
                    }


                    //跳转到游戏界面
                    Intent intent = new Intent(SettingMainGridActivity.this, SettingGameActivity.class);
                    startActivity(intent);
            		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case 1:
                    //关闭progress
                    stopPollTimer();
                    closeProgressDailog();
                    showHintDialog(commandRspDto.getCause());
                    break;
                // Status 2 means pending, so polling is scheduled again with the stored period,
                // for example every 5 after a response that carried period 5; with no stored
                // period no new timer is set.
                case 2:
                    if (JsonUtils.mJsonPeriod!=0){
                        setPollTimer(SettingMainGridActivity.this, JsonUtils.mJsonPeriod);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
