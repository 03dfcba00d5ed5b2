/*
 * Holds a one-dimensional sequence of samples of one data type (INT, LONG, BYTE, DOUBLE, FLOAT,
 * COMPLEX, DATETIME or VECTOR), with the type, name and unit inherited from TUnit and one backing
 * array per type. The logical length is kept apart from the array capacity: setLength only
 * reallocates when growing past capacity, so loops run to getLength() and reach the data through
 * typed pointer accessors that report a type mismatch. On top of this storage sit copy and
 * type-conversion methods, element-wise arithmetic, and running averages that take and return a
 * count of earlier accumulations. There are also correlation routines, moment statistics, extremum
 * searches and plotting helpers that wrap the data in TAnyData. Type combinations without a case
 * are reported through VBException.stopHere.
 */
package ZendaLix;

import Velvalor.TBearingDirection;

import ZendaLix.System.TSystem;
import ZendaLix.vizu.TPlotPanel;
import ZendaLix.vizu.VBGraphics;

import DorsaVan.TVector;
import DorsaVan.DorsaVan_2;

import javax.swing.JFrame;

/**
 * TUnit or an array (collection) of TUnits (of the same type) in 1 dimension.
 */

public class TBuffer extends TUnit
{
    /**
     * Logical number of elements. It can be smaller than the backing array, whose length getSize()
     * reports; slots between the two keep whatever values they held. Every array is still null
     * when an instance is built, so getSize() is 0 until setLength first allocates.
     */
    protected int length=4;
    /**
     * One backing array per data type; the code reads the array that matches getType(), normally
     * through the pointer accessors below. dBuffer is protected and the others private, so
     * subclasses can reach the DOUBLE storage directly.
     */
    protected double dBuffer[] = null;
    private float fBuffer[] = null;
    private TComplex cBuffer[] = null;
    private TDateTime [] dtBuffer = null;
    private int iBuffer[] = null;
    private long lBuffer[] = null;
    private byte bBuffer[] = null;
    private TVector [] vBuffer = null;

    public int getLength() { return length; }
    /**
     * Grows capacity only when newLength exceeds getSize(): a new array of exactly newLength is
     * allocated and the old capacity's worth of elements is copied into its front. Shrinking, or
     * growing within capacity, only changes length and keeps the array and its values. Example: a
     * DOUBLE buffer with capacity 4 set to 10 gets a 10-slot array with the 4 old values in front;
     * setting it back to 3 keeps the 10-slot array and only lowers length.
     */
    public void setLength(int newLength)
    {
        // Fixed at true, so each primitive branch below copies the old contents into the new
        // array.
        boolean copy_previous = true;
        try
        {
        if(newLength>getSize()) 
        {
            switch(getType())
            {
                case INT:
                {
                    int[] newBuffer = new int[newLength];
                    if(iBuffer!=null && copy_previous)
                    {
                        // getSize() still reports the old array's length here, because the field
                        // is replaced only after the copy, so exactly the old array is copied.
                        System.arraycopy(iBuffer,0,newBuffer,0,getSize());
                    }
                    iBuffer = newBuffer;
                    break;
                }
                case LONG:
                {
                    long[] newBuffer = new long[newLength];
                    if(lBuffer!=null && copy_previous)
                    {
                        System.arraycopy(lBuffer,0,newBuffer,0,getSize());
                    }
                    lBuffer = newBuffer;
                    break;
                }
                case BYTE:
                {
                    byte[] newBuffer = new byte[newLength];
                    if(bBuffer!=null && copy_previous)
                    {
                        System.arraycopy(bBuffer,0,newBuffer,0,getSize());
                    }
                    bBuffer = newBuffer;
                    break;
                }
                case DOUBLE:
                {
                    double[] newBuffer = new double[newLength];
                    if(dBuffer!=null && copy_previous)
                    {
                        System.arraycopy(dBuffer,0,newBuffer,0,getSize());
                    }
                    dBuffer = newBuffer;
                    break;
                }
                case FLOAT:
                {
                    float[] newBuffer = new float[newLength];
                    if(fBuffer!=null && copy_previous)
                    {
                        System.arraycopy(fBuffer,0,newBuffer,0,getSize());
                    }
                    fBuffer = newBuffer;
                    break;
                }
                case COMPLEX:
                {
                    TComplex[] newBuffer = new TComplex[newLength];
                    if(cBuffer!=null)
                    {
                        System.arraycopy(cBuffer,0,newBuffer,0,getSize());
                    }
                    // Slots past the old capacity get a fresh TComplex, so every slot up to the
                    // array's end holds an object. Later code relies on this when it assigns into
                    // elements with operatorAssign instead of replacing them; DATETIME and VECTOR
                    // below follow the same pattern.
                    for(int i=getSize(); i<newBuffer.length; i++) newBuffer[i] = new TComplex();
                    cBuffer = newBuffer;
                    break;
                }
                case DATETIME:
                {
                    TDateTime[] newBuffer = new TDateTime[newLength];
                    if(dtBuffer!=null)
                    {
                        System.arraycopy(dtBuffer,0,newBuffer,0,getSize());
                    }
                    for(int i=getSize(); i<newBuffer.length; i++) newBuffer[i] = new TDateTime();
                    dtBuffer = newBuffer;
                    break;
                }
                 case VECTOR:
                 {
                     TVector[] newBuffer = new TVector[newLength];
                     if(vBuffer!=null)
                     {
                         System.arraycopy(vBuffer,0,newBuffer,0,getSize());
                     }
                     for(int i=getSize(); i<newBuffer.length; i++) newBuffer[i] = new TVector();
                     vBuffer = newBuffer;
                     break;
                 }
                 default:
                 {
                    VBException.stopHere( getClass().getName()+".setLength():\n\t unimplemented for type '"+getTypeName()
                                        +"'\n instance: {"+toString()+"}", true);
                 }
            }
        }
        }
        catch(OutOfMemoryError omme)
        {
            // An allocation too large for the heap is caught and reported with the heap bytes in
            // use, the total heap and the requested element count and type.
            omme.printStackTrace();
            VBException.stopHere(getClass().getName()+": Out of memory:\n"+omme.getMessage()
                    +"\nused: "+
                    (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())+
                    " of totalMemory "+Runtime.getRuntime().totalMemory()+
                    "\nrequested "+newLength+" of "+getType()+" '"+getTypeName()+"'", true);
        }
        length = newLength;
    }

    /**
     * Only a String; it holds the loop pattern used throughout this class, with the length read
     * once into N before the loop.
     */
    static public final String fastCycle = "for (int i = 0, N = getLength(); i < N; i++) {}";

    /**
     * Drops the first nReduce elements by sliding the rest to the front, then shortens length, all
     * while holding this buffer's monitor. Returns false only for nReduce below 1, which leaves
     * the buffer untouched; any nReduce of at least the length empties it. Example: length 10 and
     * nReduce 3 move elements 3..9 to 0..6 and set length 7.
     */
    public boolean reduceLength(int nReduce)
    {
        boolean hasBeenReduced = true;
        synchronized(this)
        {
            int buffLen = getLength();
            if(nReduce<1)
            {
                hasBeenReduced = false;
            }
            else if(nReduce >= buffLen)
            {
                setLength(0);
            }
            else
            {
                int newBuffLen = buffLen - nReduce;
                Object ptrToData = null;
                switch(this.getType())
                {
                    case INT:
                        ptrToData = iPointer();
                        break;
                    case BYTE:
                        ptrToData = bPointer();
                        break;
                    case DOUBLE:
                        ptrToData = dPointer();
                        break;
                    case COMPLEX:
                        ptrToData = cPointer();
                        break;
                    case DATETIME:
                        ptrToData = dtPointer();
                        break;
                    default:
                        VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
                        break;
                }
                // System.arraycopy treats overlapping source and destination ranges of one array
                // as if copied through a temporary array, so the forward shift within the same
                // array gives the intended order.
                System.arraycopy(ptrToData, nReduce, ptrToData, 0, newBuffLen);
                setLength(newBuffLen);
            }
        }
        return hasBeenReduced;
    }
    //////////////////////////////////////////
    public int getSize()
    {
        // Capacity of the array for the current type, not the logical length; 0 while that array
        // is still null.
        int size = 0;
        switch(getType())
        {
            case INT:
                if(iBuffer!=null) size = iBuffer.length;
                break;
            case LONG:
                if(lBuffer!=null) size = lBuffer.length;
                break;
            case BYTE:
                if(bBuffer!=null) size = bBuffer.length;
                break;
            case DOUBLE:
                if(dBuffer!=null) size = dBuffer.length;
                break;
            case FLOAT:
                if(fBuffer!=null) size = fBuffer.length;
                break;
            case COMPLEX:
                if(cBuffer!=null) size = cBuffer.length;
                break;
            case DATETIME:
                if(dtBuffer!=null) size = dtBuffer.length;
                break;
            case VECTOR:
                if(vBuffer!=null) size = vBuffer.length;
                break;
            default:
                VBException.stopHere( getClass().getName()+".getSize():\n\t unimplemented for type '"+getTypeName()
                                        +"'\n instance: {"+super.toString()+"}", true);
        }
        return size;
    }
    /**
     * Raises capacity to newSize without changing the logical length: setLength(newSize) allocates
     * and copies, then setLength(bufLen) lowers the length again, which never reallocates.
     * Example: length 5 and capacity 8 with newSize 20 give capacity 20 and length 5. A newSize
     * not above the current capacity does nothing.
     */
    public void setSize(int newSize)
    {
        if(newSize>getSize())
        {
            int bufLen = getLength();
            setLength(newSize);
            setLength(bufLen);
        }
    }

////////////////////////////////////////////////
    @Override
    public void setType(DataType newType)
    {
        // Changing type discards the values: the old type's array is dropped, the type switches,
        // and the new type's array is sized first to the old logical length and then to the old
        // capacity, with no conversion. Setting the type it already has does nothing.
        if(getType() != newType)
        {
            // Capacity and length are read before super.setType, since getSize() afterwards would
            // look at the new type's array.
            int nBufferElements = getSize();
            int desiredLength = getLength();
            switch(getType())
            {
                case INT:
                    iBuffer = null;
                    break;
                case DOUBLE:
                    dBuffer = null;
                    break;
                case COMPLEX:
                    cBuffer = null;
                    break;
                case DATETIME:
                    dtBuffer = null;
                    break;
                default:
                    VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
                    break;
            }
            // The type has to change before setLength so that its switch picks the new type's
            // array.
            super.setType(newType);
            setLength(desiredLength);
            setSize(nBufferElements);
        }
    }

    /**
     * Like setType, but converts the values: DOUBLE to INT by Math.round, INT to DOUBLE directly,
     * COMPLEX to DOUBLE by modulus, and INT or DOUBLE to COMPLEX with a zero imaginary part.
     * Example: DOUBLE [1.4, 2.6] becomes INT [1, 3], and COMPLEX (3, 4) becomes DOUBLE 5. Other
     * pairs reach stopHere only after the storage has already switched to the new type.
     */
    public void setTypeKeepData(DataType newType)
    {
        if(getType() != newType)
        {
            DataType oldType = getType();
            int nBufferElements = getSize();
            int desiredLength = getLength();
            // These locals keep the old arrays reachable after the fields are cleared below, so
            // the conversion loops can still read them.
            double[] oldDoubleBuffer=null;
            int[] oldIntBuffer=null;
            TComplex[] oldComplexBuffer=null;
            switch(getType())
            {
                case INT:
                    oldIntBuffer = iBuffer;
                    iBuffer = null;
                    break;
                case DOUBLE:
                    oldDoubleBuffer = dBuffer;
                    dBuffer = null;
                    break;
                case COMPLEX:
                    oldComplexBuffer = cBuffer;
                    cBuffer = null;
                    break;
                case DATETIME:
                    dtBuffer = null;
                    break;
                default:
                    VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
                    break;
            }
            super.setType(newType);
            setLength(desiredLength);
            setSize(nBufferElements);
            switch(getType())
            {
                case INT:
                    switch(oldType)
                    {
                        case DOUBLE:
                            // Loops run to the old logical length; the old array is at least that
                            // long, and the new one was sized to it by setLength above.
                            for(int i=0; i<desiredLength; i++) iPointer()[i] = (int)Math.round(oldDoubleBuffer[i]);
                            break;
                        default:
                            VBException.stopHere("\n\tUnimplemented for type "+oldType, true);
                            break;
                    }
                    break;
                case DOUBLE:
                    switch(oldType)
                    {
                        case INT:
                            for(int i=0; i<desiredLength; i++) dPointer()[i] = oldIntBuffer[i];
                            break;
                        case COMPLEX:
                            for(int i=0; i<desiredLength; i++) dPointer()[i] = oldComplexBuffer[i].abs();
                            break;
                        default:
                            VBException.stopHere("\n\tUnimplemented for type "+oldType, true);
                            break;
                    }
                    break;
                case COMPLEX:
                    switch(oldType)
                    {
                        case INT:
                            for(int i=0; i<desiredLength; i++) cPointer()[i].operatorAssign(oldIntBuffer[i], 0.0);
                            break;
                        case DOUBLE:
                            for(int i=0; i<desiredLength; i++) cPointer()[i].operatorAssign(oldDoubleBuffer[i], 0.0);
                            break;
                        default:
                            VBException.stopHere("\n\tUnimplemented for type "+oldType, true);
                            break;
                    }
                    break;
                default:
                    VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
                    break;
            }
        }
    }

/////////////////////////////////////////////////////////////
    public TBuffer(TUnit buff, int len)
    {
        // Type, name and unit come from buff. Field initializers run after super(...) returns, so
        // every array here is null and setLength allocates a fresh one of len elements rather than
        // sharing anything with buff.
        super(buff);
        setLength(len);
    }
    public TBuffer(String name, DataType type, Unit unit, int len)
    {
        // The type is set before setLength so that the array of that type is the one allocated.
        setType(type);
        setUnit(unit);
        if(name!=null) setName(name);
        setLength(len);
    }

    public TBuffer(DataType type, Unit unit, int len)
    {
        this(null, type, unit, len);
    }

    public TBuffer(TBuffer buff)
    {
        // super receives a TUnit copy of buff, then copyFrom copies the length, name and elements.
        // COMPLEX, DATETIME and VECTOR values are written into this buffer's own objects, so the
        // copy shares no element objects with buff.
        super(new TUnit(buff));
        copyFrom( buff );
    }

    /**
     * A copy of the values of a {@link TVector}.
     * @param vect - a vector
     */
    public TBuffer(TVector vect, Unit unit)
    {
        // copyFrom(TVector) writes through dPointer(), so the type set from the double value here
        // has to be DOUBLE.
        super("TBuffer from TVector", 1.0, unit);
        copyFrom( vect );
    }
/////////////////////////////////////////////////

