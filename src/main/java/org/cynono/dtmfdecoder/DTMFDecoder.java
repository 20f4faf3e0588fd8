/*
 * Records 8 kHz mono 16-bit audio from the microphone on a background thread, finds key tones with
 * a 256-point fixed-point FFT, and shows the decoded keys in a read-only text view. The Start
 * button toggles decoding: it creates a Decode runnable and thread, and a second press clears
 * dec_on and joins that thread. The decode thread adds each key index to a synchronized queue and
 * posts append_tone to the UI thread, which drains the queue into the Editable. Each edit the
 * program makes swaps the reject-all input filter for NO_FILTERS and then puts it back. onCreate
 * fills the sine, shift, bit-reversal and window tables before any decode can start.
 */
package org.cynono.dtmfdecoder;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class DTMFDecoder extends Activity {
	/**
	 * Text view that sizes itself to whole lines and drops its oldest text, so its content never
	 * needs scrolling.
	 */
	public static final class Tone extends EditText {
		public Tone(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			// The cast needs the view to be inflated with a DTMFDecoder as its context, or it
			// throws ClassCastException.
			decoder = (DTMFDecoder)context;
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			setLines(0);
			switch (MeasureSpec.getMode(heightMeasureSpec)) {
				case MeasureSpec.UNSPECIFIED:
				case MeasureSpec.AT_MOST:
					// fit the view to a whole number of lines
					int rem = (MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()) % getLineHeight();
					// Java's % keeps the dividend's sign, so rem is negative when the padding
					// exceeds the given size. Example: size 510, padding 20 and line height 48
					// give 490 % 48 = 10, so height 500 and 500 / 48 = 10 lines.
					if (rem >= 0) {
						int height = MeasureSpec.getSize(heightMeasureSpec) - rem;
						if (height >= getSuggestedMinimumHeight())
							setLines(height / getLineHeight());
					}
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			super.onLayout(changed, left, top, right, bottom);
			if (computeVerticalScrollRange() > computeVerticalScrollExtent()) {
				// The input filter rejects program edits as well as typing, so it is lifted while
				// trimming.
				decoder.tone_ed.setFilters(NO_FILTERS);
				// drop the first line until the text fits
				while (computeVerticalScrollRange() > computeVerticalScrollExtent()) {
					String tones = getText().toString();
					// Rebuilds the text one char at a time until it wraps. Example: if "1234"
					// fills line one of "123456", '5' wraps at i = 4 and the text becomes "56". If
					// every char fits on one line, trimming stops.
					decoder.tone_ed.clear();
					int i;
					for (i = 0;i < tones.length();i++) {
						decoder.tone_ed.append(tones.charAt(i));
						if (getLineCount() > 1)
							break;
					}
					if (i == tones.length())
						break;
					decoder.tone_ed.replace(0, i + 1, tones, i, tones.length());
				}
				decoder.tone_ed.setFilters(decoder.tone_filter);
			}
		}

		/**
		 * Hides cut, paste and input-method switching, leaving selection and copy.
		 */
		protected void onCreateContextMenu(ContextMenu menu)
		{
			super.onCreateContextMenu(menu);
			MenuItem mi = menu.findItem(android.R.id.cut);
			if (mi != null)
				mi.setVisible(false);
			mi = menu.findItem(android.R.id.paste);
			if (mi != null)
				mi.setVisible(false);
			mi = menu.findItem(android.R.id.switchInputMethod);
			if (mi != null)
				mi.setVisible(false);
		}

		/**
		 * The compute methods are protected View members, and the outer class sits in another
		 * package, so append_tone reads them through these wrappers.
		 */
		public int getVerticalScrollRange()
		{
			return computeVerticalScrollRange();
		}

		public int getVerticalScrollExtent()
		{
			return computeVerticalScrollExtent();
		}

		private DTMFDecoder decoder;
	}

	// rejects every edit from the user
	private class tone_InputFilter implements InputFilter {
		/**
		 * Returning the replaced slice of dest keeps the old text. Example: typing at dstart =
		 * dend = 3 returns an empty slice, so nothing is inserted.
		 */
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			return dest.subSequence(dstart, dend);
		}
	}

	private class append_tone implements Runnable {
		// the queue made with this updater, so a post still pending after Stop drains it
		private final List<Integer> queue = tone_queue;

		public void run()
		{
			tone_ed.setFilters(NO_FILTERS);
			for (;;) {
				int i_char;
				try {
					// The decode thread may add entries at any moment, so the loop ends on the
					// exception from an empty list rather than on a size check.
					i_char = queue.remove(0);
				} catch (IndexOutOfBoundsException e) {
					break;
				}
				tone_ed.append(tone_char[i_char]);
				// When the new char overflows the view, it is removed and leading chars are
				// deleted until one line is gone. Then it is appended again.
				if (tone.getVerticalScrollRange() > tone.getVerticalScrollExtent()) {
					tone_ed.delete(tone_ed.length() - 1, tone_ed.length());
					int n_line = tone.getLineCount();
					while (tone.getLineCount() >= n_line)
						tone_ed.delete(0, 1);
					tone_ed.append(tone_char[i_char]);
				}
			}
			tone_ed.setFilters(tone_filter);
		}
	}

	private class Decode implements Runnable {
		/**
		 * Volatile so the UI thread's stop request is seen by the read loop.
		 */
		public volatile boolean dec_on;

		public void run()
		{
			// data holds a frame of up to 256 samples plus up to 256 newly read ones. n_data1
			// counts loud samples in the frame, always a multiple of 32, and n_data2 counts
			// samples in an unfinished 32-sample block. cont stays true after a key is reported
			// until a quiet block arrives.
			short[] data = new short[256 + 256];
			int[] ar = new int[256];
			int[] ai = new int[256];
			long[] b = new long[128];
			int n_data1 = 0;
			int n_data2 = 0;
			boolean cont = false;

			{
				final int buf_size = 4096;
				tone_queue = Collections.synchronizedList(new LinkedList<Integer>());
				append_tone = new append_tone();

				// The buffer is four times the minimum, but never below 4096 bytes.
				int n = 4 * AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				if (n < buf_size)
					n = buf_size;
				AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, n);
				try {
					mic.startRecording();
				} catch (IllegalStateException e) {
					// The recorder failed to initialise: release it and turn the button back to Start.
					mic.release();
					start.post(new Runnable() {
						public void run()
						{
							// Only stops if this Decode is still the current session, so a late
							// post leaves a newer session running.
							if (decode == Decode.this)
								start.performClick();
						}
					});
					return;
				}
				while (dec_on) {
					int n_read = mic.read(data, n_data1 + n_data2, 256);
					while (n_read > 0) {
						// Example: n_data2 = 10 and n_read = 15 leave 25 samples waiting. n_read =
						// 30 completes the block and carries 8 over.
						if (n_read < 32 - n_data2) {
							n_data2 += n_read;
							break;
						}
						n_read -= 32 - n_data2;
						n_data2 = 0;
						int mag_sum = 0;
						for (int i = n_data1 + 31;i >= n_data1;i--) {
							if (data[i] < 0)
								mag_sum -= data[i];
							else
								mag_sum += data[i];
						}
						// An average magnitude below 1000 counts as silence. The frame is dropped,
						// later samples move to the front, and repeat suppression ends.
						if (mag_sum < 1000 * 32) {
							System.arraycopy(data, n_data1 + 32, data, 0, n_read);
							n_data1 = 0;
							cont = false;
							continue;
						} else {
							// While a reported key is still sounding, loud blocks are thrown away,
							// so one press gives one key.
							if (cont) {
								System.arraycopy(data, 32, data, 0, n_read);
								continue;
							}
						}
						n_data1 += 32;
						if (n_data1 == 256) {
							// windowed samples in bit-reversed order
							ai[0] = 0;
							ar[0] = 0;
							// Sample 0 is skipped because the window is zero there.
							for (int i = 1;i < 256;i++) {
								ar[i_rev[i]] = (int)((long)data[i] * win_tbl[i] >> 16);
								ai[i] = 0;
							}

							// FFT butterflies
							int dp = 128;
							// Seven butterfly stages with spans 1 to 64. dp halves each stage, and
							// sin_tbl[ith + 64] is the cosine of the same angle. Each product uses
							// its own shift, so small twiddles keep precision.
							for (int nw = 1;nw < 128;nw <<= 1) {
								int ith = 0;
								for (int i = 0;i < nw;i++) {
									int cos = sin_tbl[ith + 64];
									int sin = sin_tbl[ith];
									byte cos_sft = sft_tbl[ith + 64];
									byte sin_sft = sft_tbl[ith];
									for (int j = i;j < 256;j += nw << 1) {
										int k = j + nw;
										int wr = (int)((long)cos * ar[k] >> cos_sft) - (int)((long)sin * ai[k] >> sin_sft);
										int wi = (int)((long)cos * ai[k] >> cos_sft) + (int)((long)sin * ar[k] >> sin_sft);
										ar[k] = ar[j] - wr;
										ai[k] = ai[j] - wi;
										ar[j] += wr;
										ai[j] += wi;
									}
									ith += dp;
								}
								dp >>= 1;
							}

							// last stage, power of the lower half of the spectrum
							for (int i = 0;i < 128;i++) {
								int cos = sin_tbl[i + 64];
								int sin = sin_tbl[i];
								byte cos_sft = sft_tbl[i + 64];
								byte sin_sft = sft_tbl[i];
								int k = i + 128;
								int wr = ar[i] + (int)((long)cos * ar[k] >> cos_sft) - (int)((long)sin * ai[k] >> sin_sft);
								int wi = ai[i] + (int)((long)cos * ai[k] >> cos_sft) + (int)((long)sin * ar[k] >> sin_sft);
								b[i] = (long)wr * wr + (long)wi * wi;
							}

							int i_h = 0;
							int i_l = 0;
							// Picks the strongest of the four candidate bins in each group, as an
							// index from 0 to 3.
							for (int i = 3;i > 0;i--) {
								if (b[i_freq_l[i]] > b[i_freq_l[i_l]])
									i_l = i;
								if (b[i_freq_h[i]] > b[i_freq_h[i_h]])
									i_h = i;
							}
							long max_l = b[i_freq_l[i_l]];
							long max_h = b[i_freq_h[i_h]];
							long max = max_l;
							if (max < max_h)
								max = max_h;
							// Both peaks must reach th1, about 10% of the larger one. Example: max
							// 1000 gives th1 = 101 and th2 = 402.
							long th1 = 26L * max >> 8;
							if (max_l >= th1 && max_h >= th1) {
								// no other bin may be strong outside the two tones
								long th2 = 103L * max >> 8;
								// Starting two bins below each chosen peak, that bin and the one
								// four above only need to stay under th2. The three bins between
								// them are skipped, and every other bin from 1 to 127 must stay
								// under th1. Example: low bin 22 checks 20 and 24 and skips 21 to
								// 23. The low window starts below bin 30 and the high one above
								// it, and n_noise = 0 never matches again.
								int n_noise = i_freq_l[i_l] - 2;
								int i = 1;
								while (i < 128) {
									if (i != n_noise) {
										if (b[i] >= th1)
											break;
									} else {
										if (b[i] >= th2)
											break;
										i += 4;
										if (b[i] >= th2)
											break;
										if (n_noise < i_freq_l[3])
											n_noise = i_freq_h[i_h] - 2;
										else
											n_noise = 0;
									}
									i++;
								}
								if (i == 128) {
									// The key index is low * 4 + high, so i_l = 1 with i_h = 2
									// gives 6, which is '6' in tone_char.
									tone_queue.add((i_l << 2) | i_h);
									start.post(append_tone);
									System.arraycopy(data, 256, data, 0, n_read);
									n_data1 = 0;
									cont = true;
									continue;
								}
							}
							// A rejected frame slides by half a frame, so successive analyses
							// overlap by 128 samples.
							System.arraycopy(data, 128, data, 0, 128 + n_read);
							n_data1 = 128;
						}
					}
				}
				mic.stop();
				mic.release();
				append_tone = null;
				tone_queue = null;
			}
		}
	}

	private class start_OnClickListener implements View.OnClickListener {
		public void onClick(View v)
		{
			if (thread == null) {
				start.setText(getString(R.string.stop));
				msg.setVisibility(View.VISIBLE);
				thread = new Thread(decode = new Decode());
				thread.setPriority(Thread.NORM_PRIORITY + 1);
				decode.dec_on = true;
				thread.start();
			} else {
				decode.dec_on = false;
				try {
					// Blocks the UI thread until the loop sees dec_on false and its current read
					// returns. An interruption is ignored.
					thread.join();
				} catch (InterruptedException e) {
				}
				thread = null;
				decode = null;
				start.setText(getString(R.string.start));
				msg.setVisibility(View.INVISIBLE);
			}
		}
	}

	private class clear_OnClickListener implements View.OnClickListener {
		public void onClick(View v)
		{
			tone_ed.setFilters(NO_FILTERS);
			tone_ed.clear();
			tone_ed.setFilters(tone_filter);
		}
	}

	@SuppressWarnings("unused")
	private static final String COPYRIGHT = "DTMF Decoder for Android, Copyright (C) 2011 Example Author";
	private static final InputFilter[] NO_FILTERS = new InputFilter[0];
	private static final byte[] i_freq_l = new byte[] {22, 25, 27, 30};
	private static final byte[] i_freq_h = new byte[] {39, 43, 47, 52};
	/**
	 * Laid out in rows by low-group index and columns by high-group index.
	 */
	private static final char[] tone_char = new char[] {'1', '2', '3', 'A', '4', '5', '6', 'B', '7', '8', '9', 'C', '*', '0', '#', 'D'};

	private Button start;
	private TextView msg;
	private Button clear;
	private Tone tone;
	private Editable tone_ed;
	private InputFilter[] tone_filter = new InputFilter[] {new tone_InputFilter()};
	private Thread thread = null;
	private Decode decode;
	/**
	 * 192 entries cover angle indices up to 127 + 64 for the cosine lookups.
	 */
	private int[] sin_tbl = new int[192];
	private byte[] sft_tbl = new byte[192];
	private short[] i_rev = new short[256];
	private int[] win_tbl = new int[256];
	private append_tone append_tone;
	private List<Integer> tone_queue;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		start = (Button)findViewById(R.id.start);
		start.setOnClickListener(new start_OnClickListener());
		start.setText(getString(R.string.start));
		msg = (TextView)findViewById(R.id.msg);
		clear = (Button)findViewById(R.id.clear);
		clear.setOnClickListener(new clear_OnClickListener());
		tone = (Tone)findViewById(R.id.tone);
		tone.setRawInputType(InputType.TYPE_NULL);
		// setTextIsSelectable exists from API 11, so it is called by reflection, and any failure
		// leaves the view as it is.
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				Method m_setTextIsSelectable = tone.getClass().getMethod("setTextIsSelectable", Boolean.TYPE);
				m_setTextIsSelectable.invoke(tone, true);
			} catch (Exception e) {
			}
		}
		tone_ed = tone.getEditableText();
		tone_ed.setFilters(tone_filter);

		// sine table as mantissa and shift count
		sin_tbl[128] = 0;
		sin_tbl[0] = 0;
		sft_tbl[128] = 0;
		sft_tbl[0] = 0;
		int i;
		// Positive values are halved until bits 16 to 20 are clear, and the shift count drops each
		// time. Example: sin = 1 gives 2^21, which becomes mantissa 32768 with shift 15.
		for (i = 1;i < 128;i++) {
			sin_tbl[i] = (int)(Math.sin(Math.PI * i / 128.0) * (1 << 21));
			sft_tbl[i] = 21;
			while ((sin_tbl[i] & (31 << 16)) != 0) {
				sft_tbl[i]--;
				sin_tbl[i] >>= 1;
			}
		}
		// The i++ skips index 128, which is already zero. Negative values shift arithmetically
		// until they are at least -65536.
		for (i++;i < 192;i++) {
			sin_tbl[i] = (int)(Math.sin(Math.PI * i / 128.0) * (1 << 21));
			sft_tbl[i] = 21;
			while ((sin_tbl[i] & (31 << 16)) != (31 << 16)) {
				sft_tbl[i]--;
				sin_tbl[i] >>= 1;
			}
		}
		// bit-reversal table
		{
			i = 0;
			int j = 0;
			// Counts i in bit-reversed order by flipping bits from the top until one turns on.
			// Example: j = 1, 2, 3 map to 128, 64, 192.
			for (;;) {
				i_rev[j] = (short)i;
				if (j == 255)
					break;
				for (int k = 256 >> 1;k != 0;k >>= 1) {
					i ^= k;
					if ((i & k) != 0)
						break;
				}
				j++;
			}
		}
		// Hann window
		for (i = 1;i < 256;i++)
			win_tbl[i] = (int)((1.0 - Math.cos(Math.PI * i / 128.0)) * (1 << 20));
	}

	protected void onPause()
	{
		// Stops decoding so the recorder is released whenever the activity pauses.
		if (thread != null)
			start.performClick();
		super.onPause();
	}

	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putString("tone", tone.getText().toString());
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null) {
			tone_ed.setFilters(NO_FILTERS);
			// The saved text is written with the filter lifted, since the filter would reject it.
			tone_ed.replace(0, tone_ed.length(), savedInstanceState.getString("tone"));
			tone_ed.setFilters(tone_filter);
		}
	}
}
