package ZendaLix.vizu;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Frameless window with a one-line text label on top and a grid of TPlotPanel below it; grid cells
 * are indexed [line][column].
 */
public class TMultiPanelWindow extends TWindowFrameLess {

	private TPlotPanel[][] panels = null;	// grid of plot panels
	protected JLabel plotLabel = null;    
	private JPanel multiPanel = null;	// container holding the grid of plot panels

	public String getPlotLabel() {
		return plotLabel.getText();
	}

	/**
	 * Sets the label of the plot.
	 * 
	 * @param label The label of the plot
	 */
	public void setPlotLabel(String label) {
		setPlotLabel(label, Color.BLACK);
	}//setPlotLabel

	/**
	 * Sets the label and its color of the plot. {@link JLabel#setText(String)}.
	 * 
	 * @param label The label of the plot
	 * @param pColor The color of the plot label.
	 */
	public void setPlotLabel(String label, Color pColor) {
		plotLabel.setForeground(pColor);
		plotLabel.setText(label);
	}//setPlotLabel

	/**
	 * Contructor: creates a new TMultiPanelWindow with the specified name and a grid of nLines x nColumns plot panels.
	 * 
	 * @param name The name (title) of the plot window.
	 */
	public TMultiPanelWindow(int nLines, int nColumns, String name, TWindowContainer container) {
		super(name == null ? "TMultiPanelWindow" : name, container);

		if (container == null) {
			setSize(2.0, 2.0); 		// default size when no container manages the window
			setLocation(TSystem.relativeLocation(this, TSystem.Position.CENTER));
		}
		allocatePanels(nLines, nColumns);
		setProgressBar(true);
	}//TMultiPanelWindow

	/**
	 * Can be called again to rebuild the grid. The label is created once and kept. The old grid
	 * container is removed and every old panel is finalized before the new grid is built.
	 */
	public void allocatePanels(int nLines, int nColumns) {
		setLayout(new BorderLayout(0, 1)); // label on top + panel grid in the center

		if (plotLabel == null) {
			// A single space keeps the label one text line high before any text is set.
			plotLabel = new JLabel(" ", JLabel.CENTER);
			add(plotLabel, BorderLayout.PAGE_START);
		}

		if (multiPanel != null) {
			remove(multiPanel);
		}
		multiPanel = new JPanel();
		add(multiPanel, BorderLayout.CENTER);

		if (panels != null) {
			for (int iLine = 0; iLine < panels.length; iLine++) {
				for (int iColumn = 0; iColumn < panels[iLine].length; iColumn++) {
					if (panels[iLine][iColumn] != null) {
						panels[iLine][iColumn].finalize();
						panels[iLine][iColumn] = null;
					}
				}
			}
			panels = null;
		}

		// With a zero or negative cell count no grid is allocated, so panels stays null, getNlines
		// and getNcolumns return 0, and getPlotPanel returns null.
		if (nLines * nColumns > 0) {
			// GridLayout fills row by row, so adding in line-major order puts panels[i][j] at row
			// i, column j of the window.
			multiPanel.setLayout(new GridLayout(nLines, nColumns, 0, 0));
			panels = new TPlotPanel[nLines][nColumns];
			for (int iLine = 0; iLine < panels.length; iLine++) {
				for (int iColumn = 0; iColumn < panels[0].length; iColumn++) {
					panels[iLine][iColumn] = new TPlotPanel();
					multiPanel.add(panels[iLine][iColumn]);
				}
			}
		}
	}

	public int getNlines() {
		if (panels == null) {
			return 0;
		} else {
			return panels.length;

		}
	}

	public int getNcolumns() {
		if (panels == null) {
			return 0;
		} else {
			// The grid is allocated rectangular, so row 0 gives the column count of every row.
			return panels[0].length;

		}
	}

	public TPlotPanel getPlotPanel(int iLineIndex, int iColumn) {
		TPlotPanel panel = null;
		// Indices past the grid return null.
		if ((iLineIndex < this.getNlines()) && (iColumn < this.getNcolumns())) {
			panel = this.panels[iLineIndex][iColumn];
		}

		return panel;
	}

	/**
	 * Fills piIndex (created when null, needs at least 2 slots) with the line and column of the
	 * first cell equal to panel, or -1, -1 when no cell matches.
	 */
	public int[] getPlotPanelIndex(TPlotPanel panel, int[] piIndex) {
		if (piIndex == null) {
			piIndex = new int[2];
		}
		for (int iRank = 0; iRank < 2; iRank++) {
			piIndex[iRank] = -1;
		}

		int iLine = 0;
		while (iLine < this.getNlines()) {
			int iColumn = 0;
			while (iColumn < this.getNcolumns()) {
				if (this.getPlotPanel(iLine, iColumn).equals(panel)) {
					piIndex[0] = iLine;
					piIndex[1] = iColumn;
					return piIndex;

				}
				iColumn++;
			}
			iLine++;
		}

		return piIndex;

	}

	/**
	 * Returns the panel's setData result, or null when the indices lie past the grid.
	 */
	public TPlotPanel setData(int iLineIndex, int iColumn, TAnyData data) {
		TPlotPanel plotPanel = null;
		if ((iLineIndex < this.getNlines()) && (iColumn < this.getNcolumns())) {
			plotPanel = this.getPlotPanel(iLineIndex, iColumn).setData(data);

		}
		return plotPanel;
	}

	/**
	 * Call this method when you don't need anymore the plot window: it finalizes and releases all plot panels.
	 */
	public void finalize() {
		// Tolerates a missing grid and missing rows, so it is safe to run more than once.
		int line1 = (panels == null) ? 0 : panels.length;
		for (int l = 0; l < line1; l++) {
			int nColumns = (panels[l] == null) ? 0 : panels[l].length;
			for (int c = 0; c < nColumns; c++) {
				TPlotPanel panel = panels[l][c];
				if (panel != null) {
					panel.finalize();
				}
				panels[l][c] = null;
			}
		}
		super.finalize();
	}
}//Class TMultiPanelWindow