    public int[] iPointer()
    {
        // Returns the backing array itself, not a copy, and its length is the capacity, which can
        // exceed getLength(). A reference kept across a setLength that grows the buffer still
        // points at the old array. The same holds for every accessor below; a type mismatch is
        // reported with the instance text.
        if(getType()!=DataType.INT)
        {
            VBException.stopHere( getClass().getName()+".iPointer():\n\t bad pointer request for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return iBuffer;
    }
    public long[] lPointer()
    {
        if(getType()!=DataType.LONG)
        {
            VBException.stopHere( getClass().getName()+".lPointer():\n\t bad pointer request for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return lBuffer;
    }
    public byte[] bPointer()
    {
        if(getType()!=DataType.BYTE)
        {
            VBException.stopHere( getClass().getName()+".bPointer():\n\t bad pointer request for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return bBuffer;
    }
    public float[] fPointer()
    {
        if(getType()!=DataType.FLOAT)
        {
            VBException.stopHere( getClass().getName()+".dPointer():\n\t bad pointer request for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return fBuffer;
    }
    public double[] dPointer()
    {
        if(getType()!=DataType.DOUBLE)
        {
            VBException.stopHere( getClass().getName()+".dPointer():\n\t bad pointer request for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return dBuffer;
    }
    public TComplex[] cPointer()
    {
        if(getType()!=DataType.COMPLEX)
        {
            VBException.stopHere( getClass().getName()+".cPointer():\n\t bad pointer request for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return cBuffer;
    }
    public TDateTime[] dtPointer()
    {
        if(getType()!=DataType.DATETIME)
        {
            VBException.stopHere( getClass().getName()+".dtPointer():\n\t bad pointer request for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return dtBuffer;
    }
    public TVector[] vPointer()
    {
        if(getType()!=DataType.VECTOR)
        {
            VBException.stopHere( getClass().getName()+".vPointer():\n\t bad pointer request for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return vBuffer;
    }
/////////////////////////////////////////////////
    public double[] toArray(double[] array)
    {
        double pArray[];
        if(getType()!=DataType.DOUBLE)
        {
            VBException.stopHere( getClass().getName()+".toArray():\n\t"+
                                  " bad pointer request for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        // The caller's array is reused only when its length equals getLength() exactly; any other
        // length is replaced by a new array, so callers must use the return value. Example: a
        // 10-slot array passed for a length-8 buffer yields a new 8-slot array.
        if(array==null || array.length!=getLength())
        {
            pArray = new double[getLength()];
        }
        else
        {
            pArray = array;
        }
        System.arraycopy(dPointer(), 0, pArray, 0, getLength());
        return pArray;
    }
    public TComplex[] toArray(TComplex[] array)
    {
        TComplex pArray[];
        if(getType()!=DataType.COMPLEX)
        {
            VBException.stopHere( getClass().getName()+".toArray():\n\t"+
                                  " bad pointer request for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        if(array==null || array.length!=getLength())
        {
            pArray = new TComplex[getLength()];
            // A new array gets independent TComplex copies; a reused array has each existing
            // element overwritten in place, so all its elements must be non-null.
            for(int i=0; i<pArray.length; i++) pArray[i] = new TComplex(cPointer()[i]);
        }
        else
        {
            pArray = array;
            for(int i=0; i<pArray.length; i++) pArray[i].operatorAssign(cPointer()[i]);
        }
        return pArray;
    }

//////////////////////////////////

    public void copyFrom(TVector vector)
    {

        // The length follows the vector size, and each element is converted with doubleValue(), so
        // this buffer must be DOUBLE.
        setLength(vector.size());
        for(int i=0; i<vector.size(); i++)
        {
            dPointer()[i] = vector.get(i).doubleValue();
        }
    }

    public void copyFrom(TBuffer buff)
    {
        // Types must match exactly, and LONG and FLOAT have no case below. Primitive data is
        // block-copied, while COMPLEX, DATETIME and VECTOR values are written into the objects
        // already in this buffer's slots, which setLength creates when it grows the array.
        if(buff.getType() != getType())
        {
            VBException.stopHere( getClass().getName()+".copyFrom():\n\t"+
                                  " bad data type: " + buff.getTypeName()+" != "+getTypeName()
                                    +"\n instance: {"+toString()+"}", true);
        }
        setLength(buff.getLength());
        setName(buff.getName());
        switch(getType())
        {
            case INT:
                System.arraycopy(buff.iPointer(), 0, iPointer(), 0, buff.getLength());
                break;
            case BYTE:
                System.arraycopy(buff.bPointer(), 0, bPointer(), 0, buff.getLength());
                break;
            case DOUBLE:
                System.arraycopy(buff.dPointer(), 0, dPointer(), 0, buff.getLength());
                break;
            case COMPLEX:
                for(int i=0; i<getLength(); i++) cPointer()[i].operatorAssign(buff.cPointer()[i]);
                break;
            case DATETIME:
                for(int i=0; i<getLength(); i++) dtPointer()[i].setValue(buff.dtPointer()[i]);
                break;
            case VECTOR:
                for(int i=0; i<getLength(); i++)
                {
                    // Each target vector is emptied and refilled from the matching source vector,
                    // so the vector objects stay distinct while their entries are the ones addAll
                    // passes in.
                    vPointer() [i].clear();
                    vPointer() [i].addAll( buff.vPointer() [i] );
                }
                break;
            default:
                VBException.stopHere( getClass().getName()+".copyFrom():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
    }
    /**
     * Copies the window of nPts elements starting at buffSrcStart to the front of this buffer and
     * sets length nPts. Example: buffSrcStart 2 and nPts 3 take source elements 2, 3 and 4. The
     * source array must hold buffSrcStart + nPts elements; BYTE, DATETIME, LONG and FLOAT have no
     * case.
     */
    public void copyFrom(TBuffer buff, int buffSrcStart, int nPts)
    {
        if(buff.getType() != getType())
        {
            VBException.stopHere( getClass().getName()+".copyFrom():\n\t"+
                                  " bad data type: " + buff.getTypeName()+" != "+getTypeName()
                                    +"\n instance: {"+toString()+"}", true);
        }
        setLength(nPts);
        setName(buff.getName());
        switch(getType())
        {
            case INT:
                System.arraycopy(buff.iPointer(), buffSrcStart, iPointer(), 0, nPts);
                break;
            case DOUBLE:
                System.arraycopy(buff.dPointer(), buffSrcStart, dPointer(), 0, nPts);
                break;
            case COMPLEX:
                for(int i=0; i<getLength(); i++) cPointer()[i].operatorAssign(buff.cPointer()[i+buffSrcStart]);
                break;
            case VECTOR:
                for(int i=0; i<getLength(); i++)
                {
                    vPointer() [i].clear();
                    vPointer() [i].addAll( buff.vPointer() [i+buffSrcStart] );
                }
                break;
            default:
                VBException.stopHere( getClass().getName()+".copyFrom():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
    }

    /**
    * @param buff source buffer
     * @param indBuff source index buffer ;<br>
     *               size(this) = size(indBuff)
     */
    public void copyFrom(TBuffer buff, TBuffer indBuff)
    {
        // Gather copy: element i becomes buff[indBuff[i]], so the result length is the index
        // count. Example: indices [4, 0, 2] give [buff4, buff0, buff2]. Only a COMPLEX target with
        // a COMPLEX source is handled, and every index must lie inside buff's array.
        if(indBuff.getType()!=DataType.INT) VBException.stopHere("Invalid type of indBuff: "+indBuff.getType(), true);
        this.setLength(indBuff.getLength());
        switch(getType())
        {
            case COMPLEX:
            {
                switch(buff.getType())
                {
                    case COMPLEX:
                    {
                        for(int i=0; i<indBuff.getLength(); i++)
                        {
                            this.cPointer() [i].operatorAssign( buff.cPointer() [ indBuff.iPointer()[i] ] );
                        }
                        break;
                    }
                    default:
                        VBException.stopHere("Unimplemented for target type "+"'"+this.getType()+"'"+
                                             " and source type "+"'"+buff.getType()+"'", true);
                }
                break;
            }
            default:
            VBException.stopHere("Unimplemented for target type "+"'"+this.getType()+"'"+
                                 " and source type "+"'"+buff.getType()+"'", true);
        }
    }
    /**
     * @param buff source buffer
     * @param buffPos target start position in bufer
     * @param indBuff source index buffer ;<br>
     *               size(this) = size(indBuff)
     */
    public void copyFrom(TBuffer buff, int buffPos, TBuffer indBuff)
    {
        // The same gather, but written from target position buffPos onward: this[buffPos + i] =
        // buff[indBuff[i]]. Length is still set to the index count, so the array must already have
        // room for buffPos plus that count. Example: buffPos 2 and indices [5, 1] write this[2] =
        // buff[5] and this[3] = buff[1].
        if(indBuff.getType()!=DataType.INT) VBException.stopHere("Invalid type of indBuff: "+indBuff.getType(), true);
        this.setLength(indBuff.getLength());
        switch(getType())
        {
            case COMPLEX:
            {
                switch(buff.getType())
                {
                    case COMPLEX:
                    {
                        for(int i=0, j=buffPos; i<indBuff.getLength(); i++, j++)
                        {
                            this.cPointer() [j].operatorAssign( buff.cPointer() [ indBuff.iPointer()[i] ] );
                        }
                        break;
                    }
                    default:
                        VBException.stopHere("Unimplemented for target type "+"'"+this.getType()+"'"+
                                             " and source type "+"'"+buff.getType()+"'", true);
                }
                break;
            }
            default:
            VBException.stopHere("Unimplemented for target type "+"'"+this.getType()+"'"+
                                 " and source type "+"'"+buff.getType()+"'", true);
        }
    }
    /**
     *
     * @param buff source buffer - int, double or complex type
     */
    public void copyReal(TBuffer buff)
    {
        // Lengths must already match, so the setLength below leaves the length as it is. Values
        // are converted per source and target type: INT targets round with Math.round, and COMPLEX
        // targets get only their real part written and keep their imaginary parts. Example: DOUBLE
        // 2.5 gives 3 in an INT target and turns a COMPLEX (x, 7) into (2.5, 7).
        if(buff.getLength() != getLength())
        {
            VBException.stopHere( getClass().getName()+".copyReal():\n\t"+
                                  " bad data length: " + buff.getLength()+" != "+getTypeName()
                                    +"\n instance: {"+toString()+"}", true);
        }
        setLength( buff.getLength() );
        switch(buff.getType())
        {
            case INT:
            {
                switch(this.getType())
                {
                    case INT:
                        for(int i=0; i<this.getLength(); i++) { iPointer() [i] = buff.iPointer()[i]; }
                        break;
                    case DOUBLE:
                        for(int i=0; i<this.getLength(); i++) { dPointer() [i] = buff.iPointer()[i]; }
                        break;
                    case COMPLEX:
                        for(int i=0; i<this.getLength(); i++) { cPointer() [i].real = buff.iPointer()[i]; }
                        break;
                    default:
                        VBException.stopHere( getClass().getName()+".copyReal():\n\t unimplemented for type '"+getTypeName()
                                            +"'\n instance: {"+toString()+"}", true);
                }
                    break;
            }
            case DOUBLE:
            {
                switch(this.getType())
                {
                    case INT:
                        for(int i=0; i<this.getLength(); i++) { iPointer() [i] = (int)Math.round(buff.dPointer()[i]); }
                        break;
                    case DOUBLE:
                        for(int i=0; i<this.getLength(); i++) { dPointer() [i] = buff.dPointer()[i]; }
                        break;
                    case COMPLEX:
                        for(int i=0; i<this.getLength(); i++) { cPointer() [i].real = buff.dPointer()[i]; }
                        break;
                    default:
                        VBException.stopHere( getClass().getName()+".copyReal():\n\t unimplemented for type '"+getTypeName()
                                            +"'\n instance: {"+toString()+"}", true);
                }
                    break;
            }
            case COMPLEX:
            {
                switch(this.getType())
                {
                    case INT:
                        for(int i=0; i<this.getLength(); i++) { iPointer() [i] = (int)Math.round(buff.cPointer()[i].real); }
                        break;
                    case DOUBLE:
                        for(int i=0; i<this.getLength(); i++) { dPointer() [i] = buff.cPointer()[i].real; }
                        break;
                    default:
                        VBException.stopHere( getClass().getName()+".copyReal():\n\t unimplemented for type '"+getTypeName()
                                            +"'\n instance: {"+toString()+"}", true);
                }
                    break;
            }
            default:
                VBException.stopHere( getClass().getName()+".copyReal():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
    }
    /**
     *
     * @param buff source buffer - int or double type
     */
    public void copyImag(TBuffer buff)
    {
        if(buff.getLength() != getLength())
        {
            VBException.stopHere( getClass().getName()+".copyImag():\n\t"+
                                  " bad data length: " + buff.getLength()+" != "+getTypeName()
                                    +"\n instance: {"+toString()+"}", true);
        }
        // Only imaginary parts are written, so this buffer must be COMPLEX whatever the source
        // type, and real parts stay as they were; the source may be INT or DOUBLE.
        setLength( buff.getLength() );
        switch(buff.getType())
        {
            case INT:
            {
                for(int i=0; i<this.getLength(); i++) { cPointer() [i].imag = buff.iPointer()[i]; }
                break;
            }
            case DOUBLE:
            {
                for(int i=0; i<this.getLength(); i++) { cPointer() [i].imag = buff.dPointer()[i]; }
                break;
            }
            default:
                VBException.stopHere( getClass().getName()+".copyImag():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
    }
///////////////////////////
     @Override
     public String toDetails()
    {
        // Unlike toString, lists every element up to getLength() and adds both the capacity (size)
        // and the logical length, so the text grows with the buffer. BYTE, DATETIME, LONG and
        // FLOAT go to stopHere.
        String s = super.toString();
            s += "\n\tsize="+getSize()+"; len="+getLength();
            s += "\n[";
            for(int i=0; i<getLength(); i++)
            {
                switch(getType())
                {
                    case INT:
                       if(i+1 >= getLength()) { s += String.format("%d",iPointer()[i]); }
                       else s += String.format("%d, ",iPointer()[i]);
                    break;
                    case DOUBLE:
                       if(i+1 >= getLength()) { s += String.format("%g",dPointer()[i]); }
                       else s += String.format("%g, ",dPointer()[i]);
                    break;
                    case COMPLEX:
                       if(i+1 >= getLength()) { s += cPointer()[i].toStringShortValue(); }
                       else s += cPointer()[i].toStringShortValue()+", ";
                    break;
                    case VECTOR:
                       if(i+1 >= getLength()) { s += vPointer()[i].toString(); }
                       else s += vPointer()[i].toString()+", ";
                    break;
                    default:
                        VBException.stopHere( getClass().getName()+".toString():\n\t unimplemented for type '"+getTypeName()
                                            +"'\n instance: {'"+getName()+"'}", true);
                }
            }
            s+="]";
            return s;
        }
    @Override
    public String toString()
    {
        // Prints at most the first 128 elements. The separator test compares with getLength(), not
        // with the printed count, so a truncated listing ends with a separator: a length-200
        // buffer prints 128 elements, each followed by ", ".
        String s = super.toString()+" ["+getLength()+"]";
            s += " = [";
            int mostLength = Math.min(128, getLength());
            for(int i=0; i<mostLength; i++)
            {
                switch(getType())
                {
                    case INT:
                       if(i+1 >= getLength()) { s += String.format("%d",iPointer()[i]); }
                       else s += String.format("%d, ",iPointer()[i]);
                    break;
                    case BYTE:
                       // %02X formats a negative byte as its unsigned value, so -1 prints as hFF.
                       if(i+1 >= getLength()) { s += String.format("h%02X",bPointer()[i]); }
                       else s += String.format("h%02X, ",bPointer()[i]);
                    break;
                    case DOUBLE:
                       if(i+1 >= getLength()) { s += String.format("%g",dPointer()[i]); }
                       else s += String.format("%g, ",dPointer()[i]);
                    break;
                    case COMPLEX:
                       if(i+1 >= getLength()) { s += String.format("{%g+J*%g}",cPointer()[i].real, cPointer()[i].imag);}
                       else s += String.format("{%g+J*%g}, ",cPointer()[i].real, cPointer()[i].imag);
                    break;
                    case DATETIME:
                        s += dtPointer()[i].toIsoformat() + ((i+1 >= getLength()) ?  "" : ", ");
                    break;
                    case VECTOR:
                        if(i+1 >= getLength()) { s += vPointer()[i].toString(); }
                        else s += vPointer()[i].toString()+", ";
                    break;
                    default:
                        VBException.stopHere( getClass().getName()+".toString():\n\t unimplemented for type '"+getTypeName()
                                            +"'\n instance: {"+super.toString()+"}", true);
                }
            }
            s+="]";
            return s;
        }

    public TBuffer operatorMultAssign(double operand)
    {
        switch(getType())
        {
            case INT:
                // For INT, the compound *= multiplies in double and casts back to int, truncating
                // toward zero: 5 times 0.5 gives 2, and -5 times 0.5 gives -2.
                for(int i=0; i<getLength(); i++) iPointer() [i] *= operand;
                break;
            case DOUBLE:
                for(int i=0; i<getLength(); i++) dPointer() [i] *= operand;
                break;
            case COMPLEX:
                for(int i=0; i<getLength(); i++) cPointer() [i].operatorMultAssign(operand);
                break;
            case VECTOR:
                for(int i=0; i<getLength(); i++) vPointer() [i].operatorMultAssign(operand);
                break;
            default:
                VBException.stopHere( getClass().getName()+".operatorMultAssign(double d):\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return this;
    }
    public void operatorMultAssign(TBuffer buff)
    {
        // Element-wise product over this buffer's length; the operand must be DOUBLE and at least
        // as long. A COMPLEX target scales each element by the real operand value.
        switch(this.getType())
        {
            case DOUBLE:
                switch(buff.getType())
                {
                    case DOUBLE:
                        for(int i=0; i<getLength(); i++) dPointer() [i] *= buff.dPointer() [i];
                        break;
                    default:
                        VBException.stopHere( getClass().getName()+".operatorMultEquals():\n\t unimplemented for type '"+getTypeName()
                                            +"'\n instance: {"+toString()+"}", true);
                }
                break;
            case COMPLEX:
                switch(buff.getType())
                {
                    case DOUBLE:
                        for(int i=0; i<getLength(); i++) cPointer() [i].operatorMultAssign(buff.dPointer() [i]);
                        break;
                    default:
                        VBException.stopHere( getClass().getName()+".operatorMultEquals():\n\t unimplemented for type '"+getTypeName()
                                            +"'\n instance: {"+toString()+"}", true);
                }
                break;
            default:
                VBException.stopHere( getClass().getName()+".operatorMultEquals(double d):\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
    }

    public TBuffer operatorAssign(TAxis vector)
    {
        // Resizes to the axis point count and writes each point's value vector into the existing
        // TVector slots; only the VECTOR type has a case.
        this.setLength(vector.getSize());
        switch(getType())
        {
            case VECTOR:
                for(int i=0; i<getLength(); i++) vPointer() [i].setValue(vector.getAxisValueUnit(i).getValueVector());
                break;
            default:
                VBException.stopHere("Unimplemented for type "+getType());

        }
        return this;
    }

    public void fromArray(int[] array)
    {
        // setLength runs first so the array is long enough for the block copy; this overload needs
        // an INT buffer and the double overloads a DOUBLE one.
        this.setLength(array.length);
        System.arraycopy(array, 0, this.iPointer(), 0, array.length);
    }

    public void fromArray(double[] array, int start, int len)
    {
        // Copies array[start .. start + len) to the front and sets length len.
        this.setLength(len);
        System.arraycopy(array, start, this.dPointer(), 0, len);
    }

    public void fromArray(double[] array)
    {
        this.setLength(array.length);
        System.arraycopy(array, 0, this.dPointer(), 0, array.length);
    }

    public void clear()
    {
        // Zeroes the whole backing array, including slots past getLength(); only DOUBLE and
        // COMPLEX have cases.
        switch(getType())
        {
            case DOUBLE:
                for(int i=0; i<dBuffer.length; i++) dBuffer[i] = 0.0;
                break;
            case COMPLEX:
                for(int i=0; i<cBuffer.length; i++)
                {
                    cBuffer[i].real = 0.0;
                    cBuffer[i].imag = 0.0;
                }
                break;
            default:
                VBException.stopHere( getClass().getName()+".clear():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);

        }
    }

    /**
     * Updates a running average of c1[i] times conj(c2[i]): result = (result * nHist + c1 *
     * conj(c2)) / (nHist + 1). Example: nHist 3 multiplies the stored mean by 3, adds the new
     * product and divides by 4. All three buffers are read as COMPLEX and must share one length,
     * and the returned count is passed as nHist on the next call.
     */
    public static long crossCorrelateBuffers(TBuffer c1, TBuffer c2, TBuffer result, long nHist)
    {
        if(c1.getLength()!=c2.getLength() ||
            c1.getLength()!=result.getLength())
        {
            VBException.stopHere("static TBuffer.crossCorrelate(TBuffer c1, TBuffer c2, TBuffer accumulatedResult):\n\t"+
                    " bad dimensions {"+c1.getLength()+", "+c1.getLength()+", "+result.getLength()+"}"
                    +"'\n instance c1: {"+c1.toString()+"}", true);
        }
        long nTot = nHist+1;
        double normalization = 1.0/(double)nTot;
        for(int i=0; i<c1.getLength(); i++)
        {
            TComplex ds = c2.cPointer()[i].operatorConjugate();
            ds = c1.cPointer()[i].operatorMult(ds);
            // The order matters: multiplying by nHist first turns the stored mean back into a sum,
            // then the new product is added and the total divided by nTot.
            result.cPointer()[i].operatorMultAssign(nHist);
            result.cPointer()[i].operatorPlusAssign(ds);
            result.cPointer()[i].operatorMultAssign(normalization);
        }
        return nTot;
    }
    //<editor-fold defaultstate="collapsed" desc="crossSlideCorrelateBuffers: usual ACF.">
    public static long crossSlideCorrelateBuffers(TBuffer c1, TBuffer c2, TBuffer result, long nHist,
                                                    boolean periodic, boolean symmetric, boolean normalized)
    {
        // This overload always uses the USUAL product method.
        return crossSlideCorrelateBuffers(c1, c2, result, nHist, periodic, symmetric, normalized,
                                            TBuffer.CORRELATION_METHOD.USUAL);
    }
    /**
     * Selects the per-lag term in the DOUBLE branch of crossSlideCorrelateBuffers; the COMPLEX
     * branch does not read it and always sums c1 times conj(c2).
     */
    public static enum CORRELATION_METHOD
    {
        /**
         * Sum(product(Xi , Yi))
         */
        USUAL,
        /**
         * Sum((Xi - Yi)^2)<br>
         * It gives dip at true correlation shift.
         */
        SQUARE_DIFFERENCE
    }
    /**
     * Cumulative cross-correlation with averaging of correlations.
     * @param c1: 1D buffer - vector of samples.
     * @param c2: 1D buffer; the same length as the first.
     * @param result: 1D buffer, same length as c1.
     * @param nHistorical : number of earlier accumulated correlations.
     * @param periodic: only periodic sequences are implemented.
     * @param symmetric: zero shift is placed in the middle of result.
     * @param normalized: (DOUBLE only) result divided by the product of the norms of c1 and c2.
     * @param corrMethod: see {@link CORRELATION_METHOD}.
     * @return  nHistorical + 1.
     */
    public static long crossSlideCorrelateBuffers(TBuffer c1, TBuffer c2, TBuffer result, long nHistorical, boolean periodic,
                                                    boolean symmetric, boolean normalized, CORRELATION_METHOD corrMethod)
    {
        // nNew is the count after this call; inverseN turns the rebuilt sum back into a mean at
        // the end.
        long nNew = nHistorical + 1;
        double inverseN = 1.0 / (double) nNew;
        int n = c1.getLength();

        // c1 sets the length: result must match it and c2 may not be longer; the DOUBLE and
        // COMPLEX branches further require c2 to be exactly as long.
        if(c1.getLength() != result.getLength())
            VBException.stopHere("TBuffer.crossSlideCorrelateBuffers():\n\t bad argument lengths : "+
                "{"+c1.getLength()+" != "+result.getLength()+"}"
                +"\n instance c1: {"+c1.toString()+"}", true);

        if(c1.getLength() < c2.getLength())
            VBException.stopHere("TBuffer.crossSlideCorrelateBuffers():\n\t bad argument lengths : "+
                "{"+c1.getLength()+" < "+c2.getLength()+"}"
                +"\n instance c1: {"+c1.toString()+"}\nUse inverse order of c1 and c2.", true);

        // When result's type differs from c1's, setType discards the stored values; when it
        // already matches, nothing changes.
        result.setType(c1.getType());
        // With no history the result starts from zeros; otherwise multiplying by nHistorical turns
        // the stored mean back into the sum of that many earlier results.
        if(nHistorical <= 0)
        {
            result.operatorAssign(0.0);
        }
        else
        {
            result.operatorMultAssign(nHistorical);
        }
        TComplex prodNorm = new TComplex();
        double normalizationC1 = 0.0, normalizationC2 = 0.0;
        double amplNormalization = 1;
        double meanRe1=1, meanRe2=1;

        switch(c1.getType())
        {
            case DOUBLE:
            {
                // Both inputs are shifted in place to zero mean, with c1's length as the divisor
                // for both averages, and are shifted back after the lag loop.
                meanRe1 = c1.sum().real/(double)n;
                meanRe2 = c2.sum().real/(double)n;
                c1.operatorPlusAssign(-meanRe1);
                c2.operatorPlusAssign(-meanRe2);
                // With normalized set, amplNormalization is the square root of the product of the
                // two sums of squares divided by n; otherwise it stays 1. Example: sums of squares
                // 8 and 2 with n 4 give sqrt(16) / 4 = 1.
                if(normalized)
                {
                    normalizationC1 = c1.operatorSumSquares();
                    normalizationC2 = c2.operatorSumSquares();
                    amplNormalization = Math.sqrt(normalizationC1*normalizationC2) / (double)n;
                }
                // The history is scaled up by the factors that the divisions below apply to the
                // whole result, so only this call's sums are divided by them.
                if(nHistorical > 0) result.operatorMultAssign( (double)n * amplNormalization );
                switch(c2.getType())
                {
                    case DOUBLE:
                    {
                        if(c1.getLength() != c2.getLength()) VBException.stopHere( "Unimplemented yet.", true);
                        // Only periodic lags are computed: for lag iBig the term pairs c2[ind]
                        // with c1[(ind + iBig) % len], wrapping around the end. Example: len 4 and
                        // lag 1 pair c2[3] with c1[0].
                        if(periodic)
                        {
                            for(int iBig=0; iBig<c1.getLength(); iBig++)
                            {
                                // symmetric moves lag k to index (k + len/2) % len. Example:
                                // with len 8, lag 0 lands at index 4, and lag 7 (lag -1 for
                                // periodic data) lands at index 3. This matches
                                // generateCorrelationAxis, where index 4 of 8 is the zero point.
                                int iTarget = symmetric ? (iBig + (result.getLength()>>1)) % result.getLength() : iBig;
                                prodNorm.real =0.0;
                                switch(corrMethod)
                                {
                                    case USUAL:
                                    {
                                        for(int ind=0; ind<c2.getLength(); ind++)
                                        {
                                            int iForward = (ind + iBig) % c1.getLength();
                                            prodNorm.real += c1.dPointer()[iForward] * c2.dPointer()[ind];
                                        }
                                        break;
                                    }
                                    case SQUARE_DIFFERENCE:
                                    {
                                        for(int ind=0; ind<c2.getLength(); ind++)
                                        {
                                            int iForward = (ind + iBig) % c1.getLength();
                                            // SQUARE_DIFFERENCE sums squared differences of the
                                            // mean-removed samples, so a close match gives a small
                                            // sum rather than a large one.
                                            double difference = c1.dPointer()[iForward] - c2.dPointer()[ind];
                                            prodNorm.real += difference*difference;
                                        }
                                        break;
                                    }
                                    default:
                                        VBException.stopHere( "TBuffer.crossSlideCorrelateBuffers():\n\t"+
                                        " unimplemented for method '"+corrMethod, true);                                        
                                }
                                // Each lag adds its sum to one result slot, on top of the rescaled
                                // history.
                                result.dPointer() [iTarget]
                                        += prodNorm.real;
                            }
                        }
                        else
                        {
                            VBException.stopHere( "Unimplemented yet periodic ="+periodic, true);
                        }
                        // Dividing by n here, and by amplNormalization when normalized, also
                        // applies to the history, which the earlier scaling offsets. Example with
                        // n 4, no normalization, nHistorical 1, stored mean m and new lag sum s:
                        // the slot holds 4m + s, becomes m + s/4 here, and the final inverseN of
                        // 1/2 gives (m + s/4) / 2, the mean of the two per-call results.
                        result.operatorMultAssign( 1.0 / (double)n );
                        c1.operatorPlusAssign(meanRe1);
                        c2.operatorPlusAssign(meanRe2);
                        if(normalized)
                        {
                            result.operatorMultAssign( 1.0 / amplNormalization );
                        }
                        break;
                    }
                    default:
                        VBException.stopHere( "TBuffer.crossSlideCorrelateBuffers():\n\t"+
                        " unimplemented for types '"+c1.getTypeName()+"' and '"+c2.getTypeName()+"'"
                                +"\n instance c1: {"+c1.toString()+"}", true);
                }
                break;
            }
            case COMPLEX:
            {
                // The COMPLEX branch has no mean removal and no division by n: each lag slot gets
                // the sum of c1[(ind + lag) % len] times conj(c2[ind]), added to the history that
                // was scaled by nHistorical only.
                if(normalized) VBException.stopHere("\n\tUNIMPLEMENTED normalized = "+normalized, true);
                switch(c2.getType())
                {
                    case COMPLEX:
                    {
                        if(c1.getLength() != c2.getLength()) VBException.stopHere( "Unimplemented yet.", true);
                        if(periodic)
                        {
                            for(int iBig=0; iBig<c1.getLength(); iBig++)
                            {
                                int iTarget = symmetric ? (iBig + (result.getLength()>>1)) % result.getLength() : iBig;
                                prodNorm.real = prodNorm.imag =0;
                                for(int ind=0; ind<c2.getLength(); ind++)
                                {
                                    int iForward = (ind + iBig) % c1.getLength();
                                    prodNorm.operatorPlusAssign(c1.cPointer() [iForward].operatorMult( c2.cPointer() [ind].operatorConjugate() ) );
                                }
                                result.cPointer() [iTarget].operatorPlusAssign(prodNorm);
                            }
                        }
                        else
                        {
                            VBException.stopHere( "Unimplemented yet.", true);
                            for(int iBig=0; iBig<c1.getLength(); iBig++)
                            {
                                int nPlus = Math.min(c1.getLength()-iBig, c2.getLength());
                                prodNorm.real = prodNorm.imag =0;
                                for(int ind=0; ind<nPlus; ind++)
                                    prodNorm.operatorPlusAssign(c1.cPointer() [iBig+ind].operatorMult( c2.cPointer() [ind] ) )
                                    ;
                                result.cPointer() [iBig].operatorPlusAssign(prodNorm);
                            }
                        }
                        break;
                    }
                    default:
                        VBException.stopHere( "TBuffer.crossSlideCorrelateBuffers():\n\t"+
                        " unimplemented for types '"+c1.getTypeName()+"' and '"+c2.getTypeName()+"'"
                                +"\n instance c1: {"+c1.toString()+"}", true);
                }
                break;
            }
            default:
                VBException.stopHere( "TBuffer.crossSlideCorrelateBuffers():\n\t"+
                        " unimplemented for types '"+c1.getTypeName()+"' and '"+c2.getTypeName()+"'"
                        +"\n instance c1: {"+c1.toString()+"}", true);
        }
        // The final division is skipped on a first call, where nNew is 1 and it would change
        // nothing.
        if(nNew != 1)
        {
            result.operatorMultAssign( inverseN );
        }
        return nNew;
    }

    static public TAxis generateCorrelationAxis(TUnit step, int len, TAxis retVal)
    {
        // Builds len points spaced by step, with the zero at index len / 2, matching the symmetric
        // placement in crossSlideCorrelateBuffers. Example: len 8 and step 0.5 give -2.0, -1.5,
        // ..., 1.5 with 0 at index 4; an odd len 5 gives -2 to 2 times the step. A null retVal is
        // replaced by a new axis; a given one is cleared and refilled.
        int nHalf = len>>1;
        if(retVal == null) retVal = new TAxis(step);
        retVal.clear();
        retVal.setValue( step );
        for(int i=0; i<len; i++)
        {
            TUnit unit = new TUnit("Pt. "+i, (i-nHalf)*step.getValueDouble(), step.getUnit());
            retVal.addPoint( unit );
        }
        return retVal;
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="crossCorrelateLPM : LPM crosscorrelation.">
    /**
     * @param s0 sample vector @ height r0 (start; reference);
     * @param s1 sample vector @ height r1;
     * @param acf 3D array of autocorrelation functions (ACF) [nHeightShift][nHeight][DataNum]; the last dimension must be odd.<br>
     * @param nHist - earlier accumulated number;
     * @param periodic 
     * @return nHist + 1.
     */
    static public long crossCorrelateLPM(TBuffer s0, TBuffer s1, TAnyData acf, long nHist,
                                         boolean periodic)
    {
        // s0, s1 and acf must share one type, acf must have rank 3, and both sample vectors must
        // have the length acf reports for dimension -2.
        if(s0.getType()!=s1.getType() ||
            s0.getType()!=acf.getType()) VBException.stopHere("Type mismatch.", true);
        if(acf.getRank()!= 3) VBException.stopHere("Rank mismatch.", true);
        if(s0.getLength( )!= s1.getLength( ) ||
           s0.getLength( ) != acf.getDimension(-2) ) VBException.stopHere("Size mismatch.", true);

        // The lag count nACF must be odd so that lag 0 sits in the middle column nACFHalf, with
        // lags -nACFHalf to nACFHalf on either side.
        int nACF = acf.getDimension(-1); if(nACF%2!=1) VBException.stopHere("Unimplemented for even acf length = "+nACF, true);
        int nACFHalf = nACF>>1;
        // Only the layer at the last index of the first acf dimension is read and updated.
        int lastThickness = acf.getDimension(0)-1,
            nHeights = acf.getDimension(1), nDataLen = acf.getDimension(2);

        switch(s0.getType())
        {
            case COMPLEX:
            {
                TComplex [][] acf2D = new TComplex[nHeights][];
                // tempBuff is a COMPLEX work row with one element per height; its array is fetched
                // once into tempMem, which stays valid because tempBuff's length never changes
                // afterwards.
                TBuffer tempBuff = new TBuffer(s0, nHeights);
                TComplex[] tempMem = tempBuff.cPointer();

                for(int ind=0; ind<acf2D.length; ind++)
                {
                    // Updates to acf go only through these row arrays. Each stored mean is first
                    // multiplied by nHist to recover its sum, and every row is taken to be as long
                    // as row 0.
                    acf2D[ind] = ((TBuffer)acf.getSlicePointer(new int[]{lastThickness, ind})).cPointer();
                    for(int iRow=0; iRow<acf2D[0].length; iRow++)
                    {
                        acf2D[ind][iRow].operatorMultAssign(nHist);
                    }
                }

                if(periodic)
                {
                    // For each lag h from -nACFHalf to nACFHalf, each product s0[ind0] times
                    // conj(s1[ind0 - h]) is stored at the lower of the two heights: ind0 when h is
                    // negative, ind1 otherwise. Example: h = 2 and ind0 = 5 store s0[5]
                    // conj(s1[3]) at index 3; h = -2 and ind0 = 3 store s0[3] conj(s1[5]) at index
                    // 3.
                    for(int iHeightShift = -nACFHalf; iHeightShift<=nACFHalf; iHeightShift++)
                    {
                        int iWriteInacf2D = nACFHalf + iHeightShift;
                        // The work row is zeroed for each lag, so heights without a partner stay 0
                        // in the window sums below.
                        tempBuff.operatorAssign(0.0);
                        for(int ind0=0; ind0<nHeights; ind0++)
                        {
                            int ind1 = ind0 - iHeightShift;
                            if(ind1>=0 && ind1<nHeights)
                            {
                                if(iHeightShift<0)
                                {
                                    tempMem[ind0].operatorAssign(s0.cPointer() [ind0]);
                                    tempMem[ind0].operatorMultAssign(s1.cPointer() [ind1].operatorConjugate());
                                }
                                else
                                {
                                    tempMem[ind1].operatorAssign(s0.cPointer() [ind0]);
                                    tempMem[ind1].operatorMultAssign(s1.cPointer() [ind1].operatorConjugate());
                                }
                            }
                        }
                        tempBuff.setName("iLag = "+iHeightShift);

                        // The window width shrinks with the lag: with nACFHalf 5, lag 0 sums 5
                        // heights and lags of ±2 sum 3, while lags with |h| of 4 or more get a
                        // width of 1 or less and keep their single products.
                        int nSumWidth = Math.min(nACFHalf-Math.abs(iHeightShift), nHeights);
                        if(nSumWidth>1)
                        {
                            // running sum over a window of nSumWidth heights
                            TComplex sum = new TComplex(0.0, 0.0);
                            // Running sum: tempMem[k] becomes the sum of the original tempMem[k ..
                            // k + w - 1], clipped at the last height. prev holds each original
                            // value before it is overwritten, because the next step must subtract
                            // the original and not the summed value. Example with w 3: tempMem[0]
                            // = t0 + t1 + t2, then tempMem[1] = t1 + t2 + t3.
                            for(int ind=0; ind<nSumWidth; ind++)
                            {
                                sum.operatorPlusAssign(tempMem[ind]);
                            }
                            TComplex prev = new TComplex(tempMem[0]);
                            tempMem[0].operatorAssign(sum);
                            for(int ind0=1, ind1 = nSumWidth; ind0<nHeights; ind0++, ind1++)
                            {
                                sum.operatorMinusAssign(prev);
                                if(ind1<nHeights)
                                {
                                    sum.operatorPlusAssign(tempMem[ind1]);
                                }
                                prev.operatorAssign(tempMem[ind0]);
                                tempMem[ind0].operatorAssign(sum);
                            }
                        }
                        tempBuff.setName("Summing done.  iLag = "+iHeightShift);
                        acf.getSlicePointer(new int[]{-1, 140});
                        // Each height adds its windowed product into column nACFHalf + h of its
                        // row.
                        for(int ind=0; ind<nHeights; ind++)
                        {
                            acf2D[ind][iWriteInacf2D].operatorPlusAssign(tempMem[ind]);
                        }
                        tempBuff.setName("Summing filled to result.  iLag = "+iHeightShift);
                    }
                }
                else
                {
                    // This branch does no window summing. The right half, columns nACFHalf + h for
                    // h >= 0, gets s0[row] times conj(s1[row - h]); the left half, columns
                    // nACFHalf - h for h >= 1, gets conj(s1[row]) times s0[row - h]; rows below h
                    // get nothing. Example with nACFHalf 2 and row 3: column 3 gets s0[3]
                    // conj(s1[2]), and column 1 gets conj(s1[3]) s0[2].
                    TComplex tempComplex = new TComplex();
                    for(int iHeightShift = 0; iHeightShift<=nACFHalf; iHeightShift++)
                    {
                        int iTargetRight = nACFHalf + iHeightShift;
                        for(int iRow=0; iRow<acf2D.length; iRow++)
                        {
                            int iHeightD = iRow - iHeightShift;
                            if(iHeightD>=0)
                            {
                                tempComplex.operatorAssign(s0.cPointer() [iRow]);
                                tempComplex.operatorMultAssign(s1.cPointer() [iHeightD].operatorConjugate());
                                acf2D[iRow][iTargetRight].operatorPlusAssign(tempComplex);
                            }
                        }
                    }
                    for(int iHeightShift = 1; iHeightShift<=nACFHalf; iHeightShift++)
                    {
                        int iTargetLeft = nACFHalf - iHeightShift;
                        for(int iRow=0; iRow<acf2D.length; iRow++)
                        {
                            int iHeightD = iRow - iHeightShift;
                            if(iHeightD>=0)
                            {
                                tempComplex.operatorAssign(s1.cPointer() [iRow].operatorConjugate());
                                tempComplex.operatorMultAssign(s0.cPointer() [iHeightD]);
                                acf2D[iRow][iTargetLeft].operatorPlusAssign(tempComplex);
                            }
                        }
                    }
                }
                // Dividing every cell by the new count turns the sums back into means, matching
                // the multiplication by the old nHist at the start.
                nHist++;
                double coef = 1.0 / (double)nHist;
                for(int iRow=0; iRow<acf2D.length; iRow++)
                {
                    for(int i=0; i<acf2D[0].length; i++) acf2D[iRow][i].operatorMultAssign(coef);
                }
                break;
            }
            default:
                VBException.stopHere("Unimplemented for type "+s0.getType(), true);
        }
        return nHist;
    }
    //</editor-fold>
    public TBuffer operatorConjugateAssign()
    {
        switch(this.getType())
        {
            case COMPLEX:
                for(int i=0; i<this.getLength(); i++) cPointer() [i].operatorConjugateAssign();
                break;
            default:
                VBException.stopHere("Unimplemented for type "+this.getType(), true);
        }
        return this;
    }

    public void fill(double value)
    {
        switch(getType())
        {
            case DOUBLE:
                for(int i=0; i<getLength(); i++) dPointer()[i] = value;
                break;
            case COMPLEX:
                // COMPLEX elements get value in both parts: fill(2) makes every element (2, 2).
                for(int i=0; i<getLength(); i++) cPointer()[i].imag = cPointer()[i].real = value;
                break;
            default:
                VBException.stopHere( getClass().getName()+".fill():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
    }

    public static double[] minmax(TBuffer in, double[] retVal)
    {
        // retVal[0] receives the minimum and retVal[1] the maximum. A null or empty input returns
        // retVal unchanged, which is zeros when it was created here. COMPLEX buffers go to
        // DorsaVan_2.minmaxSmart with a divisor of 1, and VECTOR buffers use the smallest min()
        // and largest max() over all their vectors.
        if(retVal==null) retVal = new double[2];
        if(in == null) return retVal;
        if(in.getLength()<1) return retVal;
        double divisor = 1.0;
        int i;
        switch(in.getType())
        {
            case INT:
                i = 1;
                retVal[0] = retVal[1] = in.iPointer()[0];
                for(; i<in.getLength(); i++)
                {
                    retVal[0] = Math.min(retVal[0], in.iPointer()[i]);
                    retVal[1] = Math.max(retVal[1], in.iPointer()[i]);
                }
                break;
            case BYTE:
                i = 1;
                retVal[0] = retVal[1] = in.bPointer()[0];
                for(; i<in.getLength(); i++)
                {
                    retVal[0] = Math.min(retVal[0], in.bPointer()[i]);
                    retVal[1] = Math.max(retVal[1], in.bPointer()[i]);
                }
                break;
            case DOUBLE:
                i = 1;
                retVal[0] = retVal[1] = in.dPointer()[0];
                for(; i<in.getLength(); i++)
                {
                    retVal[0] = Math.min(retVal[0], in.dPointer()[i]);
                    retVal[1] = Math.max(retVal[1], in.dPointer()[i]);
                }
                break;
            case COMPLEX:
                retVal = DorsaVan_2.minmaxSmart(divisor, in, retVal);
                break;
            case VECTOR:
                i=0;
                retVal[0] = in.vPointer() [i].min();
                retVal[1] = in.vPointer() [i].max();
                for(i=1; i<in.getLength(); i++)
                {
                    retVal[0] = Math.min(retVal[0], in.vPointer() [i].min());
                    retVal[1] = Math.max(retVal[1], in.vPointer() [i].max());
                }
                break;
            default:
                VBException.stopHere("static TBuffer.minmax(TBuffer buf, double[] retVal):\n\t"+
                                     " unimplemented for type '"+in.getTypeName()+"'"+
                                     "\n instance: {"+in.toString()+"}", true);
        }
        return retVal;
    }

    public static TVector [] minmax(TBuffer in, TVector[] retVal2VectMin2VectMx)
    {
        if(in.getType()!=DataType.VECTOR) VBException.stopHere("Invalid DataType: "+in.getType()+" (must be VECTOR).", true);
        // Both result vectors start with the first vector's values; then component i of result 0
        // keeps the smallest and component i of result 1 the largest value seen at i. The
        // component count comes from result 0, so every input vector needs at least that many.
        // Example: vectors (1, 5) and (3, 2) give min (1, 2) and max (3, 5).
        if(retVal2VectMin2VectMx==null)
        {
            retVal2VectMin2VectMx = new TVector[2];
            for(int i=0; i<retVal2VectMin2VectMx.length; i++)
            {
                retVal2VectMin2VectMx[i] = new TVector();
            }
        }
        for(int i=0; i<retVal2VectMin2VectMx.length; i++)
        {
            retVal2VectMin2VectMx[i].setValue(in.vPointer()[0]);
        }
        for(int ind=1; ind<in.getLength(); ind++)
        {
            for(int i=0; i<retVal2VectMin2VectMx[0].size(); i++)
            {
                retVal2VectMin2VectMx[0].set(i, Math.min(retVal2VectMin2VectMx[0].get(i).doubleValue(), in.vPointer()[ind].get(i).doubleValue()));
                retVal2VectMin2VectMx[1].set(i, Math.max(retVal2VectMin2VectMx[1].get(i).doubleValue(), in.vPointer()[ind].get(i).doubleValue()));
            }
        }
        return retVal2VectMin2VectMx;
    }
    public static double[] minmaxAbs(TBuffer in, int from, double[] retVal)
    {
        // Scans from index from to the end and tracks the smallest and largest magnitude; a retVal
        // shorter than 2 is replaced. Example: DOUBLE [-4, 1, -2] with from 1 gives [1, 2].
        if(retVal==null || retVal.length<2) retVal = new double[2];
        switch(in.getType())
        {
            case DOUBLE:
                retVal[0] = retVal[1] = Math.abs(in.dPointer()[from]);
                for(int i=from+1, length=in.getLength(); i<length; i++)
                {
                    double abs = Math.abs(in.dPointer()[i]);
                    retVal[0] = Math.min(retVal[0], abs);
                    retVal[1] = Math.max(retVal[1], abs);
                }
                break;
            case COMPLEX:
                retVal[0] = retVal[1] = in.cPointer()[from].abs();
                for(int i=from+1, length=in.getLength(); i<length; i++)
                {
                    double abs = in.cPointer()[i].abs();
                    retVal[0] = Math.min(retVal[0], abs);
                    retVal[1] = Math.max(retVal[1], abs);
                }
                break;
            default:
                VBException.stopHere("\n\tUnimplemented for type "+in.getType(), true);
        }
        return retVal;
    }
    /**
     * Absolute values of commonBuff (a new buffer is created if retBuff is null).
     * @param commonBuff source data
     * @param retBuff destination (a buffer with data of abs(commonBuff); name - "abs("+commonBuff.getName()+")")
     * @return retBuff: INT for INT source, BYTE for BYTE source, DOUBLE for COMPLEX source.
     */
    public static TBuffer abs(TBuffer commonBuff, TBuffer retBuff)
    {
        // A given retBuff is resized but keeps its type, so it must already have the result type:
        // INT for INT input, BYTE for BYTE input, DOUBLE for COMPLEX input.
        switch(commonBuff.getType())
        {
            case INT:
                if(retBuff==null) retBuff = new TBuffer(new TUnit("abs("+commonBuff.getName()+")", 0, commonBuff.getUnit()), commonBuff.getLength());
                retBuff.setLength(commonBuff.getLength());
                for(int i=0; i<commonBuff.getLength(); i++)
                {
                    retBuff.iPointer()[i] = Math.abs(commonBuff.iPointer()[i]);
                }
                break;
            case BYTE:
                if(retBuff==null) retBuff = new TBuffer(new TUnit("abs("+commonBuff.getName()+")", (byte)0, commonBuff.getUnit()), commonBuff.getLength());
                retBuff.setLength(commonBuff.getLength());
                for(int i=0; i<commonBuff.getLength(); i++)
                {
                    retBuff.bPointer()[i] = (byte) Math.abs(commonBuff.bPointer()[i]);
                }
                break;
            case COMPLEX:
                if(retBuff==null) retBuff = new TBuffer(new TUnit("abs("+commonBuff.getName()+")", 0.0, commonBuff.getUnit()), commonBuff.getLength());
                retBuff.setLength(commonBuff.getLength());
                for(int i=0; i<commonBuff.getLength(); i++)
                {
                    retBuff.dPointer()[i] = commonBuff.cPointer()[i].abs();
                }
                break;
            default:
                VBException.stopHere("TBuffer.abs2():\n\t unimplemented for type '"+commonBuff.getTypeName()
                                    +"'\n instance: {"+commonBuff.toString()+"}", true);
        }
        return retBuff;
    }
    public static TBuffer abs2(TBuffer commonBuff, TBuffer retBuff)
    {
        switch(commonBuff.getType())
        {
            // DOUBLE input is copied into the result, which copyFrom requires to be DOUBLE as
            // well, and is squared in place; COMPLEX input yields the DOUBLE values of abs2() for
            // each element.
            case DOUBLE:
                if(retBuff==null)
                {
                    retBuff = new TBuffer(commonBuff);
                }
                else
                {
                    retBuff.copyFrom(commonBuff);
                }
                for(int i=0; i<retBuff.getLength(); i++)
                {
                    retBuff.dPointer()[i] *= retBuff.dPointer()[i];
                }
                break;
            case COMPLEX:
                if(retBuff==null) retBuff = new TBuffer(new TUnit("abs2("+commonBuff.getName()+")", 0.0, commonBuff.getUnit()), commonBuff.getLength());
                retBuff.setLength(commonBuff.getLength());
                for(int i=0; i<commonBuff.getLength(); i++)
                {
                    retBuff.dPointer()[i] = commonBuff.cPointer()[i].abs2();
                }
                break;
            default:
                VBException.stopHere("TBuffer.abs2():\n\t unimplemented for type '"+commonBuff.getTypeName()
                                    +"'\n instance: {"+commonBuff.toString()+"}", true);
        }
        return retBuff;
    }
    public static TUnit sum(TBuffer in)
    {
        // Accumulates into the TUnit's value through getValueDouble and setValue at each step, so
        // INT values are summed as doubles; only INT and DOUBLE have cases.
        TUnit u = new TUnit("Sum of '"+in.getName()+"'", 0.0, in.getUnit());
        u.setValue(0.0);
        switch(in.getType())
        {
            case INT:
                for(int i=0; i<in.getLength(); i++)
                {
                    u.setValue(u.getValueDouble()+in.iPointer()[i]);
                }
                break;
            case DOUBLE:
                for(int i=0; i<in.getLength(); i++)
                {
                    u.setValue(u.getValueDouble()+in.dPointer()[i]);
                }
                break;
            default:
                VBException.stopHere("Unimplemented for type "+in.getType(), true);
        }
        return u;
    }
    /**
     * Reads the DOUBLE array through dPointer(), so other types get the accessor's mismatch
     * report.
     */
    public static final double sumSquares(TBuffer buff)
    {
        double sum=0;
        for(int i=0, N = buff.getLength(); i<N; i++)
        {
            sum += buff.dPointer()[i] * buff.dPointer()[i];
        }
        return sum;
    }
    /**
     * Perform: buffStatistics = (buffStatistics*nPrevious + buffNew)/(nPrevious+1);
     * @param buffStatistics - array to store statistics
     * @param buffNew - new samples to add
     * @param nPreviousItems - number of items added previously
     * @return new nPrevious
     */
    public static long addIntegrationPart(TBuffer buffStatistics, TBuffer buffNew, long nPreviousItems)
    {
        // Example: a stored 2.0 after 3 items and a new 6.0 give (2 * 3 + 6) / 4 = 3.0; with
        // nPreviousItems 0 the new values are taken as they are.
        long retVal = nPreviousItems + 1;
        double inverse = 1.0 / (double)retVal;

        if(buffStatistics.getLength() != buffNew.getLength())
        {
            VBException.stopHere("TBuffer.addIntegrationPart():\n\t bad lengths '"+buffNew.getTypeName()
                                    +"'\n instance: {"+buffNew.toString()+"}", true);
        }
        switch(buffNew.getType())
        {
            case DOUBLE:
            {
                for(int i=0; i<buffNew.getLength(); i++)
                {
                    buffStatistics.dPointer() [i] =
                            (buffStatistics.dPointer() [i]*nPreviousItems + buffNew.dPointer() [i])*inverse;
                }
                break;
            }
            default:
                VBException.stopHere("TBuffer.addIntegrationPart():\n\t unimplemented for type '"+buffNew.getTypeName()
                                    +"'\n instance: {"+buffNew.toString()+"}", true);
        }
        return retVal;
    }
      /**
     * 
     * @param source: time series
     * @param destination: (if is null a new buffer will be created and returned).<br>
     * @return destination
     */
    public static TBuffer operatorDerivate(TBuffer source, TBuffer destination)
    {
        double[] deltaLR = new double[2];
        // A null destination becomes a copy of source, with its type and name; a given one is only
        // resized.
        if(destination==null) destination = new TBuffer(source); else destination.setLength(source.getLength());
        // When source equals destination, values are read from a copy, so results written early do
        // not feed the differences computed later.
        TBuffer targetBuffer = (source.equals(destination)) ? new TBuffer(source) : source;
        switch(source.getType())
        {
            case DOUBLE:
            {
                // Central difference with wrap-around: 0.5 * ((x[i] - x[i-1]) + (x[i+1] - x[i]))
                // equals (x[i+1] - x[i-1]) / 2. Adding N before the modulo keeps iLeft
                // non-negative: for i 0 and N 5, iLeft is 4 and iRight is 1. Example: [0, 1, 4, 9,
                // 16] at i 2 gives (9 - 1) / 2 = 4.
                for(int iRet=0, N = targetBuffer.getLength(); iRet<N; iRet++)
                {
                    int iLeft = (iRet - 1 + N) % N;
                    int iRight = (iRet + 1) % N;
                    deltaLR[0] = targetBuffer.dPointer() [iRet] - targetBuffer.dPointer() [iLeft];
                    deltaLR[1] = targetBuffer.dPointer() [iRight] - targetBuffer.dPointer() [iRet];
                    destination.dPointer() [iRet] = 0.5*(deltaLR[0] + deltaLR[1]);
                }
                break;
            }
            default:
                VBException.stopHere("TBuffer.operatorDerivate():\n\t unimplemented for type '"+source.getTypeName()
                                    +"'\n instance: {"+source.toString()+"}", true);
        }
        return destination;
    }
    public static TBuffer operatorMult(TBuffer buffer, double multiplier, TBuffer retBuff)
    {
        // No allocation and no checks: retBuff must be DOUBLE with room for buffer's length, and
        // it may be buffer itself, since each element is read before it is written.
        for(int i=0; i<buffer.getLength(); i++)
        {
            retBuff.dPointer()[i] = buffer.dPointer()[i] * multiplier;
        }
        return retBuff;
    }
    public static TBuffer operatorMultAssign(TBuffer buffer, double multiplier)
    {
        // INT has no case here, unlike the instance method operatorMultAssign(double).
        switch(buffer.getType())
        {
            case DOUBLE:
            {
                for(int i=0; i<buffer.getLength(); i++)
                {
                    buffer.dPointer()[i] *= multiplier;
                }
                break;
            }
            case COMPLEX:
            {
                for(int i=0; i<buffer.getLength(); i++)
                {
                    buffer.cPointer()[i].operatorMultAssign(multiplier);
                }
                break;
            }
            case VECTOR:
            {
                for(int i=0; i<buffer.getLength(); i++)
                {
                    buffer.vPointer()[i].operatorMultAssign(multiplier);
                }
                break;
            }
            default:
                VBException.stopHere("TBuffer.operatorMultAssign():\n\t unimplemented for type '"+buffer.getTypeName()
                                    +"'\n instance: {"+buffer.toString()+"}", true);
        }
        return buffer;
    }
    public TBuffer operatorMultAssign(TComplex multiplier)
    {
        switch(getType())
        {
            case COMPLEX:
            {
                for(int i=0, N = getLength(); i<N; i++)
                {
                    cPointer()[i].operatorMultAssign(multiplier);
                }
                break;
            }
            default:
                VBException.stopHere("\n\tUnimplemented for type"+getType(), true);
        }
        return this;
    }

    public TBuffer operatorAssign(TBuffer sample)
    {
        // The length follows sample. The DOUBLE case reads sample's DOUBLE array, while a COMPLEX
        // target accepts DOUBLE samples as real parts with zero imaginary parts, or COMPLEX
        // samples by value.
        setLength(sample.getLength());
        int N = getLength();
        switch(getType())
        {
            case DOUBLE:
            {
                double[] buff = this.dPointer(), buffSample = sample.dPointer();
                for(int i=0; i<N; i++)
                {
                    buff[i] = buffSample[i];
                }
                break;
            }
            case COMPLEX:
            {
                switch(sample.getType())
                {
                    case DOUBLE:
                    {
                        for(int i=0; i<N; i++)
                        {
                            cPointer()[i].operatorAssign(sample.dPointer() [i], 0.0);
                        }
                        break;
                    }
                    case COMPLEX:
                    {
                        for(int i=0; i<N; i++)
                        {
                            cPointer()[i].operatorAssign(sample.cPointer() [i]);
                        }
                        break;
                    }
                    default:
                        VBException.stopHere( getClass().getName()+".operatorAssign():\n\t unimplemented for type '"+getTypeName()
                                            +"'\n instance: {"+toString()+"}", true);
                }
                break;
            }
            case VECTOR:
            {
                for(int i=0; i<N; i++)
                {
                    vPointer()[i].operatorAssign(sample.vPointer()[i]);
                }
                break;
            }
            default:
                VBException.stopHere( getClass().getName()+".operatorAssign():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return this;
    }

    public TBuffer operatorAssign(double sample, int... iStartLen)
    {
        // Optional arguments give the start index and the count; without them the whole logical
        // length is filled. The length is not changed, so start plus count must stay inside the
        // array. Example: operatorAssign(1.5, 2, 3) sets elements 2, 3 and 4. INT elements get
        // (int) sample, which truncates 2.9 to 2.
        int i = (iStartLen.length>0)? iStartLen[0] : 0,
            N =  (iStartLen.length>1)? iStartLen[1] : getLength();
        switch(getType())
        {
            case INT:
            {
                for(int ind=0; ind<N; ind++) iPointer()[i+ind] = (int)sample;
                break;
            }
            case DOUBLE:
            {
                for(int ind=0; ind<N; ind++) dPointer()[i+ind] = sample;
                break;
            }
            case COMPLEX:
            {
                for(int ind=0; ind<N; ind++) cPointer()[i+ind].operatorAssign(sample, 0.0);
                break;
            }
            default:
                VBException.stopHere( getClass().getName()+".operatorAssign():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return this;        
    }
    public TBuffer operatorAssign(TUnit sample)
    {
        // Every element takes the unit's value, and the unit's type must equal this buffer's type.
        if(getType() != sample.getType()) VBException.stopHere( "\n\tBad types: "+getType()+" != "+sample.getType(), true );
        switch(getType())
        {
            case INT:
                for(int i=0; i<getLength(); i++) iPointer()[i] = sample.getValueInt();
                break;
            case DOUBLE:
                for(int i=0; i<getLength(); i++) dPointer()[i] = sample.getValueDouble();
                break;
            case COMPLEX:
                for(int i=0; i<getLength(); i++) cPointer()[i].operatorAssign(sample.getValueComplex());
                break;
            default:
                VBException.stopHere( getClass().getName()+".operatorAssign():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return this;
    }
    public static TBuffer operatorPlus(TBuffer sample1, TBuffer sample2, TBuffer retBuff)
    {
        // All three buffers are read as DOUBLE and only retBuff is written; it needs room for
        // sample1's length and may be one of the inputs, since each index is read before it is
        // written.
        for(int i=0; i<sample1.getLength(); i++)
        {
            retBuff.dPointer()[i] = sample1.dPointer()[i] + sample2.dPointer()[i];
        }
        return retBuff;
    }

    public TBuffer operatorPlusAssign(double sample)
    {
        switch(getType())
        {
            case INT:
                // INT elements are rounded with Math.round, which rounds halves up: 3 + 0.5 gives
                // 4, and 3 - 0.5 gives 3.
                for(int i=0; i<getLength();i++) iPointer()[i] = (int)Math.round(iPointer()[i] + sample);
                break;
            case DOUBLE:
                for(int i=0; i<getLength();i++) dPointer()[i] += sample;
                break;
            default:
                VBException.stopHere( getClass().getName()+".operatorPlusAssign():\n\t unimplemented for type '"
                                        +getType()+"'\n instance: {"+toString()+"}", true);
        }
        return this;
    }
    public TBuffer operatorPlusAssign(TBuffer sample)
    {
        // sample must have the same type and be at least as long as this buffer.
        switch(getType())
        {
            case DOUBLE:
                for(int i=0; i<getLength();i++)
                {
                    dPointer()[i] += sample.dPointer()[i];
                }
                break;
            case COMPLEX:
                for(int i=0; i<getLength();i++) cPointer()[i].operatorPlusAssign(sample.cPointer()[i]);
                break;
            default:
                VBException.stopHere( getClass().getName()+".operatorPlusAssign():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return this;
    }
    public long operatorPlusAssign(TBuffer sample, long nPrevious)
    {
        // Running mean like addIntegrationPart: element = (element * nPrevious + sample) /
        // (nPrevious + 1). Example: 4 after 1 sample plus a new 8 gives 6, and the returned 2 is
        // the next nPrevious.
        double coefficient = 1.0/(double)(nPrevious + 1);
        switch(getType())
        {
            case DOUBLE:
                for(int i=0; i<getLength();i++)
                {
                    dPointer()[i] = (dPointer()[i] * nPrevious + sample.dPointer()[i]) * coefficient;
                }
                break;
            default:
                VBException.stopHere( getClass().getName()+".operatorPlusAssign():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return nPrevious + 1;
    }
    public static final TBuffer operatorMinus(TBuffer sample1, TBuffer sample2, TBuffer retBuff)
    {
        // A null retBuff becomes a copy of sample1 named "a - b"; a given one keeps its length, so
        // it must already be long enough for sample1.
        if(retBuff==null)
        {
            retBuff = new TBuffer(sample1);
            retBuff.setName(sample1.getName()+" - "+sample2.getName());
        }
        switch(sample1.getType())
        {
            case DOUBLE:
                switch(sample2.getType())
                {
                    case DOUBLE:
                        for(int i=0, N=sample1.getLength(); i<N; i++)
                        {
                            retBuff.dPointer()[i] = sample1.dPointer()[i] - sample2.dPointer()[i];
                        }
                        break;
                    default:
                        VBException.stopHere(sample2.getType());
                }
                break;
            default:
                VBException.stopHere(sample1.getType());
        }
        return retBuff;
    }
    public TBuffer operatorMinus(TBuffer sample2, TBuffer retBuff)
    {
        // A given retBuff is resized to this length but keeps its own type, which must equal this
        // buffer's type for the cases below.
        if(retBuff==null) retBuff = new TBuffer(this); else retBuff.setLength(getLength());
        switch(getType())
        {
            case INT:
                switch(retBuff.getType())
                {
                    case INT:
                        for(int i=0, N=getLength(); i<N; i++)
                        {
                            retBuff.iPointer()[i] = iPointer()[i] - sample2.iPointer()[i];
                        }
                        break;
                    default:
                        VBException.stopHere(retBuff.getType());
                }
                break;
            case DOUBLE:
                switch(retBuff.getType())
                {
                    case DOUBLE:
                        for(int i=0, N=getLength(); i<N; i++)
                        {
                            retBuff.dPointer()[i] = dPointer()[i] - sample2.dPointer()[i];
                        }
                        break;
                    default:
                        VBException.stopHere(retBuff.getType());
                }
                break;
            default:
                VBException.stopHere(getType());
        }
        return retBuff;
    }
    
    public TBuffer operatorMinusAssign(TBuffer sample)
    {
        // Length and type of sample must both equal this buffer's before any element changes.
        if(getLength()!=sample.getLength()) VBException.stopHere("Bad length: "+getLength()+" != "+sample.getLength(), true);
        if(getType() != sample.getType()) VBException.stopHere("Bad type: "+getType()+" != "+sample.getType(), true);
        switch(getType())
        {
            case INT:
                for(int i=0; i<getLength();i++) iPointer()[i] -= sample.iPointer()[i];
                break;
            case DOUBLE:
                for(int i=0; i<getLength();i++) dPointer()[i] -= sample.dPointer()[i];
                break;
            case COMPLEX:
                for(int i=0; i<getLength(); i++) cPointer()[i].operatorMinusAssign(sample.cPointer()[i]);
                break;
            default:
                VBException.stopHere( getClass().getName()+".operatorMinusAssign():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return this;
    }
    
    public TBuffer operatorSqrt(TBuffer retBuff)
    {
        // retBuff is first overwritten with this buffer's contents through copyFrom, which needs
        // matching types, then each element is replaced by its square root; negative values give
        // NaN.
        if(retBuff==null) retBuff = new TBuffer(this); else retBuff.copyFrom(this);
        switch(getType())
        {
            case DOUBLE:
                for(int i=0; i<retBuff.getLength(); i++)
                {
                    retBuff.dPointer()[i] = Math.sqrt(retBuff.dPointer()[i]);
                }
                break;
            default:
                VBException.stopHere( getClass().getName()+".operatorSquare():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return retBuff;
    }
    public TBuffer operatorSquare(TBuffer retBuff)
    {
        if(retBuff==null) retBuff = new TBuffer(this); else retBuff.copyFrom(this);
        switch(getType())
        {
            case DOUBLE:
                for(int i=0; i<retBuff.getLength(); i++) retBuff.dPointer()[i] *= retBuff.dPointer()[i];
                break;
            default:
                VBException.stopHere( getClass().getName()+".operatorSquare():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return retBuff;
    }
    /**
     * 
     * @return Sum(x*x).
     */
    public double operatorSumSquares()
    {
        // Squared Euclidean norm of the DOUBLE data, the same sum that norm() takes the root of.
        double retVal=0.0;
        for(int i=0; i<getLength(); i++) retVal += dPointer()[i]*dPointer()[i];
        return retVal;
    }
    public double operatorSumAbs()
    {
        double retVal=0.0;
        for(int i=0; i<getLength(); i++) retVal += Math.abs(dPointer()[i]);
        return retVal;
    }
    public boolean operatorIsZeroes()
    {
        // An exact zero test on the sum of magnitudes: any nonzero element, however small, gives
        // false, and a NaN element also gives false because NaN is unequal to 0.
        return operatorSumAbs() == 0;
    }
    /**
     *
     * @return  a buffer filled with arguments of "this" samples (if samples are complex).
     */
    public TBuffer operatorPhase()
    {
        // The result is a new DOUBLE buffer of the same length and unit, filled by TComplex.angle
        // from the COMPLEX elements, so this buffer must be COMPLEX.
        TBuffer retBuff = new TBuffer(DataType.DOUBLE, getUnit(), getLength());
        TComplex.angle(cPointer(), retBuff.getLength(), retBuff.dPointer());
        return retBuff;
    }
    //////////// Data:
    /**
     *
     * @param s name of created plot panel or empty string.
     * @return   the created plot panel.
     */
    public synchronized JFrame show(String s)
    {
        // A one-dimensional TAnyData of getLength() points is built and its slice buffer receives
        // a copy of the data, so later changes to this buffer do not reach what is shown. The
        // monitor of this buffer is held, as in the other show methods and reduceLength.
        TAnyData dataViz= new TAnyData(this, new int[]{getLength()});
        TBuffer dyn = (TBuffer)dataViz.getSlicePointer(new int[]{-1});
        dyn.copyFrom(this);
        dataViz.reComputeMinMax();
        return dataViz.show(s);
    }
    /**
     *
     * @param s title of the frame, if givenPanel is a JFrame.
     * @param givenPanel object holding the TPlotPanel in which the data will be shown.
     * @param axis optional axis for the data or null.
     */
    public synchronized void show(String s, Object givenPanel, TAxis axis)
    {
        // VBGraphics.getPlotPanel finds the panel from givenPanel; without one, nothing is shown
        // and stopHere is called without a message. The title is set only when givenPanel is a
        // JFrame.
        TPlotPanel plotPanel = VBGraphics.getPlotPanel(givenPanel, null);
        if(plotPanel==null)
        {
            VBException.stopHere();
        }
        else
        {
            TAnyData d = new TAnyData(this, new int[]{getLength()});
            TBuffer buff = (TBuffer)d.getSlicePointer(new int[]{-1});
            buff.copyFrom(this);
            if(axis!=null) d.getAxis(0).copy(axis);
            if(givenPanel!=null && givenPanel instanceof JFrame) ((JFrame)givenPanel).setTitle(s);
            plotPanel.setData(d);
        }
    }
    /**
     *
     * @return  the created plot panel.
     */
    public synchronized JFrame show()
    {
        return show(getName());
    }
    public synchronized JFrame showAC(TPlotPanel sharedPlotPanel, TBuffer... other)
    {
        // This buffer and other[0] are shifted to zero mean before plotting and shifted back
        // afterwards, so the plot shows only the variation around each mean. Example: values [2,
        // 4] are plotted as [-1, 1]. The loop runs exactly twice, so at least one other buffer is
        // required, and both means divide by this buffer's length.
        double[] dReAvr = new double[2];
        for(int i=0; i<dReAvr.length; i++)
        {
            TBuffer buff = ( i==0 ? this : (TBuffer)other[i-1] );
            dReAvr[i] = buff.sum().real / (double)this.getLength();
            buff.operatorPlusAssign( -dReAvr[i] );
        }
        JFrame retVal = show( sharedPlotPanel, other );
        for(int i=0; i<dReAvr.length; i++)
        {
            TBuffer buff = ( i==0 ? this : (TBuffer)other[i-1] );
            buff.operatorPlusAssign( dReAvr[i] );
        }
        return retVal;
    }
    /**
     *
     * @param other optional curve (data - vector or sampled sequence).<br>
     * if == null - only this data sequence is shown.
     * @return   null.
     */
    public synchronized JFrame show(TPlotPanel sharedPlotPanel, TBuffer... other)
    {
        // Without a panel nothing happens. Without another buffer, this buffer is set on the panel
        // alone. With one, a COMPLEX TAnyData gets this buffer as real parts and other[0] as
        // imaginary parts, and the panel switches to REIM mode. Every path returns null.
        if(sharedPlotPanel==null) return null;
        String name = getName();
        TAnyData d = null;
        if( other!=null && other.length>0 && other[0] != null)
        {
            if(((TBuffer)other[0]).getName().length()>0)
            name = name +".vs."+ ((TBuffer)other[0]).getName();
            d = new TAnyData(new TUnit(name, new TComplex(1.0,1.0), getUnit()), new int[]{getLength()});
        }
        else
        {
            d = new TAnyData(this);
            d.reComputeMinMax();
            sharedPlotPanel.setData(d);
            return null;
        }
        TBuffer b = d.getSliceBuffer(0);
        TBuffer b2 = new TBuffer((TBuffer)other[0]);
        // The conversion works on a copy, so other[0] keeps its type: a DOUBLE copy is left as is,
        // INT becomes DOUBLE, and COMPLEX becomes moduli.
        b2.setTypeKeepData(DataType.DOUBLE);

        switch(this.getType())
        {
            case INT:
                for(int ind=0; ind<b.getLength(); ind++)
                {
                    b.cPointer()[ind].real = iPointer() [ind];
                    b.cPointer()[ind].imag = b2.dPointer() [ind];
                }
                break;
            case DOUBLE:
            for(int ind=0; ind<b.getLength(); ind++)
            {
                b.cPointer()[ind].real = dPointer() [ind];
                b.cPointer()[ind].imag = b2.dPointer() [ind];
            }
                break;
            default:
                VBException.stopHere(getType());
        }
        d.reComputeMinMax();

        sharedPlotPanel.setPlotMode( TPlotPanel.PlotMode.REIM );
        sharedPlotPanel.setData(d);

        return null;
    }

    //////////////////
    /**
     *
     * @param other second operand, same length as this
     * @return sum(this[i]*other[i]).
     */
    public double operatorDot(TBuffer other)
    {
        // Both buffers are read as DOUBLE, and unequal lengths are reported before the sum.
        if(getLength()!=other.getLength())
        {
            VBException.stopHere("Bad dimensions", true);
        }
        double retVal = 0.0;
        for(int i=0; i<getLength(); i++)
        {
            retVal += dPointer()[i] * other.dPointer()[i];
        }
        return retVal;
    }
    /**
     * Scales all elements so the Euclidean norm becomes normAfter. Example: [3, 4] has norm 5, so
     * setNorm(10) multiplies by 2 to give [6, 8]. An all-zero buffer makes the factor infinite or
     * NaN.
     */
    public void setNorm(double normAfter)
    {
        double k = normAfter / norm();
        for(int i=0; i<getLength(); i++)
        {
            dPointer()[i] = k*dPointer()[i];
        }
    }
    private double norm()
    {
        double retVal = 0.0;
        for(int i=0; i<getLength(); i++)
        {
            retVal += dPointer()[i] * dPointer()[i];
        }
        retVal = Math.sqrt(retVal);
        return retVal;
    }
    public double maxAbs()
    {
        // Starts from 0, so an empty buffer gives 0; COMPLEX elements use their modulus.
        double maxAbs = 0.0;
        switch(getType())
        {
            case DOUBLE:
                for(int i=0; i<getLength(); i++) maxAbs = Math.max(maxAbs, Math.abs(dPointer()[i]));
                break;
            case COMPLEX:
                for(int i=0; i<getLength(); i++) maxAbs = Math.max(maxAbs, cPointer()[i].abs());
                break;
            default:
                VBException.stopHere( getClass().getName()+".maxAbs():\n\t unimplemented for type '"+getTypeName()
                                    +"'\n instance: {"+toString()+"}", true);
        }
        return maxAbs;
    }
    /**
     * Raw moments: mean of x, x^2, ... x^order.
     * @param order: of result buffer.
     */
    public static TBuffer statistics(TBuffer commonBuff, int order, TBuffer result)
    {
        // Result element k is the mean of x to the power k + 1, built by multiplying a running
        // power e for each sample. Example: [1, 2, 3] with order 2 gives [2, 14/3]. An order below
        // 1 still yields one moment, and the result is forced to DOUBLE and zeroed first, so an
        // empty input leaves zeros.
        int nOrderResult = Math.max(1, order);
        if(result == null) result = new TBuffer(TBuffer.class.getSimpleName()+".statistics("+commonBuff.getName()+")",
                                                DataType.DOUBLE,
                                                commonBuff.getUnit(), nOrderResult);
        result.setType(DataType.DOUBLE);
        result.setLength(nOrderResult);
        result.operatorAssign(0.0);
        if(commonBuff!=null && commonBuff.getLength() > 0)
        {
            double x, e;
            switch(commonBuff.getType())
            {
                case INT:
                    for(int i=0; i<commonBuff.getLength(); i++)
                    {
                        x = commonBuff.iPointer()[i];
                        e = 1.0;
                        for(int iC=0; iC<nOrderResult; iC++)
                        {
                            e *= x;
                            result.dPointer()[iC] += e;
                        }
                    }
                    break;
                case DOUBLE:
                    for(int i=0; i<commonBuff.getLength(); i++)
                    {
                        x = commonBuff.dPointer()[i];
                        e = 1.0;
                        for(int iC=0; iC<nOrderResult; iC++)
                        {
                            e *= x;
                            result.dPointer()[iC] += e;
                        }
                    }
                    break;
                default:
                    VBException.stopHere("statistics:\n\t"+
                                     " unimplemented for type '"+commonBuff.getTypeName()+"'"+
                                     "\n instance: {"+commonBuff.toString()+"}", true);
            }

            result.operatorMultAssign(1.0 / (double)commonBuff.getLength());
        }
        return result;
    }
    /**
     * Mean, then the (i+1)-th roots of the central moments of order i+1.
     * @param order: of result buffer.
     */
    public static TBuffer statisticsCentered(TBuffer commonBuff, int order, TBuffer result)
    {
        // The first pass gets the mean. For higher orders the input is shifted to zero mean in
        // place, raw moments of the shifted data are taken, the mean is put back into element 0,
        // and the input is restored. Each higher element then goes through DorsaVan_2.rootN with
        // degree i + 1. Example: [1, 2, 3] with order 2 gives mean 2 and a second central moment
        // of 2/3 before rootN.
        result = statistics(commonBuff, 1, result);
        double mean = result.dPointer()[0];
        if(order > 1)
        {
            commonBuff.operatorPlusAssign(-mean);
            result = statistics(commonBuff, order, result);
            result.dPointer()[0] += mean;
            commonBuff.operatorPlusAssign(mean);
            for(int i=1; i<order; i++) result.dPointer()[i] = DorsaVan_2.rootN(result.dPointer()[i], i+1);
        }
        return result;
    }
    public static TBuffer statisticsAxed(TAnyData commonBuff, int order, boolean bCentered, TBuffer result)
    {
        // Moments of the axis values weighted by the samples: element k is sum(w * x^(k+1)) /
        // sum(w). Example: weights [1, 1, 2] at axis values [0, 1, 2] give a weight sum of 4 and a
        // first moment of (0 + 1 + 4) / 4 = 1.25. Only DOUBLE samples have a case.
        int nOrderResult = Math.max(1, Math.abs(order));
        if(result == null) result = new TBuffer("stat{"+commonBuff.getName()+"}",
                                                DataType.DOUBLE,
                                                commonBuff.getAxis(0).getUnit(), nOrderResult);
        result.setType(DataType.DOUBLE);
        result.setLength(nOrderResult);
        result.operatorAssign(0.0);
        double x, sum=0.0, expThat;
        int nPointsNum=commonBuff.getDimension(0);
        TBuffer samples = commonBuff.getSliceBuffer(0);
        TAxis axisX = commonBuff.getAxis(0);
        switch(commonBuff.getType())
        {
        case DOUBLE:
            for(int i=0; i<nPointsNum; i++)
            {
                sum += samples.dPointer()[i];
                x = expThat = axisX.getAxisValueUnit(i).getValueDouble();
                result.dPointer()[0] += samples.dPointer()[i] * expThat;
                for(int iC=1; iC<nOrderResult; iC++)
                {
                    expThat *= x;
                    result.dPointer()[iC] += samples.dPointer()[i] * expThat;
                }
            }
            break;
        default:
            VBException.stopHere(commonBuff.getType());
        }
        result.operatorMultAssign(1.0/sum);
        // With bCentered, element i has the mean raised to the power i + 1 subtracted and then
        // takes the (i + 1)-th root. For even i the root is taken of the absolute difference and
        // given the sign of the stored moment; for odd i Math.pow is applied directly, which gives
        // NaN for a negative base. Example: i 1 gives sqrt(E[x^2] - mean^2).
        if(bCentered && nOrderResult>1)
        {
            double meanThat;
            meanThat = expThat = result.dPointer()[0];

            for(int i=1; i<nOrderResult; i++)
            {
                expThat *= meanThat;
                if(i%2==0)
                {
                    double dSign = Math.signum(result.dPointer()[i]);
                    result.dPointer()[i] = Math.pow(Math.abs(result.dPointer()[i]-expThat), 1.0/(double)(i+1))
                                            * dSign;
                }
                else
                {
                    result.dPointer()[i] = Math.pow(result.dPointer()[i] - expThat, 1.0/(double)(i+1));
                }
            }
        }
        return result;
    }

    public static TBuffer statisticsCenteredComplex(int sampleDimension, TBuffer commonBuff, int nOrdersTo, TBuffer retBuff)
    {
        TBuffer m = null;
        // Bit 1 of sampleDimension selects real parts, otherwise bit 2 selects imaginary parts,
        // otherwise moduli are used; bit 1 wins when both are set, so 3 means real parts.
        // Non-numeric values are removed from that derived buffer, not from commonBuff, before the
        // centered statistics.
        if( (sampleDimension &1)!=0)
        {
            m = commonBuff.real(m);
        }
        else if( (sampleDimension &2)!=0)
        {
            m = commonBuff.imag(m);
        }
        else
        {
            TBuffer b = null;
            m = abs(commonBuff, b);
        }
        removeNaNs(m);
        return TBuffer.statisticsCentered(m, nOrdersTo, retBuff);
    }
    
    
    
    public void removeElement(int indElement)
    {
        int nBuffLen = getLength();
        // Out-of-range indices are ignored. Later elements slide down one place and the length
        // drops by one. Example: [a, b, c, d] with index 1 becomes [a, c, d].
        if(indElement<0 || indElement>=nBuffLen) return;
        Object arrSamples = null;
        int indCpyStart = indElement + 1;
        switch(getType())
        {
            case INT:arrSamples = iPointer();               break;
            case DOUBLE:arrSamples = dPointer();            break;
            case VECTOR:arrSamples = vPointer();            break;
            default:
                VBException.stopHere(getType());
        }
        System.arraycopy(arrSamples, indElement+1, arrSamples, indElement, getLength()-indCpyStart);
        setLength(getLength()-1);
    }
    /**
     * Removes NaN numeric values and corresponding items.
     * 
     * @param buff
     */
    public static void removeNaNs(TBuffer buff)
    {
        // Each pass scans from the start, removes the first value that DorsaVan_2.isNumeric
        // rejects by shifting the rest down, and starts over; passes stop once one finds nothing.
        // Example: [1, NaN, 2, NaN] takes three passes and ends as [1, 2] with length 2. A COMPLEX
        // element is removed when either part fails.
        if(buff==null || buff.getLength()<=0) return;
        boolean hasANaN = true;
        int desiredLen = buff.getLength();
        for(int ind=-1; hasANaN; )
        {
            hasANaN = false;
            switch(buff.getType())
            {
                case DOUBLE:
                    for(ind=0; ind<desiredLen; ind++)
                    {
                        hasANaN = !DorsaVan_2.isNumeric(buff.dPointer()[ind]);
                        if(hasANaN)
                        {
                            int desiredShift = desiredLen - ind - 1;
                            if(desiredShift>0)
                            {
                                System.arraycopy(buff.dPointer(), ind+1, buff.dPointer(), ind, desiredShift);
                            }
                            desiredLen--;
                            break;
                        }
                    }
                    break;
                case COMPLEX:
                    for(ind=0; ind<desiredLen; ind++)
                    {
                        hasANaN = !DorsaVan_2.isNumeric(buff.cPointer()[ind].real) 
                               || !DorsaVan_2.isNumeric(buff.cPointer()[ind].imag);
                        if(hasANaN)
                        {
                            int desiredShift = desiredLen - ind - 1;
                            if(desiredShift>0)
                            {
                                System.arraycopy(buff.cPointer(), ind+1, buff.cPointer(), ind, desiredShift);
                                // After the shift, the last slot still refers to the object that
                                // moved down one place; a fresh TComplex there keeps the two slots
                                // distinct.
                                buff.cPointer()[desiredLen-1] = new TComplex();
                            }
                            desiredLen--;
                            break;
                        }
                    }
                    break;
                default:
                    VBException.stopHere(buff.getType());
            }
        }
        // The passes track the shrinking length only in desiredLen; the buffer length is set once
        // here.
        buff.setLength(desiredLen);
    }
//////////////////////////
    public TBuffer operatorReverseAssign()
    {
        switch(getType())
        {
            case COMPLEX:
            {
                TComplex bufTemp = new TComplex();
                // Swaps element values from both ends toward the middle through a temporary; an
                // odd length leaves the middle element in place. Example: length 5 swaps 0 with 4
                // and 1 with 3.
                for(int iL=0, iH=(getLength()>>1) , iRight=getLength()-1; iL<iH; iL++, iRight--)
                {
                    bufTemp.operatorAssign(cPointer()[iL]);
                    cPointer()[iL].operatorAssign(cPointer()[iRight]);
                    cPointer()[iRight].operatorAssign(bufTemp);
                }
                break;
            }
            default:
                VBException.stopHere("Unimplemented for type "+getType(), true);
        }
        return this;
    }

    public TComplex sum()
    {
        // INT and DOUBLE sums go into the real part with an imaginary part of 0; COMPLEX sums both
        // parts.
        TComplex retVal = new TComplex(0.0, 0.0);
        switch(getType())
        {
            case INT:
            {
                for(int i=0, N = getLength(); i<N; i++)
                {
                    retVal.real += iPointer()[i];
                }
                break;
            }
            case DOUBLE:
            {
                double[] d = dPointer();
                for(int i=0, N = getLength(); i<N; i++)
                {
                    retVal.real += d[i];
                }
                break;
            }
            case COMPLEX:
            {
                TComplex[] cc = cPointer();
                for(int i=0, N = getLength(); i<N; i++)
                {
                    retVal.operatorPlusAssign( cc [i] );
                }
                break;
            }
            default:
                VBException.stopHere("Unimplemented for type"+getType(), true);
        }
        return retVal;
    }
    /**Array.toString*/
    public String toStringLongValue()
    {
        // Lists every element with ", " after each, then cuts the last two characters; an empty
        // buffer gives "[]".
        String retVal = "[";
        for(int i=0; i<getLength(); i++)
        {
            switch(getType())
            {
                case DOUBLE:
                    retVal +=  String.format("%g, ",dPointer()[i]);
                    break;
                case VECTOR:
                    retVal += vPointer()[i].toString() + ", ";
                    break;
                default:
                    VBException.stopHere("Unimplemented yet for type "+getType(), true);
            }
        }
        return (getLength()>0 ? retVal.substring(0,retVal.length()-2) : retVal)+"]";
    }
    /**
     *
     * @param srcBuffer buffer of the same type whose tail is appended.
     * @param sourcePos the tail of srcBuffer begins at this index.
     */
    public void append(TBuffer srcBuffer, int sourcePos)
    {
        // Appends the source elements from sourcePos to its end. Example: this length 3 and a
        // source of length 10 with sourcePos 6 append 4 elements, giving length 7. The length is
        // set before the arrays are fetched, because growing can replace this buffer's array.
        if(srcBuffer == null) VBException.stopHere("\n\tTBuffer.append:\nsrcBuffer = null", true);
        if(srcBuffer.getType()!=getType()) VBException.stopHere( "\n\tTBuffer.append:\n"+
                        "Bad srcBuffer type: "+srcBuffer.getType()+" != "+getType(), true);
        // sourcePos must lie inside the source, so at least one element is appended.
        if(sourcePos<0 || srcBuffer.getLength()<=sourcePos)
        {
            VBException.stopHere("\n\tTBuffer.append:\nBad srcPos = "+sourcePos
                    +"\nsrcBuffer.getLength() = \n"+srcBuffer.getLength(), true);
        }
        int startPos = this.getLength();
        int nMissingPoints = srcBuffer.getLength()-sourcePos;
        Object participantData = null, thisData = null;
        this.setLength( this.getLength() + nMissingPoints );
        switch(getType())
        {
            case INT:
            {
                participantData=srcBuffer.iPointer();
                thisData = this.iPointer();
                break;
            }
            case BYTE:
            {
                participantData=srcBuffer.bPointer();
                thisData = this.bPointer();
                break;
            }
            case DOUBLE:
            {
                participantData=srcBuffer.dPointer();
                thisData = this.dPointer();
                break;
            }
            case COMPLEX:
            {
                participantData=srcBuffer.cPointer();
                thisData = this.cPointer();
                break;
            }
            case DATETIME:
            {
                participantData=srcBuffer.dtPointer();
                thisData = this.dtPointer();
                break;
            }
            default :
                VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
        }
        copyElements(participantData, sourcePos, thisData, startPos, nMissingPoints);
    }
    /**
     * COMPLEX and DATETIME elements are copied into new objects that replace the target slots, so
     * the two buffers never share them; other arrays are block-copied, which needs both arrays to
     * be of the same kind.
     */
    private static void copyElements(Object src, int srcPos, Object dst, int dstPos, int n)
    {
        if(dst instanceof TComplex[])
        {
            for(int i=0; i<n; i++) ((TComplex[])dst)[dstPos+i] = new TComplex(((TComplex[])src)[srcPos+i]);
        }
        else if(dst instanceof TDateTime[])
        {
            for(int i=0; i<n; i++) ((TDateTime[])dst)[dstPos+i] = new TDateTime(((TDateTime[])src)[srcPos+i]);
        }
        else
        {
            System.arraycopy(src, srcPos, dst, dstPos, n);
        }
    }
    /**
     *
     * @param sourcePos participant interval in a participant buffer begins at this index.
     * @param srcEnds number of participant points to append, as TAxis.append takes it.
     */
    public void append(TBuffer srcBuffer, int sourcePos, int srcEnds)
    {
        if(srcBuffer == null) VBException.stopHere("\n\tTBuffer.append:\nsrcBuffer = null", true);
        if(srcBuffer.getType()!=getType()) VBException.stopHere("\n\tTBuffer.append:\n"+
                        "Bad srcBuffer type: "+srcBuffer.getType()+" != "+getType(), true);
        // srcEnds is a count: the call appends srcBuffer[sourcePos .. sourcePos + srcEnds) and
        // passes the check only when that range stays within the source length. Example: sourcePos
        // 2 and srcEnds 3 append source elements 2, 3 and 4.
        if(sourcePos<0 || srcEnds>srcBuffer.getLength()-sourcePos)
        {
            VBException.stopHere("\n\tTBuffer.append:\nBad srcPos = "+sourcePos
                    +"\nsrcBuffer.getLength() = \n"+srcBuffer.getLength(), true);
        }
        int thisLeft = this.getLength();
        final int nMissingPoints = srcEnds;
        Object participantData = null, thisData = null;
        this.setLength( thisLeft + nMissingPoints );
        switch(getType())
        {
            case INT:
            {
                participantData=srcBuffer.iPointer();
                thisData = this.iPointer();
                break;
            }
            case BYTE:
            {
                participantData=srcBuffer.bPointer();
                thisData = this.bPointer();
                break;
            }
            case DOUBLE:
            {
                participantData=srcBuffer.dPointer();
                thisData = this.dPointer();
                break;
            }
            case COMPLEX:
            {
                participantData=srcBuffer.cPointer();
                thisData = this.cPointer();
                break;
            }
            case DATETIME:
            {
                participantData=srcBuffer.dtPointer();
                thisData = this.dtPointer();
                break;
            }
            default :
                VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
        }
        copyElements(participantData, sourcePos, thisData, thisLeft, srcEnds);
    }

    /**
     * Inserts nMissingPoints copies of value at beginPos.
     * @param beginPos insertion position: smaller than zero - begin,
     * not less than the new length - end.
     */
    public void append(int beginPos, TUnit value, int nMissingPoints)
    {
        // Later elements slide right to make room. Example: [a, b, c, d] with beginPos 1 and two
        // copies of v becomes [a, v, v, b, c, d]. A beginPos at or past the new length becomes the
        // old length, which appends at the end.
        int startPos = getLength();
        setLength(getLength() + nMissingPoints);
        if( beginPos<0 ) beginPos = 0;
        else if( beginPos >= getLength() ) beginPos = getLength() - nMissingPoints;

        // With a null value the buffer only grows, and the new slots keep whatever the array held
        // there.
        if( value != null )
        {
            if(getType() != value.getType()) VBException.stopHere("\n\tBad types:\n"+this.toString()+"\n\tand\n"+value.toString(), true);
            switch(getType())
            {
                case DOUBLE:
                    try
                    {
                        // The startPos - beginPos elements from beginPos to the old end move right
                        // by nMissingPoints; the catch reports the positions and lengths when this
                        // copy fails with an index error.
                        System.arraycopy(dPointer(), beginPos, dPointer(), beginPos+nMissingPoints, startPos-beginPos);
                    }
                    catch(ArrayIndexOutOfBoundsException aioobex)
                    {
                        VBException.stopHere( "index="+beginPos+
                                               ", nMissing="+nMissingPoints+
                                               ", oldLength="+startPos+
                                               ", getLength()="+getLength()
                                                ,aioobex, true);
                    }
                    for(int i=0; i<nMissingPoints; i++ )
                        dPointer() [ beginPos + i] = value.getValueDouble();
                    break;
                default:
                    VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
            }
        }
    }

    /**
    * Modulus. Complex samples become (abs, 0).
    * @return this
    */
    public TBuffer operatorAbsAssign()
    {
        switch(getType())
        {
            case DOUBLE:
            {
                for(int i=0, N = getLength(); i<N; i++)
                {
                    dPointer() [i] = Math.abs( dPointer() [i] );
                }
                break;
            }
            case COMPLEX:
            {
                for(int i=0, N = getLength(); i<N; i++)
                {
                    cPointer() [i].real = cPointer() [i].abs();
                    cPointer() [i].imag = 0.0;
                }
                break;
            }
            default:
                VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
        }
        return this;
    }
    /**
     * Modulus.
     *
     * @param onlyReal == true: complex samples become (abs, 0); otherwise
     * the buffer becomes DOUBLE with the moduli of complex samples.
     * @return this
     */
    public TBuffer operatorAbsAssign(boolean onlyReal)
    {
        switch(getType())
        {
            case DOUBLE:
            {
                for(int i=0, N = getLength(); i<N; i++)
                {
                    dPointer() [i] = Math.abs( dPointer() [i] );
                }
                break;
            }
            case COMPLEX:
            {
                if(onlyReal)
                {
                    for(int i=0, N = getLength(); i<N; i++)
                    {
                        cPointer() [i].real = cPointer() [i].abs();
                        cPointer() [i].imag = 0.0;
                    }
                }
                else
                {
                    // The complex array is kept in a local before setType, which drops cBuffer and
                    // gives the buffer a DOUBLE array of the same length; the moduli are then read
                    // from the saved objects.
                    TComplex[] cSrc = cPointer();
                    setType(DataType.DOUBLE);
                    for(int i=0, N = getLength(); i<N; i++)
                    {
                        dPointer() [i] = cSrc[i].abs();
                    }
                }
                break;
            }
            default:
                VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
        }
        return this;
    }
    public TBuffer operatorRealAssign()
    {
        switch(getType())
        {
            case COMPLEX:
            {
                // Same pattern as operatorAbsAssign(false): the COMPLEX array is saved, the buffer
                // becomes DOUBLE, and each real part is copied in.
                TComplex[] cSrc = cPointer();
                setType(DataType.DOUBLE);
                for(int i=0, N = getLength(); i<N; i++)
                {
                    dPointer() [i] = cSrc[i].real;
                }
                break;
            }
            default:
                VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
        }
        return this;
    }

    public TBuffer operatorImagAssign()
    {
        switch(getType())
        {
            case COMPLEX:
            {
                // The saved COMPLEX array supplies the imaginary parts after the buffer has become
                // DOUBLE.
                TComplex[] cSrc = cPointer();
                setType(DataType.DOUBLE);
                for(int i=0, N = getLength(); i<N; i++)
                {
                    dPointer() [i] = cSrc[i].imag;
                }
                break;
            }
            default:
                VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
        }
        return this;
    }

    /**
     * Finds turning points of the segment [first, second) given by the optional arguments, by
     * default the whole buffer. Result 0 collects minima and result 1 maxima, each as pairs
     * appended in turn: the value, then the index as a double, so even positions hold values and
     * odd positions indices. Given buffers are emptied and made DOUBLE, missing ones are created,
     * and iMode matters only for COMPLEX.
     */
    public TBuffer[] localMinMaxJ(TBuffer[] retBuffTmpBuff, int iMode,
                                   int ...segmSegmFrom)
    {
        int segmentBegin = segmSegmFrom.length>0 ? segmSegmFrom[0] : 0,
            segmentEnd = segmSegmFrom.length>1 ? segmSegmFrom[1] : this.getLength(),
            iS=segmentBegin, Ns = segmentEnd - iS;
        if(retBuffTmpBuff==null || retBuffTmpBuff.length<2) retBuffTmpBuff = new TBuffer[2];
        for(int i=0; i<2; i++)
        {
            if(retBuffTmpBuff[i]==null)
            {
                retBuffTmpBuff[i] = new TBuffer((i==0)?"Minima":"Maxima", DataType.DOUBLE, Unit.NONE, 0);
            }
            else
            {
                retBuffTmpBuff[i].setLength(0); retBuffTmpBuff[i].setType(DataType.DOUBLE);
            }
        }

        if(Ns<=0) return retBuffTmpBuff;

        // extrm1 is the slope accumulated since the last turning point and extrm0 the current
        // step; a product below zero means the direction changed at the previous sample. Flat
        // steps give a product of 0 and are added into extrm1, so a plateau does not count as a
        // turn.
        double extrm0 = 0.0, extrm1 = 0.0;
        switch(getType())
        {
            case DOUBLE:
            {
                extrm1 = dPointer()[iS+1]-dPointer()[iS+0];
                for(int i=2, N = Ns; i<N; i++)
                {
                    extrm0 = dPointer() [iS+i] - dPointer () [iS+(i-1)];
                    if(extrm0*extrm1<0)
                    {
                        // Before the first turning point is stored, the segment start is recorded
                        // as the opposite kind: a segment that first falls starts with a maximum,
                        // and one that first rises starts with a minimum.
                        if( retBuffTmpBuff[0].getLength()<1 &&
                            retBuffTmpBuff[1].getLength()<1)
                        {
                            if( extrm1<0 )
                            {
                                retBuffTmpBuff[1].append(dPointer() [iS+0]);
                                retBuffTmpBuff[1].append(iS+0.0);
                            }
                            else
                            {
                                retBuffTmpBuff[0].append(dPointer() [iS+0]);
                                retBuffTmpBuff[0].append(iS+0.0);
                            }
                        }
                        // A negative slope before the turn marks the previous sample as a minimum,
                        // a positive one as a maximum.
                        if(extrm1 < 0)
                        {
                            retBuffTmpBuff[0].append(dPointer() [(iS-1)+i]);
                            retBuffTmpBuff[0].append((iS-1.0)+i);
                        }
                        else
                        {
                            retBuffTmpBuff[1].append(dPointer() [(iS-1)+i]);
                            retBuffTmpBuff[1].append((iS-1.0)+i);
                        }
                        extrm1 = extrm0;
                    }
                    else
                    {
                        extrm1 += extrm0;
                    }
                }
                // The last sample is recorded by comparison with its neighbour: as a minimum if
                // lower, a maximum if higher, and not at all if equal. Example: [3, 1, 2, 0] gives
                // minima [1, 1, 0, 3] and maxima [3, 0, 2, 2] as value, index pairs.
                if(Ns>1)
                {
                    if( dPointer () [iS+0+Ns-1] < dPointer () [iS+0+Ns-1-1] )
                    {
                        retBuffTmpBuff[0].append(dPointer() [iS+0+Ns-1]);
                        retBuffTmpBuff[0].append(iS+0.0+Ns-1);
                    }
                    else
                    if( dPointer () [iS+0+Ns-1] > dPointer () [iS+0+Ns-1-1] )
                    {
                        retBuffTmpBuff[1].append(dPointer() [iS+0+Ns-1]);
                        retBuffTmpBuff[1].append(iS+0.0+Ns-1);
                    }
                }
                break;
            }
            case COMPLEX:
            {
                // |iMode| % 3 picks the real part (0), the imaginary part (1) or the modulus (2)
                // through diffComplex; with a single index diffComplex returns that component
                // itself, which is what gets stored.
                int iMode3 = Math.abs(iMode) % 3;
                extrm1 = diffComplex(iMode3, iS+1, iS+0);

                for(int i=2; i<Ns; i++)
                {
                    extrm0 = diffComplex(iMode3, iS+i, iS+(i-1));
                    if(extrm0*extrm1<0)
                    {
                        if( retBuffTmpBuff[0].getLength()<1 &&
                            retBuffTmpBuff[1].getLength()<1)
                        {
                            if( extrm1<0 )
                            {
                                retBuffTmpBuff[1].append( diffComplex(iMode3, iS+0) );
                                retBuffTmpBuff[1].append(iS+0.0);
                            }
                            else
                            {
                                retBuffTmpBuff[0].append( diffComplex(iMode3, iS+0) );
                                retBuffTmpBuff[0].append(iS+0.0);
                            }
                        }
                        if(extrm1 < 0)
                        {
                            retBuffTmpBuff[0].append(diffComplex(iMode3, (iS-1)+i));
                            retBuffTmpBuff[0].append((iS-1.0)+i);
                        }
                        else
                        {
                            retBuffTmpBuff[1].append(diffComplex(iMode3, (iS-1)+i));
                            retBuffTmpBuff[1].append((iS-1.0)+i);
                        }
                        extrm1 = extrm0;
                    }
                    else
                    {
                        extrm1 += extrm0;
                    }
                }
                if(Ns>1)
                {
                    if( diffComplex(iMode3, iS+0+Ns-1) < diffComplex(iMode3, iS+0+Ns-1-1) )
                    {
                        retBuffTmpBuff[0].append(diffComplex(iMode3, iS+0+Ns-1));
                        retBuffTmpBuff[0].append(iS+0.0+Ns-1);
                    }
                    else
                    if( diffComplex(iMode3, iS+0+Ns-1) > diffComplex(iMode3, iS+0+Ns-1-1) )
                    {
                        retBuffTmpBuff[1].append(diffComplex(iMode3, iS+0+Ns-1));
                        retBuffTmpBuff[1].append(iS+0.0+Ns-1);
                    }
                }

                break;
            }
            default:
                VBException.stopHere(getType());
        }
        return retBuffTmpBuff;
    }

    /**
     * The result is cut off at max and min so that they go in turn and cannot be repeated:
     * @param minMaxJmon[0].iPointer()[0] - index of min #0,
     * @param minMaxJmon[0].iPointer()[1] - index of max #1
     * @param minMaxJmon[0].iPointer()[2] - index of min #2
     * .....................................................<br>
     * @param minMaxJmon[1].dPointer()[0] - value of max #0,
     * @param minMaxJmon[1].dPointer()[1] - value of min #1
     * @param minMaxJmon[1].dPointer()[2] - value of max #2<br>
     * ......<br>
     */

    public TBuffer[] localMinMaxJmonotonous(TBuffer[] minMaxJmonPreAlloc, int iNotUsed, int ...segmSegmFrom)
    {
        // Reduces the pairs from localMinMaxJ, to which iNotUsed is forwarded as iMode, to an
        // alternating list: result 0 holds INT indices and result 1 DOUBLE values. The TUnit value
        // of each result becomes -1 when the list starts with a minimum and 1 when it starts with
        // a maximum, and stays 0 when no extremum was found.
        TBuffer[] minMaxJ = localMinMaxJ(null, iNotUsed, segmSegmFrom);

        if(minMaxJmonPreAlloc==null || minMaxJmonPreAlloc.length<2) minMaxJmonPreAlloc = new TBuffer[2];
        for(int i=0; i<2; i++)
        {
            if(minMaxJmonPreAlloc[i]==null)
            {
                minMaxJmonPreAlloc[i] = new TBuffer((i==0)?"Indices":"MonoPeaks",
                                                    (i==0)?DataType.INT:DataType.DOUBLE,
                                                    Unit.NONE, 0);
            }
            else
            {
                minMaxJmonPreAlloc[i].setLength(0); minMaxJmonPreAlloc[i].setType( i==0 ? DataType.INT : DataType.DOUBLE);
            }
            minMaxJmonPreAlloc[i].setValue((i==0) ? 0 : 0.0);
        }
        // nPt[k] points at an index slot of the localMinMaxJ pairs for kind k (0 minima, 1
        // maxima); nPt[k] - 1 is the matching value slot, and adding 2 moves to the next pair.
        int[] nPt=new int[]{-1,-1};
        int iCmoveAlong = -1;
        if(minMaxJ[0].getLength()==0) // no minima
        {
            if(minMaxJ[1].getLength()>0)
            {
                minMaxJmonPreAlloc[0].setValue((iCmoveAlong = 1));
                minMaxJmonPreAlloc[0].append((int) Math.round(minMaxJ[1].dPointer()[1]));
                minMaxJmonPreAlloc[1].setValue(1.0);
                minMaxJmonPreAlloc[1].append(minMaxJ[1].dPointer()[0]);
            }
        }
        else if(minMaxJ[1].getLength()==0) // no maxima
        {
            minMaxJmonPreAlloc[0].setValue((iCmoveAlong = -1));
            minMaxJmonPreAlloc[0].append((int) Math.round(minMaxJ[0].dPointer()[1]));
            minMaxJmonPreAlloc[1].setValue(-1.0);
            minMaxJmonPreAlloc[1].append(minMaxJ[0].dPointer()[0]);
        }
        else // mins and maxs both exist
        {
            nPt[0] = (int)Math.round(minMaxJ[0].dPointer()[1]);
            nPt[1] = (int)Math.round(minMaxJ[1].dPointer()[1]);

            double dMoveAlongPt=-1, dMoveAlongUnit = -1.0;
            // With both kinds present, the earlier of the first minimum and the first maximum is
            // recorded first, then the first of the other kind; iCmoveAlong names the kind of that
            // second entry, and its value becomes dMoveAlongUnit.
            if(nPt[0]<nPt[1]) // first peak is min.
            {
                minMaxJmonPreAlloc[0].setValue((iCmoveAlong = -1));
                minMaxJmonPreAlloc[0].append(nPt[0]);
                minMaxJmonPreAlloc[1].setValue(-1.0);
                minMaxJmonPreAlloc[1].append(minMaxJ[0].dPointer ()[0]);

                dMoveAlongUnit = minMaxJ[1].dPointer () [0];
                minMaxJmonPreAlloc[0].append(nPt[1]);
                minMaxJmonPreAlloc[1].append(minMaxJ[1].dPointer () [0]);
                iCmoveAlong = 1;
            }
            else // nPt[0]>nPt[1], first peak is max
            {
                minMaxJmonPreAlloc[0].setValue((iCmoveAlong = 1));
                minMaxJmonPreAlloc[0].append(nPt[1]);
                minMaxJmonPreAlloc[1].setValue(1.0);
                minMaxJmonPreAlloc[1].append(minMaxJ[1].dPointer () [0]);

                dMoveAlongUnit = minMaxJ[0].dPointer () [0];
                minMaxJmonPreAlloc[0].append(nPt[0]);
                minMaxJmonPreAlloc[1].append(minMaxJ[0].dPointer () [0]);
                iCmoveAlong = 0;
            }
            nPt[0] = 1;
            nPt[1] = 1;

            // Walks along the current kind: a further maximum not lower than the last recorded
            // one, or a minimum not higher, replaces that entry, merging a monotonous run into one
            // extremum. When the run turns back, the walk switches kind and appends the first
            // extremum of the other kind whose index lies after the last recorded index.
            while(nPt[iCmoveAlong] < minMaxJ[iCmoveAlong].getLength())
            {
                dMoveAlongPt = minMaxJ[ iCmoveAlong ].dPointer () [nPt[iCmoveAlong] - 1];
                if( iCmoveAlong == 1 ? (dMoveAlongPt < dMoveAlongUnit) : (dMoveAlongPt > dMoveAlongUnit))
                {
                    // The switched kind is scanned from its own position, and the += 2 at the end
                    // of the outer loop then moves it past the pair just appended.
                    iCmoveAlong = (iCmoveAlong+1)%2;
                    while( (nPt[iCmoveAlong]) < (minMaxJ[iCmoveAlong].getLength()) )
                    {
                        if( minMaxJ[iCmoveAlong].dPointer ()[nPt[iCmoveAlong]] > minMaxJmonPreAlloc[0].iPointer ()[minMaxJmonPreAlloc[0].getLength()-1])
                        {
                            minMaxJmonPreAlloc[0].append((int) Math.round(minMaxJ[iCmoveAlong].dPointer ()[nPt[iCmoveAlong]]));
                            minMaxJmonPreAlloc[1].append(minMaxJ[iCmoveAlong].dPointer ()[nPt[iCmoveAlong]-1]);
                            dMoveAlongUnit = minMaxJmonPreAlloc[1].dPointer () [minMaxJmonPreAlloc[1].getLength()-1];
                            break;
                        }
                        nPt[iCmoveAlong] += 2;
                    }
                }
                else
                {
                    minMaxJmonPreAlloc[0].iPointer () [minMaxJmonPreAlloc[0].getLength()-1] = (int)Math.round(minMaxJ[iCmoveAlong].dPointer ()[nPt[iCmoveAlong]]);
                    dMoveAlongUnit = minMaxJmonPreAlloc[1].dPointer ()[minMaxJmonPreAlloc[1].getLength()-1] = minMaxJ[iCmoveAlong].dPointer ()[nPt[iCmoveAlong]-1];
                }
                nPt[iCmoveAlong]+=2;
            }// while
        }// mins and maxs both exist

        return minMaxJmonPreAlloc;
    }

    /**
     * Returns the selected component of element iComplex[0], minus the same component of
     * iComplex[1] when a second index is given: mode 0 real part, 1 imaginary part, 2 modulus.
     */
    private double diffComplex(int iMode, int... iComplex)
    {
        double retVal = 0;
        switch(iMode)
        {
            case 0:
                retVal = cPointer () [iComplex[0]].real;
                if(iComplex.length>1) retVal -= cPointer () [iComplex[1]].real;
                break;
            case 1:
                retVal = cPointer () [iComplex[0]].imag;
                if(iComplex.length>1) retVal -= cPointer () [iComplex[1]].imag;
                break;
            case 2:
                retVal = cPointer () [iComplex[0]]. abs();
                if(iComplex.length>1) retVal -= cPointer () [iComplex[1]]. abs();
                break;
            default:
                VBException.stopHere("\n\tBad iMode = "+iMode, true);
        }
        return retVal;
    }

    public double[] minmaxJ(double[] retVal2dMinMx2IndMinMx)
    {
        // Fills [min, max, index of min, index of max], replacing a missing or short array. Strict
        // comparisons keep the first index among equal extremes. For COMPLEX, real and imaginary
        // parts are pooled: element 0 starts min and max from its two parts, and later parts of
        // either kind can move them. Example: (1, 5), (0, 7) give min 0 and max 7, both at index
        // 1.
        if(retVal2dMinMx2IndMinMx==null || retVal2dMinMx2IndMinMx.length<4)
            retVal2dMinMx2IndMinMx = new double[4];
        retVal2dMinMx2IndMinMx[3] = 0;
        retVal2dMinMx2IndMinMx[2] = 0;
        switch(getType())
        {
            case INT:
            {
                retVal2dMinMx2IndMinMx[0] = retVal2dMinMx2IndMinMx[1] = iPointer () [0];
                for(int i=1, N = getLength(); i<N; i++)
                {
                    if(iPointer () [i]<retVal2dMinMx2IndMinMx[0])
                    {
                        retVal2dMinMx2IndMinMx[0] = iPointer () [i];
                        retVal2dMinMx2IndMinMx[2] = i;
                    }
                    else if(iPointer () [i]>retVal2dMinMx2IndMinMx[1])
                    {
                        retVal2dMinMx2IndMinMx[1] = iPointer () [i];
                        retVal2dMinMx2IndMinMx[3] = i;
                    }
                }
                break;
            }
            case DOUBLE:
            {
                retVal2dMinMx2IndMinMx[0] = retVal2dMinMx2IndMinMx[1] = dPointer () [0];
                for(int i=1, N = getLength(); i<N; i++)
                {
                    if(dPointer () [i]<retVal2dMinMx2IndMinMx[0])
                    {
                        retVal2dMinMx2IndMinMx[0] = dPointer () [i];
                        retVal2dMinMx2IndMinMx[2] = i;
                    }
                    else if(dPointer () [i]>retVal2dMinMx2IndMinMx[1])
                    {
                        retVal2dMinMx2IndMinMx[1] = dPointer () [i];
                        retVal2dMinMx2IndMinMx[3] = i;
                    }
                }
                break;
            }
            case COMPLEX:
            {
                retVal2dMinMx2IndMinMx[0] =
                    Math.min(cPointer()[0].real, cPointer()[0].imag);
                retVal2dMinMx2IndMinMx[1] =
                    Math.max(cPointer()[0].real, cPointer()[0].imag);
                for(int i=1, N = getLength(); i<N; i++)
                {
                    if(cPointer()[i].real < retVal2dMinMx2IndMinMx[0])
                    {
                        retVal2dMinMx2IndMinMx[0] = cPointer()[i].real;
                        retVal2dMinMx2IndMinMx[2] = i;
                    }
                    if(cPointer()[i].imag < retVal2dMinMx2IndMinMx[0])
                    {
                        retVal2dMinMx2IndMinMx[0] = cPointer()[i].imag;
                        retVal2dMinMx2IndMinMx[2] = i;
                    }

                    if(cPointer()[i].real > retVal2dMinMx2IndMinMx[1])
                    {
                        retVal2dMinMx2IndMinMx[1] = cPointer()[i].real;
                        retVal2dMinMx2IndMinMx[3] = i;
                    }
                    if(cPointer()[i].imag > retVal2dMinMx2IndMinMx[1])
                    {
                        retVal2dMinMx2IndMinMx[1] = cPointer()[i].imag;
                        retVal2dMinMx2IndMinMx[3] = i;
                    }
                }
                break;
            }
            default:
            VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
        }
        return retVal2dMinMx2IndMinMx;
    }

    public static TBuffer[] maxminJlocal(TBuffer buff, TBuffer[] dValAndIndMaxAndMin)
    {
        // Four result buffers: max values (DOUBLE), max indices (INT), min values (DOUBLE) and min
        // indices (INT). Given ones are emptied and retyped; a null or short array is replaced.
        if( dValAndIndMaxAndMin == null || dValAndIndMaxAndMin.length < 4 )
        {
            dValAndIndMaxAndMin =
                    new TBuffer[]{  new TBuffer(DataType.DOUBLE, Unit.NONE, 0),
                                    new TBuffer(DataType.INT, Unit.NONE, 0),
                                    new TBuffer(DataType.DOUBLE, Unit.NONE, 0),
                                    new TBuffer(DataType.INT, Unit.NONE, 0),
                                };
        }
        for(int i=0; i<4; i++)
        {
            if(dValAndIndMaxAndMin[i]==null)
            {
                dValAndIndMaxAndMin[i] = new TBuffer(   (i%2==0)?DataType.DOUBLE:DataType.INT,
                                                        Unit.NONE, 0);
            }
            dValAndIndMaxAndMin[i].setLength(0);
            if(i%2==0) dValAndIndMaxAndMin[i].setType(DataType.DOUBLE);
            else dValAndIndMaxAndMin[i].setType(DataType.INT);
        }
        switch(buff.getType())
        {
            case INT:
            {
                int L = buff.getLength()-1;
                // Only interior points 1 to length - 2 are tested, so the ends are never reported.
                // A maximum must rise strictly from the left and not rise to the right, so a flat
                // top is reported once, at its left edge: [1, 3, 3, 1] gives one maximum at index
                // 1. Minima mirror this.
                for(int i=1; i<L; i++)
                {
                    if( buff.iPointer()[i-1] < buff.iPointer()[i] &&
                        buff.iPointer()[i] >= buff.iPointer()[i+1])
                    {
                        dValAndIndMaxAndMin[0].append((double)buff.iPointer() [i]);
                        dValAndIndMaxAndMin[1].append(i);
                    }
                    if(buff.iPointer()[i-1] > buff.iPointer()[i] &&
                        buff.iPointer()[i] <= buff.iPointer()[i+1])
                    {
                        dValAndIndMaxAndMin[2].append((double)buff.iPointer() [i]);
                        dValAndIndMaxAndMin[3].append(i);
                    }
                }
                break;
            }
            case DOUBLE:
            {
                int L = buff.getLength()-1;
                for(int i=1; i<L; i++)
                {
                    if( buff.dPointer()[i-1] < buff.dPointer()[i] &&
                        buff.dPointer()[i] >= buff.dPointer()[i+1])
                    {
                        dValAndIndMaxAndMin[0].append(buff.dPointer() [i]);
                        dValAndIndMaxAndMin[1].append(i);
                    }
                    if(buff.dPointer()[i-1] > buff.dPointer()[i] &&
                        buff.dPointer()[i] <= buff.dPointer()[i+1])
                    {
                        dValAndIndMaxAndMin[2].append(buff.dPointer() [i]);
                        dValAndIndMaxAndMin[3].append(i);
                    }
                }
                break;
            }
            case COMPLEX:
            {
                // COMPLEX elements are compared and stored by modulus.
                int N = buff.getLength()-1;
                for(int i=1; i<N; i++)
                {
                    if( buff.cPointer()[i-1].abs() < buff.cPointer()[i].abs() &&
                        buff.cPointer()[i].abs() >= buff.cPointer()[i+1].abs())
                    {
                        dValAndIndMaxAndMin[0].append(buff.cPointer() [i].abs());
                        dValAndIndMaxAndMin[1].append(i);
                    }
                    if(buff.cPointer()[i-1].abs() > buff.cPointer()[i].abs() &&
                        buff.cPointer()[i].abs() <= buff.cPointer()[i+1].abs())
                    {
                        dValAndIndMaxAndMin[2].append(buff.cPointer() [i].abs());
                        dValAndIndMaxAndMin[3].append(i);
                    }
                }
                break;
            }
            default:
                VBException.stopHere(buff.getType());
        }
        return dValAndIndMaxAndMin;
    }
    /**
    * Modulus of complex samples.
    * @return a new DOUBLE buffer
    */
    public TBuffer operatorAbs()
    {
        // A new DOUBLE buffer named "abs(name)" receives the moduli; this buffer is unchanged.
        TBuffer retBuff = new TBuffer(DataType.DOUBLE, getUnit(), getLength());
        retBuff.setName("abs("+getName()+")");
        switch(getType())
        {
            case COMPLEX:
            {
                for(int i=0, N = getLength(); i<N; i++)
                {
                    retBuff.dPointer() [i] = cPointer() [i].abs();
                }
                break;
            }
            default:
                VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
        }
        return retBuff;
    }

    public double max()
    {
        // Starts from element 0, so at least one element is needed; Math.max returns NaN when
        // either argument is NaN, so one NaN element makes the result NaN.
        double retVal = Double.NaN;
        switch(getType())
        {
            case INT:
            {
                retVal = iPointer() [0];
                for(int i=1, N = getLength(); i<N; i++)
                {
                    retVal = Math.max(retVal, iPointer() [i]);
                }
                break;
            }
            case DOUBLE:
            {
                retVal = dPointer() [0];
                for(int i=1, N = getLength(); i<N; i++)
                {
                    retVal = Math.max(retVal, dPointer() [i]);
                }
                break;
            }
            default:
                VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
        }
        return retVal;
    }
    public double min()
    {
        // The same scan as max(), using Math.min.
        double retVal = Double.NaN;
        switch(getType())
        {
            case INT:
            {
                retVal = iPointer() [0];
                for(int i=1, N = getLength(); i<N; i++)
                {
                    retVal = Math.min(retVal, iPointer() [i]);
                }
                break;
            }
            case DOUBLE:
            {
                retVal = dPointer() [0];
                for(int i=1, N = getLength(); i<N; i++)
                {
                    retVal = Math.min(retVal, dPointer() [i]);
                }
                break;
            }
            default:
                VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
        }
        return retVal;
    }

    public TBuffer operatorMult(TBuffer operand, TBuffer retBuff)
    {
        // Element-wise product of two DOUBLE buffers of equal length; a null retBuff becomes a
        // copy of this buffer named "a * b", and a given one is resized.
        if(getLength()!=operand.getLength())
        {
            VBException.stopHere("\n\tDifferent lengths: "+getLength()+" != "+operand.getLength(), true);
        }
        if(retBuff==null)
        {
            retBuff = new TBuffer(this);
            retBuff.setName(getName()+" * "+operand.getName());
        }
        retBuff.setLength( getLength() );
        switch(getType())
        {
            case DOUBLE:
                switch(operand.getType())
                {
                    case DOUBLE:
                    {
                        for(int i=0, N = getLength(); i<N; i++)
                        {
                            retBuff.dPointer()[i] = dPointer()[i] * operand.dPointer()[i];
                        }
                        break;
                    }
                    default:
                        VBException.stopHere("Unimplemented for type "+operand.getType(), true);
                }
                break;
            default:
                VBException.stopHere("Unimplemented for type "+getType(), true);
        }
        return retBuff;
    }
    
    public static TUnit slideValue(TBuffer samples, int iCentral, int nWindowLength)
    {
        // Mean over a window of nWindowLength centred at iCentral, with half-width nWindowLength
        // >> 1 and the window clipped at the buffer ends. The divisor stays nWindowLength when the
        // window is clipped: with 10 samples, iCentral 0 and window 5, indices 0 to 2 are summed
        // and divided by 5.
        int sideLen = nWindowLength >> 1,
            Nm1 = samples.getLength()-1,
            iTarget = iCentral, iStart, iEnd;
        double coefAccum = 1.0 / (double)nWindowLength;

        // The returned TUnit copies this buffer's TUnit data; only its value is replaced below.
        TUnit retVal = new TUnit(samples);
        switch(retVal.getType())
        {
            case DOUBLE:
            {
                double tempAccum = 0.0;
                iStart = ( iTarget-sideLen ) >= 0 ? ( iTarget-sideLen ) : 0;
                iEnd = (iTarget + sideLen) <= Nm1 ? (iTarget + sideLen) : Nm1;
                for(int i=iStart; i<=iEnd; i++)
                {
                    tempAccum += samples.dPointer()[i];
                }
                retVal.setValue( tempAccum * coefAccum );
                break;
            }
            case COMPLEX:
            {
                TComplex tempAccum = new TComplex(0.0,0.0);
                iStart = ( iTarget-sideLen ) >= 0 ? ( iTarget-sideLen ) : 0;
                iEnd = (iTarget + sideLen) <= Nm1 ? (iTarget + sideLen) : Nm1;
                for(int i=iStart; i<=iEnd; i++)
                {
                    tempAccum.operatorPlusAssign( samples.cPointer()[i] );
                }
                tempAccum.operatorMultAssign( coefAccum );
                retVal.setValue(tempAccum);
                break;
            }
            default:
                VBException.stopHere("Unimplemented yet for type "+retVal.getType(), true);
        }
        return retVal;
    }
    public TBuffer movingAverage(int length, TBuffer retBuff)
    {
        // Calls slideValue for every index, so the cost grows with length times window. Reading
        // always comes from this buffer, so retBuff must be a different buffer, or written
        // averages would feed later windows. A null retBuff becomes a renamed copy of this buffer.
        if(retBuff==null)
        {
            retBuff = new TBuffer(this);
            retBuff.setName("movingAverage"+length+"("+this.getName()+")");
        }
        else
        {
            retBuff.setLength(getLength());
        }
        for(int i=0, N = getLength(); i<N; i++)
        {
            TUnit value = slideValue(this, i, length);
            retBuff.setValueAt(i, value);
        }
        return retBuff;
    }
    public TUnit setValueAt(int index, TUnit newValue)
    {
        // A negative index counts from the end: -1 is the last logical element. Only DOUBLE into
        // DOUBLE, and DOUBLE or COMPLEX into COMPLEX, are written; the argument itself is
        // returned.
        index = (index<0)? getLength() + index : index;

        switch(getType())
        {
            case DOUBLE:
                switch(newValue.getType())
                {
                    case DOUBLE:
                    {
                        dPointer()[index] = newValue.getValueDouble();
                        break;
                    }
                    default:
                        VBException.stopHere("\n\tUnimplemented for type "+newValue.getType(), true);
                }
                break;
            case COMPLEX:
                switch(newValue.getType())
                {
                    case DOUBLE:
                    {
                        cPointer()[index].operatorAssign( newValue.getValueDouble(), 0.0 );
                        break;
                    }
                    case COMPLEX:
                    {
                        cPointer()[index].operatorAssign( newValue.getValueComplex() );
                        break;
                    }
                    default:
                        VBException.stopHere("\n\tUnimplemented for type "+newValue.getType(), true);
                }
                break;
            default:
                VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
        }
        return newValue;
    }
    public TUnit getValueAt(int index)
    {
        // A new TUnit copied from this buffer's unit data, carrying the value of the element at
        // index.
        TUnit retVal = new TUnit(this);
        switch(getType())
        {
            case DOUBLE:
            {
                retVal.setValue( dPointer()[index] );
                break;
            }
            case COMPLEX:
                retVal.setValue( cPointer()[index] );
                break;
            default:
                VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
        }
        return retVal;
    }
        
    public TBuffer operatorAssign(double[] sourceRays)
    {
        setLength(sourceRays.length);
        System.arraycopy(sourceRays, 0, dPointer(), 0, getLength());
        return this;
    }
    public void copyFrom(TAxis axis) 
    {
        // The length follows the axis size. DATETIME slots receive the TDateTime returned for each
        // axis point instead of having values copied into their existing objects.
        setLength(axis.getSize());
        switch(getType())
        {
            case DOUBLE:
            {
                for(int i=0, N=getLength(); i<N ; i++)
                {
                    dPointer()[i] = axis.getAxisValueDouble(i);
                }
                break;
            }
            case DATETIME:
            {
                for(int i=0, N=getLength(); i<N ; i++)
                {
                    dtPointer()[i] = axis.getAxisValueUnit(i).getValueDateTime();
                }
                break;
            }
            default:
                VBException.stopHere("\n\tUnimplemented for type "+getType(), true);
        }
    }

    static public void hexDump2D(String title, int nMax, int iStep1Row, TBuffer ...hexBuffers)
    {
        // Prints nMax rows for each buffer; row r lists up to nMax elements starting at r *
        // iStep1Row and stops at the buffer end. Example: nMax 4 and iStep1Row 16 print elements
        // 16 to 19 on row 1. INT prints as eight hex digits, BYTE as two, and other types print
        // their type name for each element.
        if(hexBuffers==null || hexBuffers.length<1) return;
        TSystem.println("***************************************"+title+
                        "***"+TSystem.className(TSystem.class)+"hexDump2D: "+"nMax="+nMax+", buffers["+hexBuffers.length+"]:");
        for(int iRow=0; iRow<nMax; iRow++)
        {
            for(int iArray=0; iArray<hexBuffers.length; iArray++)
            {
                TBuffer buff = hexBuffers[iArray];
                if(buff==null) continue;
                System.out.print(String.format( "%s[%d][0-%d]=",
                                                buff.getName(),
                                                iRow,
                                                nMax-1));
                for(int iCol=0; iCol<nMax; iCol++)
                {
                    int iElem = iRow * iStep1Row + iCol;
                    if(iElem>=buff.getLength() ) break;
                    switch(buff.getType())
                    {
                        case INT:System.out.print(String.format( "0x%08X, ",
                                                                 buff.iPointer() [iElem]));
                            break;
                        case BYTE:System.out.print(String.format( "0x%02X, ",
                                                                  buff.bPointer() [iElem]));
                            break;
                        default:
                            System.out.print(buff.getType().toString()+", ");
                    }

                }
                TSystem.println(";");
            }
        }
        TSystem.println("***************************************"+title+
                        "***"+TSystem.className(TSystem.class)+"hexDump2D: "+"nMax="+nMax+", buffers["+hexBuffers.length+"].");

    }
    static public void operatorNOT(TBuffer ...buffs)
    {
        if(buffs==null || buffs.length<1) return;
        for(int i=0; i<buffs.length; i++)
        {
            TBuffer buff= buffs[i];
            if( null == buff ) continue;
            switch(buff.getType())
            {
                case INT:
                    for(int iC=0, N = buff.getLength(); iC<N; iC++)
                    {
                        // Bitwise complement. For BYTE, the & 0xFF and the byte cast keep the same
                        // low eight bits, so 0x0F becomes 0xF0.
                        buff.iPointer()[iC] = ~ buff.iPointer()[iC];
                    }
                    break;
                case BYTE:
                    for(int iC=0, N = buff.getLength(); iC<N; iC++)
                    {
                        buff.bPointer()[iC] = (byte) ((~ buff.bPointer()[iC])&0xFF);
                    }
                    break;
                default:
                    VBException.stopHere("\n\t"+TSystem.className(TBuffer.class)+".operatorNOT: unimplemented type "+buff.getType(), true);
            }
        }
    }
    static public void operatorSwapBits( int nShiftByte , TBuffer ...buffs)
    {
        if(buffs==null || buffs.length<1) return;
        // Swaps bit field 0..n-1 with field n..2n-1 in each byte and clears higher bits. Example
        // with n 4: 0x3A becomes 0xA3. With n 2, 0xFF becomes 0x0F because bits 4 to 7 are
        // dropped. The mask after the right shift removes the sign bits that shifting a negative
        // byte brings in.
        int mask = (1 << nShiftByte) - 1;
        for(int i=0; i<buffs.length; i++)
        {
            TBuffer buff= buffs[i];
            if( null == buff ) continue;
            switch(buff.getType())
            {
                case BYTE:
                    for(int iC=0, N = buff.getLength(); iC<N; iC++)
                    {
                        buff.bPointer()[iC] = (byte)( ( (buff.bPointer()[iC]>>nShiftByte) & mask)
                                                    | ((buff.bPointer()[iC]&mask) << nShiftByte));
                    }
                    break;
                default:
                    VBException.stopHere("\n\t"+TSystem.className(TBuffer.class)+".operatorNOT: unimplemented type "+buff.getType(), true);
            }
        }
    }
        
    public TBuffer real(TBuffer retVal)
    {
        if(retVal==null)
        {
            // retVal is forced to DOUBLE and to this buffer's length, so its old values are
            // discarded when its type changes; only a COMPLEX source has a case.
            retVal = new TBuffer("Re("+getName()+")", DataType.DOUBLE, getUnit(), getLength());
        }
        retVal.setType(DataType.DOUBLE);
        retVal.setLength( getLength() );
        
        switch(getType())
        {
            case COMPLEX:
            {
                for(int i=0, N = getLength(); i<N; i++)
                {
                    retVal.dPointer()[i] = cPointer()[i].real;
                }
                break;
            }
            default:
                VBException.stopHere(getType());
        }
        return retVal;
    }
    public TBuffer imag(TBuffer retVal)
    {
        if(retVal==null)
        {
            retVal = new TBuffer("Im("+getName()+")", DataType.DOUBLE, getUnit(), getLength());
        }
        retVal.setType(DataType.DOUBLE);
        retVal.setLength( getLength() );
        
        switch(getType())
        {
            case COMPLEX:
            {
                for(int i=0, N = getLength(); i<N; i++)
                {
                    retVal.dPointer() [i] = cPointer()[i].imag;
                }
                break;
            }
            default:
                VBException.stopHere(getType());
        }
        return retVal;
    }
////////////////////////////
    public void append( int value )
    {
        // Each append grows the length by one. Past the capacity, setLength allocates an array of
        // exactly the new length and copies everything, so a long series of appends copies the
        // data again each time.
        setLength(getLength()+1);
        iPointer () [getLength()-1] = value;
    }
    public void append( double value )
    {
        setLength(getLength()+1);
        dPointer () [getLength()-1] = value;
    }
    public void append( TComplex value )
    {
        setLength(getLength()+1);
        cPointer () [getLength()-1].operatorAssign( value );
    }
    public void append( TVector value )
    {
        setLength(getLength()+1);
        // A TBearingDirection is stored as a new object of that class that replaces the slot's
        // object; any other vector is value-assigned into the TVector already in the slot.
        if(value instanceof TBearingDirection)
        {
            vPointer () [getLength()-1] = new TBearingDirection((TBearingDirection)value);
        }
        else
        {
            vPointer () [getLength()-1].operatorAssign( value );
        }
    }

    public void copyPartFrom(TBuffer src, int srcOffset)
    {
        // Fills this buffer's current length from src starting at srcOffset; the length is not
        // changed, and the switch reads src's type while writing this buffer's array, so both must
        // have the same type. Example: length 3 and srcOffset 5 copy src elements 5, 6 and 7.
        switch(src.getType())
        {
            case DOUBLE:
                for(int i=0, N=getLength(); i<N; i++) dPointer()[i] = src.dPointer()[i + srcOffset];
                break;
            case COMPLEX:
                for(int i=0, N=getLength(); i<N; i++) cPointer()[i].operatorAssign(src.cPointer()[i + srcOffset]);
                break;
            default:
                VBException.stopHere(src.getType());
        }
    }
    public void copyPartTo(TBuffer dst, int dstOffset)
    {
        // Writes this buffer into dst from dstOffset; dst's length is not changed, so it must
        // already cover dstOffset plus this length.
        switch(getType())
        {
            case DOUBLE:
                for(int i=0, N=getLength(); i<N; i++) dst.dPointer()[i + dstOffset] = dPointer()[i];
                break;
            case COMPLEX:
                for(int i=0, N=getLength(); i<N; i++) dst.cPointer()[i + dstOffset].operatorAssign(cPointer()[i]);
                break;

            default:
                VBException.stopHere(dst.getType());
        }
    }

    public static final TBuffer operatorLogAssign(TBuffer a)
    {
        switch(a.getType())
        {
            case DOUBLE:
                // Natural logarithm in place: 0 gives negative infinity and a negative value gives
                // NaN, as Math.log defines.
                for(int i=0, N=a.getLength(); i<N; i++) a.dPointer()[i] = Math.log(a.dPointer()[i]);
                break;
            default:
                VBException.stopHere(a.getType());
        }
        return a;
    }

    public TBuffer operatorDivideAssign(TBuffer divisor)
    {
        switch(getType())
        {
            case DOUBLE:
                switch(divisor.getType())
                {
                    case DOUBLE:
                        // Only the shorter length is divided; dividing by 0 gives infinity or NaN
                        // under double arithmetic.
                        for(int i=0, N=Math.min(getLength(), divisor.getLength()); i<N; i++)
                        {
                            dPointer()[i] /= divisor.dPointer()[i];
                        }
                        break;
                    default:
                        VBException.stopHere(divisor.getType());
                }
                break;
            default:
                VBException.stopHere(getType());
        }
        return this;
    }

    public  TBuffer copyTo(TBuffer dst, int offset)
    {
        // DOUBLE only: this buffer's elements are block-copied into dst starting at offset, so dst
        // must be DOUBLE with room for offset plus this length; the method returns this, not dst.
        double[] src = null, dst2 = null;
        switch(this.getType())
        {
            case DOUBLE:
                src = this.dPointer();
                dst2 = dst.dPointer();
                break;
            default:
                VBException.stopHere(this.getType());
        }
        if(src!=null && dst2!=null)
            System.arraycopy(src, 0, dst2, offset, this.getLength());
        return this;
    }
}
