/*
 * Runs a timer task at a fixed period from an aligned start time. On each tick it calls the
 * receiver processor's processInputDataPart with the scheduled and the actual time. It records two
 * output series in seconds: how late the tick ran against its schedule, and how long the
 * receiver's call took. The constructor fixes the start time, allocates the outputs that the task
 * writes, and then schedules the task. uTNext starts at the start time and moves forward one
 * period per tick.
 */
package ZendaLix.System;

import ZendaLix.TAnyData;
import ZendaLix.TAnyType;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TDateTime;
import ZendaLix.TUnit;

import MiteNex.VBEvent;

import DorsaVan.AProcessor;

import java.util.Timer;
import java.util.TimerTask;

public class TSynchronizeProcessor extends AProcessor {

    private static final long serialVersionUID = 1103969531376810896L;

    public TSynchronizeProcessor(AProcessor receiverProcessor, long lPeriodMS, TDateTime uTStart) {

	super(receiverProcessor, 0, 2, receiverProcessor.getTitle()+" SYNC", TSynchronizeProcessor.class);

	this.lPeriod = lPeriodMS;
	this.receiverProcessor = receiverProcessor;
	// uTStart is a copy, so the adjustment below does not change the caller's TDateTime.
	this.uTStart = new TUnit("uTStart", (uTStart == null) ? new TDateTime(false) : new TDateTime(uTStart), TUnit.Unit.DATETIME);
	long t = this.uTStart.getValueDateTime().getTime();
	// no start given or too close: align to the period, round down to the minute and start 3 minutes later
	if (uTStart == null || uTStart.getTime() <= System.currentTimeMillis()+3 * this.lPeriod) {
	    // With a period of 13000 ms and t = 100000, this gives 113000, then 104000, then 60000,
	    // and a start of 240000 ms.
	    t += this.lPeriod;
	    t -= t % this.lPeriod;
	    t -= t % 60000L;
	    t += 3 * 60000L;
	    this.uTStart.getValueDateTime().setTime(t);
	}
	this.uTNext = new TUnit("uTNext", new TDateTime(this.uTStart.getValueDateTime()), TUnit.Unit.DATETIME);

	setPlotLabel(this.uTStart.toString());
	setStatusLabel("Started @ ?");
	final int x = receiverProcessor.getLocation().x+getSize().width, y = receiverProcessor.getLocation().y;
	if (x+(13) > TSystem.screenSize().width)
	    ;
	setLocation(TSystem.relativeLocation(this, TSystem.Position.LEFT_CENTER));
	this.maxNPointsToShow = 512;
	// Outputs are allocated after uTStart is set, because allocation reads it, and before
	// scheduling, because the task appends to outputData[0] and outputData[1].
	allocateIOdata();
	// Any earlier timer is cancelled so that only one schedule drives this processor.
	if (timer != null) {
	    timer.cancel();
	    timer = null;
	}
	// The false argument makes this a non-daemon timer thread, which keeps the JVM running.
	timer = new Timer(getTitle()+".timer", false);
	try {
	    timer.scheduleAtFixedRate(syncTimerTask, this.uTStart.getValueDateTime(), lPeriodMS);
	} catch (IllegalArgumentException e) {
	    // scheduleAtFixedRate throws IllegalArgumentException for a negative start time or a
	    // period of zero or less, and that ends the VM with status 13.
	    System.exit(13);
	}
    }

    private TUnit   uTStart    = null;
    private TUnit   uTCurrent  = new TUnit("uTCurrent", new TDateTime(false), TUnit.Unit.DATETIME);
    private TUnit   uDuration  = new TUnit("uDuration", new TDateTime(false), TUnit.Unit.SEC);
    private TUnit   uTNext     = null;

    public TUnit getStartTime() {

	return uTStart;
    }

    private long    lPeriod    = 13 * 1000l; // ms

    public long getPeriod() {

	return lPeriod;
    }

    private AProcessor receiverProcessor = null;

    private TUnit   uAppendV     = new TUnit("V", 0d, TUnit.Unit.SEC);

    private TimerTask syncTimerTask = new TimerTask() {

					@Override
					public void run() {

					    try {
						// The actual time is taken before the receiver call, so the duration below
						// covers only that call.
						uTCurrent.getValueDateTime().setTime(System.currentTimeMillis());
						if (receiverProcessor != null)
						    receiverProcessor.processInputDataPart(-1, -1, -1, -1, uTNext, uTCurrent);
						uDuration.getValueDateTime().setTime(System.currentTimeMillis()-uTCurrent.getValueDateTime().getTime());
						// Lateness is actual minus scheduled time: a tick scheduled at 240000 ms
						// that runs at 240050 ms records 0.05.
						uAppendV.setValue(0.001 * (uTCurrent.getValueDateTime().getTime()-uTNext.getValueDateTime().getTime()));
						outputData[0].appendValue(true, uTCurrent, new TUnit[] { uAppendV });
						// uAppendV is reused, so it is set again before the second append; the
						// duration is held in ms and converted here.
						uAppendV.setValue(0.001 * uDuration.getValueDateTime().getTime());
						outputData[1].appendValue(true, uTCurrent, new TUnit[] { uAppendV });
						// The schedule moves forward by exactly one period, whatever the lateness,
						// so late ticks do not shift later targets.
						uTNext.getValueDateTime().setTime(uTNext.getValueDateTime().getTime()+lPeriod);
						rePaint();
						setStatusLabel("Started @ "+uTCurrent.getValueDateTime().toString()+";  "+uDuration.toString());
					    } catch (Exception e) {
						e.printStackTrace();
					    }
					}
				    };

    @Override
    protected void allocateIOdata(int i, boolean input, TUnit... startUnits) {

	// Only output slots that are in range and not yet allocated are built; inputs are ignored.
	if (!input && i >= 0 && i < outputData.length && outputData[i] == null) {
	    TAxis oAxis = new TAxis(new TUnit("Time", new TDateTime(uTStart.getValueDateTime()), TUnit.Unit.DATETIME));
	    oAxis.getValueDateTime().setTime(lPeriod);
	    // The axis gets maxNPointsToShow points, all at the start time, and the buffer is sized
	    // from the axis.
	    for (int idx = 0; idx < maxNPointsToShow; idx++)
		oAxis.addPoint(new TUnit("t"+idx, new TDateTime(uTStart.getValueDateTime()), TUnit.Unit.DATETIME));
	    outputData[i] = new TAnyData(new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.SEC, oAxis.getSize()), oAxis);
	    switch (i) {
	    case 0:
		outputData[i].setName("Late");
		break;
	    case 1:
		outputData[i].setName("Signal (call) duration");
		break;
	    }
	}
    }

    @Override
    public String processInputDataPart(int s, int b, int a, int o, TUnit... uLastLocation) {

	// Work is driven by the timer task rather than by input, so these processing hooks return
	// null.
	return null;
    }

    @Override
    public String processInputDataSyncronously(int idxItem, TAnyData iData) {

	return null;
    }

    @Override
    public String processInputData(int outputLevel, int flags) {

	return null;
    }

    @Override
    public String testInputData(TAnyData iData, int flag) {

	return null;
    }

    @Override
    protected void initializeParameters() {
    }

    @Override
    public void setOwner(Object owner) {
    }

    @Override
    protected void privateThreadReceive(VBEvent event) {
    }

    @Override
    protected void onEditParameterBlock(boolean active, boolean retry) {
    }
}
