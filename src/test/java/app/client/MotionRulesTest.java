/*
 * Robolectric tests of the easing curves, the degree-based trig helpers, little-endian WAV header
 * reads, and effect playback observed through ShadowAudioTrack's write listener. The audio test
 * polls with ProtocolTest.until.
 */
package app.client;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import android.content.Context;

import com.gh.kendo.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Easing curves, slash angles, WAV header fields and effect channels the scenes and the sound player rest on. */
@RunWith(RobolectricTestRunner.class)
public class MotionRulesTest {
	@Test
	public void easingCurves() {
		Easing e = new Easing();
		assertEquals(0f, e.sineValue(0, 10, 100), 0);
		// The sine curve is a quarter wave: 100 × sin 45° ≈ 70.71 at half time. Times past the
		// duration clamp to the full value.
		assertEquals(70.71f, e.sineValue(5, 10, 100), 0.01f);
		assertEquals(100f, e.sineValue(12, 10, 100), 0);
		assertEquals(0f, e.cosValue(0, 10, 100), 0);
		// The cosine curve gives 100 × (1 − cos 45°) ≈ 29.29 at half time.
		assertEquals(29.29f, e.cosValue(5, 10, 100), 0.01f);
		assertEquals(100f, e.cosValue(10, 10, 100), 0);
		// fades: alpha 0 at the start, 255 at the end, sine rises faster than cosine
		assertEquals(0, e.sineStep(0, 1000, 255));
		// Steps truncate toward zero: 255 × 0.7071 ≈ 180.3 gives 180, 255 × 0.2929 ≈ 74.7 gives
		// 74, and −29.29 gives −29, not −30.
		assertEquals(180, e.sineStep(500, 1000, 255));
		assertEquals(255, e.sineStep(1000, 1000, 255));
		assertEquals(0, e.cosStep(0, 1000, 255));
		assertEquals(74, e.cosStep(500, 1000, 255));
		assertEquals(255, e.cosStep(1500, 1000, 255));
		assertEquals(-29, e.cosStep(5, 10, -100));
		// the score label swings out and back: 180 degrees ends at 0
		assertEquals(0, e.sineStepScaled(0, 10, 180, 480));
		// sin(180° × 5/10) = 1 gives the full 480. 15 of 10 clamps to the end, where the half wave
		// is back at 0.
		assertEquals(480, e.sineStepScaled(5, 10, 180, 480));
		assertEquals(0, e.sineStepScaled(10, 10, 180, 480));
		assertEquals(0, e.sineStepScaled(15, 10, 180, 480));
		assertEquals(0, e.linear(0, 10, 255));
		// 127.5 truncates to 127.
		assertEquals(127, e.linear(5, 10, 255));
		assertEquals(255, e.linear(11, 10, 255));
		// the title name eases down from -260 to 20
		e.setRange(240, -260, 240, 20, 1000);
		assertEquals(-260f, e.curveValue(0), 0);
		// −260 + 280 × sin 45° ≈ −62, the sine curve applied to the set range.
		assertEquals(-62f, e.curveValue(500), 0.5f);
		assertEquals(20f, e.curveValue(1000), 0.01f);
		assertEquals(20f, e.curveValue(2000), 0);
	}

	@Test
	public void vectorAnglesAndDegrees() {
		// Angles run clockwise from screen-up, with y pointing down: (7,0) is 90 and (0,9) is 180.
		// Since 480/277 ≈ tan 60°, that vector gives 60.
		int[][] cases = { { 0, -5, 0 }, { 3, -3, 45 }, { 7, 0, 90 }, { 2, 2, 135 }, { 0, 9, 180 },
				{ -4, 4, 225 }, { -1, 0, 270 }, { -6, -6, 315 }, { 480, -277, 60 } };
		for (int[] c : cases)
			assertEquals(c[0] + "," + c[1], c[2], TrigUtil.vectorAngle(c[0], c[1]));
		assertEquals(0.5f, TrigUtil.cosDeg(60), 1e-6f);
		assertEquals(-1f, TrigUtil.cosDeg(180), 1e-6f);
		assertEquals(0.5f, TrigUtil.sinDeg(30), 1e-6f);
		assertEquals(-1f, TrigUtil.sinDeg(270), 1e-6f);
		for (int i = 0; i < 100; i++) {
			float r = TrigUtil.randomRange(1, 3);
			assertTrue(r + " in [1,3)", r >= 1 && r < 3);
		}
	}

	@Test
	public void wavHeaderReadsLittleEndian() {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// A canonical 44-byte PCM header: 16-bit stereo at 44100 Hz makes a byte rate of 44100 × 2
		// × 2 = 176400, and the RIFF size is 36 plus the data size.
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 88200)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
				.putShort((short) 2).putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(88200);
		byte[] h = b.array();
		assertEquals(88236, WavHeader.readInt(h, 4));
		assertEquals(1, WavHeader.readShort(h, 20));
		assertEquals(2, WavHeader.readShort(h, 22));
		assertEquals(44100, WavHeader.readInt(h, 24));
		assertEquals(176400, WavHeader.readInt(h, 28));
		assertEquals(16, WavHeader.readShort(h, 34));
		assertEquals(88200, WavHeader.readInt(h, 40));
	}

	@Test
	public void effectResumesWithinItsDataAndARepeatOnOneChannelDoesNotBlock() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SoundPlayer sound = new SoundPlayer(context);
		List<Integer> written = new ArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (written) { written.add(data.length); }
		};
		// The listener is registered statically on ShadowAudioTrack, so the finally block removes
		// it to keep it out of other tests.
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			sound.playEffect(R.raw.common_ok); // channel 1
			assertTrue(ProtocolTest.until(() -> { synchronized (written) { return !written.isEmpty(); } }, 10000));
			// paused 100 frames into common_ok (mono 16-bit, 4410 data bytes): the other 4210 bytes follow
			sound.savedStates[1] = new TrackState(1, true, R.raw.common_ok, 100, 0, 0);
			sound.resumeMusic();
			ProtocolTest.until(() -> { synchronized (written) { return written.size() >= 2; } }, 10000);
			// 100 mono 16-bit frames are 200 bytes, so the resume writes 4410 − 200 = 4210.
			synchronized (written) { assertEquals(List.of(4410, 4210), written); }

			// the same effect again before the first one's thread has taken the channel's lock
			Thread twice = new Thread(() -> {
				for (int i = 0; i < 2; i++)
					sound.trackInfo[2].play(context, sound.emitters[2], R.raw.common_ok, 0);
			});
			twice.start();
			// The join is limited to 5 s so that a hang fails the assertion instead of stalling
			// the run.
			twice.join(5000);
			assertFalse("deadlocked", twice.isAlive());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}
}
