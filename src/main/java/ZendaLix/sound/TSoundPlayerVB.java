/*
 * Plays MIDI notes through the default synthesizer and streams 16-bit PCM from a buffer to an
 * audio line. Single notes run on a short-lived thread that sends one NOTE_ON and sleeps three
 * seconds. Melodies are queued in toneBuffer, either as bare note numbers (mode 1) or as
 * note/duration/volume triples (mode 3), and run() drains that queue from the front on playThread,
 * while Wait spins until that thread ends. The nested TSoundThread opens a source line in its
 * constructor, starts itself, and keeps writing its buffer forward then backward, rescaled to the
 * sample range, until stopPlaying clears its loop flag.
 */
package ZendaLix.sound;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.vizu.TWindow;

import java.awt.event.KeyEvent;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**
 *	TSoundPlayerVB implements a tone player
 */
public class TSoundPlayerVB	implements Runnable						{

	 /** 	notes of a musical scale as MIDI note numbers
	 */
	public enum NOTE {
		/**
		 * Each constant carries a MIDI note number; DO(60) is middle C, and the rest follow
		 * major-scale steps of 2, 2, 1, 2, 2, 2.
		 */
		DO(60), RE(62), MI(64), FA(65), SOL(67), LA(69), SI(71); 
		
		/**	number of notes
		 */
		public static final int	length	= 7;
		/**
		 * Holds a MIDI note number rather than a frequency; it is the key sent with NOTE_ON.
		 */
		private int			btFreq	= 0				;
		
		/**	@return	btFreq
		 */
		public int getBtFreq()							{
			return btFreq		;
										  }
		/**
		 * Returns the constant name, e.g. "SOL", which getNoteByName maps back to the constant.
		 */
		public String getActionCommand()				{
			return toString();
										  }


		/**	@param	name
		 *	@return	NOTE
		 */
		public static NOTE getNoteByName(String name)	{
			NOTE			n	= null;
			
			// Linear, case-sensitive search; "SOL" returns SOL, while "sol" or any unknown name
			// leaves n null.
			for(int i=0; i<length; i++)	{
				if(getNoteByIndex(i).toString().equals(name))	{
					n				= getNoteByIndex(i);
					break;
								}
									}				
			return n		;
										  }

		/**	@param	i
		 *	@return	NOTE
		 */
		public static NOTE getNoteByIndex(int i)		{
			NOTE			n	= null;
			
			// Any index outside 0..6 goes to VBException.stopHere, and n stays null if that call
			// returns.
			switch(i)	{
			case 0	: n		= DO;  break;
			case 1	: n		= RE;  break;
			case 2	: n		= MI;  break;
			case 3	: n		= FA;  break;
			case 4	: n		= SOL; break;
			case 5	: n		= LA;  break;
			case 6	: n		= SI;  break;
			default	: VBException.stopHere("TSoundPlayer.NOTE.getNoteByIndex:\n\t unimplemented for index '"+i+"'",true);
						}
			return n		;
										  }
		private NOTE(int btFreq)						{
			this.btFreq		= btFreq;
										  }
								}

	/**	plays a silent DO and waits until it has ended
	 */
	public TSoundPlayerVB()							{
		// A volume of 0 sends a NOTE_ON with no audible sound; Wait then blocks until that thread
		// ends, so construction takes about the three seconds playSound sleeps.
		PlaySound(NOTE.DO.btFreq, 0);
		Wait();
										  }

	/**
	 * Opens a synthesizer, sends one NOTE_ON on channel index 4 with timestamp -1 (no timestamp),
	 * keeps it open for 3000 ms, then closes receiver and synthesizer in finally.
	 */
	private static void playSound(int tone, int volume)		{
	  Synthesizer synthesizer = null;
	  Receiver receiver = null;
	  try {

	        ShortMessage message = new ShortMessage();    
	        // MIDI data bytes must lie in 0..127; an out-of-range tone or volume makes setMessage
	        // throw, and the method returns before anything is opened.
	        try { message.setMessage(ShortMessage.NOTE_ON, 4, tone, volume); }    
				catch (InvalidMidiDataException e) { e.printStackTrace(); return; }
	        try { synthesizer = javax.sound.midi.MidiSystem.getSynthesizer(); }
				catch (MidiUnavailableException e) { e.printStackTrace(); }
	        try { synthesizer.open(); }
				catch (MidiUnavailableException e) { e.printStackTrace(); }
	        try { receiver = synthesizer.getReceiver(); }
				catch (MidiUnavailableException e) { e.printStackTrace(); }

	        receiver.send(message, -1);
	        // Blocks this player thread so the note sounds before finally closes the synthesizer.
	        try { Thread.sleep(3000); } catch (InterruptedException e) { e.printStackTrace(); }
	  }
		catch(Exception ex)								{
		}
		finally			{
	        // Runs on every path, including the early return after a bad message, where both are
	        // still null.
	        if (receiver != null) receiver.close();
	        if (synthesizer != null) synthesizer.close();
						}
								 }

