/*
 * Holds string constants, mostly the field names used in JSON messages, so every caller spells
 * each key the same way.
 */
package com.hi.huluwa.utils;

/**
 * All members are compile-time constants, so Java copies their values into callers, and changing
 * one means rebuilding the callers.
 */
public class JsonKeysUtils {
	public static final String KEY_COMMAND = "command";
	public static final String KEY_RATIO = "ratio";
	public static final String KEY_APIKEY = "apiKey";
	public static final String KEY_MASTERNUM = "masterPhoneNum";
	public static final String KEY_CAPTCHA = "captcha";
	public static final String KEY_NAME = "name";
	public static final String KEY_DEVICETYPE = "deviceType";
	public static final String KEY_USERID = "userId";
	public static final String KEY_CHANNELID = "channelId";
	public static final String KEY_STATUS = "status";
	public static final String KEY_CAUSE = "cause";
	/**
	 * The name says baby number, but the key it holds is terminalphonenum.
	 */
	public static final String KEY_BABYNUM = "terminalphonenum";
	public static final String KEY_LON = "lon";
	public static final String KEY_LAT = "lat";
	public static final String KEY_TIME = "time";
	public static final String KEY_MOBILEVERSION = "mobileversion";
	public static final String KEY_PREIMAGE = "preImage";
	public static final String KEY_GMASK = "gmask";
	/**
	 * Same value as KEY_CONTENT below. The two are separate constants, so editing one does not
	 * change the other.
	 */
	public static final String KEY_TEXT_CONTENT = "content";
	public static final String KEY_PROTOCAL = "protocalversion";
	public static final String KEY_IMEI = "imei";
	public static final String KEY_SOFTWARENAME = "softwarename";
	public static final String KEY_SOFTVERSION = "softversion";
	
	/**
	 * start, starttime, endtime and stoptime are four different keys and must not be swapped.
	 */
	public static final String KEY_START = "start";
	public static final String KEY_ENDTIME = "endtime";
	public static final String KEY_STOPTIME = "stoptime";
	public static final String KEY_FILENAME = "filename";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_TYPE = "type";
	public static final String KEY_STARTTIME = "starttime";
	
	public static final String KEY_OLDPASSWORD = "oldpassword";
	public static final String KEY_NEWPASSWORD = "newpassword";	

	public static final String KEY_LOGINUSER = "loginuser";
	public static final String KEY_LOGINPWD = "loginpwd";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_MONITORNUM = "monitornum";
	/**
	 * Holds the same value, content, as KEY_TEXT_CONTENT.
	 */
	public static final String KEY_CONTENT = "content";
	public static final String KEY_SECRETKEY = "secretKey";
	
	public static final String KEY_RESETMASTER = "resetMaster";
	public static final String KEY_TAG = "tag";
	public static final String KEY_FENCEID = "fenceid";
	
	public static final String KEY_ALARMTYPE = "alarmtype";
	public static final String KEY_ALARMFLAG = "alarmflag";


	public static final String FIRST_GET_UUID = "FirstGetUUID";
	/**
	 * Same text as the preference key that NetworkMonitor writes the UUID under, though that code
	 * uses the literal rather than this constant.
	 */
	public static final String KEY_UUID = "uuid";
	public static final String KEY_SUPPORTTEXT = "bSupportText";

	
}
