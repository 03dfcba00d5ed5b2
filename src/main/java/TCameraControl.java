/*
 * Wraps one camera control as a TUnit whose value mirrors the control's current setting. The
 * constructor checks that the control is available, then reads name, value, minimum, maximum and
 * default from the camera, throwing VBException on the first error text. Later queries go straight
 * to the camera by control index. setControlValue updates the stored value and any attached
 * TCameraControlPanel only after the camera accepts the value.
 */
import ZendaLix.TUnit;
import ZendaLix.VBException;

public class TCameraControl extends TUnit {

	public TCameraControl(ACamera camera, int controlIndex) throws VBException {
		// The name and value passed here are replaced below once the camera has been queried.
		super(TCameraControl.class.getSimpleName(), -13, Unit.NONE);

		this.camera = camera;
		this.iControlIndex = controlIndex;
		// A null camera or an unavailable index fails before any other camera call.
		if (this.camera == null || !this.camera.isAvailableControl(iControlIndex))
			throw new VBException(getClass().getSimpleName() + ": camera " + this.camera + ": control "
					+ iControlIndex + " unavailable");

		String name = this.camera.getControlName(iControlIndex);
		// The full name joins model and control name with a dot, such as "M.Gain"; getSimpleName
		// cuts after the first dot, giving "Gain".
		setName(this.camera.getCameraModel() + "." + name);
		// Each getter writes its result into plCValue[0], returning null on success or an error
		// text; the array is reused, so each result is copied out right after its call.
		errString = this.camera.getControlValue(iControlIndex, plCValue, pbAuto);
		if (errString == null)
			setValue(plCValue[0]);
		else
			throw new VBException(getClass().getSimpleName() + ": " + toString() + ": can't get control's value: "
					+ errString);
		errString = this.camera.getControlValueMin(iControlIndex, plCValue);
		if (errString == null)
			minValue = plCValue[0];
		else
			throw new VBException(getClass().getSimpleName() + ": " + toString()
					+ ": can't get control's minValue: " + errString);
		errString = this.camera.getControlValueMax(iControlIndex, plCValue);
		if (errString == null)
			maxValue = plCValue[0];
		else
			throw new VBException(getClass().getSimpleName() + ": " + toString()
					+ ": can't get control's maxValue: " + errString);
		errString = this.camera.getControlValueDefault(iControlIndex, plCValue);
		if (errString == null)
			defaultValue = plCValue[0];
		else
			throw new VBException(getClass().getSimpleName() + ": " + toString()
					+ ": can't get control's defaultValue: " + errString);

	}

	private ACamera camera = null;

	public ACamera getCamera() {
		return camera;
	}

	private TCameraControlPanel controlPanel = null;

	public TCameraControlPanel getControlPanel() {
		return controlPanel;
	}

	public void setControlPanel(TCameraControlPanel controlPanel) {
		this.controlPanel = controlPanel;
	}

	public void updateStatus() {
		if (controlPanel != null)
			controlPanel.updateStatus();
	}

	private int[] plCValue = new int[] { -1 };
	private boolean[] pbAuto = new boolean[] { false };
	private int retCode = -1;
	String errString = null;

	private int minValue = -1, maxValue = -1, defaultValue = -1;

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public int getDefaultValue() {
		return defaultValue;
	}

	private int iControlIndex = -1;

	public int getControlIndex() {
		return iControlIndex;
	}

	public int getControlType() {
		return camera.getControlType(iControlIndex);
	}

	public boolean isAutoSupported() {
		return camera.isAutoSupportedControl(iControlIndex);
	}

	public boolean isAutoSet() {
		return camera.isAutoSetControl(iControlIndex);
	}

	public boolean isWritable() {
		return camera.isWritableControl(iControlIndex);
	}

	public String getControlDescription() {
		return camera.getControlDescription(iControlIndex);
	}

	public int getControlValue() {
		return super.getValueInt();
	}

	/**
	 * When the camera rejects the value, neither the stored value nor the panel changes.
	 */
	public boolean setControlValue(int value, boolean auto) {
		boolean ok = camera.setControlValue(iControlIndex, value, auto);
		if (ok) {
			super.setValue(value);
			if (controlPanel != null)
				controlPanel.updateStatus();
		}
		return ok;
	}

	public String getSimpleName() {
		String name = getName();
		int i = name.indexOf(".");
		return i >= 0 ? name.substring(i+1) : name;
	}

	@Override
	public String toString() {
		String s = getName();
		// For example "M.Gain[3]: <0 | 50 [25] | 100>" shows min, current, default in brackets,
		// and max.
		s += "[" + getControlIndex() + "]: <" + getMinValue() + " | " + getControlValue() + " ["
				+ getDefaultValue() + "] | " + getMaxValue() + ">";
		return s;
	}

}
