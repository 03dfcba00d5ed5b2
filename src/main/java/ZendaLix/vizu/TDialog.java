package ZendaLix.vizu;

import ZendaLix.System.TSystem;
import ZendaLix.TAxis;
import ZendaLix.TDateTime;
import ZendaLix.TParameterBlock;
import ZendaLix.sound.TSoundPlayerVB;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.IllegalComponentStateException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

/**
 * Implements the buttons OK and Cancel and an optional user button.
 * 
 *
 */

public class TDialog extends JDialog implements ActionListener, KeyListener {

	/**
	 * The Timer created in getAnswer runs its task off the Swing event thread, so the title update
	 * in DlgTimerTask is the only work done from that thread.
	 */
	private static final long serialVersionUID = 8164873165837139184L;

	/**
	 * Definition of the answers for getAnswer.
	 *
	 */
	public enum ANSWER {
		/** No button was pressed yet. */
		NONE,
		/** User pressed the OK button */
		OK,
		/** User pressed the CANCEL button */
		CANCEL,
		/** User pressed your own USER button */
		USER
	};

	/**
	 * Bitmask definition for determine the visible navigation buttons<br><br>
	 * Example:
	 * <ul><li> <b>getAnswer(Title,MESSAGE,TDialog.BUTTON.OK.getMask() + TDialog.BUTTON.CANCEL.getMask());</b></li></ul>
	 * shows the two default buttons. <br>
	 * It is possible to manage own buttons:<br>
	 * <ul><li> <b>getAnswer(Title,MESSAGE, TDialog.BUTTON.OK.getMask() + TDialog.BUTTON.CANCEL.getMask() + TDialog.BUTTON.USER.getMask());</b></li></ul>.
	 * To determine the USER pressed Button inspect the LOV after the getAnswer.
	 * @see getLastAnswer();
	 *
	 */
	public enum BUTTON {
		/**
		 * Each mask is a separate bit, so adding distinct masks equals OR-ing them. Adding the
		 * same mask twice carries into the next bit: OK + OK is 0x02, which is CANCEL.
		 */
		OK(0x01), CANCEL(0x02), USER(0x04);
		int mask;

		BUTTON(int mask) {
			this.mask = mask;
		}

		public int getMask() {
			return mask;
		}
	}

	public TDialog(Frame owner) {
		super(owner);
		initializeTDialog();
	}

	public TDialog() {
		initializeTDialog();
	}

	private TSoundPlayerVB soundPlayer = null;

	/**
	 * <code>getSound</code>
	 *
	 * @return a <code>TSoundPlayerVB</code> value which can be null
	 */
	public TSoundPlayerVB getSound() {
		return soundPlayer;
	}

	/**
	 * <code>setSound</code>
	 *
	 * @param vb a <code>TSoundPlayerVB</code> value which is allowed to be null
	 */
	public void setSound(TSoundPlayerVB vb) {
		soundPlayer = vb;
	}

	public boolean isSound() {
		return (soundPlayer != null);
	}

	/**
	 * A null text hides the user button. getAnswer then sets visibility again from its bitmask, so
	 * the mask has the final say.
	 */
	private void setUserButton(String BtText) {
		if (BtText == null) {
			userButton.setVisible(false);
		} else {
			userButton.setText(BtText);
			userButton.setVisible(true);
		}
	}

	/**
	 * Updates the owner's title every period with the time elapsed since construction. The base
	 * title is captured here, so getAnswer must call setTitle before creating the task.
	 */
	private class DlgTimerTask extends TimerTask {
		private TDialog owner;
		private String title;
		private long lTime;

		DlgTimerTask(TDialog owner) {
			this.owner = owner;
			this.title = owner.getTitle();
			this.lTime = System.currentTimeMillis();
		}

		public void run() {
			owner.setTitle(title + ": " + TDateTime.deltaString(System.currentTimeMillis() - lTime));
		}
	}

