/*
 * Builds a Swing row for one camera control (name label, value label, slider, Auto check box and
 * Set button) and attaches it to the processor's plot panel (0, 0). Exposure values are shown
 * divided by 1000, and temperature values divided by 10; every write converts them back. Moving
 * the slider or toggling Auto runs the shared change listener, which compares the shown values
 * with the camera's and enables Set. Set writes on a worker thread, colours the row by the result
 * and calls updateStatus, which rereads the camera on the Swing event thread.
 */
import ZendaLix.System.TSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TCameraControlPanel extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 5605169392028757155L;
	private TCameraControlsProcessor controlsProcessor = null;
	private ACamera camera = null;
	public TCameraControlPanel(TCameraControlsProcessor controlsProcessor, TCameraControl aCameraControl)
	{
		super();
		this.controlsProcessor = controlsProcessor; 	camera = this.controlsProcessor.getCamera();
		cameraControl = aCameraControl;
		String s = cameraControl.getSimpleName();
		exposure = (s != null) && s.contains("Exposure");
		if (exposure) iValueExpMS(1000);
		// Every control panel goes into the processor's plot panel (0, 0) and takes its size and
		// centred location from it.
		panel = this.controlsProcessor.getPlotPanel(0, 0);
		iMin = cameraControl.getMinValue(); iMax = cameraControl.getMaxValue();
		iValue = cameraControl.getControlValue();
		// Temperature is read in tenths and shown as a rounded whole value, so 253 becomes 25;
		// setControl multiplies by 10 on the way back.
		if (cameraControl.getSimpleName().contains("Temperature")) iValue = (int)Math.round(iValue / 10.);
		autoSupported = cameraControl.isAutoSupported();
		autoSet = cameraControl.isAutoSet();
		writable = cameraControl.isWritable();
		setSize(panel.getSize());
		setLocation(TSystem.relativeLocation(panel, TSystem.Position.CENTER));
		setForeground(Color.MAGENTA);
		setBorder(BorderFactory.createLineBorder(Color.GREEN, 1, true));
		labelName = new JLabel(String.format("%s (%d)", cameraControl.getSimpleName(), iValueExpMS(iValue)), null, SwingConstants.LEFT);
		add(labelName, BorderLayout.BEFORE_LINE_BEGINS);
		labelValue = new JLabel(String.format("%d", iValueExpMS(iValue)), null, SwingConstants.CENTER);
		add(labelValue, BorderLayout.WEST);
		slValue = new JSlider(SwingConstants.HORIZONTAL, iValueExpMS(iMin), iValueExpMS(iMax), iValueExpMS(iValue));
		if (writable) slValue.addChangeListener(slChangeListener);
		// Major ticks are half the raw range and minor ticks a quarter of that: for min 0 and max
		// 255, iV = 256 >> 1 = 128 and the minor spacing is 32. iV is later reused to hold the
		// slider value.
		iV = ((iMax - iMin + 1)) >> 1;
		slValue.setMajorTickSpacing(iValueExpMS(iV));
		slValue.setMinorTickSpacing(iValueExpMS(iV >> 2));
		slValue.setPaintTicks(true);
		slValue.setPaintLabels(true);
		slValue.setEnabled(writable);
		add(slValue, BorderLayout.EAST);
		cbAuto.setSelected(autoSet);
		cbAuto.setEnabled(autoSupported);
		// The check box shares the slider's change listener, so toggling Auto also recomputes the
		// difference and locks or unlocks the slider.
		if (writable) cbAuto.addChangeListener(slChangeListener);
		add(cbAuto, BorderLayout.WEST);
		// Set starts disabled and is enabled only by the change listener once the shown values
		// differ from the camera's.
		btSet.setEnabled(false);
		if (writable) btSet.addActionListener(this);
		add(btSet, BorderLayout.AFTER_LINE_ENDS);
		slValue.requestFocus();
		panel.add(this, BorderLayout.AFTER_LAST_LINE);
		if (!writable)
		{
			setEnabled(false);
			setBackground(Color.GRAY);
		}
		else 
			setBackground(exposure ? Color.CYAN : Color.YELLOW);
		updateStatus();
		setToolTipText("" + cameraControl.getControlDescription() + (exposure ? "  (DISPLAYED IN MS)" : ""));
	}
	
