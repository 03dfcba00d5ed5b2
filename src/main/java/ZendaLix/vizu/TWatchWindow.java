/*
 * Multi-panel window that keeps its plots live. Each panel filled through setData gets a
 * PlotRepaintTask in a shared runnable list, and a one-second timer runs every listed runnable and
 * then repaints the window. Other code can add its own work to the same list with addRunnable. The
 * timer starts in the constructor and is cancelled by setTimer(false) or dispose.
 */
package ZendaLix.vizu;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TBuffer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class TWatchWindow extends TMultiPanelWindow {

	private class PlotRepaintTask implements Runnable {

		public PlotRepaintTask(TPlotPanel plotPanel) {
			super();
			this.plotPanel = plotPanel;
		}

		private TPlotPanel plotPanel = null;

		/**
		 * Runs on the timer thread: the range is recomputed under the data's lock, while the
		 * direct paint is queued onto the Swing event thread.
		 */
		public void run() {
			if (plotPanel != null) {
				final TAnyData data = plotPanel.getAnyData();
				if (data != null) {
					synchronized (data) {
						data.reComputeMinMax();
					}
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						final Graphics g = plotPanel.getGraphics();
						if (g != null) {
							try {
								plotPanel.paintComponent(g);
							} finally {
								g.dispose();
							}
						}
					}
				});
				plotPanel.rePaint();
			}

		}

	}

	private Timer watchTimer = null;
	private TimerTask wPane = null;

	private Vector<Runnable> runnables = new Vector<Runnable>();

	public Vector<Runnable> getRunnables() {
		return runnables;
	}

	public boolean getTimer() {
		return (watchTimer != null);
	}

	/**
	 * Repeated calls with the same value do nothing; the timer thread is not a daemon, so it keeps
	 * running until the timer is cancelled.
	 */
	public void setTimer(final boolean value) {
		if (value) {
			if (!getTimer()) {
				watchTimer = new Timer(this.getClass().getName()
						+ ".watchTimer");

				wPane = new TimerTask() {

					@Override
					public void run() {
						try {
							runFunction();
							TWatchWindow.this.repaint();
						} catch (final Exception e) {
						}
					}
				};

				watchTimer.schedule(wPane, 1000, 1000);
			}

		} else {
			if (getTimer()) {
				watchTimer.cancel();
				watchTimer.purge();
				wPane = null;
				watchTimer = null;
			}
		}

	}

	public TPlotPanel setData(int col, int row, TAnyData d) {
		final TPlotPanel plotPane = super.setData(col, row, d);

		if (plotPane != null) {
			addRunnable(new PlotRepaintTask(plotPane));

			for (int dim = 0; dim < 3; dim++) {
				plotPane.setLimits(dim, 0.0, 0.0);
			}
		}
		return (plotPane);
	}

	public TPlotPanel setData(final int col, final int row, final TBuffer b) {
		return (setData(col, row, new TAnyData(b)));
	}

	public void addRunnable(Runnable r) {
		synchronized (runnables) {
			// A runnable already in the list, compared by equals, is not added again.
			if (runnables.indexOf(r) < 0) {
				runnables.add(r);
			}
		}

	}

	// runs all registered runnables; a failing one is dropped
	protected void runFunction() {
		int i;

		synchronized (runnables) {
			for (i = 0; i < runnables.size(); i++) {
				try {
					runnables.get(i).run();
				} catch (final Exception e) {
					// Decrementing i keeps the loop from skipping the element that shifts into the
					// removed slot; removing index 1 of 3 moves the old index 2 to index 1, which
					// is then run next.
					runnables.remove(i);
					i--;
				}
			}
		}
	}

	public TWatchWindow(final int col, final int row, final String zTitle,
			final TWindowContainer windowControl) {
		super(col, row, zTitle, windowControl);

		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

		final Dimension zSize = TSystem.screenSize();
		final int xw = zSize.width / 3;
		final int yw = zSize.height / 3;
		this.setSize(xw, yw);

		this.setLocation(TSystem.relativeLocation(this,
				TSystem.Position.RIGHT_BOTTOM));
		this.setVisible(true);

		this.setAlwaysOnTop(true);
		setTimer(true);

	}

	public void dispose() {
		if (watchTimer != null) {
			watchTimer.cancel();
		}
		super.dispose();
		// Wakes any threads waiting on this window's monitor once it is disposed.
		synchronized (this) {
			notifyAll();
		}
	}

}