	/**
	 * Reads the outer tone and volume fields when it runs instead of capturing them when it is
	 * created.
	 */
	private class Tplayer	implements Runnable		{
		
		/**	@see	java.lang.Runnable#run()
		 */
		public void run()								{
			playSound(tone, volume);
								}
								 }

	private int				tone				;
	private int				volume				;

	/**	@param	tone
	 *	@param	volume
	 *	@return	playerThread
	 */
	public Thread PlaySound(int tone, int volume)	{
		// Both fields are written before start(), so the new thread sees them through the ordering
		// Thread.start guarantees.
		this.tone		= tone	   ;
		this.volume		= volume   ;
		// An earlier thread is not stopped here; playThread, and so Wait, only follow the newest
		// one.
		playThread		= new Thread(new Tplayer());
		playThread.start();
		return playThread	;
								  }

	/**	plays a tiny self defined melody. Blocking.
	 *	@see	PlaySound(int tone, int volume)
	 */
	public void PlayMelody()						{
		// Each Wait blocks until the previous note's thread ends, so note 60 and then note 50 play
		// in sequence, about three seconds each.
		PlaySound(60,  93);Wait();
		PlaySound(50,  93);Wait();
								  }

	private Thread			playThread		= null			;
																																																																																																											    
	/**
	 * Int queue consumed from the front by run(): in mode 1 each entry is a note number, in mode 3
	 * entries come as triples of note, duration in ms and volume.
	 */
	private TBuffer			toneBuffer		= new TBuffer(TAnyType.DataType.INT, TUnit.Unit.HZ, 0); // by default: empty...
	/**
	 * Wait after each note in mode 1; in mode 3 run() overwrites it from each triple.
	 */
	private long			timeOut			= 3000;		   				// milliseconds
	/**
	 * Also the stride: run() removes this many entries per note.
	 */
	private int				playBufferMode	= 1;	// 1 for tone only, 3 for tone/time/volume tuples

	/**	plays a self defined melody
	 *	@param	repeat
	 *	@param	volume
	 *	@param	timeOut
	 *	@param	notes
	 */
	public void PlayMelody(boolean repeat, int volume, long timeOut, NOTE... notes)	{
		playBufferMode				= 1;
		this.timeOut		= timeOut ;
		this.volume			= volume  ;

		// Interrupting a running melody breaks its wait and ends its loop; the buffer is then
		// emptied before refilling.
		if(playThread		!= null)	{
			playThread.interrupt();
			playThread		= null;
			toneBuffer.setLength(0);
										}								  
		// One entry per note, e.g. DO, MI, SOL gives 60, 64, 67, played timeOut ms apart.
		toneBuffer.setLength(notes.length);
		for(int i=0; i<notes.length; i++)
			toneBuffer.iPointer()[i]	= notes[i].getBtFreq();
		// Runs this object's run() on a new thread, so PlayMelody returns at once.
		playThread		= new Thread(this);
		playBufferMode				= 1;
		playThread.start();

												  }

