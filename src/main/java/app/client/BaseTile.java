package app.client;

/**
 * Callback base: SocketClient reports 1 data arrived, 0 sent, -1 dropped; Sequencer reports the
 * end of its steps; scenes pass their own events.
 */
public class BaseTile {
	public void onNetworkEvent(int status){}
	public void onFinished(int mode){}
	public void onEvent(int code){}
}
