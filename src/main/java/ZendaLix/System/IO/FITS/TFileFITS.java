/*
 * Reads the primary header and 16-bit image data of a FITS file through random access. The
 * constructor opens the file and calls initialize, which reads the first 2880-byte block and
 * requires SIMPLE = T and NAXIS = 2. It then stores NAXIS1 and NAXIS2 in dim and sizes the int
 * buffer. convertToImage and getAveragePower read pixels from offset blockSize onward as unsigned
 * big-endian shorts, using dim for geometry. Header lookups share bBlock and move the file
 * pointer.
 */
package ZendaLix.System.IO.FITS;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access to a FITS file ("Flexible Image Transport System").
 */
public class TFileFITS extends RandomAccessFile 
{
 /**
  * Kept so initialize can check the file length in bytes.
  */
 private File file = null;
 @Override
public void finalize() {
  try
  { close(); }
  catch (IOException e)
  { e.printStackTrace(); }
  try
  {
   super.finalize();
  }
  catch (Throwable e)
  { e.printStackTrace(); }
 }
 public TFileFITS(File file, String mode) throws FileNotFoundException, VBException
 {
  super(file, mode);
  this.file = file;
  // Runs after the field initializers, so bBlock, buffImage and nBytesPerPixel already hold their
  // values here.
  initialize();
 }
 private TBuffer buffImage = new TBuffer(TAnyType.DataType.INT, TUnit.Unit.NONE, 1024);
 private int[] dim = null;
 private boolean simple = false;
 public static int blockSize = 2880;
 public static int cardLength = 80;
 private byte[] bBlock = new byte[blockSize];
 private long lBlocks = 0;
 /**
  * Holds the last ratio computed by scaleImage, even one it did not apply, or DEFAULT_SCALE after
  * an unscaled conversion.
  */
 private double scale = DEFAULT_SCALE;
 public double getScaleFactor() {return scale;}
 private void initialize() throws VBException
    {
     Object value = null;
     // A length that is not a whole number of blocks only prints a warning.
     if (file.length() % blockSize != 0) TSystem.println(TSystem.className(this) + ".initialize(): Bad file length.  Trying to read...");
     // Integer division drops a partial block, e.g. 5800 bytes give 2 blocks.
     lBlocks = (long) (file.length() / blockSize);
     if (lBlocks < 1) throw new VBException(TSystem.className(this) + ".initialize(): Bad lBlocks = " + lBlocks);
     String key = null;
     try
     {
      //read first block of 2880 / 80 cards
      key = "SIMPLE";
      seek(0);
      read(bBlock);
      String strBlock = new String(bBlock);
      value = getCardValue(strBlock, key);
      if ((value == null) || !(value instanceof Boolean)) throw new VBException(TSystem.className(this) + ".initialize(): '" + key + "' not found.");
      simple = ((Boolean) value).booleanValue();
      if (!simple) throw new VBException(TSystem.className(this) + ".initialize(): '" + key + "' = " + simple + " UNIMPLEMENTED yet :-(.");
      
      key = "NAXIS";
      value = getCardValue(strBlock, key);
      if ((value == null) || !(value instanceof Integer)) throw new VBException(TSystem.className(this) + ".initialize(): '" + key + "' not found.");
      int iValue = ((Integer) value).intValue();
      if (iValue != 2) throw new VBException(TSystem.className(this) + ".initialize(): '" + key + "' = " + iValue + " UNIMPLEMENTED yet :-(.");
      dim = new int[iValue];
      for (int i = 0; i < dim.length; i++) //initialize
      {
       key = String.format("NAXIS%d", i+1);
       value = getCardValue(strBlock, key);
       if ((value == null) || !(value instanceof Integer)) throw new VBException(TSystem.className(this) + ".initialize(): '" + key + "' not found.");
       iValue = ((Integer) value).intValue();
       if (iValue <= 0) throw new VBException(TSystem.className(this) + ".initialize(): '" + key + "' = " + iValue + " Bad iValue");
       dim[i] = iValue;
      }
      long lSize_i = 1;
      for (int i = 0; i < dim.length; i++) lSize_i *= dim[i];
      // Counts the pixels after the first block, e.g. 12880 bytes give (12880 - 2880) / 2 = 5000.
      long lAvailable_i = (file.length() - blockSize) / nBytesPerPixel;
      // Rejects headers whose NAXIS1 * NAXIS2 would not fit an int or would read past the end of
      // the file.
      if ((lSize_i > Integer.MAX_VALUE) || (lSize_i > lAvailable_i)) throw new VBException(TSystem.className(this) + ".initialize(): image size " + lSize_i + " exceeds file data.");
      int iSize_i = (int) lSize_i;
      buffImage.setLength(iSize_i); //reset length
      
     }
     catch (IOException e)
     {
      e.printStackTrace();
      throw new VBException(TSystem.className(this) + ".initialize(): IOException");
     }
    }
 /**
  * Retrieves a given keyword from the file.
  * @param key -> name of the keyword to look for in the FITS file
  * @return <code>Object</code> -> <code>null</code> if <code>key</code> was not found
  * otherwise <code>Integer</code>, <code>Double</code>, <code>Boolean</code>
  */
 public Object getCardValue(String key) //retrieve header card value
 {
  Object value = null;
  // Saves the pointer and seeks back afterwards, so a lookup does not disturb later reads.
  try {long lPosOld = getFilePointer();
       seek(0); //start of file
       if (read(bBlock) >= blockSize) //read first block of 2880 / 80 cards
        {String strBlock = new String(bBlock);
         value = getCardValue(strBlock, key);
        }
       seek(lPosOld);
      }
  catch (IOException e) {e.printStackTrace();}
  return value;
 }
 