// Variables 
	private TCameraControl cameraControl = null;
	private JPanel panel = null;
	private int iMin = -1, iMax = -1, iValue = 0, iV = -1;
	/**
	 * Converts a raw exposure value to the displayed one by dividing by 1000 and clamping to at
	 * least 1, so 2500 gives 2 and 400 gives 1; other controls pass through unchanged.
	 */
	private int iValueExpMS(int iValue) { return exposure ?  Math.max(iValue / 1000, 1) : iValue; }
	/**
	 * Inverse of iValueExpMS, multiplying by 1000; the round trip loses the remainder, so 2500
	 * comes back as 2000.
	 */
	private int iValueExpMSInv(int iValue) { return exposure ?  Math.max(iValue * 1000, 1) : iValue; }
	private boolean different = false, autoSupported = false, autoSet = false, writable = false;
	private JCheckBox cbAuto = new JCheckBox("Auto", false);
	private JLabel labelName = null, labelValue = null;
	private JButton btSet = new JButton("Set", null);
	private JSlider slValue = null;
	private ChangeListener slChangeListener = new ChangeListener() { @Override
	public void stateChanged(ChangeEvent e)
	{
		// The slider value is turned back into raw units so that iV is on the same scale as
		// iValue.
		iV = slValue.getValue(); iV = iValueExpMSInv(iV);
		// Set becomes enabled when the slider or the Auto box differs from the values last read
		// from the camera, both as the slider shows them.
		different = iValueExpMS(iV) != iValueExpMS(iValue);
		different = different || (autoSet != cbAuto.isSelected());
		setLabelValue();
		// The slider stays locked while Auto is ticked and is disabled outright on read-only
		// controls.
		slValue.setEnabled(writable && !cbAuto.isSelected());
		btSet.setEnabled(writable && different);
	}
	};
	private boolean exposure = false;
	
	/**
	 * Shows the pending value in red while it differs from the camera's and in black once they
	 * match.
	 */
	private void setLabelValue()
	{	labelValue.setText(String.format("%d", iValueExpMS(iV)));
		labelValue.setForeground( different ? Color.RED : Color.BLACK);		
	}

	public void updateStatus()
	{
		// The refresh is posted to the Swing event thread because setControl calls it from a
		// worker thread.
		SwingUtilities.invokeLater(new Runnable()
		{	public void run() {
		iMin = cameraControl.getMinValue(); iMax = cameraControl.getMaxValue();
		iValue = cameraControl.getControlValue();
		if (cameraControl.getSimpleName().contains("Temperature")) iValue = (int)Math.round(iValue / 10.);
		iV = iValue;
		autoSupported = cameraControl.isAutoSupported();
		autoSet = cameraControl.isAutoSet();
		cbAuto.setSelected(autoSet);
		labelName.setText(String.format("%s (%d)", cameraControl.getSimpleName(), iValueExpMS(iValue)));
		// Setting the slider can fire the change listener itself, before different is cleared
		// below.
		slValue.setValue(iValueExpMS(iValue));
		different = false;
		different = false;
		autoSupported = cameraControl.isAutoSupported();
		autoSet = cameraControl.isAutoSet();
		cbAuto.setSelected(autoSet);
		cbAuto.setVisible(autoSupported);
		slValue.setEnabled(!cbAuto.isSelected());
		// Calling the listener directly recomputes the value label, the slider state and Set, and
		// applies the writable check as well. The listener never reads its event, so null is
		// passed.
		slChangeListener.stateChanged(null);
		}});
	}

	@Override
	public void setVisible(boolean b)
	{	if (b) updateStatus();
		super.setVisible(b);
	}

	@Override
	public void setEnabled(boolean b)
	{	super.setEnabled(b);
		if (!b)
		{	labelName.setEnabled(b);
			labelValue.setEnabled(b);
			slValue.setEnabled(b);
			cbAuto.setEnabled(b);
			btSet.setEnabled(b); btSet.setVisible(b);
		}
	}

//== Set control(s) value
	private void setControl()
	{
		// The current colour is kept so that the worker can restore it after showing the result.
		final Color c = getBackground();	setBackground(Color.GRAY);
		// Slider and check box are read here on the calling thread, before the worker starts, and
		// handed over as final copies.
		final int value = slValue.getValue(); final boolean auto = cbAuto.isSelected();
		new Thread(new Runnable()
		{	public void run() {
		String s = cameraControl.getName()+" setting to " + value+", auto = "+ auto + "...  ";
		// The slider value is converted back to raw units: a temperature of 25 is sent as 250, and
		// an exposure of 5 is sent as 5000.
		if ( cameraControl.setControlValue(iValueExpMSInv(cameraControl.getSimpleName().contains("Temperature") ? value * 10 : value), auto))
			{	s += "OK  :-)"; setBackgroundLater(Color.GREEN);}
		else {	s += "FAILED  :-("; setBackgroundLater(Color.RED);}
		controlsProcessor.setStatusLabel(s);
		updateStatus();
		// Green or red stays up for the pause, and then the saved colour is restored.
		TSystem.sleep(300); setBackgroundLater(c);
		}}).start();
	}

	/**
	 * Posts the colour change to the event thread so that the worker in setControl can call it.
	 */
	private void setBackgroundLater(final Color color)
	{	SwingUtilities.invokeLater(new Runnable() { public void run() { setBackground(color); } });
	}

// Listener
	@Override
	public void actionPerformed(ActionEvent e)
	{	Object o = e.getSource();
		if (o instanceof JCheckBox)	{ slValue.setEnabled(!cbAuto.isSelected()); return; }
		// Only the Set button is registered with this listener, and pressing it starts the write.
		if (o instanceof JButton) {	setControl(); return; }
	}

	/**
	 * Takes a value in displayed units. On a writable row this fires the change listener and may
	 * enable Set.
	 */
	public void setControlValue(int controlValue)
	{
		slValue.setValue(controlValue);
	}
}
