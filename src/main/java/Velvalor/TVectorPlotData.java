/*
 * Wraps a buffer of position vectors as plottable data with time, frequency, range and direction
 * axes and an amplitude of 1 per position. plotVectors then sets up a window's plot panel for it
 * and shows it.
 */
package Velvalor;

import ZendaLix.TAnyData;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TDateTime;
import ZendaLix.TUnit;
import ZendaLix.vizu.TMultiDataWindow;
import ZendaLix.vizu.TPlotPanel;

import DorsaVan.TVector;

public class TVectorPlotData extends TAnyData {
	public TVectorPlotData(TBuffer iPositions) {
		super(new TUnit("Vector plot data",1.,TUnit.Unit.NONE),new int[]{0});
		TAxis aT = null;
		TAxis aF;
		TAxis aR;
		TAxis aA;
		double distance = 4.;
		// Positions are lifted by 100000 m in z before normalising, so each direction is nearly
		// vertical. A position (4, 4, 0) becomes (4, 4, 100004) scaled to unit length.
		double maxAbsZPos = 100000.;
		
		// Setup initial axes
		aT = getAxis(TImage.iTimeAxis);
		aT.setValue(new TDateTime(1.0));
		aT.setName("Time");
		aT.addPoint(
				new TUnit("Time",new TDateTime(false),TUnit.Unit.DATETIME));
		aF=new TAxis(new TUnit("Frequency",1e3,TUnit.Unit.HZ));
		aF.addPoint(new TUnit("F0",0.,TUnit.Unit.HZ));
		addAxis(aF);
		aR=new TAxis(new TUnit("Range", distance,TUnit.Unit.M));
		aR.addPoint(new TUnit("Range", maxAbsZPos,TUnit.Unit.M));
		addAxis(aR);
		TVector unitD = new TVector(distance,distance,maxAbsZPos+distance);
		unitD.setNorm(1.0);
		aA=new TAxis(new TUnit("Direction",unitD,TUnit.Unit.M));
		for(int i=0,n=iPositions.getLength();i<n;i++) {
			unitD = new TVector(iPositions.vPointer()[i].get(0).doubleValue(),
					iPositions.vPointer()[i].get(1).doubleValue(),
					maxAbsZPos+iPositions.vPointer()[i].get(2).doubleValue());
			unitD.setNorm(1.0);
			aA.addPoint(new TUnit("P"+i,unitD,TUnit.Unit.M));
		}	
		addAxis(aA);
		// Fill max. amplitude
		TBuffer imgData = ((TBuffer)getSlicePointer(
				new int[]{-1,-1,-1}));
		for(int i=0,n=iPositions.getLength();i<n;i++) {
			imgData.dPointer()[i]=1.;
		}
	}
	public void plotVectors(TMultiDataWindow mdw,String plotLabel) {
		TPlotPanel plotPanel = mdw.getPlotPanel();
		// The first two axes get limits 0, 0, and the amplitude axis is fixed to 0 to 1 so values
		// of 1 sit at the top of the scale.
		for (int i=0;i<2;i++)
			plotPanel.setLimits(i, 0.0, 0.0);
		plotPanel.setLimits(2,0.,1.);
		double scale = 0.2;
		for (int i=0;i<2;i++)
			plotPanel.setScaling(i, scale);
		plotPanel.setAxisAndArea(2, false, false);
		// The fixed aspect ratio keeps x and y distances at equal scale.
		plotPanel.setFixedAspectRatio(true);
		plotPanel.setDirectPrinting(true);
		plotPanel.setPlotLabel(plotLabel);
		mdw.setShowing(this);
	}

}
