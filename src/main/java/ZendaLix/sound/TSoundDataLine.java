package ZendaLix.sound;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;

import java.awt.image.BufferedImage;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class TSoundDataLine extends TParameterBlock 
{
	private static final long serialVersionUID = -6561758827724257213L;
private boolean stereo = true;
 private boolean signed = true;
 private boolean bigEndian = false;
 private int nBytes = 2; //2 bytes = 16 bit resolution
 private int iBufferSize = 8192;
 private double fSampling = 22050.0;
 private double frequency = 1000.0; //Hz
 /**
  * Field initializers run in textual order, so these derived values use the fields declared above
  * them; changing fSampling or stereo changes all of them.
  */
 private double omega = frequency * Math.PI * 2.0;
 /**
  * 22050 Hz, 16-bit, two channels, signed, little-endian PCM.
  */
 private AudioFormat auFormat = new AudioFormat((float) fSampling, nBytes * 8, (stereo) ? 2 : 1, signed, bigEndian);
 private DataLine.Info info = new DataLine.Info(SourceDataLine.class, auFormat);
 private SourceDataLine dataLine = null;
 /**
  * This is the time step per interleaved value, not per frame: 1 / 44100 s in stereo.
  */
 private double dT = 1.0 / (fSampling * auFormat.getChannels());
 public TSoundDataLine() throws LineUnavailableException
 {
  // Throws LineUnavailableException when no matching output line can be opened. The buffer size is
  // in bytes, so 8192 holds 2048 stereo frames.
  dataLine = (SourceDataLine) AudioSystem.getLine (info);
  dataLine.open (auFormat, iBufferSize);
  TSystem.printlnClass(this, "initialized: \n\tdataLine = " + dataLine);
 }
 private TBuffer buffByte = new TBuffer(TAnyType.DataType.BYTE, TUnit.Unit.NONE, 0); //format is byte
 /**
  * Plays the audio data stored in <code>buffByte</code>
  */
 private void playByteBuffer()
 {
  dataLine.start();
  int nWritten = 0;
  // Each pass writes at most one buffer's worth, always from offset 0; the loop ends only when
  // reduceLength brings the length to zero.
  while (buffByte.getLength() > 0) 
   {
    nWritten = dataLine.write(buffByte.bPointer(), 0, Math.min(iBufferSize, buffByte.getLength()));
    buffByte.reduceLength(Math.min(buffByte.getLength(), nWritten));
   }
  // Draining before stop lets the queued audio finish playing.
  dataLine.drain();
  dataLine.stop();
 }
 private TBuffer buffInt = new TBuffer(TAnyType.DataType.INT, TUnit.Unit.NONE, 0);   
 /**
  * Test routine: plays a pure tone for testing the data line
  * @param dTseconds "length of tone to play"
  */
 public void playTest1kHz(double dTseconds)
    {
     // Duration is made positive and capped at 3 s.
     dTseconds = Math.min(Math.abs(dTseconds), 3.0);
     // Counts interleaved values: 1 s gives 22050 frames times 2 channels = 44100 values, or 88200
     // bytes below. Truncating before multiplying by the channels keeps the count a multiple of
     // the channel count.
     int iSamples = (int) (fSampling * dTseconds) * auFormat.getChannels(); //samples per second times length
     int iSize_b =  iSamples * nBytes;
     int nWritten = 0;
     buffByte.setLength(iSize_b);
     // 2^14 = 16384, about half the signed 16-bit peak.
     double dAmplitude = Math.pow(2, 8 * nBytes - 2);
     // Signed PCM is centred on zero; unsigned output is shifted up by the amplitude.
     int iCenter = (auFormat.getEncoding() == AudioFormat.Encoding.PCM_SIGNED) ? 0 : (int) Math.round(dAmplitude); 
     for (int i = 0, k = 0; i < iSamples; i++) //format is byte
       {
        // Only the first channel of each frame carries the tone; the other channels stay silent.
        int iValue = (i % auFormat.getChannels() == 0) ? (iCenter + (int) Math.round(dAmplitude * Math.sin(omega * i * dT))) : 0;
        for (int n = 0; n < nBytes; n++, k++)
         {buffByte.bPointer()[k] = (byte) (iValue & 0x000000FF);      
	      iValue = (iValue >>8) & 0x00FFFFFF;
         }
       }
     dataLine.start();
     nWritten = 0;
     while (buffByte.getLength() > 0) 
      {
       nWritten = dataLine.write(buffByte.bPointer(), 0, Math.min(iBufferSize, buffByte.getLength()));
       buffByte.reduceLength(Math.min(buffByte.getLength(), nWritten));
      }
     dataLine.drain();
     dataLine.stop();
    }
 private BufferedImage bImage = null;
 private double dTlengthSound = 1.0; //in seconds
 private volatile Thread soundThread = null;
 private Runnable soundThreadRun = new Runnable() 
 {
     public void run()
     {
      if (bImage != null) 
      {long lSum = 0;
       int iWidth = bImage.getWidth();
       int iHeight = bImage.getHeight();
       for (int j_width = 0; j_width < iWidth; j_width++)
        for (int i_height = 0; i_height < iHeight; i_height++)
         {int iRGB = bImage.getRGB(j_width, i_height);
          int iSum_k = 0;
          for (int k_rgb = 0, k = 0; k_rgb < 3; k_rgb++, k += 8) //three color channels
	           {int iLuminance_k = (iRGB >> k) & 0x000000FF;
	            iSum_k += iLuminance_k;
	           }
          lSum += (iSum_k / 3);
         }
       int iAverage = (int) (lSum / (iWidth * iHeight));
       int iScaleImage = (1 << auFormat.getSampleSizeInBits() - 0) / 255; //Scale image to fill available range
       int nWritten = 0;
       buffByte.setLength(iWidth * // each pixel has iWidth columns
                          nBytes * // each column is coded with nBytes
                          auFormat.getChannels()); //each columns has as many "channels" as there are e.g. 2 for stereo sound
       dataLine.start();
       for (int i_height = 0, k = 0, k_slot = 0, iPointer = iWidth >> 1; i_height < iHeight; i_height++, k = 0)      
        {
	       for (int j_width = 0; j_width < iWidth; j_width++, k += nBytes, k_slot++)
	        { //add add this part of the image to the sound stream
	         int j_sound = 0;
	         if (!(stereo)) j_sound = j_width;
	         else //account for left-right channels
	           if (j_width % 2 == 0) //left channel equals right channel
	             j_sound = j_width >> 1;
		     else j_sound = (j_width >> 1) + iPointer;	           
	         int iRGB = bImage.getRGB(j_sound, i_height);
	         int iSum_k = 0;
	         for (int k_rgb = 0, k_shift = 0; k_rgb < 3; k_rgb++, k_shift += 8) //three color channels
	           {int iLuminance_k = (iRGB >> k_shift) & 0x000000FF;
	            iSum_k += iLuminance_k;
	           }
	         int iValue = ((iSum_k / 3) - iAverage) * iScaleImage; //elements from image for column
         for (int n = 0; n < nBytes; n++)
          {buffByte.bPointer()[k + n] = (byte) (iValue & 0x000000FF);      
	       iValue = (iValue >>8) & 0x00FFFFFF;
          }
         }
         nWritten = 0;
         while (buffByte.getLength() > 0) 
           {
            nWritten = dataLine.write(buffByte.bPointer(), 0, Math.min(iBufferSize, buffByte.getLength()));
            buffByte.reduceLength(Math.min(buffByte.getLength(), nWritten));
           }
        }
       dataLine.stop();
      }
      bImage = null;
      soundThread = null;
     }
 };
 private Runnable soundThreadRunColored = new Runnable() 
 {
     public void run()
     {
      if (bImage != null) 
      {long lSum = 0;
       int iWidth = bImage.getWidth();
       int iHeight = bImage.getHeight();
       // 1 << 15 is 32768, and 32768 / 255 = 128, so the brightest pixel gives 128 * 255 = 32640,
       // within the signed 16-bit range.
       int iScaleImage = (1 << auFormat.getSampleSizeInBits() - 1) / 255; //Scale image to fill available range
       // In stereo the left half of the image feeds channel 0 and the right half feeds channel 1.
       // In mono every column feeds channel 0.
       buffInt.setLength(2);
       buffInt.operatorAssign(0.0, new int[0]);
       int[] nPixels = new int[buffInt.getLength()];
       for (int j_width = 0, k_slot = 0; j_width < iWidth; j_width++) //j_width = horizontal is time axis of sound signal; 
       //vertical is overlaid
        for (int i_height = 0; i_height < iHeight; i_height++, k_slot++)
         {int iRGB = bImage.getRGB(j_width, i_height); // j_width -> time axis; i_height -> indexes the "channel" in which the data is added
          int iSum_k = 0;
          // Averages the low three bytes of the ARGB value, which are blue, green and red; alpha
          // is ignored.
          for (int k_rgb = 0, k = 0; k_rgb < 3; k_rgb++, k += 8) //three color channels
	           {int iLuminance_k = (iRGB >> k) & 0x000000FF;
	            iSum_k += iLuminance_k;
	           }
	         iSum_k /= 3;
	         lSum += iSum_k;
	         // the left part of the columns feeds channel 0, the right part channel 1
	         int c = j_width * auFormat.getChannels() / iWidth;
	         buffInt.iPointer()[c] += iSum_k;
	         nPixels[c]++;
         }
       //normalise the channel sums by the number of pixels per channel
       for (int c = 0; c < nPixels.length; c++)
         if (nPixels[c] > 0)
           buffInt.iPointer()[c] /= nPixels[c];

       double dAverage = lSum / (double) (iWidth * iHeight);
       // Frames per channel: 1 s at 22050 Hz gives 22050 frames, or 88200 bytes in 16-bit stereo.
       int iLength_t = (int) Math.round(dTlengthSound * fSampling);
       buffByte.setLength(iLength_t *  // number of samples
                          nBytes * // each sample is coded with nBytes
                          auFormat.getChannels()); //each sample has as many "channels" as there are e.g. 2 for stereo sound
       for (int i_t = 0,  k = 0; i_t < iLength_t; i_t++)
         {double sin_t = Math.sin(omega * i_t / fSampling); // i_t counts frames
          int iChannels_j = auFormat.getChannels();
          for (int j_channel = 0; j_channel < iChannels_j; j_channel++)  //one tone per sound channel, weighted by the channel's average brightness
           {
            // Each channel carries one sine whose amplitude is its half's mean brightness times
            // 128.
            int iValue = (int) (iScaleImage * buffInt.iPointer()[j_channel] * sin_t);
            for (int n_byte = 0; n_byte < nBytes; n_byte++, k++)
              {buffByte.bPointer()[k] = (byte) (iValue & 0x000000FF);      
	           iValue = (iValue >>8) & 0x00FFFFFF;
              }
           }
         }
       // Blocks this thread until all bytes are written and drained.
       playByteBuffer();
      }
      // Clearing soundThread lets the next playImage call start a new sound.
      bImage = null;
      soundThread = null;
     }
 };
 public void playImage(BufferedImage bImage, double dTlengthSound) //convert image to audio signal
 {
  // Calls made while a sound is playing, or with a null image, are ignored.
  if ((soundThread == null) && (bImage != null)) 
    {this.dTlengthSound = Math.min(1.0, Math.abs(dTlengthSound));
     soundThread = new Thread(soundThreadRunColored, TSystem.className(this) + ".soundThread");
     // The image is set before start(), so the new thread sees it.
     this.bImage = bImage;
     soundThread.start();
    }
 }
 /**
  * Closes the line and clears the parameter block; the line cannot be used afterwards.
  */
 public void finalize()
 {
  if (dataLine != null)
   {
    dataLine.close();
    dataLine = null;
   }
  clear();
  TSystem.printlnClass(this, "finalize()  done.");
 }
}
