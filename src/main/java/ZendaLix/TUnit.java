/*
 * Wraps a named value of the base TAnyType (double, integer, date-time, string, boolean, complex
 * or vector) together with a physical unit from the nested Unit enum, and keeps a display form of
 * it in prefix, normalizedValue and factor. Each setValue overload declared here, and most
 * constructors, pass through normalizeValue, which rescales the raw value by steps of 1000 into
 * roughly 1 to 1000 and picks a metric prefix. toString and toStringAlternative then print that
 * scaled number with its prefixed unit, or degrees, minutes and seconds for DEG. parseUnit turns
 * text such as "f = 12.5 [kHz]" into an instance, using setUnit(String) to split the bracketed
 * suffix into a prefix factor and a unit. invertUnit and transformUnit build new converted
 * instances, while toUnit and toUnitAssign change this one in place.
 */
package ZendaLix;

import ZendaLix.vizu.IcheckParameterBlock;
import ZendaLix.vizu.TEditParameterBlockDialog;
import ZendaLix.vizu.edit.TEditUnitPanel;

import DorsaVan.TVector;
import DorsaVan.DorsaVan_2;

/**
 * Typed storage (varDouble, varDateTime, varBoolean) comes from the base class; this class adds
 * the unit, the display fields and the per-field edit switches.
 */
public class TUnit extends TAnyType { 
    /**
     * The default instance holds 1.0 in absolute units; normalizeValue leaves it with prefix ""
     * because exactly 1.0 enters neither scaling loop.
     */
    public TUnit() { super("anonimous unit", 1.0); unit = Unit.AU; normalizeValue(); }
    /**
     * Stores the double through the base constructor, then normalizes; for example 12345.0 with HZ
     * ends with normalizedValue 12.345, factor 1000 and prefix "k".
     */
    public TUnit(final String aName, final double aValue, final Unit aUnit) { 
        super(aName, aValue); unit = aUnit; normalizeValue(); 
    }
    public TUnit(final String aName, final float aValue, final Unit aUnit) { 
        super(aName, aValue); unit = aUnit; normalizeValue(); 
    }
    /**
     * The integer constructors also copy the number into varDouble before normalizing, so the
     * stored double holds the same number as the integer.
     */
    public TUnit(String aName, final byte aValue, final Unit aUnit) { super(aName, aValue); unit = aUnit; varDouble = aValue; normalizeValue(); }
    public TUnit(String aName, final int aValue, final Unit aUnit) { super(aName, aValue); unit = aUnit; varDouble = aValue; normalizeValue(); }
    public TUnit(String aName, final long aValue, final Unit aUnit) { super(aName, aValue); unit = aUnit; varDouble = aValue; normalizeValue(); }
    /**
     * The base constructor may or may not have created varDateTime, so the null check either
     * builds one from aValue or overwrites the existing one. varDouble then receives the date-time
     * as a double before normalizeValue runs, which sets normalizedValue to 0 for this type.
     */
    public TUnit(String aName, final TDateTime aValue, final Unit aUnit) { 
        super(aName, aValue); unit = aUnit; 
        if (varDateTime == null) varDateTime = new TDateTime(aValue);
        else varDateTime.setValue(aValue);
        varDouble = varDateTime.getDouble();
        normalizeValue(); 
    }

    /**
     * The boolean, string and complex constructors skip normalizeValue, so prefix, normalizedValue
     * and factor keep their initial values "", 0 and 1 until a setter runs.
     */
    public TUnit(String aName, final boolean aValue, final Unit aUnit) { super(aName, aValue); unit = aUnit; }
    public TUnit(String aName, final String aValue, final Unit aUnit) { super(aName, aValue); unit = aUnit; }
    public TUnit(String aName, final TComplex aValue, final Unit aUnit) { super(aName, aValue); unit = aUnit; }
    /**
     * Copy constructor: the base constructor copies from aSrcUnit, then the unit is taken over and
     * the display fields are computed afresh by normalizeValue rather than copied.
     */
    public TUnit(final TUnit aSrcUnit) { super(aSrcUnit); setUnit(aSrcUnit.getUnit()); normalizeValue(); }
    /**
     * Builds a vector-valued instance; normalizeValue gives any VECTOR normalizedValue 1.0 and
     * prefix "", whatever its elements are.
     */
    public TUnit(final String aName, final TVector aVector, final Unit aUnit) { super(aVector); setName(aName); setUnit(aUnit); normalizeValue(); }

    /**
     * Each constant carries a display name, which the toString methods print in brackets and
     * setUnit(String) matches against, and a quantity category in type.
     */
    public enum Unit {
        AU("a.u.", ""),     // absolute units; undefined
        NONE("NONE", ""),     // w/o units
        dB("dB", ""),
        PIX("pix", "pixel"),     // !any! quantity in pixels
        BIT("bit", "bits"),     // any quantity in bits
        SEC("S", "time"),     // any quantity in seconds    
        HZ("Hz", "frequency"),        // any quantity in Hz
        BPM("Beats per minute", "frequency"),        // beats per minute
        M("m", "length"),        // any quantity in metres
        MperS("m/s", "velocity"),
        RADperS("rad/s", "angular velocity"),
        DEG("DEG", "angle"),     // angle in degrees
        RAD("RAD", "angle"),     // angle in randians
        BYTE("B", "memory"),
        DATETIME("DateTime", "time"),
        WATT("W", "power"),
        KELVIN("K", "temperature"),
        RADperM("rad/m", "wave vector length"),// wave length modulo 2 PI
        JperK("J/K", "Boltzmann constant"),     // Joules per Kelvin
      kg("kilogram", "mass"),
      nT("nanoTesla", "magnetic field strength"),
    PerCent("%", "%"),
        ;
        // Fields
        private String name;
        private String type;
        // Getters
        public String getName() { return name; }
        public String getType() { return type; }
        // Constructors
        Unit(String aName, String aType) { name = aName; type = aType; } 
        /**
         * setUnit(String) searches allUnits(), not this array.
         */
        public static final Unit Units[] = {AU, NONE, dB, PIX, BIT, 
            SEC, HZ, BPM, M, MperS, RADperS,
            DEG, RAD, 
            BYTE, DATETIME, 
            WATT, KELVIN, RADperM, kg, nT, PerCent
        }; // Array view of used units
    } // EO enumeration Unit
    
    /**
     * The unit is independent of the number: setUnit(Unit) changes it without rescaling, and
     * normalizeValue never reads it.
     */
    public Unit unit = Unit.AU;
    /**
     * Metric prefix chosen by normalizeValue for the current value, from "a" to "T", or "" when no
     * prefix applies.
     */
    public String prefix = "";
    /**
     * Raw value divided by factor, kept roughly between 1 and 1000 for values inside the prefix
     * range; toString prints this number instead of the raw value for DOUBLE types.
     */
    public double normalizedValue = 0;
    /**
     * Power of 1000 such that normalizedValue times factor gives back the raw value; it is reset
     * to 1 whenever no prefix applies.
     */
    public double factor = 1;
    
    
    private static final String byteFormatString = "%d"; // to show byte precisely

