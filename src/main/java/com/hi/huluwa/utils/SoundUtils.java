/*
 * A singleton, created lazily for the whole process, holds at most one MediaRecorder and one
 * MediaPlayer, and a non-null field means that device is in use. The stop methods, and the failure
 * paths, release the object and set the field back to null, which lets the next recording or
 * playback start. startRecord checks permission, then storage, then whether the recorder is busy,
 * and only then configures it, so its result is the first check that fails.
 */
package com.hi.huluwa.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.hi.huluwa.application.BabyMainApplication;

import java.io.File;
import java.io.IOException;

/**
 * Records the voice message as AMR to AudioFileFunc.getUploadAMRFilePath() and plays messages.
 * startRecord answers 1000 when recording, 1003 without the record permission, else an
 * ErrorCode code.
 */
public class SoundUtils {
	public static final int RECORD_OK = 1000;
	public static final int RECORD_BUSY = 1001;
	public static final int RECORD_NO_SDCARD = 1002;
	public static final int RECORD_NO_PERMISSION = 1003;
	public static final int RECORD_FAIL = 1004;

	private static SoundUtils instance;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private MediaPlayer.OnCompletionListener completeListener;

	public static synchronized SoundUtils getInstance() {
		if (instance == null) {
			instance = new SoundUtils();
		}
		return instance;
	}

	/**
	 * Applies only to players that playSound creates later; a player already running keeps the
	 * listener it was given.
	 */
	public void setCompleteListener(MediaPlayer.OnCompletionListener listener) {
		completeListener = listener;
	}

	public int startRecord() {
		if (BabyMainApplication.getInstance().checkSelfPermission(
				Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			return RECORD_NO_PERMISSION;
		}
		if (!AudioFileFunc.isSdcardExist()) {
			return RECORD_NO_SDCARD;
		}
		if (recorder != null) {
			return RECORD_BUSY;
		}
		File file = new File(AudioFileFunc.getUploadAMRFilePath());
		// Creates any missing parent directories for the output file; the result of mkdirs is not
		// checked.
		file.getParentFile().mkdirs();
		recorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order (source, format, encoder, output file), then prepare
			// before start; calling them out of order throws IllegalStateException.
			recorder.setAudioSource(AudioFileFunc.AUDIO_INPUT);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getPath());
			recorder.prepare();
			recorder.start();
			return RECORD_OK;
		} catch (IOException | RuntimeException e) {
			LogUtil.log(e);
			// Releasing and clearing the recorder here keeps the next startRecord from reporting
			// RECORD_BUSY.
			recorder.release();
			recorder = null;
			return RECORD_FAIL;
		}
	}

	public void stopRecord() {
		if (recorder != null) {
			try {
				// stop throws a RuntimeException when no valid audio was recorded, for example
				// just after start; catching it lets release still run.
				recorder.stop();
			} catch (RuntimeException e) {
				LogUtil.log(e);
			}
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * The recorder's peak level scaled to 0..12, the steps of the volume image.
	 */
	public double getAmplitude() {
		// getMaxAmplitude returns the peak since its last call, at most 32767, so each call resets
		// it; 32767 / 2700 is about 12.1.
		return recorder == null ? 0 : recorder.getMaxAmplitude() / 2700.0;
	}

	public void playSound(String path) {
		// Stopping first means a new sound replaces one that is still playing instead of
		// overlapping it.
		stopPlay();
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.setOnCompletionListener(completeListener);
			player.prepare();
			player.start();
		} catch (IOException | RuntimeException e) {
			LogUtil.log(e);
			player.release();
			player = null;
		}
	}

	public void stopPlay() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
	}
}