	protected String message = "EMPTY message!";
	protected JTextArea messageArea = new JTextArea("Message Area.", 7, 13);
	protected JButton okButton = new JButton("OK"), cancelButton = new JButton("Cancel"), userButton = new JButton("userButton");
	protected ANSWER lastAnswer = ANSWER.NONE;
	private ArrayList<JButton> btList = new ArrayList<JButton>();
	private int useLayout = 0;

	/**
	 * Field initializers run before any constructor body, so btList and the three buttons already
	 * exist when this is called from either constructor.
	 */
	private void initializeTDialog() {

		// The order of this list is the left-to-right order of the buttons in the horizontal box.
		btList.add(okButton);
		btList.add(cancelButton);
		btList.add(userButton);
		// initializing GUI
		setModal(true);
		setTitle("VB: TDialog");
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		// useLayout is always 0 here, so only the default branch runs.
		switch (useLayout) {
		default:
			setLayout(new BorderLayout());
			messageArea.setEditable(false);
			JScrollPane scrollPane = new JScrollPane(messageArea);
			scrollPane.setOpaque(false);
			add(scrollPane, BorderLayout.CENTER);
			Box buttonPanel = Box.createHorizontalBox();
			for (JButton btElem : btList) {
				buttonPanel.add(btElem);
			}
			add(buttonPanel, BorderLayout.PAGE_END);
			for (JButton btElem : btList) {
				// The same dialog listens to clicks and to keys on every button, so Enter on a
				// focused button is answered like a click.
				btElem.addActionListener(this);
				btElem.addKeyListener(this);
			}
			if (okButton != null) {
				okButton.requestFocus();
			}
			setLocation(TSystem.relativeLocation(this, TSystem.Position.CENTER));
		}
	}

	/**
	 * <code>setEditable</code>
	 *
	 * @param isEditable a <code>boolean</code> value
	 */
	public void setEditable(boolean isEditable) {
		messageArea.setEditable(isEditable);
	}

	/**
	 * Getting an answer from the user: OK or CANCEL.
	 * 
	 * @param Title        a <code>String</code> value for the Dialog windows.
	 * @param MESSAGE      a <code>String</code> value to display in the content area.
	 *                     The size of the content area will dynamically adjusted.
	 * @param Buttons      is a "bitmask" which describes the visible buttons.
	 * @see BUTTON
	 * @param usePosition  a <code>TSystem.Position</code> value
	 * @return an <code>ANSWER</code> value which describes the user decision.
	 */
	public ANSWER getAnswer(String Title, String MESSAGE, int Buttons, TSystem.Position usePosition) {
		if (MESSAGE != null) {
			setMessage(MESSAGE);
		}
		setTitle(Title);
		// Visibility comes from the bitmask alone. A mask of 0 shows no buttons, and the window
		// can then only be closed through the title bar.
		okButton.setVisible(true && (Buttons & BUTTON.OK.getMask()) != 0);
		cancelButton.setVisible(true && (Buttons & BUTTON.CANCEL.getMask()) != 0);
		userButton.setVisible((Buttons & BUTTON.USER.getMask()) != 0);
		pack();

		if (okButton.isVisible()) {
			okButton.requestFocus();
		}
		// The title shows the elapsed time, refreshed every 3 seconds (3 * 1000 ms), starting
		// immediately.
		TimerTask tt = new DlgTimerTask(this);
		Timer timer = new Timer(TSystem.className(this) + ".timer");
		timer.schedule(tt, 0, 3 * 1000);
		// Sizing uses the field message, which keeps its previous value when MESSAGE is null.
		autoSize();
		if (usePosition != null) {
			setLocation(TSystem.relativeLocation(this, usePosition));
		} // else not changing the position

		if (isSound()) {
			soundPlayer.PlayDefaultMelody();
		}
		// For a modal dialog this blocks until actionPerformed hides it. For a non-modal one it
		// returns at once and the current lastAnswer is returned.
		setVisible(true);
		// Cancelling ends the timer's thread, so the title stops changing once the dialog is
		// closed.
		timer.cancel();
		tt = null;
		timer = null;
		System.gc();
		// lastAnswer is not reset here. Closing through the title bar leaves it as it was: NONE on
		// a fresh dialog, or the previous answer on a reused one.
		return lastAnswer;
	}