    /**
     * Callback contract with an enable query per edit-field index and an accept method that
     * receives the proposed value, the previous value and the parent parameter block and answers
     * with a String.
     */
    public interface ICheckUnit {
        public boolean editingEnabled (int aIndex);
        public String accept(final TUnit aValue, 
                final TUnit aPrevValue, 
                final TParameterBlock aParentPB); 
    }
     
       
    public TEditUnitPanel getEditPanel() { return editPanel; }
      
    public void setEditPanel(final TEditUnitPanel aEditPanel) { editPanel = aEditPanel; }

    private TEditUnitPanel editPanel = null;
    
    /**
     * Per-field edit switches indexed by the EditName to EditApply constants below; by default
     * only the value and apply fields are enabled.
     */
    private boolean editingEnabled[] = {
        false, // name
        true, // values
        false, // unit
        false, // type
        true // apply
    };
    public static final int EditName    = 0;
    public static final int EditValue   = 1;
    public static final int EditUnit    = 2;
    public static final int EditType    = 3;
    public static final int EditApply   = 4;
    /**
     * Count of the Edit* indices, equal to the length of editingEnabled.
     */
    public static final int EditFieldsNumber    = 5; 
    public final int editingEnabledLength() { return editingEnabled.length; }
    /**
     * An index outside 0 to 4 is caught, its stack trace printed, and false returned instead of an
     * exception.
     */
    public boolean getEditingEnabled(int aIndex) { 
        try { return editingEnabled[aIndex];       
        } catch(Exception ex) { ex.printStackTrace(); return false; } 
    }
    
    /**
     * An out-of-range index is caught and printed the same way, leaving the array unchanged.
     */
    public void setEditingEnabled(int aIndex, boolean aEnabled) { 
        try { editingEnabled[aIndex] = aEnabled; } 
        catch(Exception ex) { ex.printStackTrace(); }
    }
    /**
     * A null array disables every field; otherwise values are copied by position. So
     * setEditingEnabled(true, true) enables name and value and leaves unit, type and apply as they
     * were, and values beyond the fifth are ignored.
     */
    public void setEditingEnabled(boolean ... aValues) { 
        if (aValues == null) {
            for (int i = 0; i < editingEnabled.length; i++) editingEnabled[i] = false;
        } else {
            int len = Math.min(aValues.length, editingEnabled.length);
            for (int i = 0; i < len; i++) editingEnabled[i] = aValues[i];
        }
        
    }
    
    /**
     * Leaves aOriginal untouched: the addition runs on a copy made by the copy constructor.
     */
    public static TUnit plus(final TUnit aOriginal, final double aAddend) {
        final TUnit result = new TUnit(aOriginal);
        result.plus(aAddend);
        return result;
    }
    
    /**
     * Adds in place according to the base data type and returns this for chaining; types without a
     * case are reported through VBException.stopHere.
     */
    public TUnit plus(final double aAddend) {
        switch (type) {
            default: { VBException.stopHere("Unimplemented for type " + type.getName()); break; }
            // For a TInterval the end point moves too, so that getTo() holds the shifted start
            // plus the interval's increment.
            case DATETIME: { 
                setValue(getValueDateTime().plus(aAddend)); 
                if (this instanceof TInterval) {
                    final TInterval intervPlus = (TInterval)this;
                    intervPlus.getTo().setValue(getValueDateTime().plus(intervPlus.getIncrement()));
                }
                break; 
            }
            case FLOAT: 
            case DOUBLE: { 
                // FLOAT and DOUBLE add the addend unchanged; an interval's end becomes its new
                // double value plus its increment.
                setValue(getValueDouble() + aAddend); 
                if (this instanceof TInterval) {
                    final TInterval intervPlus = (TInterval)this;
                    intervPlus.getTo().setValue(intervPlus.getValueDouble() + intervPlus.getIncrement());;
                }
                break; 
            }
            // The addend is rounded before adding, so 2.6 adds 3 and 2.4 adds 2; the interval end
            // is built with the increment rounded the same way.
            case INT: { 
                setValue(getValueInt() + (int)Math.round(aAddend)); 
                if (this instanceof TInterval) {
                    final TInterval intervPlus = (TInterval)this;
                    intervPlus.getTo().setValue(getValueInt() + (int)Math.round(intervPlus.getIncrement()));;
                }
                break; 
            }
            // Strings get the addend appended as text, so "abc" plus 2 becomes "abc+2.00000" under
            // the default %g precision of six digits.
            case STRING: { 
                setValue(String.format("%s+%g", getValueString(), aAddend)); 
                break; 
            }
        }
        return this;
    }
    
    public Unit getUnit() { return unit; }
    
    /**
     * Date-time values report their own double form instead of the base class's double.
     */
    @Override public double getValueDouble() {
        if (getType() == DataType.DATETIME) return getValueDateTime().getDouble();
        else return super.getValueDouble();
    }
    
    /**
     * Sets value and unit together; the new unit only relabels the number and does not scale it.
     */
    public TUnit setValue(final double aValue, final Unit aUnit) { 
        super.setValue(aValue); unit = aUnit; normalizeValue(); return this; 
    }
    
    @Override public TUnit setValue(final double aValue) { 
        super.setValue(aValue); normalizeValue(); return this; 
    }
    
    @Override public TUnit setValue(final float aValue) { 
        super.setValue(aValue); normalizeValue(); return this; 
    }
    
    @Override public TUnit setValue(final TDateTime aValue) { 
        super.setValue(aValue); normalizeValue(); return this; 
    }
    
    @Override public TUnit setValue(final String aValue) { 
        super.setValue(aValue); normalizeValue(); return this; 
    }

    /**
     * The unit is copied before the base value, then the display fields are recomputed from the
     * new value.
     */
    public TUnit setValue(final TUnit aValue) { 
        setUnit(aValue.getUnit()); 
        super.setValue(aValue); 
        normalizeValue(); 
        return this; 
    }
    
    @Override public TUnit setValue(final byte aValue) { 
        super.setValue(aValue); normalizeValue(); return this; 
    }

    /**
     * Also writes varDouble, as the integer constructors do.
     */
    @Override public TUnit setValue(final int aValue) { 
        super.setValue(aValue); varDouble = aValue; normalizeValue(); return this; 
    }

    @Override public TUnit setValue(final long aValue) { 
        super.setValue(aValue); normalizeValue(); return this; 
    }
    
