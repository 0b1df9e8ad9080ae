package cn.lanrabex.social.library.multimedia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

/**
 * Records 16-bit stereo PCM at 44100 Hz from the microphone into the manager as type 1, in
 * chunks of at most 4096 bytes, until setRunning(false). Message 99 tells the handler that the
 * microphone could not be opened.
 */
public class AudioDataRecord implements Runnable {

	private final VideoAudioRecordManager manager;
	private final Handler handler;
	private volatile boolean running;

	public AudioDataRecord(VideoAudioRecordManager manager, Handler handler) {
		this.manager = manager;
		this.handler = handler;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO,
				AudioFormat.ENCODING_PCM_16BIT), 4096);
		AudioRecord record = null;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			record.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (record == null || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			handler.sendEmptyMessage(99);
			if (record != null) {
				record.release();
			}
			return;
		}
		byte[] buffer = new byte[4096];
		while (running) {
			int len = record.read(buffer, 0, buffer.length);
			if (len > 0) {
				manager.enqueueData(buffer, len, 1, System.currentTimeMillis());
			}
		}
		record.stop();
		record.release();
	}
}