	/**	@see	java.lang.Runnable#run()
	 */
	public void run()								{
        // Opens the default synthesizer and returns early, leaving the buffer untouched, if it
        // cannot be obtained, opened or give a receiver.
        ShortMessage			message		= new ShortMessage();    
		Receiver				receiver	= null;
		Synthesizer			    synthesizer;    
            try			{ synthesizer	= javax.sound.midi.MidiSystem.getSynthesizer();    }
				catch (MidiUnavailableException e) { e.printStackTrace();     return;    }

            try			{ synthesizer.open();    }
				catch (MidiUnavailableException e) { e.printStackTrace();    return;    }

            try			{ receiver		= synthesizer.getReceiver();	}
				catch (MidiUnavailableException e)	{ e.printStackTrace();	synthesizer.close();	return;	}

		// main loop drains toneBuffer:
		while(toneBuffer.getLength()		> 0)	{
			switch(playBufferMode)					{
			     case 1:	break;
				 // The current triple sits at indices 0..2, so duration and volume are read before
				 // the note at index 0 is sent.
				 case 3:	timeOut		= toneBuffer.iPointer()[1];
							volume		= toneBuffer.iPointer()[2];
							break				;
				 default:	VBException.stopHere("Invalid playBufferMode = "+playBufferMode, true);
						}
			try 					{ 
                // An invalid note or volume only prints a stack trace; the wait below still
                // happens for that entry.
                message.setMessage(ShortMessage.NOTE_ON, 4, toneBuffer.iPointer()[0], volume);    
                receiver.send(message, -1);	
					}    
				catch (InvalidMidiDataException e) { 
					e.printStackTrace(); 
								}
			// wait needs the receiver's monitor; nothing in this class notifies it, so it returns
			// after timeOut ms, and a timeOut of 0 waits until interrupted.
			synchronized (receiver){ 
				try { receiver.wait(timeOut); } 
					catch (InterruptedException e) { e.printStackTrace(); break; }
									}
			// Shifts the remaining entries left by one stride, e.g. mode 3 with length 9 moves
			// entries 3..8 to 0..5 and the length becomes 6.
			System.arraycopy(toneBuffer.iPointer(), playBufferMode, toneBuffer.iPointer(), 0, 
								toneBuffer.getLength()-playBufferMode)																								;
			toneBuffer.setLength(toneBuffer.getLength()-playBufferMode);
											}
		synthesizer.close();
		Thread					current		= Thread.currentThread();
		// Wakes any thread waiting on this Thread object, and clears playThread only if it still
		// refers to this thread, leaving a newer one set by PlayMelody in place.
		synchronized(current)	{
			current.notifyAll();
			if(playThread == current)
				playThread	= null;
									}
								   
										  }

	/**	plays the default melody on a new player in a separate thread
	 */
	public void playMelody0()						{
		// Plays on a new player, not on this one; building it first plays its silent DO and blocks
		// about three seconds.
		TSoundPlayerVB		tsp			= new TSoundPlayerVB();
		int				myvol		= 77;
		// Base note length in ms; 2*btms and 4*btms give 600 and 1200 ms.
		int				btms	= 300;
		tsp.clearNoteBuffer()			;

		tsp.addNoteToBuffer(NOTE.DO,     btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.MI,     btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.SOL,    btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.MI,     btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.SOL,    btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.FA,     btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.RE,     2*btms, myvol)			;

		tsp.addNoteToBuffer(NOTE.SOL,    btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.FA,     btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.RE,     2*btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.SOL,    btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.MI,     btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.DO,     2*btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.DO,     btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.MI,     btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.SOL,    btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.MI,     btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.LA,     btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.SOL,    btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.FA,     2*btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.SOL,    btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.FA,     btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.MI,     btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.RE,     btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.DO,     2*btms, myvol)			;
		tsp.addNoteToBuffer(NOTE.DO,     4*btms, myvol)			;

		// After the constructor's Wait this holds a finished Tplayer thread, so the interrupt has
		// no effect.
		if(tsp.playThread		!= null)				{
			tsp.playThread.interrupt();
			tsp.playThread		= null;
													}								  
		tsp.playThread			= new Thread(tsp)		;
		// run() reads triples only when mode 3 is set before start; addNoteToBuffer has also set
		// it.
		tsp.playBufferMode				= 3				;
		tsp.playThread.start()							;

												  }

	/**	adds a tone/time/volume tuple to buffer
	 *	@param	note
	 *	@param	duration
	 *	@param	vol				,0 <= vol <= 127
	 */
	public void addNoteToBuffer(NOTE note, int duration, int vol)	{
		// run() uses one stride for every entry, so a buffer filled here should hold only triples.
		playBufferMode				= 3;
		// Grows the length by three, then fills the last three slots; e.g. from length 6 to 9, the
		// note goes to index 6, duration to 7 and volume to 8.
		toneBuffer.setLength(toneBuffer.getLength()+playBufferMode);
		toneBuffer.iPointer()[toneBuffer.getLength()-(playBufferMode-0)]			= note.getBtFreq();
		toneBuffer.iPointer()[toneBuffer.getLength()-(playBufferMode-1)]			= duration;
		toneBuffer.iPointer()[toneBuffer.getLength()-(playBufferMode-2)]			= vol	  ;

										  }
	/**	clear the noteBuffer (but not the thread)
	 */
	public void clearNoteBuffer()					{
		// A running playThread keeps draining whatever is added afterwards.
		toneBuffer.setLength(0)		;
										  }