    /**
     * Recomputes normalizedValue, factor and prefix from the base value in two steps: first the
     * type decides which magnitude to scale, then repeated steps of 1000 bring it into range and
     * select the prefix. Types without a case go to VBException.stopHere.
     */
    public void normalizeValue() {
        switch (super.getType()) {
            default: {
                VBException.stopHere("Unimplemented for type '" 
                        + super.getTypeName() 
                        + "': " 
                        + super.getClass().getSuperclass().getCanonicalName() 
                        + ".{Type=" + super.getType() + "}.", true);
                break;
            }
            case DOUBLE: 
            case FLOAT: { normalizedValue = super.getValueDouble(); break; }
            case INT: 
            case LONG: 
            case BYTE: 
            // Integral types are read through getValueLong and widened to double.
            case CHAR: { normalizedValue = super.getValueLong(); break; }
            case BOOLEAN: { 
                if (varBoolean) normalizedValue = 1.0; 
                else normalizedValue = 0.0; 
                break; 
            }
            // Date-times and strings get magnitude 0, which skips the scaling below and ends with
            // prefix "".
            case DATETIME:
            case STRING:   // no normalization (in best case for numerical strings)
            { normalizedValue = 0.0; break; }
            // Complex values are scaled by TComplex.abs of the value.
            case COMPLEX: { 
                normalizedValue = TComplex.abs(super.getValueComplex()); break; 
            }
            case VECTOR: { 
                normalizedValue = 1.0; break;
            }
            case NONE: { 
                normalizedValue = 0.0; break;
            }
        } // EO switch (super.getType())
        // Reset before scaling so a previous prefix or factor never survives; dimension counts
        // steps of 1000, positive for large magnitudes and negative for small ones.
        prefix = ""; factor = 1;
        int dimension = 0; // same as prefix
        // Zero and exactly 1.0 skip both loops and keep dimension 0.
        if (normalizedValue != 0.0)
        if (Math.abs(normalizedValue) > 1.0) {
            // Large values shrink by 1000 per step, at most five steps; for example 12345 becomes
            // 12.345 with factor 1000 and dimension 1, which selects "k".
            while ((Math.abs(normalizedValue) >= 1000.0) && (dimension < 5)) {
                factor *= 1e+3;
                normalizedValue *= 1e-3;
                dimension++;
            }
        } else if (Math.abs(normalizedValue) < 1.0) {
            // Small values grow by 1000 per step until their magnitude exceeds 1, at most seven
            // steps; for example 0.0025 becomes 2.5 with factor 0.001 and dimension -1, which
            // selects "m".
            while ((Math.abs(normalizedValue) <= 1.0) && (dimension > -7)) {
                factor *= 1e-3;
                normalizedValue *= 1e+3;
                dimension--;
            }
        }
        // Dimensions 5 and -7 are the loop limits and have no prefix, so the default branch
        // multiplies the factor back in; 2e15 reaches dimension 5 after four divisions leave 2000
        // and a fifth leaves 2, then becomes about 2e15 again with factor 1.
        switch (dimension) {
            default: { 
                // out of the prefix range: keep the plain value
                prefix = "";
                normalizedValue *= factor;
                factor = 1;
                break; 
            }

            case -6: prefix = "a"; break;
            case -5: prefix = "f"; break;
            case -4: prefix = "p"; break;
            case -3: prefix = "n"; break;
            case -2: prefix = String.format("%c", 956); break; // mu == micro
            case -1: prefix = "m"; break;
            case 0: prefix = ""; break;
            case 1: prefix = "k"; break;
            case 2: prefix = "M"; break;
            case 3: prefix = "G"; break;
            case 4: prefix = "T"; break;
        } // EO switch(dimension)
    }
    
    /**
     * Returns a new instance with the reciprocal value and the paired unit, leaving this one
     * unchanged: 0.002 in SEC gives 500 in HZ, and AU stays AU. A zero value yields Infinity by
     * double division. Other units are reported through VBException.stopHere and, if that returns,
     * still produce a reciprocal labelled AU.
     */
    public TUnit invertUnit() {
        Unit newUnit = Unit.AU;
        switch(getUnit()) {
            default:{ VBException.stopHere("Not implemented for unit " + getUnit()); break; }
            case SEC: { newUnit = Unit.HZ; break; }
            case HZ: { newUnit = Unit.SEC; break; }
            case AU: { newUnit = Unit.AU; break; }
        }
        return new TUnit(getName(), 1.0/getValueDouble(), newUnit);
    }
    
