/*
 * Robolectric tests for the DTMF decoder activity that synthesise keypad tones as 8000-per-second
 * 16-bit samples and feed them in through a replaced microphone source. setUp installs a source
 * that reads from the shared audio array and advances the fed counter, while the test thread polls
 * that counter. A test launches the activity with screen qualifiers and calls play, which sets the
 * audio, presses Start and waits until the source reads past the end. It then calls idle so the
 * updates the decoder posted reach the views, and asserts on the button, message and tone text.
 */
package org.cynono.dtmfdecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DTMFDecoderTest {
	/**
	 * Keys are laid out as a 4 by 4 keypad: index k has row k >> 2 and column k & 3, so '5' at
	 * index 5 is 770 Hz plus 1336 Hz.
	 */
	private static final String KEYS = "123A456B789C*0#D";
	private static final double[] ROW = {697, 770, 852, 941};
	private static final double[] COLUMN = {1209, 1336, 1477, 1633};

	/**
	 * play swaps in a whole new array rather than writing into this one.
	 */
	private volatile short[] audio = new short[0];
	// samples handed out, silence included
	private volatile int fed;
	private ActivityController<DTMFDecoder> controller;
	private DTMFDecoder activity;

	@Before
	public void setUp()
	{
		// the microphone: the audio a test sets, then silence at the pace of 8000 samples a second
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buf, int off, int size, boolean blocking)
			{
				// Once fed has passed the end of audio, n is zero or negative and the silence
				// branch runs.
				int n = Math.min(size, audio.length - fed);
				if (n > 0) {
					System.arraycopy(audio, fed, buf, off, n);
					fed += n;
					return n;
				}
				try {
					// At 8 samples per millisecond, a 1024-sample read sleeps 128 ms, so silence
					// arrives at about real-time pace.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
				}
				Arrays.fill(buf, off, off + size, (short)0);
				// fed keeps counting past audio.length, which is how play knows the end has been
				// read.
				fed += size;
				return size;
			}
		});
	}

	private void launch(String qualifiers)
	{
		RuntimeEnvironment.setQualifiers(qualifiers);
		controller = Robolectric.buildActivity(DTMFDecoder.class).setup();
		activity = controller.get();
	}

	private View view(int id)
	{
		return activity.findViewById(id);
	}

	private String text(int id)
	{
		return ((TextView)view(id)).getText().toString();
	}

	/** n samples of the sum of the tones f, 7000 each, then 800 samples of silence */
	private static short[] tone(int n, double... f)
	{
		// The 800 trailing zeros are 100 ms of silence after the tone.
		short[] s = new short[n + 800];
		for (int i = 0;i < n;i++) {
			for (double g : f)
				s[i] += (short)(7000 * Math.sin(2 * Math.PI * g * i / 8000));
		}
		return s;
	}

	/** each key for 100 ms, then 100 ms of silence */
	private static short[] keys(String keys)
	{
		// Each key takes 1600 samples: the 800 of tone and the 800 of silence that tone appends.
		short[] s = new short[1600 * keys.length()];
		for (int i = 0;i < keys.length();i++) {
			// Only characters of KEYS work; any other gives -1 and the ROW lookup throws.
			int k = KEYS.indexOf(keys.charAt(i));
			System.arraycopy(tone(800, ROW[k >> 2], COLUMN[k & 3]), 0, s, 1600 * i, 1600);
		}
		return s;
	}

	/** presses Start and feeds the audio to the microphone until it is read past its end */
	private void play(short[]... parts) throws InterruptedException
	{
		short[] all = new short[0];
		for (short[] p : parts) {
			all = Arrays.copyOf(all, all.length + p.length);
			System.arraycopy(p, 0, all, all.length - p.length, p.length);
		}
		// fed is reset before audio is replaced, so the source never pairs the new array with the
		// old count.
		fed = 0;
		audio = all;
		view(R.id.start).performClick();
		// Waiting for fed to exceed the length means at least one silence read followed the audio,
		// with a 30 s limit of 3000 waits of 10 ms.
		for (int t = 0;fed <= all.length && t < 3000;t++)
			Thread.sleep(10);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertStopped() throws InterruptedException
	{
		assertEquals("Start", text(R.id.start));
		assertEquals(View.INVISIBLE, view(R.id.msg).getVisibility());
		// If fed does not change over 100 ms, nothing is reading the microphone any more.
		int n = fed;
		Thread.sleep(100);
		assertEquals(n, fed);
	}

	/** decodes the keys, presses Stop, then runs what the decoder posted */
	private void decodeAndStop(String keys) throws InterruptedException
	{
		play(keys(keys));
		// The button now reads Stop, so this second click stops decoding.
		view(R.id.start).performClick();
		idle();
	}

	/** decodes n keys that don't repeat in a short run, and returns them */
	private String decodeMany(int n) throws InterruptedException
	{
		StringBuilder sent = new StringBuilder();
		for (int i = 0;i < n;i++)
			sent.append(KEYS.charAt(i * 7 % 16));
		decodeAndStop(sent.toString());
		return sent.toString();
	}

	private void assertTailFits(String sent)
	{
		TextView tone = (TextView)view(R.id.tone);
		String shown = text(R.id.tone);
		// The shown text must be a non-empty proper suffix of what was sent, so older text was
		// dropped.
		assertTrue(shown, shown.length() > 0 && shown.length() < sent.length() && sent.endsWith(shown));
		// All lines must fit inside the view's height minus its padding.
		assertTrue(tone.getLineCount() * tone.getLineHeight() <= tone.getHeight() - tone.getTotalPaddingTop() - tone.getTotalPaddingBottom());
	}

	@Test
	public void launch()
	{
		launch("");
		assertEquals("Start", text(R.id.start));
		assertEquals("Clear", text(R.id.clear));
		assertEquals(View.INVISIBLE, view(R.id.msg).getVisibility());
		assertTrue(view(R.id.tone) instanceof DTMFDecoder.Tone);
		assertEquals("", text(R.id.tone));
	}

	@Test
	public void decode() throws InterruptedException
	{
		launch("");
		// a held '5', silence and a 1000 Hz hum between the keys
		play(keys("1*#A"), tone(4000, ROW[1], COLUMN[1]), new short[4000], tone(4000, 1000), keys("0D9"));
		idle();
		assertEquals("Stop", text(R.id.start));
		assertEquals(View.VISIBLE, view(R.id.msg).getVisibility());
		assertEquals("1*#A50D9", text(R.id.tone));
		// Stops recording so the microphone is not left running after the test.
		view(R.id.start).performClick();
	}

	@Test
	public void stop() throws InterruptedException
	{
		launch("");
		decodeAndStop("5");
		assertStopped();
		assertEquals("5", text(R.id.tone));
	}

	@Test
	public void clear() throws InterruptedException
	{
		launch("");
		decodeAndStop("12");
		view(R.id.clear).performClick();
		assertEquals("", text(R.id.tone));
	}

	@Test
	public void toneIsReadOnly() throws InterruptedException
	{
		launch("");
		decodeAndStop("7");
		TextView tone = (TextView)view(R.id.tone);
		// Neither a typed key nor a paste may change the decoded text.
		tone.onKeyDown(KeyEvent.KEYCODE_8, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
		((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "8"));
		tone.onTextContextMenuItem(android.R.id.paste);
		assertEquals("7", text(R.id.tone));
		assertTrue(tone.isTextSelectable());

		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		tone.showContextMenu(1, 1);
		tone.createContextMenu(menu);
		// Cut and paste are hidden in the context menu while copy stays visible.
		assertFalse(menu.findItem(android.R.id.cut).isVisible());
		assertFalse(menu.findItem(android.R.id.paste).isVisible());
		assertTrue(menu.findItem(android.R.id.copy).isVisible());
	}

	@Test
	public void overflowDropsOldestLines() throws InterruptedException
	{
		launch("w320dp-h406dp-port");
		assertTailFits(decodeMany(500));
	}

	/** a microphone that another app holds: the recorder fails to initialise */
	@Implements(AudioRecord.class)
	public static class ShadowMicInUse {
		@Implementation
		protected int native_setup(Object record, Object attributes, int[] rate, int channelMask, int indexMask, int format, int buffer, int[] session, Parcel source, long nativeRecord, int maxSharedAudioHistory, int halInputFlags)
		{
			// A failed native setup makes the recorder fail to initialise.
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = ShadowMicInUse.class)
	public void micInUseTurnsBackToStart() throws InterruptedException
	{
		launch("");
		view(R.id.start).performClick();
		// Polls for up to 3 s, running the main looper each time so the switch back to Start that
		// the activity posts can apply.
		for (int t = 0;text(R.id.start).equals("Stop") && t < 300;t++) {
			Thread.sleep(10);
			idle();
		}
		assertStopped();
	}

	@Test
	public void pauseStops() throws InterruptedException
	{
		launch("");
		play(keys("3"));
		controller.pause();
		idle();
		assertStopped();
		assertEquals("3", text(R.id.tone));
	}

	@Test
	public void rotationKeepsTail() throws InterruptedException
	{
		// more text than landscape holds
		launch("w320dp-h600dp-port");
		decodeMany(700);
		String shown = text(R.id.tone);
		// Recreating in landscape gives less height than the 600 dp portrait layout, so only the
		// tail of the earlier text may remain.
		RuntimeEnvironment.setQualifiers("+land");
		activity = controller.recreate().get();
		assertTailFits(shown);
	}

	@Test
	public void toneFitsWholeLinesAtEveryHeight()
	{
		// 22 heights: more than one line height of 21 px
		for (int h = 400;h < 422;h++) {
			launch("w320dp-h" + h + "dp-port");
			TextView tone = (TextView)view(R.id.tone);
			// Every height from 400 to 421 dp must leave room for more than two lines.
			assertTrue("h" + h + "dp", tone.getHeight() > 2 * tone.getLineHeight());
		}
	}
}
