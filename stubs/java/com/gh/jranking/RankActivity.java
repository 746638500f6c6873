// Stand-in for the ranking library's screen (com.gh.jranking.RankActivity), as MainGame opens it.
// It shows the extras it was sent; with a SCORE it registers the score at the rank server IP:PORT
// on a background thread (one line: CMD=REG&GID=..&TID=..&SC=..&NM=..&NT=..); it then finishes
// with RESULT_OK and NICK, UID and TID.
package com.gh.jranking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TreeSet;

public class RankActivity extends Activity {
    static final String TAG = "RankActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // What it was sent, one extra a line, by key.
        StringBuilder text = new StringBuilder();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<String>(extras.keySet())) {
                text.append(key).append(": ").append(extras.get(key)).append('\n');
            }
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);

        String nick = intent.getStringExtra("NICK");
        if (nick == null || nick.length() == 0)
            nick = "guest";
        int tid = intent.getIntExtra("TID", 0);
        // The UID sent, or a positive id made from the nick when none (or -1) was sent.
        int uid = intent.getIntExtra("UID", -1);
        if (uid <= 0)
            uid = 1 + (nick.hashCode() & 0xffff);

        if (intent.hasExtra("SCORE")) {
            register(intent.getStringExtra("IP"), intent.getIntExtra("PORT", 8081),
                    "CMD=REG&GID=" + intent.getStringExtra("GID") + "&TID=" + tid
                    + "&SC=" + intent.getIntExtra("SCORE", 0) + "&NM=" + nick + "&NT=" + country());
        }

        Intent result = new Intent();
        result.putExtra("NICK", nick);
        result.putExtra("UID", uid);
        result.putExtra("TID", tid);
        setResult(RESULT_OK, result);
        finish();
    }

    static String country() {
        try {
            String c = Locale.getDefault().getISO3Country();
            if (c != null && c.length() > 0)
                return c;
        } catch (Exception e) {
            // no three-letter code for this locale
        }
        return "KOR";
    }

    /** Sends one line to host:port and reads the one-line answer, on its own thread; a failure is only logged. */
    static void register(final String host, final int port, final String line) {
        new Thread(new Runnable() {
            public void run() {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, port), 5000);
                    socket.setSoTimeout(5000);
                    OutputStream out = socket.getOutputStream();
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    Log.d(TAG, "register " + line + " -> " + in.readLine());
                } catch (Exception e) {
                    Log.w(TAG, "register failed: " + host + ":" + port + " " + e);
                } finally {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        // already closed
                    }
                }
            }
        }, "rank-register").start();
    }
}