	/**
	 * This function change the size of the dialogs message area that means
	 * the dialog window... dynamically. In case of undefined font an average
	 * font width of 13.
	 * To apply the dynamic resizing the message have to be set before.
	 *
	 */
	public void autoSize() {
		// Width is (13 + longest line length) * font size, with lines shorter than 13 counted as
		// 13. Height is (13 + number of newlines + 2) * font size. With font size 12, "ab\ncdef"
		// gives 312 x 192, and a single 40-character line gives 636 x 180. message must not be
		// null.
		int fontWidth = 13, Y_Rezervation = 13;
		int fontHeight = messageArea.getFont().getSize();
		int maxWidth,lins=Y_Rezervation, nlLocation, mxWidth = fontWidth;
		String oString = message, wString = message;
		if ((nlLocation = wString.indexOf("\n")) < 0) {
			maxWidth = Math.max(mxWidth, message.length());
		} else {
			// searching for the biggest length:
			while (nlLocation >= 0) {
				lins++;
				mxWidth = Math.max(mxWidth, nlLocation);
				wString = wString.substring(nlLocation + 1);
				nlLocation = wString.indexOf("\n");
			}
			maxWidth = Math.max(mxWidth, wString.length());
		}
		// definition of the dialog size :
		setSize((fontWidth+maxWidth) * fontHeight,(lins+2)*fontHeight);
	}

	public ANSWER getAnswer(String Title, String MESSAGE, int Buttons) {
		return getAnswer(Title, MESSAGE, Buttons, null);
	}

	/**
	 * <code>getMessageText</code>
	 * Provides the real message displayed with correction
	 * @return a <code>String</code> value
	 * @see getMessage()
	 */
	public String getMessageText() {
		return messageArea.getText();
	}

	/**
	 * getMessage
	 * Provides the hand setted message
	 * @return a <code>String</code> value
	 * @see getMessageText()
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * <code>setMessage</code>
	 *
	 * @param MESSAGE a <code>String</code> value to disply
	 */
	public void setMessage(String MESSAGE) {
		message = MESSAGE;
		messageArea.setText(MESSAGE);
	}

	/**
	 * <code>getLastAnswer</code>
	 * Answer the event of the last pressed button.
	 * @return an <code>ANSWER</code> value
	 */
	public ANSWER getLastAnswer() {
		return lastAnswer;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Events from any other source leave lastAnswer at NONE and keep the dialog open.
		lastAnswer = ANSWER.NONE;
		if (event.getSource().equals(okButton)) {
			lastAnswer = ANSWER.OK;
		} else if (event.getSource().equals(cancelButton)) {
			lastAnswer = ANSWER.CANCEL;
		} else if (event.getSource().equals(userButton)) {
			lastAnswer = ANSWER.USER;
		}
		if (lastAnswer != ANSWER.NONE) {
			setVisible(false);
			dispose();
		}
	}

	/**
	 * <code>showMessage</code> for String Array
	 * 
	 * @param list a <code>ArrayList<String></code> value
	 * @return an <code>ANSWER</code> value
	 */
	public static ANSWER showMessage(ArrayList<String> list) {
		String message = "";
		for (int idx = 0; idx < list.size(); idx++) {
			// Every entry gets a trailing newline, so three entries add three lines to the height
			// computed by autoSize.
			message += list.get(idx) + "\n";
		}
		return showMessage(message, Color.WHITE, null);
	}

