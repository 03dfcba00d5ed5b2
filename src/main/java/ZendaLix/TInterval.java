/*
 * Models a span as the inherited TUnit start plus a separate TUnit end held in to, with increment
 * as end minus start. The setters keep the two in step: moving the start or changing the width
 * rebuilds the end from start plus increment, while setting the end or converting units recomputes
 * the increment. contains tests DOUBLE and DATETIME values against the bounds under four modes,
 * and toStringTimeDelta renders a date-time span as years, days and hours.
 */
package ZendaLix;

import ZendaLix.System.TSystem;

public class TInterval extends TUnit 
{
	/**
	 * Chooses which bounds contains counts as inside: ENTIRE includes both start and end,
	 * EXCLUDEBOTH neither, EXCLUDELEFT only the end and EXCLUDERIGHT only the start.
	 */
	public enum ComparisonMode {
		ENTIRE, EXCLUDELEFT, EXCLUDERIGHT, EXCLUDEBOTH;
	}
	
	private double increment;	// step of this interval
	private TUnit to;			// 'to' border of this interval
	
	//---- constructors
	
	public TInterval(TUnit valueFrom, double valueIncrement) {
		super(valueFrom);
		this.increment = valueIncrement;
		// The end is built from this interval itself and then pushed by increment, so a start of
		// 10 with increment 5 gives an end of 15.
		this.to = new TUnit(this);
		this.to.setName("to");
		this.to.plus(this.increment);
	}
	
	public TInterval(TUnit valueFrom, TUnit valueTo) {
		super(valueFrom);
		// A start named span becomes span (from); an end whose name lacks to is then named from
		// that new name, giving span (from) (to).
		if (!getName().toLowerCase().contains("from")) {
			setName(getName() + " (from)");
		}
		this.to = new TUnit(valueTo);
		if (!this.to.getName().toLowerCase().contains("to")) {
			this.to.setName(getName() + " (to)");
		}
		this.increment = this.to.getValueDouble() - getValueDouble();
	}
	
	public TInterval(TInterval interval) {
		super(interval);
		setName("from");
		this.increment = interval.increment;
		this.to = new TUnit(this);
		this.to.setName("to");
		this.to.plus(this.increment);
	}
	
	
	//---- getters - setters
	
	public double getIncrement()
	{	return increment;	}
	
	public void setIncrement(double valueIncrement)
	{
		// The end is reset to the start first so that plus adds the new width once instead of
		// stacking it on the old one; 10..15 with setIncrement(2) ends at 12, not 17.
		this.to.setValue(this);
		this.increment = valueIncrement;
		this.to.plus(this.increment);
	}

	public TInterval setValue(double where) {
		// Only the start moves through super; the end is rebuilt so the width stays, e.g. 10..15
		// moved to 20 gives 20..25.
		super.setValue(where);
		this.to.setValue(this);
		this.to.plus(this.increment);
		return this;
	}

	public TUnit getTo()
	{	return this.to;	}
	
