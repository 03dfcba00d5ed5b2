/*
 * Wraps an optional TWindow inside a TUnit, so code can run with or without a real frame. The
 * constructor tries to build the window and then copies some of its helper objects into protected
 * fields. Most methods forward to the window when isFrame() is true. Without a window they do
 * nothing or return null or empty defaults. A few members still keep local state when frameless:
 * the name/title, the close operation, the disposed flag and a stand-alone parameter block.
 */
package ZendaLix.vizu;

import ZendaLix.System.IO.TFileChooser;
import ZendaLix.System.TSystem;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class TWindowFrameLess extends TUnit implements ActionListener {

	/**
	 * When TWindow.allowFrameLess is set, a HeadlessException or any other exception from building
	 * the window is printed. The window is then left null and the object carries on frameless.
	 * When allowFrameLess is false, the TWindow is built outside any try, so its exceptions reach
	 * the caller.
	 */
	public TWindowFrameLess(String name, TWindowContainer windowContainer) {
		super(name, TWindowFrameLess.class.getName(), TUnit.Unit.NONE);

		if (TWindow.allowFrameLess) try {
			window = new TWindow(name, windowContainer);
		} catch (HeadlessException e) {
			TSystem.println("java.awt.HeadlessException '" + e.getMessage() + "' arose."
					+ "  Keep running...\n");
			if (window != null) {
				window.dispose();
				window = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		else window = new TWindow(name, windowContainer);


		// The first instance built while TSystem has no resource directory is handed to
		// TSystem.setResource. Later instances skip this.
		if (TSystem.getResourceDir() == null) TSystem.setResource(this);

		// Aliases
		if (isFrame()) {
			jFileChooser = window.jFileChooser;
			jRadioMenuItem = window.jRadioMenuItem;
			parameterBlock = window.getParameterBlock();
			movieMaker = window.movieMaker;
		} else
			parameterBlock = new TParameterBlock();
	}

	/**
	 * Field initializers run before the constructor body whatever their place in the class, so
	 * window is null when the body starts.
	 */
	private TWindow window = null;
	protected String actionCommand;
	protected Object actionSource;
	protected JMenu jMenu;
	protected JMenuItem jMenuItem;
	protected JRadioButtonMenuItem jRadioMenuItem;



	public TWindow getWindow() {
		return window;
	}

	public TFileChooser getTFileChooser() {
		if (isFrame()) return window.jFileChooser;
		return null;
	}

	/**
	 * 
	 * @return true if TWindow is as TWindow implemented using JFrame
	 */

	public boolean isFrame() {
		return window != null;
	}

	/**
	 * 
	 * @return true if the underlying window is always on top
	 */
	public boolean isAlwaysOnTop() {
		if (isFrame()) return getWindow().isAlwaysOnTop();
		return false;
	}
	protected TFileChooser jFileChooser = null;

	/**
	 * The TUnit name is refreshed from the window title first, so a title set directly on the
	 * window is still reported. When frameless, the stored name is returned.
	 */
	public String getTitle() {
		if (window != null) setName(window.getTitle());

		return getName();
	}

	/**
	 * Keeps the window title and the TUnit name equal; when frameless only the name changes.
	 */
	public void setTitle(String title) {
		if (window != null) window.setTitle(title);

		this.setName(title);
	}

	public JMenuItem getJMenuItem(String jMenuItemTitle, JMenu jMenu, JMenuBar jMenuBar) {
		if (isFrame()) return window.getJMenuItem(jMenuItemTitle, jMenu, jMenuBar);

		return null;
	}

	public JMenuItem getJMenuItem(String jMenu, String jMenuItemTitle) {
		if (isFrame()) return window.getJMenuItem(jMenuItemTitle, jMenu);

		return null;
	}

	public JMenu getJMenu(String jMenuTitle, JMenuBar jMenuBar) {
		if (isFrame()) return window.getJMenu(jMenuTitle, jMenuBar);

		return null;
	}

	public JCheckBoxMenuItem addJCheckBoxMenuItem(String title, JMenu menu, int key,
			boolean selected) {
		if (isFrame()) return window.addJCheckBoxMenuItem(title, menu, key, selected);

		return null;
	}

	// Set the icon for this window
	public Image setIcon(URL iconURL, boolean updateJMenuImage) {
		if (isFrame()) return this.getWindow().setIcon(iconURL, updateJMenuImage);
		// Unlike the String overload below, this one still loads the icon when frameless, by
		// passing a null window to VBGraphics.
		return VBGraphics.setIcon(null, iconURL, updateJMenuImage);
	}

	public Image setIcon(String imageFileName, boolean updateJMenuImage) {

		if (isFrame()) return this.getWindow().setIcon(imageFileName, updateJMenuImage);

		return null;
	}


	private TParameterBlock parameterBlock = null;

	public TParameterBlock getParameterBlock() {
		return parameterBlock;
	}

	// Movie Maker member
	protected TMovieMaker movieMaker = null;


	public void setVisible(boolean state) {
		if (window != null) window.setVisible(state);
	}

	public void setAlwaysOnTop(boolean state) {
		if (isFrame()) window.setAlwaysOnTop(state);
	}

	public void requestFocus() {
		if (isFrame()) window.requestFocus();
	}

	public void setProgressBar(boolean state) {
		if (isFrame()) window.setProgressBar(state);
	}

	public void setProgressBarValue(double progress, String message) {
		if (isFrame()) window.setProgressBarValue(progress, message);
	}

	public void setStatusLabel(String message, Color backgroundColor) {
		// When frameless, the message is printed to the console with the title, and the colour is
		// dropped.
		if (isFrame()) window.setStatusLabel(message, backgroundColor);
		else TSystem.println("Status label in window '%s': '%s'.", getTitle(), message);
	}

	public void setStatusLabel(String message) {
		setStatusLabel(message, Color.BLACK);
	}

	public void setStatusLabel(Color backgroundColor) {
		if (isFrame()) window.setStatusLabel(backgroundColor);
	}

	public void setStatusLabelBackground(Color backgroundColor) {
		if (isFrame()) window.setStatusLabelBackground(backgroundColor);
	}

	/**
	 * The value is stored here so that the getter answers even without a window. The getter
	 * returns this stored value, not the window's own setting.
	 */
	protected int defaultCloseOperation = JFrame.EXIT_ON_CLOSE;

	public void setDefaultCloseOperation(int defaultCloseOperation) {
		this.defaultCloseOperation = defaultCloseOperation;
		if (window != null) window.setDefaultCloseOperation(defaultCloseOperation);
	}

	public int getDefaultCloseOperation() {
		return defaultCloseOperation;
	}

	public void setSize(Dimension d) {
		if (window != null) window.setSize(d);
	}

	public void setSize(int x, int y) {
		if (isFrame()) window.setSize(x, y);
	}

	public void setSize(double xPercentage, double yPercentage) {
		if (isFrame()) window.setSize(xPercentage, yPercentage);
	}

	/**
	 * Frameless callers get a zero-sized Dimension, not null.
	 */
	public Dimension getSize() {
		if (isFrame()) return window.getSize();
		return new Dimension();
	}

	/**
	 * Frameless callers get the origin point (0,0), not null.
	 */
	public Point getLocation() {
		if (isFrame()) return window.getLocation();
		return new Point();
	}

	public void setLocation(Point d) {
		if (window != null) window.setLocation(d);
	}

	public void setLocation(int x, int y) {
		if (window != null) window.setLocation(x, y);
	}

	public void setResizable(boolean state) {
		if (isFrame()) window.setResizable(state);
	}

	public void addFrameToMovieMaker(TMovieMaker movieMaker, String methodName) {
		if (isFrame()) window.addFrameToMovieMaker(movieMaker, methodName);
	}

	public void savePPM(String fileName) {
		if (isFrame()) window.savePPM(fileName);
	}

	public TWindowContainer getOwnerContainer() {
		if (isFrame()) return window.getOwnerContainer();
		return null;
	}

	public void setLayout(LayoutManager layout) {
		if (window != null) window.setLayout(layout);
	}

	public void add(Component component, Object object) {
		if (window != null) window.add(component, object);
	}

	public void remove(Component component) {
		if (window != null) window.remove(component);
	}

	public void addKeyListener(KeyListener keyListener) {
		if (isFrame()) window.addKeyListener(keyListener);
	}

	public JMenuBar getJMenuBar() {
		if (isFrame()) return window.getJMenuBar();
		return null;
	}

	public JMenu addJMenu(String title, JMenuBar menuBar) {
		if (isFrame()) return window.addJMenu(title, menuBar);
		return null;
	}

	public JMenu addJMenu(String title, JMenuBar menuBar, int menuKeyStroke) {
		if (isFrame()) return window.addJMenu(title, menuBar, menuKeyStroke);
		return null;
	}

	public JMenuItem addJMenuItem(String menuText, JMenu menu, int mnemonic) {
		// Passing this as the listener sends the item's events to actionPerformed below, which
		// forwards them to window.actionPerformed.
		if (isFrame()) return window.addJMenuItem(menuText, menu, mnemonic, new ActionListener[]{this});
		return null;
	}

	public JMenuItem addJMenuItem(String menuText, JMenu menu, int mnemonic, int modifier) {
		if (isFrame()) return window.addJMenuItem(menuText, menu, mnemonic, modifier, new ActionListener[]{this});
		return null;
	}

	public JLabel getStatusLabel() {
		if (isFrame()) return window.getStatusLabel();
		return null;
	}

	public Cursor getCursor() {
		if (isFrame()) return window.getCursor();
		return null;
	}

	public void setCursor(Cursor cursor) {
		if (isFrame()) window.setCursor(cursor);
	}

	public List<Image> getIconImages() {
		if (isFrame()) return window.getIconImages();
		return null;
	}

	public void windowClosing(WindowEvent windowEvent) {
		if (isFrame()) window.windowClosing(windowEvent);
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		if (isFrame()) window.actionPerformed(actionEvent);
	}

	public void repaint() {
		if (isFrame()) window.repaint();
	}

	private boolean disposed = false;

	public boolean isDisposed() {

		// The local flag only matters when frameless. With a frame, the window's own disposed
		// state is the answer.
		if (isFrame()) return this.getWindow().isDisposed();
		return disposed;
	}

	/**
	 * The isDisposed check makes repeated calls harmless: the message prints and the window is
	 * disposed only once.
	 */
	public void dispose() {
		if (isDisposed() == false) {
			TSystem.println("\n\t%s.dispose() called.\n", getClass().getName());
			if (isFrame()) window.dispose();

			disposed = true;
		}
	}

	@Override
	public void finalize() {
		// With a window, finalization is passed entirely to window.finalize. In that case
		// super.finalize and the clearing of TSystem references below are skipped.
		TSystem.println("\n\t%s.finalize() called.\n", getClass().getName());

		if (window != null) window.finalize();
		else {
			try {
				super.finalize();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}

			// TSystem static references that point at this object are cleared, so they do not stay
			// set to a finalized instance.
			if (this.equals(TSystem.mainClassObject)) TSystem.mainClassObject = null;

			if (this.equals(TSystem.mainClassResourceObject)) TSystem.mainClassResourceObject = null;
			if (TSystem.isDebugMode) {
				System.out.println(getClass().getSimpleName() + " '" + getTitle() + "' finalized.");

			}
		}
	}
}
