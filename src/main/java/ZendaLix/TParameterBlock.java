/*
 * A list of TUnit parameters that can be looked up by name fragments, set or created in place,
 * copied, edited in a dialog, and stored as one text line per parameter in a file under
 * TSystem.getResourceDir(). getParameterByName and the three setParameterByName overloads act on
 * the number of matches: they act only on a single match, and the setters add a new parameter when
 * nothing matches. Naming a resource file reads it at once. finalize writes the block back over
 * the named file. readResource and writeResource report an I/O failure by printing the stack trace
 * and returning false.
 */
package ZendaLix;

import ZendaLix.System.IO.TAnyEndianFileRA;
import ZendaLix.System.TSystem;
import ZendaLix.vizu.TWindow;
import ZendaLix.vizu.edit.TEditParameterBlockDialog;

import MiteNex.TDataHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Class to store arbitrary parameters, embedded into {@link TDataHeader}
 * or standalone; also see {@link TSystem#getResourceDir()}
 *
 *
 */

public class TParameterBlock extends ArrayList<TUnit> {

	private static final long serialVersionUID = -9154204762894708091L;


	//..................................CONSTRUCTORS

	public TParameterBlock () {
		super();
	}

	/**
	 * Reads the named resource immediately, through setResourceFileName.
	 */
	public TParameterBlock ( String s_resourceFileName) {
		super();
		setResourceFileName( s_resourceFileName);
	}

	/**
	 * A null array is ignored, and null entries are skipped.
	 */
	public TParameterBlock ( TUnit... units ) {
		super();

		if (units != null) {
			for (int i = 0; i < units.length; i++) {
				if (units[i] != null)
					add(units[i]);
			}

		}
	}

	/**
	 * Fills this block through copyFrom, which adds a new TUnit built from each of other's
	 * entries.
	 */
	public TParameterBlock ( TParameterBlock other) {
		super();
		copyFrom( other);
	}

	/**
	 * A unit matches when its lowercased name contains every token lowercased: "Sample Rate"
	 * matches "samp","RATE" but not "samp","freq". With no tokens, b_ok stays true and every
	 * non-null unit matches. Null entries are reported through stopHere and skipped.
	 */
	static public ArrayList<TUnit> getParametersByName(
			ArrayList<TUnit> arrayList, String ... sa_names) {
		ArrayList<TUnit> sL_res = new ArrayList<TUnit> ();

		for ( TUnit u : arrayList ) {
			if (u == null) {
				VBException.stopHere("u == null");
				continue;
			}

			boolean b_ok = true;

			for (String s_tok : sa_names) {
				b_ok &= (u.getName().toLowerCase().indexOf(s_tok.toLowerCase()) >= 0);
				if (! b_ok)
					break;
			}

			if (b_ok)
				sL_res.add(u);
		}

		return (sL_res);
	}

	/**
	 * Delegates to TDataHeader.getParametersByName, not to the static method in this class.
	 */
	public ArrayList<TUnit> getParametersByName( String ... sa_names) {
		return TDataHeader.getParametersByName(this, sa_names);
	}

	/**
	 * Returns a unit only on exactly one match. Zero or several matches give null, and with debug
	 * set, the tokens, any matches and this block's details go to stopHere.
	 */
	public TUnit getParameterByName(boolean debug, String ... sa_names) {

		TUnit result = null;

		ArrayList<TUnit> unitsByName = this.getParametersByName(sa_names);
		if (unitsByName.size() == 1)
			result = unitsByName.get(0);

		else if (debug) {
			String s_msg = "Can't find parameter by names:\n";
			for (int i = 0; i < sa_names.length; i++) {
				s_msg += "'" + sa_names[i] + "'";
				if (i < sa_names.length - 1)
					s_msg += ", ";
			}

			if (unitsByName.size() < 1)
				s_msg += "\n\tNONE was found among:\n";
			else {
				s_msg += "\n\tMULTIPLE (" + unitsByName.size() + ") matches:\n";
				for (TUnit u : unitsByName)
					s_msg += u.toString() + "\n";
				s_msg += "\tamong:";
			}

			VBException.stopHere(s_msg + "\n" + this.toDetails(), true);
		}

		return (result);
	}

	@Override
	public String toString() {
		String str = getClass().getSimpleName();

		str += (": " + size() + " parameters.");

		return str;
	}

	public String toDetails() {
		String s = toDetails(0, size());
		return (s);
	}

	/**
	 * A negative i_nEntries means "to the end", and the end is clipped to size. For example, with
	 * size 5, i_from 3 and i_nEntries 10, i_to is min(13, 5) = 5, so entries 3 and 4 are listed.
	 */
	public String toDetails(int i_from, int i_nEntries) {
		String str = getClass().getSimpleName() + ":";

		str += "\n\t>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> PARAMETERS["
				+ size() + "]: <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<";

		int i_to = (i_nEntries < 0 ? size() : Math.min(i_from + i_nEntries, size()));

		for (int i = i_from; i < i_to; i++) {
			TUnit u = get(i);

			str += "\n" + (i) + ") " + u.toDetails();
		}

		str += ("\n\t<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< PARAMETERS["
				+ size() + "]. >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

		return (str);
	}

	/**
	 * With no match, a new unit is appended. With one match, that unit is renamed to exactly
	 * s_unitName and its value and unit are overwritten. With several matches, stopHere is called
	 * and u is still null.
	 */
	public TUnit setParameterByName(String s_unitName, double d_value,
			TUnit.Unit unit) {

		TUnit u = null;

		ArrayList<TUnit> sL_paramsByName = getParametersByName(s_unitName);

		switch (sL_paramsByName.size()) {
		case 0: {
			u = new TUnit(s_unitName, d_value, unit);
			add(u);
			break;
		}

		case 1: {
			u = sL_paramsByName.get(0);
			u.setName(s_unitName);
			u.setValue(d_value);
			u.setUnit(unit);
			break;
		}

		default:
			VBException
					.stopHere(getClass().getName()
							+ ".setParameterByName():\n\t unimplemented for size '"
							+ sL_paramsByName.size() + "'\n instance: {"
							+ this.toString() + "}", true);
		}

		return (u);
	}

	/**
	 * Same three cases as the double overload, using a long value.
	 */
	public TUnit setParameterByName(String s_unitName, long l_value, TUnit.Unit unit) {

		TUnit u = null;

		ArrayList<TUnit> sL_paramsByName = getParametersByName(s_unitName);

		switch (sL_paramsByName.size()) {
		case 0: {
			u = new TUnit(s_unitName, l_value, unit);
			add(u);
			break;
		}

		case 1: {
			u = sL_paramsByName.get(0);
			u.setName(s_unitName);
			u.setValue(l_value);
			u.setUnit(unit);
			break;
		}

		default:
			VBException.stopHere(getClass().getName()
					+ ".setParameterByName():\n\t unimplemented for size '"
					+ sL_paramsByName.size() + "'\n instance: {"
					+ this.toString() + "}", true);
		}

		return (u);
	}

	/**
	 * Same three cases as the double overload, using an int value.
	 */
	public TUnit setParameterByName(String s_unitName, int i_value, TUnit.Unit unit) {

		TUnit u = null;

		ArrayList<TUnit> sL_paramsByName = getParametersByName(s_unitName);

		switch (sL_paramsByName.size()) {
		case 0: {
			u = new TUnit(s_unitName, i_value, unit);
			add(u);
			break;
		}

		case 1: {
			u = sL_paramsByName.get(0);
			u.setName(s_unitName);
			u.setValue(i_value);
			u.setUnit(unit);
			break;
		}

		default:
			VBException.stopHere(getClass().getName()
					+ ".setParameterByName():\n\t unimplemented for size '"
					+ sL_paramsByName.size() + "'\n instance: {"
					+ this.toString() + "}", true);
		}

		return (u);
	}

	/**
	 * If the source is absent and returnDefaultIfNotFound is set, a unit named after
	 * s_insertUnitName is appended with value default × resolution. For INT this is truncated: 2.5
	 * × 3 = 7.5 becomes 7. Other types go to stopHere and nothing is added. If the source is
	 * absent and the flag is clear, the result is null.
	 */
	public TUnit generateParameterByName(String s_sourceUnitName,
			TAnyType.DataType type, TUnit.Unit outputUnit, double d_currResolution,
			String s_insertUnitName, double d_currDefaultInsertValue,
			boolean returnDefaultIfNotFound) {

		TUnit u = null;

		u = getParameterByName(false, s_sourceUnitName);

		if (u == null) {
			// source parameter not available => set default
			if (returnDefaultIfNotFound) {
				switch (type) {
				case INT: {
					u = new TUnit(
							s_insertUnitName
									+ (" (default=" + d_currDefaultInsertValue + " * " + d_currResolution + ")"),
							(int) (d_currDefaultInsertValue * d_currResolution), outputUnit);
					break;
				}

				case DOUBLE: {
					u = new TUnit(s_insertUnitName
							+ (" (default=" + d_currDefaultInsertValue + " * " + d_currResolution + ")"),
							(d_currDefaultInsertValue * d_currResolution),
							outputUnit);
					break;
				}
				default:
					VBException.stopHere();
				}
				if (u != null)
					this.add(u);
			}
		} else {
			// unit found
			switch (type) {
			case DOUBLE: {
				// Reads the number after "name=" in the value string and scales it. For source
				// "gain", value "gain=2.0" and resolution 10, the substring starts at 0+4+1 = 5,
				// giving "2.0" and then 20.0.
				u.setValue(Double
						.valueOf(u.getValueString().substring(
								u.getValueString().indexOf(s_sourceUnitName + "=")
										+ s_sourceUnitName.length() + 1))
						* d_currResolution);
				break;
			}

			default:
				VBException.stopHere();
			}
			// The found unit is renamed and re-united in place, so it stays in this block under
			// its new name.
			u.setName(s_insertUnitName);
			u.setUnit(outputUnit);
		}

		return (u);
	}

	/**
	 * Replaces the value of each STRING parameter whose text parses as a unit; other parameters
	 * are left unchanged.
	 */
	public void parseParameters() {
		for (TUnit u : this) {
			if (u.getType() == TAnyType.DataType.STRING) {
				TUnit parsed = TUnit.parseUnit(u.getValueString());
				if (parsed != null) {
					u.setValue(parsed);
				}
			}
		}
	}

	public TParameterBlock copyOf() {
		// The copy has no resource file name, so its finalize writes nothing.
		TParameterBlock pb_copy = new TParameterBlock();

		for (int i = 0; i < size(); i++) {
			pb_copy.add( new TUnit(get(i)));
		}

		return (pb_copy);
	}

	/** Make a deep copy of other TParameterBlock
	 *
	 * @param other
	 */
	public void copyFrom( TParameterBlock other) {
		// Cleared first, so this block ends up holding only other's entries; other must be
		// non-null.
		this.clear();

		for (int i = 0; i < other.size(); i++) {
			this.add( new TUnit( other.get(i)));
		}
	}

	public boolean edit(
			String s_dialogTitle, TWindow win, double d_msec,
			TUnit.ICheckUnit checker, boolean ... ba_showIfEmpty
			) {

		boolean isOK = false;

		// Reset on every call, so isCancelled reflects only the most recent edit.
		cancelled = false;

		// An empty block opens no dialog and returns false without setting cancelled.
		if (size() > 0) {
			TEditParameterBlockDialog dd = new TEditParameterBlockDialog(this,
					s_dialogTitle, win,
					true, checker);

			isOK = dd.getAnswer(d_msec);

			cancelled = dd.isCancelled();

			dd.dispose();
		}

		return (isOK);
	}

	private boolean cancelled = false;

	public boolean isCancelled() {
		return (cancelled);
	}

	@Override
	public void finalize() {
		// Runs only when the garbage collector finalizes the block; when a name is set, it
		// overwrites that file with the current parameters.
		if ( resourceFileName != null ) {
			writeResource(resourceFileName, true);
		}

		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private String resourceFileName = null;

	public String getResourceFileName() { return (resourceFileName); }
	/**
	 * Set by the first successful readResource and never cleared.
	 */
	private boolean hadResFile = false;
	public boolean hadResourceFile() { return (hadResFile); }
	/**
	 * Checks only that the file exists and is readable under the resource directory; nothing is
	 * read.
	 */
	public boolean hasResourceFile() {

		boolean res = false;

		if ( TSystem.getResourceDir() != null ) {
			String s_resourceFileName = getResourceFileName();

			if ( s_resourceFileName != null ) {
				File f_resourceFile = new File(
						TSystem.getResourceDir(), s_resourceFileName);

				res = (f_resourceFile != null && f_resourceFile.exists()
						&& f_resourceFile.canRead()
				);
			}
		}

		return (res);
	}

	public void setResourceFileName(String s_resourceFileName) {
		resourceFileName = s_resourceFileName;

		readResource(resourceFileName);
	}

	/**
	 * Read the given resource file content into this param block; also called from {@link #setResourceFileName(String)}
	 *
	 * @param s_localResName
	 */
	public boolean readResource(String s_localResName) {
		// Returns true only if the file existed, was readable and was read to the end. Lines that
		// parse to null are skipped. A parsed unit is added only when getParameterByName finds no
		// single match, so an existing single match keeps its in-memory value.
		boolean res = false;

		if (TSystem.getResourceDir() != null) {
			TAnyEndianFileRA f_resource = null;

			File f = new File(TSystem.getResourceDir(), s_localResName);

			if (f.exists() && f.canRead()) {
				try {
					f_resource = new TAnyEndianFileRA(f);

					String line = null;

					for (line = f_resource.readLine(); line != null; line = f_resource
							.readLine()) {
						TUnit u = TUnit.parseUnit(line);
						if (u != null
								&& getParameterByName(false, u.getName()) == null) {
							add(u);
						}
					}

					f_resource.close();
					f_resource = null;

					res = true;

					if (!hadResFile)
						hadResFile = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Reached with the file still open only when an exception skipped the close above.
				if (f_resource != null) {
					try {
						f_resource.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					f_resource = null;
				}
			}
		}

		return (res);
	}

	/**
	 * Rewrite ResourceFile.
	 *
	 * @param s_localResName ResouceFileName to use, if <code>!= null</code>; otherwise use actual {@link #resourceFileName}
	 * @param b_overwriteExisting overwrite existing file; dont APPEND to it;
	 */
	public boolean writeResource(final String s_localResName,
			final boolean b_overwriteExisting) {

			boolean res = false;

			// A null name falls back to the current resourceFileName.
			String s_resFileName = ( s_localResName == null
											? resourceFileName
											: s_localResName
									);

			if ( TSystem.getResourceDir() != null &&
					s_resFileName != null ) {

				TAnyEndianFileRA f_resource = null;

				try {
					f_resource = new TAnyEndianFileRA(new File(
							TSystem.getResourceDir(), s_resFileName), "rw");

					// Overwriting truncates to zero length; otherwise writing starts at the
					// current end of the file, which appends.
					if (b_overwriteExisting) {
						f_resource.setLength(0L);
						f_resource.seek(0);
					} else {
						// file should exist already here;

						f_resource.seek(f_resource.length());
					}

					for (int i = 0; i < this.size(); i++) {
						TUnit u = this.get(i);

						if (u != null) {
							// DEG units are written as "name = value [unit]" using %f; every other
							// unit is written with its toString.
							switch (u.getUnit()) {
							case DEG:
								f_resource.writeLineSafe(String.format(
										"%s = %f [%s]", u.getName(),
										u.getValueDouble(), u.getUnit()));
								break;

							default:
								f_resource.writeLineSafe(u.toString());
								break;
							}
						}

					} // for i over params

					f_resource.close();

					f_resource = null;

					res = true;

					// The name is remembered only after a successful write, so a later finalize
					// targets this file.
					resourceFileName = s_resFileName;

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (f_resource != null) {
					try {
						f_resource.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					f_resource = null;
				}
			}

			return (res);
		}


}		// b-class TParameterBlock
