package ZendaLix.vizu.edit;

import ZendaLix.System.TSystem;
import ZendaLix.TDateTime;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TWindow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Dialog to edit the units of a TParameterBlock.
 * Each unit of a copy of the block is shown in its own TEditUnitPanel;
 * on OK the edited values are written back to the source block.
 * An optional TUnit.ICheckUnit checks the new values before they are applied.
 */
public class TEditParameterBlockDialog extends JDialog  {
	private static final long serialVersionUID = 8276705615903478958L;  
		  
	public TEditParameterBlockDialog(TParameterBlock parBlockSource, String title0, TWindow winParent, 
			boolean modal, TUnit.ICheckUnit checker, boolean... doAnnotation) {
		super(winParent, title0, modal); 
		this.parBlockSource=parBlockSource;
		// The dialog edits a copy of the block, so Cancel or closing the window leaves the source
		// block untouched.
		this.parBlockCopy=new TParameterBlock(this.parBlockSource);
		this.title0=title0;
		this.checker=checker;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		JPanel panel=new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		Dimension dimMin=new Dimension(337,113);
		Dimension dimMax=TSystem.screenSize();
		TEditUnitPanel eP=null;
		int w;
		int iMax=parBlockCopy==null? 
			0: parBlockCopy.size();
		for(int i=0;i<iMax;i++) {
			TUnit u=parBlockCopy.get(i);
			boolean bEditName=false;
			eP=new TEditUnitPanel(u, bEditName, this, checker, parBlockCopy);

			u.setEditPanel(eP);
			panel.add(eP);
			vEditPanels.add(eP);

			// grow the dialog with the panels, limited to the screen width and half the screen height
			w=eP.getPreferredSize().width;
			// Each panel asks for a third more than its preferred width. A 300-pixel panel gives
			// 400, which replaces the 337 minimum; the result is capped at the screen width.
			dimMin.width=Math.max(dimMin.width, w+w/3);
			dimMin.width=Math.min(dimMin.width,dimMax.width);
			
			w=eP.getPreferredSize().height;
			dimMin.height+=w;
			// The height grows by each panel's preferred height but stops at half the screen
			// height; for a 1080-pixel screen that is 540, and the scroll pane shows the rest.
			dimMin.height=Math.min(dimMin.height, dimMax.height>>1);
		}
		JScrollPane scroll=new JScrollPane(panel);

		scroll.setAlignmentX(LEFT_ALIGNMENT);		
		add(scroll, BorderLayout.CENTER);
		
		JPanel p=new JPanel(); 
	
		p.add(btOK, BorderLayout.EAST);
		btOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changed=false;
				TUnit u0,u1;
				TEditUnitPanel eP;
				for(int i=0;i< parBlockSource.size();i++) {
					u0=parBlockSource.get(i);
					eP=parBlockCopy.get(i).getEditPanel();
					if(eP!=null) {
						if(!eP.isChangeAccepted()) {
							if(TDialog.showMessage("\n\t\tChange from \n"+u0.toString()+
								"\n\t\tto\n"+eP.getTargetUnit()+
								"\n\n\tNOT ACCEPTED!"+
								"\n\n\n\n\t\tAccept the cahnge(s) anyway?")==
								TDialog.ANSWER.CANCEL) {
								// Returning keeps the dialog open; nothing has been written back
								// to the source yet.
								return;
							} 
						}
						
						// Edits not yet applied in a panel block OK until Apply is pressed.
						if(eP.changed()) {
							TDialog.showMessage("\n\t\tChange from \n"+u0.toString()+
								"\n\t\tto\n"+eP.getTargetUnit()+
								"\n\n\tNOT APPLIED!"+
								"\n\n\n\n\t\tApply the cahnge first.");
							return;
						}
					} 
				}
				// Only units that really differ are written, and only they set the result of
				// getAnswer.
				for(int i=0;i< parBlockSource.size();i++) {
					u0=parBlockSource.get(i);
					u1=parBlockCopy.get(i);
					eP=u1.getEditPanel();
					// Compare against the panel's target unit, which holds the edits, rather
					// than the untouched block copy.
					if(eP!=null) {
						u1 = eP.getTargetUnit();
					}
					if(!u0.isEqualUnit(u1) ) {
						u0.setValue(u1);
						changed=true;
					} 
				}
				
				setVisible(false);
			}
		});
		
		p.add(btCancel, BorderLayout.WEST);
		btCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changed=false;
				cancelled=true;
				setVisible(false);
			}
		});
		getRootPane().setDefaultButton(btOK);
		btOK.requestFocus();
		
		add(p, BorderLayout.SOUTH);
		setSize(dimMin);
		if(winParent==null) {
			setLocation(TSystem.relativeLocation(this, TSystem.Position.CENTER));
		} else {
			setLocation(winParent.getLocation(new Point(getLocation())));
		}
	}
	private Vector<TEditUnitPanel> vEditPanels=new Vector<>();
	public Vector<TEditUnitPanel> getEditPanels() {
		return vEditPanels;
	}
	
	private TParameterBlock parBlockCopy =null;
	private TParameterBlock parBlockSource =null;
	
	private String title0;
	private String sAdd;
	private TUnit.ICheckUnit checker =null;
	private Timer timer=new Timer();
	// shows the remaining time in the title and hides the dialog when the time-out is reached
	private TimerTask taskShowElapsed = newTaskShowElapsed();
	private TimerTask newTaskShowElapsed() {
		return new TimerTask() {
	    @Override
	    public void run() {
	        lTC=System.currentTimeMillis()-lT0;
	        sAdd=TDateTime.toStringTimeDelta(0.001*(lTimeOut-lTC));
	        // Drop the fraction after the last '.' so the title shows whole units only.
	        int i=sAdd.lastIndexOf(".");
	        if(i>0) {
	        	sAdd=sAdd.substring(0,i);
	        }
	        setTitle(title0+ "  "+ sAdd);
	        // A negative lTimeOut means no time-out, so the dialog is never hidden here.
	        if(lTimeOut>0 && lTC>lTimeOut) {
	        	setVisible(false);
	        	setTitle(title0);
	        	this.cancel();
	        } 
	    }
	};
	}
	private void startTimer(double timeOut_sec) {
		
		lT0=System.currentTimeMillis();
		// A time-out of zero or less gives -1 and no timer; 2.5 s gives 2500 ms.
		lTimeOut=(timeOut_sec<=0.0)? -1: Math.round(1000.0*timeOut_sec);
		timer.purge();
		if(lTimeOut>0) {
			// The first tick comes after 1 s; time-outs over 59 s tick every 3 s. A TimerTask can
			// be scheduled only once, so each positive time-out gets a new task.
			taskShowElapsed.cancel();
			taskShowElapsed=newTaskShowElapsed();
			timer.schedule(taskShowElapsed, 1000, (lTimeOut>59000)? 3000: 1000); 
		}
	}
	private long lT0=System.currentTimeMillis(), lTC=0, lTimeOut=-13000;
	private JButton btOK = new JButton("OK");
	private JButton btCancel = new JButton("Cancel");
  	public void dispose() {
  		if(timer!=null) {
  			taskShowElapsed.cancel();
  			timer.purge();
  			timer.cancel();
  			timer=null;
  		}
  		// Clear the back references from the copied units to their panels.
  		for(int i=0;i<parBlockCopy.size();i++) {
  			parBlockCopy.get(i).setEditPanel(null);
  		}
  		super.dispose();
  	}
	private boolean changed=false, cancelled=false;
	public boolean 	isCancelled() {
		return cancelled;
	}
	/**
	 * setVisible blocks only for a modal dialog; then the result is what OK set, and false after
	 * Cancel or a time-out.
	 */
	public boolean getAnswer(double timeOut_sec) {
		int counter=0;
		
		startTimer(timeOut_sec);
		changed=false;
		cancelled=false;
		setVisible(true);
		
		return changed;
	}
	// copies the values of the block copy into the target units of all other panels
	public void updateCopy(TEditUnitPanel eP) {
		TEditUnitPanel ep1;
		TUnit u;
		for(int i=0;i<getEditPanels().size();i++) {
			ep1=getEditPanels().get(i);
			// Panel i belongs to unit i of the copy, because the panels were added in block order.
			if((ep1 instanceof TEditUnitPanel) && !ep1.equals(eP)) {
				u=parBlockCopy.get(i);
				ep1.getTargetUnit().setValue(u);
				ep1.update(false);
			}
		}
	}
}
