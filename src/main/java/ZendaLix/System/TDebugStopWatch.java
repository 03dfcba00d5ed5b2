/*
 * Keeps timed lap notes as strings in the list itself and joins them into a framed text report,
 * which can also be shown in a dialog.
 */
package ZendaLix.System;

import ZendaLix.TDateTime;
import ZendaLix.vizu.TDialog;

import java.util.Vector;

public class TDebugStopWatch extends Vector<String> {

    private static final long serialVersionUID = -1130376596108725763L;

    private long		      nanoSeconds = System.nanoTime();

    public final void lap(String idString) {
	// A null id clears every entry and adds one line stamped with the current time, so the next
	// lap starts a fresh series.
	if (idString == null) {
	    clear();
	    add("Cleared: "+new TDateTime(true).toStringShortValue());
	} else
	    add(idString+": "+TDateTime.toStringTimeDelta(1e-9*(System.nanoTime()-nanoSeconds)));
	// The clock is reset after each call, so each lap measures only the time since the previous
	// lap, clear or construction.
	nanoSeconds = System.nanoTime();
    }

    public final String report(String heading, boolean showAsDialog) {
	// With a null heading, the class's simple name is used in both the top and bottom frame lines.
	String s = "\n   >>>>>>>>>>>>> "+((heading == null)?getClass().getSimpleName():heading)+" <<<<<<<<<<<<<";
	for (String ss : this)
	    s += "\n"+ss;
	s += "\n   <<<<<<<<<<<<< "+((heading == null)?this.getClass().getSimpleName():heading)+" >>>>>>>>>>>>>\n";
	if (showAsDialog)
	    TDialog.showMessage(s);
	return s;
    }
}