	/**
	 * <code>showMessage</code> for an TParameterBlock
	 * 
	 * @param pBlock a <code>TParameterBlock</code> value
	 * @return an <code>ANSWER</code> value
	 */
	public static ANSWER showMessage(TParameterBlock pBlock) {
		String message = "";
		for (int idx = 0; idx < pBlock.size(); idx++) {
			message += pBlock.get(idx).toStringShortValue() + "\n";
		}
		return showMessage(message, Color.WHITE, null);
	}

	/**
	 * <code>showMessage</code>
	 * 
	 * @param message  a <code>String</code>
	 * @param isModal a <code>boolean</code>
	 * @param Buttons  an <code>int</code> values
	 * @return an <code>ANSWER</code> value
	 */
	public ANSWER showMessage(String message, boolean isModal, int... Buttons) {
		ANSWER result = ANSWER.OK;
		setModal(isModal);
		messageArea.setBackground(Color.WHITE);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		int useButtons=0;
		// The masks are OR-ed, so repeating a mask has no effect, unlike adding masks.
		for (int i = 0; i < Buttons.length; i++) {
			useButtons |= Buttons[i];
		}
		result = getAnswer("VB message", message, useButtons, TSystem.Position.CENTER);
		return result;
	}

	/**
	 * <code>showMessage</code>
	 * different interface to the standard
	 * 
	 * @param message a <code>String</code>
	 * @return an <code>ANSWER</code> value
	 */
	public static ANSWER showMessage(String message) {
		return showMessage(message, Color.WHITE, null);
	}

	/**
	 * <code>showMessage</code>
	 * different interface to the standard
	 * 
	 * @param message      a <code>String</code>, Usually: ifask for CANCEL, USER, getLastAnswer is ANSWER.NONE
	 * @param userBtButton a <code>String</code>
	 * @return an <code>ANSWER</code> value
	 * @see getLastAnswer();
	 */
	public static ANSWER showMessage(String message, String userBtButton) {
		return showMessage(message, Color.WHITE, TSystem.Position.CENTER, null, null, userBtButton);
	}

	/**
	 * <code>showMessage</code>
	 *
	 * @param message  a <code>String</code>
	 * @param vb       a <code>TSoundPlayerVB</code>
	 * @return an <code>ANSWER</code> value
	 */
	public static ANSWER showMessage(String message, TSoundPlayerVB vb) {
		return showMessage(message, Color.WHITE, vb);
	}

	/**
	 * <code>showMessage</code>
	 *
	 * @param message  a <code>String</code>
	 * @param bkColor  a <code>Color</code>
	 * @param vb       a <code>TSoundPlayerVB</code>
	 * @return an <code>ANSWER</code> value
	 */
	public static ANSWER showMessage(String message, Color bkColor, TSoundPlayerVB vb) {
		return showMessage(message, bkColor, null, null, vb, null);
	}

