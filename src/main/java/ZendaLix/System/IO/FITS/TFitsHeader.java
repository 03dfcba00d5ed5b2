/*
 * Holds a FITS image as a list of 80-byte header cards plus the raw pixel bytes, which are decoded
 * into the integer slice buffers inherited from TAnyData. Reading runs through read: it parses
 * cards up to END, skips the block padding, checks BITPIX and NAXIS, reads the raw bytes, calls
 * setDimensions and then readBytes. readBytes unpacks the bytes using bigEndian, columnWise and
 * nBytesPerPixel, so these must be set before read runs. write sends only the cards and buffByte,
 * so code that edits pixels and wants them saved must update both the slices and the raw bytes.
 * Images, brightness, debayering, regions, socket sending and camera summaries all work from this
 * shared state.
 */
package ZendaLix.System.IO.FITS;

import ZendaLix.System.ACommand;
import ZendaLix.System.IO.TAnyEndianFileInputStream;
import ZendaLix.System.IO.TAnyEndianFileOutputStream;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType.DataType;
import ZendaLix.TBuffer;
import ZendaLix.TUnit;
import ZendaLix.TUnit.Unit;
import ZendaLix.VBException;
import ZendaLix.vizu.TDialog;

import MiteNex.VBEvent;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.Vector;

public class TFitsHeader extends TAnyData {

    /**
     * Bayer mosaic orders; parse maps 0..3 back to a constant through BayerPatterns.
     */
    static public enum BayerPattern {
	RG(0),
	BG(1),
	GR(2),
	GB(3);
	
	private int iValue = -1;
	BayerPattern(int iValue) { this.iValue = iValue; }
	public int getValue() { return iValue; }
	/**
	 * Returns BayerPatterns[index] for 0 ≤ index < 4. Any other index, such as -1 or 4, throws
	 * VBException instead of returning null.
	 */
	public static final BayerPattern parse(int index) throws VBException {
	    BayerPattern retVal = null;
	    if ( (0 <= index) && (index < BayerPatterns.length) )
		retVal = BayerPatterns[index];
		else
		    throw new VBException(TFitsHeader.class.getSimpleName() + ".BayerPattern.parse(int iValue = " + index + "): index out of bounds");
	    return retVal;
	}
    }

    /**
     * Indexed by BayerPattern.parse; the position of each entry equals its getValue().
     */
    public static final BayerPattern  BayerPatterns[] = {
	BayerPattern.RG,
	BayerPattern.BG,
	BayerPattern.GR,
	BayerPattern.GB
    };
    
    /**
     * funSend writes this same text ahead of the FITS bytes it sends over a socket.
     */
    public static final String socketHeader = "Sending FITSHeader...";

    /**
     * Maps each choice to the BufferedImage type constant that getImage uses for 3-byte pixels.
     */
    static public enum ColorModel {
	TYPE_INT_BGR(BufferedImage.TYPE_INT_BGR),
	TYPE_INT_RGB(BufferedImage.TYPE_INT_RGB),
	TYPE_3BYTE_BGR(BufferedImage.TYPE_3BYTE_BGR);
	
	int iValue = -1;
	ColorModel(int iValue) { this.iValue = iValue; }
	public int getValue() { return iValue; }
    }
    public static final ColorModel ColorModels[] = {
	ColorModel.TYPE_INT_BGR,
	ColorModel.TYPE_INT_RGB,
	ColorModel.TYPE_3BYTE_BGR
    };
    
    /**
     * Shows the names of ColorModels in a dialog with the given model preselected. If
     * TDialog.selectItem returns a negative index, the given model is returned unchanged;
     * otherwise the picked entry is returned.
     */
    public static final ColorModel selectColorModel(ColorModel defaultColorModel) {
	ColorModel colorModel = defaultColorModel;
	int iSelect = -1;
	Vector <String>sV = new Vector<String>();
	for (int i=0; i<ColorModels.length; i++) {
	    sV.add(ColorModels[i].toString());
	    if (colorModel.equals(ColorModels[i])) iSelect = i;
	}
	int iItem = TDialog.selectItem("Select " + TSystem.className(TFitsHeader.class) + ".ColorModel", sV, iSelect);
	if (iItem >= 0)
	    colorModel = ColorModels[iItem];
	return colorModel;
    }


    public static final ColorModel defaultColorModel = ColorModels[0];
    /**
     * The model getImage uses for 3-byte pixels; getImage(cm) overwrites it whenever cm is
     * non-null.
     */
    public ColorModel colorModel = defaultColorModel;
    public  ColorModel getColorModel() { return colorModel; }

    /**
     * Width and height come only from INT-typed NAXIS1 and NAXIS2 cards; a missing or non-INT card
     * leaves that side at 0.
     */
    public Dimension getSize() {
	Dimension size = new Dimension(0,0);
	
	TFITSCard fCard = getCard("NAXIS1");
	if (fCard != null) {
	    if (fCard.getType().equals(DataType.INT))
		size.width = fCard.getValueInt();
	}

	fCard = getCard("NAXIS2");
	if (fCard != null) {
	    if (fCard.getType().equals(DataType.INT))
		size.height = fCard.getValueInt();
	}
	
	return size;
    }
    
    /**
     * Builds an empty image: indices is sized to the rank, then initialize writes the standard
     * cards and sizes the raw buffer. Example: bitPix 16 with dimensions 640 and 480 gives 2 bytes
     * per pixel and a 614400-byte buffer.
     */
    public TFitsHeader(int bitPix, int... dimensions) throws VBException {
	super(new TUnit(TFitsHeader.class.getSimpleName(), 1, Unit.NONE), dimensions);
	indices = new int[dimensions.length];
	initialize(bitPix);
    }
    
    
    /**
     * Reads at once with the default flags (big-endian, row-wise), because readBytes decodes
     * during read. Use the three-argument stream constructor to decode with other flags. The
     * stream is kept in pIS and is not closed here.
     */
    public TFitsHeader(InputStream pIS) throws VBException {
	super(new TUnit(TFitsHeader.class.getSimpleName(), 1, Unit.NONE), new int[] { 0 });
	this.pIS = pIS;
	read(pIS);
    }
    
