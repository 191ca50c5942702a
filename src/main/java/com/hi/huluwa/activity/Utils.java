/*
 * Static helpers shared by the screens. The getters and setters go through one private preferences
 * file, and each setter uses commit, so the value is on disk before it returns. The watch checks
 * read the application's temp settings, so they answer for the settings being edited, and give
 * false or null while none are held. gameRankings and lastTopic live only in memory for the life
 * of the process.
 */
package com.hi.huluwa.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.model.GameRankingDto;
import com.hi.huluwa.model.LoginRspDto;
import com.hi.huluwa.model.LoginTerminalConfJson;
import com.hi.huluwa.model.NumberInfoJson;
import com.hi.huluwa.model.TerminalConfSleep;
import com.hi.huluwa.provider.LocationDB;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Numbers, push state and watch state kept in the "pre" preferences, read by every screen.
 */
public class Utils {
	public static List<GameRankingDto> gameRankings;
	private static String lastTopic;

	/**
	 * MODE_PRIVATE keeps the file to this app; every accessor below uses this one file.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("pre", Context.MODE_PRIVATE);
	}

	public static String getLoginAddr(Context context) {
		// Empty until a login has been saved.
		return getPrefs(context).getString("login_addr", "");
	}

	public static void setLoginAddr(Context context, String number) {
		// commit writes synchronously, so a read right after sees the new value.
		getPrefs(context).edit().putString("login_addr", number).commit();
	}

	public static String getCurrentBabyAddr(Context context, String defaultValue) {
		// The caller picks the default; the screens pass an empty string.
		return getPrefs(context).getString("baby_addr", defaultValue);
	}

	public static void setCurrentBabyAddr(Context context, String number) {
		getPrefs(context).edit().putString("baby_addr", number).commit();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as unavailable.
		return info != null && info.isConnected();
	}

	public static void setPush(boolean bPush) {
		// Uses the application as context, so it can be called without a screen.
		getPrefs(BabyMainApplication.getInstance()).edit().putBoolean("push", bPush).commit();
	}

	public static boolean hasSetPush(Context context) {
		return getPrefs(context).getBoolean("push", false);
	}

	public static String getMqttAddress(Context context) {
		return getPrefs(context).getString("mqtt_address", "");
	}

	public static void setMqttAddress(Context context, String address) {
		getPrefs(context).edit().putString("mqtt_address", address).commit();
	}

	public static void setLastTopic(String topic) {
		lastTopic = topic;
	}

	public static String getLastTopic() {
		return lastTopic;
	}

	/**
	 * Refreshes the shared watch state from the login data: its version is the terminal type.
	 */
	public static void setBabyData(Context context) {
		LoginRspDto loginData = BabyMainApplication.getInstance().getLoginData();
		if (loginData != null && loginData.getTerminalinfo() != null) {
			BabyMainApplication.getInstance().getBabyData().setVersion(loginData.getTerminalinfo().getType());
		}
	}

	/**
	 * The watch's key numbers (guardian numbers) in the temp settings.
	 */
	public static List<NumberInfoJson> getKeyNum(Context context) {
		LoginTerminalConfJson configs = BabyMainApplication.getInstance().getTempSettingData();
		// Null when the application holds no temp settings.
		return configs == null ? null : configs.getFamilyInfo();
	}

	/**
	 * Drops the country prefix (+86, 0086 or 86 before an 11 digit number).
	 */
	public static String getBabyAddrWithNoPref(Context context, String number) {
		// Spaces go first, so "+86 13800138000" becomes "+8613800138000" and then "13800138000".
		String num = number.replace(" ", "");
		if (num.startsWith("+86")) {
			num = num.substring(3);
		} else if (num.startsWith("0086")) {
			num = num.substring(4);
		} else if (num.startsWith("86") && num.length() == 13) {
			num = num.substring(2);
		}
		return num;
	}

	/**
	 * True when the current time lies in one of the watch's sleep periods; a period whose end is
	 * before its start runs over midnight.
	 */
	public static boolean isTerminalInSleep(Context context) {
		LoginTerminalConfJson configs = BabyMainApplication.getInstance().getTempSettingData();
		if (configs == null || configs.getSleeps() == null) {
			return false;
		}
		// Times compare as HH:mm strings, which sort in clock order because both parts are zero
		// padded.
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		for (TerminalConfSleep sleep : configs.getSleeps()) {
			String start = sleep.getStarttime();
			String end = sleep.getEndtime();
			// For 22:00 to 07:00, start is after end, so 23:30 and 06:00 count as asleep and 12:00
			// does not; the end minute itself is outside the period.
			if (start.compareTo(end) <= 0 ? now.compareTo(start) >= 0 && now.compareTo(end) < 0
					: now.compareTo(start) >= 0 || now.compareTo(end) < 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean isTerminalInSavePower(Context context) {
		LoginTerminalConfJson configs = BabyMainApplication.getInstance().getTempSettingData();
		// Only an energysaving value of 1 counts; missing configs or customsms give false.
		return configs != null && configs.getCustomsms() != null && configs.getCustomsms().getEnergysaving() == 1;
	}

	public static int getMaxAllowNum(Context context) {
		// A fixed 10 for every watch.
		return 10;
	}

	/**
	 * Keeps a number entered for the watch in its call history, once, so the remote call screen
	 * offers it.
	 */
	public static void writeContactsHistory(Context context, String number, String name) {
		String babyAddr = getCurrentBabyAddr(context, "");
		// Deleting the same watch and number pair first leaves one row for it however often it is
		// written.
		context.getContentResolver().delete(LocationDB.CallHistoryColumns.CallHistory_URI,
				"current_num=? and history_num=?", new String[] { babyAddr, number });
		ContentValues values = new ContentValues();
		values.put("current_num", babyAddr);
		values.put("history_num", number);
		context.getContentResolver().insert(LocationDB.CallHistoryColumns.CallHistory_URI, values);
	}

	public static boolean containsEmoji(String source) {
		return VoiceActivity.containsEmoji(source);
	}

	/**
	 * The address of a stored voice message on the upload server.
	 */
	public static String spellDownloadUrl(Context context, String type, String filename) {
		LoginRspDto loginData = BabyMainApplication.getInstance().getLoginData();
		// type and filename are appended as they are, without URL encoding.
		return loginData.getConfigs().getPpt().getUrl() + "ngxdownload?type=" + type + "&filename=" + filename;
	}
}
