/*
 * Hosts the camera's control panels in a window of its own, placed directly under the camera
 * window and starting at the same size. The constructor builds a TCameraControls block, which
 * reads getCamera, getSize and plot panel (0, 0) back from this object, so the camera and the size
 * are set first. The frame-processing hooks do nothing and return null. The working entry points
 * are control lookup, the exposure reading and refreshing every panel.
 */
import ZendaLix.TAnyData;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.vizu.TPlotPanel;

import MiteNex.VBEvent;

import DorsaVan.AProcessor;

import java.util.ArrayList;

public class TCameraControlsProcessor extends AProcessor
{	private static final long serialVersionUID = 6684662827306916763L;
	
// Constructors
	public TCameraControlsProcessor(ACamera aCamera) throws VBException
	{
		super(aCamera, 1, 0, aCamera.getTitle() + " Controls", TCameraControlsProcessor.class);
		camera = aCamera;
		panelControls = getPlotPanel(0, 0);	panelControls.setPlotLabel(null);
		// This size is the base that TCameraControls grows as it stacks panels.
		setSize(camera.getSize());
		setLocation(camera.getLocation().x, camera.getLocation().y + camera.getSize().height);
		// This must come after the camera and size are set, because building the panels reads both
		// back.
		cameraControls = new TCameraControls(this); 
		setPlotLabel(null);
	}

// Variables
	private ACamera camera = null;
	private TPlotPanel panelControls = null;
	
	@Override
	protected void onEditParameterBlock(boolean blockRefreshOnly, boolean newThread)
	{
	}

	@Override
	protected void allocateIOdata(int frameDataWidth, boolean reallocateOnly, TUnit...TUnits)
	{
	}

	@Override
	protected void initializeParameters()
	{
	}

	@Override
	protected void privateThreadReceive(VBEvent event)
	{
	}

	@Override
	public String processInputData(int frameNumber, int imSize)
	{
		return null;
	}

	public int getExposureTimeMS()
	{
		int iEx = -1;
		return cameraControls.getExposureTimeMS();
	}

	@Override
	public String testInputData(TAnyData data, int outPlot)
	{
		return null;
	}

	@Override
	public void setOwner(Object newOwner)
	{
	}

	public ACamera getCamera()
	{
		return camera;
	}

	@Override
	public String processInputDataSyncronously(int frameNumber, TAnyData testPixel)
	{
		return null;
	}

	private TCameraControls cameraControls = null;
	// Find a control by its main name; among several matches pick the one whose name contains the additional text
	public TCameraControl getCameraControl(String main, String additional)
	{
		TCameraControl cameraControl = null; TUnit unit = null;
		ArrayList<?> parameters = cameraControls.getParametersByName(main);
		if (parameters == null || parameters.size() <= 0) return cameraControl;
		// A single match is returned without checking the additional text, and null is returned if
		// that match is not a camera control.
		if (parameters.size() == 1) 
		{
			Object  object = parameters.get(0);
			unit = (TUnit)object;
			if (unit instanceof TCameraControl) cameraControl = (TCameraControl)unit;
			return cameraControl;
		}
		// Without additional text, the first match whose name contains main is chosen, compared
		// case-insensitively. For example, main Gain with additional red picks a control whose
		// name contains red. If none match, the result is null.
		String match = (additional != null) ? additional : main;
		for (int i = 0, size = parameters.size(); i < size; i++)
		{
			unit = (TUnit)parameters.get(i);
			if (unit instanceof TCameraControl && unit.getName().toLowerCase().contains(match.toLowerCase()))
			{
				return (TCameraControl)unit;
			}
		}
		return cameraControl;
	}

	@Override
	public String processInputDataPart(int frameNumber, int bytesTotal, int total, int size,
			TUnit... TUnits)
	{
		return null;
	}
	
// Methods
	public void updateStatus() { cameraControls.updateStatus(); }

	@Override
	public void setVisible(boolean b)
	{	if (b) updateStatus();
		super.setVisible(b);
	}

}
