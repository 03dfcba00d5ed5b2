package ZendaLix.vizu;

import ZendaLix.System.TSystem;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Shows and Edit a TParameterBlock
 * The two buttons indicates the pressed button
 *
 */
public class TEditParameterBlockDialog extends JDialog implements ActionListener, KeyListener, FocusListener {

	private static final long serialVersionUID = 2154631173885313642L;
	/**
	 * Describe class <code>TParameterTextPanel</code> here.
	 * Used in a List with JScrollpane
	 *
	 */
	protected class TParameterTextPanel extends JPanel {
		/**
		 * A row with the parameter name on the left and its editable value filling the rest.
		 */
		private static final long serialVersionUID = -805867901801958641L;
		private TUnit par; // the ZendaLix object
		private JLabel nameLabel; // show just the name
		private JTextField valueField; // the value is editable

		public TParameterTextPanel(TUnit pPar, TEditParameterBlockDialog editor) {
			par = pPar;
			this.setLayout(new BorderLayout(0,3));
			nameLabel = new JLabel(par.getName());
			this.add(nameLabel, BorderLayout.BEFORE_LINE_BEGINS);
			valueField = new JTextField(par.toStringShortValue());
			
			valueField.addKeyListener(editor);
			valueField.addFocusListener(editor);
			this.add(valueField, BorderLayout.CENTER);
			// Only the height matters here: font size + 3. The GridLayout of the parent sets the
			// width.
			setPreferredSize(new Dimension(13, valueField.getFont().getSize()+3));
			fillParameter();
		}

		public void fillParameter() {
			nameLabel.setText(par.getName());
			String pValue="";
			// Help units show their description on a line before the value.
			if (par instanceof THelper.THelpUnit) {
				pValue+=(((THelper.THelpUnit)par).getDescription())+"\n";
			}
			valueField.setText(pValue+par.toStringShortValue());
		}
		@Override
		public String toString() {
			return "par="+par;
		}
	}

	protected TParameterBlock  pBlock = null, pCopy = null;
	private IcheckParameterBlock checker;
	/**
	 * Used when you do not want to overwrite the pushing at the editParameterBlock
	 * @return a <code>TParameterBlock</code>
	 */
	public TParameterBlock getParameterBlockSource() {
		return pBlock;
	}

	/**
	 * Use this: setParameterBlockSource(pUnitBlock);editParameterBlock();
	 * @param pUnitBlock a <code>TParameterBlock</code> value
	 */
	public void setParameterBlockSource( final TParameterBlock pUnitBlock) {
		// The dialog is hidden while the rows are rebuilt and then given back its earlier
		// visibility.
		boolean isSelfed = isVisible();
		setVisible(false); /// just if isSelfed was true
		if (txtScrollPane == null) { // if setParameterBlockSource(params) follows TEditParameterBlockDialog(...,params)
			// One grid row per parameter, with a minimum of 1 row for a null block.
			txtArea = new JPanel(new GridLayout(pUnitBlock == null ? 1 : pUnitBlock.size(), 1));
			txtScrollPane = new JScrollPane(txtArea);
			this.add(txtScrollPane, BorderLayout.CENTER);
		} else {
			if (txtArea!=null) txtScrollPane.remove(txtArea);
			txtArea = new JPanel(new GridLayout(pUnitBlock == null ? 1 : pUnitBlock.size(), 1));
			txtScrollPane.setViewportView(txtArea);
		}
	    btOK.requestFocus();	    
		reqFocus = null;
		this.pBlock = pUnitBlock;
	    if (this.pBlock == null) {
	      pCopy = null;
	    } else {
	      // The editor works on pCopy. pBlock changes only in editParameterBlock after an accepted
	      // OK, or through the checker.
	      if (pCopy ==null) pCopy = new TParameterBlock();
	      else {
	    	  pCopy.clear();
	      }
	      for (int ix = 0; ix< pBlock.size(); ix++) {
	    	  TUnit unit = null;
	    	  unit = new TUnit(pBlock.get(ix));
			  if (this.pBlock.get(ix) instanceof THelper.THelpUnit) {
				  // A THelpUnit is an inner class of THelper, so it can only be rebuilt when this
				  // dialog is itself a THelper. Otherwise the copy is a plain TUnit without
				  // description.
				  if (this instanceof THelper) {
					  THelper THelperElem = (THelper) this;
					  THelper.THelpUnit Hu = (THelper.THelpUnit)this.pBlock.get(ix);
    			    unit = THelperElem.new THelpUnit(unit,Hu.getDescription());
				  }
			  }
	    	  pCopy.add(unit);
	      }
	    }
	    fillTextArea();
		setVisible(isSelfed);
	}

