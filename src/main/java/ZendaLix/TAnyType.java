/*
 * Holds one value of any supported kind, with the DataType tag in type telling which backing field
 * is current. INT, LONG, BYTE and CHAR share varLong; FLOAT and DOUBLE share varDouble, which
 * setValue(boolean) and setValue(TDateTime) also fill with a numeric mirror; strings, complex
 * numbers, date-times and vectors each have their own field. Each setValue overload writes its
 * field and sets the tag, and getValueInt and getValueByte are the only getters that check the
 * tag. copy backs both copy constructors and setValue(TAnyType), and the three toString variants
 * switch on the tag to pick the field and its format.
 */
package ZendaLix;

import DorsaVan.TVector;

import java.text.DecimalFormat;

//######################################################
public class TAnyType {
//######################################################

    public static enum DataType {

        NONE("None"),
        BYTE("byte"),
        CHAR("char"),
        BOOLEAN("boolean"),
        INT("int"),
        LONG("long"),
        FLOAT("float"),
        DOUBLE("double"),
        COMPLEX("TComplex"),
        STRING("String"),
        DATETIME("TDateTime"),
        VECTOR("Vector");
        private String typeName = "";

        DataType(String name) {
            typeName = name;
        }

        public String getName() {
            return typeName;
        }

        /**
         * Maps an integer to a constant by its index in Types. A negative number becomes 0 (NONE),
         * and anything past the end wraps modulo the 12 entries, so getType(13) gives 13 % 12 = 1,
         * BYTE.
         */
        public static DataType getType(int enumNumber) {
            if (enumNumber < 0) {
                enumNumber = 0;
            }
            return Types[enumNumber % Types.length];
        }
        /**
         * Kept in declaration order, so index n here matches the constant's ordinal; getType
         * relies on this order and length.
         */
        public static final DataType[] Types = new DataType[]{
            NONE, BYTE, CHAR, BOOLEAN, INT, LONG, FLOAT, DOUBLE, COMPLEX, STRING, DATETIME, VECTOR
        };
    };
    //-------------------------------------------------------------------------------
    protected TVector varVector = null; // be careful, only init later
    private String varString = "";
    private String name = "anonimous";
    protected TAnyType.DataType type = TAnyType.DataType.NONE;
    /**
     * These non-zero starting values are what getValueLong, getValueDouble and getValueComplex
     * return before the matching setter has been called.
     */
    protected long varLong = 19571308;
    protected double varDouble = 1.95713E10;
    protected TComplex varComplex = new TComplex(1957, 130000000);
    protected boolean varBoolean = false;
    protected TDateTime varDateTime = new TDateTime(false);
    public static DecimalFormat decimalFormat = new DecimalFormat("#0.000");
    /**
     * This is the per-number format pattern for TComplex.toString and TComplex.toStringRFI;
     * because the field is public and static, changing it alters that output everywhere at once.
     */
    public static String decimalFormatString = "%.6g";

    //-------------------------------------------------------------------------------
    public TAnyType() {
    }

    /**
     * Each value constructor delegates to the matching setValue, so the tag and field end up
     * exactly as a later setter would leave them; the unnamed forms keep the default name.
     */
    public TAnyType(int value) {
        setValue(value);
    }

    public TAnyType(String name, int value) {
        this.name = name;
        setValue(value);
    }

    public TAnyType(long value) {
        setValue(value);
    }

    public TAnyType(String name, long value) {
        this.name = name;
        setValue(value);
    }

    public TAnyType(float value) {
        setValue(value);
    }

    public TAnyType(String name, float value) {
        this.name = name;
        setValue(value);
    }

    public TAnyType(double value) {
        setValue(value);
    }

    public TAnyType(String name, double value) {
        this.name = name;
        setValue(value);
    }

    public TAnyType(String value) {
        setValue(value);
    }

    public TAnyType(String name, String value) {
        this.name = name;
        setValue(value);
    }

    public TAnyType(byte value) {
        setValue(value);
    }

    public TAnyType(String name, byte value) {
        this.name = name;
        setValue(value);
    }

    public TAnyType(char value) {
        setValue(value);
    }

    public TAnyType(String name, char value) {
        this.name = name;
        setValue(value);
    }

    public TAnyType(boolean value) {
        setValue(value);
    }

    public TAnyType(String name, boolean value) {
        this.name = name;
        setValue(value);
    }

    public TAnyType(TComplex value) {
        setValue(value);
    }

    public TAnyType(String name, TComplex value) {
        this.name = name;
        setValue(value);
    }

    public TAnyType(TDateTime value) {
        setValue(value);
    }

    public TAnyType(String name, TDateTime value) {
        this.name = name;
        setValue(value);
    }

    public TAnyType(TAnyType anytype) {
        setValue(anytype);
    }

    //-------------
    public TAnyType(String name, TAnyType anytype) {
        // The name is assigned after setValue because copy also copies the source's name, and the
        // other order would overwrite the given one.
        setValue(anytype);
        this.name = name;
    }