    /**
     * Builds a new converted instance for five target units, each case first checking the source
     * unit and the data type through VBException.stopHere calls; targets without a case leave
     * result at its initial null if stopHere returns.
     */
    public TUnit transformUnit(final Unit aNewUnit) {
        TUnit result = null;
        switch(aNewUnit) {
            default: {
                VBException.stopHere("Uimplemented transformation to " + aNewUnit + " from " + getUnit(), true);
                break;
            }

            case M: {
                switch(getUnit()) {
                    default:   { 
                        VBException.stopHere("UNNECESSARY (returns null): untransformable to "
                                + aNewUnit + " unit " + getUnit(), true); 
                        break; 
                    }
                    case SEC:
                    case HZ:    // to get radar wavelength
                    { break; }
                }
                switch(getType()) {
                    default:   { 
                        VBException.stopHere("UNNECESSARY (returns null): untransformable to "
                                + aNewUnit + " type " + getType(), true); 
                        break; 
                    }
                    case FLOAT: 
                    case DOUBLE: { break; }
                }
                // The copy keeps name and type; setUnit only relabels, and the setValue below
                // rescales and renormalizes.
                result = new TUnit(this); result.setUnit(aNewUnit);
                switch(getUnit()) {
                    default:   { 
                        VBException.stopHere("Unimplemented conversion from "
                                + getUnit() + " to " + aNewUnit, true); 
                        break; 
                    }
                    // From SEC the value is multiplied by the double value of DorsaVan_2.Cradar;
                    // from HZ, the double value of DorsaVan_2.C is divided by the value.
                    case SEC: {
                        result.setValue(  getValueDouble()
                                        * DorsaVan_2.Cradar.getValueDouble()); 
                        break;
                    }
                    case HZ: {
                        result.setValue(  DorsaVan_2.C.getValueDouble() 
                                        / getValueDouble()); break; 
                    }
                }
                break;
            }

            case RAD: {
                switch(getUnit()) {
                    default:   { 
                        VBException.stopHere("UNNECESSARY (returns null): untransformable to "
                                + aNewUnit + " unit " + getUnit(), true); 
                        break; 
                    }
                    case DEG: { break; }
                }
                switch(getType()) {
                    default:   { 
                        VBException.stopHere("UNNECESSARY (returns null): untransformable to "
                                + aNewUnit + " type " + getType(), true); 
                        break; 
                    }
                    case FLOAT: 
                    case DOUBLE: { break; }
                }
                result = new TUnit(this); result.setUnit(aNewUnit);
                // Degrees to radians through 2π/360, so 180 becomes π.
                result.setValue(2.0*Math.PI*getValueDouble()/360.0); 
                break;
            }
            case RADperM: {
                switch(getUnit()) {
                    default:   { 
                        VBException.stopHere("UNNECESSARY (returns null): untransformable to "
                                + aNewUnit + " unit " + getUnit(), true); 
                        break; 
                    }
                    case HZ: { break; } // -> RADperM
                }
                switch(getType()) {
                    default:   { 
                        VBException.stopHere("UNNECESSARY (returns null): untransformable to "
                                + aNewUnit + " type " + getType(), true); 
                        break; 
                    }
                    case FLOAT: 
                    case DOUBLE: { break; }
                }
                result = new TUnit(this); result.setUnit(aNewUnit);
                // Two π times the value, divided by the double value of DorsaVan_2.C.
                result.setValue(Math.PI*2.0*getValueDouble()/DorsaVan_2.C.getValueDouble()); 
                break;
            }
            case SEC: {
                switch(getUnit()) {
                    default:   { 
                        VBException.stopHere("UNNECESSARY (returns null): untransformable to "
                                + aNewUnit + " unit " + getUnit(), true); 
                        break; 
                    }
                    case M: { break; } // -> sec
                }
                switch(getType()) {
                    default:   { 
                        VBException.stopHere("UNNECESSARY (returns null): untransformable to "
                                + aNewUnit + " type " + getType(), true); 
                        break; 
                    }
                    case FLOAT: 
                    case DOUBLE: { break; }
                }
                result = new TUnit(this); result.setUnit(aNewUnit);
                // Reverses the SEC-to-M case by dividing by DorsaVan_2.Cradar, and returns
                // directly.
                result.setValue(getValueDouble()/DorsaVan_2.Cradar.getValueDouble()); 
                return result; 
            }
            case HZ: {
                switch(getUnit()) {
                    default:   { 
                        VBException.stopHere("UNNECESSARY (returns null): untransformable to "
                                + aNewUnit + " unit " + getUnit(), true); 
                        break; 
                    }
                    case SEC: { break; }
                }
                switch(getType()) {
                    default:   { 
                        VBException.stopHere("UNNECESSARY (returns null): untransformable to "
                                + aNewUnit + " type " + getType(), true); 
                        break; 
                    }
                    case FLOAT: 
                    case DOUBLE: { break; }
                    case DATETIME: { break; }
                }
                // Unlike the other cases, the result is named after the target unit's display name
                // "Hz" instead of copying this instance; its value becomes the reciprocal, so
                // 0.004 seconds gives 250.
                result = new TUnit(aNewUnit.getName(), getValueDouble(), aNewUnit); 
                result.setValue(1.0/getValueDouble()); 
                return result; 
            }
        }
        return result;
    }
    
    
    /**
     * Starts from the base text, or from a time-delta form for date-times in SEC, then replaces
     * the base's number with the scaled one and its prefixed unit.
     */
    @Override public String toString() {
        String result = "";
        if (getType() == DataType.DATETIME) {
            if (getUnit() == Unit.SEC) 
                result = getName() + " = " + getValueDateTime().toStringTimeDelta(); 
            else result = super.toString();
        } else {
            result = super.toString();
        }
        // a NaN or infinite double shows no number
        boolean noValue = (getType() == DataType.DOUBLE)
                && (Double.isInfinite(getValueDouble()) || Double.isNaN(getValueDouble()));
        // For finite DOUBLEs and for NONE types with a real unit, everything after the last " = "
        // is dropped so the scaled number can be appended in its place; NaN and infinite doubles
        // keep the base text.
        if (    ((getType() == DataType.DOUBLE) && !noValue)
            ||  (getType() == DataType.NONE)) {
            if (getUnit() != Unit.NONE) {
                int res = result.lastIndexOf(" = ");
                if (res >= 0) { result = result.substring(0, res + 3); }
            }
        }
        if (getUnit() != Unit.NONE) {
            switch (getType()) {
                case DATETIME: { break; }
                case INT: {
                    result += " [" + unit.getName() + "]";
                    break;
                }
                case COMPLEX: {
                    result += " [" + unit.getName() + "]";
                    break;
                }
                default: {
                    result += " [" + unit.getName() + "]";
                    break;
                }
                case DOUBLE: {
                    // Degrees print as whole arc-seconds split into degrees, minutes and seconds:
                    // 12.5 becomes 45000 arc-seconds and prints as 12 with the code-176 character,
                    // then 30' and 00". Negative angles get a leading minus and are split as
                    // positive.
                    if (getUnit().equals(Unit.DEG) && !noValue) {
                        long asec = Math.round(getValueDouble() * 3600.0);
                        if (asec < 0) {
                            result += "-";
                            asec = -asec;
                        }
                        result += String.format("%d%c ", asec/3600, 176);
                        long residue = asec % 3600;
                        result += String.format("%02d' ", residue/60);
                        result += String.format("%02d\"", residue % 60);
                    } else {
                        if (!noValue) {
                            // decimalFormatString comes from the base class; 12345 Hz appends the
                            // formatted 12.345 followed by " [kHz]".
                            result += String.format(decimalFormatString, normalizedValue);
                        }
                        result += " [" + prefix + unit.getName() + "]";
                    }
                    break;
                } 
            } // EO switch (getType())
        }
        return result;
    }
    /**
     * Like toString, but it first keeps only the text after the last ": " of the base form, omits
     * the spaces in the degree form, and for types without a case appends normalizedValue by plain
     * string concatenation.
     */
    @Override public String toStringAlternative() {
        String result = "";
        if (getType() == DataType.DATETIME) {
            if (getUnit() == Unit.SEC) 
                result = getName() + " = " + getValueDateTime().toStringTimeDelta(); 
            else result = super.toStringAlternative();
        } else {
            result = super.toStringAlternative();
        }
        // Drops everything up to the last ": " in the base text, if there is one.
        int res = result.lastIndexOf(": ");
        if (res >= 0) {result = result.substring(res + 2); }
            
        switch (getType()) {
            default: {break;}
            case NONE:
            case DOUBLE: {
                switch (getUnit()) {
                    default: {
                        res = result.lastIndexOf(" = ");
                        if (res >= 0) { result = result.substring(0, res + 3); }
                        break;
                    }
                    case NONE: { break; }
                }
                break; 
            }
        }
        if (getUnit() != Unit.NONE) {
            switch (getType()) {
                case DATETIME: {
                    result += " [" + unit.getName() + "]";
                    break;
                }
                case COMPLEX: {
                    result += " [" + prefix + unit.getName() + "]";
                    break;
                }
                default: {
                    // normalizedValue is concatenated as Double's own text form here, for example
                    // "12.345 [kHz]", with no format string.
                    result += normalizedValue + " [" + prefix + unit.getName() + "]";
                    break;
                }
                case DOUBLE: {
                    // Only NaN suppresses the degree form here, and no spaces separate the degree,
                    // minute and second parts.
                    if (getUnit().equals(Unit.DEG) && !Double.isNaN(getValueDouble())) {
                        long asec = Math.round(getValueDouble() * 3600.0);
                        if (asec < 0) {
                            result += "-";
                            asec = -asec;
                        }
                        result += String.format("%d%c", asec/3600, 176);
                        long residue = asec % 3600;
                        result += String.format("%02d'", residue/60);
                        result += String.format("%02d\"", residue % 60);
                    } else {
                        result += String.format(decimalFormatString, normalizedValue) + " [" + prefix + unit.getName() + "]";
                    }
                    break;
                } 
            } // EO switch (getType())
        }
        return result;
    }
    /**
     * Bracketed unit without prefix, for example "f [Hz]" even when the value displays in kHz;
     * NONE adds nothing.
     */
    public String getNameWithUnit() {
        String result = getName();
        if (getUnit() != Unit.NONE) result += " [" + getUnit().getName() + "]";
        return result;
    }
    /**
     * Prefixed unit alone, such as "kHz" after normalizing 12345 Hz.
     */
    public String toStringUnit() {
        return prefix + unit.getName();
    }
    @Override public String toStringShort () { return getName() + "=" + toStringShortValue(); }
    public void print(String aOffset) {
        System.out.printf("%s%s\n", aOffset, toString());
    }