	protected JPanel txtArea = null;;
	protected JButton btOK;
	protected JScrollPane txtScrollPane=null;
	private JTextField reqFocus = null;
	private boolean accepted = false;

	public TEditParameterBlockDialog(final String title,
			TParameterBlock pBlock, IcheckParameterBlock  checker) {
		this.setModal(true);
		Dimension dim = TSystem.screenSize();
    	setSize(dim.width>>1, dim.height>>1);

		this.setLocation(TSystem.relativeLocation(this, TSystem.Position.CENTER));
		setLayout(new BorderLayout());
		
		JPanel btPanel = new JPanel();
		btPanel.setLayout(new BorderLayout());
		JButton btCancel = new JButton("Cancel");
		btCancel.setFocusable(true);
		btCancel.addActionListener(this);
		btPanel.add(btCancel, BorderLayout.BEFORE_LINE_BEGINS);		
		JButton btReset = new JButton("Reset");
		btReset.setFocusable(true);
		btReset.addActionListener(this);
		btPanel.add(btReset,BorderLayout.CENTER); 
		btOK = new JButton("OK");
	    btOK.setFocusable(true);
		btOK.addActionListener(this);  
		btPanel.add(btOK,BorderLayout.AFTER_LINE_ENDS);
		this.add(btPanel, BorderLayout.PAGE_END);
		setParameterBlockSource(pBlock);
		this.checker= checker;
		this.setTitle(title);
	    this.getRootPane().setDefaultButton(btOK);
	}

	
	/**
	 * <code>getParameterPanel</code>
	 *
	 * @param i an <code>int</code> index of the TUnit
	 * @return a <code>TParameterTextPanel</code> source
	 */
	protected TParameterTextPanel getParameterPanel(int i) {
		// Returns the i-th parameter row among the children, or null if there are fewer rows.
		TParameterTextPanel result = null;
		int num=-1;
		for (int idx=0; idx<txtArea.getComponentCount();idx++) {
			Component k = txtArea.getComponent(idx);
			if (k instanceof TParameterTextPanel) {
				if (++num==i) {
					result = (TParameterTextPanel) k;
					break;
				}
			}
		}
		return result;		
	}

	/** getIndex - based on the textField this returns the index of the TUnit
	 * @param ValueField
	 * @return the index of the TUnit
	 */
	private int indexOf(JTextField ValueField) {
		int result = -1;
		int num=-1;
		for (int idx=0; idx<txtArea.getComponentCount();idx++) {
			Component k = txtArea.getComponent(idx);
			if (k instanceof TParameterTextPanel) {
				num++;
				if (((TParameterTextPanel)k).valueField.equals(ValueField)) {
					return num;
				}
			}
		}
		return result;		
	}
	
	/**
	 * Fills text area with the values 
	 */
	protected void fillTextArea () {
	      // Rows are created only for indexes that have none yet, and existing rows are refreshed
	      // in place.
	      if (pCopy == null) return;
	      TParameterTextPanel itm = null;
	      TUnit par;
	    for (int i = 0; i < pCopy.size(); i++) {
	      itm  = getParameterPanel(i);
	      if (itm ==null) {
	        par = pCopy.get(i);
	        itm = new TParameterTextPanel(par , this);
	        txtArea.add(itm);
	      }
	      itm.fillParameter();
	    }
	}

	/**
	 * <code>editParameterBlock</code>
	 *
	 * @return a <code>boolean</code> false when cancelled
	 */
	public boolean editParameterBlock() {
		int setted = 0;
		setModal(true);
		accepted = false;
		setVisible(true);
		// Accepted only when OK closed the dialog and no field is waiting for correction. Cancel sets
		// reqFocus to the first field, which makes this false.
		boolean result = reqFocus == null ? accepted : setted == 1;
		if (result && pBlock != null) {
			// Values are copied back by index, so pBlock and pCopy must have the same size.
			for (int idx=0; idx < pBlock.size(); idx++) {
				pBlock.get(idx).setValue(pCopy.get(idx));
			}
		}
		return result;
	}


