/*
 * Each get…String method fills a Gson JsonObject and returns it as JSON text, and
 * sendAsyncJsonHttp posts such text to the URL in the server_url string resource, reporting back
 * through the callback. The two private command helpers start a message with its command name plus
 * the login and current watch numbers read through Utils, so these messages reflect whatever login
 * state is stored when they are built. Methods without a Context parameter, such as the poll
 * builders, use the BabyMainApplication singleton as their Context. getLoginString builds its
 * object directly and so carries neither number.
 */
package com.hi.huluwa.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hi.huluwa.R;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.asyncHttp.AsyncHttpHelper;
import com.hi.huluwa.asyncHttp.AsyncHttpHelperInterface;

/**
 * Builds the JSON commands for the watch platform server and sends them. Every command but Login
 * names the master (login) number and the current watch number.
 */
public class JsonUtils {
	/** The poll period last received from the server, in seconds. */
	public static int mJsonPeriod = 0;
	/** The command that the poll timer sends again. */
	public static String mJsonContent;

	/**
	 * Server status to 0 = done, 1 = failed, 2 = pending.
	 */
	public static int convertStatus(int status) {
		// Example: 0 stays 0 and 2 stays 2, while 5 or -1 both become 1.
		return status == 0 || status == 2 ? status : 1;
	}

	public static void sendAsyncJsonHttp(Context context, String json, AsyncHttpHelperInterface callback) {
		// The URL is read from resources on every call, so the context must be able to reach the
		// app's resources.
		new AsyncHttpHelper().postJson(context, context.getString(R.string.server_url), json, callback);
	}

	/**
	 * Called before any command-specific fields are added, so the command and the two numbers come
	 * first in the output.
	 */
	private static JsonObject command(Context context, String command) {
		JsonObject json = new JsonObject();
		json.addProperty(JsonKeysUtils.KEY_COMMAND, command);
		json.addProperty(JsonKeysUtils.KEY_MASTERNUM, Utils.getLoginAddr(context));
		json.addProperty(JsonKeysUtils.KEY_BABYNUM, Utils.getCurrentBabyAddr(context, ""));
		return json;
	}

	/**
	 * Uses the application singleton as the Context, so callers need none, and it returns the text
	 * directly for commands that have no extra fields.
	 */
	private static String command(String command) {
		return command(BabyMainApplication.getInstance(), command).toString();
	}

	/**
	 * The context parameter is not used; the user and password are sent as given.
	 */
	public static String getLoginString(Context context, String user, String password) {
		JsonObject json = new JsonObject();
		json.addProperty(JsonKeysUtils.KEY_COMMAND, "Login");
		json.addProperty(JsonKeysUtils.KEY_LOGINUSER, user);
		json.addProperty(JsonKeysUtils.KEY_LOGINPWD, password);
		return json.toString();
	}

	public static String getModifyPasswordString(Context context, String oldPassword, String newPassword) {
		JsonObject json = command(context, "ModifyPassword");
		json.addProperty(JsonKeysUtils.KEY_OLDPASSWORD, oldPassword);
		json.addProperty(JsonKeysUtils.KEY_NEWPASSWORD, newPassword);
		return json.toString();
	}

	public static String getGameRecordString(Context context) {
		JsonObject json = command(context, "GameRecord");
		// Reads gmask from the application's login data at call time, whereas the poll variant
		// takes gmask as an argument.
		json.addProperty(JsonKeysUtils.KEY_GMASK, BabyMainApplication.getInstance().getLoginData().getGmask());
		return json.toString();
	}

	public static String getPollGetGameRecordString(String gmask) {
		JsonObject json = command(BabyMainApplication.getInstance(), "GetGameRecord");
		json.addProperty(JsonKeysUtils.KEY_GMASK, gmask);
		return json.toString();
	}

	/**
	 * push 0 turns the watch's push on, 1 turns it off.
	 */
	public static String getMqttString(Context context, int push) {
		JsonObject json = command(context, "ChangeTerminalMqtt");
		// addProperty with an int writes a JSON number, not a string.
		json.addProperty(JsonKeysUtils.KEY_TYPE, push);
		return json.toString();
	}

	public static String getPollChangeMqttString() {
		return command("GetTerminalMqttParameter");
	}

	/**
	 * The MQTT client id, which is also the topic the server pushes to.
	 */
	public static String getClientId(Context context) {
		// Example: the login number 13800138000 gives "app13800138000".
		return "app" + Utils.getLoginAddr(context);
	}

	public static String getSavedUuid(Context context) {
		// Reads the "uuid" key from the private "pre" preferences file, with "" as the default
		// when nothing has been saved.
		return context.getSharedPreferences("pre", Context.MODE_PRIVATE).getString("uuid", "");
	}

	public static String getUuidString(Context context, String uuid, int hasLocalUuid) {
		// The uuid and hasLocalUuid arguments are sent exactly as passed, and hasLocalUuid goes
		// out as a JSON number.
		JsonObject json = command(context, "GetMqttParameter");
		json.addProperty(JsonKeysUtils.KEY_UUID, uuid);
		json.addProperty(JsonKeysUtils.FIRST_GET_UUID, hasLocalUuid);
		return json.toString();
	}

	public static String getPushString(Context context, String userId, String channelId) {
		JsonObject json = command(context, "SetPush");
		// Takes the uuid from preferences at call time rather than from an argument, and uses the
		// MQTT client id as the tag.
		json.addProperty(JsonKeysUtils.KEY_UUID, getSavedUuid(context));
		json.addProperty(JsonKeysUtils.KEY_USERID, userId);
		json.addProperty(JsonKeysUtils.KEY_CHANNELID, channelId);
		json.addProperty(JsonKeysUtils.KEY_TAG, getClientId(context));
		return json.toString();
	}

	public static String getJTString(Context context, String number) {
		JsonObject json = command(context, "JT");
		json.addProperty(JsonKeysUtils.KEY_NUMBER, number);
		return json.toString();
	}

	/**
	 * Sends the whole temp settings.
	 */
	public static String getSettingString(Context context) {
		JsonObject json = command(context, "Setting");
		// Gson turns the temp settings object into a nested JSON object under "configs", not into
		// a quoted string.
		json.add("configs", new Gson().toJsonTree(BabyMainApplication.getInstance().getTempSettingData()));
		return json.toString();
	}

	public static String getPollSettingString() {
		return command("GetSetting");
	}

	public static String getGsensorDataString() {
		return command("GSensorInfo");
	}

	public static String getPollGsensorString() {
		return command("GetGSensorInfo");
	}

	public static String getClearGsensorDataString() {
		return command("ClearGSensorInfo");
	}

	public static String getPollClearGsensorDataString() {
		return command("GetClearGSensorInfo");
	}

	/**
	 * The page of messages older than time; a null time asks for the newest page.
	 */
	public static String getPPTListsString(String time, boolean supportText) {
		JsonObject json = command(BabyMainApplication.getInstance(), "GetPPTLists");
		// Gson stores a null time as JSON null, so the key is still sent.
		json.addProperty(JsonKeysUtils.KEY_TIME, time);
		json.addProperty(JsonKeysUtils.KEY_SUPPORTTEXT, supportText);
		return json.toString();
	}

	public static String getPPTListsString(String time) {
		// The one-argument form always sends supportText as false.
		return getPPTListsString(time, false);
	}

	public static String getMessageRecordString(Context context, String text) {
		JsonObject json = command(context, "MessageRecord");
		json.addProperty(JsonKeysUtils.KEY_TEXT_CONTENT, text);
		return json.toString();
	}
}