    /* ------------ static ----------------- */
    public static Unit[] allUnits() {
        // Lists all 22 enum constants; setUnit(String) searches them in this order.
        return new Unit[]{Unit.AU, Unit.NONE, Unit.dB, Unit.PIX, Unit.BIT, Unit.SEC, Unit.HZ, Unit.BPM, Unit.M, Unit.MperS, Unit.RADperS, 
            Unit.DEG, Unit.RAD, Unit.BYTE, Unit.DATETIME, Unit.WATT, Unit.KELVIN, Unit.RADperM, Unit.JperK, Unit.kg, Unit.nT,
            Unit.PerCent};
    }
    
    /**
     * Maps an SI prefix symbol or word to its multiplier, case-sensitively, so "m" is milli and
     * "M" is mega; blank input means 1.0. Several spellings of micro are accepted, including "u"
     * and the Greek letter mu. Anything else is reported through VBException.stopHere and, if that
     * returns, yields null.
     */
    public static Double getFactor(String aFactor) {
        Double factor = null;
        String wFactor = aFactor.trim();
        // Surrounding whitespace is ignored, so " k " gives 1000.0.
        if (wFactor.length() < 1) factor = 1.0;
        else if (wFactor.equals("d") || wFactor.equals("deci")) factor = 0.1;
        else if (wFactor.equals("c") || wFactor.equals("centi")) factor = 0.01;
        else if (wFactor.equals("milli") || wFactor.equals("m")) factor = 0.001;
        else if (wFactor.equals("micro") 
                || wFactor.equals("mk") 
                || wFactor.equals("mc") 
                || wFactor.equals("u")
                || wFactor.equals("\u03bc")) {
            factor = 0.000001;
        }
        else if (wFactor.equals("n") || wFactor.equals("nano")) factor = 0.000000001;
        else if (wFactor.equals("p") || wFactor.equals("pico")) factor = 0.000000000001;
        else if (wFactor.equals("f") || wFactor.equals("femto")) factor = 0.000000000000001;
        else if (wFactor.equals("a") || wFactor.equals("atto")) factor = 0.000000000000000001;
        else if (wFactor.equals("z") || wFactor.equals("zepto")) factor = 0.000000000000000000001;
        else if (wFactor.equals("y") || wFactor.equals("yocto")) factor = 0.000000000000000000000001;
        else if (wFactor.equals("deca")) factor = 10.0;
        else if (wFactor.equals("h") || wFactor.equals("hecto") || wFactor.equals("hect")) factor = 100.0;
        else if (wFactor.equals("k") || wFactor.equals("kilo")) factor = 1000.0;
        else if (wFactor.equals("M") || wFactor.equals("mega")) factor = 1000000.0;
        else if (wFactor.equals("G") || wFactor.equals("giga")) factor = 1000000000.0;
        else if (wFactor.equals("T") || wFactor.equals("tera")) factor = 1000000000000.0;
        else if (wFactor.equals("P") || wFactor.equals("peta")) factor = 1000000000000000.0;
        else if (wFactor.equals("E") || wFactor.equals("exa")) factor = 1000000000000000000.0;
        else if (wFactor.equals("Z") || wFactor.equals("zetta")) factor = 1000000000000000000000.0;
        else if (wFactor.equals("Y") || wFactor.equals("yotta")) factor = 1000000000000000000000000.0;
        else {
            VBException.stopHere("\n\tUnrecognized factorPrefix '" + aFactor + "'\n\nsee:\nhttp://en.wikipedia.org/wiki/Nano-", true);
        }
        return factor;
    } // getFactor()
    
    /**
     * Multiplies the value in place. An INT stays INT when the result is whole and becomes DOUBLE
     * otherwise, STRING is left as is, and VECTOR elements are scaled one by one.
     */
    public TUnit setFactor(final double aFactor) {
        switch (getType()) {
            default: { VBException.stopHere("Unimplemented for type " + getType(), true); break; }
            case DOUBLE: { setValue(getValueDouble()*aFactor); break; }
            case INT: {
                // An INT of 3 times 0.5 gives 1.5, which is not whole and goes to
                // setValue(double); 4 times 0.5 gives 2.0, which equals Math.rint of itself and is
                // passed through DorsaVan_2.round before being stored.
                double value = getValueInt()*aFactor;
                if (value == Math.rint(value)) setValue(DorsaVan_2.round(value)); else setValue(value);
                break;
            }
            case STRING: { break; }
            case VECTOR: { 
                // Vector elements are scaled in place, one by one, through getValueVector().
                for (int i = 0; i < getValueVector().size(); i++) {
                    double value = getValueVector().get(i);
                    getValueVector().set(i, value * aFactor);
                } 
                break; 
            }
            
        }
        return this;
    }
    
    /**
     * Parses a unit suffix with an optional prefix, such as "kHz": each unit's constant name and
     * display name are compared, lower-cased, against the end of the text, and the longest match
     * wins. What precedes the match is the prefix, whose factor multiplies the current value, so
     * "kHz" sets HZ and multiplies by 1000. Text that ends in no known unit leaves unit and value
     * unchanged.
     */
    public TUnit setUnit(String aString) {
        String wString = aString.trim().toLowerCase();
        String unitName = null;
        Unit units[] = allUnits();
        Unit matchedUnit = null;
        int matchedLength = 0;
        for(Unit unit2 : units) {
            for (int k = 0; k < 2; k++) {
                switch(k) {
                    case 0: { unitName = unit2.toString().toLowerCase(); break; }
                    case 1: { unitName = unit2.getName().toLowerCase(); break; }
                    default: {VBException.stopHere("Unimplemented iAttempt = " + k, true); break; }
                }
                if (unitName.length() > 0)
                if (wString.endsWith(unitName) && (unitName.length() > matchedLength)) {
                    matchedUnit = unit2;
                    matchedLength = unitName.length();
                }
            }
        } // EO for (Unit unit2 : units)
        if (matchedUnit != null) {
            // the prefix keeps its case: "M" (mega) differs from "m" (milli)
            Double factor = getFactor(aString.trim().substring(0, wString.length() - matchedLength));
            // A null factor means getFactor did not recognise the prefix; the unit is then left
            // unchanged.
            if (factor == null) { VBException.stopHere("\n\tUnrecognized factor in\n'" + aString + "'", true); return this; }
            setUnit(matchedUnit);
            // The unit is set before the value is scaled; setFactor renormalizes through setValue
            // for DOUBLE and INT.
            setFactor(factor);
        }
        return this;
    }
    