    //-----------
    public TAnyType(TVector vector) {
        setValue(vector);
    }

    //----------
    public TVector setValue(TVector value) {
        // The first call builds a new TVector from value; later calls clear and refill the same
        // instance, so a vector obtained earlier from getValueVector sees the new contents. The
        // returned vector is this object's own, not value.
        if (varVector == null) {
            varVector = new TVector(value);
        } else {
            varVector.clear();
            varVector.addAll(value);
        }

        this.type = TAnyType.DataType.VECTOR;
        return varVector;
    }

    public TVector getValueVector() {
        return (varVector);
    }

    //----------
    public void setType(TAnyType.DataType type) {
        // Only the tag changes and the backing fields keep what they held. For VECTOR an empty
        // vector is created if none exists, so that toString, which calls varVector.toString() in
        // that case, has an object to print.
        this.type = type;
        switch (type) {
            case VECTOR:
                if (varVector == null) {
                    varVector = new TVector(1);
                }
                break;
            default:
                break;
        }
    }

    //-----------
    public TAnyType setValue(int value) {
        // The int is widened into varLong; getValueInt narrows it back, and getValueLong reads it
        // without any tag check.
        this.type = DataType.INT;
        varLong = value;
        return this;
    }

    public int getValueInt() {
        if (this.getType() != DataType.INT) {
            // On a tag mismatch VBException.stopHere receives a message such as "this.type=long is
            // not int"; if that call returns, the low 32 bits of varLong are still returned.
            VBException.stopHere("this.type=" + type.getName() + " is not " + TAnyType.DataType.INT.getName(), true);
        }
        return (int) varLong;
    }
    //----------

    public TAnyType setValue(long value) {
        this.type = DataType.LONG;
        varLong = value;
        return this;
    }

    public long getValueLong() {
        return (varLong);
    }
    //----------

    public TAnyType setValue(float value) {
        this.type = DataType.FLOAT;
        varDouble = value;
        return this;
    }

    /**
     * Reads varDouble narrowed to float with no tag check, so after setValue(true) it gives 1.0f.
     */
    public float getValueFloat() {
        return (float) varDouble;
    }
    //----------

    public TAnyType setValue(double value) {
        // While the tag is DATETIME, a double is taken as a new date-time: the tag stays DATETIME
        // and varDateTime is updated along with the mirror in varDouble. Any other tag switches to
        // DOUBLE.
        switch (this.getType()) {
            case DATETIME:
                this.varDateTime.setValue(value);
                this.varDouble = value;
                break;
            default:
                this.type = DataType.DOUBLE;
                this.varDouble = value;
                break;
        }
        return this;
    }

    public double getValueDouble() {
        return this.varDouble;
    }
    //----------

    public TComplex getValueComplex() {
        return varComplex;
    }

    public void setValue(TComplex value) {
        this.type = DataType.COMPLEX;
        // The field now refers to the caller's object itself, so later changes through either
        // reference, including copy() into this object, are seen by both.
        this.varComplex = value;
    }
    //----------

    public TAnyType setValue(String value) {
        this.type = DataType.STRING;
        varString = value;
        return this;
    }

    public String getValueString() {
        return (varString);
    }
    //----------

    public TAnyType setValue(byte value) {
        this.type = DataType.BYTE;
        varLong = value;
        return this;
    }

    public byte getValueByte() {
        if (this.getType() != DataType.BYTE) {
            VBException.stopHere("this.type=" + type.getName() + " is not " + TAnyType.DataType.BYTE.getName(), true);
        }
        // Narrowed through int to byte, so a stored 200 left under a BYTE tag by setType would
        // read back as 200 - 256 = -56.
        return (byte) (int) varLong;
    }
    //-----------

    public void setValue(char value) {
        this.type = DataType.CHAR;
        // The char is kept as its numeric code in varLong, and the toString variants cast it back
        // for display.
        varLong = value;
    }
    //-----------

    public void setValue(boolean value) {
        this.type = DataType.BOOLEAN;
        varBoolean = value;
        // varDouble is mirrored as 1 or 0 so numeric getters such as getValueDouble give a number
        // for a boolean.
        if (value) {
            varDouble = 1;
        } else {
            varDouble = 0;
        }
    }

    public boolean getValueBoolean() {
        return varBoolean;
    }

    //-----------
    public TDateTime getValueDateTime() {
        return (varDateTime);
    }

    public TAnyType setValue(TDateTime value) {
        this.type = DataType.DATETIME;
        // The date-time is copied into this object's own varDateTime rather than referenced, and
        // its numeric form is mirrored into varDouble.
        varDateTime.copy(value);
        varDouble = value.getDouble();
        return this;
    }
    //-----------

    public void setValue(TAnyType value) {
        copy(value);
    }
    //---------

    public boolean hasName(String name1) {
        // The reference test covers two nulls and otherwise equals decides, so hasName(null) is
        // true only when name is null.
        return (name1 == name || (name1 != null && name1.equals(name)));
    }