    public boolean contains(TUnit value, ComparisonMode comparisonMode) {
    	// Values of another type are never inside. With 10..15, the value 10 is inside for ENTIRE
    	// and EXCLUDERIGHT but not for EXCLUDELEFT or EXCLUDEBOTH.
    	boolean ret = value.getType() == this.getType();
    	if (ret)
    			switch (value.getType()) {
					case DATETIME: {
						switch (comparisonMode) {
							case ENTIRE:      ret = value.getValueDateTime().isGE(this.getValueDateTime()) && value.getValueDateTime().isLE(this.to.getValueDateTime());   break;
							case EXCLUDEBOTH: ret = value.getValueDateTime().isGT(this.getValueDateTime()) && value.getValueDateTime().isLT(this.to.getValueDateTime());  break;
							case EXCLUDELEFT: ret = value.getValueDateTime().isGT(this.getValueDateTime()) && value.getValueDateTime().isLE(this.to.getValueDateTime());  break;
							case EXCLUDERIGHT:ret = value.getValueDateTime().isGE(this.getValueDateTime()) && value.getValueDateTime().isLT(this.to.getValueDateTime());  break;
							default: VBException.stopHere("Unimplemented comparisonMode "+comparisonMode.toString());
						}
					}
					break;	//DATETIME:

					case DOUBLE:
						switch (comparisonMode) {
							case ENTIRE:      ret = value.getValueDouble() >= this.getValueDouble() && value.getValueDouble() <= this.to.getValueDouble();  break;
							case EXCLUDEBOTH: ret = value.getValueDouble() >  this.getValueDouble() && value.getValueDouble() <  this.to.getValueDouble();  break;
							case EXCLUDELEFT: ret = value.getValueDouble() >  this.getValueDouble() && value.getValueDouble() <= this.to.getValueDouble();  break;
							case EXCLUDERIGHT:ret = value.getValueDouble() >= this.getValueDouble() && value.getValueDouble() <  this.to.getValueDouble();  break;
							default: VBException.stopHere("Unimplemented comparisonMode "+comparisonMode.toString());
						}
					break;	// DOUBLE:

					default: VBException.stopHere("Unimplemented for type "+value.getTypeName());
				}	// switch
    	return ret;
    }
	
	//---- public functions
	
	@Override
	public TUnit setValue(TUnit setValue) {
		super.setValue(setValue);
		// Another interval hands over its end and width as they are; a plain unit turns this into
		// a zero-width interval whose end sits on the new start and is renamed to.
		if (setValue instanceof TInterval) {
			this.to.setValue(((TInterval) setValue).to);
			this.increment = ((TInterval) setValue).increment;
		}
		else {
			this.increment = 0.0d;
			this.to.setValue(this);
			this.to.setName("to");
			this.to.plus(this.increment);
		}
		return this;
	}
	
	public TInterval clone()
	{	return new TInterval(this, this.increment);	}
	
	@Override
	public String toString(){
		String ret = getName()+" = ";
		ret += super.toStringShortValue();
		// append 'to' from interval
		ret += " <=> "+getTo().toStringShortValue();
		ret += " ["+getUnit().toString()+"]";
		return ret;
	}
	public String toStringShort() {
		String ret = "{" + super.toStringShort();	
		ret += " => " + to.toStringShort() + "}";
		return ret;
	}
	
	public String toStringShortValue() {
		String ret = "{" + super.toStringShortValue();	
		// A date-time's zone suffix is cut from the start point only.
		if (getType() == DataType.DATETIME)
			ret = ret.substring(0, ret.length() - 3);
		ret += " => " + to.toStringShortValue() + "}";
		return ret;
	}

	
	public void increase(double byWhat) {
		switch (getType())
		{
			case DOUBLE:
				// byWhat counts widths, so 10..15 with increase(2) gets a start of 20 and an end
				// of 25. super.setValue moves only the start, and the end is then set from the new
				// start.
				super.setValue(super.getValueDouble() + byWhat*getIncrement());
				to.setValue(super.getValueDouble() + getIncrement());
				break;

			default: VBException.stopHere(getClass().getName()+".increase():\n\t unimplemented for type '"+getTypeName()+"'\n instance: {"+toString()+"}",true);
		}
	}
	
	public TUnit middle() {
		// The midpoint of 10..15 is 12.5, returned in this interval's unit.
		return new TUnit("middle "+ getName(), 0.5d*(this.getValueDouble()+this.getTo().getValueDouble()), this.getUnit());
	}
	