	/**	busy-waits until the play thread has ended.
	 */
	public void Wait()								{
		// Spins without sleeping until the thread ends; returns at once if no thread was started
		// or it has already finished.
		while(playThread != null && playThread.isAlive())	{
														}
										  }

	/**	self defined default melody (plays in separate Thread)
	 */
	public void PlayDefaultMelody()					{
		playMelody0();
										  }
	
	/**	@see	java.lang.Object#finalize()
	 */
	public void finalize()							{

		// Interrupting a live melody thread ends run()'s wait loop; a Tplayer thread instead
		// leaves its sleep and closes its synthesizer.
		if(playThread != null && playThread.isAlive())	{
			synchronized(playThread)	{
				playThread.interrupt();
										}
		                                playThread = null;
													}
		try { super.finalize(); } catch (Throwable e) { e.printStackTrace(); }
										  }

	/**	TSoundThread plays a buffer as sound in an endless loop
	 */
	public static class TSoundThread extends Thread	{

		/**	@param	uBuffer
		 *	@throws	VBException
		 */
		public TSoundThread(TUnit uBuffer) throws VBException	{
			
			// Accepts only TBuffer instances; null or any other TUnit is rejected before a line is
			// opened.
			if(uBuffer == null || uBuffer instanceof TBuffer == false)
				throw new VBException("Bad uParameter = "+uBuffer);
			
		    if(uBuffer instanceof TBuffer)	{
			    sourceBuffer			= (TBuffer)uBuffer;
				switch(sourceBuffer.getType())	{
				// soundBuffer and sourceBuffer become the same object, so run() skips its
				// copy-and-scale step.
				case INT	: soundBuffer = sourceBuffer;	// for INT buffers there's no buffer copy done in run()
									// 16 kHz, 16-bit, mono, little-endian (false), matching the
									// low-byte-first writes in run().
									soundFormat = new AudioFormat(16000, 16, 1, signed, false);
									break;
				// A DOUBLE source gets a separate INT buffer of the same length, which run()
				// refills from the source each pass.
				case DOUBLE	: soundBuffer = new TBuffer("soundBuffer.INT", TAnyType.DataType.INT, TUnit.Unit.BIT, sourceBuffer.getLength());
								  		soundFormat	= new AudioFormat(16000, 16, 1, signed, false);
									break;
				default		: throw new VBException("Unimplemented for uParameter of type "+uBuffer.getType());
								}
				info			= new DataLine.Info(SourceDataLine.class, soundFormat);
				try {
					soundLine	= (SourceDataLine)AudioSystem.getLine(info);
					// Opened with the line's default buffer size; each failure is rethrown as
					// VBException carrying the original message.
					soundLine.open(soundFormat, soundLine.getBufferSize());
					}
				
				catch (LineUnavailableException e)	{
					throw new VBException("LineUnavailableException: "+e.getMessage());
													}
				catch (SecurityException e)		{
					throw new VBException("SecurityException: "+e.getMessage());
											}
				catch (IllegalArgumentException e)	{
					throw new VBException("IllegalArgumentException: "+e.getMessage());
														}
				
				if(signed)	{
					// For 16-bit signed this gives -32768..32767; the unsigned branch would give
					// 0..65535.
					minValue		= -(1 << (soundFormat.getSampleSizeInBits()-1));
					maxValue		=  (1 << (soundFormat.getSampleSizeInBits()-1)) - 1;	
							}
				else		{
					minValue		= 0							;
					maxValue		= (1 << (soundFormat.getSampleSizeInBits()-0)) - 1;	
							}
				
				// run() begins as soon as construction reaches this call.
				start();	// the endless sound loop...
								}
			else
				throw new VBException("Unimplemented for uParameter instanceof "+uBuffer);
											}

		/**
		 * Cleared only by stopPlaying; run() checks it once per forward-and-backward pass.
		 */
		private boolean	   		loop			= true;
		private boolean	   		playing			= false;
		private boolean	   		paused			= false;
		private boolean			signed			= true;
		private boolean			maximized		= true;
		private	byte			byteBuffer[] 	= null;
		private int				sampleCount		=	0;
		private int				sampleIndex;
		private int				byteIndex;
		private int				startValue;
		private int				value;
		/**
		 * Starts at 0 because sampleCount is 0; run() recomputes it as two bytes per sample.
		 */
		private int				byteCount		= sampleCount << 2;
		/**
		 * Output samples per input sample, linearly interpolated; run() sets it to 1, so each
		 * sample is sent once.
		 */
		private int				slowFactor		=	1;
		private int				minValue;
		private int				maxValue;
		private double			step			=	0.0;
		private SourceDataLine	soundLine		= 	null;
		private AudioFormat		soundFormat		=	null;
		private DataLine.Info	info			=	null;
		private TBuffer			soundBuffer		=	null;
		private TBuffer			sourceBuffer	=	null;

