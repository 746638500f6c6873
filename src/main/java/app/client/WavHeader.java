package app.client;

/**
 * Little-endian fields of a WAV header.
 */
public class WavHeader {
	public static int readShort(byte[] data,int off)
	{
		return (data[off]&0xff)|((data[off+1]&0xff)<<8);
	}
	public static int readInt(byte[] data,int off)
	{
		return readShort(data, off)|(readShort(data, off+2)<<16);
	}
}
