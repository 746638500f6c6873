// Stand-in for the rank server (a game's server) behind rank-server.example:8081. Plain Java,
// scores kept in memory. It speaks SocketClient's line protocol, one K=V&K=V line per request:
//   CMD=REG&GID=..&TID=..&SC=..&NM=..&NT=..  stores a row, answers CMD=REG&RES=OK
//   CMD=RRG&GID=..&TID=..&MAX=..             answers CMD=RRG&MAX=n then &SC=..&NM=..&NT=.. per
//                                            row, the n best of that GID and TID, best first
//   CMD=SYN                                  keep-alive, no answer
//   anything else                            CMD=ERR&TXT=unknown command
// Run: java -cp CLASSES rankserver.RankServer [port]   (port 8081 by default)
package rankserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankServer {
    static class Row {
        String gid, tid, name, nation;
        int score;
    }

    final int port;
    ServerSocket serverSocket;
    Thread acceptThread;
    final List<Row> rows = new ArrayList<Row>();
    final List<Socket> clients = new ArrayList<Socket>();
    boolean stopped;

    public RankServer(int port) {
        this.port = port;
    }

    /** Listens on 127.0.0.1:port; returns once the socket is bound. */
    public synchronized void start() throws IOException {
        synchronized (clients) {
            stopped = false;
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "rank-server");
        acceptThread.start();
    }

    /** Closes the listening socket and every open connection. */
    public synchronized void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        synchronized (clients) {
            stopped = true;
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
            clients.clear();
        }
        if (acceptThread != null) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket s = serverSocket.accept();
                synchronized (clients) {
                    // accepted while stop() ran: drop it, stop() has closed the others
                    if (stopped) {
                        s.close();
                        return;
                    }
                    clients.add(s);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }, "rank-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Answers each line until the client closes the connection. */
    void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0)
                    continue;
                String answer = answer(line);
                System.out.println("rank-server: " + line + " -> " + answer);
                if (answer != null) {
                    out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (clients) {
                clients.remove(s);
            }
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** The answer line (without its line feed) for one request line, or null for none. */
    String answer(String line) {
        Map<String, String> q = new HashMap<String, String>();
        for (String part : line.split("&")) {
            String[] kv = part.split("=", 2);
            if (!q.containsKey(kv[0]))
                q.put(kv[0], kv.length > 1 ? kv[1] : null);
        }
        String cmd = q.get("CMD");
        if ("SYN".equals(cmd))
            return null;
        if ("REG".equals(cmd)) {
            Row row = new Row();
            row.gid = q.get("GID");
            row.tid = q.get("TID");
            row.name = q.get("NM") != null ? q.get("NM") : "guest";
            row.nation = q.get("NT") != null ? q.get("NT") : "KOR";
            try {
                row.score = Integer.parseInt(q.get("SC"));
            } catch (NumberFormatException e) {
                return "CMD=ERR&TXT=bad score";
            }
            synchronized (rows) {
                rows.add(row);
            }
            return "CMD=REG&RES=OK";
        }
        if ("RRG".equals(cmd)) {
            int max = 10;
            try {
                max = Integer.parseInt(q.get("MAX"));
            } catch (NumberFormatException e) {
                // default 10
            }
            List<Row> found = new ArrayList<Row>();
            synchronized (rows) {
                for (Row r : rows) {
                    if (same(r.gid, q.get("GID")) && same(r.tid, q.get("TID")))
                        found.add(r);
                }
            }
            // Stable sort: equal scores keep the order they were registered in.
            found.sort((a, b) -> Integer.compare(b.score, a.score));
            int n = Math.max(0, Math.min(max, found.size()));
            StringBuilder sb = new StringBuilder("CMD=RRG&MAX=").append(n);
            for (int i = 0; i < n; i++) {
                Row r = found.get(i);
                sb.append("&SC=").append(r.score).append("&NM=").append(r.name).append("&NT=").append(r.nation);
            }
            return sb.toString();
        }
        return "CMD=ERR&TXT=unknown command";
    }

    static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        RankServer server = new RankServer(port);
        server.start();
        System.out.println("rank-server: listening on 127.0.0.1:" + port);
        server.acceptThread.join();
    }
}