    //----------
    public String getName() {
        return this.name;
    }

    public void setName(String name2) {
        this.name = name2;
    }
    //----------

    // getType
    public DataType getType() {
        return this.type;
    }

    //----------
    public String getTypeName() {
        return this.type.getName();
    }

    //----------
    @Override
    public String toString() {
        // DOUBLE uses TUnit.decimalFormatString. BYTE shows the signed value plus its unsigned
        // hex, so a stored -1 prints "-1 {00FFh}". VECTOR needs varVector to be non-null, which
        // setValue(TVector) and setType(VECTOR) provide.
        String strRet = name + " = ";
        switch (this.type) {
            case INT:
                strRet += getValueInt();
                break;
            case LONG:
                strRet += getValueLong();
                break;
            case FLOAT:
                strRet += ((float) varDouble);
                break;
            case DOUBLE:
                strRet += String.format(TUnit.decimalFormatString, varDouble);
                break;
            case STRING:
                strRet += ("'" + varString + "'");
                break;
            case BYTE:
                strRet += ((byte) (int) varLong) + String.format(" {%04Xh}", (byte) varLong);
                break;
            case CHAR:
                strRet += ("'" + (char) (int) varLong + "'");
                break;
            case BOOLEAN:
                strRet += varBoolean;
                break;
            case DATETIME:
                strRet += varDateTime.toString();
                break;
            case VECTOR:
                strRet += varVector.toString();
                break;
            case COMPLEX:
                strRet += varComplex.toString();
                break;
            case NONE:
            default:
                strRet += "None";
                break;
        }
        return strRet;
    }

    //----------
    public String toStringAlternative() {
        // This matches toString except in two cases. VECTOR is joined by string concatenation,
        // which prints "null" when no vector exists, and COMPLEX uses the polar form from
        // TComplex.toStringAlternative.
        String strRet = name + " = ";
        switch (this.type) {
            case INT:
                strRet += getValueInt();
                break;
            case LONG:
                strRet += getValueLong();
                break;
            case FLOAT:
                strRet += ((float) varDouble);
                break;
            case DOUBLE:
                strRet += String.format(TUnit.decimalFormatString, varDouble);
                break;
            case STRING:
                strRet += ("'" + varString + "'");
                break;
            case BYTE:
                strRet += ((byte) (int) varLong) + String.format(" {%04Xh}", (byte) varLong);
                break;
            case CHAR:
                strRet += ("'" + (char) (int) varLong + "'");
                break;
            case BOOLEAN:
                strRet += varBoolean;
                break;
            case DATETIME:
                strRet += varDateTime.toString();
                break;
            case VECTOR:
                strRet += varVector;
                break;
            case COMPLEX:
                strRet += varComplex.toStringAlternative();
                break;
            case NONE:
            default:
                strRet += "None";
                break;
        }
        return strRet;
    }

    //------------------
    public String toStringShort() {
        return "'" + name + "'" + "=" + toStringShortValue();
    }

    //---------
    public String toStringShortValue() {
        // FLOAT and DOUBLE share "%5g", which gives six significant digits in a field at least
        // five wide, so 2.5 prints "2.50000". COMPLEX uses the compact Cartesian form.
        String strRet = "";
        switch (this.type) {
            case INT:
                strRet += (int) varLong;
                break;
            case LONG:
                strRet += varLong;
                break;
            case FLOAT:
            case DOUBLE:
                strRet += String.format("%5g", varDouble);
                break;
            case STRING:
                strRet += ("'" + varString + "'");
                break;
            case BYTE:
                strRet += ((byte) (int) varLong) + String.format(" {%04Xh}", (byte) varLong);
                break;
            case CHAR:
                strRet += ("'" + (char) (int) varLong + "'");
                break;
            case BOOLEAN:
                strRet += varBoolean;
                break;
            case DATETIME:
                strRet += varDateTime.toString();
                break;
            case VECTOR:
                strRet += varVector;
                break;
            case COMPLEX:
                strRet += varComplex.toStringShortValue();
                break;
            case NONE:
            default:
                strRet += "None";
                break;
        }
        return strRet;
    }

    //---------------------------------------------------------
    public void copy(TAnyType src) {
        // Copies everything, including the name. The complex number and date-time are copied into
        // this object's existing instances, so references handed out earlier stay attached to this
        // object.
        this.varString = new String(src.varString);
        // simple stuff
        this.name = src.name;
        this.type = src.type;
        this.varLong = src.varLong;
        this.varDouble = src.varDouble;
        this.varBoolean = src.varBoolean;
        this.varComplex.copy(src.varComplex);
        this.varDateTime.copy(src.varDateTime);

        // The vector is refilled in place when one exists, as in setValue(TVector), and set to
        // null when the source has none.
        if (src.varVector != null) {
            if (this.varVector == null) {
                this.varVector = new TVector(src.varVector);
            } else {
                this.varVector.clear();
                this.varVector.addAll(src.varVector);
            }
        } else {
            this.varVector = null;
        }
    }
    //------
}
