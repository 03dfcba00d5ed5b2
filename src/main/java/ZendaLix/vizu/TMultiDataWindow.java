/*
 * Keeps a list of data items in the window's parameter block and shows one at a time in a plot
 * panel, chosen through a "Data" menu of radio items kept index-aligned with that block.
 * setDataVector and addData change the block and then call updateMenus. updateMenus rebuilds the
 * menu and selects the last item by passing a synthetic event through actionPerformed to
 * setShowing.
 */
package ZendaLix.vizu;

import ZendaLix.TAnyData;
import ZendaLix.TParameterBlock;
import ZendaLix.VBException;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JRadioButtonMenuItem;

public class TMultiDataWindow extends TWindow
{
	private static final long serialVersionUID = -8091288170035981059L;
	public TMultiDataWindow(String title, TWindowContainer aDesktop, Vector<TAnyData> data)
	{
		super(title, aDesktop);
		// The menu must exist before setDataVector, because updateMenus looks it up by name.
		jMenu = addJMenu("Data", null);
		jMenu.setMnemonic('D');
		jMenu.addActionListener(this);
		setDataVector(data);
		add(plotPanel);
	}
	/**
	 * Entry e belongs to parameter block entry e; isShowing and setShowing depend on that
	 * alignment.
	 */
	private Vector<JRadioButtonMenuItem> menuItemVector = new Vector<JRadioButtonMenuItem>();
	private TPlotPanel plotPanel = new TPlotPanel();

	/**
	 * @return the plot panel
	 */
	public TPlotPanel getPlotPanel() {return plotPanel;}
	/**
	 * 
	 * @param data - (Vector of) {@link TAnyData}
	 */
	public void setDataVector(Vector<TAnyData> data)
	{
		getParameterBlock().clear();
		if (data != null)
			getParameterBlock().addAll(data);
		updateMenus();
	}
	public TParameterBlock getDataVector() {return getParameterBlock();}

	public TAnyData addData(TAnyData anyData)
	{
		// Data already in the block is ignored; new data is appended and the rebuilt menu selects
		// it, since it is now last.
		if ((anyData != null) && (anyData instanceof TAnyData))
			if (getParameterBlock().indexOf(anyData) < 0)
			{
				getParameterBlock().add(anyData);
				anyData.setVisibleIn(getPlotPanel(), false);
				updateMenus();
			}
		return anyData;
	}
	
	//Updates menus.
	private void updateMenus()
	{
//		Remove obsolete menu tabs
		menuItemVector.clear();
		jMenu = getJMenu("Data", getJMenuBar());
		while (jMenu.getMenuComponentCount() > 0)
			jMenu.remove(jMenu.getMenuComponent(0));
		for (int element = 0, n = getParameterBlock().size(); element < n; element++)
		{
			// Entries that are null or not TAnyData are reported through stopHere before their
			// menu item is built.
			if ((getParameterBlock().get(element) == null) || (! (getParameterBlock().get(element) instanceof TAnyData)))
				VBException.stopHere("\n\tInvalid data: "+getParameterBlock().get(element), true);
			jRadioMenuItem = new JRadioButtonMenuItem(getParameterBlock().get(element).getName(), false);
			jRadioMenuItem.addActionListener(this);
			menuItemVector.add(jRadioMenuItem);
			jMenu.add(jRadioMenuItem);
		}
		// The last item is selected, so the newest data is the one shown.
		if (menuItemVector.size() > 0)
		{
			int element = menuItemVector.size() - 1;
			jRadioMenuItem = menuItemVector.get(element);
			actionPerformed(new ActionEvent(jRadioMenuItem, 0, jRadioMenuItem.getText()));
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		actionCommand = event.getActionCommand();
		actionSource = event.getSource();
		if (actionSource instanceof JRadioButtonMenuItem)
		{
			jRadioMenuItem = (JRadioButtonMenuItem)actionSource;
			int element = menuItemVector.indexOf(jRadioMenuItem);
			if ((element >= 0) && (element < menuItemVector.size()))
			{
				setShowing(element);
				return;
			}
		}
		// Events other than the Data radio items go to TWindow's handling.
		super.actionPerformed(event);
	}

	/**
	 * Is window for data at element showing?
	 * @param anyData - {@link TAnyData}
	 * @return true if showing
	 */
	public boolean isShowing(TAnyData anyData)
	{
		int element = getParameterBlock().indexOf(anyData);
		return (element >= 0) && (menuItemVector.get(element).isSelected());
	}
	protected TAnyData anyData;
	/**
	 * Show data at element.
	 * @param element - of {@link TAnyData}
	 * @return true - if showed.
	 */
	public boolean setShowing(int element)
	{
		// An index outside the menu, such as -1 from indexOf for unknown data, returns false and
		// changes nothing; otherwise only that item is selected and its data goes to the plot
		// panel.
		boolean anyOK = false;
		if ((element >= 0) && (element < menuItemVector.size()))
		{
			for (int e = 0, n = menuItemVector.size(); e < n; e++)
			{
				jRadioMenuItem = menuItemVector.get(e);
				jRadioMenuItem.setSelected(e == element);
				if (element == e)
				{
					anyData = (TAnyData)getParameterBlock().get(e);
					plotPanel.setData(anyData);
				}
			}
			anyOK = true;
		}
		return anyOK;
	}
	/**
	 * Show data at element.
	 * @param anyData - {@link TAnyData}
	 * @return true - if showed.
	 */
	public boolean setShowing(TAnyData anyData)
	{
		return setShowing(getParameterBlock().indexOf(anyData));
	}


}