    /**
     * The private constructor opens and reads the file stream. Afterwards the stream is closed and
     * pIS cleared, so no file handle stays open; close failures are only printed.
     */
    public TFitsHeader(File file) throws FileNotFoundException, VBException {
	this(new TAnyEndianFileInputStream(file, true), file);
	this.myFile = file;
	if (pIS instanceof TAnyEndianFileInputStream) {
	    try {
		pIS.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    pIS = null;
	}
    }

    /**
     * Stream the header was read from; the File constructor clears it after reading.
     */
    private InputStream pIS = null;

    /**
     * If read fails, the file stream is closed before the exception is rethrown, because in that
     * case the public File constructor never reaches its own close.
     */
    private TFitsHeader(InputStream fileIS, File file) throws VBException {
	super(new TUnit(TFitsHeader.class.getSimpleName(), 1, Unit.NONE), new int[] { 0 });
	this.pIS = fileIS;
	this.myFile = file;
	try {
	    read(fileIS);
	} catch (VBException e) {
	    try {
		fileIS.close();
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	    throw e;
	}
    }

    
    /**
     * read from InputStream pIS
     * @param pIS
     * @param bigEndian
     * @param columnWise
     * @throws VBException
     */
    public TFitsHeader(InputStream pIS, boolean bigEndian, boolean columnWise) throws VBException {
	super(new TUnit(TFitsHeader.class.getSimpleName(), 1, Unit.NONE), new int[] { 0 });
	// The flags are set before read because readBytes, called at the end of read, decodes the raw
	// bytes with them. Changing them afterwards does not re-decode the slices.
	this.setBigEndian(bigEndian);
	this.setColumnWise(columnWise);
	this.pIS = pIS;
	read(pIS);
    }

    /**
     * Copies the flags, the axis lengths, the raw bytes and each TFITSCard entry of the template
     * as new objects, so editing the copy's cards or bytes leaves the template unchanged. Only
     * parameter-block entries that are TFITSCard are copied by the loop below.
     */
    public TFitsHeader(TFitsHeader template) {
	super(template);
	this.bigEndian = template.bigEndian;
	this.colorModel = template.colorModel;
	this.columnWise = template.columnWise;
	this.nBytesPerPixel = template.nBytesPerPixel;
	this.indices = new int[template.indices.length];
	System.arraycopy(template.indices, 0, this.indices, 0, this.indices.length);
	
	this.deBayered = template.deBayered;
	if (template.buffByte != null)
	    this.buffByte = new TBuffer(template.buffByte);
	
	TUnit unit = null;
	TFITSCard card = null;
	int nItems = template.getParameterBlock().size();
	for (int i=0; i<nItems; i++) {
	    unit = template.getParameterBlock().get(i);
	    if (unit instanceof TFITSCard) {
		card = (TFITSCard)unit;
		this.addCard(new TFITSCard(card));
	    }
	}

	// The loop holds the template list's lock while it walks the list and registers each listener
	// on this object.
	if ((this.vbEventList != null) && (template.vbEventList != null))
	    synchronized (template.vbEventList) {
		for (int i=0; i<template.vbEventList.size(); i++)
		    this.vbEventList.addVBEventListener(template.vbEventList.get(i));
	    }
    }
    
    /**
     * constructs a TFitsHeader with a region of interest
     * @param irc
     * @param left
     * @param width
     * @param top
     * @param height
     * @throws VBException
     */
    public TFitsHeader(TFitsHeader irc, int left, int width, int top, int height) throws VBException {
	// Creates a fresh width×height image with the source's BITPIX and new SIMPLE, BITPIX, NAXIS,
	// NAXIS1, NAXIS2 and END cards. The loop below then copies only source cards whose names are
	// not yet present, so the source's NAXIS1 and NAXIS2 cannot overwrite the new size.
	this(irc.getBitPix(), width, height);

	// Byte order must match the source before setPixel writes raw bytes below.
	this.setBigEndian(irc.isBigEndian());
	TUnit unit = null;
	TFITSCard card = null;
	int nItems = irc.getParameterBlock().size();
	
	// create this's Parameter Block
	for (int i=0; i<nItems; i++) {
	    unit = irc.getParameterBlock().get(i);
	    if (unit instanceof TFITSCard) {
		card = (TFITSCard)unit;
		TUnit newUnit = null;
		for (int j=0; j<this.getParameterBlock().size(); j++) {
		    unit = this.getParameterBlock().get(j);
		    if (unit instanceof TFITSCard)
			if (unit.getName().equals(card.getName())) {
			    newUnit = unit;
			    break;
			}
		}
		if (newUnit == null)
		    this.addCard(new TFITSCard(card));
	    }
	}
	
	// Each pixel is written twice: into the raw bytes (a null buffer selects buffByte), which
	// write outputs, and into the int slices, which getPixel and getImage read. Source pixel
	// (left+i, top+j) lands at (i, j); unlike getRegion, nothing here checks the bounds.
	for (int i=0; i<width; i++) {
	    for (int j=0; j<height; j++) {
		int pixel = irc.getPixel(left + i, top + j);
		this.setPixel(pixel, null, i, j);
		this.setPixel(pixel, i, j);
	    }
	}
	return;
    }

    /**
     * Axis lengths taken from the NAXISi cards or the construction dimensions; readBytes also
     * overwrites entries when it uses the array as a scratch index vector.
     */
    public int indices[] = null;
    /**
     * Raw pixel bytes in FITS data-unit order, nBytesPerPixel bytes per pixel; initialize or read
     * sets its length.
     */
    private TBuffer buffByte = new TBuffer("buffByte", DataType.BYTE, Unit.NONE, 0);
    public TBuffer getByteBuffer() { return buffByte; }
    
    /**
     * Computed as (BITPIX+7)/8, so 8 gives 1, 16 gives 2 and 24 gives 3. It stays -1 until
     * initialize or read runs.
     */
    private int nBytesPerPixel = -1;
    
    /**
     * When true, toLinearIndex makes the last index vary fastest; the row-wise default makes the
     * first index vary fastest.
     */
    boolean columnWise = false;
    public  boolean isColumnWise() { return columnWise; }
    public  void	setColumnWise(boolean columnWise) { this.columnWise = columnWise; }
    
    /**
     * Byte order used to decode and encode pixels; write turns a little-endian 16-bit image
     * big-endian by swapping its bytes in place.
     */
    boolean bigEndian = true;
    public  boolean isBigEndian() { return bigEndian; }
    public  void    setBigEndian(boolean bigEndian) { this.bigEndian = bigEndian; }
    
    /**
     * Cache filled by getTimeObservation.
     */
    TUnit uTimeObservation = null;
    /**
     * Set by the File constructors and by write(File); getTimeObservation falls back to this
     * file's name.
     */
    private File myFile = null;
    public File getFile() { return myFile; }

    
    /**
     * skipRemainder of last block of blockLength bytes
     */
    public static final int blockLength = 2880;
    /**
     * Pads the last 2880-byte block. On an InputStream it reads and discards the padding; on an
     * OutputStream it writes space bytes (32). The count is nLeft = (2880 − nRead % 2880) % 2880,
     * so 8 cards (640 bytes) give 2240, while 0 or 2880 bytes give 0 and nothing happens. Any
     * other stream type throws.
     */
    private void skipRemainder(Object aStream, long nRead) throws VBException {
	int nLeft = ((int)((blockLength - (nRead % blockLength)) % blockLength));
	if (nLeft > 0) {
	    byte bb[] = new byte[blockLength];
	    int nMax = -1;
	    if (aStream instanceof InputStream) {
		InputStream inStream = (InputStream)aStream;
		// The loop stops once the padding is consumed or read returns 0 or -1. A stream that ends
		// early leaves the rest unread without an exception.
		do {
		    try {
			nMax = Math.min(bb.length, nLeft);
			int nRepeat = 3;
			for (int i=0; i<nRepeat; i++) {
			    if (inStream.available() < nMax)
				TSystem.sleep(100);
			    else
				break;
			}
			// After up to three waits of 100 ms, the read blocks until padding bytes arrive.
			nMax = inStream.read(bb, 0, nMax);
			nLeft -= nMax;
		    } catch (Exception ex) {
			ex.printStackTrace();
			nMax = -1;
			// Any exception from available, sleep or read is rethrown as a VBException that names
			// skipRemainder.
			throw new VBException(String.format("%s.%s: %s", 
								TSystem.className(this), "skipRemainder",
								ex.getMessage()));
		    }
		} while ((nLeft > 0) && (nMax > 0));
	    } else if (aStream instanceof OutputStream) {
		OutputStream outStream = (OutputStream)aStream;
		for (int i=0; i<bb.length; i++) bb[i] = 32;
		do {
		    try {
			nMax = Math.min(bb.length, nLeft);
			outStream.write(bb, 0, nMax);
			nLeft -= nMax;
		    } catch (IOException e) {
			e.printStackTrace();
			nMax = -1;
			throw new VBException(String.format("%s.%s: %s", 
								TSystem.className(this), "skipRemainder",
								e.getMessage()));
		    }
		} while ((nLeft > 0) && (nMax > 0));
	    } else
		throw new VBException(String.format("%s.%s: %s", TSystem.className(this), "skipRemainder", "Unimplemented aStream = " + aStream));
	}
    }
	
    
    /**
     * initialize TFitsHeader
     * @param bitPix
     * @throws VBException
     */
    protected void initialize(int bitPix) throws VBException {
	/**
	 * reset nBytesPerPixel
	 * initialize parameterBlock
	 * set fixed FITS cards
	 */
	this.nBytesPerPixel = (bitPix + 7) / 8;
	TFITSCard fCard = null;
	// Clearing first lets initialize rebuild the card list from scratch. The cards come out in the
	// order SIMPLE, BITPIX, NAXIS, NAXISn, END, because addCard appends while the list does not
	// yet end with END.
	getParameterBlock().clear();
	fCard = TFITSCard.simpleCard(true, null);
	addCard(fCard);
	fCard = new TFITSCard("BITPIX", bitPix, Unit.NONE, "Bits per pixel");
	addCard(fCard);
	fCard = new TFITSCard("NAXIS",  getRank(), Unit.NONE, getRank() + "D data");
	addCard(fCard);
	// Starts the byte count at the bytes per pixel and multiplies in each axis length, for example
	// 2 × 640 × 480 = 614400.
	int linearIndex = this.nBytesPerPixel;
	for (int i=0; i<getRank(); i++) {
	    String	sName = "NAXIS" + (i+1);
	    fCard = new TFITSCard(sName, getDimension(i), Unit.NONE, sName + " length [pix]");
	    addCard(fCard);
	    linearIndex *= getDimension(i);
	}
	// END goes last; later addCard calls insert new cards before it.
	fCard = TFITSCard.endCard();
	addCard(fCard);
	
	// allocate the data buffer (filling will take place at read/write time)
	this.buffByte.setLength(linearIndex);
    }
    
    
    /**
     * read TFitsHeader from inStream
     * @param inStream
     * @throws VBException
     */
    protected void read(InputStream inStream) throws VBException {
	// A null stream is rejected before any card is read.
	if (inStream == null)
	    throw new VBException(TSystem.className(this) + ".read(inStream): inStream = " + inStream);
	
	/**
	 * read FITS card image
	 * until (END CARD) is reached
	 */
	long nRead = 0;
	TFITSCard fCard = null;
	// Each card adds 80 bytes to nRead so skipRemainder can skip the header padding; 10 cards give
	// 800 bytes, so 2080 bytes are skipped.
	fCard = new TFITSCard(inStream);
	while (fCard != null) {	    
	    nRead += 80;
	    addCard(fCard);
	    if (fCard.isEndCard())
		break;
	    fCard = new TFITSCard(inStream);
	}
	skipRemainder(inStream, nRead);
	
	/**
	 * parse BITPIX card
	 * set nBytesPerPixel
	 */
	String sName = "BITPIX";
	// BITPIX must be a positive integer; the upper limit keeps bitPix + 7 from overflowing int.
	fCard = getCard(sName);
	if (fCard == null)
	    throw new VBException(TSystem.className(this) + ".read(inStream): obligatory card '" + sName + "' is missing");
	int bitPix = fCard.getValueInt();
	if ((bitPix <= 0) || (bitPix > Integer.MAX_VALUE - 7))
	    throw new VBException(TSystem.className(this) + ".read(inStream): unsupported " + sName + " = " + bitPix);
	this.nBytesPerPixel = (bitPix + 7) / 8;
	
	/**
	 * parse  NAXIS card
	 * initialize indices[] array
	 */
	sName = "NAXIS";
	// NAXIS must lie in 0..999, the range FITS allows for the axis count.
	fCard = getCard(sName);
	if (fCard == null)
	    throw new VBException(TSystem.className(this) + ".read(inStream): obligatory card '" + sName + "' is missing");
	int nAxis = fCard.getValueInt();
	if ((nAxis < 0) || (nAxis > 999))
	    throw new VBException(TSystem.className(this) + ".read(inStream): invalid " + sName + " = " + nAxis);
	this.indices = new int[nAxis];
	
	/*
	 * TBuffer
	 */
	this.buffByte.setLength(nAxis == 0 ? 0 : this.nBytesPerPixel);
	long nBytesTotal = this.nBytesPerPixel;
	
	/**
	 * parse NAXISi cards
	 * initialize dimensions[] array
	 */
	for (int i=0; i<this.indices.length; i++) {
	    sName = "NAXIS" + (i + 1);
	    fCard = getCard(sName);
	    if (fCard == null)
		throw new VBException(TSystem.className(this) + ".read(inStream): obligatory card '" + sName + "' is missing");
	    int nAxisLength = fCard.getValueInt();
	    if (nAxisLength < 0)
		throw new VBException(TSystem.className(this) + ".read(inStream): invalid " + sName + " = " + nAxisLength);
	    // The product is kept in a long and checked after each axis, so the buffer length never
	    // overflows int. For example, 2 × 50000 × 50000 = 5e9 is rejected at NAXIS2. An axis of
	    // length 0 gives an empty buffer.
	    nBytesTotal *= nAxisLength;
	    if (nBytesTotal > Integer.MAX_VALUE)
		throw new VBException(TSystem.className(this) + ".read(inStream): data size exceeds " + Integer.MAX_VALUE + " bytes at " + sName);
	    this.indices[i] = nAxisLength;
	    // Resizing after each axis leaves the final length equal to the total data size.
	    this.buffByte.setLength((int)nBytesTotal);
	}
	
	int nMax = -1;
	int BUFFER_SIZE = 8192;
	int nReadData = 0;
	try {
	    do {
		// Reads in chunks of at most 8192 bytes until the buffer is full or the stream ends; a
		// short stream then fails the length check below. For an empty buffer the first read asks
		// for 0 bytes and the loop ends at once.
		nMax = inStream.read(this.buffByte.bPointer(), nReadData, Math.min(BUFFER_SIZE, this.buffByte.getLength() - nReadData));
		nReadData += nMax;
	    } while ((nMax > 0) && (nReadData < this.buffByte.getLength()));
	    if (nReadData != this.buffByte.getLength())
		    throw new VBException(TSystem.className(this) + ".read(inStream): ERROR reading data: nRead != buffByte.getLength()  (" + nReadData + " != " + this.buffByte.getLength() + ")"); 
	} catch (IOException e) {
	    throw new VBException(TSystem.className(this) + ".read(inStream): IOException '" + e.getMessage() + "' reading data");
	}
	
	// Skips the data padding, so the stream is left at a 2880-byte boundary after the data unit.
	skipRemainder(inStream, nReadData);
	
	/**
	 * setDimensions
	 * convert the raw bytes into pixels
	 */
	setDimensions(indices);
	readBytes(null);
    }
    
    
    /**
     * Unpacks raw bytes into the int slices with getPixel(TBuffer, ...), so byte order and
     * columnWise apply. Rank 1 fills the single slice. Rank 2 fills one slice per first-axis
     * index, so slice i holds column i over all j. A null buffer means buffByte.
     */
    public void readBytes(TBuffer byteBuffer) throws VBException {
	if (byteBuffer == null)
	    byteBuffer = this.buffByte;
	int i=0, j=0;
	int nLimit = 0;
	
	if (getRank() == 2) {
	    getAxis(0).setName("X");
	    getAxis(1).setName("Y");
	}
	
	TBuffer buff = null;
	switch (getRank()) {
	case 0:
	    break;
	case 1:
	    buff = getSliceBuffer();
	    nLimit = getDimension(0);
	    for (i=0; i<nLimit; i++)
		buff.iPointer()[i] = getPixel(byteBuffer, i);
	    break;
	case 2:
	    // A positive iDebugLimit hex-dumps the first columns after decoding.
	    int iDebugLimit = 0;
	    // when set, 3-byte pixels are stored as their summed brightness
	    boolean bBrightness = false;
	    nLimit = getDimension(0);
	    for (i=0; i<nLimit; i++) {
		buff = getSliceBuffer(i);
		int nRows = getDimension(1);
		for (j=0; j<nRows; j++) {
		    if ((this.nBytesPerPixel == 3) && bBrightness) {
			this.indices[0] = i;
			this.indices[1] = j;
			buff.iPointer()[j] = getBrightness(toLinearIndex(this.indices), byteBuffer);
		    } else
			buff.iPointer()[j] = getPixel(byteBuffer, i, j);
		}
		if (i < iDebugLimit)
		    TBuffer.hexDump2D("readBytes: iX=" + i + ", isC=" + isColumnWise() + ", isB=" + isBigEndian(), iDebugLimit, nLimit, byteBuffer, buff);
	    }
	    break;
	    
	default:
	    /**
	     * fill the first slice, then give up
	     */
	    int	    iSlice[] = new int[getRank() - 1];
	    for (i=0; i<iSlice.length; i++)
		iSlice[i] = 0;
	    buff = getSliceBuffer(iSlice);
	    
	    System.arraycopy(iSlice, 0, this.indices, 0, iSlice.length);
	    
	    nLimit = getDimension(getRank() - 1);
	    for (i=0; i<nLimit; i++) {
		this.indices[iSlice.length] = i;
		buff.iPointer()[i] = getPixel(byteBuffer, this.indices);
	    }
	    
	    throw new VBException(TSystem.className(this) + ".read(inStream): Unimplemented for getRank() = " + getRank() + " > 2");
	}
	return;
    }
    
    /**
     * Turns an index vector into a pixel offset. Row-wise (the default) starts at i0 and adds
     * getDimension(k−1)·ik for each later index, so in a 640×480 image pixel (3, 2) is 3 + 640·2 =
     * 1283. Column-wise uses the Horner form over the later dimensions, giving (3, 2) → 3·480 + 2
     * = 1442. A single index is returned unchanged, which the single-index getBrightness relies
     * on.
     */
    public int toLinearIndex(int ...indices) {
	int linearIndex = indices[0];
	int i;
	if (this.columnWise)
	    for (i=1; i<indices.length; i++)
		linearIndex = linearIndex * getDimension(i) + indices[i];    // columnWise
		else
		    for (i=1; i<indices.length; i++)
			linearIndex += getDimension(i-1) * indices[i];    // rowWise
	return linearIndex;
    }
    
    /**
     * Offset of the pixel's first byte; for example, pixel 1283 at 2 bytes per pixel starts at
     * byte 2566.
     */
    public int toLinearIndexByte(int ...indices) {
	return toLinearIndex(indices) * this.nBytesPerPixel;
    }
    
    /**
     * Builds an int from nBytesPerPixel raw bytes, masking each to 0..255 so it is not
     * sign-extended. Big-endian bytes 0x01 0x02 give 0x0102 = 258; little-endian gives 0x0201 =
     * 513. With 4 bytes, a set top bit gives a negative int.
     */
    public int getPixel(TBuffer inBuff, int ...indices) {
	if (inBuff == null)
	    inBuff = this.buffByte;
	int value = 0;
	int i;
	int linearIndex = toLinearIndexByte(indices);
	if (bigEndian)
	    for (i=0; i<this.nBytesPerPixel; i++)
		value |= (inBuff.bPointer()[linearIndex + i] & 255) << (8 * (this.nBytesPerPixel - 1 - i));
		else
		    for (i=0; i<this.nBytesPerPixel; i++)
			value |= (inBuff.bPointer()[linearIndex + i] & 255) << (i * 8);
	return value;
    }
    
    /**
     * Reverse of getPixel(TBuffer, ...): writes the low nBytesPerPixel bytes of value at the
     * pixel's byte offset in the current byte order. Higher bits are dropped, so 70000 with 2
     * bytes is stored as 70000 & 0xFFFF = 4464.
     */
    public void setPixel(int value, TBuffer inBuff, int ...indices) {
	if (inBuff == null)
	    inBuff = this.buffByte;
	byte b;
	int linearIndex = toLinearIndexByte(indices);
	int i;
	if (bigEndian)
	    for (i=0; i<this.nBytesPerPixel; i++) {
		b = (byte)(255 & (value >> (8 * (this.nBytesPerPixel - 1 - i))));
		inBuff.bPointer()[linearIndex + i] = b;
	    }
	    else
		for (i=0; i<this.nBytesPerPixel; i++)
		    inBuff.bPointer()[linearIndex + i] = (byte)(255 & (value >> i * 8));
    }
    
    /**
     * Decodes pixel linearIndex like getPixel; the pixel index becomes a byte offset through
     * single-index toLinearIndexByte. For 3-byte pixels it returns the sum of the three bytes,
     * e.g. 0x102030 → 16 + 32 + 48 = 96, within 0..765. Other pixel sizes return the raw value.
     */
    public int getBrightness(int linearIndex, TBuffer inBuff) {
	if (inBuff == null)
	    inBuff = this.buffByte;
	int value = 0;
	int i;
	linearIndex = toLinearIndexByte(linearIndex);
	if (isBigEndian())
	    for (i=0; i<this.nBytesPerPixel; i++)
		value |= (inBuff.bPointer()[linearIndex + i] & 255) << (8 * (this.nBytesPerPixel - 1 - i));
		else
		    for (i=0; i<this.nBytesPerPixel; i++)
			value |= (inBuff.bPointer()[linearIndex + i] & 255) << (i * 8);
	if (this.nBytesPerPixel == 3)
	    value = ((value & 0xFF0000) >> 16) + ((value  & 0xFF00) >> 8) + (value  & 0xFF);
	return value;
    }

    
    /**
     * Reads the decoded int slices, not buffByte: the leading rank−1 indices pick the slice and
     * the last index picks the element. Rank 0 returns -1. For rank 2, (i, j) reads slice i at j,
     * matching how readBytes filled them.
     */
    public int getPixel(int ...indices) {
	int value = -1;
	TBuffer buff = null;
	switch (getRank()) {
	case 0:
	    break;
	case 1:
	    buff = getSliceBuffer();
	    value = buff.iPointer()[indices[0]];
	    break;
	default:
	    int	    iSlice[] = new int[getRank() - 1];
	    System.arraycopy(indices, 0, iSlice, 0, iSlice.length);
	    buff = getSliceBuffer(iSlice);
	    value =  buff.iPointer()[indices[indices.length - 1]];
	    break;
	}
	return value;
    }
    
    /**
     * Writes only the int slices; buffByte, and therefore write output, stays unchanged. Callers
     * that need the change saved also call setPixel(value, null, ...). Rank 0 does nothing.
     */
    public void setPixel(int value, int ...indices) {
	TBuffer buff = null;
	switch (getRank()) {
	case 0:
	    break;
	case 1:
	    buff = getSliceBuffer();
	    buff.iPointer()[indices[0]] = value;
	    break;
	default:
	    int	    iSlice[] = new int[getRank() - 1];
	    System.arraycopy(indices, 0, iSlice, 0, iSlice.length);
	    buff = getSliceBuffer(iSlice);
	    buff.iPointer()[indices[indices.length - 1]] = value;
	    break;
	}
    }
    
    /**
     * getParametersByName supplies the candidates. A candidate matches when its name, upper-cased
     * and cut to the 8-character FITS keyword length, equals the upper-cased sName. Returns the
     * first match or null, so an sName longer than 8 characters never matches.
     */
    public TFITSCard getCard(String sName) {
	TFITSCard fCard = null;
	ArrayList<TUnit> fItems = getParameterBlock().getParametersByName(sName);
	TUnit item = null;
	for (int i=0; i<fItems.size(); i++) {
	    item = fItems.get(i);
	    String itemName = item.getName().toUpperCase();
	    if (itemName.length() > 8)
		itemName = itemName.substring(0, 8);
	    sName = sName.toUpperCase();
	    if ((item instanceof TFITSCard) && itemName.equals(sName)) {
		fCard = (TFITSCard) item;
		break;
	    }
	}
	return fCard;
    }
    
    /**
     * Keeps END last: a non-END card goes just before a trailing END card, or is appended when the
     * list does not end with END. END cards are always appended, and null is ignored.
     */
    public void	addCard(TFITSCard fCard) {
	if (fCard != null) {
	    if (fCard.isEndCard())
		getParameterBlock().add(fCard);
	    else { // insert "right before" (END CARD)
		int iPos = getParameterBlock().size() - 1;
		TFITSCard fEndCard = null;
		TUnit item = null;
		if (iPos >= 0) {
		    item = getParameterBlock().get(iPos);
		    if (item instanceof TFITSCard)
			fEndCard = (TFITSCard)item;
		}
		if ((fEndCard != null) && fEndCard.isEndCard())
		    getParameterBlock().add(getParameterBlock().size() - 1, fCard);
		else
		    getParameterBlock().add(fCard);
	    }
	}
    }
    
    private BufferedImage image = null;
    public  BufferedImage getImage() { return image; }
    public  void	  setImage(BufferedImage img) { this.image = img; }
    /**
     * Builds a BufferedImage from a rank-2 INT image and also stores it in image. Any other rank,
     * type or pixel size (other than 1, 2 or 3 bytes) returns null and stores null. A non-null cm
     * replaces colorModel for later calls too.
     */
    public  BufferedImage getImage(ColorModel cm) {
	BufferedImage image = null;
	if (cm != null)
	    colorModel = cm;
	if ( (this.getRank() == 2) 
		&& this.getType() == DataType.INT) {
	    Object o = null;
	    
	    int iMax = this.getDimension(0);
	    int jMax = this.getDimension(1);
	    double dMax = 0;
	    double minMax[] = null;

	    switch (nBytesPerPixel) {
	    // 8-bit data goes straight into a gray byte raster; slice i becomes image column x = i.
	    case 1:
		image = new BufferedImage(iMax, jMax, BufferedImage.TYPE_BYTE_GRAY);
		for (int i=0; i<iMax; i++) {
		    TBuffer buff = getSliceBuffer(i);
		    for (int j=0; j<jMax; j++) {
			image.getRaster().setSample(i, j, 0, buff.iPointer()[j]);
		    }
		}
		break;
	    case 2:
		minMax = this.getMinMaxPointer();
		
		// Stretches 16-bit data whose range is under 65535 by the factor 65535/(max−min). With min
		// 100 and max 1100 the factor is 65.535, so value 600 becomes round(500 · 65.535) = 32768.
		// A zero range leaves dMax at 0 and the values unscaled.
		dMax = minMax[1] - minMax[0];
		if (dMax > 0)
		    dMax = 65535.0 / dMax;
		// stretch the value range to 16 bits when it is narrower
		boolean bScale = !Double.isInfinite(dMax) && (dMax > 1);
		image = new BufferedImage(iMax, jMax, BufferedImage.TYPE_USHORT_GRAY);
		for (int i=0; i<iMax; i++) {
		    TBuffer aBuff = getSliceBuffer(i);
		    for (int j=0; j<jMax; j++) {
			int value = aBuff.iPointer()[j];
			if (bScale)
			    value = (int)Math.round( (value - minMax[0]) * dMax);
			image.getRaster().setSample(i, j, 0, value);
		    }
		}
		break;
	    case 3:
		// 3-byte pixels are packed RGB ints passed to setRGB; colorModel only chooses the image
		// type.
		image = new BufferedImage(iMax, jMax, colorModel.getValue());
		for (int i=0; i<iMax; i++) {
		    TBuffer buff = getSliceBuffer(i);
		    for (int j=0; j<jMax; j++) {
			image.setRGB(i, j, buff.iPointer()[j]);
		    }
		}
		break;
	    default:
		break;
	    }
	}
	this.image = image;
	return image;
    }
    
    /**
     * Relies on a BITPIX card being present, which read and initialize ensure.
     */
    public int getBitPix() {
	TFITSCard card = getCard("BITPIX");
	return card.getValueInt();
    }
    
    /**
     * Copies a rectangle of a rank-2 image into a new image. The rectangle must have positive size
     * and lie inside the image: x ≥ 0 and x + width ≤ getDimension(0), and the same for y with
     * getDimension(1). Otherwise, or if building the copy throws, it returns null. Only the
     * standard cards from initialize are present in the copy.
     */
    public TFitsHeader getRegion(Rectangle roiPIX) {
	TFitsHeader roiFitsHeader = null;
	
	boolean ok = (roiPIX != null);
	if (ok)
	    ok &= (getRank()	== 2);
	if (ok)
	    ok &= (roiPIX.x	>= 0);
	if (ok)
	    ok &= (roiPIX.width	> 0);
	if (ok)
	    ok &= (roiPIX.x + roiPIX.width <= getDimension(0));
	
	if (ok)
	    ok &= (roiPIX.y	>= 0);
	if (ok)
	    ok &= (roiPIX.height  > 0);
	// The region must end inside the image, at the last column or row at the latest.
	if (ok)
	    ok &= (roiPIX.y + roiPIX.height <= getDimension(1));
	
	if (ok)
	    try {
		roiFitsHeader = new TFitsHeader(getBitPix(), roiPIX.width, roiPIX.height);
		for (int i=0; i<roiPIX.width; i++)
		    for (int j=0; j<roiPIX.height; j++) {
			int pixValueInt = getPixel(roiPIX.x + i, roiPIX.y + j);
			roiFitsHeader.setPixel(pixValueInt, null, i, j);
			roiFitsHeader.setPixel(pixValueInt, i, j);
		    }
		
		// Axes are generated from the region's origin in steps of 1.0, so they carry the source
		// position of each column and row.
		roiFitsHeader.getAxis(0).generate(roiPIX.x, 1.0, roiPIX.width);
		roiFitsHeader.getAxis(1).generate(roiPIX.y, 1.0, roiPIX.height);
	    } catch (VBException e) {
		roiFitsHeader = null;
	    }
	else
	    roiFitsHeader = null;
	
	return roiFitsHeader;
    }
    
    /**
     * computes the brightness of all pixels of inBuff into brightnessBuff
     * @param inBuff
     * @param brightnessBuff
     * @return
     */
    public TBuffer getBrightness(TBuffer inBuff, TBuffer brightnessBuff) {
	if (inBuff == null)
	    inBuff  = this.buffByte;
	// Produces one value per point of getNPoints(). A buffer passed in is retyped to INT and
	// resized, so its earlier contents are replaced. Pixel i is read with the single-index
	// getBrightness, at byte offset i·nBytesPerPixel.
	int nPixels = (int)getNPoints();
	if (brightnessBuff == null) {
	    brightnessBuff = new TBuffer(DataType.INT, Unit.NONE, nPixels);
	    brightnessBuff.setName(TSystem.className(this) + ".getBrighness(TBuffer retVal)");
	} else {
	    brightnessBuff.setType(DataType.INT);
	    brightnessBuff.setLength(nPixels);
	}
	for (int i=0; i<nPixels; i++)
	    brightnessBuff.iPointer()[i] = getBrightness(i, inBuff);

	return brightnessBuff;
    }
    
    /**
     * Writes every card (80 bytes each), pads the header to a 2880-byte block, then writes
     * buffByte and pads it. A File target gets its own stream, is remembered in myFile and is
     * closed afterwards; an OutputStream is flushed but left open. Returns null on success or an
     * error message.
     */
    public String write(Object aStream) {
	
	// A little-endian 16-bit buffer is byte-swapped in place and the flag set to big-endian, so
	// later decoding of buffByte still matches. Byte pairs 0x34 0x12 become 0x12 0x34.
	if (!isBigEndian() && (getBitPix() == 16)) {
	    byte b;
	    for (int i=0, max=buffByte.getLength(); i<max; i+=2) {
		b = buffByte.bPointer()[i+1];
		buffByte.bPointer()[i+1] = buffByte.bPointer()[i];
		buffByte.bPointer()[i] = b;
	    }
	    setBigEndian(true);
	}
	
	String sError = null;
	long nWritten = 0;
	if (aStream instanceof File) {
	    TAnyEndianFileOutputStream outStream = null;
	    File enviaL =  (File)aStream;
	    this.myFile = enviaL;
	    try {
		// The stream is created with isBigEndian(), which the swap above has already set for
		// 16-bit data.
		outStream = new TAnyEndianFileOutputStream(enviaL, isBigEndian());
		
		int nCards = getParameterBlock().size();
		for (int i=0; i<nCards; i++) {
		    TUnit unit = getParameterBlock().get(i);
		    if (unit instanceof TFITSCard) {
			TFITSCard fCard = (TFITSCard)unit;
			fCard.write(outStream);
			nWritten += 80;
		    }
		}
		// Header padding: for example, 12 cards = 960 bytes need 1920 space bytes.
		skipRemainder(outStream, nWritten);
		outStream.write(getByteBuffer().bPointer(), 0, getByteBuffer().getLength());
		skipRemainder(outStream, getByteBuffer().getLength());
	    } catch (FileNotFoundException e) {
		e.printStackTrace();
		sError = e.getMessage();
	    } catch (VBException e) {
		e.printStackTrace();
		return e.getMessage();
	    } catch (IOException e) {
		e.printStackTrace();
		return e.getMessage();
	    } finally {
		// Closing in finally runs after errors too; a garbage collection is then requested.
		if (outStream != null) {
		    outStream.close();
		    outStream = null;
		    System.gc();
		}
	    }
	} else if (aStream instanceof OutputStream) {
	    try {
		OutputStream outStream = (OutputStream) aStream;
		int nCards = getParameterBlock().size();
		for (int i=0; i<nCards; i++) {
		    TUnit unit = getParameterBlock().get(i);
		    if (unit instanceof TFITSCard) {
			TFITSCard fCard = (TFITSCard)unit;
			fCard.write(outStream);
			nWritten += 80;
		    }
		}
		skipRemainder(outStream, nWritten);
		outStream.write(getByteBuffer().bPointer(), 0, getByteBuffer().getLength());
		// The header is already padded to whole blocks, so the data pads on its own count. Example:
		// 614400 data bytes need 1920 more to reach 615360.
		skipRemainder(outStream, getByteBuffer().getLength());
		outStream.flush();
		outStream = null;
	    } catch (FileNotFoundException e) {
		e.printStackTrace();
		sError = e.getMessage();
	    } catch (VBException e) {
		e.printStackTrace();
		sError = e.getMessage();
	    } catch (IOException e) {
		e.printStackTrace();
		sError = e.getMessage();
	    }
	    
	} else
	    sError = TSystem.className(this) + ".write(Object target): Unimplemented target type: " + aStream;

	return sError;
    }

    /**
     * Background send thread; non-null while a send runs, and runSend clears it when funSend
     * returns.
     */
    private Thread	thrSend = null;
    private Runnable	runSend = new Runnable() {
	@Override
	public void run() {
	    funSend();
	    thrSend = null;
	}
    };
    /**
     * Target in "host:port" form, set by send; sServerErr holds the last send result, null on
     * success.
     */
    private String sServerAddr = null;
    private String sServerErr  = null;
    /**
     * With no arguments, splits sServerAddr at its last colon, so "host:4000" gives host and port
     * 4000. It opens a socket, writes the prefix text and then the whole FITS through write, and
     * closes the socket. With a TAnyEndianFileOutputStream as the first argument it writes there
     * instead. An address without a colon sends nothing.
     */
    public	   void	   funSend(Object...	oo ) {
	long lastTime100 = System.currentTimeMillis();
	if ( (oo == null) || (oo.length < 1) ) {
	    sServerErr = null;
	    if ((sServerAddr != null) && (sServerAddr.lastIndexOf(":") >= 0)) {
		try {
		    String  sIP4Address = sServerAddr;
		    int	    ilastTwoPoints = sIP4Address.lastIndexOf(":");
		    // A non-numeric port throws here and is caught below, where its message becomes
		    // sServerErr.
		    int	    jIPPort = Integer.parseInt(sIP4Address.substring(ilastTwoPoints + 1));
	
		    Socket  cnX = new Socket(sIP4Address.substring(0, ilastTwoPoints), jIPPort);
		    try {
		    cnX.getOutputStream().write("Sending FITSHeader...".getBytes());		    
		    sServerErr = write(cnX.getOutputStream());
		    } finally {
			cnX.close();
		    }
		} catch (ConnectException ex) {
		    sServerErr = ex.getMessage();
		} catch (Exception e) {
		    sServerErr = e.getMessage();
		}
	    }
	} else if (oo[0] instanceof TAnyEndianFileOutputStream) {
	    TAnyEndianFileOutputStream outStream = null;
	    try {
			outStream = (TAnyEndianFileOutputStream)oo[0];
			write(outStream);
			sServerErr = null;
	    } catch (Exception e) {
			sServerErr = e.getMessage();
	    }
	}
    }
    
    /**
     * With bDirect, sending runs on the calling thread, so the return value reflects this send.
     * Otherwise a thread is started if none is running, and the return value reflects sServerErr
     * at this moment, which is whatever an earlier send left there. A busy thread sets an error
     * and skips the send.
     */
    public String send(String sServerCMD, boolean bDirect) {
	String sError = TSystem.className(this) + ".send(String sServerCMD=" + sServerCMD + "): ERROR \t";
	this.sServerAddr = sServerCMD;
	
	if (bDirect)
	    funSend();
	else if (thrSend == null) {
	    thrSend = new Thread(runSend, TSystem.className(this) + "::thrSend");
	    thrSend.start();
	} else
	    sServerErr = "thrSend still busy";
	
	// Returns null on success, otherwise a fixed prefix plus the target, not the stored message.
	return sServerErr == null ? null : sError + sServerCMD;
    }

    /**
     * Set by deBayer so the filter runs at most once per image.
     */
    private boolean deBayered = false;

    /**
     * Replaces each pixel of a rank-2 image of at least 2×2 with a mix of its 2×2 block to the
     * right and below, working in place on the int slices. pp holds unmodified copies of columns i
     * and i+1, taken before those columns are overwritten, so each step reads original values. The
     * last column and last row stay unchanged, and buffByte is not touched.
     */
    public void deBayer() {
	
	TBuffer pp[] = null;
	int i=0, j=0;
	if (!deBayered && (getRank() == 2) && (getDimension(0) >= 2) && (getDimension(1) >= 2)) {
	    pp = new TBuffer[2];
	    pp[0] = new TBuffer(getSliceBuffer(0));
	    pp[1] = new TBuffer(getSliceBuffer(1));
	    
	    int nRows = getDimension(1) - 1;
	    int nCols = getDimension(0) - 1;
	    
	    TBuffer buff = null;
	    for (i=0; i<nCols; i++) {
		if (i > 0) {
		    pp[0] = pp[1];
		    pp[1] = new TBuffer(getSliceBuffer(i + 1));
		}
		
		buff = getSliceBuffer(i);
		// combine each 2x2 neighbourhood; the averaged pair depends on column/row parity
		if (i % 2 == 0) {
		    // Value = p0[j] + p1[j+1] + half of a pair, then times 0.25. The pair is the
		    // anti-diagonal when i and j have equal parity, otherwise the same diagonal again.
		    // Example with i and j even: 100 + 50 + (60 + 80)/2 = 220, times 0.25 = 55.
		    for (j=0; j<nRows; j++) {
			buff.iPointer()[j] = pp[0].iPointer()[j];
			buff.iPointer()[j] += pp[1].iPointer()[j + 1];
			if (j % 2 == 0)
			    buff.iPointer()[j] += (pp[0].iPointer()[j + 1] + pp[1].iPointer()[j]) >> 1;
			else
			    buff.iPointer()[j] += (pp[0].iPointer()[j] + pp[1].iPointer()[j + 1]) >> 1;
		    }
		} else {
		    for (j=0; j<nRows; j++) {
			buff.iPointer()[j] = pp[0].iPointer()[j];
			buff.iPointer()[j] += pp[1].iPointer()[j + 1];
			if (j % 2 == 0)
			    buff.iPointer()[j] += (pp[0].iPointer()[j] + pp[1].iPointer()[j + 1]) >> 1;
			else
			    buff.iPointer()[j] += (pp[0].iPointer()[j + 1] + pp[1].iPointer()[j]) >> 1;
		    }
		}
		buff.operatorMultAssign(0.25);
	    }
	    getAxis(0).setName(getAxis(0).getName() + " deBayered");
	    deBayered = true;
	}
	return;
    }
    
    /**
     * Cached lookup that tries DATE_OBS, then DATE-OBS, then IMAGEACQ, then the file name.
     * DATETIME cards are copied, STRING cards are parsed with TUnit.parseUnit, and other types are
     * skipped. The first non-null result is kept and returned by later calls; if none is found the
     * result is null and the search repeats on the next call.
     */
    public TUnit getTimeObservation() {
	if (uTimeObservation == null) {
	    uTimeObservation = null;
	    TFITSCard card = null;
	    for (int i=0; i<3; i++) {
		switch (i) {
		case 0:
		    card = getCard("DATE_OBS");
		    // the card the camera writes
		    if (card == null)
			card = getCard("DATE-OBS");
		    break;
		case 1:
		    card = getCard("IMAGEACQ");
		    break;
		case 2:
		    // fall back to a date contained in the file name
		    card = (myFile == null ? null : new TFITSCard(new TUnit("DATE_OBS", myFile.getName(), Unit.NONE), "DATE_OBS from file name"));
		    break;
		default:
		    VBException.stopHere();
		    break;
		}
		if (card != null) {
		    switch (card.getType()) {
		    case DATETIME:
			uTimeObservation = new TUnit(card);
			break;
		    case STRING:
			uTimeObservation = TUnit.parseUnit(card.getValueString());
			break;
		    default:
			break;
		    }
		}
		if (uTimeObservation != null)
		    break;
	    }
	}

	return uTimeObservation;
    }
    
    /**
     * Takes degrees from the LATITUDE card, or the built-in default when the card is absent, and
     * converts them to radians; 45 gives 0.7854.
     */
    public double getLatitudeRAD() {
	double lat = 69.5864;
	TFITSCard card = getCard("LATITUDE");
	if (card != null)
	    lat = card.getValueDouble();
	return lat * (Math.PI / 180);
    }
    
    /**
     * Same as getLatitudeRAD, using the 8-character LONGITUD card and its own default.
     */
    public double getLongitudeRAD() {
	double	lon = 19.2272;
	TFITSCard card = getCard("LONGITUD");
	if (card != null)
	    lon = card.getValueDouble();
	return lon * (Math.PI / 180);
    }
    
    /**
     * Min and max are recomputed before the event fires, so listeners see the current range.
     */
    public void	    signalDataReady() {
	reComputeMinMax();
	if (vbEventList != null)
	    vbEventList.fireVBEvent(new VBEvent(this, null, 1313, "Data read", this));
    }
    
    /**
     * Formats card values as text in three styles. Style 1 gives size, gain or amplification,
     * exposure and position. Style 2 gives a name-like string joined by ".in." and ".at.". Any
     * other style gives a readable sentence. Missing or mistyped cards are replaced by
     * placeholders or left out.
     */
    public static String infoCamera(ACommand cmd, TFitsHeader image, int style) {
	String sMessageOut = String.format("Received from %s", cmd == null ? "?" : cmd.toStringClient());
	
	TFITSCard card = null;
	String aXaY = null;
	switch (style) {
	case 1: {
	    aXaY = "";
	    TUnit unit = null;
	    card = image.getCard("NAXIS1");
	    if ((card != null) && (card.getType().equals(DataType.INT)))
		aXaY += card.getValueInt();
	    else
		aXaY += "X";
	    aXaY += "x";
	    card = image.getCard("NAXIS2");
	    if ((card != null) && (card.getType().equals(DataType.INT)))
		aXaY += card.getValueInt();
	    else
		aXaY += "Y";
	    sMessageOut = aXaY + " [PIX]; ";
	    
	    // A DOUBLE AMPLIFIC card takes precedence over an INT GAIN card; only one of them is
	    // shown.
	    card = image.getCard("AMPLIFIC");
	    if ((card != null) && (card.getType().equals(DataType.DOUBLE))) {
		double dd = card.getValueDouble();
		sMessageOut += String.format("Amplif. = %.3g", dd);
	    } else {
		card = image.getCard("GAIN");
		if ((card != null) && (card.getType().equals(DataType.INT)))
		    sMessageOut += String.format("Gain = %d", card.getValueInt());
	    }

	    // EXPOS_US holds microseconds and is shown in seconds, so 250000 gives 0.25 s. Without it,
	    // a DOUBLE EXPOSURE card is shown in seconds.
	    card = image.getCard("EXPOS_US");
	    if ((card != null) && (card.getType().equals(DataType.INT))) {
		unit = new TUnit(card);
		unit.setName("Exposure");
		double dd = card.getValueInt();
		dd *= 1e-6;
		unit.setValue(dd);
		unit.setUnit(Unit.SEC);
		sMessageOut += "; " + unit.toString();
	    } else {
		card = image.getCard("EXPOSURE");
		if ((card != null) && (card.getType().equals(DataType.DOUBLE))) {
		    unit = new TUnit(card);
		    unit.setUnit(Unit.SEC);
		    sMessageOut += "; " + unit.toString();
		}
	    }
	    
	    card = image.getCard("LATITUDE");
	    if ((card != null) && (card.getType().equals(DataType.DOUBLE))) {
		unit = new TUnit(card);
		unit.setName("lat");
		unit.setUnit(Unit.DEG);
		sMessageOut += "; " + unit.toString();
	    }

	    card = image.getCard("LONGITUD");
	    if ((card != null) && (card.getType().equals(DataType.DOUBLE))) {
		unit = new TUnit(card);
		unit.setName("lon");
		unit.setUnit(Unit.DEG);
		sMessageOut += "; " + unit.toString();
	    }

	} break;
	case 2:
	    sMessageOut = "";
	    card = image.getCard("CAM_TYPE");
	    if ((card != null) && (card.getType().equals(DataType.STRING)))
		sMessageOut += card.getValueString();
	    else
		sMessageOut += "SomeCamera";
	    sMessageOut += ".in.";
	    
	    card = image.getCard("PLACENAM");
	    if ((card != null) && (card.getType().equals(DataType.STRING)))
		sMessageOut += card.getValueString();
	    else
		sMessageOut += "SomeWhere";
	    sMessageOut += ".at.";
	    
	    card = image.getCard("DATE-OBS");
	    if ((card != null) && (card.getType().equals(DataType.DATETIME)))
		sMessageOut += card.getValueDateTime().format("yyyy-MM-dd'T'HH:mm:ss_z");
	    else
		sMessageOut += "SomeWhen";
	    sMessageOut = TSystem.replaceAll(sMessageOut, " *", "_");
	    break;
	default:
	    sMessageOut = "";
	    card = image.getCard("CAM_TYPE");
	    if ((card != null) && (card.getType().equals(DataType.STRING)))
		sMessageOut += card.getValueString();
	    else
		sMessageOut += "SomeCamera";
	    sMessageOut += " in ";
	    
	    card = image.getCard("PLACENAM");
	    if ((card != null) && (card.getType().equals(DataType.STRING)))
		sMessageOut += card.getValueString();
	    else
		sMessageOut += "SomeWhere";
	    sMessageOut += " at ";
	    
	    card = image.getCard("DATE-OBS");
	    if ((card != null) && (card.getType().equals(DataType.DATETIME))) {
		// The date is formatted in the local default zone, then the card's own zone is put back so
		// the card ends unchanged.
		TimeZone remoteTZ = card.getValueDateTime().getTimeZone();
		card.getValueDateTime().setTimeZone(TimeZone.getDefault());
		sMessageOut += card.getValueDateTime().format("yyyy-MM-dd HH:mm:ss z");
		card.getValueDateTime().setTimeZone(remoteTZ);
	    } else
		sMessageOut += "SomeWhen";
	    break;
	}
	return sMessageOut;
    }
}
