/*
 * Plays 16-bit stereo PCM at 44100 Hz through a streaming AudioTrack. The track is fed either from
 * a file stream by the blocking play loop or by writeTrackData. play runs on its own thread, while
 * pause and stop, called from elsewhere, clear the volatile playing flag to end it. stop also
 * releases the track and nulls it, after which both the loop and writeTrackData skip writing.
 */
package com.renrelor.video.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer 
{	
	private volatile boolean playing;
	private BufferedInputStream inputStream;
	private volatile AudioTrack audioTrack;
	private byte[] buffer;
	private final int bufferSize = 8192;
	private Context context;
   	
	public AudioPlayer(FileInputStream input, Context ctx) throws IOException
	{
		context = ctx;
		playing = false;
		inputStream = new BufferedInputStream(input);
		buffer = new byte[bufferSize];
		audioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC, 
				44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT,
				512,
				AudioTrack.MODE_STREAM);
	}
	
	public void play() { 
		Log.d("player", "play");
		int i = 0;
		
		playing = true;
		if (audioTrack != null) {
		    audioTrack.play();
		}
		
		while (playing)
		{
		    try 
		    {

		        // Fills the whole 8192-byte buffer two bytes at a time, padding with zeros once
		        // the stream has nothing available. Each pass therefore writes 2048 stereo frames,
		        // about 46 ms at 44100 Hz.
		        for (i = 0; i < 4096; i++) 
		        {
		            if (inputStream.available() > 0)
		            {
		                int c = inputStream.read(buffer, i * 2, 2);
		            }
		            else
		            {
		                buffer[i * 2 + 1] = buffer[i * 2] = 0;
		            }
		        }
		        
		        // The local copy means a concurrent stop that nulls the field cannot land between
		        // the null check and the write.
		        AudioTrack track = audioTrack;
		        if (track == null) {
		            break;
		        }
		        track.write(buffer, 0, bufferSize);
		    } 
            catch (IOException e) 
            {
                // After stop closes the stream, available throws IOException here, which ends the
                // loop.
                break;
            }
		}
	}
	
	public void pause() {
		Log.d("player", "pause");
		playing = false;
		if (audioTrack!= null) {
			audioTrack.pause();
		}
	}
	
	public void stop() {
		playing = false;
		if (audioTrack != null) {
		    audioTrack.stop();
		    audioTrack.release();
		    audioTrack = null;
		}
		try {
		    inputStream.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}
	
	public void writeTrackData(byte[]data, int size) {
	    Log.d("===================", "set track data, size: " + size);
	    if (audioTrack != null) {
	        try {
	            audioTrack.write(data, 0, size);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
	
}