	public static boolean editParameterBlock(String title, TParameterBlock pBlock, IcheckParameterBlock  checker) {
		TEditParameterBlockDialog edpb = new TEditParameterBlockDialog(title,pBlock,checker);
	    return edpb.editParameterBlock();
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
	    String acc = event.getActionCommand();
		// Buttons are told apart by their caption, so the captions and these strings must stay the
		// same.
		if (acc.equals(btOK.getText())) {
			if (reqFocus == null) {
				// A negative index from the checker means the copy is valid and the dialog closes.
				// Otherwise focus goes to the offending row and the dialog stays open.
				int idx = checker ==null?-1: checker.inValidIndex(pBlock,pCopy);	  
				if (idx < 0) { accepted = true; this.setVisible(false); }
				else {
					reqFocus = getParameterPanel(idx).valueField;
					reqFocus.requestFocus();
				}
			} else {
				reqFocus.requestFocus();
			}
			return;
		} 
		if (acc.equals("Cancel")) {
			reqFocus = getParameterPanel(0)==null? null:getParameterPanel(0).valueField;
			this.setVisible(false);
			return;
		}
		if (acc.equals("Reset")) {
			for (int idx = 0; idx < pBlock.size(); idx++) {
			    // Copies the source values back into the edit copy and redraws them.
			    pCopy.get(idx).setValue(pBlock.get(idx));
			}
	        fillTextArea();
			return;
		}
	}

	  private void checkParameterValue(JTextField source) {
		  // Every new check starts by clearing any pending correction.
		  reqFocus = null;
	    int idx = indexOf(source);
	    if (idx < 0) return;
	    TParameterTextPanel vField = getParameterPanel(idx);
	    TUnit par = vField.par;
	    // A help row shows a description, not a value to check.
	    if (par instanceof THelper.THelpUnit) return;
	    // The row's text is parsed as "name = value". An unparsable or unchanged value just
	    // restores the displayed text.
	    TUnit pUnit = TUnit.parseUnit(par.getName() + " = " + vField.valueField.getText());
	    if (pUnit == null || pUnit.equals(par)) {
	      vField.fillParameter();
	      return;
	    } 
	    // par is the pCopy element shown in this row, so only the copy is changed.
	    par.setValue(pUnit);	    
	    // Check input data
	    if (checker !=null) {
	    	// A true result from the checker marks this field as needing correction, and OK will
	    	// then refocus it instead of closing.
	    	if (checker.checkParameter(idx, par, pBlock, pCopy)) {
	    		vField.valueField.requestFocus();
	    		reqFocus = vField.valueField;
	    	}
	    }
	    vField.fillParameter();
	  }  
	
	@Override
	public void keyPressed(KeyEvent e) {
		int kc = e.getKeyCode();
		if (e.getSource() instanceof JTextField) {
			JTextField txtField = (JTextField) e.getSource();
			if (kc == KeyEvent.VK_ENTER) { 
				// Key listeners run before key bindings, so the value is checked before Enter can
				// trigger the default OK button.
				checkParameterValue(txtField);
			}
        }
	}

	@Override
	public void keyReleased(KeyEvent e) {}

	@Override
	public void keyTyped(KeyEvent e) {}

	@Override
	public void focusGained(FocusEvent e) {/*none to do*/}

	@Override
	public void focusLost(FocusEvent e) { 
		if (e.getSource() instanceof JTextField) {
			JTextField txtField = (JTextField) e.getSource();
			// Clicking a button moves the focus off the field first, so the edited text is parsed
			// before the button's action runs.
			checkParameterValue(txtField) ;
		}
	}

	/**
	 * <code>Edit</code> the one Unit
	 * <br>Examples:
	 * <ul>
	 * <li><b>editUnit("Edit this UNIT",fRate);</b></li>
	 * <li>editUnit("FFT double Window",(new TUnit("TFFTDouble_Window",SymmetryWindowEnum.FLAT_TOP_WINDOW)));</li>
	 * <li>TUnit gnuPath = new TUnit("GNUplot.path", "c:\\gnuplot", "Path and process to the GNUPLOT process");</li>
     * <li>editUnit ("GNU-Path editor",gnuPath);</li>
     * </ul>
	 * @param title a <code>String</code> title for the Dialog header
	 * @param pUnit a <code>TUnit</code> object to edit
	 * @return a <code>boolean</code> true when the value was written back to the TUnit
	 * @see editUnit(title,unit,checker)
	 */
	public static boolean editUnit(String title, TUnit pUnit) {
		TParameterBlock pBlock = new TParameterBlock();
	    pBlock.add(pUnit);
	    return TEditParameterBlockDialog.editParameterBlock(title,pBlock,null);
    }


	/**
	 * <code>editUnit</code>
	 * with checker
	 *
	 * @param title a <code>String</code>
	 * @param pUnit a <code>TUnit</code>
	 * @param checker a <code>IcheckParameterBlock</code>
	 * @see editUnit(title,unit)
	 */
	public static void editUnit(String title, TUnit pUnit, IcheckParameterBlock checker) {
		TParameterBlock pBlock = new TParameterBlock();
	    pBlock.add(pUnit);
	    // The outcome is discarded. Callers see only the effect on pUnit.
	    TEditParameterBlockDialog.editParameterBlock(title,pBlock,checker);
    }
	
}
