/*
 * Records GUI components or images as numbered PPM frame files in a directory, rescales those
 * frames to one shared intensity range, and plays a frame directory back in a window. Frames are
 * named img000001.ppm onward from frameCount, which the constructor seeds from the count of
 * existing img*.ppm files, so new frames continue the sequence. The frames directory is found
 * lazily, by dialog if needed, and cancelling that choice turns saving off. Playback runs on its
 * own thread over playFileList, driven through play(), stop() and showFrame() by the View > Play
 * item and the ',' and '.' keys.
 */
package ZendaLix.vizu;

import ZendaLix.System.IO.IO;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyType;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class TMovieMaker extends TParameterBlock implements ActionListener, Runnable, KeyListener
{
	private static final long serialVersionUID = -5503009495147408308L;

	/**
	 * Set by each addFrame call and used as the prefix of the directory dialog's title.
	 */
	private String name;;
	public TMovieMaker(String pathFramesDirectory)
	{
		// With a null path no directory is set, and getFramesDirectory asks for one on first use;
		// a path that cannot be created is replaced by the user's choice.
		if (pathFramesDirectory != null)
		{
			framesDirectory = new File(pathFramesDirectory);
			if (! framesDirectory.exists())
				if (! framesDirectory.mkdirs())
					framesDirectory = TDialog.selectFileDialog("Can't create frames' directory.  Choose.", framesDirectory.getAbsolutePath(), null, true, 1);
		}
		if (framesDirectory != null)
		{
			add(new TUnit("Frames directory", framesDirectory.getAbsolutePath(), TUnit.Unit.NONE));
			// Counting existing frames lets the next addFrame continue the numbering: with 12
			// frames present, the next one is img000013.ppm.
			frameCount = framesDirectory.listFiles(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					return name.startsWith("img") && name.endsWith(".ppm");
				}
			}).length;
		}
	}
	//----------------------------------------------------------------------------
	private File framesDirectory = null;
	/**
	 * Is this {@link TMovieMaker} ready to use or not?  
	 */
	private boolean saving = true;//movie making on or off?
	/**
	 * Is this {@link TMovieMaker} ready to use or not?
	 * @return True iff it is ready to use.
	 */
	public boolean isSaving() {return saving;}
	/**
	 * Is this {@link TMovieMaker} ready to use or not?
	 * @param saving true iff it is ready to use.
	 */
	public void setSaving(boolean saving) {this.saving = saving;}
	
	/**
	 * Where do the frames go?
	 * @return the frames' directory, or null if none was chosen.
	 */
	public File getFramesDirectory()
	{
		// The dialog appears only when no directory is known and saving is on; once the user
		// cancels, saving becomes false and later calls return null without asking again.
		if ((framesDirectory == null) && saving)
		{
			// On Slinux a different dialog call is used, and the chosen directory is also printed
			// to standard output.
			switch(TSystem.eSystem)
			{
				case Slinux:
					framesDirectory = TDialog.selectFile(name+"Select directory for frames", ".", null, true, 0);
					System.out.println("\n\n\n\t\t\t"+framesDirectory+"\n\n\n");
					break;
				default:
					framesDirectory = TDialog.selectFileDialog(name+": Select directory for frames", ".", null, true, 0);
					break;
			}
			saving = (framesDirectory != null);
			if (framesDirectory != null)
				if (! framesDirectory.exists())
					if (! framesDirectory.mkdirs())
						framesDirectory = TDialog.selectFileDialog("Can't create frames' directory.  Choose.", framesDirectory.getAbsolutePath(), null, true, 1);
		}
		return framesDirectory;
	}
	/**
	 * Number of the last frame written; addFrame raises it before building the name and lowers it
	 * again when no directory is available.
	 */
	private long frameCount = 0;
	private String errorMessage = "";
	public String getErrorMessage() {return errorMessage;}
	/**
	 * Label written into each frame's header together with its value range, and searched for by
	 * reNormalizePPMframes to read that range back.
	 */
	private final String key = "absolutePower";
	public boolean warnOverwrite = true;
	private File fileLast = null;
	
	public long addFrame(Component component, double[] range)
	{
		// The frame title, or else the component's name, becomes the prefix of the directory
		// dialog's title.
		JFrame frame = VBGraphics.getFrame(component);
		if(frame != null)
			name = frame.getTitle();
		else
			name = component.getName();

		// The counter is raised first so that the file name carries the new number; when no
		// directory is available it is restored and the unchanged count is returned.
		frameCount++;
		String frameName = String.format("img%06d.ppm", frameCount);
		File fd = getFramesDirectory();
		if (fd == null)
		{
			frameCount--;
			return frameCount;
		}
		String pathName = TSystem.joinPath(fd.getAbsolutePath(), frameName);
		fileLast = new File(pathName);
		// For an existing file the user is asked; warnOverwrite then stays true only if the answer
		// is CANCEL, and that flag is what writePPM receives.
		if (fileLast.exists() && warnOverwrite)
			warnOverwrite = (TDialog.showMessage("\n\tFrame file:\n'"+fileLast.getAbsolutePath()+"'\n\tEXISTS.\n\n\tOverwrite?") == TDialog.ANSWER.CANCEL);
		// A range of at least two values gives header text such as 'absolutePower = 0.500000,
		// 2.00000 [AU]' for {0.5, 2}; otherwise no text is passed.
		if ((range != null) && (range.length > 1))
			VBGraphics.writePPM(component, pathName, warnOverwrite, key+String.format(" = %g, %g [AU]", range[0], range[1]));
		else
			VBGraphics.writePPM(component, pathName, warnOverwrite, null);
		return frameCount;
	}
	
	public long addFrame(BufferedImage image, double[] range)
	{
		// A null image writes nothing and returns the current count; otherwise the steps are the
		// same as in the component version.
		if (image == null)
			return frameCount;
		name = "image="+image;
		frameCount++;
		String frameName = String.format("img%06d.ppm", frameCount);
		File fd = getFramesDirectory();
		if (fd == null)
		{
			frameCount--;
			return frameCount;
		}
		String pathName = TSystem.joinPath(fd.getAbsolutePath(), frameName);
		fileLast = new File(pathName);
		if (fileLast.exists() && warnOverwrite)
			warnOverwrite = (TDialog.showMessage("\n\tFrame file:\n'"+fileLast.getAbsolutePath()+"'\n\tEXISTS.\n\n\tOverwrite?") == TDialog.ANSWER.CANCEL);
		if ((range != null) && (range.length > 1))
			VBGraphics.writePPM(image, pathName, warnOverwrite, key+String.format(" = %g, %g [AU]", range[0], range[1]));
		else
			VBGraphics.writePPM(image, pathName, warnOverwrite, null);
		return frameCount;
	}

	/**
	 * To re-scale Intensities to range = [0,255].<br>
	 * @param outputDirectory - if null, outputDirectory = frames... +"normalized"
	 * @param textDialog
	 * @return outputDirectory if success, null otherwise.
	 */
	public File reNormalizePPMframes(String outputDirectory, TDialog textDialog)
	{
		errorMessage = "";
		Object destinationPath = null;
		// Only a null outputDirectory is handled; any other value falls through to the error at
		// the end.
		if (outputDirectory == null)
		{
			if (getFramesDirectory() == null)
			{
				errorMessage = "No frames directory";
				return null;
			}
			File outFile = new File(getFramesDirectory(), "normalized");
			if (! outFile.exists())
				if (! outFile.mkdir())
				{
					errorMessage = "Can't create outputDirectory '"+outFile.getAbsolutePath()+"'";
					return null;
				}
			if (textDialog != null)
			{
				textDialog.setMessage("\n   Computing absPow in\n");
				if (! textDialog.isVisible())
					textDialog.setVisible(true);
			}
			File[] listFiles = getFramesDirectory().listFiles(new FilenameFilter()
			{
				String key = ".ppm";
				
				public boolean accept(File dir, String name)
				{
					// Accepts names that start with img and end in .ppm in any letter case.
					return (name.length() > key.length()) && (name.indexOf("img") == 0) && (name.toLowerCase().indexOf(".ppm") == name.length() - key.length()); 
				}
			});
			// Zero-padded numbers make name order the same as frame order.
			Arrays.sort(listFiles);
			String text = "";
			TUnit U = null;
			TUnit C = null;
			Object vmin = null;
			Object vmax = null;
			Object mark = null;
			// Stays 1 only while every range equals U; in that case no rescaling is needed.
			int countEquals = 1;
			for (File file : listFiles)
			{
				if (textDialog != null)
				{
					String[] pathName = IO.split(file.getAbsolutePath());
					textDialog.setMessage("\n   Computing absPow for\n "+pathName[1]+"\n   in\n"+pathName[0]);
				}
				// Each file is read as text lines: "P3" first, then the header comment with the
				// key, then width and height, then the maximum colour, then the samples.
				Vector v = IO.readTextFile(file, true);
				if (v.size() < 1)
				{
					errorMessage = "Zero length file\n"+file;
					return null;
				}
				if (! ((String)v.get(0)).startsWith("P3"))
				{
					errorMessage = "Not a PPM file\n"+file;
					return null;
				}
				if (v.size() < 4)
				{
					errorMessage = "Too short file\n"+file;
					return null;
				}
				text = (String)v.get(1);
				int ind = text.indexOf(key);
				// A file without the key ends the first pass early; the second pass then stops
				// with an error at that file.
				if (ind < 0)
					break;
				C = TUnit.parseUnit(text.substring(ind));
				if (C == null)
				{
					errorMessage = "cPow = "+C;
					return null;
				}
				if (C.getType() != TAnyType.DataType.VECTOR)
				{
					errorMessage = "Unimplemented for "+C.getType();
					return null;
				}
				if (U == null)
					U = C;
				else
				{
					countEquals = (countEquals != 0) && C.equals(U)? 1: 0;
					U.getValueVector().set(0, Math.min(U.getValueVector().get(0).doubleValue(), C.getValueVector().get(0).doubleValue()));
					U.getValueVector().set(1, Math.max(U.getValueVector().get(1).doubleValue(), C.getValueVector().get(1).doubleValue()));
				}
			}
			// Returning null here does not mean failure: errorMessage states the common range.
			if (countEquals != 0)
			{
				errorMessage = "   No need to re-normalize.\n   Common "+U;
				return null;
			}
			double maxColor = -1;
			int nX = -1;
			int nY = -1;
			long byteCount = 0;
			int maxScale = 255;
			double ratio = 1;
			double value = 0;
			Vector rgb = new Vector();
			for (File file : listFiles)
			{
				Vector v = IO.readTextFile(file, true);
				String name = IO.split(file.getAbsolutePath())[1];
				File outputFile = new File(outFile, name);
				if (textDialog != null)
				{
					String[] pathName = IO.split(outputFile.getAbsolutePath());
					textDialog.setMessage("\n   Writing\n "+pathName[1]+"\n   in\n"+pathName[0]);
				}
				// Counts this file's samples so they can be checked against nX*nY*3.
				byteCount = 0;
				// Only this file's samples count.
				rgb.clear();
				long lineCount = 0;
				for (int j = 0; j < v.size(); j++)
				{
					switch(j)
					{
						case 0:
							break;
						case 1:
							text = (String)v.get(j);
							int ind = text.indexOf(key);
							if (ind < 0)
							{
								errorMessage = "No "+key+" in file\n"+file;
								return null;
							}
							C = TUnit.parseUnit(text.substring(ind));
							if (C == null)
							{
								errorMessage = "cPow = "+C;
								return null;
							}
							if (C.getType() != TAnyType.DataType.VECTOR)
							{
								errorMessage = "Unimplemented for "+C.getType();
								return null;
							}
							// A file range [0,2] within a common range [0,4] gives a ratio of 0.5,
							// so a sample of 200 becomes 100; a ratio outside [0,1] stops the run.
							ratio = (C.getValueVector().get(1).doubleValue() - C.getValueVector().get(0).doubleValue())/((U.getValueVector().get(1).doubleValue() - U.getValueVector().get(0).doubleValue()));
							if ((ratio < 0) || (ratio > 1))
							{
								errorMessage = "Bad ratio "+ratio+" in file\n"+file;
								return null;
							}
							// The header is rewritten with U so that every output frame carries
							// the same range.
							v.set(j, text.substring(0, ind)+key+" = "+U.getValueVector().get(0)+", "+U.getValueVector().get(1)+" [AU]");
							break;
						case 2:
							//1311 855
							text = (String)v.get(j);
				       		// Width and height are split at the last space: "1311 855" gives nX
				       		// 1311 and nY 855.
				       		int k = text.lastIndexOf(" ");
				       		nX = Integer.valueOf(text.substring(0, k).trim());
				       		nY = Integer.valueOf(text.substring(k).trim());
							break;
						case 3:
							//255
				       		maxColor = Double.valueOf(((String)v.get(j)).trim());
				       		if (maxColor != maxScale)
				       		{
								errorMessage = "Unimplemented for maxColor != "+maxScale+" ("+maxColor+")";
								return null;
				       		}
				       		break;
						default:
							//5 8 9 8 6 9 6 4 5 6 4 ...
							text = (String)v.get(j);
				       		// Each line is expected to end with a space. The loop cuts the text at
				       		// its last space, then reads the token after the new last space, or
				       		// the whole remainder once no space is left. For "5 8 9 " it reads 9,
				       		// 8 and then 5.
				       		ind = text.lastIndexOf(" ");
				       		rgb.clear();
				       		while (ind >= 0)
				       		{
				       			text = text.substring(0, ind);
					       		ind = text.lastIndexOf(" ");
					       		int i = -1;
					       		if (ind >= 0)
					       			i = Integer.valueOf(text.substring(ind).trim());
					       		else
					       			i = Integer.valueOf(text.trim());
				       			// Math.round rounds halves up, so 201*0.5 = 100.5 becomes 101.
				       			int iNew = (int)Math.round(i*ratio);
				       			if ((iNew < 0) || (iNew > maxScale))
				       			{
									errorMessage = "Bad... = in\n"+file;
									return null;
				       			}
					       		rgb.add(iNew);
					       		ind = text.lastIndexOf(" ");
				       		}
				       		// The samples were taken from the line's end: put them back in order.
				       		java.util.Collections.reverse(rgb);
				       		if (rgb.size()%3 != 0)
				       		{
								errorMessage = "Unimplemented for Line length "+"= "+rgb.size()+" in\n"+file;
								return null;
				       		}
				       		// Each sample line must hold exactly 24 values, that is, eight RGB
				       		// triples.
				       		if (rgb.size() != 2*3*4)
				       		{
								errorMessage = "Unimplemented for Line length "+"= "+rgb.size()+" in\n"+file;
								return null;
				       		}
				       		// Each value is written as three digits plus a space, so 24 values
				       		// make 96 characters.
				       		text = "";
				       		for (Object vv : rgb)
			       				text += String.format("%03d ", vv);
				       		if (text.length() != 4*24)
								VBException.stopHere("Unimplemented != "+(2*3*4), true);
				       		v.set(j, text);
							break;
					}
					//end of switch(j)
					byteCount += rgb.size();
					lineCount++;
					String vj = (String)v.get(j);
					// Anything from the last newline onward is cut off each line before it is
					// written back.
					int ind = vj.lastIndexOf("\n");
		       		if (ind >= 0)
		       			v.set(j, vj.substring(0, ind));
				} //End of for (int j = 0; j < v.size(); j++)
				// Three samples per pixel are required; the long cast keeps nX*nY*3 from
				// overflowing int.
				if ((long)nX*nY*3 != byteCount)
				{
					errorMessage = "Error writing\n"+outputFile+"\n   3*(nX * nY)  !=  byteCount (diff = "+((long)nX*nY*3 - byteCount)+")";
					return null;
				}
				if (IO.writeTextFile(outputFile.getAbsolutePath(), v, false) == null)
				{
					errorMessage = "Error writing\n"+outputFile;
					return null;
				}
			} //End of for (File file : listFiles)
			return outFile;
		}//End of if (outputDirectory == null)
		errorMessage = "Unimplemented yet: outputDirectory = "+outputDirectory;
		return null;
	}

	/**
	 * Kept between play calls so the same window can be reused.
	 */
	private TWindow playWindow = null;
	public TWindow getPlayWindow() {return playWindow;}
	/**
	 * @param moviePath - input from directory of ".ppm" images
	 * @param playWindow - optional window
	 * @return If successfull, return (moviePath != null)?moviePath:framesDirectory, otherwise null.
	 */
	public File play(File moviePath, TWindow playWindow, TWindowContainer aDesktop)
	{
		Object destinationPath = null;
		if (moviePath == null)
			moviePath = framesDirectory;
		if (moviePath == null)
		{
			moviePath = TDialog.selectFileDialog("Select directory for frames", null, null, true, 0);
			if ((moviePath == null) || (! moviePath.exists()))
				return null;
		}

		if (playWindow == null)
			playWindow = this.playWindow;
		if (playWindow == null)
		{
			playWindow = new TWindow(getClass().getName()+": "+moviePath.getAbsolutePath(), aDesktop);
			playWindow.add(new JPanel());
			playWindow.setSize(TSystem.screenSize());
			playWindow.setLocation(0, 0);
			playWindow.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		}
		// The key listener and the View > Play item are added only for a window that differs from
		// the kept one, so replaying in the same window does not add them twice.
		boolean sameWindow = (this.playWindow == playWindow);
		this.playWindow = playWindow;
		if (! sameWindow)
		{
			this.playWindow.addKeyListener(this);

			JMenu viewMenu = this.playWindow.addJMenu("View", null);
			JMenuItem playJMenuItem = this.playWindow.addJMenuItem("Play", viewMenu, 'P');
			playJMenuItem.setIcon(new MenuIcon(Color.GREEN));
			playJMenuItem.addActionListener(this);
		}
		// The window gets its "Play directory" parameter once; later calls only update its value.
		TUnit unit = this.playWindow.getParameterBlock().getParameterByName(false, "play", "directory");
		if (unit == null)
		{
			unit = new TUnit("Play directory", moviePath.getAbsolutePath(), TUnit.Unit.NONE);
			this.playWindow.getParameterBlock().add(unit);
		} else
			unit.setValue(moviePath.getAbsolutePath());

		playFileList.clear();
		// Any name ending in .ppm is played, not only img files, in name order.
		File[] fileList = moviePath.listFiles(new FilenameFilter()
		{
			private String key = ".ppm";
			
			public boolean accept(File dir, String name)
			{
				return name.endsWith(key);
			}
		});
		
		Arrays.sort(fileList);
		for (int i = 0; i < fileList.length; i++)
			playFileList.add(fileList[i].getAbsolutePath());

		playWindow.setVisible(true);
		// Playback starts on its own thread, so this method returns at once.
		play();
		return moviePath;
	}

	/**
	 * Written by stop() on the calling thread and read by the playback loop on the play thread,
	 * hence volatile.
	 */
	private volatile boolean stopPlay = false;
	private Thread playThread = null;
	/**
	 * Stays -1 until a frame has been shown; the stepping keys do nothing before that.
	 */
	private int currentFrame = -1;
	private Component playComponent = null;
	/**
	 * Draws into the first JPanel in the content pane, or into the window itself if there is none,
	 * picked on the first run. Playback resumes from currentFrame when it is a valid index,
	 * otherwise from 0, and ends early once stopPlay is set.
	 */
	public void run()
	{
		stopPlay = false;
		if (playWindow == null)
			return;
		playWindow.setVisible(true);
		playWindow.requestFocus();
		if (playComponent == null)
		{
			for (int i = 0; i < playWindow.getContentPane().getComponentCount(); i++)
			{
				playComponent = playWindow.getContentPane().getComponent(i);
				if (playComponent instanceof JPanel)
					break;
				playComponent = null;
			}
			if (playComponent == null)
				playComponent = playWindow;
		}
		if ((playComponent != null) && (playComponent instanceof JComponent))
			((JComponent)playComponent).setToolTipText(", LEFT or . RIGHT");
		int i = (currentFrame >= 0) && (currentFrame < playFileList.size())? currentFrame: 0;
		while ((i < playFileList.size()) && (! stopPlay))
		{
			showFrame(i);
			i++;
		}
		stopPlay = false;
	}

	/**
	 * ind must be a valid index of playFileList; the title shows the path and the total, as in
	 * "…/img000003.ppm of 40".
	 */
	public void showFrame(int ind)
	{
		VBGraphics.readPPM(playFileList.get(ind), playComponent);
		JFrame jFrame = VBGraphics.getFrame(playComponent);
		if (jFrame != null)
			jFrame.setTitle(playFileList.get(ind)+" of "+playFileList.size());
		currentFrame = ind;
	}
	//Paths of the frames to play
	private Vector<String> playFileList = new Vector<String>();
	//Stops any running playback, then plays in a new thread
	private void play()
	{
		// Stopping first waits for any running thread, so only one playback thread draws at a
		// time.
		stop();
		playThread = new Thread(this, getClass().getName()+": "+"playThread");
		playThread.start();
	}
	//Asks the play thread to stop and waits for it
	public void stop()
	{
		// join blocks the caller until the play thread has seen stopPlay and left its loop.
		if (isPlaying())
		{
			stopPlay = true;
			synchronized (playThread)
			{
				try
				{
					playThread.join();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public void actionPerformed(ActionEvent event)
	{
		Object o = event.getSource();
		String a = event.getActionCommand();
		// Only a menu item whose command is "Play" restarts playback; other events are ignored.
		if ((o instanceof JMenuItem) && a.equals("Play"))
		{
			play();
			return;
		} //end of jmi Play
	}

	public void keyPressed(KeyEvent event)
	{
	}

	public void keyReleased(KeyEvent event)
	{
	}

	/**
	 * '.' steps forward and wraps to 0 after the last frame; ',' steps back and wraps to the last
	 * frame. With 10 frames at index 9, '.' shows 0. While playback runs, either key stops it and
	 * shows the current frame again instead of stepping.
	 */
	public void keyTyped(KeyEvent event)
	{
		if (event.getKeyChar() == '.')
		{
			if (currentFrame < 0)
				return;
			if (isPlaying())
				stop();
			else
				currentFrame = (currentFrame + 1)%playFileList.size();
			showFrame(currentFrame);
			return;
		}
		if (event.getKeyChar() == ',')
		{
			if (currentFrame < 0)
				return;
			if (isPlaying())
				stop();
			else
			{
				currentFrame--;
				if (currentFrame < 0)
					currentFrame = playFileList.size()-1;
			}
			showFrame(currentFrame);
			return;
		}
	}

	public boolean isPlaying()
	{
		return (playThread != null) && playThread.isAlive();
	}

	public void finalize()
	{
		// When the object is finalized, the playback window is disposed of and the reference is
		// released.
		if (playWindow != null)
		{
			playWindow.dispose();
			playWindow = null;
		}
	}

}
