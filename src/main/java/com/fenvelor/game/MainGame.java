/*
 * Runs the game as one Android activity. onCreate builds a vertical LinearLayout that holds a
 * FrameLayout around a GameView, sized to the display height minus a bottom strip. It either
 * creates that view or takes it back from the map onRetainNonConfigurationInstance returned, so
 * the game thread survives a configuration change. Lifecycle callbacks pass pause and resume on to
 * the view's game thread and record the phase in the static stateFlag, which onCreate checks
 * before starting. The game answers back in three ways: through the Handler from
 * getMessageHandler, through onSceneReady and onResultShown for interstitials, and through dialogs
 * whose buttons write codes into input button 5. Permissions are asked one at a time from a queue,
 * and picked images and ranking choices come back through onActivityResult.
 */
package com.fenvelor.game;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import client.BaseActivity;
import app.client.BitmapTile;
import app.util.AdUnitIds;
import app.util.BitmapFileUtils;

import com.gh.jranking.RankActivity;
import com.gh.kendo.R;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MainGame extends BaseActivity {
    /**
     * Static, so one value is shared by every instance. onCreate finishes at once unless it is 0.
     * onDestroy, onResume and onRestoreInstanceState put it back to 0.
     */
    public static int stateFlag = 0; // 1 = paused, -1 = destroying, 3 = retained across a configuration change
    public static String logTag = "fenvelor";
    /**
     * Static copy of the latest value onWindowFocusChanged received, so other classes can read it
     * without a reference to the activity.
     */
    public static boolean hasWindowFocus = false;
    /**
     * Static; non-null while a back-press exit warning is pending. onKeyDown clears it once the
     * toast is found hidden.
     */
    public static Toast exitToast = null;
    public Display display;
    public GameView gameCanvas;
    public LinearLayout rootLayout;
    public FrameLayout gameContainer;
    public LayoutInflater inflater;
    WebView webView;
    /**
     * Banner view that loadAdOrWebView places in rootLayout. It is null before that and after
     * onDestroy. The ticker, showBanner and hideBanner test whether it is shown with indexOfChild.
     */
    c1.h_2 bannerAd;
    /**
     * Set by the load callback in loadInterstitial. It is cleared on a load failure and by the
     * dismiss and show-failure callbacks. While it is null, showInterstitial does nothing.
     */
    n1.a_2 interstitialAd;
    /**
     * Started at most once, by startTicker.
     */
    Thread ticker;
    Handler messageHandler;
    /**
     * Never set false here, so the ticker counts whenever a banner exists.
     */
    boolean timerRunning = true;
    /**
     * Milliseconds the banner stays in rootLayout before the ticker hides it. loadAdOrWebView
     * resets it to 0.
     */
    int bannerTimeoutMs = 0;
    /**
     * Milliseconds the banner stays out of rootLayout before the ticker shows it again.
     */
    int bannerShowMs = 0;
    /**
     * onRequestPermissionsResult reacts only to results carrying this code.
     */
    public final int PERMISSION_REQUEST_CODE = 9122;
    /**
     * Queue of permissions still to ask. Only its head is requested, and an entry leaves the queue
     * only once requestPermission finds it granted.
     */
    ArrayList<String> pendingPermissions = new ArrayList<String>();
    /**
     * Written from the ticker thread and reset to 0 each time the banner is toggled.
     */
    int elapsedMs = 0;
    /**
     * True after a back press has shown the exit toast. A second press while it is true closes the
     * game.
     */
    private boolean exitPending = false;
    /**
     * Ad request builder. It is null until onSceneReady or loadAdOrWebView builds it, and
     * loadInterstitial dereferences it, so one of those must run first.
     */
    c1.f_2.a_2 adRequest;

    /**
     * Takes the GameView back from the map that onRetainNonConfigurationInstance handed over, then
     * empties the map. Returns false when a view was restored and true when there was none;
     * onCreate ignores the result and instead tests gameCanvas for null.
     */
    private boolean restoreFromRetained() {

        if (getLastNonConfigurationInstance() != null) {
            HashMap data = ((HashMap) getLastNonConfigurationInstance());
            gameCanvas = (GameView) data.get("worker");
            Log.d(this.toString(), "restore!!!" + gameCanvas.gameThread);
            // Drops the map's own reference to the view once the field holds it.
            data.clear();
            return false;
        }

        return true;
    }

    /**
     * requestCode must stay below 3 for onActivityResult to decode the
     * picked image.
     */
    void pickImage(int requestCode) {
        // The result comes back to onActivityResult under the same request code; the message
        // handler uses codes 1 and 2.
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, requestCode);
    }

    /**
     * Opens RankActivity in default mode with the player's score and life. Its result returns as
     * request code 11, where onActivityResult saves the chosen user and reopens the ranking in
     * tids mode.
     */
    void openRanking(String gameId, String version, int tableId, int userId, String nickname, int score, int life,
            String msg, String customKey, String customValue) {
        Intent i = new Intent(this, RankActivity.class);
        i.putExtra("TYPE", 1); // 0 : tids , 1 : default
        i.putExtra("GID", gameId);
        i.putExtra("VER", version);
        i.putExtra("TID", tableId);
        i.putExtra("UID", userId);
        i.putExtra("NICK", nickname);
        i.putExtra("CMT", msg);
        i.putExtra("IP", "rank-server.example"); // 서버 IP주소 설정
        i.putExtra("PORT", 8081); // 소켓포트 번호 설정
        i.putExtra("ORT", 1);
        i.putExtra("SCORE", score); // 점수 등록
        i.putExtra("LV", life); // life 등록
        // The caller may add one extra under a key of its choosing; it is skipped when the key is
        // null, but customValue may itself be null.
        if (customKey != null) {
            i.putExtra(customKey, customValue);
        }
        startActivityForResult(i, 11);

    }

    /**
     * Returns the display captured in onCreate from WindowManager instead of the platform lookup,
     * so it is null before onCreate has run.
     */
    @Override
    public Display getDisplay() {
        return display;
    }

    // Shows and hides the banner in turns, checked once a second
    public void startTicker() {
        // Guards against a second ticker thread.
        if (ticker != null)
            return;
        ticker = new Thread(new Runnable() {
            public void run() {

                // The loop ends only when the thread is interrupted during its sleep.
                for (;;) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                    // Counting starts only once loadAdOrWebView has created a banner.
                    if (bannerAd != null && timerRunning) {
                        elapsedMs += 1000;
                        // Each pass adds 1000, and a toggle needs strictly more than the limit.
                        // With bannerShowMs at 3000, the counts 1000, 2000 and 3000 fail, and at
                        // 4000 the banner is shown again.
                        if (rootLayout.indexOfChild(bannerAd) == -1 && elapsedMs > bannerShowMs) {
                            // Called from this background thread; showBanner posts the view change
                            // to the UI thread.
                            showBanner();
                            elapsedMs = 0;
                        } else if (rootLayout.indexOfChild(bannerAd) != -1 && elapsedMs > bannerTimeoutMs) {
                            hideBanner();
                            elapsedMs = 0;
                        }

                    }
                }

            }

        });
        ticker.start();
    }

    /**
     * Asks for one permission. When it is already granted, the method removes it from the queue
     * and moves on, so a queue of already granted permissions is emptied in one chain of calls. A
     * request the user denies stops the chain in onRequestPermissionsResult.
     */
    void requestPermission(final String permission) {
        // 1. 권한이 부여되었는지 확인한다
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            Log.d(logTag, "Permission proc " + permission);

            // 2. 권한이 부여되지 않았으면, 권한에 대한 부가설명(rationale) 보여줄지 아니면 바로 권한 획득 시도합니다
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                ActivityCompat.requestPermissions(MainGame.this,
                        new String[] { permission }, PERMISSION_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(MainGame.this,
                        new String[] { permission }, PERMISSION_REQUEST_CODE);
            }
        } else {
            Log.d(logTag, "Permission GRANTED! " + permission);
            // Removes the first equal entry, which is the queue head that requestNextPermission
            // passed in.
            pendingPermissions.remove(permission);
            pendingPermissions.trimToSize();
            requestNextPermission();
        }
    }

    /**
     * Asks for the queue head. After the system reports a grant, onRequestPermissionsResult calls
     * this again; the same head is then checked, found granted, removed, and the next one is
     * asked.
     */
    void requestNextPermission() {
        if (pendingPermissions.size() > 0)
            requestPermission(pendingPermissions.get(0));
        else
            Log.d(logTag, "Permission Cleard!");
    }

    /**
     * Turns JavaScript off, stops loading, clears the view's state and destroys it. Nulling the
     * field makes later calls do nothing, and onDestroy relies on that.
     */
    public void releaseWebView() {
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(false);
            webView.stopLoading();
            webView.clearFormData();
            webView.clearHistory();
            webView.clearMatches();
            webView.clearSslPreferences();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * With showAds true and an interstitial loaded, the activity stays open while the ad is shown.
     * It finishes from the listener methods that log a click, a dismissal or a failure to show. In
     * every other case it finishes at once.
     */
    public void showInterstitialThenFinish(boolean showAds) {

        if (showAds && interstitialAd != null) {
            interstitialAd.c(new c1.k_2() {
                @Override
                public void a() {
                    Log.d(TAG, "Ad was clicked.");
                    finish();
                }

                @Override
                public void b() {
                    Log.d(TAG, "Ad dismissed fullscreen content.");
                    // Clearing the field lets a later loadInterstitial fetch a fresh ad and stops
                    // showInterstitial from reusing this one.
                    interstitialAd = null;
                    finish();
                }

                @Override
                public void c(c1.a_2 adError) {
                    Log.e(TAG, "Ad failed to show fullscreen content.");
                    interstitialAd = null;
                    finish();
                }

                @Override
                public void d() {
                    Log.d(TAG, "Ad recorded an impression.");
                }

                @Override
                public void e() {
                    Log.d(TAG, "Ad showed fullscreen content.");
                }
            });

            showInterstitial();
        } else {
            // onKeyDown passes false, so the back-button exit always takes this path.
            finish();
        }
    }

    /**
     * Listener attached to each banner by loadAdOrWebView. Only h has a body: it moves bannerAd to
     * the end of rootLayout, below the game container.
     */
    class BannerListener extends c1.c_2 {
        int loadCount = 0;

        @Override
        public void d() {
        }

        @Override
        public void h() {
            // addView throws when the view already has a parent, so the banner is detached first;
            // removing a view that is not a child does nothing.
            rootLayout.removeView(bannerAd);
            rootLayout.addView(bannerAd);
        }

        @Override
        public void m() {
        }
    }
    
    /**
     * Opens RankActivity in tids mode on table tableId. tids lists the tables as id,name pairs
     * separated by slashes, as in the value onActivityResult passes. The result comes back as
     * request code 10, which onActivityResult hands only to super.
     */
    void openRankingWithTids(String gameId, String version, int tableId, String tids, int userId, String nick, String customKey, String customValue) {
        Intent i = new Intent(this, RankActivity.class);
        i.putExtra("TYPE", 0); // 0 : tids , 1 : default
        i.putExtra("GID", gameId);
        i.putExtra("VER", version);
        i.putExtra("TID", tableId);
        i.putExtra("TIDS", tids);
        i.putExtra("UID", userId);
        i.putExtra("NICK", nick);
        i.putExtra("IP", "rank-server.example");// 서버 IP주소 설정
        i.putExtra("PORT", 8081);// 소켓포트 번호 설정
        i.putExtra("ORT", 1);
        if (customKey != null) {
            i.putExtra(customKey, customValue);
        }
        startActivityForResult(i, 10);
    }

    /**
     * A non-null countryCode (the ISO3 country LogoScene reads) marks the canvas as set up, so later calls
     * return early. It is set after the views are added; a region with no three-letter code keeps
     * its two-letter one.
     */
    public void setupCanvas() {
        if (gameCanvas.countryCode != null)
            return;
        // Screen setup runs before the view is attached and sized.
        gameCanvas.initScreen(display);
        float pix = BaseActivity.toPixels(this, 50);
        try {
            gameContainer.addView(gameCanvas);
            // The container takes the full display width and the height minus toPixels(this, 50).
            // That leaves a strip below for the banner or for the web view loadAdOrWebView adds at
            // the same height.
            rootLayout.addView(gameContainer, display.getWidth(), display.getHeight() - (int) pix);
            gameCanvas.setScreenSize(display.getWidth(), (display.getHeight() - (int) pix));
            gameCanvas.countryCode = getResources().getConfiguration().locale.getISO3Country();

        } catch (Exception e) {
            // Also set on the failure path, so an exception from addView still marks the canvas as
            // set up and a later call does not retry.
            gameCanvas.countryCode = getResources().getConfiguration().locale.getCountry();

            Log.d(null, e + " create error");
        }
    }

    /**
     * startActivity throws ActivityNotFoundException when nothing can view the URI. The update
     * dialog uses this with gameCanvas.updateUrl.
     */
    void openUrl(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    /**
     * Results other than RESULT_OK are dropped before any branch, so a scene gets no onMessage for
     * a cancelled pick. Codes 1 and 2 carry a picked image, 11 carries the user chosen in
     * RankActivity, and any other code reaches only super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK)
            return;

        if (requestCode < 3) {
            BitmapTile tile = null;
            if (data != null && !data.equals(null)) {
                try {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // Resolves the picked content URI to a file path before decoding.
                        String path = BitmapFileUtils.getPathFromUri(BaseActivity.appContext, uri);
                        File source = new File(path);
                        Bitmap bmp;
                        try {
                            // Request 1 asks loadBitmap for 480 by 480 and request 2 for 200 by
                            // 200.
                            if (requestCode == 1)
                                bmp = BitmapFileUtils.loadBitmap(source, 480, 480);
                            else
                                bmp = BitmapFileUtils.loadBitmap(source, 200, 200);
                        } catch (IOException e) {
                            bmp = null;
                            e.printStackTrace();
                        }
                        // When decoding fails, tile stays null and the scene still gets onMessage,
                        // the same as when no data came back.
                        if (bmp != null)
                            tile = new BitmapTile(bmp);

                        GameScene currentScene = gameCanvas.scene;
                        if (currentScene != null) {
                            // The scene receives the request code, so it can tell which picker
                            // answered.
                            currentScene.onMessage(requestCode, tile);
                        }
                        System.gc();
                    }

                } catch (Exception e) {
                    // Any exception on this path is logged, and the scene is not told.
                    Log.e("act r=" + requestCode, "e=" + e);
                }
            } else {
                // super runs here, and the return keeps it from running a second time at the end.
                super.onActivityResult(requestCode, resultCode, data);

                GameScene currentScene = gameCanvas.scene;
                if (currentScene != null) {
                    currentScene.onMessage(requestCode, null);
                }
                return;
            }
        } else if (requestCode == 11) {
            // Stores the nickname and uid chosen in RankActivity, then saves the settings inside
            // one open/close pair on the database.
            gameCanvas.settings.note = data.getStringExtra("NICK");// 선택한 유저의 닉네임
            gameCanvas.settings.selected = data.getIntExtra("UID", -1);// 선택한 유저의 uid

            gameCanvas.database.open();
            gameCanvas.database.save(gameCanvas.settings);
            gameCanvas.database.close();
            // Reopens the ranking in tids mode on the table RankActivity returned, or 0 when it
            // returned none. The BGID extra carries the background drawable's resource id as a
            // string.
            openRankingWithTids(gameCanvas.dbName, gameCanvas.version,
                    data.getIntExtra("TID", 0), "0,TIME ATTACK/1,INFINITY",
                    gameCanvas.settings.selected,
                    gameCanvas.settings.note,
                    "BGID", String.valueOf(R.drawable.fenvelor_rankbg));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A nonzero flag means an earlier instance is paused, being destroyed or retained. This
        // new one finishes at once instead of starting a second game.
        if (stateFlag != 0) {
            System.out.println("add new activity" + stateFlag);
            finish();
            return;
        }
        // Constructed without keeping the result; loadInterstitial and loadAdOrWebView later read
        // AdUnitIds.instance.
        new AdUnitIds();
        Display disp = ((WindowManager)
                this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        display = disp;

        rootLayout = new LinearLayout(this);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, 0);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(rootParams);

        gameContainer = new FrameLayout(this);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT, 0);
        gameContainer.setLayoutParams(containerParams);

        // Keeps the screen from dimming while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(rootLayout);
        // Must run before the null test below, which decides between building a new GameView and
        // reattaching the retained one.
        restoreFromRetained();

        stateFlag = 0;
        inflater = (LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        MobileAds.a(this, new i1.c_2() {
            @Override
            public void a(i1.b_2 initializationStatus) {

            }
        });

        if (null == gameCanvas) {
            Log.d(null, "create canvas");
            // Built with the application context, so the view does not hold this activity as its
            // context.
            gameCanvas = new GameView(this.getApplicationContext(),
                    null, this);
            gameCanvas.ready = false;
            setupCanvas();

        } else {
            gameCanvas.context = this.getApplicationContext();
            gameCanvas.mainGame = this;
            gameContainer.addView(gameCanvas);
            rootLayout.addView(gameContainer, display.getWidth(), display.getHeight() - (int) BaseActivity.toPixels(this, 50));
            Log.d(null, "rest canvas");
        }

        // Created on the main thread, so its no-argument constructor binds it to the main Looper
        // and handleMessage runs there. Code 0 passes msg.obj as a String to startMessageAction,
        // and codes 1 and 2 open the image picker with that same code.
        messageHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case 0:
                        startMessageAction(MainGame.this.getApplicationContext(), (String) msg.obj);
                        break;
                    case 1:
                        pickImage(1);
                        break;
                    case 2:
                        pickImage(2);
                        break;
                }
                Log.d("act", "handle msg = " + msg.toString());
                super.handleMessage(msg);
            }
        };

        stateFlag = 0;
        Log.d(null, "start on create" + gameCanvas.gameThread);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // check permissions
        pendingPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
        // The list is filled before requestNextPermission starts the chain.
        pendingPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        pendingPermissions.trimToSize();
        requestNextPermission();
    }

    /**
     * Builds the dialog for an id. Ids 2, 9 and 10 take their title and message from gameCanvas.
     * Buttons answer the game by marking input button 5 pressed with a code: 1000 and 1001 for yes
     * and no on id 0, and 11002 for OK on ids 2 and 10.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 0:
                builder.setTitle(R.string.fenvelor_pause_info).setMessage(R.string.fenvelor_pause_info);
                builder.setPositiveButton(R.string.fenvelor_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        gameCanvas.input.buttons[5].pressed = true;
                        gameCanvas.input.buttons[5].code = 1000;
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.fenvelor_no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        gameCanvas.input.buttons[5].pressed = true;
                        gameCanvas.input.buttons[5].code = 1001;
                        dialog.dismiss();
                    }
                });
                // The dialog cannot be cancelled, so the game gets either 1000 or 1001.
                builder.setCancelable(false);
                break;
            case 2:
                builder.setTitle(gameCanvas.title).setMessage(gameCanvas.message);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        gameCanvas.input.buttons[5].pressed = true;
                        gameCanvas.input.buttons[5].code = 11002;

                        dialog.dismiss();
                    }
                });

                break;
            case 9:
                builder.setTitle(gameCanvas.title).setMessage(gameCanvas.message);

                builder.setPositiveButton(R.string.fenvelor_update, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the update link; No only dismisses and sends the game no code.
                        openUrl(gameCanvas.updateUrl);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.fenvelor_no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);

                break;

            case 10:
                builder.setTitle(gameCanvas.title).setMessage(gameCanvas.message);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        gameCanvas.input.buttons[5].pressed = true;
                        gameCanvas.input.buttons[5].code = 11002;

                        dialog.dismiss();
                        // Stops the scene before finishing, the same order the back-button exit
                        // uses.
                        if (gameCanvas.gameThread != null)
                            gameCanvas.gameThread.stopScene(0, 0, 0, 0);
                        finish();
                    }
                });
                builder.setCancelable(false);

                break;
            // Has a title and message but no buttons, and stays cancelable. Any other id gets an
            // empty dialog.
            case 100:
                builder.setTitle(R.string.fenvelor_pause_info).setMessage(R.string.fenvelor_pause_info);
                break;
            default:
                break;
        }
        return builder.create();
    }

    /**
     * The GameView is released only when no configuration change is under way. During a change,
     * onRetainNonConfigurationInstance has already handed it to the next instance.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        inflater = null;
        // Marked -1 during teardown and reset to 0 at the end, so the next onCreate may proceed.
        stateFlag = -1;
        if (this.isFinishing()) {

        }
        Log.d(null, " create destroy in");
        // Detaching the GameView first lets the next instance add it to its own container; addView
        // throws while the view still has a parent.
        if (gameContainer != null)
            gameContainer.removeAllViews();
        if (rootLayout != null) {
            if (!isChangingConfigurations())
                gameCanvas.release();
            rootLayout.removeAllViews();
            rootLayout.destroyDrawingCache();
            rootLayout = null;

        }
        if (messageHandler != null)
            messageHandler = null;
        releaseWebView();

        if (bannerAd != null) {
            bannerAd.a();
        }

        bannerAd = null;
        gameContainer = null;
        System.gc();
        stateFlag = 0;
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (gameCanvas.scene != null) {

            if (keyCode == KeyEvent.KEYCODE_BACK) {

                if (exitPending && exitToast != null) {
                    // Below API 30 there is no hide callback, so the toast view is checked
                    // instead. Once it is hidden, the earlier press is forgotten and this press
                    // counts as a first press.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        View view = exitToast.getView();
                        if (view != null && !view.isShown()) {
                            exitToast = null;
                            exitPending = false;
                        }
                    }
                    if (exitPending) {

                        if (gameCanvas.gameThread != null) {
                            gameCanvas.gameThread.stopScene(0, 0, 0, 0);
                        }

                        showInterstitialThenFinish(false);
                    }
                }
                // Also reached after that reset, so the toast is shown again rather than closing
                // the game.
                if (!exitPending) {

                    if (exitToast == null) {
                        exitToast = Toast.makeText(this, R.string.fenvelor_exit_info, Toast.LENGTH_LONG);
                        // From API 30 the hide callback resets the state instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            exitToast.addCallback(new Toast.Callback() {
                                @Override
                                public void onToastHidden() {
                                    super.onToastHidden();
                                    exitToast = null;
                                    exitPending = false;
                                }

                                @Override
                                public void onToastShown() {
                                    super.onToastShown();
                                }
                            });
                        }
                    }
                    exitToast.show();
                    exitPending = true;
                }
                return false;
            }
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While this is 1, a new onCreate finishes at once; onResume sets it back to 0.
        stateFlag = 1;
        if (gameCanvas.gameThread != null)

            gameCanvas.gameThread.pauseScene(0, 0, 0, 0);
        Log.d(null, " create pause in");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // A grant continues with the queue. A denial shows a toast and stops asking, so the
            // remaining permissions wait for the next onCreate.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestNextPermission();
            } else {
                Toast.makeText(this, "권한 사용에 동의가 필요합니다.", Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.d(null, " create restart in");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(null, " create rest in");
        stateFlag = 0;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the scene paused in onPause or onSaveInstanceState.
        if (gameCanvas.gameThread != null)
            gameCanvas.gameThread.resumeScene(0, 0, 0, 0);
        gameCanvas.requestLayout();
        Log.d(null, " create resume in");
        stateFlag = 0;

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Log.d(null, " onRetainNonConfigurationInstance in");
        HashMap saved = new HashMap();
        // restoreFromRetained reads the view back under the key worker.
        saved.put("worker", gameCanvas);
        Log.d(null, "worker save " + gameCanvas.gameThread);
        stateFlag = 3;
        return saved;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(null, " create save in");
        // Pauses the scene here too, since state can be saved without a pause following.
        if (gameCanvas.gameThread != null)
            gameCanvas.gameThread.pauseScene(0, 0, 0, 0);
        stateFlag = 1;

    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(null, " create start in");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(null, " create stop in");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hasWindowFocus = hasFocus;

    }

    /**
     * Runs on the UI thread and does nothing while an ad is already loaded. The callback's b
     * stores the new ad, and a clears the field.
     */
    public void loadInterstitial() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd == null) {
                    String unitId = AdUnitIds.instance.getInterstitialAdUnitId();
                    n1.a_2.b(BaseActivity.appContext, unitId, adRequest.c(),
                            new n1.b_2() {
                                @Override
                                public void a(c1.l_2 loadAdError) {
                                    interstitialAd = null;
                                }

                                @Override
                                public void b(n1.a_2 newInterstitialAd) {
                                    interstitialAd = newInterstitialAd;
                                }
                            });
                }
            }
        });
    }

    public void showInterstitial() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no ad has loaded, or when a callback has cleared it.
                if (interstitialAd != null) {
                    interstitialAd.e(MainGame.this);
                }
            }
        });
    }

    /**
     * A game scene has finished loading: an interstitial is loaded for its result. adRequest is
     * built here when loadAdOrWebView has not built it yet.
     */
    public void onSceneReady() {
        if (adRequest == null)
            adRequest = new c1.f_2.a_2();
        // adRequest is built before loadInterstitial, which dereferences it.
        loadInterstitial();
    }

    /**
     * A game's result popup has slid in: the loaded interstitial, if any, is shown.
     */
    public void onResultShown() {
        showInterstitial();
    }

    void showBanner() {
        // Checks membership on the calling thread, which may be the ticker, and changes the layout
        // only on the UI thread.
        if (rootLayout.indexOfChild(bannerAd) == -1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rootLayout.addView(bannerAd);
                }
            });
        }
    }

    void hideBanner() {
        // Same pattern as showBanner, so a banner already removed is not removed twice.
        if (rootLayout.indexOfChild(bannerAd) != -1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rootLayout.removeView(bannerAd);
                }
            });
        }
    }

    /**
     * With a null url, replaces any banner with a new one added below the game and starts an
     * interstitial load. Otherwise it adds a JavaScript-enabled WebView on url, with full width
     * and the strip height setupCanvas leaves free.
     */
    void loadAdOrWebView(String url, String content) {
        float pix = BaseActivity.toPixels(this, 50);
        if (url == null) {

            bannerTimeoutMs = 0;
            bannerShowMs = 0;

            // The old banner is taken out of the layout and its a() is called before replacement,
            // so rootLayout holds at most one banner.
            if (bannerAd != null) {
                if (rootLayout.indexOfChild(bannerAd) != -1)
                    rootLayout.removeView(bannerAd);
                bannerAd.a();
                bannerAd = null;
            }

            String bannerAdUnitId = AdUnitIds.instance.getBannerAdUnitId();
            bannerAd = new c1.h_2(this);
            bannerAd.setAdSize(c1.g_2.i);
            bannerAd.setAdUnitId(bannerAdUnitId);
            c1.f_2 bannerRequest = new c1.f_2.a_2().c();

            bannerAd.setAdListener(new BannerListener());
            bannerAd.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            // Added after the game container, so it sits beneath the game in the vertical layout.
            rootLayout.addView(bannerAd);
            bannerAd.requestFocus();
            bannerAd.b(bannerRequest);
            if (bannerTimeoutMs > 0)
                startTicker();

            // A fresh builder replaces any that onSceneReady built.
            adRequest = new c1.f_2.a_2();
            loadInterstitial();
        } else {
            webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
            rootLayout.addView(webView, display.getWidth(), (int) pix);
        }
    }

    /**
     * Returns null before onCreate builds the handler and after onDestroy clears it.
     */
    public Handler getMessageHandler() {
        return messageHandler;
    }

}
