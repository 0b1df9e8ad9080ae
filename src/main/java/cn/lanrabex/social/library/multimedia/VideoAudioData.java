/*
 * One queued media packet: a private copy of the payload, its length, a type code (2 for video, 1
 * for audio) and a millisecond timestamp.
 */
package cn.lanrabex.social.library.multimedia;

public class VideoAudioData {
    private long timestamp;
    private byte[] data;
    private  int length;
    private  int type;
    public void setDataWithCurrentTime(byte[] pdata,int len,int pType)
    {
		   // Copies len bytes, so pdata must hold at least len bytes or arraycopy throws.
		   data = new byte[len];
		   System.arraycopy(pdata, 0, data, 0, len);
		   type = pType;
		   length = len;
		   timestamp =  System.currentTimeMillis();
    }
    public void setDataWithTimestamp(byte[] pdata,int len,int pType,long lTime)
    {
    	   data = new byte[len];
    	   System.arraycopy(pdata, 0, data, 0, len);
    	   type = pType;
    	   length = len;
    	   timestamp = lTime;
    }
    public byte[] getData()
    {
  	return data;  }
    public int getType()
    {
    	return type;
    	}
    public int getLength()
    {
    	return length;
    	}
    public long getTimestamp()
    {
      return timestamp;
    }
    /**
     * Stores the array as given and leaves length unchanged.
     */
    public void setData(byte[] pdata)
    {
    	data = pdata;
    }
}