    /**
     * Relabels only: value, prefix and normalizedValue stay as they were.
     */
    public TUnit setUnit(final Unit aUnit) { unit = aUnit; return this; }
    
    public TUnit setUnit(final TUnit aUnit) { setUnit(aUnit.getUnit()); return this; }
    
    /**
     * Copies the base data, then the unit and the display fields as stored, without calling
     * normalizeValue.
     */
    public void copy(TUnit aSrcUnit) {
        super.copy(aSrcUnit);
        unit = aSrcUnit.unit;
        prefix = aSrcUnit.prefix;
        normalizedValue = aSrcUnit.normalizedValue;
    }
    
    /**
     * Cloning goes through the copy constructor, so the clone's display fields are recomputed.
     */
    @Override public TUnit clone() {
        return new TUnit(this);
    }
    
    /**
     * Compares by getValueDouble and returns one of the arguments itself, not a copy; on a tie the
     * first argument wins.
     */
    public static TUnit min(final TUnit aUnit1, final TUnit aUnit2) {
        TUnit result = null;
        if (aUnit1.getValueDouble() <= aUnit2.getValueDouble()) result = aUnit1;
        else result = aUnit2;
        return result;
    }
    /**
     * Same comparison for the maximum; on a tie the first argument wins here too.
     */
    public static TUnit max(final TUnit aUnit1, final TUnit aUnit2) {
        TUnit result = null;
        if (aUnit1.getValueDouble() >= aUnit2.getValueDouble()) result = aUnit1;
        else result = aUnit2;
        return result;
    }
    