		public boolean isMaximized()					{
			return maximized		;
									  }
		public void setMaximized(boolean maximized)		{
			this.maximized			= maximized			;
									  }

		/**	@see	java.lang.Runnable#run()
		 */
		public void run()						{
			try {
				playing				= true;
				paused				= false;

				slowFactor			= 1;

				soundLine.start();

				while(loop)		{		// an endless Loop...

					// In the DOUBLE case, or after setSource, the source is copied, rescaled and
					// converted to INT on every pass.
					if(soundBuffer.equals(sourceBuffer) == false)	{
						soundBuffer.setType(sourceBuffer.getType())	;
						soundBuffer.copyFrom(sourceBuffer)			;
						// scaled to the full range before the values become ints
						scale(soundBuffer)							;
						// The factor from scale stretches the data to span maxValue-minValue
						// before truncation to int, e.g. doubles in -1..1 get 65535/2 = 32767.5.
						if(maximized && minMaxValues[2] > 0.0)
							soundBuffer.operatorMultAssign(minMaxValues[2]);
						soundBuffer.setTypeKeepData(TAnyType.DataType.INT);
																	}
					// Reallocates only when the sample count changes, at two bytes per 16-bit
					// sample.
					if(sampleCount != soundBuffer.getLength())	{
						sampleCount			= soundBuffer.getLength();
						byteCount			= sampleCount << 1;
						byteBuffer			= new byte[byteCount]	;

						System.gc();
																}

					// Refreshes min, max and factor from the INT data used by the per-sample scale
					// calls below.
					scale(soundBuffer);
					
					sampleIndex		= 0;
					byteIndex		= 0;

					while(sampleIndex			< sampleCount)	{
						// Each sample maps as (v - min) * factor + minValue; data 0..100 gives
						// factor 655.35, so 50 becomes round(32767.5) - 32768 = 0.
						startValue = scale(soundBuffer.iPointer()[sampleIndex]);
						// The next index is clamped to the last one, so the final step is 0 and
						// reads stay in range.
						step = (scale(soundBuffer.iPointer()[(sampleIndex+1)>=sampleCount?sampleCount-1:sampleIndex+1]) - startValue) /(double) slowFactor;
						for(	int i=0; 
								i<slowFactor; 
								i++)	{
							value		= (int)Math.round(startValue+ i *step);
							// Little-endian: low byte first, then the high byte, with >> 8 keeping
							// the sign of negative values.
							byteBuffer[byteIndex++] = (byte)(value & 0xff);
							byteBuffer[byteIndex++] = (byte)(value >> 8);

							// A full byte buffer is written, blocking until the line accepts it,
							// and refilled from the start.
							if(byteIndex >= byteCount)
							{	// writes to soundLine:
								soundLine.write(byteBuffer, 0, byteBuffer.length);
								byteIndex = 0;
							}
										}
	
						sampleIndex++	;
								  	
									}
					
					sampleIndex		= sampleCount-1;

					// Replays the samples in reverse, so each pass plays the buffer forward and
					// then backward.
					while(sampleIndex >= 0)	{		// second round in backward direction
						startValue = scale(soundBuffer.iPointer()[sampleIndex]);
						step = (scale(soundBuffer.iPointer()[((sampleIndex-1)<0)?0:(sampleIndex-1)]) - startValue) /(double) slowFactor;
						for(	int i=0; 
								i<slowFactor; 
								i++)	{
							value		= (int)Math.round(startValue+ i *step);
							byteBuffer[byteIndex++] = (byte)(value & 0xff);
							byteBuffer[byteIndex++] = (byte)(value >> 8);

							if(byteIndex >= byteCount)
							{	// writes to soundLine:
								soundLine.write(byteBuffer, 0, byteBuffer.length);
								byteIndex = 0;
							}
										}
	
						sampleIndex--	;
								  }
					
					// Writes the partly filled remainder so no bytes carry over into the next
					// pass.
					if(byteIndex > 0)	{
						soundLine.write(byteBuffer, 0, byteIndex);
						byteIndex = 0;
										}
					
					// While paused, sleeps in 113 ms steps and flushes queued audio; stopPlaying
					// unpauses first so this loop exits.
					while(isPaused() && loop)	{
						sleep(113);
						if(soundLine != null)
							soundLine.flush();
						}
	
								}
		
				} 
			catch (Exception e)		{
				e.printStackTrace();
									}
			finally					{
				// The only place isPlaying turns false, which stopPlaying polls for.
				playing				= false;
								  	}
									  }

