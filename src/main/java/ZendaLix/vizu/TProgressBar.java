/*
 * Swing progress bar driven by a double percentage, whose text shows the percent and an estimated
 * remaining time. setValue(double, String) derives the estimate from the time since tStart, which
 * is reset whenever progress is zero or falls back. After setPercentable with a long enough
 * period, a daemon timer polls the IPercentable and feeds its percent and prefix into that same
 * setValue.
 */
package ZendaLix.vizu;

import ZendaLix.TDateTime;

import java.awt.Color;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JProgressBar;

public class TProgressBar extends JProgressBar {
	private static final long serialVersionUID = 5683081017539282722L;

	protected double dValue = 0;

	public double getValueDouble() {
		return (dValue);
	}

	public void setValue(double dValue, String zMessagePrefix) {
		// progress went backwards: restart the time estimation
		if (dValue < this.dValue) {
			tStart.setCurrent(tStart.isLocal());
		}

		this.dValue = dValue;

		// Out-of-range values, such as the -1 the constructor passes, switch to indeterminate mode
		// with a "?%" label.
		if ((dValue < 0.0) || (dValue > 100.0)) {
			setValue(0);
			setString((zMessagePrefix == null ? "" : zMessagePrefix) + "?%");
			setIndeterminate(true);
		} else {
			setIndeterminate(false);
			if (dValue <= 0.0) {
				setValue(0);
				setString((zMessagePrefix == null ? "" : zMessagePrefix) + "0%");
				tStart.setCurrent(tStart.isLocal());
			} else {
				setValue((int) Math.round(this.dValue));
				double dTimeDelta = TDateTime.current(false).getDouble()
						- tStart.getDouble();

				// Remaining time scales the elapsed time by the share still to do: 60 elapsed at
				// 25% gives 60 / 25 * 75 = 180.
				tLeft.setValue(dTimeDelta / this.dValue * (100.0 - this.dValue));

				setString((zMessagePrefix == null ? "" : zMessagePrefix)
						+ (int) this.dValue + "%  "
						+ tLeft.toStringTimeDelta());
			}
		}
	}

	public void setTimed(long msTimerPeriod) {
		// Periods under 100 ms stop polling; a timer that is already running keeps its first
		// period, because a new period is only used when no timer exists.
		if (msTimerPeriod < 10 * 10) {
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
		} else if (timer == null) {
			timer = new Timer(this.getClass().getName() + ".timer", true);
			timer.schedule(new TimerTask() {
				public void run() {
					if (getPercentable() != null) {
						setValue(getPercentable().getPercentDone(myself),
								getPercentable().getPrefixText(myself));
					}
				}
			}, 1000, msTimerPeriod);
		}
	}

	public Color zColor = getGraphics() == null ? getForeground() : getGraphics().getColor();

	private TDateTime tStart = new TDateTime(false);
	private TDateTime tLeft = new TDateTime(false);

	private IPercentable percentable = null;

	public IPercentable getPercentable() {
		return (percentable);
	}

	public void setPercentable(IPercentable percentable, long msTimerPeriod) {
		this.percentable = percentable;
		setTimed(msTimerPeriod);
	}

	private TProgressBar myself = this;
	private Timer timer = null;

	public void setForeground(Color c) {
		if (this.getGraphics() != null) {
			getGraphics().setColor(c);
		}
		super.setForeground(c);
	}

	public TProgressBar() {
		super(0, 100);
		setStringPainted(true);
		setValue(-1.0, null);
	}
}
