package com.hi.huluwa.utils;

import android.content.Context;

/** Texts for the error codes of SoundUtils.startRecord (1000 OK and 1003 are handled by the caller). */
public class ErrorCode {
	public static String getErrorInfo(Context context, int code) {
		switch (code) {
		case SoundUtils.RECORD_BUSY:
			return "录音设备正在使用中";
		case SoundUtils.RECORD_NO_SDCARD:
			return "存储卡不可用，无法录音";
		case SoundUtils.RECORD_FAIL:
			return "录音失败，请重试";
		default:
			return "未知错误(" + code + ")";
		}
	}
}
