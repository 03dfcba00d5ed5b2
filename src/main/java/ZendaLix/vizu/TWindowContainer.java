package ZendaLix.vizu;

import ZendaLix.System.TSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

/**
 * Holds the TWindows; the owner frame is kept outside the list, yet menus and tiling treat it as
 * the first window.
 */
public class TWindowContainer extends ArrayList<TWindow> implements ActionListener {
	private static final long serialVersionUID = -6367711278096054907L;
	/**
	 * scrDim stays fixed; dim is a separate copy that resize rewrites on every call.
	 */
	private final Dimension scrDim = TSystem.screenSize();
	private Dimension dim = new Dimension(TSystem.screenSize());
	private Point pt = new Point();
	private JMenuBar menuBar;
	private JMenu menuWindow, menuPrint;
	private JFrame frame = null;
	private JMenuItem menuItem;

	private JMenuItem menuResize;

	private JFrame owner = null;
	private JFrame jFrame, jFrame1;

	public TWindowContainer(JFrame _owner) {

		owner = _owner;

		if (owner != null) owner.setFocusable(true);

	}

	public JFrame getOwner() {
		return owner;
	}

	/**
	 * Exact title match, first hit wins, null when none. frameName must not be null once the list
	 * has entries.
	 */
	public TWindow windowOf(String frameName) {
		TWindow window = null;

		for (TWindow w : this)
			if (frameName.equals(w.getTitle())) {
				window = w;
				break;
			}

		return window;
	}

