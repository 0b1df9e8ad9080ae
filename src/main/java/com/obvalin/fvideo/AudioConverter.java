package com.obvalin.fvideo;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioConverter {
		
	/**
	 * Only audio frames are copied, and the output is fixed at 480×480. endTime is compared with
	 * timeOfAudio.
	 */
	public static void convert(String sourceFileName, String targetFileName, int beginTime, int endTime){
		MediaSource mediaSource = new MediaSource();
		MediaTarget mediaTarget = new MediaTarget();
		mediaSource.init(sourceFileName);
		mediaTarget.init(targetFileName);
		mediaSource.open();
		if(beginTime != 0){
			mediaSource.seek(beginTime);
		}
		mediaTarget.setVideoHeight(480);
		mediaTarget.setVideoWidth(480);
		mediaTarget.open();
		// Counted in 16-bit values, so the buffer holds 4096 bytes.
		int fetch_size = 2048;
		// number of 16-bit values currently held in byteBuffer
		int buffered = 0;
		ByteBuffer byteBuffer = ByteBuffer.allocate(fetch_size*2);
		int _num;
		int index;
		int space;
		while(mediaSource.getFrame() == 0){
			if(mediaSource.isAudio()){
				if(mediaSource.timeOfAudio() >= endTime){
					// flush what is left in the buffer
					((Buffer) byteBuffer).position(0);
					mediaTarget.pushAudio(byteBuffer.array(), buffered/2);
					buffered = 0;
					break;
				}
				// Two 16-bit values per reported sample; byte offsets below are value counts × 2.
				_num = mediaSource.audioCurrentNumberOfSamples()*2;
				index = 0;
				space = fetch_size - buffered;
				((Buffer) byteBuffer).position(buffered*2);
				// push every full buffer, keep the remainder for the next frame
				for(buffered = _num; space <= buffered; buffered -= space, space = fetch_size){
					byteBuffer.put(mediaSource.currentAudio(), index*2, space*2);
					((Buffer) byteBuffer).position(0);
					// pushAudio is given half the value count, 1024 for a full buffer.
					mediaTarget.pushAudio(byteBuffer.array(), fetch_size/2);
					index += space;
				}
				byteBuffer.put(mediaSource.currentAudio(), index*2, buffered*2);
			}
		}
		if(buffered > 0){
			// flush what is left in the buffer when the source ends first
			((Buffer) byteBuffer).position(0);
			mediaTarget.pushAudio(byteBuffer.array(), buffered/2);
		}
		mediaSource.close();
		mediaTarget.close();
	}

}