    /**
     * For a TBuffer, appends its elements in braces after the normal text, breaking the line after
     * every 24 bytes, 10 doubles or floats, or 8 longs; a three-byte buffer 1, 2, 3 gives "{1, 2,
     * 3}" and an empty one "{}".
     */
    public String toDetails() {
        String result = toString();
        if (this instanceof TBuffer) {
            result += "; ";
            switch(getType()) {
                default: { 
                    VBException.stopHere(getClass().getName() + ".toDetails():\n\t unimplemented for type '" 
                        + getTypeName() 
                        + "'\n instance: {" 
                        + toString() + "}", true); 
                    break; 
                }
                case BYTE: {
                    result += "{";
                    // The loop stops before the last element so that it can be written without a
                    // trailing comma.
                    for (int i = 0; i < ((TBuffer)this).getLength() - 1; i++) {
                        result += String.format("%d, ", ((TBuffer)this).bPointer()[i]);
                        if (i % 24 == 23) result += "\n";
                    }
                    result += (((TBuffer)this).getLength() > 0) ? String.format("%d}", ((TBuffer)this).bPointer()[((TBuffer)this).getLength() - 1]) : "}";
                    break;
                }
                case DOUBLE: 
                {
                    result += "{";
                    for (int i = 0; i < ((TBuffer)this).getLength() - 1; i++) {
                        result += String.format("%g, ", ((TBuffer)this).dPointer()[i]);
                        if (i % 10 == 9) result += "\n";
                    }
                    result += (((TBuffer)this).getLength() > 0) ? String.format("%g}", ((TBuffer)this).dPointer()[((TBuffer)this).getLength() - 1]) : "}";
                    break;
                }
                case FLOAT: 
                {
                    result += "{";
                    for (int i = 0; i < ((TBuffer)this).getLength() - 1; i++) {
                        result += String.format("%g, ", ((TBuffer)this).fPointer()[i]);
                        if (i % 10 == 9) result += "\n";
                    }
                    result += (((TBuffer)this).getLength() > 0) ? String.format("%g}", ((TBuffer)this).fPointer()[((TBuffer)this).getLength() - 1]) : "}";
                    break;
                }
                case LONG: 
                {
                    result += "{";
                    for (int i = 0; i < ((TBuffer)this).getLength() - 1; i++) {
                        result += String.format("%d, ", ((TBuffer)this).lPointer()[i]);
                        if (i % 8 == 7) result += "\n";
                    }
                    result += (((TBuffer)this).getLength() > 0) ? String.format("%d}", ((TBuffer)this).lPointer()[((TBuffer)this).getLength() - 1]) : "}";
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Returns a copy holding NaN for DOUBLE, or NaN in both parts for COMPLEX; this instance is
     * not changed.
     */
    public TUnit NaN() {
        TUnit result = new TUnit(this);
        switch(getType()) {
            case DOUBLE: { result.setValue(Double.NaN); break; }
            case COMPLEX: {           
                result.getValueComplex().real = Double.NaN; 
                result.getValueComplex().imag = Double.NaN; 
                break; 
            }
            default: { return null; } // other types have no NaN
        }
        return result;
    }
    /**
     * A null candidate counts as NaN; otherwise the candidate is compared through equals with its
     * NaN() copy, which is null for types other than DOUBLE and COMPLEX.
     */
    public static boolean isNaN(TUnit aCandidate) {
        boolean result = aCandidate == null;
        if (!result) result = aCandidate.equals(aCandidate.NaN());
        return result;
    }
    
    /**
     * Parses text of the form "name = value [unit]", where name and bracket are optional. A value
     * with a comma, or else a space, becomes a VECTOR unless it starts with a quote or contains an
     * uppercase T; otherwise it is tried as boolean, quoted string, integer (decimal or 0x hex),
     * double and finally date-time. Returns null when a vector element or a date-time cannot be
     * parsed.
     */
    public static TUnit parseUnit(final String aString) {
        TUnit result = new TUnit();
        // tmpString keeps the whole trimmed input so the unit bracket can be read again after the
        // value has been cut out.
        String wString = aString.trim(), tmpString = wString;        
        int wPos = wString.indexOf("=");
        if (wPos >= 0) {
            result.setName(wString.substring(0, wPos).trim()); 
            wString = wString.substring(wPos + 1).trim();
        }
        wPos = wString.indexOf("[");
        if (wPos >= 0) {
            wString = wString.substring(0, wPos).trim();
        }
        
        boolean hasStringLimiters = wString.startsWith("'") || wString.startsWith("\"");
        String separator = ",";
        // The comma is preferred as separator and a space is used only when there is no comma, so
        // "1 2 3" is also read as a vector.
        int semicolonPos = wString.indexOf(separator);
        if (semicolonPos < 0) {
            separator = " ";
            semicolonPos = wString.indexOf(separator);
        }
        // Strings containing an uppercase T never take the vector branch and fall through to the
        // scalar parsers, with date-time tried last.
        if (
            (   (semicolonPos >= 0) 
            &&  !hasStringLimiters)
        &&  !wString.contains("T"))

        {
            try {
            result.setType(DataType.VECTOR);
            result.setValue(new TVector());
            // Braces are removed so "{1, 2, NaN}" parses as 1.0, 2.0 and NaN; any piece ending in
            // NAN, in any case, is stored as NaN.
            wString = wString.replaceAll("\\{", "").trim();
            wString = wString.replaceAll("\\}", "").trim();
            semicolonPos = wString.indexOf(separator);
            while (semicolonPos >= 0) {
                if (wString.substring(0, semicolonPos).toUpperCase().endsWith("NAN")) {
                    result.getValueVector().add(Double.NaN);
                } else 
                    result.getValueVector().add(Double.valueOf(wString.substring(0, semicolonPos)));
                wString = wString.substring(semicolonPos + 1).trim();
                semicolonPos = wString.indexOf(separator);
            }
            // The text after the last separator is the final element.
            if (wString.toUpperCase().endsWith("NAN")) result.getValueVector().add(Double.NaN);
            else result.getValueVector().add(Double.valueOf(wString));
            } catch (NumberFormatException ex) { return null; }
        } else {
            if (wString.toLowerCase().equals("true")) {
                result.setValue(true);
            } else if (wString.toLowerCase().equals("false")) {
                result.setValue(false);
            } else if (    (wString.indexOf("\"") >= 0)) {
                int sPos = wString.indexOf("\"") + 1;
                int ePos = wString.lastIndexOf("\"");
                if (ePos < sPos) ePos = wString.length();
                result.setValue(wString.substring(sPos, ePos));
            } else if (    (wString.indexOf("'") >= 0)) {
                result.setValue(wString.substring(wString.indexOf("'") + 1, 
                        (wString.lastIndexOf("'") <= wString.indexOf("'"))
                        ? wString.length()
                        : wString.lastIndexOf("'")));
            } else {
                try {
                    // A leading lowercase 0x at position 0 selects base 16, so "0xFF" gives the
                    // integer 255.
                    if (wString.indexOf("0x") == 0)
                        result.setValue(Integer.valueOf(wString.substring(2), 16).intValue());
                    else
                        result.setValue(Integer.valueOf(wString).intValue());
                } catch(NumberFormatException ex) {
                    // Not an integer: "12.5" lands here as a double.
                    try {
                        result.setValue(Double.valueOf(wString).doubleValue());
                    } catch(NumberFormatException ex2) {
                        try {
                            // Last resort is a date-time: TDateTime.parseDT first, then parseDate
                            // on a fresh TDateTime if that gave null; a VBException from either
                            // makes the whole parse return null. A parsed date-time also sets the
                            // unit to DATETIME.
                            TDateTime wDateTime = TDateTime.parseDT(wString);
                            if (wDateTime == null) {
                                wDateTime = new TDateTime(false);
                                wDateTime.parseDate(wString, 0);
                            }
                            result.setValue(wDateTime);
                            result.setUnit(Unit.DATETIME);
                        } catch (VBException wEX2) {
                            return null;
                        }
                    }
                } // EO try-catch TUnit()
            } // EO check for constant types
        } // EO check for vector
        // The unit is read from the last bracket of the original text, and a missing closing
        // bracket takes the rest of the line; "f = 12.5 [kHz]" thus ends as HZ with value 12500.
        // Without a bracket, NONE replaces the default AU unless a date-time already set DATETIME.
        wString = tmpString;
        wPos = wString.lastIndexOf("[");
        if (wPos >= 0) result.setUnit(wString.substring(wPos + 1, (wString.lastIndexOf("]") > wPos) ? wString.lastIndexOf("]") : wString.length()).trim());
        else if (result.getUnit() != Unit.DATETIME) result.setUnit(Unit.NONE);
        return result;
    } // EO parseUnit()
    
    /**
     * Converts radians to degrees and formats them; π/2 prints as 90^00'00".
     */
    public static String radToDegreeString(double aRad) {
        return degToDegreeString(aRad * (180.0 / Math.PI));
    }
    
    /**
     * Formats degrees as deg^min'sec" after reducing the magnitude modulo 360, so 370 prints as
     * 10^00'00" and -12.5 as -12^30'00".
     */
    public static String degToDegreeString(double aDeg) {
        // FORMAT: $deg^$min'$sec"
        String sign = (aDeg < 0.0) ? "-" : "";
        double degD = Math.abs(aDeg) % 360.0;
        int deg = (int)degD;
        double minD = (degD - deg)*60.0;
        int min = (int)minD;
        double sec = (minD - min) * 60.0;
        int sec1 = (int)Math.round(sec);
            
        // Rounding can give 60 seconds and then 60 minutes, which carry upward: 10.99999 degrees
        // gives 59 minutes and 59.964 seconds, which rounds to 60 and becomes 11^00'00".
        if (sec1 > 59) {min++; sec1 = 0;}
        if (min > 59) {deg++; min = 0;}
        
        String result = sign + String.format("%d^%02d'", deg, min);
        // When every rounded part is zero, the seconds print unrounded with %f, so 0.0001 degrees
        // shows as 0^00'0.360000" instead of all zeros.
        if ((sec1 == 0) && (min == 0) && (deg == 0)) result += String.format("%f\"", sec);
        else result += String.format("%02d\"", sec1);
        return result;
    }
    
    /**
     * Adds the addend's double value in place, and a null addend is ignored; date-times are
     * updated directly on their TDateTime, other types go through setValue(double) and are
     * renormalized.
     */
    public void operatorPlusAssign(TUnit aAddend) {
        if (aAddend == null) return;
        switch (getType()) {
            case DATETIME: {
                getValueDateTime().setValue(getValueDouble() + aAddend.getValueDouble());
                break;
            }
            default: {
                setValue(getValueDouble() + aAddend.getValueDouble());
                break;
            }
        } // EO switch (getType())
        
    }
    
    
    
    /**
     * Sets the value from text according to the current type and returns null on success or a
     * message otherwise; null input does nothing and returns null. Parse failures are caught and
     * described by exception class name and message.
     */
    public String parseValueString(final String aValueString) {
        String result = null;
        if (aValueString != null) {
            try {
                switch (getType()) {
                    default:
                        result = getClass().getSimpleName() + toString() + " : Unimplemented for type " + getType();
                        break;
                    case DOUBLE: {
                        setValue(Double.parseDouble(aValueString)); break;
                    }
                    case INT: {
                        setValue(Integer.parseInt(aValueString)); break;
                    }
                    case STRING: {
                        // Single quotes are stripped everywhere in the text, not only at the ends.
                        setValue(aValueString.replaceAll("'", "")); break;
                    }
                    case BOOLEAN: {
                        // Any t in the lower-cased text means true, so "TRUE" and "not" give true
                        // while "false" and "yes" give false.
                        setValue(aValueString != null && aValueString.toLowerCase().contains("t")); break;
                    }
                } // EO switch (getType)
            } catch (Exception ex) {
                result = "Exception '" + ex.getClass().getSimpleName() + "' " + ex.getMessage();
            }
        }
        return result;
    }
    
    public boolean equalNames(final TUnit aUnit) {
        boolean result = false;
        if (aUnit != null)
        if (getName().equals(aUnit.getName())) result = true;
        return result;
    }

    /**
     * Values compare as their short string forms, so two numbers are equal exactly when they print
     * the same.
     */
    public boolean equalValues(final TUnit aUnit) {
        boolean result = false;
        if (aUnit != null)
        if (toStringShortValue().equals(aUnit.toStringShortValue())) result = true;
        return result;
    }
    public boolean equalUnits(final TUnit aUnit) {
        boolean result = false;
        if (aUnit != null)
        if (getUnit().equals(aUnit.getUnit())) result = true;
        return result;
    }
    public boolean equalTypes(final TUnit aUnit) {
        boolean result = false;
        if (aUnit != null)
        if (getType().equals(aUnit.getType())) result = true;
        return result;
    }
    /**
     * Checks type, unit, name and value in that order and stops at the first mismatch; a null
     * argument fails at the first check.
     */
    public boolean isEqualUnit(final TUnit aUnit) {
        boolean result = true;
        if (result) result = equalTypes(aUnit);
        if (result) result = equalUnits(aUnit);
        if (result) result = equalNames(aUnit);
        if (result) result = equalValues(aUnit);
        return result;
    }
    /**
     * Converts this value in place between RAD and DEG only and returns the resulting unit; a null
     * target throws, the same unit returns at once, and any other pair throws a VBException. For
     * example π/2 in RAD becomes 90 in DEG.
     */
    public Unit toUnit(final Unit aUnit) throws VBException {
        if (aUnit == null) 
            throw new VBException (getClass().getSimpleName() + ".toUnit(Unit aUnit) : \n\taUnit = " + aUnit);
        if (getUnit() == aUnit) return getUnit();
        
        switch (aUnit) {
            case DEG: {
                switch (getUnit()) {
                    case RAD: {
                        switch (getType()) {
                            // Non-DOUBLE types are reported through stopHere and keep their unit
                            // and value.
                            default: VBException.stopHere(getType()); break;
                            case DOUBLE: {
                                setValue(getValueDouble() * (180.0 / Math.PI));
                                setUnit(aUnit);
                            } 
                        }
                        break;
                    }
              default: {
                  throw new VBException (getClass().getSimpleName() + ".toUnit(Unit aUnit) : \n\tUNIMPLEMENTED for aUnit = " + aUnit + " and getUnit() = " + getUnit());
              }
                }
                break;
            }
            case RAD: {
                switch (getUnit()) {
                    case DEG: {
                        switch (getType()) {
                            default: VBException.stopHere(getType()); break;
                            case DOUBLE: {
                                setValue(getValueDouble() * (Math.PI / 180.0));
                                setUnit(aUnit);
                            } 
                        }
                        break;
                    }
              default: {
                  throw new VBException (getClass().getSimpleName() + ".toUnit(Unit aUnit) : \n\tUNIMPLEMENTED for aUnit = " + aUnit + " and getUnit() = " + getUnit());
              }
                }
                break;
            }
            default: {
                throw new VBException (getClass().getSimpleName() + ".toUnit(Unit aUnit) : \n\tUNIMPLEMENTED for aUnit = " + aUnit);
            }
        }
        return getUnit();
    }

    /**
     * In-place conversion among SEC, HZ, BPM, RADperS, DEG and RAD that returns this; pairs
     * without a case throw a VBException before the value is touched. For example 0.5 in SEC
     * becomes 120 in BPM or 4π in RADperS, and HZ converts only to RADperS.
     */
    public TUnit toUnitAssign(final Unit aUnit) throws VBException {
        TUnit result = this;
        if (getUnit().equals(aUnit)) return this;
        
        switch(getUnit()) {
            case SEC: {
                switch (aUnit) {
                    case RADperS: {
                        // Period to angular frequency, 2π over the period.
                        setValue(2*Math.PI/getValueDouble());
                        break;
                    }
                    case BPM: {
                        setValue(60.0/getValueDouble());
                        break;
                    }
                    default: result = null; 
                }
                break;
            }
            case HZ: {
                switch (aUnit) {
                    case RADperS: {
                        setValue(2*Math.PI*getValueDouble());
                        break;
                    }
                    default: result = null; 
                }
                break;
            }
            case DEG: {
                switch (aUnit) {
                    case RAD: {
                        setValue(getValueDouble()*(Math.PI/180.0));
                        break;
                    }
                    default: result = null; 
                }
                break;
            }
            case RAD: {
                switch (aUnit) {
                    case DEG: {
                        setValue(getValueDouble()*(180.0/Math.PI));
                        break;
                    }
                    default: result = null; 
                }
                break;
            }
            case RADperS: {
                switch (aUnit) {
                    case SEC: {
                        setValue(2.0*Math.PI/getValueDouble());
                        break;
                    }
                    case BPM: {
                        // Angular frequency to beats per minute: 4π rad/s is 2 cycles per second,
                        // which gives 120.
                        setValue(60.0*getValueDouble()/(2.0*Math.PI));
                        break;
                    }
                    default: result = null; 
                }
                break;
            }
            case BPM: {
                switch (aUnit) {
                    case SEC: {
                        setValue(60.0/getValueDouble());
                        break;
                    }
                    case RADperS: {
                        // Beats per minute to angular frequency: 120 gives 2 per second times 2π,
                        // which is 4π.
                        setValue(getValueDouble()/60.0*(2.0*Math.PI));
                        break;
                    }
                    default: result = null; 
                }
                break;
            }
            default: result = null; 
        }
        // Reached with result null for every unsupported source unit or target unit.
        if (result == null) throw new VBException(getClass().getSimpleName() + ".toUnitAssign(Unit " + aUnit + "): can't convert from " + getUnit());
        
        // The unit changes only after a supported conversion has stored the new value.
        result.setUnit(aUnit);
        result.toString();
        return result;
    }

    /**
     * Opens the unit edit dialog with the default title "Edit " followed by the name when none is
     * given, and returns the dialog's boolean answer.
     */
    public final boolean edit(final String aTitle) {
        return TEditParameterBlockDialog.editUnit(aTitle == null ? "Edit " + getName() : aTitle, this); 
    }
    
    /**
     * Opens the same dialog and passes the parameter-block checker on; no result is returned.
     */
    public final void edit(final String aTitle, IcheckParameterBlock aIChecker) {
        TEditParameterBlockDialog.editUnit(aTitle == null ? "Edit " + getName() : aTitle, this, aIChecker); 
    }
}
