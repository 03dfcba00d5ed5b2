/*
 * Contract with three operations: a boolean test on data, drawing into a plot panel, and
 * mouse-move handling.
 */
package ZendaLix.vizu;

import ZendaLix.TAnyData;
import ZendaLix.TUnit;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

public interface IDrawPlotPanel {
	public boolean isActive(TAnyData data);
	public void drawPlotPanel(Graphics g,TPlotPanel toPlot);
	public void mouseMoved(Graphics g,TPlotPanel plotPanel,TUnit[] theUnit,MouseEvent e0);
}
