/*
 * Answers whether the logged-in terminal supports each feature, using the login reply held by
 * BabyMainApplication. Each isSupport check first returns true for the number matched by
 * isSpectialNumber, then reads its own source: the terminal type for isSupportJT, gmask for
 * isSupportGame, and one bit of the mask for the rest. Mask checks turn the first two hex
 * characters, or the next two for text records, into an 8-character binary string and test one
 * position. Missing login data or an empty mask gives false. The class also holds a static flag
 * for fetching unread voice messages and a help-info check based on the package name.
 */
package com.hi.huluwa.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.model.LoginRspDto;

public class FunctionMask {
	/**
	 * Plain static flag, false until set through the setter; nothing here ties it to login data.
	 */
	private static boolean bNeedToGetUnreadVoice = false;

	public static boolean isbNeedToGetUnreadVoice() {
		return bNeedToGetUnreadVoice;
	}

	public static void setbNeedToGetUnreadVoice(boolean bNeedToGetUnreadVoice){
		FunctionMask.bNeedToGetUnreadVoice = bNeedToGetUnreadVoice;
	}

	/**
	 * Returns false when no terminal type is known or when the type contains G211, and true for
	 * any other type.
	 */
	public static boolean isSupportJT(Context context){
		String terminalNum = Utils.getLoginAddr(context);
		if(!TextUtils.isEmpty(terminalNum)&&terminalNum.equals("13900000000"))
			return true;
		else{
			LoginRspDto loginRspDto = BabyMainApplication.getInstance().getLoginData();
			String terminalType=null;
			if(loginRspDto!=null){
				terminalType = loginRspDto.getTerminalinfo().getType();
			}
			if (TextUtils.isEmpty(terminalType)) {
				return false;
			}else {
				if(terminalType.contains("G211"))
					return false;
				else
					return true;
			}
		}
	}

	/**
	 * True only for an exact match of the number; empty or null input gives false. The context is
	 * not used.
	 */
	public static boolean isSpectialNumber(Context context, String num ){
		if(TextUtils.isEmpty(num))
			return false;
		else if(num.equals("13900000000"))
			return true;
		else
			return false;
	}

	public static boolean isSupportSettingName(Context context) {
		boolean bSupportSettingName = true;
		String terminalNum = Utils.getLoginAddr(context);
		if(isSpectialNumber(context,terminalNum))
			return bSupportSettingName;
		// charAt(7) is the lowest bit of the first mask byte.
		String strbinaryMask = getHexToBinaryString();
		if (TextUtils.isEmpty(strbinaryMask)) {
			bSupportSettingName = false;
		} else {
			Log.v("Baby", "isSupportSettingName binaryStr " + strbinaryMask);
			if (strbinaryMask.charAt(7) != '1') {
				bSupportSettingName = false;
			}
		}
		return bSupportSettingName;
	}

	/**
	 * gmask is not decoded: an empty or missing value, or exactly 00000000, means no games, and
	 * any other value means games are supported.
	 */
	public static boolean isSupportGame(Context context) {
		boolean bSupportGame = true;
		String terminalNum = Utils.getLoginAddr(context);
		if(isSpectialNumber(context,terminalNum))
			return bSupportGame;

		String gmask=null;
		LoginRspDto loginRspDto = BabyMainApplication.getInstance().getLoginData();
		if (loginRspDto != null) {
			gmask = loginRspDto.getGmask();
		}

		if (TextUtils.isEmpty(gmask) || "00000000".equals(gmask)) {
			bSupportGame = false;
		}
		return bSupportGame;
	}

	/**
	 * Takes the first two mask characters, converts them to binary and left-pads the result to 8
	 * characters, so index 0 is the highest bit and index 7 the lowest. If the helper returns
	 * plain binary digits, a mask starting 0B gives 00001011: setting name (7) and record (6) are
	 * on, G-sensor (5) is off. Returns null when there is no login data or the mask is empty.
	 */
	public static String getHexToBinaryString(){
		String strMask=null;
		LoginRspDto loginRspDto = BabyMainApplication.getInstance().getLoginData();
		if (loginRspDto != null) {
			strMask = loginRspDto.getMask();
		}
		if (TextUtils.isEmpty(strMask)) {
			return null;
		}
		String strFirst =strMask.substring(0,2);
		String strbinaryFirst = StringUtil.hexString2binaryString(strFirst);
		return StringUtil.leftPading(strbinaryFirst,"0",8);
	}

	public static boolean isSupportRecord(Context context){
		boolean bSupportRecord = true;
		String terminalNum = Utils.getLoginAddr(context);
		if(isSpectialNumber(context,terminalNum))
			return bSupportRecord;

		String strbinaryMask = getHexToBinaryString();
		if (TextUtils.isEmpty(strbinaryMask)) {
			bSupportRecord = false;
		}else {
			Log.v("Baby", "binaryStr " + strbinaryMask);
			// Index 6 is the second-lowest bit of the first byte.
			if (strbinaryMask.charAt(6) != '1') {
				bSupportRecord = false;
			}
		}
		return bSupportRecord;
	}

