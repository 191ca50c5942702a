/*
 * Shows the step-counting game result for the current watch: a star rating, a score and a ranking.
 * On open it draws whatever rankings are cached in Utils.gameRankings, then, if logged in and
 * online, sends a game-record request. The server first answers GameRecordRsp, which starts a poll
 * for GetGameRecordRsp. The poll repeats with the server period while the status is pending. Once
 * the data arrives polling stops, the cache is replaced and message 29 redraws the views.
 */
package com.hi.huluwa.activity.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.model.CommandRspDto;
import com.hi.huluwa.model.GameRankingDto;
import com.hi.huluwa.model.GameRecordRspDto;
import com.hi.huluwa.model.RequestLoginUserInfoJson;
import com.hi.huluwa.utils.JsonUtils;

import java.util.List;

/**
 * 
 * ClassName:SettingGame1Activity
 * Description: 记步 
 */
public class SettingGame1Activity extends BaseUIActivity{	
	private RatingBar ratingBar;
	private TextView tvSun,tvBest;
	private Context mContext;
	/**
	 * Value from the login data, passed into each poll request built by startPollTimer; null when
	 * there is no login data.
	 */
	private String gMask;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		gMask = getLoginData() == null ? null : BabyMainApplication.getInstance().getLoginData().getGmask();
		addToMainContainer(R.layout.setting_game1_activity);
		setTitle();
		showButtons(false, false);
		tvSun = (TextView)findViewById(R.id.tv_sun);
		tvBest = (TextView)findViewById(R.id.tv_best);
		ratingBar = (RatingBar)findViewById(R.id.ratingbar);
		// Draws the cached rankings at once, so the screen is not blank while the request runs.
		setupViews();
		// Without login data only the relogin hint of setTitle is shown, and no request is made.
		if (getLoginData() == null) {
			return;
		}
		if (!Utils.isNetworkAvailable(mContext)) {
			Toast.makeText(mContext, R.string.network_err, Toast.LENGTH_SHORT).show();
			return;
		}
		showProgressDialog();
		String jsonStr = JsonUtils.getGameRecordString(mContext);
		JsonUtils.sendAsyncJsonHttp(mContext,jsonStr, this);
	}
	
	/**
	 * With no login data, push is turned off and the user is asked to log in again.
	 */
	public void setTitle(){
		String nickName = null;
		
		if (getLoginData() == null) {
			Utils.setPush(false);
			showExitHintDialog(getString(R.string.relogin_hint));
		} else {
			List<RequestLoginUserInfoJson> terminals = getLoginData().getTerminals();
			// The current watch's entry gives the nickname. The current device address is used if
			// none gives one.
			for (RequestLoginUserInfoJson req : terminals) {
				if ("terminal".equals(req.getDescription())
						&& Utils.getCurrentBabyAddr(this, "").equals(req.getPhonenum()))
					nickName = req.getNickName();
			}

			if (TextUtils.isEmpty(nickName)) {
				nickName = Utils.getCurrentBabyAddr(this, "");
			}
		
			if (!TextUtils.isEmpty(nickName)) {
				// The title shows the nickname found, or the device address, in parentheses after
				// the fixed text.
				setTitle("运动小达人(" + nickName + ")");
			}
		}
	}
	
	/**
	 * Uses only the first ranking entry; a null or empty cache makes get(0) throw, and then all
	 * three views show 0.
	 */
	private void setupViews() {
		List<GameRankingDto> ranking = Utils.gameRankings;
		GameRankingDto gameRanking;
		try{
		  gameRanking = ranking.get(0);
		}
		catch (Exception e) {
			ratingBar.setRating(0);
			tvSun.setText("0");
			tvBest.setText("0");
			return;
		}
		// getScore sets the stars, getMscore fills tvSun and getMranking fills tvBest.
		ratingBar.setRating(gameRanking.getScore());
		tvSun.setText(String.valueOf(gameRanking.getMscore()));
		tvBest.setText(String.valueOf(gameRanking.getMranking()));
	}

	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
				closeProgressDailog();
			}
			return false;
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Exceptions from closing the dialog during stop are swallowed so onStop always
			// completes.
			closeProgressDailog();
		} catch (Exception e) {
		}
	}

	
	@Override
	public void onHttpSuccess(int statusCode, String response) {		//处理返回
		super.onHttpSuccess(statusCode, response);
		// An empty reply or the literal "error" is ignored, leaving any progress dialog and poll
		// timer as they are.
		if (TextUtils.isEmpty(response)||response.equalsIgnoreCase("error")) {
			return;
		}
		int sendSms;
		Gson gson = new Gson();		
		CommandRspDto commandRspDto = gson.fromJson(response,CommandRspDto.class);
		String cause = commandRspDto.getCause();
		String command = commandRspDto.getCommand();
		if(commandRspDto.getPeriod()!=0 ) {
			// A non-zero period from any reply is kept in the static JsonUtils.mJsonPeriod, which
			// later decides whether and how often to poll.
			JsonUtils.mJsonPeriod =commandRspDto.getPeriod();
		}
		int status = JsonUtils.convertStatus(commandRspDto.getStatus());
		sendSms = commandRspDto.getSendsms();
		System.out.println("onHttpSuccess:result="+response);
		if (command.equals("GameRecordRsp")) {
			switch (status) {
			case 0: {
				startPollTimer();
				// When the server sets sendsms to 1, its content is also sent by SMS to the
				// current watch number.
				if (sendSms == 1) {
					msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""), commandRspDto.getContent(), 0);
				}
			} break;
			case 1:{//失败
				closeProgressDailog();
				settingFailure(cause);
			} break;
			}
		}
		if (command.equals("GetGameRecordRsp")) {

			switch (status) {
			case 0:{ //成功
				stopPollTimer();
				closeProgressDailog();		
				GameRecordRspDto gamesRspDto = gson.fromJson(response,GameRecordRspDto.class);
				// The global cache is replaced even when empty, but the redraw is posted only when
				// there is at least one ranking.
				Utils.gameRankings = gamesRspDto.getGameRankings();
				if(gamesRspDto.getGameRankings().size() != 0){
				   mBaseHandler.obtainMessage(29,response).sendToTarget();
				}
				if (sendSms == 1) {
					msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""), commandRspDto.getContent(), 0);
				}
			}break;
			case 1:{ //失败
				closeProgressDailog();
				stopPollTimer();
				showHintDialog(commandRspDto.getCause());
			}break;
			// Status 2 means the record is not ready yet, and the poll is rescheduled with the
			// stored period when there is one.
			case 2:{
				if(JsonUtils.mJsonPeriod != 0 ){
					setPollTimer(SettingGame1Activity.this, JsonUtils.mJsonPeriod);
				}
			}break;
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 29) {
			setupViews();
		}
		// Returns true without calling super, so this screen consumes every message it receives.
		return true;
	}

	/**
	 * Sets the poll request content, then starts the timer only if a period is known. The first
	 * poll always uses 1, not the server value: with mJsonPeriod = 10, the first poll is set with
	 * 1 and later status-2 replies reset it to 10.
	 */
	private void startPollTimer() {
		int period = 1;
		JsonUtils.mJsonContent = JsonUtils.getPollGetGameRecordString(gMask);		
		if (JsonUtils.mJsonPeriod != 0) {
			setPollTimer(SettingGame1Activity.this, period);
		}
	}
	
}
