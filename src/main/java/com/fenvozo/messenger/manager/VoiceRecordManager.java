/*
 * Records microphone audio into a file under Define.MEGA_VOICE_PATH using one shared MediaRecorder
 * held by a lazily created singleton. The file name is built from the member number and the
 * messenger time. Calls are expected in the order startVoiceRecord, stopVoiceRecord, then
 * getFileName to pick up the clip. sendVoice passes the file to VoiceUploadRequest.
 */
package com.fenvozo.messenger.manager;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.http.VoiceUploadRequest;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.MediaUtils;

import java.io.IOException;

public class VoiceRecordManager {

	private final static String TAG = "VoiceRecordManager";

	private static VoiceRecordManager voiceManager;
	private MediaRecorder mRecorder;
	private String fileName;

	// 음성 녹음 최대 시간( ms ) - 3분
	public static final int REC_MAX_DURATION = 180000;

	public static VoiceRecordManager getInstance()
	{
		if (voiceManager == null)
		{
			voiceManager = new VoiceRecordManager();
		}

		return voiceManager;
	}

	public void startVoiceRecord(Context context, MediaRecorder.OnInfoListener onInfoListener)
	{
		MediaUtils.checkDir(Define.MEGA_VOICE_PATH);

		// fileName is set before recording starts, so getFileName returns it even if start later
		// fails.
		fileName = "VoiceTalk_" + MessengerSDK.getInstance().getAccountModel(context).getMemberNo() + "_"
			+ ConnectionManager.getInstance(context).getMessengerTime();

		if (mRecorder == null)
		{
			mRecorder = new MediaRecorder();
			mRecorder.reset();
		}
		else
		{
			mRecorder.reset();
		}

		try
		{
			// 먼저 상태를 Initialized 상태로 바꿔줍니다.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

			// Only above API level 10 is the rate set to 8000 Hz and the limit set to 180000 ms (3
			// minutes), with the info listener told when that limit is hit.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				mRecorder.setAudioSamplingRate(8000);
				mRecorder.setMaxDuration(REC_MAX_DURATION);

				if (onInfoListener != null)
				{
					mRecorder.setOnInfoListener(onInfoListener);
				}
			}

			mRecorder.setOutputFile(Define.MEGA_VOICE_PATH + "/" + fileName);

			// 녹음(재생) 준비입니다.
			mRecorder.prepare();

			// 녹음 시작
			mRecorder.start();

		}
		catch (IllegalStateException e) 
		{
			// If it has been already called or mediarecorder not initialized, release the recorder
			stopVoiceRecord();
			e.printStackTrace();

		}
		catch (IOException e)
		{
			// prepare failed, release the recorder
			stopVoiceRecord();
			e.printStackTrace();
		}
	}

	public void stopVoiceRecord()
	{
		if (mRecorder == null)
		{
			return;
		}

		// stop throws when nothing is recording; the finally block still releases the recorder and
		// clears it, so the next start builds a new one.
		try
		{
			mRecorder.stop();
			mRecorder.reset(); // back to the idle state
		}
		catch (Exception e) {
			// 예외처리 - not recording
			e.printStackTrace();
		}
		finally {
			if (mRecorder != null)
			{
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public void sendVoice(Context context, String fileName, String roomId, String unReadString, RoomType roomType)
	{
		// The request object is not kept; its constructor alone starts the upload.
		new VoiceUploadRequest(context, fileName, roomId, unReadString, roomType);
	}
}