	public static boolean isSupportGsensor(Context context){
		boolean bSupportGsensor = true;
		String terminalNum = Utils.getLoginAddr(context);
		if(isSpectialNumber(context,terminalNum))
			return bSupportGsensor;

		String strbinaryMask = getHexToBinaryString();
		// This logs before the empty check, so it may print null.
		Log.v("Baby", "binaryStr " + strbinaryMask);
		if (TextUtils.isEmpty(strbinaryMask)) {
			bSupportGsensor = false;
		}else if (strbinaryMask.charAt(5) != '1') {
			bSupportGsensor = false;
		}
		return bSupportGsensor;
	}

	public static boolean isSupportAnswerOption(Context context){
		boolean bSupportAnswer = true;
		String terminalNum = Utils.getLoginAddr(context);
		if(isSpectialNumber(context,terminalNum))
			return bSupportAnswer;

		String strbinaryMask = getHexToBinaryString();
		Log.v("Baby", "binaryStr " + strbinaryMask);
		if (TextUtils.isEmpty(strbinaryMask)) {
			bSupportAnswer=false;
		}else if(strbinaryMask.charAt(4)!='1'){
			bSupportAnswer = false;
		}
		return bSupportAnswer;
	}

	public static boolean isSupportLocation(Context context){
		boolean bSupportLocation = true;
		String terminalNum = Utils.getLoginAddr(context);
		if(isSpectialNumber(context,terminalNum))
			return bSupportLocation;

		String strbinaryMask = getHexToBinaryString();
		if (TextUtils.isEmpty(strbinaryMask)) {
			bSupportLocation = false;
		}else{
			Log.v("Baby", "binaryStr " +  strbinaryMask);
			// Index 3 of the first byte.
			if (strbinaryMask.charAt(3) != '1') {
				bSupportLocation = false;
			}
		}
		return bSupportLocation;
	}

	/**
	 * Repeats the decode of getHexToBinaryString inline and also returns false when the binary
	 * conversion comes back empty. It tests index 1, the second-highest bit.
	 */
	public static boolean isSupportKeyTone(Context context){
		boolean bSupportKeyTone = true;
		String terminalNum = Utils.getLoginAddr(context);
		if(!TextUtils.isEmpty(terminalNum)&&terminalNum.equals("13900000000"))
			return bSupportKeyTone;

		String strMask=null;
		LoginRspDto loginRspDto = BabyMainApplication.getInstance().getLoginData();
		if (loginRspDto != null) {
			strMask = loginRspDto.getMask();
		}
		if (TextUtils.isEmpty(strMask)) {
			bSupportKeyTone = false;
		}else{
			String strFirst =strMask.substring(0,2);
			String strbinaryFirst = StringUtil.hexString2binaryString(strFirst);
			if (TextUtils.isEmpty(strbinaryFirst)) {
				bSupportKeyTone = false;
			}else {
				String strbinaryFirstPadLeft = StringUtil.leftPading(strbinaryFirst,"0",8);
				Log.v("Baby", "binaryStr " + strbinaryFirstPadLeft);
				if (strbinaryFirstPadLeft.charAt(1) != '1') {
					bSupportKeyTone = false;
				}
			}
		}
		return bSupportKeyTone;
	}

	/**
	 * Uses mask characters 2 and 3, which form the second byte, and tests its lowest bit at index
	 * 7.
	 */
	public static boolean isSupportTextRecord(Context context){
		boolean bSupportText = true;
		String terminalNum = Utils.getLoginAddr(context);
		if(!TextUtils.isEmpty(terminalNum)&&terminalNum.equals("13900000000"))
			return bSupportText;

		String strMask=null;
		LoginRspDto loginRspDto = BabyMainApplication.getInstance().getLoginData();
		if (loginRspDto != null) {
			strMask = loginRspDto.getMask();
		}
		if (TextUtils.isEmpty(strMask)) {
			bSupportText = false;
		}else{
			String strSecond =strMask.substring(2,4);
			String strbinarySecond = StringUtil.hexString2binaryString(strSecond);
			if (TextUtils.isEmpty(strbinarySecond)) {
				bSupportText = false;
			}else{
				String strbinarySecondPadLeft = StringUtil.leftPading(strbinarySecond,"0",8);
				Log.v("Baby", "binaryStr " + strbinarySecondPadLeft);
				if (strbinarySecondPadLeft.charAt(7) != '1') {
					bSupportText = false;
				}
			}
		}
		return bSupportText;
	}

	/**
	 * Not tied to the terminal: true only when this app's own package name contains huluwa, and
	 * false if the package lookup fails.
	 */
	public static boolean bSupportHelpInfo() {
		boolean bShow = false;
		Context ctx = BabyMainApplication.getInstance().getApplicationContext();
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			String packageName = info.packageName;
			if (packageName.contains("huluwa")){
				bShow = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return bShow;
	}
}
