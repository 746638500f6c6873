/*
 * Drives MainGame under Robolectric from the test thread while the game's own thread runs in real
 * time. start builds the activity and fires the surface callbacks, and the touch, back, dialog,
 * pick and rank helpers feed input or results into it. waitMs mixes real sleeps with draining the
 * main looper, so work the game thread posts gets handled. until polls a condition through waitMs,
 * started drains the activity's queued result requests, and screen pauses the game thread through
 * its suspended flag to copy a frame. The play test parses a step script and sends each step to
 * these same helpers, and stop must run after every test because the game thread sits in a static
 * field shared by all tests.
 */
package com.fenvelor.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.gh.jranking.RankActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.client.Mask;
import app.client.Screen;

/**
 * Starts MainGame with Robolectric as its host and plays the steps of -Dplay, separated by ';':
 * wait MS, tap X Y, drag X1 Y1 X2 Y2 (design coordinates), back, dialog yes|no|ok, shot NAME,
 * pick FILE (the gallery's answer), rank (the ranking screen's answer).
 * The tests drive the game through the same calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h850dp-mdpi")
public class Play {
	/**
	 * Set by start and read directly by the other tests; StartMenuTest replaces activity after a
	 * recreate so later calls reach the live one.
	 */
	public ActivityController<MainGame> controller;
	public MainGame activity;
	public GameView view;

	/** Builds the activity and does the phone's part: the surface callbacks start the game thread. */
	public void start() {
		// stateFlag is static, so it is reset before each build; a value left by an earlier test
		// in the same JVM would otherwise carry over.
		MainGame.stateFlag = 0;
		// setup runs the create, start and resume steps, so the activity is resumed before the
		// surface callbacks below.
		controller = Robolectric.buildActivity(MainGame.class).setup();
		activity = controller.get();
		view = activity.gameCanvas;
		// No real surface is ever created here, so both callbacks are called by hand, using the
		// view's own viewWidth and viewHeight as the size.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, view.viewWidth, view.viewHeight);
	}

	/**
	 * The thread comes from a static field, so it may belong to any earlier start; it is null if
	 * none ran. The 2 s join cap keeps a stuck thread from hanging the run.
	 */
	@After
	public void stop() throws InterruptedException {
		GameThread thread = GameView.gameThread;
		if (thread != null) {
			thread.setRunning(false);
			thread.join(2000);
		}
	}

	/** Real time: Robolectric's SystemClock.sleep only moves its own clock. */
	static void rest(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets the game thread run while the main looper handles what it posts. */
	public void waitMs(long ms) {
		// The do-while idles the looper at least once even when ms is 0; each pass runs every task
		// due now, then gives the game thread 10 ms of wall time.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			rest(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Waits until the condition holds or the time is up; returns the condition. */
	public boolean until(BooleanSupplier condition, long ms) {
		// A condition already true returns at once. The final call re-evaluates, so a condition
		// that became true during the last 30 ms wait still counts.
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			waitMs(30);
		return condition.getAsBoolean();
	}

	/**
	 * Drags along the guide line of a sword game's object (the band the mask covers), shifted down
	 * by miss pixels; angle is the scene's slash angle (180 or more: the line rises to the right).
	 * Three moves, a quick swipe: a time-bonus cut must end within a second of the spawn.
	 */
	public void slash(Mask object, int angle, int miss) {
		// Example: a 100x40 layer at (50,300), angle 200, miss 0 gives y0 340, y1 300, d =
		// -40*20/100 = -8, so the drag runs from (30,348) to (170,292). That extends the band's
		// diagonal 20 px beyond each side on the same slope.
		int w = object.getDrawLayer().width, h = object.getDrawLayer().height;
		int left = (int) object.offsetX, top = (int) object.offsetY + miss;
		int y0 = angle >= 180 ? top + h : top, y1 = angle >= 180 ? top : top + h;
		int d = (y1 - y0) * 20 / w;
		drag(left - 20, y0 - d, left + w + 20, y1 + d, 3);
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Design coordinates are multiplied by Screen.scaleX and scaleY into view pixels. The
		// event is recycled right after dispatch, which assumes the view keeps no reference to it.
		// The 80 ms wait gives the game thread frames to see each action.
		MotionEvent event = MotionEvent.obtain(now, now, action, x * Screen.scaleX, y * Screen.scaleY, 0);
		view.onTouchEvent(event);
		event.recycle();
		waitMs(80);
	}

	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Moves at least 30 px apart, one a frame. */
	public void drag(int x1, int y1, int x2, int y2) {
		// Example: 100 px straight down gives hypot 100, /30 = 3.33, so 3 moves of about 33 px; a
		// 20 px drag gives 0, raised to 1.
		drag(x1, y1, x2, y2, (int) Math.max(1, Math.hypot(x2 - x1, y2 - y1) / 30));
	}

	/**
	 * Move i lands i/steps of the way, with integer division, so the last MOVE is exactly (x2,y2)
	 * before the UP.
	 */
	void drag(int x1, int y1, int x2, int y2, int steps) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= steps; i++)
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	public void back() {
		// onKeyDown is called directly, not dispatched through the window; the 50 ms wait lets a
		// toast or a finish take effect.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitMs(50);
	}

	public void dialog(String answer) {
		// The latest dialog Robolectric recorded may already be dismissed. "no" clicks the
		// negative button; any other answer, such as yes or ok, clicks the positive one.
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		shown.getButton(answer.equals("no") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
		waitMs(100);
	}

	/**
	 * The newest request for a result that the activity started and that matches, waiting up to
	 * 10 s; the older ones are dropped, as a phone shows only the newest.
	 */
	IntentForResult started(Predicate<Intent> match) {
		// This is a one-element array because the lambda can only capture effectively final
		// locals. Each check drains the whole queue, and only the first match taken from it is
		// kept; every other request is consumed too and is gone for later calls. After 10 s
		// without a match this throws.
		IntentForResult[] found = { null };
		until(() -> {
			for (IntentForResult f; (f = shadowOf(activity).getNextStartedActivityForResult()) != null;)
				if (found[0] == null && match.test(f.intent))
					found[0] = f;
			return found[0] != null;
		}, 10000);
		if (found[0] == null)
			throw new IllegalStateException("no such request open");
		return found[0];
	}

	/** Answers the newest image pick (request 1 or 2) with a file: uri of the file, as the gallery would. */
	public void pick(File file) {
		IntentForResult pick = started(intent -> Intent.ACTION_PICK.equals(intent.getAction()));
		// receiveResult looks up the request code recorded for this intent, so the activity gets
		// its own pick request code with RESULT_OK and a file: Uri of the absolute path.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
		waitMs(100);
	}

	/** Runs the newest RankActivity that MainGame started and hands its result back, as Android would. */
	public void rank() {
		IntentForResult open = started(intent -> intent.getComponent() != null
				&& RankActivity.class.getName().equals(intent.getComponent().getClassName()));
		// The RankActivity is set up with the exact intent MainGame sent, so it reads the same
		// extras; the result code and intent it holds after setup are handed back.
		RankActivity shown = Robolectric.buildActivity(RankActivity.class, open.intent).setup().get();
		shadowOf(activity).receiveResult(open.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
		waitMs(100);
	}

	/** The game screen, copied between two frames. */
	public Bitmap screen() {
		// suspended is set from the test thread; the 60 ms rest gives the frame in progress time
		// to finish. The immutable ARGB_8888 copy is not changed by later frames.
		GameView.gameThread.suspended = true;
		rest(60);
		Bitmap copy = view.graphics.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		GameView.gameThread.suspended = false;
		return copy;
	}

	public void shot(String name) throws Exception {
		// The path is relative to the working directory, and a shot reusing a name overwrites its
		// PNG; mkdirs does nothing when the folder exists.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void play() throws Exception {
		start();
		// Without -Dplay the script waits 3 s and saves start.png. A missing argument throws
		// ArrayIndexOutOfBoundsException and a bad number throws NumberFormatException, ending the
		// test. An empty step from ";;" becomes "" and hits the default branch.
		for (String step : System.getProperty("play", "wait 3000;shot start").split(";")) {
			String[] a = step.trim().split("\\s+");
			switch (a[0]) {
			case "wait": waitMs(Long.parseLong(a[1])); break;
			case "tap": tap(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
			case "drag": drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])); break;
			case "back": back(); break;
			case "dialog": dialog(a[1]); break;
			case "shot": shot(a[1]); break;
			case "pick": pick(new File(a[1])); break;
			case "rank": rank(); break;
			default: throw new IllegalArgumentException("unknown step: " + step);
			}
		}
	}
}
