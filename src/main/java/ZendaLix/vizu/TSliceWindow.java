/*
 * Floating, always-on-top frame that plots one TBuffer in its own TPlotPanel and keeps the plot
 * current. setBuffer wraps the buffer in a TAnyData and hands it to the panel. Starting one second
 * after construction, a timer task checks the buffer every second: it rebuilds that data when the
 * buffer's length differs from the data's first dimension, then recomputes the range and repaints.
 * dispose cancels the timer and clears the panel's data and both references.
 */
package ZendaLix.vizu;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TBuffer;

import java.awt.Dimension;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;

public class TSliceWindow extends JFrame {
	private static final long serialVersionUID = -4873599596229495740L;

	public TPlotPanel owner = null;
	public TPlotPanel myPlotPanel = null;

	private TBuffer showBuffer = null;
	private TAnyData showData = null;

	private Timer timer = new Timer("TSliceWindowTimer", true);

	private class TOwnedTimerTask extends TimerTask {
		private Object owner;

		public TOwnedTimerTask(Object owner) {
			super();
			this.owner = owner;
		}

		public void run() {
			if (showBuffer == null) {
				return;
			}

			if (showData == null) {
				return;
			}

			// Only data of rank above zero is refreshed; the length check and rebuild run under
			// the buffer's monitor, so they don't interleave with other code locking the same
			// buffer.
			if (showData.getRank() > 0) {
				try {

					synchronized (showBuffer) {
						// buffer length changed: rebuild the plotted data
						if (showBuffer.getLength() != showData.getDimension(0)) {
							setBuffer(showBuffer);
							if ((showBuffer == null) || (showData == null)) {
								return;
							}
						}

						showData.reComputeMinMax();
						myPlotPanel.repaint();
					}
					setTitle(showBuffer.getName());

				} catch (final NullPointerException e) {
				}
			}
		}
	}

	public TSliceWindow(String zTitel, TPlotPanel owner) {
		super(zTitel);

		this.owner = owner;

		myPlotPanel = new TPlotPanel();
		add(myPlotPanel);
		this.addKeyListener(myPlotPanel);
	}

	public TSliceWindow(TBuffer buffer, int Position) {
		this((buffer == null ? "NULL" : buffer.getName()), (TPlotPanel) null);

		final Dimension zSize = TSystem.screenSize();
		final int xw = zSize.width / 4;
		final int yw = zSize.height / 4;

		this.setSize(xw, yw);

		// Positions 1 to 5 pick a screen spot; any other value, including 0, places the window at
		// the bottom right.
		switch (Position) {
		case 1:
			this.setLocation(TSystem
					.relativeLocation(this, TSystem.Position.RIGHT_CENTER));
			break;

		case 2:
			this.setLocation(TSystem
					.relativeLocation(this, TSystem.Position.RIGHT_TOP));
			break;

		case 3:
			this.setLocation(TSystem
					.relativeLocation(this, TSystem.Position.LEFT_BOTTOM));
			break;

		case 4:
			this.setLocation(TSystem
					.relativeLocation(this, TSystem.Position.LEFT_CENTER));
			break;

		case 5:
			this.setLocation(TSystem
					.relativeLocation(this, TSystem.Position.LEFT_TOP));
			break;

		default:
			this.setLocation(TSystem.relativeLocation(this,
					TSystem.Position.RIGHT_BOTTOM));
			break;

		}

		this.setAlwaysOnTop(true);
		this.setVisible(true);

		setBuffer(buffer);

		final TOwnedTimerTask task = new TOwnedTimerTask(this);
		timer.schedule(task, 1000, 1000);

	}

	/**
	 * A null buffer is ignored, leaving the current buffer and data shown.
	 */
	public void setBuffer(TBuffer buffer) {
		if (buffer != null) {
			showBuffer = buffer;
			showData = new TAnyData(showBuffer);
			myPlotPanel.setData(showData);
			this.setTitle(showBuffer.getName());
		}

	}

	protected void finalize() {
		timer.cancel();
		myPlotPanel.setData(null);
		showData = null;
		showBuffer = null;
	}

	public void dispose() {
		super.dispose();
		this.finalize();
	}

}
