/*
 * Background service that watches connectivity changes and, once wifi or mobile data is connected,
 * brings up push delivery over MQTT. onCreate registers a receiver for connectivity broadcasts,
 * and onReceive either starts an HTTP chain through sendUUID when push is not set yet, or goes
 * straight to connectMqttServer. HTTP replies arrive in onHttpSuccess: a GetMqttParameterRsp
 * stores the UUID and broker address and sends a push command, and a SetPushRsp either connects to
 * the broker or retries the push command. A connected client is subscribed through message 25 on
 * mHandler, and later steps reuse the context that the receiver saved in mContext.
 */
package com.hi.huluwa.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.huluwa.R;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.asyncHttp.AsyncHttpHelperInterface;
import com.hi.huluwa.http.MqttActionListener;
import com.hi.huluwa.http.MqttCallbackHandler;
import com.hi.huluwa.model.BabyData;
import com.hi.huluwa.model.CommandRspDto;
import com.hi.huluwa.model.MqttRspDto;
import com.hi.huluwa.utils.JsonUtils;
import com.hi.huluwa.utils.LogUtil;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.android.service.MqttAndroidClient;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class NetworkMonitor extends Service implements AsyncHttpHelperInterface {

	/**
	 * Created in the constructor, registered in onCreate and set to null after unregistering in
	 * onDestroy, so a repeated onDestroy does not unregister it twice.
	 */
	private NetworkStateReceiver mNetworkStateReceiver;
	/**
	 * Context of the last connectivity broadcast. setPushCommand and the SetPushRsp branch use it,
	 * so they depend on onReceive having set it first, which holds because the HTTP chain starts
	 * from there.
	 */
	private Context mContext;
	private Timer timer = new Timer();
	private boolean bFirstStartNetwork = false;
	/**
	 * Counts push commands sent since the last MQTT parameter reply. It is reset to 0 there,
	 * raised by each setPushCommand, and checked when a SetPushRsp reports status 1.
	 */
	private int retryTimes = 0;
	
	private TimerTask timerTaskSubscribe;
	public NetworkMonitor() {
		mNetworkStateReceiver = new NetworkStateReceiver();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service works only when started.
		return null;
	}

	public void onCreate() {
		super.onCreate();
		// Filtering on CONNECTIVITY_ACTION makes the receiver run on each network change, and that
		// is what drives the whole connect sequence.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, filter);
		bFirstStartNetwork = true;
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer ends its thread, and a cancelled Timer cannot be given new tasks.
		timer.cancel();
		if (mNetworkStateReceiver != null) {
			LogUtil.log("network unregisterReceiver");
			unregisterReceiver(mNetworkStateReceiver);
			mNetworkStateReceiver = null;
		}
	}
	
	
	private class NetworkStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Stays false unless the wifi or the mobile network reports CONNECTED; either one
			// alone is enough.
			boolean success = false;
			
			mContext = context;
			
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				
				// A phone without wifi or a mobile radio has no NetworkInfo of that type.
				NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifi != null && NetworkInfo.State.CONNECTED == wifi.getState()) {
					success = true;
				}
				NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (gprs != null && NetworkInfo.State.CONNECTED == gprs.getState()) {
					success = true;
				}
				
				if (!success) {
					LogUtil.log("network disconnected");
					// The toast and the reset of the shared channel and user ids happen only while
					// one of this app's activities is on top; otherwise a disconnect is only
					// logged.
					if (isRunningForeground()) {
						Toast.makeText(context,"您的网络连接已中断",Toast.LENGTH_LONG).show();
						
						BabyData babyData = BabyMainApplication.getInstance().getBabyData();
						babyData.setChannelId(null);
						babyData.setUserId(null);
						
					}
				}
				else {
					// Without push set, sendUUID asks the server for MQTT parameters and the reply
					// drives the rest; with push set, the broker is contacted directly.
					boolean bSetPush = Utils.hasSetPush(context);
					
					if (bSetPush == false)
					{
						sendUUID();
					}
					else
					{
						connectMqttServer(context);
					}
					
				}

			} catch (Exception e) {
				
			}
		}
		
	}
	
	/**
	 * Asks for the single most recent task and returns the class name of its top activity, or null
	 * when the task list is null.
	 */
	public String getTopActivityName(Context context) {
		String topActivityName = null;
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
		if (runningTaskInfos != null) {
			ComponentName cn = runningTaskInfos.get(0).topActivity;
			topActivityName = cn.getClassName();
		}				
		return topActivityName;
	}
	
	public String getPackageName(Context context) {
		return context.getPackageName();
	}
	
	/**
	 * True when the top activity's class name starts with this app's package name. For example,
	 * package a.b with top activity a.b.ui.Main gives true, while another app's activity gives
	 * false.
	 */
	public boolean isRunningForeground() {
		String packageName = getPackageName(NetworkMonitor.this);
		String topActivityClassName = getTopActivityName(NetworkMonitor.this);
		if (packageName != null && topActivityClassName != null && topActivityClassName.startsWith(packageName)) {
			return true;
		}
		else {
			return false;
		}
		
	}
	
	/**
	 * Connects the shared MQTT client, creating it first if needed. When the client is already
	 * connected it skips the connect and posts message 25, so doSubscribe runs on mHandler.
	 */
	private void connectMqttServer(Context context) {
		// Network availability is checked with mContext, not the context argument, so mContext
		// must already be set.
		if (!Utils.isNetworkAvailable(mContext)) {
			Toast.makeText(mContext, R.string.network_err, Toast.LENGTH_SHORT).show();
		}	
		else {
			final String clientId = JsonUtils.getClientId(context);
			// The client is created once and kept in BabyMainApplication.client, so its broker
			// address is the one stored when it was first built. An address saved later by
			// onHttpSuccess does not change an existing client.
			if (BabyMainApplication.client == null) {
				BabyMainApplication.client = new MqttAndroidClient(context, Utils.getMqttAddress(context), clientId);
			}		
			
			if (BabyMainApplication.client.isConnected()) {
				LogUtil.log("network already connected");
				// 25: subscribe message handled by mHandler
				mHandler.obtainMessage(25).sendToTarget();
			}
			else {
				MqttActionListener iMqttActionListener = new MqttActionListener(context, mHandler, MqttActionListener.Action.CONNECT, clientId, null);
				MqttConnectOptions conOpt = new MqttConnectOptions();
				// A clean session makes the broker drop earlier subscriptions on connect, so the
				// topic has to be subscribed again after each connection.
				conOpt.setCleanSession(true);
				conOpt.setUserName("MQTT_USERNAME");
				conOpt.setPassword("MQTT_PASSWORD".toCharArray());
				// Keep-alive and connection timeout are both 60 seconds.
				conOpt.setKeepAliveInterval(60);
				conOpt.setConnectionTimeout(60);
				conOpt.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
				BabyMainApplication.client.setCallback(new MqttCallbackHandler(context));
				LogUtil.log("network connectMqttServer");
				try {
					// connect is asynchronous and its outcome goes to iMqttActionListener, which
					// holds mHandler; an immediate MqttException is only logged.
					BabyMainApplication.client.connect(conOpt, null, iMqttActionListener);
				} catch (MqttException e) {
					LogUtil.log(e);
				}
			}		
		}
		
	}
	
	/**
	 * Sends the UUID request with localUuid 1 when a saved UUID exists and 0 when it is empty or
	 * missing. The reply comes back to onHttpSuccess because this service is passed as the
	 * callback.
	 */
	public void sendUUID() {
		int localUuid = 0;
		String strUuid = JsonUtils.getSavedUuid(this);
		if(!TextUtils.isEmpty(strUuid))
		{
			localUuid = 1;
		}
		String jsonString = JsonUtils.getUuidString(this, strUuid, localUuid);
		JsonUtils.sendAsyncJsonHttp(this, jsonString, this);
		
	}
	
	
	private void setPushCommand()
	{
		// Incremented before sending, so the first command after a parameter reply makes it 1.
		retryTimes++;
		// The client id is recorded as the last topic, and it matches the topic doSubscribe later
		// subscribes to.
		Utils.setLastTopic(JsonUtils.getClientId(mContext));
		String jsonString = JsonUtils.getPushString(mContext,"","");
		JsonUtils.sendAsyncJsonHttp(mContext, jsonString, this);
	}

	
	
	/**
	 * Subscribes the shared client to the topic named by the client id, at QoS 0, and expects
	 * BabyMainApplication.client to have been created by connectMqttServer. An immediate
	 * MqttException posts message 26, which is only logged.
	 */
	private void doSubscribe() {
		if (!Utils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
		}
		else {
			try {
				String sub = JsonUtils.getClientId(mContext);
				String clientId = JsonUtils.getClientId(this);
				Utils.getLastTopic();
				LogUtil.log("network doSubscribe");
				MqttActionListener iMqttActionListener = new MqttActionListener(this, mHandler, MqttActionListener.Action.SUBSCRIBE, clientId, sub);
				BabyMainApplication.client.subscribe(sub, 0, null, iMqttActionListener);
			}
			catch (MqttException e) {
				LogUtil.log(e);
				// 26: subscribe failure message handled by mHandler
				mHandler.obtainMessage(26).sendToTarget();
			}
		
		}
	}
	
	/**
	 * Created when the service is constructed, so it handles messages on that thread's looper.
	 * Message 25 subscribes, and message 26 ends with a log line and no retry.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 25:
				doSubscribe();
				break;
			case 26:
				LogUtil.log("MQTT_SUBSCRIBE_FAILURE：NO RETRY");
				break;				
			default:
				break;		
			}
		}
	
	
	};

	
	@Override
	public void onHttpStart() {

		
	}

	
	@Override
	public void onHttpFinish() {
		
	}

	
	/**
	 * HTTP failures are ignored, so a failed parameter or push request is not retried here; only a
	 * SetPushRsp with status 1 triggers a retry.
	 */
	@Override
	public void onHttpFailure(String mothodName, String errorInfo) {
		
	}

	
	/**
	 * The body is parsed twice: first as CommandRspDto to read the command name, then, for
	 * GetMqttParameterRsp, as MqttRspDto to get the full fields.
	 */
	@Override
	public void onHttpSuccess(int icount, String resultInfo) {
		Gson gson = new Gson(); 

		CommandRspDto rspDto = gson.fromJson(resultInfo, CommandRspDto.class); 
		String cmd = rspDto.getCommand(); 

		if(cmd.equals("GetMqttParameterRsp"))
		{	
			MqttRspDto mqttRspDto = gson.fromJson(resultInfo, MqttRspDto.class); 
			
			int period = mqttRspDto.getPeriod();
			// A period of 0 leaves the current JsonUtils.mJsonPeriod in place.
			if(period != 0)
			{
				JsonUtils.mJsonPeriod = period;
			}	
	
			// Only a converted status of 0 counts as success; any other value is ignored.
			int status = JsonUtils.convertStatus(mqttRspDto.getStatus());
			switch(status)
			{
			case 0:
				{
					// commit writes the UUID to the private pre preferences synchronously, before
					// the broker address is stored.
					SharedPreferences settings = getSharedPreferences("pre", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("uuid", mqttRspDto.getUUID());
					editor.commit();
				}
				
				String mqttAddress = "tcp://" + mqttRspDto.getIp() + ":" + mqttRspDto.getPort();
				Log.v("Baby", "mqttAddress " + mqttAddress);
				Utils.setMqttAddress(this, mqttAddress);
				
				// Resetting here gives each new parameter reply a fresh retry budget.
				retryTimes = 0;
				
				setPushCommand();
				break;
			default:
				break;
			}
		}
		else if(cmd.equals("SetPushRsp"))
		{	
			int status = JsonUtils.convertStatus(rspDto.getStatus());
			switch(status)
			{
			case 0:
				LogUtil.log("Baby", "push set ok");
				// Push is marked as set and the broker connection is started with mContext.
				Utils.setPush(true);
				connectMqttServer(mContext);
				break;
			case 1:
				// Status 1 retries while retryTimes is 3 or less. After a reset the commands raise
				// it to 1, 2, 3 and 4, and the reply at 4 stops with push marked unset, so at most
				// four commands are sent per parameter reply.
				if (retryTimes >3)
				{
					Utils.setPush(false);
				}
				else
				{
					setPushCommand();
				}
				break;
			default:
				break;
			}
		}
		
	}

	
	/**
	 * File replies are not expected by this service and are ignored.
	 */
	@Override
	public void onHttpSuccess(int icount, File file) {

		
	}
}
