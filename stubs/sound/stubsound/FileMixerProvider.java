/*
 * One shared mixer gives out a new recording line on each getLine call, and each line's bytes go
 * from write into memory and then to its WAV file.
 */
package stubsound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device: these machines have none, and Java Sound then has no line to
 * open. This provider offers one mixer whose SourceDataLines accept PCM in the format asked for,
 * at the pace of real playing, and keep what was played: each opened line writes it as the WAV
 * file sound-N.wav (N counts the lines) in the folder of the system property or environment
 * variable SOUND_OUT, by default the user's home, whenever it is drained, stopped or closed.
 * The JDK's software synthesizer plays MIDI through it.
 */
public class FileMixerProvider extends MixerProvider {

	static final Mixer.Info INFO = new Mixer.Info("File sound device", "stand-in", "PCM lines kept as WAV files", "1") {
	};
	private static final FileMixer MIXER = new FileMixer();
	private static final AtomicInteger COUNT = new AtomicInteger();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info.equals(INFO))
			return MIXER;
		throw new IllegalArgumentException("not this provider's mixer: " + info);
	}

	/** The folder the lines' WAV files go to. */
	static File folder() {
		String out = System.getProperty("SOUND_OUT", System.getenv("SOUND_OUT"));
		return new File(out != null ? out : System.getProperty("user.home"));
	}

	static class FileMixer implements Mixer {
		private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class,
				new AudioFormat[] {new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
						AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)},
				AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
		private final List<Line> lines = new ArrayList<>();

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info != null && info.getLineClass().isAssignableFrom(SourceDataLine.class); }

		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info))
				throw new IllegalArgumentException("unsupported line " + info);
			FileLine line = new FileLine();
			synchronized (lines) {
				lines.add(line);
			}
			return line;
		}

		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line[] getSourceLines() { synchronized (lines) { return lines.toArray(new Line[0]); } }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		/**
		 * Opening and closing do nothing and isOpen is always true, whereas a Java Sound mixer
		 * reports closed until it is opened.
		 */
		public void open() { }
		public void close() { }
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	/** A line that keeps the bytes written to it and paces writing as a device would. */
	static class FileLine implements SourceDataLine {
		private final ByteArrayOutputStream played = new ByteArrayOutputStream();
		private final File file = new File(folder(), "sound-" + COUNT.incrementAndGet() + ".wav");
		private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
		private int bufferSize = 44100;
		private boolean open, running;
		private long startNanos, bytesSinceStart;

		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
			if (format.getSampleSizeInBits() % 8 != 0 || format.getFrameSize() < 1)
				throw new IllegalArgumentException("unsupported format " + format);
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() * format.getFrameSize() / 2);
			open = true;
		}

		public void open(AudioFormat format) throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }
		public void open() throws LineUnavailableException { open(format, bufferSize); }

		public int write(byte[] b, int off, int len) {
			if (!open)
				throw new IllegalStateException("line not open");
			len -= len % format.getFrameSize();
			synchronized (played) {
				played.write(b, off, len);
			}
			if (!running)
				start();
			// as a device plays: no more than a buffer ahead of the time played
			bytesSinceStart += len;
			double ahead = (bytesSinceStart - bufferSize) / (format.getFrameRate() * format.getFrameSize())
					- (System.nanoTime() - startNanos) * 1e-9;
			if (ahead > 0)
				try {
					Thread.sleep((long) (ahead * 1000));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			return len;
		}

		/** Writes what was played so far as a WAV file. */
		private void keep() {
			byte[] bytes;
			synchronized (played) {
				bytes = played.toByteArray();
			}
			try (AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(bytes), format, bytes.length / format.getFrameSize())) {
				file.getParentFile().mkdirs();
				AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void drain() { keep(); }
		/**
		 * Every byte written is kept, unlike a SourceDataLine, whose flush discards data queued
		 * but not yet played.
		 */
		public void flush() { }
		public void start() { running = true; startNanos = System.nanoTime(); bytesSinceStart = 0; }
		public void stop() { running = false; keep(); }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return bufferSize; }
		/**
		 * Always the whole buffer size, unlike a SourceDataLine, where this counts the bytes
		 * writable without blocking; write here may still sleep.
		 */
		public int available() { return bufferSize; }
		public int getFramePosition() { return (int) getLongFramePosition(); }
		public long getLongFramePosition() { synchronized (played) { return played.size() / format.getFrameSize(); } }
		public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
		public void close() { if (open) keep(); open = false; running = false; }
		public boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
		/**
		 * Listeners are ignored, so unlike Java Sound lines no LineEvent for open, close, start or
		 * stop ever reaches them.
		 */
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}
}
