/*
 * Creates one camera control for each index below the camera's nMAX_CONTROLs, builds a panel for
 * each, and enlarges the processor window to fit them. It also refreshes all controls together and
 * reads the exposure setting divided by 1000.
 */
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import java.awt.Dimension;

public class TCameraControls extends TParameterBlock
{	private static final long serialVersionUID = 4665962804764575557L;

// Constructors
	TCameraControls(TCameraControlsProcessor cameraControlsProcessor) throws VBException
	{
		super();
		this.cameraControlsProcessor = cameraControlsProcessor;
		if (this.cameraControlsProcessor == null) throw new VBException("aCamera = "+this.cameraControlsProcessor);
		Dimension dim = null;
		TCameraControl cameraControl = null;
		TCameraControlPanel cameraControlPanel = null;
		int iw = 0, ih = 0;
		for (int i = 0; i < this.cameraControlsProcessor.getCamera().nMAX_CONTROLs; i++)
		{
			dim = this.cameraControlsProcessor.getSize();
			// The control is added to the block before its panel is built, so a failed panel still
			// leaves it in the block.
			add(cameraControl = new TCameraControl(this.cameraControlsProcessor.getCamera(), i));
			try
			{	cameraControlPanel = new TCameraControlPanel(this.cameraControlsProcessor, cameraControl); // Create a panel of this parameter
				iw = cameraControlPanel.getPreferredSize().width;
				// Heights add up with an 11-pixel gap per panel: two panels 40 high give 51 and
				// then 102. The window grows only once this total exceeds its current height,
				// while the width keeps the widest seen so far.
				ih = ih + cameraControlPanel.getPreferredSize().height + 11;
				this.cameraControlsProcessor.setSize(Math.max(dim.width, iw), Math.max(dim.height, ih));
				cameraControl.setControlPanel(cameraControlPanel);
				}
			catch (Exception e) { throw new VBException(getClass().getSimpleName() + ": Can't create "+TCameraControl.class.getSimpleName()+" for " + cameraControl); }
			dim = this.cameraControlsProcessor.getSize();
		}
	}

// Variables
	private TCameraControlsProcessor cameraControlsProcessor = null; 
	
// Methods
	public void updateStatus()
	{
		TCameraControl cameraControl = null; TUnit unit = null;
		for (int i = 0; i < size(); i++)
		{
			unit = get(i);
			// Units that are not camera controls are skipped.
			if (unit != null && unit instanceof TCameraControl)
			{	((TCameraControl)unit).updateStatus();
			}
		}
	}

	public int getExposureTimeMS()
	{
		int iEx = -1;
		TUnit exUnit = getParameterByName(false, "Exposure");
		// The raw exposure is divided by 1000 to match the displayed scale, so 20000 gives 20; -1
		// means no Exposure parameter was found.
		if (exUnit != null)	iEx = exUnit.getValueInt() / 1000;		
		return iEx;
	}
}
