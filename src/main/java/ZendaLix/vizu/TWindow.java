/*
 * A Swing frame used as a base window. It lazily builds a bottom progress bar that also serves as
 * the status line, finds or creates menus and menu items by their exact text, and sends menu
 * actions to sibling windows, printing, screenshots or quitting. It can also print its content and
 * feed frames to a movie maker. The constructor registers the frame with an optional
 * TWindowContainer, whose windows actionPerformed searches by title. One static file chooser is
 * shared by all instances; finalize, reached from windowClosing, dispose and onExit, releases it
 * for every window at once.
 */
package ZendaLix.vizu;

import ZendaLix.System.IO.TFileChooser;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TParameterBlock;
import ZendaLix.VBException;
import ZendaLix.sound.TSoundPlayerVB;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * The frame acts as the default listener for its own menu items and window events, and as the
 * Printable handed to the printer job in printWindow.
 */
public class TWindow extends JFrame implements ActionListener, Printable,
		WindowListener, MouseListener {

	private static final long serialVersionUID = -5832770303931976606L;

	/**
	 * Always true here; bringToTop asks the same question of a TWindowFrameLess before showing
	 * that object's window.
	 */
	public boolean isFrame() {
		return true;
	}

	public TWindow getWindow() {
		return this;
	}

	public static boolean allowFrameLess = false;

	@SuppressWarnings("rawtypes")
	protected JMenu jMenu;

	@SuppressWarnings("rawtypes")
	protected JMenuItem jMenuItem;

	@SuppressWarnings("rawtypes")
	protected JRadioButtonMenuItem jRadioMenuItem;

	/**
	 * The settings file is named after the runtime subclass, so each subclass keeps its own
	 * chooser state. The constructor rebuilds this chooser if it was made before the resource
	 * folder was known.
	 */
	protected TFileChooser jFileChooser = new TFileChooser(this.getClass()
			.getCanonicalName() + ".jFileChooser.txt");

	@SuppressWarnings("rawtypes")
	protected static TFileChooser tFileChooser = null;

	/**
	 * Released and set to null by finalize.
	 */
	protected TSoundPlayerVB.TSoundThread soundThread = null;

	private TParameterBlock parameterBlock = new TParameterBlock();

	public TParameterBlock getParameterBlock() {
		return parameterBlock;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// /////////////////////////////// OWNER /////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////
	private TWindowContainer owner = null;

	public TWindowContainer getOwnerContainer() {
		return owner;
	}

	public void setWindowContainer(TWindowContainer windowContainer) {
		owner = windowContainer;
	}

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////// PROGRESS BAR ////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////
	private TProgressBar progressBar = null;

	public TProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * The bar is created and added at the bottom only on the first request to show it. Hiding only
	 * makes it invisible, so later calls reuse the same component.
	 */
	public void setProgressBar(boolean isVisible) {
		if (isVisible) {
			if (progressBar == null) {
				progressBar = new TProgressBar();
				add(progressBar, BorderLayout.PAGE_END);
			}
			progressBar.setVisible(isVisible);
		} else if (progressBar != null) {
			progressBar.setVisible(isVisible);
		}
		repaint();
	}

	/**
	 * Creates and shows the bar on demand, so callers need no earlier setProgressBar(true).
	 */
	public void setProgressBarValue(double value, String text) {
		if (progressBar == null)
			setProgressBar(true);
		progressBar.setValue(value, text);
	}

	// //////////////////////////////////////////////////////////////////////////
	// ///////////////////////////// STATUS LABEL ///////////////////////////////
	// //////////////////////////////////////////////////////////////////////////
	private class TStatusLabel extends JPanel {
		private static final long serialVersionUID = -1404908634502481351L;

		/**
		 * The inner statusLabel field shadows the outer one, so this assignment fills the panel's
		 * own label. The preferred size is taken from that label while it is still empty.
		 */
		public TStatusLabel() {
			statusLabel = new JLabel();
			this.setPreferredSize(statusLabel.getPreferredSize());
		}

		public JLabel statusLabel = null;

		public String getText() {
			return statusLabel.getText();
		}

		public void setText(String text) {
			statusLabel.setText(text);
		}
	}

	protected TStatusLabel statusLabel = null;

	/**
	 * Returns null until the label panel has been created.
	 */
	public JLabel getStatusLabel() {
		return (statusLabel == null ? null : statusLabel.statusLabel);
	}

	// the progress bar replaces the status label:
	public void setStatusLabel(boolean isVisible) {
		// The flag is fixed to true, so this call shows the progress bar whatever isVisible is,
		// and no label panel is built.
		boolean useProgressBar = true;
		if (useProgressBar) {
			setProgressBar(true);
		} else {
			if (statusLabel == null) {
				statusLabel = new TStatusLabel();
				statusLabel.addMouseListener(new MouseListener() {
					@Override
					public void mouseReleased(MouseEvent event) {
					}

					@Override
					public void mousePressed(MouseEvent event) {
					}

					@Override
					public void mouseExited(MouseEvent event) {
					}

					@Override
					public void mouseEntered(MouseEvent event) {
						// The tooltip is refreshed from the current text on each hover, so text
						// too long for the label can still be read.
						statusLabel.setToolTipText(statusLabel.getText());
					}

					@Override
					public void mouseClicked(MouseEvent event) {
					}
				});
				add(statusLabel, BorderLayout.PAGE_END);
			}
			statusLabel.setVisible(isVisible);
		}
	}

	private String currentText = null;
	private Color currentTextColor = null;

	public void setStatusLabel(String text, Color textColor) {
		// In progress-bar mode the colour goes to the bar's background, not to the text. The bar
		// is set to determinate with value 0, and the text becomes the bar's string.
		boolean useProgressBar = true;
		if (useProgressBar) {
			if (progressBar == null)
				setProgressBar(true);
			progressBar.setIndeterminate(false);
			progressBar.setBackground(textColor);
			progressBar.setValue(0);
			progressBar.setString(text);
		} else {
			if (text == null) {
				setStatusLabel(false);
			} else {
				// A null colour falls back to black only on the label path.
				if (textColor == null)
					textColor = Color.black;

				// to make it visible :-) :
				setStatusLabel(true);
				// remember the current:
				currentText = text;
				currentTextColor = textColor;
				statusLabel.setForeground(currentTextColor);
				statusLabel.setText(currentText);
				// Keeps the bar's string matching the label when both exist.
				if (progressBar != null) {
					progressBar.setString(currentText);
				}
			}
		}
	}

	public void setStatusLabel(String text) {
		setStatusLabel(text, Color.BLACK);
	}

	public void setStatusLabel(Color textColor) {
		// Re-applies the current text with a new colour. The text comes from the label if it
		// exists, otherwise from the bar's string, otherwise it is null.
		setStatusLabel(statusLabel == null ? (progressBar == null ? null : progressBar.getString()) : statusLabel.getText(), textColor);
	}

	public void setStatusLabelBackground(Color color) {
		// The bar is created only when there is no label. The label, once it exists, takes the
		// colour instead of the bar.
		if (statusLabel == null) setProgressBar(true);
		(statusLabel == null ? progressBar : statusLabel).setBackground(color);
	}

	/**
	 * The arguments divide the screen size. For example, 2.0 and 3.0 on a 1920x1080 screen give
	 * 960x360, and 1.0 and 1.0 give the full screen, as maximize uses. A divisor of 0 yields
	 * Infinity, which the int cast turns into Integer.MAX_VALUE.
	 */
	public void setSize(double subWidth, double subHeight) {
		Dimension dim = TSystem.screenSize();
		super.setSize((int) (dim.width / subWidth),
				(int) (dim.height / subHeight));
	}

	/**
	 * A null title becomes "TWindow". The resource folder is set from this window first, so the
	 * choosers built afterwards can find their settings files.
	 */
	public TWindow(String title, TWindowContainer windowContainer) {
		super(title == null ? "TWindow" : title);
		if (TSystem.getResourceDir() == null)
			TSystem.setResource(this);
		// The field's chooser was made before the resource folder was known: it is made again.
		if (jFileChooser.getResourceFile() == null)
			jFileChooser = new TFileChooser(this.getClass().getCanonicalName() + ".jFileChooser.txt");
		// By default, closing any TWindow ends the program; dispose switches this to
		// DISPOSE_ON_CLOSE.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		addWindowListener(this);
		setLayout(new BorderLayout());
		Dimension dim = TSystem.screenSize();
		// A quarter of the screen in each direction, e.g. 480x270 on 1920x1080, placed at the top
		// right.
		this.setSize((int) (dim.width / 4.0), (int) (dim.height / 4.0));
		this.setLocation(TSystem.relativeLocation(this,
				TSystem.Position.RIGHT_TOP));
		owner = windowContainer;
		// As a JFrame, so that the container's add sets up its menus.
		if (owner != null)
			owner.add((JFrame) this);
		// Rebuilt when a previous window's finalize has cleared it, or when it was made without a
		// resource file.
		if (tFileChooser == null || tFileChooser.getResourceFile() == null) {
			tFileChooser = new TFileChooser(TWindow.class.getCanonicalName()
					+ ".tFileChooser.static.txt");
		}
	}

	/**
	 * Needs a non-null owner, or a NullPointerException is thrown.
	 */
	public JFrame getContainerParent() {
		return owner.getOwner();
	}

	/**
	 * Scans the tabs of the tabbed pane that VBGraphics finds for this window. The first
	 * TPlotPanel whose data equals the argument, or has the same name, is returned. It returns
	 * null when there is no tabbed pane or no match. Every panel's data must be non-null.
	 */
	public TPlotPanel getPlotPanelOf(TAnyData data) {
		TPlotPanel tPlotPanel = null;
		JTabbedPane jTabbedPane = VBGraphics.getJTabbedPane(this);
		if (jTabbedPane != null) {
			TPlotPanel tp = null;
			for (int i = 0; i < jTabbedPane.getComponentCount(); i++) {
				if (jTabbedPane.getComponentAt(i) instanceof TPlotPanel) {
					tp = (TPlotPanel) (jTabbedPane.getComponentAt(i));
					TAnyData tad = tp.getData();
					if (tad.equals(data) || tad.getName().equals(data.getName())) {
						tPlotPanel = tp;
						break;
					} else
						tp = null;
				}
			}
		}
		return tPlotPanel;
	}

	@Override
	public String toString() {
		String ret = "{";
		JTabbedPane jTabbedPane = null;
		// Only tabbed panes that are direct children of the content pane are listed. Tabs "A" and
		// "B" give "{A, B}".
		for (Component component : this.getContentPane().getComponents()) {
			if (component instanceof JTabbedPane) {
				jTabbedPane = ((JTabbedPane) component);
				for (int i = 0; i < jTabbedPane.getTabCount(); i++)
					ret += jTabbedPane.getTitleAt(i) + ", ";
			}
		}
		// When no title was added the string is just "{", so the trailing ", " is not cut.
		if (ret.length() > 1)
			ret = ret.substring(0, ret.length() - 2);
		ret += "}";
		return ret;
	}

	public Image setIcon(URL iconURL, boolean setDefaultIcon) {
		return VBGraphics.setIcon(this, iconURL, setDefaultIcon);
	}

	/**
	 * The name is looked up first as a class resource relative to the runtime class, then as a
	 * file path. The image loaded from that URL becomes the frame icon. A 10x16 copy is drawn and
	 * passed to the list returned by getIconImages. It returns null when neither lookup finds the
	 * icon.
	 */
	public Image setIcon(String iconName, boolean setDefaultIcon) {
		Image scaledImage = null;
		URL iconURL = this.getClass().getResource(iconName);
		if (iconURL == null) {
			File file = new File(iconName);
			if (file.exists())
				try {
					iconURL = new URL("file:" + file.getAbsolutePath());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
		}
		if (iconURL != null) {
			scaledImage = Toolkit.getDefaultToolkit().getImage(iconURL);
			if (scaledImage != null) {
				BufferedImage image = new BufferedImage(10, 16,
						BufferedImage.TYPE_INT_ARGB);
				Graphics g = image.getGraphics();
				g.drawImage(scaledImage, 0, 0, image.getWidth(),
						image.getHeight(), null);
				g.dispose();
				this.setIconImage(scaledImage);
				List<Image> list = this.getIconImages();
				list.add(image);
			}
		}
		return scaledImage;
	}

	///////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// TMovieMaker //////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	protected TMovieMaker movieMaker = null;

	/**
	 * The first call creates the movie maker with fileName. Later calls ignore fileName and add
	 * the window's current look as another frame to the same maker.
	 */
	public void savePPM(String fileName) {
		if (movieMaker == null)
			movieMaker = new TMovieMaker(fileName);
		movieMaker.addFrame(this, null);
	}

	/**
	 * A given maker is used as is. Otherwise the window's own maker is created lazily with
	 * fileName and reused.
	 */
	public void addFrameToMovieMaker(TMovieMaker tMovieMaker, String fileName) {
		if (tMovieMaker == null) {
			if (movieMaker == null)
				movieMaker = new TMovieMaker(fileName);
			tMovieMaker = movieMaker;
		}
		tMovieMaker.addFrame(this, null);
	}

	// as alternative to the above:
	public void addFrameToMovieMaker(String fileName, BufferedImage image) {
		if (movieMaker == null) {
			if (movieMaker == null) {
				movieMaker = new TMovieMaker(fileName);
			}
			movieMaker = movieMaker;
		}
		movieMaker.addFrame(image, null);
	}

	// ///////////////////////////////////////////////////////////////////////
	// ////////////////////// Printing of Windows ///////////////////////////
	// ///////////////////////////////////////////////////////////////////////
	public int printWindow() {
		// Returns PAGE_EXISTS after a successful print, and NO_SUCH_PAGE when the dialog is
		// cancelled or printing fails.
		int ret = NO_SUCH_PAGE;
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		PageFormat pageFormat = printerJob.getPageFormat(null);
		Paper paper = pageFormat.getPaper();
		Dimension size = null;
		Point location = null;
		// size the frame to fit
		if (this.isResizable()) {
			this.setVisible(false);
			size = this.getSize();
			location = this.getLocation();
			this.setSize((int) (paper.getWidth() * 0.9), (int) (paper
					.getHeight() * 0.9));
			this.setLocation(0, 0);
			this.setVisible(true);
		}
		printerJob.setPrintable(this);
		printerJob.setJobName(getTitle());
		// printDialog returns false on cancel, which skips printing but still restores the size.
		if (printerJob.printDialog()) {
			try {
				printerJob.print();
			} catch (PrinterException pex) {
				pex.printStackTrace(System.err);
				TDialog.showMessage("\t\t\tERROR printing window: " + getTitle()
						+ "\t");
				// This return comes before the size restore below, so after an error the frame
				// keeps its print size.
				return ret;
			}
			TDialog
					.showMessage("\tSUCCESS printing window: " + getTitle()
							+ "\t\n\t" + printerJob.getJobName() + "\n"
							+ printerJob.getUserName());
			ret = PAGE_EXISTS;
		}

		if (size != null) {
			this.setVisible(false);
			this.setSize(size);
			this.setLocation(location);
			this.setVisible(true);
		}
		return ret;
	}

	/**
	 * Only page 0 exists, so the printer job stops after one page. The origin is moved to the
	 * imageable area so that page margins do not clip the painted children.
	 */
	@Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex)
			throws PrinterException {
		int ret = NO_SUCH_PAGE;

		if (pageIndex != 0)
			return ret;
		((Graphics2D) g).translate(pageFormat.getImageableX(), pageFormat
				.getImageableY());
		paintComponents(g);

		return PAGE_EXISTS;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// //////////////////////////////// JMENU
	// ////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public JMenuBar getJMenuBar() {
		// Never returns null. The first call installs an empty bar, so every menu helper can rely
		// on it.
		JMenuBar jMenuBar = super.getJMenuBar();
		if (jMenuBar == null) {
			jMenuBar = new JMenuBar();
			setJMenuBar(jMenuBar);
		}
		return jMenuBar;
	}

	/**
	 * Returns the first menu whose text equals the name exactly, or null. A null bar means this
	 * window's own bar.
	 */
	public JMenu getJMenu(String name, JMenuBar jMenuBar) {
		JMenu jMenu = null;
		if (jMenuBar == null)
			jMenuBar = getJMenuBar();
		for (int i = 0; i < jMenuBar.getMenuCount(); i++) {
			jMenu = jMenuBar.getMenu(i);
			if (jMenu.getText().equals(name))
				break;
			else
				jMenu = null;
		}
		return jMenu;
	}

	/**
	 * Searches only the direct entries of the given menu, not nested submenus, and returns null
	 * for a null menu.
	 */
	public JMenuItem getJMenuItem(String name, JMenu jMenu, JMenuBar jMenuBar) {
		JMenuItem jMenuItem = null;
		Component component = null;
		if (jMenu != null) {
			for (int i = 0; i < jMenu.getMenuComponentCount(); i++) {
				component = jMenu.getMenuComponent(i);
				if (component instanceof JMenuItem) {
					jMenuItem = (JMenuItem) component;
					if (jMenuItem.getText().equals(name))
						break;
					else
						jMenuItem = null;
				}
			}
		}
		return jMenuItem;
	}

	public JMenuItem getJMenuItem(String name, String jMenuName) {
		JMenuItem jMenuItem = null;
		jMenuItem = getJMenuItem(name, getJMenu(jMenuName, null), null);
		return jMenuItem;
	}

	/**
	 * Find-or-create by name. A new menu is appended at the end, and an existing one is returned
	 * unchanged.
	 */
	public JMenu addJMenu(String name, JMenuBar jMenuBar) {
		JMenu jMenu = null;
		if (jMenuBar == null)
			jMenuBar = getJMenuBar();
		jMenu = getJMenu(name, jMenuBar);
		if (jMenu == null) {
			jMenu = new JMenu(name);
			jMenuBar.add(jMenu);
		}
		return jMenu;
	}

	/**
	 * To insert at pos, the bar is rebuilt. The first pos menus move to a new bar, then the new
	 * menu, then the rest. Adding a component to another container removes it from the old one,
	 * which is why index 0 is always taken. With File, Edit, View and pos 1 the result is File,
	 * New, Edit, View. A pos at or past the end appends. An existing menu keeps its place.
	 */
	public JMenu addJMenu(String name, JMenuBar jMenuBar, int pos) {
		JMenu jMenu = null;
		if (jMenuBar == null)
			jMenuBar = getJMenuBar();
		jMenu = getJMenu(name, jMenuBar);
		if (jMenu == null) {
			jMenu = new JMenu(name);
			if (pos >= jMenuBar.getMenuCount())
				jMenuBar.add(jMenu);
			else {
				JMenuBar tmpJMenuBar = new JMenuBar();
				for (int i = 0; i < pos; i++)
					tmpJMenuBar.add(jMenuBar.getMenu(0));
				tmpJMenuBar.add(jMenu);
				// The count is read once because each move shrinks the old bar.
				int count = jMenuBar.getMenuCount();
				for (int i = 0; i < count; i++) {
					try {
						tmpJMenuBar.add(jMenuBar.getMenu(0));
					} catch (Exception e) {
						VBException.stopHere(e.getMessage(), e, true);
					}
				}
				setJMenuBar(tmpJMenuBar);
				tmpJMenuBar = null;
				System.gc();
			}
		}
		return jMenu;
	}

	/**
	 * An item with the same text is returned untouched, without a new accelerator or listener. A
	 * keyCode of 0 or more sets Ctrl+keyCode. The listener is the first non-null vararg, otherwise
	 * this window. The menu must be non-null when a new item is created.
	 */
	public JMenuItem addJMenuItem(String text, JMenu jMenu, int keyCode,
			ActionListener... actionListenerArr) {
		JMenuItem jMenuItem = null;
		if (jMenu != null) {
			for (int i = 0; i < jMenu.getMenuComponentCount(); i++) {
				if (jMenu.getMenuComponent(i) instanceof JMenuItem) {
					jMenuItem = (JMenuItem) (jMenu.getMenuComponent(i));
					if (jMenuItem.getText().equals(text))
						break;
					else
						jMenuItem = null;
				}
			}
		}
		if (jMenuItem == null) {
			jMenuItem = new JMenuItem(text);
			if (keyCode >= 0) {
				jMenuItem.setAccelerator(KeyStroke.getKeyStroke(keyCode,
						ActionEvent.CTRL_MASK));
			}
			jMenuItem
					.addActionListener((actionListenerArr != null
							&& actionListenerArr.length > 0 && actionListenerArr[0] != null) ? actionListenerArr[0]
							: this);
			jMenu.add(jMenuItem);
		}
		return jMenuItem;
	}

	/**
	 * Same find-or-create rule, but a new item is inserted at pos instead of appended.
	 */
	public JMenuItem addJMenuItem(String text, JMenu jMenu, int pos,
			int keyCode, ActionListener... actionListenerArr) {
		JMenuItem jMenuItem = null;
		if (jMenu != null) {
			for (int i = 0; i < jMenu.getMenuComponentCount(); i++) {
				if (jMenu.getMenuComponent(i) instanceof JMenuItem) {
					jMenuItem = (JMenuItem) (jMenu.getMenuComponent(i));
					if (jMenuItem.getText().equals(text))
						break;
					else
						jMenuItem = null;
				}
			}
		}
		if (jMenuItem == null) {
			jMenuItem = new JMenuItem(text);
			if (keyCode >= 0) {
				jMenuItem.setAccelerator(KeyStroke.getKeyStroke(keyCode,
						ActionEvent.CTRL_MASK));
			}
			jMenuItem
					.addActionListener((actionListenerArr != null
							&& actionListenerArr.length > 0 && actionListenerArr[0] != null) ? actionListenerArr[0]
							: this);
			jMenu.insert(jMenuItem, pos);
		}
		return jMenuItem;
	}

	/**
	 * Only checkbox items count as matches, so a plain item with the same text does not stop a new
	 * one being added. The selected state is applied on every call, also to an existing item.
	 */
	public JCheckBoxMenuItem addJCheckBoxMenuItem(String text, JMenu jMenu,
			int keyCode, boolean selected) {
		JCheckBoxMenuItem jMenuItem = null;
		if (jMenu != null) {
			for (int i = 0; i < jMenu.getMenuComponentCount(); i++) {
				if (jMenu.getMenuComponent(i) instanceof JCheckBoxMenuItem) {
					jMenuItem = (JCheckBoxMenuItem) (jMenu.getMenuComponent(i));
					if (jMenuItem.getText().equals(text))
						break;
					else
						jMenuItem = null;
				}
			}
		}
		if (jMenuItem == null) {

			jMenuItem = new JCheckBoxMenuItem(text);
			if (keyCode >= 0) {
				jMenuItem.setAccelerator(KeyStroke.getKeyStroke(keyCode,
						ActionEvent.CTRL_MASK));
			}
			jMenuItem.addActionListener(this);
			jMenu.add(jMenuItem);
		}
		jMenuItem.setSelected(selected);
		return jMenuItem;
	}

	/**
	 * Menus and items that are not found are ignored silently.
	 */
	public void activateJMenu(String name, boolean enable) {
		JMenu jMenu = getJMenu(name, null);
		if (jMenu != null)
			jMenu.setEnabled(enable);
	}

	public void activateJMenuItem(String jMenuName, String jMenuItemName,
			boolean enable) {
		JMenuItem jMenuItem = null;
		JMenu jMenu = getJMenu(jMenuName, null);
		if (jMenu != null) {
			jMenuItem = getJMenuItem(jMenuItemName, jMenu, null);
			if (jMenuItem != null) {
				jMenuItem.setEnabled(enable);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// //////////////////////////// ACTION PERFORMED
	// ////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////
	protected String actionCommand = null;
	protected Object actionSource = null;

	/**
	 * The order matters. First, a sibling window whose title equals the command is shown. Next,
	 * the container's owner frame is shown if its title contains the command. Only after that are
	 * fixed menu commands handled, and only for menu items.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		actionCommand = event.getActionCommand();
		actionSource = event.getSource();
		if (owner != null) {
			for (TWindow tWindow : owner) {
				if (tWindow.getTitle().equals(actionCommand)) {
					tWindow.setVisible(true);
					tWindow.requestFocus();
					return;
				}
			}
			if (owner.getOwner() != null
					&& owner.getOwner().getTitle().contains(actionCommand)) {
				owner.getOwner().setVisible(true);
				owner.getOwner().requestFocus();
				return;
			}
		}

		if (actionSource instanceof JMenuItem) {
			if (actionCommand.equals("Print Window")) {
				printWindow();
				return;
			} else if (actionCommand.equals("Close")) {
				dispose();
				return;
			} else if (actionCommand.toLowerCase().contains("screen")
					&& actionCommand.toLowerCase().contains("screen")) {
				// make a screenShot:
				tFileChooser = screenShot((File) null, tFileChooser);
				return;
			} else if (actionCommand.equals("Quit")
					|| actionCommand.equals("Exit")) {
				// With EXIT_ON_CLOSE the closing event would end the program inside the frame's
				// own handling. Switching to DO_NOTHING lets windowClosing run finalize first, and
				// then System.exit ends the program.
				if (this.getDefaultCloseOperation() == WindowConstants.EXIT_ON_CLOSE)
					this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
				System.exit(0);
				return;
			}
		}
	}

	/**
	 * The flag makes only the first call act. It wakes threads waiting on this window, runs
	 * finalize, sends a closing event and exits with the given code.
	 */
	public void onExit(int exitCode) {
		if (noRecursion()) {
			noRecursion(false);
			System.gc();
			Runtime.getRuntime().runFinalization();
			synchronized (this) {
				notifyAll();
			}
			try {
				finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			System.exit(exitCode);
		}
	}

	@Override
	public void windowActivated(WindowEvent event) {
	}

	@Override
	public void windowClosed(WindowEvent event) {
	}

	/**
	 * Stays true until onExit starts.
	 */
	private boolean noRecursion = true;

	synchronized protected boolean noRecursion() {
		return noRecursion;
	}

	/**
	 * Returns the value just set.
	 */
	synchronized protected boolean noRecursion(boolean flag) {
		noRecursion = flag;
		return noRecursion();
	}

	private Dimension zDim = null;
	private Point zLocation = null;

	/**
	 * The current place and size are stored for restore. Calling this twice stores the maximized
	 * state and loses the earlier one.
	 */
	public void maximize() {
		zLocation = this.getLocation();
		zDim = this.getSize();
		this.setLocation(TSystem.relativeLocation(this, TSystem.Position.LEFT_TOP));
		this.setSize(1.0, 1.0);
	}

	/**
	 * Before any maximize both fields are null and nothing changes.
	 */
	public void restore() {
		if (zLocation != null)
			this.setLocation(zLocation);
		if (zDim != null)
			this.setSize(zDim);
	}

	// this is a method that makes the frame blink for a short time
	// to probably attract the attention of an observer
	public void blink() {
		// One blink sleeps about 500 ms on the calling thread, then returns the window to its
		// visibility at entry.
		boolean isVisible = this.isVisible();
		this.setVisible(true);
		TSystem.sleep(100);
		this.setVisible(false);
		TSystem.sleep(300);
		this.setVisible(true);
		TSystem.sleep(100);
		this.setVisible(isVisible);
	}

	/**
	 * Zero or a negative count does nothing.
	 */
	public void blink(int times) {
		for (int i = 0; i < times; i++)
			blink();
	}

	/**
	 * Cleanup runs on every close request; under EXIT_ON_CLOSE the program then ends.
	 */
	@Override
	public void windowClosing(WindowEvent event) {
		finalize();
	}

	private boolean disposed = false;

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Runs only once. The close operation changes to DISPOSE_ON_CLOSE so a later close event does
	 * not end the program. Cleanup runs before the native frame is released, and the flag is set
	 * last.
	 */
	@Override
	public void dispose() {
		if (!isDisposed()) {
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			finalize();
			super.dispose();
			disposed = true;
		}
	}

	@Override
	public void finalize() {
		if (soundThread != null) {
			TSystem.println("\t\t\t%s: finalizing soundThread...",
					"TWindow");
			soundThread.finalize();
			soundThread = null;
		}
		if (tFileChooser != null) {
			tFileChooser.finalize();
			tFileChooser = null;
		}
		if (infoLabel != null) {
			infoLabel.dispose();
			infoLabel = null;
		}
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (this.equals(TSystem.mainClassObject))
			TSystem.mainClassObject = null;
		if (this.equals(TSystem.mainClassResourceObject))
			TSystem.mainClassResourceObject = null;
		if (TSystem.isDebugMode)
			System.out.println(this.getClass().getSimpleName() + " '"
					+ this.getTitle() + "' finalized.");
	}

	@Override
	public void windowDeactivated(WindowEvent event) {
	}

	@Override
	public void windowDeiconified(WindowEvent event) {
	}

	@Override
	public void windowIconified(WindowEvent event) {
	}

	@Override
	public void windowOpened(WindowEvent event) {
	}

	@Override
	public void mouseClicked(MouseEvent event) {
	}

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseExited(MouseEvent event) {
	}

	@Override
	public void mousePressed(MouseEvent event) {
	}

	@Override
	public void mouseReleased(MouseEvent event) {
	}

	// ///////////////////////////////////////////////////////////////////////////
	// /////////////////////////// FIND A COMPONENT IN THE CONTENT
	// PANE///////////////
	// ///////////////////////////////////////////////////////////////////////////
	public static Component findComponent(TWindow tWindow, Class<?> classObject) {
		Component mainComponent = null;
		Container container = tWindow.getContentPane();
		for (int i = 0, count = container.getComponentCount(); i < count; i++) {
			if (container.getComponent(i).getClass().equals(classObject)) {
				mainComponent = container.getComponent(i);
				break;
			}
		}
		return mainComponent;
	}

	/**
	 * Same exact-class rule for any container's direct children.
	 */
	public static Component findComponent(Container container, Class<?> classObject) {
		Component mainComponent = null;
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i].getClass().equals(classObject)) {
				mainComponent = components[i];
				break;
			}
		}
		return mainComponent;
	}

	// ///////////////////////////////////////////////////////////
	// /////////////////// Screen capture JPEG
	// /////////////////////
	// ///////////////////////////////////////////////////////////
	public TFileChooser screenShot(String fname, TFileChooser tFileChooser) {
		// A null name makes new File throw a NullPointerException.
		return screenShot(new File(fname), tFileChooser);
	}

	@SuppressWarnings("rawtypes")
	public TFileChooser screenShot(File file, TFileChooser tFileChooser) {
		// The parameter shadows the static field, hence the qualified name. The chooser returned
		// by VBGraphics becomes the shared one only if none exists.
		tFileChooser = VBGraphics.screenShot(file, this, tFileChooser);
		if (TWindow.tFileChooser == null)
			TWindow.tFileChooser = tFileChooser;
		return tFileChooser;
	}
	
	public TInfoLabel infoLabel = null;
	
	/**
	 * Any previous info label is always removed first. A new one is shown only for a non-null
	 * message and a first lifetime above 0, so a call with no lifetime just clears it. In a
	 * headless environment no label is shown.
	 */
	public void showInfo(String message, long... lifeTimeMilliseconds) {
		if(infoLabel!=null){
			infoLabel.dispose();
			infoLabel = null;
		}
		if (message != null && lifeTimeMilliseconds != null && lifeTimeMilliseconds.length>0 && lifeTimeMilliseconds[0]>0){
			try {
				infoLabel = new TInfoLabel(message, this, lifeTimeMilliseconds);
			} catch (HeadlessException e) {
			}
		}
	}

	@Override
	public void paintAll(Graphics g) {
		// Waiting threads are woken only after the whole window has painted.
		super.paintAll(g);
		// wakes up threads waiting on this window:
		synchronized (this) {
			try {
				notifyAll();
			} catch (IllegalMonitorStateException e) {
				e.printStackTrace();
			}					
		}
	}
	
	/**
	 * Accepts any object. A Window is shown and focused. A TWindowFrameLess is handled only when
	 * isFrame is true. Null and other types are ignored.
	 */
	public static void bringToTop (Object object){
		if (object instanceof Window) {
			((Window) object).setVisible(true);
			((Window) object).requestFocus();
		} else if (object instanceof TWindowFrameLess && ((TWindowFrameLess)object).isFrame()){
			((TWindowFrameLess)object).getWindow().setVisible(true);
			((TWindowFrameLess)object).getWindow().requestFocus();
		}
	}
}