		private	double			minMaxValues[] = new double[3];

		/**
		 * Given any TBuffer, measures soundBuffer and stores min at [0], max at [1] and the
		 * stretch factor at [2], or 0 when all values are equal, returning 0; given an Integer,
		 * maps it through that factor when maximized, otherwise returns it unchanged.
		 */
		private int scale(Object oParameter)			{

			int					value			= 0;

			if(oParameter instanceof TBuffer)	{
				minMaxValues= TBuffer.minmax(soundBuffer, minMaxValues);

				if(minMaxValues[0] < minMaxValues[1])	{
					// e.g. the 16-bit signed span 65535 over data 0..100 gives 655.35.
					minMaxValues[2] = ((double)(maxValue - minValue))/(minMaxValues[1] - minMaxValues[0]);
					}
				else									{
					minMaxValues[2] = 0.0;
														}
												}
			else if(oParameter instanceof Integer)	{

				value			= ((Integer)oParameter).intValue();
				
				if(maximized && minMaxValues != null && minMaxValues.length >= 2 && minMaxValues[2] > 0.0)	{
					value			= (int)Math.round((value - minMaxValues[0])*minMaxValues[2]) + minValue;
												}
													}


			return value 	;
										  }

		public boolean isPlaying()						{
			return playing;
										  }
		
		public TSoundThread stopPlaying(Object klient)	{
			
			setPaused(false);
			// Unpauses, clears loop, then from another thread polls up to three times, 70 ms
			// apart, for run() to finish; returns null in every case.
			if(isPlaying())	{
				loop		= false;
				
				int j=0;
				// On the sound thread itself there is no waiting, since run() cannot end while it
				// is inside this call.
				for(;j<3 && !Thread.currentThread().equals(this) && isPlaying();j++)	{
					TSystem.println("%s: waiting#%d", TSystem.className(this)+".stopPlaying("+TSystem.className(klient)+")",j+1);
					TSystem.sleep(70);
																						}
							}
			// finalize calls stopPlaying(this), so passing this here keeps the two from calling
			// each other again.
			if(equals(klient) == false)
				finalize();
			
			return null;
										  }

		public boolean isPaused()						{
			return paused;
										  }
		
		public void setPaused(boolean paused)			{
			this.paused = paused;
										  }		
		/**	@see	java.lang.Object#finalize()
		 */
		public void finalize()							{
			try {
				// Stops the loop first; drain then blocks until queued audio has played before the
				// line is stopped and closed.
				stopPlaying(this);
				
				if(soundLine	!= null)	{
					soundLine.drain();
					soundLine.stop();
					soundLine.close();
					soundLine = null;
								}						
				super.finalize()	;
				} 
				catch (Throwable e) { 
					e.printStackTrace(); 
									}
								  }

		/**	@param	tWindow
		 *	@return	jm
		 */
		public static JCheckBoxMenuItem addMenuSound(TWindow tWindow)	{
	
			JCheckBoxMenuItem	jm		= null;
			// Looks for a "Parameters" menu only when the window has a menu bar; if either is
			// absent, null is returned and no item is added.
			JMenu				parameters =(tWindow.getJMenuBar() == null)?null:tWindow.getJMenu("Parameters", tWindow.getJMenuBar());
			
			if(parameters != null)
				jm	= tWindow.addJCheckBoxMenuItem(
												  "Sound",
												  parameters,
												  KeyEvent.VK_S,
												  false
												  )	;
	
			return jm	;
												  }

		public void setSource(TBuffer sb)				{
			// Ignores null and buffers of 13 or fewer samples.
			if(sb != null && sb.getLength() > 13)		{
				boolean			savedPausedState	= isPaused();
				// Pauses around the swap and restores the earlier paused state afterwards.
				setPaused(true);
				// When playing in place, a separate INT buffer is created so run() sees it differs
				// from the new source and copies from it.
				if(soundBuffer == sourceBuffer)
					soundBuffer				= new TBuffer("soundBuffer.INT", TAnyType.DataType.INT, TUnit.Unit.BIT, sourceBuffer.getLength());
				sourceBuffer				= sb;
				setPaused(savedPausedState);
														}
														  }
									}

								}