	public void checkMenus() {
		// An exception is reported and only skips the rest of that frame's menus.
		try {
			boolean isFirstOwner = this.owner != null;
			int nwindows =
					this.owner == null ? this.size() : this.size() + (isFirstOwner ? 1 : 0);

			for (int i = 0; i < nwindows; i++) {
				try {
				// Index 0 is the owner when there is one, list entry i-1 otherwise, the same order
				// resize uses.
				jFrame = isFirstOwner == false ? this.get(i) : (i == 0 ? this.owner : this.get(i
						- 1));

				// If this is a TWindow class, use its methods
				frame = jFrame instanceof TWindow ? (TWindow) jFrame : null;

				// -------------------------------------------------------------------------------------
				// Check the Window Menu
				menuBar = jFrame.getJMenuBar();
				boolean hasMenuBar = menuBar != null;

				// If there is no MenuBar, create it
				if (menuBar == null) menuBar = new JMenuBar();

				// Menus are found by exact text; a menu renamed from "Window" or "Print" makes
				// each pass add a second one.
				menuWindow = null;

				// Search the Window menu
				for (int j = 0; j < menuBar.getMenuCount(); j++)
					if (menuBar.getMenu(j).getText().equals("Window")) {
						menuWindow = menuBar.getMenu(j);
						break;
					}

				boolean hasWindowMenu = menuWindow != null;

				// If there is no Window menu, create it
				if (menuWindow == null) {

					menuWindow = new JMenu("Window");

					menuWindow.setMnemonic(KeyEvent.VK_W);
				}

				menuPrint = null;

				// Search the Print menu
				for (int j = 0; j < menuBar.getMenuCount(); j++)
					if (menuBar.getMenu(j).getText().equals("Print")) {
						menuPrint = menuBar.getMenu(j);
						break;
					}

				boolean hasPrintMenu = menuPrint != null;

				// If there is no print menu, create it
				if (menuPrint == null) {

					// Create the menu
					menuPrint = new JMenu("Print");

					// Print entries, like the window items below, report to the frame when it is a
					// TWindow, otherwise to the owner, which must then implement ActionListener.
					menuPrint.setMnemonic(KeyEvent.VK_P);

					// Let the window react to the actions here
					if (frame == null)
						menuPrint.addActionListener((ActionListener) this.owner);
					else if (frame instanceof TWindow) menuPrint.addActionListener((TWindow) frame);

					menuItem = menuPrint.add(new JMenuItem("Print Window"));

					// Let the window react to the actions here
					if (frame == null)
						menuItem.addActionListener((ActionListener) this.owner);
					else if (frame instanceof TWindow) menuItem.addActionListener((TWindow) frame);

				}

				// For each window add it to the menu
				for (int e = 0; e < nwindows; e++) {

					// Make sure to add the owner window to the list
					jFrame1 =
							isFirstOwner == false ? this.get(e) : (e == 0 ? this.owner : this
									.get(e - 1));

					// Matching uses the exact title, so each window gets an item of its own.
					menuItem = null;

					// For all the items in this menu
					for (Component component : menuWindow.getMenuComponents())
					// Is it a JMenuItem
					if (component instanceof JMenuItem) {

						// If this menu item includes the title of the window
						if (((JMenuItem) component).getText().equals(jFrame1.getTitle())) {

							// the menu item already exists
							menuItem = (JMenuItem) component;
							break;

						}
					}

					// If the menu item does not exist create it
					if (menuItem == null) {

						// Create the menu item
						menuItem = new JMenuItem(jFrame1.getTitle());

						// Let the window react to the actions here
						if (frame == null)
							menuItem.addActionListener((ActionListener) this.owner);
						else if (frame instanceof TWindow)
							menuItem.addActionListener((TWindow) frame);

						// Add the item to the menu
						menuWindow.add(menuItem);

					}
				}

				// Add the JMenu bar to the menu
				if (hasWindowMenu == false) menuBar.add(menuWindow);

				if (hasPrintMenu == false) menuBar.add(menuPrint);

				// resize button
				menuResize = null;
				for (int c = 0; c < menuWindow.getMenuComponentCount(); c++)
					if (menuWindow.getMenuComponent(c) instanceof JMenuItem) {

						JMenuItem item = (JMenuItem) menuWindow.getMenuComponent(c);

						if (item.getText().equals("Resize")) {
							menuResize = item;
							break;
						}
					}

				boolean hasResize = menuResize != null;

				// If the menu item does not exist create it
				if (menuResize == null) {

					// Create the menu item
					menuResize = new JMenuItem("Resize");
					menuResize.setMnemonic(KeyEvent.VK_R);
					menuResize.setToolTipText("Click to resize all windows.");
					menuResize.setBackground(Color.green);

				}

				// Resize is added once per Window menu, between separators, and handled by this
				// container.
				if (hasResize == false) {
					menuWindow.addSeparator();
					menuWindow.add(menuResize);
					menuResize.addActionListener(this);
					menuWindow.addSeparator();
				}

				if (hasMenuBar == false) jFrame.setJMenuBar(menuBar);

				// Add the screenshot and close items to the Window menu
				if (jFrame instanceof TWindow) {
					TWindow window = (TWindow) jFrame;
					JMenu fileMenu = window.getJMenu("Window", null);
					window.addJMenuItem("ScreenShot", fileMenu, KeyEvent.VK_H);

					// Close is offered only to windows that dispose on close; add() switches
					// frames to HIDE_ON_CLOSE before this pass runs.
					if (window.getDefaultCloseOperation() == JFrame.DISPOSE_ON_CLOSE) {
						window.addJMenuItem("Close", fileMenu, KeyEvent.VK_W);
					}
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A call whose argument is statically typed TWindow resolves to ArrayList.add(TWindow), the
	 * more specific overload, and skips this setup. Only TWindow instances join the list; every
	 * frame is switched to HIDE_ON_CLOSE, so closing hides it. Always returns true.
	 */
	public boolean add(JFrame _frame) {

		frame = _frame;
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		frame.setFocusable(true);

		if (frame instanceof TWindow) {
			((TWindow) frame).setWindowContainer(this);
			super.add((TWindow) frame);
		}

		checkMenus();

		// The owner is shown and refocused after every add while it stays focusable, which the
		// constructor enables.
		if (owner != null && owner.isFocusable()) {
			owner.setVisible(true);
			this.owner.requestFocus();
			if (owner instanceof KeyListener) _frame.addKeyListener((KeyListener) owner);
		}

		return true;
	}

	public TWindow add(String title) {

		// Allocate window
		frame = new TWindow(title, this);

		TSystem.sleep(100);

		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		frame.setFocusable(true);

		frame.add(new JTabbedPane());

		checkMenus();

		resize();

		if (owner != null && owner.isFocusable()) {
			owner.setVisible(true);
			owner.requestFocus();
			if (owner instanceof KeyListener) frame.addKeyListener((KeyListener) owner);
		}

		// Returns the last list entry, so the new window must have joined the list while being
		// constructed.
		return this.get(this.size() - 1);
	}

	/**
	 * For TWindow arguments this overload wins over ArrayList.remove(Object). It only takes the
	 * window's item, by exact title, out of the Window menus of listed windows; the list and the
	 * owner's menu bar keep it. Returns true only when the window is in the list.
	 */
	public boolean remove(TWindow _window) {

		boolean returnValue = false;

		if (_window != null && this.indexOf(_window) >= 0) {
			Object object = null, window = null;

			JMenu menu = null;

			for (TWindow jFrame1 : this) {

				// Avoid null pointer
				if (jFrame1 != null) {
					JMenuBar mBar = jFrame1.getJMenuBar();

					if (mBar != null) {

						menu = null;
						for (int c = 0; c < mBar.getMenuCount(); c++) {
							JMenu m = mBar.getMenu(c);

							if (m.getText().equals("Window")) {
								menu = m;
								break;
							}
						}
					}
				}

				if (menu != null) {
					// Remove the JFrame from the window menu
					for (int g = 0; g < menu.getItemCount(); g++) {

						JMenuItem m = menu.getItem(g);

						if (m != null && m.getText().equals(_window.getTitle())) {
							menu.remove(m);
							break;
						}
					}
				}

			}

			returnValue = true;
		}

		return returnValue;
	}

	public void resize() {

		int nwindows = this.owner == null ? this.size() : this.size() + 1;
		int ny = (int) (Math.sqrt(nwindows));
		// ny is the floor of the square root and nx rounds up, so the grid always has enough
		// cells; 5 windows give ny 2 and nx 3, three columns by two rows. With no owner and an
		// empty list ny is 0 and the modulo throws ArithmeticException.
		int nx = nwindows % ny == 0 ? nwindows / ny : nwindows / ny + 1;
		int row, column;

		// Cells split the screen evenly; on a 1920x1080 screen with nx 3 and ny 2 each frame is
		// 640x540, and index 4 lands at row 1, column 1, that is (640, 540) plus screenLeftUpper.
		dim.width = scrDim.width / nx;
		dim.height = scrDim.height / ny;

		for (int i = 0; i < nwindows; i++) {

			row = i / nx;
			column = i % nx;

			// The owner, when present, takes the top-left cell and list entries shift one index
			// on.
			jFrame = (this.owner == null ? this.get(i) : (i == 0 ? this.owner : this.get(i - 1)));

			TSystem.sleep(100);

			jFrame.setSize(dim);

			// Move the window to this position
			pt.x = dim.width * column + TSystem.screenLeftUpper.x;
			pt.y = dim.height * row + TSystem.screenLeftUpper.y;
			jFrame.setLocation(pt);
		}
	}

	public void setVisible(boolean visible) {

		for (TWindow w : this)
			if (w != null && w.isShowing() != visible) w.setVisible(visible);

		if (this.owner != null) {
			if (owner.isShowing() != visible) {
				owner.setVisible(visible);
				owner.requestFocus();
			}
		} else if (this.size() > 0) {
			TWindow tWindow = this.get(this.size() - 1);
			if (visible) tWindow.requestFocus();
		}

	}

	/**
	 * Disposes every listed window before emptying; the owner is left alone.
	 */
	@Override
	public void clear() {

		for (TWindow w : this)
			w.dispose();

		super.clear();
	}

	@Override
	public String toString() {

		String str = "[";

		for (TWindow jFrame1 : this)
			str += jFrame1.getTitle() + ":" + jFrame1.toString() + ", ";

		// Strips the trailing ", "; an empty list stays "[" and yields "[]".
		if (str.length() > 1) str = str.substring(0, str.length() - 2);

		return str + "]";
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		String action = event.getActionCommand();

		if (event.getSource() instanceof JMenuItem)
		// A menu item events
		if (event.getSource() instanceof JMenuItem) {

			JMenuItem menuItem1 = (JMenuItem) event.getSource();

			// Resize is checked first; any other item shows and focuses the first window whose
			// title starts with the action command, which for a menu item defaults to its text.
			if (menuItem1.getText().equals("Resize")) {
				resize();
				return;
			}

			for (TWindow w: this) {
				if (w.getTitle().startsWith(action)) {
					w.setVisible(true);
					w.requestFocus();
					return;
				}
			}
		}
	}


	public TMultiDataWindow addMultiData(String title) {

		TMultiDataWindow window=new TMultiDataWindow(title,this,null);

		checkMenus();

		window.setVisible(true);

		resize();

		return window;
	}

}
