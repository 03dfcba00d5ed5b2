/*
 * Edits one TUnit through a row of widgets while keeping two units: the source, which is the unit
 * handed in, and a target copy that collects the edits. Typing in the value area or picking a unit
 * or type changes only the target and refreshes the row. The Apply button copies every enabled
 * field into the target and asks the optional checker; if it accepts, the target is written into
 * the source. After an apply inside a TEditParameterBlockDialog, the dialog refreshes its other
 * panels from its block copy. The background shows the state: colorGood when source and target
 * match, colorBad otherwise.
 */
package ZendaLix.vizu.edit;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyType;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;
import ZendaLix.vizu.TDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Panel to edit one TUnit: name, value, unit, type and an "Apply" button.
 * Edits go to a target copy of the unit; on apply they are written to the
 * source unit, if the optional checker accepts them.
 */
public class TEditUnitPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = -5551749939866136102L;
	private TUnit uSource;
	private TUnit uTarget;
	/**
	 * A null source is replaced by a new TUnit, so uSource is never null, and uTarget always
	 * starts as a copy of it. The first update(false) creates and adds the widgets. When an owner
	 * dialog is given, the panel also adds itself to it.
	 */
	public TEditUnitPanel(TUnit uSource, boolean editNameEnabled, JDialog jdOwner, 
			TUnit.ICheckUnit checker, TParameterBlock parBlockParent) {
		this.parBlockOwner=parBlockParent;
		this.editNameEnabled=editNameEnabled;
		jdialogOwner=jdOwner;
		this.checker=checker;
		if(uSource!=null) {
			this.uSource=uSource;
		} else {
			this.uSource=new TUnit();
		}
		
		this.uTarget=new TUnit(this.uSource);
		
		setBackground(Color.YELLOW);
		setBorder(BorderFactory.createLineBorder(Color.GREEN,3,true)) ; // 3- frame width  
		update(false);
		if(jdialogOwner!=null) {
			jdialogOwner.add(this);
		}
	}

	public TUnit getTargetUnit() {
		return uTarget;
	}
	
	private TParameterBlock parBlockOwner =null;
	private JDialog jdialogOwner=null;
	private boolean 
		editNameEnabled=false;
	
	private TUnit.ICheckUnit checker =null;
	
	private JTextArea
		textAreaName=null
		,textAreaValue=null;
	private JComboBox<TAnyType.DataType> cbType=null;
	private JComboBox<TUnit.Unit> 
		cbUnit=null;
	private JButton btSet=null;
	  
	private DocumentListener documentListenerValue=new DocumentListener() {
		@Override
		public void removeUpdate(DocumentEvent e) {
			System.out.println(getClass().getSimpleName()+".documentListener.removeUpdate : "+"e = "+e);
		}
		@Override
		public void insertUpdate(DocumentEvent e) {
			System.out.println(getClass().getSimpleName()+".documentListener.insertUpdate : "+"e = "+e);
			uTarget.parseValueString(textAreaValue.getText());
			update(true, false);
		}
		@Override
		public void changedUpdate(DocumentEvent e) {
			System.out.println(getClass().getSimpleName()+".documentListener.changedUpdate : "+"e = "+e);
		}		
	}; 
	  
	// parses the value text into the target unit whenever the document text changes
	private DocumentFilter filterValue=new DocumentFilter() {
        public void replace(FilterBypass fb, int offs, int length, String str, AttributeSet a)
        		throws BadLocationException {
            // Text is read before and after the edit so that a replacement that leaves the text
            // unchanged does not parse again.
            String prvText = fb.getDocument().getText(0, fb.getDocument().getLength());
            
            super.replace(fb, offs, length, str, a);

            String newText = fb.getDocument().getText(0, fb.getDocument().getLength());
            
            if(!newText.equals(prvText)) {
				// On a parse error the message is only logged and the widgets are not refreshed.
				// On success, update(false) redraws the row from the target; it returns at once
				// when the edit came from setText inside update itself.
				String err=uTarget.parseValueString(newText);
				if(err!=null) {
			        TSystem.println(TSystem.className(this)+".filterValue.replace(...):"+
			        		"\n\tERROR in uTarget.parseValueString(newText): '"+err+"'");
				} else {
				update(false);
				}
			}
        } 
    };
	
	private Thread
		updateThread=null;
	private Runnable
		updateThreadRun=new Runnable() {
		@Override
		public void run() {
			// The flag is read once into a local before the work is handed to the event thread, so
			// a later call that changes currentSetAction cannot alter this queued update.
			final boolean setAction=currentSetAction;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					update(setAction);
				}
			});
			// This locks the Runnable itself and wakes any thread waiting on it; when it runs, the
			// update has only been queued, not yet run.
			synchronized(this) {
				this.notify();
			}
		}
	};
	
	private boolean
		currentSetAction=false
		,changeAccepted=true;
	public boolean isChangeAccepted() {return changeAccepted;}
	
	// waits for a running update thread, then updates either in a new thread or directly
	private void update(boolean asycOrSync, boolean currentSetAction) {
		
		// A still running update thread is joined first, so two update threads never run at the
		// same time. If the wait is interrupted, that thread is interrupted in turn.
		if(updateThread!=null && updateThread.isAlive()) {
			synchronized(updateThread) {
				try {
					System.out.println(getClass().getSimpleName()+".update : waiting for "+updateThread+"...");
					updateThread.join();
					System.out.println(getClass().getSimpleName()+".update : exited "+updateThread+"...");
				} catch (InterruptedException e) {
					e.printStackTrace();
					System.out.println(getClass().getSimpleName()+".update : interrupting "+updateThread+"...");
					updateThread.interrupt();
					System.out.println(getClass().getSimpleName()+".update : interrupted "+updateThread+"...");
				}
				updateThread=null;
			}
		}
		updateThread=null;
			
		// In asynchronous mode the new thread only posts update(currentSetAction) through
		// invokeLater, so the widgets are refreshed later on the event thread.
		if(asycOrSync) {
			updateThread=new Thread(updateThreadRun,getClass().getSimpleName()+".updateThread");
			this.currentSetAction=currentSetAction;
			updateThread.start();
		} else {
			update(currentSetAction);
		}
	}
	/**
	 * Shows sError in a dialog. Answering CANCEL ends the whole program through System.exit; any
	 * other answer returns and lets the caller go on.
	 */
	private void askDebugExit(String sError) {
		if( TDialog.showMessage("\n\t"+
				getClass().getSimpleName()+"."+sError)==
				TDialog.ANSWER.CANCEL
		) {
			System.exit(13);
		}
	}
	/**
	 * Field index: 0 name, 1 value, 2 unit, 3 type, 4 the Apply button, which has nothing to copy.
	 * -1 copies fields 0 to 4 in turn and skips any the checker marks as not editable; with no
	 * checker all five are copied. Any other index is reported through askDebugExit and returned
	 * as the error text.
	 */
	private String setTargetUnitValue(int iField) {
		String sErr=null;
		switch(iField) {
		case(-1): {
			for(int i=0;i<5;i++) {
				if(checker==null || checker.editingEnabled(i)) {
					setTargetUnitValue(i);
				}
			}
			
		} break;
		case 0: { // Name
			uTarget.setName(textAreaName.getText());
		} break;
		case(1): { // Value 
			sErr=uTarget.parseValueString(textAreaValue.getText());
			if(sErr!=null) {
				askDebugExit("setTargetUnitValue : \n "+ sErr);
			}
		} break;
		case(2): {
			uTarget.setUnit((TUnit.Unit) (cbUnit.getSelectedItem()));
		} break;
		case(3): {
			uTarget.setType((TAnyType.DataType) (cbType.getSelectedItem()));
		} break;
		case(4): { // Set
		} break;
		default:{
			sErr="setTargetUnitValue(int iField) :\n Invalid iField = "+iField;
			askDebugExit(sErr);
		} break;
		}
		return sErr;
	}
	/**
	 * True while the target holds edits not yet written to the source. TEditParameterBlockDialog
	 * refuses OK while any panel reports this.
	 */
	protected final boolean changed() {
		return !uSource.isEqualUnit(uTarget);
	}
	
	private Color colorBad=Color.YELLOW, colorGood=Color.GREEN;
	private int iRecursion=0;
	/**
	 * iRecursion makes nested calls return at once. This matters because setText on the value area
	 * runs filterValue, which calls update again while this call is still running.
	 */
	public void update(boolean getTargetValue) {
		if(iRecursion!=0) {
			return;
		}
		iRecursion++;
		
		int w=0;
		Object obj=null;
		
		// After a rejection colorBad turns red, so the changed row stays red until an accepted
		// apply resets it to yellow.
		if(getTargetValue) { // apply >> uSource
			setTargetUnitValue(-1);
			
			if(checker==null) {
				uSource.setValue(uTarget);
				changeAccepted=true;
				colorBad=Color.YELLOW;
			} else {
				String sRejectionReason;
				if(		   (sRejectionReason=(checker.accept(uSource, uTarget, parBlockOwner)))
					== null
				){
					uSource.setValue(uTarget);
					changeAccepted=true;
					colorBad=Color.YELLOW;
				} else {
					changeAccepted=false;
					colorBad=Color.RED;
					TDialog.showMessage("\n\t\tNew value of "+uTarget+"\n\tis unacceptable.  Rejection Reason:\n\n"+sRejectionReason);
				}
			}
			if(jdialogOwner instanceof TEditParameterBlockDialog) {
				((TEditParameterBlockDialog) jdialogOwner).updateCopy(this);
			}
		}
		
		// Editing flags are copied from the checker into the source on every call. Widgets read
		// them only when they are first created, so later flag changes do not enable or disable
		// existing widgets.
		if(checker!=null) {
			for(int i=0;i<uSource.editingEnabledLength();i++) {
				uSource.setEditingEnabled(i,checker.editingEnabled(i));
			}
		}
		
		//--- Name
		if(textAreaName==null) {
			textAreaName = new JTextArea( uTarget.getName(), 1, 1 );
			textAreaName.setLineWrap( false );
			textAreaName.setEditable(editNameEnabled);
			w+=textAreaName.getPreferredSize().width;
			add(textAreaName);
			textAreaName.setEnabled(uSource.getEditingEnabled(0));
		} else {
			textAreaName.setText(uTarget.getName());
		}
		//---Value
		if(textAreaValue==null) {
			textAreaValue = new JTextArea( uTarget.toStringShortValue(), 1, 1 );
			textAreaValue.setLineWrap( false );				
			w+=textAreaValue.getPreferredSize().width;
			
			add(textAreaValue);
			textAreaValue.setEnabled(uSource.getEditingEnabled(1));
			((AbstractDocument) textAreaValue.getDocument()).setDocumentFilter(filterValue);
			
		} else {
			String s=uTarget.toStringShortValue();
			textAreaValue.setText(s);
			
		}
			
		//--- Unit
		if(cbUnit==null) {
			cbUnit=new JComboBox<TUnit.Unit>(TUnit.Unit.Units);
			cbUnit.setSelectedItem(uTarget.getUnit());
			w+=cbUnit.getPreferredSize().width;
			// The listener is attached after the initial selection, so setting that selection does
			// not fire actionPerformed.
			cbUnit.addActionListener(this);
			add(cbUnit);
			cbUnit.setEnabled(uSource.getEditingEnabled(2));
		}
		// Green when the target unit equals the source unit; red while a changed unit is not yet
		// applied.
		cbUnit.setBackground((uTarget.getUnit().equals(uSource.getUnit()))?
			Color.GREEN:
			Color.RED 
			);

		//--- Type
		if(cbType==null) {
			cbType=new JComboBox<TAnyType.DataType>(TAnyType.DataType.Types);
			cbType.setSelectedItem(uTarget.getType());
			w+=cbType.getPreferredSize().width;
			cbType.addActionListener(this);
			add(cbType);
			cbType.setEnabled(uSource.getEditingEnabled(3));
		} 
		cbType.setBackground( (uTarget.getType().equals(uSource.getType()))?
			Color.GREEN: 
			Color.RED 
			);
		//--- Set
		if(btSet==null) {
			btSet=new JButton( "Apply");
			btSet.addActionListener(this);
			w+=btSet.getPreferredSize().width;
			add(btSet);
			btSet.setEnabled(uSource.getEditingEnabled(4));
		}
		this.setBackground(changed()? colorBad: colorGood);
		iRecursion--;
	} 
	/**
	 * Picking a unit or type changes only the target and refreshes the row asynchronously. Only
	 * the Apply button calls update(true), which runs the checker and writes to the source.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if(  e.getSource().equals(cbType) ) {
			uTarget.setType((TAnyType.DataType) cbType.getSelectedItem());
			update(true,false);
		}
		if(  e.getSource().equals(cbUnit) ) {
			uTarget.setUnit((TUnit.Unit) cbUnit.getSelectedItem());
			update(true,false);
		}
		//--- Set ---------------
		if(e.getSource().equals(btSet)) {
			update(true);
		}
	}
}
