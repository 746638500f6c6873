/*
 * Tests QueryString's key=value text and SocketClient's packet reading and sending, with a
 * loopback ServerSocket as the server. connect() pairs the client with the accepted peer socket,
 * and send() writes raw bytes from the server side. responses() and until() poll the client's list
 * because packets arrive asynchronously.
 */
package app.client;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The ranking socket's rules: QueryString text and SocketClient packets against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	ServerSocket server;
	SocketClient client;
	Socket peer;

	@After
	public void close() throws Exception {
		if (client != null && client.responses != null) client.close();
		if (peer != null) peer.close();
		if (server != null) server.close();
	}

	/**
	 * Polls every 10 ms until the condition holds or ms pass, then checks once more so a condition
	 * met at the deadline still counts. MotionRulesTest uses it too.
	 */
	static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return condition.getAsBoolean();
	}

	/** Connects a client to a server on an ephemeral port; peer is the server's end. */
	void connect() throws Exception {
		// Port 0 lets the system pick a free port.
		server = new ServerSocket(0);
		// An existing client is kept so that a test can enqueue before connecting.
		if (client == null) client = new SocketClient(null);
		client.setHost("127.0.0.1", server.getLocalPort());
		assertTrue(client.connect());
		// connect can return before accept because the listening socket queues the connection.
		peer = server.accept();
		peer.setSoTimeout(3000);
	}

	void send(String text, byte... body) throws Exception {
		OutputStream out = peer.getOutputStream();
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	boolean responses(int n) throws InterruptedException {
		// Reads the size while holding the client's monitor.
		return until(() -> { synchronized (client) { return client.responses.size() >= n; } }, 3000);
	}

	@Test
	public void queryStringParsesParts() {
		// NM=a=b splits at the first '='. FLAG has no '=' and becomes a key with a null value. SC
		// appears twice.
		QueryString q = new QueryString("CMD=RRG&MAX=2&SC=30&NM=a=b&FLAG&SC=20");
		assertEquals("RRG", q.getCommand());
		assertEquals("a=b", q.getParam("NM"));
		assertTrue(q.hasParam("FLAG"));
		assertNull(q.getParam("FLAG"));
		assertNull(q.getParam("TXT"));
		assertNull(new QueryString("TXT=x").getCommand());
		// the ranking answer reads repeated keys in turn
		assertEquals(2, q.removeIntParam("MAX"));
		assertEquals(30, q.removeIntParam("SC"));
		assertEquals(20, q.removeIntParam("SC"));
		assertEquals(0, q.removeIntParam("SC"));
		assertEquals("a=b", q.removeParam("NM"));
		q.removeParam("FLAG");
		q.setCommand("NOT");
		assertEquals("NOT", q.getCommand());
		q.rebuildQuery();
		// With the other keys removed, only the command remains in the rebuilt text.
		assertEquals("CMD=NOT", q.getQueryText());
	}

	@Test
	public void queryStringRebuildsTheRankRequest() {
		QueryString q = new QueryString();
		q.rebuildQuery();
		assertEquals("", q.getQueryText());
		q.setCommand("RRG");
		q.setParam("GID", "kendo");
		q.setIntParam("TID", 0);
		q.setIntParam("TID", 1);
		q.setParam("GID", "kendo2");
		q.rebuildQuery();
		// Setting a key again replaces its value in place, so GID stays ahead of TID.
		assertEquals("CMD=RRG&GID=kendo2&TID=1", q.getQueryText());
		assertEquals("RRG", new QueryString(q.getQueryText()).getCommand());
	}

	@Test
	public void socketClientParsesBinTextAndErrPackets() throws Exception {
		connect();
		// The bytes after BIN= run up to the newline (10), which is not kept: the packet holds 1,
		// 0, 200.
		send("CMD=PIC&NAME=face.png&BIN=", (byte) 1, (byte) 0, (byte) 200, (byte) 10);
		assertTrue(responses(1));
		assertEquals("PIC", client.responses.get(0).getCommand());
		assertArrayEquals(new byte[] { 1, 0, (byte) 200 }, client.responses.get(0).bytes);
		send("CMD=RRG\nCMD=NOT\n");
		assertTrue("text packet after a BIN packet", responses(3));
		assertEquals("RRG", client.responses.get(1).getCommand());
		assertEquals("NOT", client.responses.get(2).getCommand());
		assertNull(client.responses.get(2).bytes);
		// ERR=1 sets status 1, takes errorMessage from TXT and ends the connection.
		send("CMD=RRG&ERR=1&TXT=busy\n");
		assertTrue(responses(4));
		assertEquals(1, client.status);
		assertEquals("busy", client.errorMessage);
		assertTrue(until(() -> !client.connected, 2000));
	}

	@Test
	public void socketClientSendsTheQueueOldestFirst() throws Exception {
		List<Integer> events = new ArrayList<>();
		BaseTile callback = new BaseTile() {
			@Override
			public void onNetworkEvent(int status) {
				synchronized (events) { events.add(status); }
			}
		};
		client = new SocketClient(null);
		// Before connect, enqueue refuses the packet.
		assertFalse(client.enqueue(new QueryString("CMD=SYN"), callback));
		connect();
		synchronized (client) { // both queued before the loop sends
			for (String text : new String[] { "CMD=RRG&TID=0", "CMD=NOT" }) {
				QueryString packet = new QueryString(text);
				assertTrue(client.enqueue(packet, callback));
				// as the net ranking does right after enqueue
				packet.clear();
				// The wire text read below still holds both requests even though the packets are
				// emptied here.
				packet.releaseParams();
			}
		}
		InputStream in = peer.getInputStream();
		StringBuilder got = new StringBuilder();
		// Reads single bytes until two newlines arrive, since each packet ends in one.
		for (int lines = 0; lines < 2; ) {
			int b = in.read();
			assertTrue(b >= 0);
			got.append((char) b);
			if (b == '\n') lines++;
		}
		assertEquals("CMD=RRG&TID=0\nCMD=NOT\n", got.toString());
		send("CMD=RRG&MAX=0\n");
		assertTrue(until(() -> { synchronized (events) { return events.size() >= 3; } }, 3000));
		// The first three callbacks carry statuses 0, 0 and 1, in that order.
		assertEquals(List.of(0, 0, 1), events.subList(0, 3));
		assertEquals("RRG", client.responses.get(0).getCommand());
	}

	@Test
	public void socketClientFailsWithoutAHostAndEndsWhenTheServerCloses() throws Exception {
		client = new SocketClient(null);
		boolean[] connected = { true };
		// Runs in a thread joined for at most 5 s, so a hanging connect fails the test.
		Thread attempt = new Thread(() -> connected[0] = client.connect());
		attempt.start();
		attempt.join(5000);
		assertFalse("connect without a host ends", attempt.isAlive());
		assertFalse(connected[0]);
		assertEquals(1, client.status);

		connect();
		// Closing the server's end makes the client add an ERR response and clear connected.
		peer.close();
		assertTrue(responses(1));
		assertEquals("ERR", client.responses.get(0).getCommand());
		assertTrue(until(() -> !client.connected, 2000));
	}
}
