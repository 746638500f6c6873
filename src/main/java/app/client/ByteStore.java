/*
 * Collects appended byte chunks in a fixed 40000-byte buffer and copies out the filled prefix on
 * request; reset rewinds only the fill count.
 */
package app.client;

public class ByteStore {
	private byte[] buff;
	private int size;
	private boolean closed=false;
	public ByteStore()
	{
		buff=new byte[40000];
		
	}
	public void release()
	{
		buff=null;
	}
	public int append(byte[] data,int length)
	{
		if(size+length>buff.length)return -1;// would not fit into the buffer
		System.arraycopy(data, 0, buff, size, length);
		size+=length;
		return size;
	}
	public void reset(){ size=0; closed=false;}
	public byte[] toArray()
	{
		// The copy is separate from buff, so later appends or resets leave it unchanged.
		byte[] dup=new byte[size];
		System.arraycopy(buff, 0, dup, 0, size);
		return dup;
	}
	public byte[] getBuffer(){return  buff; }
	public int getSize(){return size;}
}
