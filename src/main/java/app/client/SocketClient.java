/*
 * A TCP client that sends text request lines and collects replies. connect() opens the socket on a
 * helper thread and waits on the connecting flag; once connected, it starts IoLoop. On each pass,
 * IoLoop may queue a keep-alive, reads one chunk, and sends at most one queued request. Requests
 * go through the pending list; every parsed reply, plus synthesized ERR replies on failure, is
 * appended to responses. callback always holds the tile of the last sent request, and that tile is
 * told of sends (0), completed replies (1) and disconnects (-1). setHost must run before connect
 * so that host and port are set.
 */
package app.client;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketClient {
    Activity activity;
    /**
     * Pairs an outgoing packet with the tile to notify once it is sent and answered.
     */
    public class PendingRequest {
        public QueryString packet;
        public BaseTile callback;
        public PendingRequest(QueryString packet, BaseTile callback) {
            this.packet= packet;
            this.callback = callback;
        }
    }

    String host;
    int port;
    Socket socket;
    OutputStream output;
    InputStream input;
    Thread thread;

    public InetSocketAddress hostAddress,targetAddress;
    public String errorMessage;
    public BaseTile callback;
    /**
     * 0 means fine, 1 means a connect failure or ERR reply, and 2 means a send failure. IoLoop
     * disconnects on any value above 0.
     */
    public int status=0;
    /**
     * Replies and synthesized ERR entries are only appended here; close() clears the list.
     */
    public ArrayList<QueryString> responses= new ArrayList<QueryString>();
    public ArrayList<PendingRequest> pending= new ArrayList<PendingRequest>();
    ByteStore outBuffer,inBuffer;
    /**
     * One read takes at most 512 bytes, so a longer packet builds up in inBuffer over several
     * receive() calls.
     */
    byte[] readBuf = new byte[512];

    public boolean connected=false;
    /**
     * connecting is set true just before the connect thread starts and false when it finishes,
     * whether the attempt succeeded or failed.
     */
    boolean keepAlive=false,connecting=true;
    /**
     * keepAlive starts false, so no CMD=SYN is queued after timeoutMs of silence unless it is
     * switched on.
     */
    int timeoutMs=6000;
    long lastActivity=0;

    public SocketClient(Activity act) {
        activity= act;
        inBuffer= new ByteStore();
        outBuffer = new ByteStore();
    }

    /**
     * Returns false at once if an Activity is set and reports no network. Returns true with no
     * work if the socket is still open. Otherwise, the calling thread blocks until the background
     * attempt ends, for up to the 5 s connect timeout plus the one-second polling.
     */
    public boolean connect() {
        if (activity != null && !isNetworkAvailable(activity)) return false;

        boolean result = false;
        if (socket == null || !socket.isConnected() || socket.isClosed()) {
            socket = null;
            try {
                socket = new Socket();
                connectInBackground();
                // The connect thread reports the outcome only through this flag, so the wait
                // usually lasts at least one full second.
                while (connecting) {
                    Thread.sleep(1000);
                }
                // The background thread swallows connect errors, so failure shows up here as an
                // unconnected socket.
                if (socket != null && socket.isConnected()) {
                    output = socket.getOutputStream();
                    input = socket.getInputStream();

                    errorMessage = "";
                    status = 0;
                    setConnected(true);
                    thread= null;
                    // Starts a new IoLoop for this connection. The loop ends once disconnect
                    // clears connected.
                    thread= new Thread(new IoLoop());
                    thread.start();
                    lastActivity = System.currentTimeMillis();
                    result = true;

                } else {
                    errorMessage = "지금은 서버와 연결 할 수 없습니다.";
                    status = 1;
                }
            } catch (UnknownHostException ex) {
                Logger.getLogger(SocketClient.class.getName()).log(Level.SEVERE, null, ex);
                status = 1;
                errorMessage = "지금은 서버와 연결 할 수 없습니다.";
            } catch (Exception ex) {
                Logger.getLogger(SocketClient.class.getName()).log(Level.SEVERE, null, ex);
                status = 1;
                errorMessage = "지금은 서버와 연결 할 수 없습니다.";
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Resolves the address if needed, connects with a 5 s timeout, and clears connecting in both
     * outcomes so that connect() stops waiting.
     */
    public void connectInBackground() {
        connecting=true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Reuses the address resolved by setHost's thread when present. An address
                    // that failed to resolve (getAddress null) is resolved again here.
                    if (hostAddress == null) {
                        if (hostAddress==null) {
                            hostAddress = new InetSocketAddress(host, port);
                            setTargetAddress(hostAddress);
                        }
                    } else {
                        if (hostAddress.getAddress()==null) {
                            hostAddress=null;
                            hostAddress = new InetSocketAddress(host, port);
                            setTargetAddress(hostAddress);
                        }
                    }

                    socket.connect(targetAddress, 5000);
                    socket.setTcpNoDelay(true);
                    // receive() waits at most 1 ms for bytes, so a read can see the end of the stream.
                    socket.setSoTimeout(1);
                    connecting=false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    connecting=false;
                }
            }
        }).start();
    }
    /**
     * Runs disconnect first, so the callback still gets -1. It then clears the lists, buffers and
     * readBuf, so the object cannot be used again after close.
     */
    public void close() {
        disconnect();
        activity=null;
        try {
            if (socket != null) {
                if (this.output != null) this.output.close();
                if (this.input != null) this.input.close();
                socket.close();
                socket = null;
            }
        } catch (IOException ex) {
            Logger.getLogger(SocketClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        inBuffer.release();
        outBuffer.release();
        readBuf=null;
        pending.clear();
        pending=null;
        responses.clear();
        responses=null;
        thread=null;
        callback=null;
    }
    public void disconnect() {
        if (socket==null) return;
        // Locks on the socket object, so two concurrent disconnects close the streams one after
        // the other.
        synchronized (socket) {
            if (this.callback != null) this.callback.onNetworkEvent(-1);
            // Clearing connected stops IoLoop after its current pass and makes enqueue and receive
            // refuse work.
            connected = false;
            try {
                if (socket != null) {
                    if (this.output != null) this.output.close();
                    if (this.input != null) this.input.close();
                    if (this.inBuffer != null) this.inBuffer.reset();
                    if (this.outBuffer != null) this.outBuffer.reset();
                    socket.close();
                }
            } catch (IOException ex) {
                // The socket is still closed if closing a stream fails.
                try {
                    socket.close();
                    Logger.getLogger(SocketClient.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex1) {
                    Logger.getLogger(SocketClient.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }
        }
    }

    /**
     * Returns false when no bytes arrive within the socket's 1 ms timeout. A packet is complete only
     * when the last byte read is a line feed (10); until then bytes build up in inBuffer across
     * calls. Returns true only for a fully parsed packet with no ERR.
     */
    public synchronized boolean receive() {
        if (!connected) return false;
        try {
            int read=0;
            // A timeout returns false, and any partial packet stays in inBuffer for the next call.
            try { read= input.read(readBuf); } catch (SocketTimeoutException ex) { return false; } //바로 중단;
            lastActivity=System.currentTimeMillis();

            if (read > 0) {
                inBuffer.append(readBuf, read);
                if (readBuf[read - 1] == 10) { //수신끝
                    String[] splitStr;
                    // 0 means no BIN marker was found, so the whole packet is text. A marker at
                    // index 0 would return 4, so 0 cannot be mistaken for a hit.
                    int pos = findBinEnd(inBuffer.toArray());//형식: 문자열\n lf:0x0A
                    if (pos == 0) {
                        // The final line feed is dropped and the rest is split into lines, one
                        // reply per line. The first ERR line stops parsing, so any lines after it
                        // are not added.
                        String inCmd = new String(inBuffer.getBuffer(),0, inBuffer.getSize()-1);
                        splitStr = inCmd.split("\n");
                        for (int i = 0; i < splitStr.length; i++) {
                            QueryString response = new QueryString(splitStr[i]);

                            if (response.hasParam("ERR")) {
                                status = 1;
                                errorMessage = response.getParam("TXT");
                                this.responses.add(response);
                                return false;
                            } else {
                                this.responses.add(response);
                            }
                        }
                    } else { //리턴값: 자르기 위치,바디의 끝
                        // The header is everything before pos, and the body runs from pos up to
                        // the trailing line feed. With "BIN" at index 10 and 20 bytes in all, pos
                        // is 14 and the body is 5 bytes.
                        String inCmd = new String(inBuffer.getBuffer(), 0, pos);
                        QueryString response = new QueryString(inCmd);
                        response.bytes = new byte[inBuffer.getSize() - 1 - pos];
                        System.arraycopy(inBuffer.toArray(), pos, response.bytes, 0, response.bytes.length);
                        this.responses.add(response);

                        if (response.hasParam("ERR")) {
                            status = 1;
                            errorMessage = response.getParam("TXT");
                            return false;
                        }
                    }
                    inBuffer.reset(); //다음 패킷 읽기 위해 초기화
                    return true;
                } //else 더 수신
            } else {
                QueryString response = new QueryString();
                response.setCommand("ERR");
                response.setParam("TXT", "연결이 끊어졌습니다. 서버연결 종료");
                this.responses.add(response);
                disconnect();
            }
        } catch (IOException ex) {
            disconnect();
            status = 1;
            QueryString response = new QueryString();
            response.setCommand("ERR");
            response.setParam("TXT", "연결이 끊어졌습니다. Error Exception");
            this.responses.add(response);
            errorMessage = "송수신에 문제가 있습니다.";
            Logger.getLogger(SocketClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Each pass takes about 33 ms plus the 1 ms read timeout, so at most one request is sent per
     * pass. Exceptions are logged and the loop goes on while connected.
     */
    class IoLoop implements Runnable {
        public void run() {
            Log.d("sock"+connected,"_"+socket);
            while (connected) {
                try {
                    //소켓 종료 감지
                    if(keepAlive && (System.currentTimeMillis() - lastActivity >= timeoutMs)) {
                        sendKeepAlive();
                    }
                    // The callback is the one from the most recent sendNext, so that tile is told
                    // that a reply arrived.
                    if (receive()) {
                        if (callback!=null) callback.onNetworkEvent(1);
                    }
                    sendNext();
                    if(status > 0) disconnect();
                    Thread.sleep(33);
                } catch (Exception ex) {
                    Logger.getLogger(SocketClient.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("JNET","end");
    }

    /**
     * Queues a new QueryString built from the packet's rebuilt text. Returns false and queues
     * nothing when not connected.
     */
    public synchronized boolean enqueue(QueryString packet, BaseTile callback) {
        if (!connected) return false;
        packet.rebuildQuery();
        pending.add(new PendingRequest(new QueryString(packet.getQueryText()), callback));
        return true;
    }
    /**
     * Queues CMD=SYN with no callback, and returns false even when it was queued.
     */
    public synchronized boolean sendKeepAlive() {
        if (!connected) return false;
        pending.add(new PendingRequest(new QueryString("CMD=SYN"), null));
        return false;
    }
    /**
     * Sends the oldest queued request. A keep-alive has a null callback, so sending it sets
     * callback to null. The finally block reports 0 to the request's callback, even after a failed
     * write has disconnected.
     */
    public synchronized boolean sendNext() {
        boolean result=false;
        if (pending.size() < 1 || !connected) return result;
        try {
            PendingRequest data = pending.remove(0);
            data.packet.rebuildQuery();
            this.callback= data.callback;
            // The line feed ends the request line on the wire.
            data.packet.append("\n");
            this.output.write(data.packet.toBytes());
            this.output.flush();
            lastActivity=System.currentTimeMillis();
            result=true;
        } catch (Exception ex) {
            Logger.getLogger(SocketClient.class.getName()).log(Level.SEVERE, null, ex);
            status = 2;
            errorMessage = "송수신에 문제가 있습니다.";
            QueryString response = new QueryString();
            response.setCommand("ERR");
            response.setParam("TXT", "연결이 끊어졌습니다. 전송할 수 없습니다.");
            responses.add(response);
            disconnect();
        } finally {
            if (this.callback != null) this.callback.onNetworkEvent(0);
        }
        return result;
    }

    public void setTargetAddress(InetSocketAddress address) {
        this.targetAddress=address;
    }
    public void setConnected(boolean v) {
        this.connected=v;
        System.out.println("set connect"+connected);
    }
    /**
     * Resolves the new address on a separate thread. If it has not finished, connectInBackground
     * sees hostAddress still null and resolves the address itself.
     */
    public void setHost(String host, int port) {
        this.host= host;
        this.port= port;
        hostAddress=null;
        new Thread(new Runnable() {
            public void run() {
                targetAddress = new InetSocketAddress(host, port);
                hostAddress= targetAddress;
            }
        }).start();
    }

    //----------------------- util
    public int findBinEnd(byte[] buff) {
        int pos;
        for (pos = 0; pos < buff.length - 3; pos++) {
            if (buff[pos] == 66 && buff[pos + 1] == 73 && buff[pos + 2] == 78) { //BIN
                return pos + 4; //바이트 xxxx 첫 글자 위치 =마지막 \n 은 자르고 리턴값 사용
            }
        }
        return 0;
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network.
     */
    public boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm== null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo(); // 네트워크 상태 객체를 활용하여 네트워크 상태 정보 찾음.
        if (info== null) return false;
        return info.isConnected(); // 네트워크 연결 상태 확인
    }
}