 private Object getCardValue(String strBlock, String key)
 {
     // A 2880-character block splits into 36 cards.
     int nCards = (int) (strBlock.length() / cardLength);
     Object value = null;
     key = key.toUpperCase();
     for (int i = 0; i < nCards; i++) //read cards successively
       {String card = strBlock.substring(0, cardLength); //a FITS "card"
        strBlock = strBlock.substring(cardLength);
        int iPos = card.indexOf(key);
        // Matches any card that contains key as a substring, so the first such card wins. For
        // example, a search for NAXIS stops at the NAXIS card when it comes before NAXIS1.
        if ((iPos >= 0) && (card.substring(iPos, iPos + key.length()).trim().equals(key)))
         {String comment = card.substring(iPos + key.length());
          int iPosStartValue = comment.indexOf("=");
          if (iPosStartValue >= 0)
           {String strValue = comment.substring(iPosStartValue + 1);
            // Text after '/' is the card comment and is dropped before parsing.
            int iPosEndlValue = strValue.indexOf("/"); //trim the comment
            if (iPosEndlValue >= 0) strValue = strValue.substring(0, iPosEndlValue);
            strValue = strValue.trim();
            // T or F becomes a Boolean; otherwise Integer is tried before Double. A value that
            // parses as neither leaves the search going on to later cards.
            if ((strValue.length() == 1) && (strValue.equals("T") || strValue.equals("F")))
              {value = new Boolean(strValue.equals("T"));     
               return value;
              }
            try {value = new Integer(Integer.parseInt(strValue));
                 return value;
                }
            catch (NumberFormatException e) {/*nothing*/}
            try {value = new Double(Double.parseDouble(strValue));
                 return value;
                }
            catch (NumberFormatException e) {/*nothing*/}
           } //if
         } //if
       } //for
     return value;
 }
 
 public BufferedImage convertToImage(boolean bScale) throws VBException
    {
     BufferedImage bImage = null;
     // NAXIS1 is the width and NAXIS2 is the height.
     int w = dim[0];
     int h = dim[1];
     buffImage.setLength(w * h);
     try
     {
      seek(blockSize); //Start of image data blocks
      short sRead = 0;
      final int iLength_i = buffImage.getLength();
      for (int i = 0; i < iLength_i; i++)
       {sRead = readShort();
        // Masking reads the short as unsigned, e.g. -1 becomes 65535.
        buffImage.iPointer()[i] = (sRead & 0xFFFF);
       }
      if (bScale) scaleImage();
      else scale = DEFAULT_SCALE;
      bImage = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
      // setPixels fills the raster row by row, matching a file order in which NAXIS1 varies
      // fastest.
      bImage.getRaster().setPixels(0, 0, w, h, buffImage.iPointer());   
      return bImage;
     }
     catch (IOException e) {throw new VBException("IOException");}
    }
 private boolean bColumnWise = false;
 /**
  * In the row-major case, with a width of 100, pixel (3, 2) maps to 3 + 100 * 2 = 203.
  */
 public int toLinearIndex(int i, int j) {return (bColumnWise) ? (i * dim[1] + j) : (i + dim[0] * j);}
 private int nBytesPerPixel = 2; //assuming USHORT, 1 short = 2 byte
 public double getAveragePower(int i_beg, int i_end, int j_beg, int j_end) throws VBException
 {
  double dAverage = 0.0;
  int w = dim[0];
  int h = dim[1];
  // Bounds may be given in either order; the loops below also clip them to the image.
  if (i_end < i_beg) {int i = i_end; i_end = i_beg; i_beg = i;}
  if (j_end < j_beg) {int j = j_end; j_end = j_beg; j_beg = j;}
  buffImage.setLength(w * h);
  try
  {
   int nPixels = 0;
   for (int i = Math.max(0, i_beg); i <= Math.min(w - 1, i_end); i++)
    for (int j = Math.max(0, j_beg); j <= Math.min(h - 1, j_end); j++)
     {seek(blockSize + nBytesPerPixel * toLinearIndex(i, j)); //Start of data block + position
      double dValue = (0xFFFF & readShort());
      dAverage += dValue;
     ++nPixels;
    }
   // An empty clipped region leaves nPixels at 0, and 0.0 / 0 gives NaN.
   dAverage /= nPixels;
   return dAverage;
  }
  catch (IOException e) {throw new VBException("IOException");}
 }
 
 private final static double DEFAULT_SCALE = 1.0;
 private void scaleImage()
 {
     double[] dMinMax = TBuffer.minmax(buffImage, (double[]) null);
     int iMin = (int) Math.round(dMinMax[0]);
     int iMax = (int) Math.round(dMinMax[1]);
     int[] rangeOut = {0, 0xFFFF};
     // Stretches the range to 0..65535. For example, min 1000 and max 2000 give 65535 / 1000 =
     // 65.535, so pixel 1500 becomes round(32767.5) = 32768.
     scale = (double) (rangeOut[1] - rangeOut[0])/(double) (iMax - iMin);
     // A flat image divides by zero and gives Infinity. A range already 65535 or wider gives a
     // scale of at most 1, and the pixels stay as they are.
     if (Double.isInfinite(scale) || (scale <= DEFAULT_SCALE)) return;
     final int iLength_i = buffImage.getLength();
     for (int i = 0; i < iLength_i; i++)
      {int iReplace = (int) Math.round(scale * (buffImage.iPointer()[i] - iMin)) + rangeOut[0];
       // Clamps values that rounding pushes above 65535.
       buffImage.iPointer()[i] = Math.min(iReplace, rangeOut[1]);
      }
 }
}
