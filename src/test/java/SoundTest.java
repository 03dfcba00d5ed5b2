/*
 * Plays sounds through the program's sound classes and checks what reached the device by reading
 * back the WAV files. played picks the newest file written since a given time and decodes one
 * channel as 16-bit samples. tone finds the strongest frequency by correlating the samples with
 * sines in 1 Hz steps, and rms measures loudness so that channels can be compared.
 */
import static org.junit.jupiter.api.Assertions.*;

import ZendaLix.TAnyType.DataType;
import ZendaLix.TBuffer;
import ZendaLix.TUnit;
import ZendaLix.sound.TSoundDataLine;
import ZendaLix.sound.TSoundPlayerVB;
import ZendaLix.sound.VBSound;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

/** Sound on the stand-in sound device, which keeps each line's sound as target/sound/sound-N.wav. */
class SoundTest {

	/**
	 * It is read when the class loads, and without SOUND_OUT set, new File throws a
	 * NullPointerException.
	 */
	static final File OUT = new File(System.getenv("SOUND_OUT"));

	/** Waits for a new sound file, then reads its channel as samples; the format goes in format[0]. */
	static double[] played(long after, int channel, AudioFormat[] format) throws Exception {
		File wav = TestProgram.waitFor(20, () -> {
			File[] files = OUT.listFiles((d, n) -> n.endsWith(".wav"));
			if (files == null)
				return null;
			// Files of 44 bytes or less hold at most a WAV header and are skipped, and of the
			// rest, the newest is taken.
			return Arrays.stream(files).filter(f -> f.lastModified() >= after && f.length() > 44)
					.max(Comparator.comparingLong(File::lastModified)).orElse(null);
		});
		// The file may still be growing, so reading waits until it passes 1000 bytes.
		TestProgram.waitFor(5, () -> wav.length() > 1000);
		try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
			AudioFormat f = in.getFormat();
			format[0] = f;
			byte[] b = in.readAllBytes();
			int frame = f.getFrameSize(), n = b.length / frame;
			double[] x = new double[n];
			for (int i = 0; i < n; i++) {
				// A frame holds every channel's 16-bit sample, so channel c starts 2c bytes in;
				// with 4-byte stereo frames, the right sample of frame 10 starts at byte 42.
				int o = i * frame + channel * 2;
				// The high byte keeps its sign, and the low byte is masked to 0..255 before the
				// cast to short.
				x[i] = f.isBigEndian() ? (short) ((b[o] << 8) | (b[o + 1] & 0xFF)) : (short) ((b[o + 1] << 8) | (b[o] & 0xFF));
			}
			return x;
		}
	}

	/** The frequency of the strongest tone between lo and hi Hz, in 1 Hz steps. */
	static double tone(double[] x, float rate, int from, int count, double lo, double hi) {
		double best = lo, bestPower = -1;
		for (double f = lo; f <= hi; f += 1) {
			// re and im are the correlations with cosine and sine at f, and their squared sum is
			// the power, which does not depend on the tone's phase.
			double re = 0, im = 0, w = 2 * Math.PI * f / rate;
			// The window ends early if from + count runs past the array.
			for (int i = from; i < from + count && i < x.length; i++) {
				re += x[i] * Math.cos(w * i);
				im += x[i] * Math.sin(w * i);
			}
			if (re * re + im * im > bestPower) {
				bestPower = re * re + im * im;
				best = f;
			}
		}
		return best;
	}

	static double rms(double[] x) {
		double s = 0;
		for (double v : x)
			s += v * v;
		return Math.sqrt(s / x.length);
	}

	@Test
	void aNoteReachesTheLineAtItsPitch() throws Exception {
		long t0 = System.currentTimeMillis() - 1000;
		Thread played = new TSoundPlayerVB().PlaySound(TSoundPlayerVB.NOTE.SI.getBtFreq(), 120);
		played.join(10000);
		AudioFormat[] f = {null};
		double[] x = played(t0 + 1000, 0, f);
		// B4 is 493.9 Hz; B flat would be 466.2 Hz
		assertEquals(494, tone(x, f[0].getFrameRate(), (int) (0.2 * f[0].getFrameRate()), (int) (0.3 * f[0].getFrameRate()), 450, 520), 4);
		// an invalid note plays nothing
		TSoundPlayerVB player = new TSoundPlayerVB();
		long t1 = System.currentTimeMillis();
		player.PlaySound(200, 110).join(10000);
		assertEquals(0, OUT.listFiles((d, n) -> n.endsWith(".wav") && new File(d, n).lastModified() >= t1).length);
	}

	@Test
	void aBufferLoopsAt16kHzInTheRightByteOrder() throws Exception {
		OUT.mkdirs();
		long t0 = System.currentTimeMillis();
		TBuffer wave = new TBuffer(DataType.DOUBLE, TUnit.Unit.NONE, 320);
		// Fills 320 samples with 10 periods of 32 samples each, at amplitude 0.25.
		for (int i = 0; i < 320; i++)
			wave.dPointer()[i] = 0.25 * Math.sin(2 * Math.PI * i / 32);
		TSoundPlayerVB.TSoundThread loop = new TSoundPlayerVB.TSoundThread(wave);
		// 600 ms at 16 kHz is 9600 samples, enough for the 320-sample buffer to loop many times.
		Thread.sleep(600);
		loop.stopPlaying(this);
		AudioFormat[] f = {null};
		double[] x = played(t0, 0, f);
		assertEquals(16000, f[0].getFrameRate());
		// forward, then backward: 10 periods of 32 samples each way
		for (int i = 0; i < 320; i++)
			assertEquals(x[319 - i], x[320 + i], 0);
		// Rising zero crossings in the first 320 samples count the periods; a margin of one allows
		// for a crossing lost at the edge.
		int crossings = 0;
		for (int i = 1; i < 320; i++)
			if (x[i - 1] <= 0 && x[i] > 0)
				crossings++;
		assertEquals(10, crossings, 1);
		// played at the full range, not truncated to a few levels
		assertTrue(Arrays.stream(x, 0, 320).distinct().count() > 10);
	}

	@Test
	void dataLinePlaysTheTestToneAndImagesLeftAndRight() throws Exception {
		OUT.mkdirs();
		long t0 = System.currentTimeMillis() - 1000;
		TSoundDataLine line = new TSoundDataLine();
		line.playTest1kHz(0.3);
		AudioFormat[] f = {null};
		double[] left = played(t0, 0, f);
		assertEquals(22050, f[0].getFrameRate());
		// The 1 kHz tone is looked for between 600 and 1400 Hz over the first 4000 samples and
		// must come within 2 Hz.
		assertEquals(1000, tone(left, 22050, 0, 4000, 600, 1400), 2);
		// an image bright on its left and dark on its right, of odd width
		BufferedImage image = new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(Color.WHITE);
		// White covers columns 0 to 2 of 5, so the left channel must be more than four times
		// louder than the right by RMS.
		g.fillRect(0, 0, 3, 4);
		long t1 = System.currentTimeMillis();
		TSoundDataLine imageLine = new TSoundDataLine();
		imageLine.playImage(image, 0.5);
		double[] l = played(t1, 0, f), r = played(t1, 1, f);
		assertTrue(rms(l) > 4 * rms(r), rms(l) + " vs " + rms(r));
		assertEquals(1000, tone(l, 22050, 0, 4000, 600, 1400), 2);
	}

	@Test
	void namedSoundsAndSpeechGoToTheirCommands() throws Exception {
		// listSoundFiles is expected to list a camera-shutter file for the named sound.
		VBSound.play("camera", true);
		assertTrue(VBSound.listSoundFiles().stream().anyMatch(f -> f.getName().startsWith("camera-shutter")));
		// a sound the theme ships as a symbolic link
		assertEquals(0, ZendaLix.System.TSystem.doCMD("paPlay.bash screen-capture", null, false));
		// The speech script is expected to write eSpeakVB.wav in the home folder; deleting the
		// file first makes the size check see only the new one.
		File said = new File(System.getenv("HOME"), "eSpeakVB.wav");
		said.delete();
		assertEquals(0, ZendaLix.System.TSystem.doCMD("eSpeakVB.bash Done", null, false));
		assertTrue(said.length() > 1000);
	}
}
