/*
 * Shows a small always-on-top frame with the given text, centred on the sender window, and keeps
 * at most one such label per sender by disposing the earlier one. A timer rewrites the title each
 * tick and, when a positive stop time in milliseconds is given, closes the frame once it has
 * elapsed.
 */
package ZendaLix.vizu;

import ZendaLix.System.TSystem;
import ZendaLix.TDateTime;

import java.awt.Component;
import java.awt.HeadlessException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.JLabel;

// _____________________________________________________________________________
public class TInfoLabel extends JFrame {
// -----------------------------------------------------------------------------

    @Override
	public void dispose() {
		// Dropping the sender's reference lets the next label skip disposing this one again.
		if (sender != null)
			if (sender.infoLabel != null)
				sender.infoLabel = null;
		// Cancelling ends the timer thread, which would otherwise keep running after the frame is
		// gone.
		if (timer != null)
			timer.cancel();
		super.dispose();
	}

	private static final long serialVersionUID = 7954565305560853588L;

    // ___ constructor ____________________________________________________

    public TInfoLabel(String text, TWindow sender, long... what)
            throws HeadlessException {
        super("");
        this.sender = sender;
		if (sender != null) {
			if (sender.infoLabel != null)
				sender.infoLabel.dispose();
			sender.infoLabel = this;
		}
        setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        // Width grows with the text, e.g. 10 characters give 8*10+26 = 106 pixels.
        setSize(8 * text.length() + 26, 113);
        setLocation(TSystem.relativeLocation(this, sender, TSystem.Position.CENTER));
        add(new JLabel("   " + text));
        setAlwaysOnTop(true);
        Component focusOwner = getFocusOwner();
        setVisible(true);
        if ( focusOwner != null ) focusOwner.requestFocus();
        // With a first value of 500, ticks come every 500 ms and the second tick closes the frame.
        if ( what != null && what.length > 0 && what[0] > 0)
        	ltStop = what[0];
        // tick every second, or once at the stop time when it is shorter
        timer.schedule(timerTask, 0,
        		ltStop <= 0 ? 1000 : ltStop < 2000 ? ltStop : 1000);
    }

    // ___ private fields ________________________________________________________

    private TWindow sender = null;
    /**
     * These initializers run before the constructor body, so the timer exists when it is
     * scheduled.
     */
    private long ltStart = System.currentTimeMillis();
    private long ltStop = -1;
    private Timer timer = new Timer(TSystem.className(this) + ".timer");
    private TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			TInfoLabel.this.setTitle(TDateTime.deltaString(
					ltStart + ltStop - System.currentTimeMillis()));
			if (ltStop > 0 &&
					System.currentTimeMillis() - ltStart >= ltStop)
				dispose();
		}
	};

} // end public class TInfoLabel