	/**
	 * <code>showMessage</code>
	 *
	 * @param message   a <code>String</code>
	 * @param bkColor   a <code>Color</code>
	 * @param usePos    a <code>TSystem.Position</code>
	 * @param pltPanel  a <code>TPlotPanel</code> or even a null like TPlotPanel
	 * @param vb        a <code>TSoundPlayerVB</code>
	 * @param btUser    a <code>String</code>
	 * @return an <code>ANSWER</code> value
	 */
	public static ANSWER showMessage(String message, Color bkColor, TSystem.Position usePos, TPlotPanel pltPanel, TSoundPlayerVB vb, String btUser) {
		TDialog tDlg;
		// A headless environment is tolerated only when frameless use is allowed. The message is
		// then printed to the terminal and CANCEL is returned without showing anything.
		if (TWindow.allowFrameLess) {
			try {
				tDlg = new TDialog();
			} catch (HeadlessException ex) {
				if (TSystem.isTTY()) {
					TSystem.println("%s.showMessage(String message='%s', Color %s, Position %s, TPlotPanel , TSoundPlayerVB , String userButtonText='%s')",
							TDialog.class.getName(),
							(message==null)?"null":message,
							(bkColor==null)?"null":bkColor.toString(),
							(usePos==null)?"null":usePos.toString(),
							(btUser==null)?"null":btUser);
				}
				return ANSWER.CANCEL;
			}
		} else
			tDlg = new TDialog();
		tDlg.setUserButton(btUser);
		tDlg.setSound(vb);
		JFrame pltFr = null;
		// The plot gets its own frame in the top-right third of the screen. It stays open while
		// the modal dialog waits and is disposed once an answer is returned.
		if (pltPanel != null) {
			pltFr = new JFrame(message); // the title is the message
			pltFr.getContentPane().add(pltPanel);
			Dimension dim = TSystem.screenSize();
			pltFr.setSize(dim.width / 3, dim.height / 3);
			pltFr.setLocation(TSystem.relativeLocation(pltFr, TSystem.Position.RIGHT_TOP));
			pltFr.setVisible(true);
		}
		tDlg.messageArea.setBackground(bkColor);
		// The dialog is created for a single question, so closing it through the title bar also
		// releases it.
		tDlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// OK and Cancel are always shown. The user button is shown only when a text for it is
		// given.
		ANSWER result = tDlg.getAnswer("VB message", message, BUTTON.OK.getMask()+BUTTON.CANCEL.getMask()+(btUser==null?0:BUTTON.USER.getMask()),usePos);
		if (pltFr != null) {
			pltFr.dispose();
			pltFr = null;
		}
		return result;
	}

	public void setMessageBackground(Color c) {
		messageArea.setBackground(c);
	}

	/**
	 * <code>showArray</code>
	 *
	 * @param name  a <code>String</code>
	 * @param data  a <code>double[]</code>
	 * @param start an <code>int</code>
	 * @param stop  an <code>int</code>
	 * @return an <code>ANSWER</code>
	 */
	public static ANSWER showArray(String name, double[] data, int start, int stop) {
		String txt = "\tdouble[] " + name + ":";
		// stop is used as a count of values starting at start, not as an end index.
		for (int k = 0; k < stop; k++) {
			txt += "\n" + data[start + k];
		}
		TPlotPanel plPl = new TPlotPanel();
		plPl.setData(data, name);
		plPl.setVisible(true);
		return showMessage(txt, Color.WHITE, TSystem.Position.CENTER, plPl, null,null);
	}

	/**
	 * <code>showArray</code>
	 *
	 * @param name   a <code>String</code>
	 * @param data   a <code>double[]</code>
	 * @return an <code>ANSWER</code>
	 */
	public static ANSWER showArray(String name, double[] data) {
		return showArray(name, data, 0, data.length);
	}

        /** selectFileDialog
        *
        * This uses the OS Dialog
        * @param Title String the title of the dialog or null if nothing was found
        * @param Directory String to start in or null for current
        * @param Filter A filter by this text in the filename
        * @param AllowDirectorySelection boolean when false only files are selectable otherwized also the directories
        * @param DialogMode one of FileDialog.LOAD or SAVE
        * @return new File or null if canceld in the dialog
        */
        public static File selectFileDialog(String Title, String Directory, final String Filter, boolean AllowDirectorySelection, int DialogMode) {

          File  selectedFile = null;
          // The title is passed to the constructor, so the following setTitle repeats the same
          // value.
          FileDialog fileDialog = new FileDialog((Frame) null, (Title==null?"Select file":Title), DialogMode);
          if (Title!=null) fileDialog.setTitle(Title);

          if (Directory!=null) fileDialog.setDirectory(Directory);
          if (Filter!=null) {
            fileDialog.setFilenameFilter(new FilenameFilter(){

              public boolean accept(File dir, String name) {
                // The match is on the end of the name, not on a separate extension: "txt" also
                // accepts "atxt".
                return name.endsWith(Filter);
              }
            });
          } // filter in file name
          // This is a JVM-wide system property. It is set back to "false" afterwards, whatever its
          // earlier value was.
          if (AllowDirectorySelection) System.setProperty("apple.awt.fileDialogForDirectories","true");
          fileDialog.setModal(true);
          fileDialog.setVisible(true);
          // getFile is null when the dialog was cancelled, and null is then returned.
          if (fileDialog.getFile()!=null) selectedFile = new File(fileDialog.getDirectory(),fileDialog.getFile());

          // Re-set the property to false
          System.setProperty("apple.awt.fileDialogForDirectories","false");

          return selectedFile;
        } // selectFileDialog