	public static String toStringTimeDelta(TInterval dateTimeInterval) {
		String ret = null;
		// A null or non-DATETIME interval yields a message string instead of a delta, and the
		// formatting below is skipped.
		if (dateTimeInterval == null)						 ret = "dateTimeInterval = "+dateTimeInterval;
		else if (dateTimeInterval.getType() != TAnyType.DataType.DATETIME) ret = "Invalid type of dateTimeInterval: "+dateTimeInterval.getType();
		
		if (ret == null) {
			int n = 0;
			double deltaSeconds = dateTimeInterval.getTo().getValueDateTime().getDouble() - dateTimeInterval.getValueDateTime().getDouble();  
			String sign = (deltaSeconds < 0.0)? "-":"";
			deltaSeconds = Math.abs(deltaSeconds);
			double oneYear   = 365.0d * 24.0d * 3600.0d;
			double oneDay    =  24.0d * 3600.0d;
			double oneHour   =         3600.0d;
			double oneMinute =                60.0d;
			
			int firstValue = (int) (deltaSeconds / oneYear);
			if (firstValue != 0) {
				sign += String.format("%dy", firstValue);
				n++;
			}
			deltaSeconds -= firstValue*oneYear;
			
			firstValue = (int) (deltaSeconds / oneDay);
			if (firstValue != 0) {
				sign += String.format("%dd", firstValue);
				n++;
			}
			deltaSeconds -= firstValue*oneDay;
			
			firstValue = (int) (deltaSeconds / oneHour);
			sign += String.format("%02d", firstValue);
			n++;
			deltaSeconds -= firstValue*oneHour;
			
			// n is above one only if a year or day part was written; then the hours end with h,
			// otherwise minutes and seconds follow. For example 90061 s gives 1d01h and 3725 s
			// gives 01:02:05, with a leading minus for a negative span.
			if (n > 1) {
				sign += "h";
				n++;
			}
			else {
				firstValue = (int) (deltaSeconds / oneMinute);
				sign += String.format(":%02d", firstValue);
				n++;
				deltaSeconds -= firstValue*oneMinute;
				sign += String.format(":%02d", (int) deltaSeconds);
				n++;
			}
			
			ret = sign;
		}	// if

		return ret;
	}	// public static String toStringTimeDelta(TInterval dateTimeInterval)


	@Override
	public TUnit setUnit(
			Unit setValue) {
 		// to is null until a constructor assigns it, so the guard skips the end until then;
 		// otherwise the end gets the same unit as the start.
 		if (getTo() != null)	getTo().setUnit(setValue);
		return super.setUnit(setValue);
	}

	public void transformUnitAssign(Unit toUnit) throws VBException {
		switch (getUnit()) {
			case RAD:
				switch (toUnit) {
					case DEG: {
						switch (getType()) {
							case DOUBLE: {
								// Only RAD to DEG on DOUBLE values converts; other target units do
								// nothing and other source units reach stopHere. setValue moves
								// start and end together, then setIncrement rescales the width, so
								// a start of π/2 with increment π/2 becomes 90..180.
								setValue(getValueDouble()*(180.0d/Math.PI));
								setIncrement(getIncrement()*(180.0d/Math.PI));
								setUnit(toUnit);
							}
							break;

							default: 
								VBException.stopHere(getType());

						}
						break;
					}
				}
				break;

			default: 
				VBException.stopHere();
		}
	}
	
	@Override
	public TInterval toUnitAssign(Unit toUnit) throws VBException {
		Unit originalUnit = getUnit();
		double fromDouble = getValueDouble();
		double toDouble   = getTo().getValueDouble();
		super.toUnitAssign(toUnit);
		getTo().setValue(toDouble);
		getTo().setUnit(originalUnit);
		getTo().toUnitAssign(toUnit);
		// A conversion that reverses the order, such as a start of 5 and an end of 2, is swapped
		// back to 2..5, so the increment below comes out as 3.
		if (getTo().getValueDouble() < getValueDouble()) {
			fromDouble = getValueDouble();
			setValue(getTo().getValueDouble());
			getTo().setValue(fromDouble);
		}
		increment = getTo().getValueDouble() - getValueDouble();
		return this;
	}
	
	public void setValueTo(TUnit toValue) {
		if (toValue instanceof TUnit && toValue.getType().equals(getType())) {
			setIncrement(toValue.getValueDouble() - getValueDouble());
		}
		else VBException.stopHere(TSystem.className(this)+".setValueTo(TUnit toValue="+toValue+"):  ERROR");
	}
	
	public void setValueTo(double toValue) {
		// A start of 10 and toValue 18 give increment 8 and an end of 18.
		setIncrement(toValue - getValueDouble());
	}
}	// public class TInterval extends TUnit

//==============================================================================