	/**
	 * <code>selectFile</code>
	 * 
	 * @param title  a <code>String</code> title for the dialog, can be null
	 * @param tedir  a <code>String</code> directory where to start,can be null for PWD
	 * @param tail   a <code>String</code> ending of the file, can be null for all directories
	 * @param noFile a <code>boolean</code> switch to allow only directories
	 * @param dlgType an <code>int</code> kind of dialog:<ul>
	 * <li>JFileChooser.OPEN_DIALOG</li>
	 * <li>JFileChooser.SAVE_DIALOG</li>
	 * <li>JFileChooser.CUSTOM_DIALOG</li>
	 * </ul>

	 * @return a <code>File</code> can be null, not only when the user presses cancel
	 */
	public static File selectFile(String title, String tedir, final String tail, boolean noFile, int dlgType) {
		File editData = null;
		final class MyFilter extends FileFilter {
			// the filter:
			private String filter = null;

			public MyFilter(String string) {
				filter = string;
			}

			@Override
			public boolean accept(File pathname) {
				// tail must equal exactly what TSystem.getFileExtension returns for a file.
				return (pathname.isDirectory() || TSystem.getFileExtension(pathname).equals(filter));
			}

			@Override
			public String getDescription() {
				return null;
			}
		}
		;
		JFileChooser dlg = new JFileChooser();
		dlg.setDialogTitle(title == null ? "Select file" : title);
		if (noFile) {
			dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		dlg.setLocation(TSystem.relativeLocation(dlg, TSystem.Position.CENTER));
		dlg.setMultiSelectionEnabled(false);
		dlg.setDialogType(dlgType);
		;
		// setting up the start directory
		if (tedir == null)
			dlg.setCurrentDirectory(new File(TSystem.getPWD()));
		else
			dlg.setCurrentDirectory(new File(tedir));
		if (tail != null) {
			// setting a filter only for allowed files
			dlg.addChoosableFileFilter(new MyFilter(tail));
		} // else all files directories and all
		if (dlg.showDialog(null, null) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		// setting this last value as "editData"
		editData = dlg.getSelectedFile();
		return editData;
	}

	/**
	 * Returns null after disposing, so callers can drop their reference. Otherwise it returns this
	 * dialog, hidden but reusable.
	 */
	public TDialog close(TDialog tDlg, boolean deallocate) {
		TDialog result = this;
		if (deallocate) {
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dispose();
			result = null;
		} else {
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			setVisible(false);
		}
		return result;
	}

	/**
	 * Yellow with alpha 27 out of 255, roughly 11% opaque.
	 */
	public static Color transColor = new Color(Color.yellow.getRed(), Color.yellow.getGreen(), Color.yellow.getBlue(), 27);

	/**
	 * infoWindow
	 * 
	 * Make it transparent and arwis valid:
	 * <ul>
     * <li><b>dlg.setBackground(new Color(0,0,0,0f)); or </b></li>
     * <li>dlg.setUndecorated(true);<br></li>
     * </ul>
     * Attention: This can cause an Java Exception:
     * The window is currently shown... 
     * Please hide the window before changing its translucency.<br>
     * <ul><li>for solution setVisible(true) after the begin of the just before</li>
     * <li><b>setLocationRelativeTo(frame)</b></li>
     * </ul> 
     * 
	 * @param title  a <code>String</code>
	 * @param MESSAGE      a <code>String</code>
	 * @return a <code>TDialog</code>
	 */
	public static TDialog infoWindow(String title, String MESSAGE) {
		TDialog infoDlg = new TDialog();

		infoDlg.setTitle(title);
		infoDlg.setMessage(MESSAGE);
		infoDlg.setLocation(TSystem.relativeLocation(infoDlg, TSystem.Position.CENTER));

		// Both buttons are disabled, so the dialog can only be closed through close() or the
		// window itself.
		infoDlg.okButton.setEnabled(false);
		infoDlg.cancelButton.setEnabled(false);

		infoDlg.autoSize();
		infoDlg.setMessageBackground(transColor);
		infoDlg.messageArea.setOpaque(false);
		// Non-modal, so setVisible below returns at once and the caller gets the open window back.
		infoDlg.setModal(false);
		infoDlg.setAlwaysOnTop(true);
		
		// A translucent background on a decorated dialog raises IllegalComponentStateException.
		// Removing the decoration works here only because the dialog has not been made displayable
		// yet.
		try {
			infoDlg.setBackground(transColor);
		} catch (IllegalComponentStateException ex) {
			infoDlg.setUndecorated(true);
			infoDlg.setBackground(transColor);
		}
		infoDlg.setVisible(true);
		return infoDlg;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			// The new event keeps the focused button as its source, so Enter answers that button,
			// not necessarily OK.
			actionPerformed(new ActionEvent(e.getSource(), e.getID(), "KEY_PRESSED"));
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * <code>selectItem</code>
	 * 
	 * @param title     a <code>String</code> for the dialog
	 * @param MyList   a <code>Vector<String></code> here you find you item 
	 * @param selected  a <code>int</code> the value marked this item
	 * @return an <code>int</code> this item or <b>-1</b> for <i>Canceld</i>
	 */
	public static int selectItem(String title, Vector<String> MyList, int selected) {
		int result=-1;
		// using a TDialog for that:
		TDialog choiseDlg;
		if (TWindow.allowFrameLess) {
			try {
				choiseDlg = new TDialog();
			} catch (HeadlessException ex) {
				return result;
				}
		} else 
			choiseDlg = new TDialog();

		choiseDlg.setTitle(title);
		JComboBox<String> choisePanel = new JComboBox<String>(MyList);
		// The dialog has not been packed yet here, so its width may still be 0.
		choisePanel.setSize (choiseDlg.getWidth()/2,13);
		// An out-of-range index keeps the combo box's default selection.
		if (selected>=0 && selected< MyList.size()) {
			choisePanel.setSelectedIndex(selected);
		}
		choiseDlg.add(choisePanel, BorderLayout.PAGE_START);
		// An empty message lets autoSize fall back to its minimum width of 13 characters.
		ANSWER answ = choiseDlg.getAnswer(title, "", BUTTON.OK.getMask()+BUTTON.CANCEL.getMask(),TSystem.Position.CENTER);
		if ( answ==ANSWER.OK) {
			// This is -1 as well when the list is empty.
			result = choisePanel.getSelectedIndex();
		}
		// The combo box is removed after the dialog closes.
		choiseDlg.remove(choisePanel);
		
		return result;
	}

	
	/**
	 * <code>selectItem</code>
	 * @param title a <code>String</code> for the dialog
	 * @param MyList a <code>TAxis</code> here you find you unit elements
	 * @param selected an <code>int</code> the index of the item
	 * @return an <code>int</code> returns <b>-1</b> when <i>Canceld</i>
	 */
	public static int selectItem(String title, TAxis MyList, int selected) {
		Vector<String> vectorI = new Vector<String>();
		int sz = MyList.getSize();
		for (int idx=0 ; idx<sz; idx++) {
			vectorI.add(MyList.getAxisValueUnit(idx).toStringShort());
		}
		return selectItem(title,vectorI,selected);
	}

}
