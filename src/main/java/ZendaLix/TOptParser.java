/*
 * Matches command-line arguments against options that are registered one at a time through
 * setOption. For each option, setOption scans every argument for one that starts with the option
 * name, parses the rest of that argument (or the next argument) into the unit's type, and records
 * a TOption that keeps the unit's state before parsing as its default. Options are kept in optList
 * in registration order, and tipUsage builds from them the usage text that is appended to every
 * error. When a mandatory option has no match, it is handed to the overridable handleOption, and a
 * null answer throws.
 */
package ZendaLix;

import ZendaLix.System.TSystem;

import javax.swing.JFrame;

/**
 * TOptParser : parses command line arguments into sequence of
 * options and their values
 *
 *
 */
public class TOptParser {

	public TOptParser( String[] args) {
		cmdLine = args != null ? args : null;
	}

	/**
	 * setOption and toString index this array directly, so it must be non-null before either of
	 * them runs.
	 */
	private String[] cmdLine = null;

	/**
	 * Holds one TOption per setOption call, in call order; getOption, tipUsage and
	 * toStringArguments walk it.
	 */
	private TList /*<TOption>*/ optList = new TList();


	/**
	 * Pairs the parsed unit with its mandatory flag, whether any argument matched, its help text,
	 * and the unit as it was before parsing, which is kept as its default.
	 */
	public class TOption extends TUnit {

		public TOption( TUnit defaultOptions, boolean isMandatory, boolean isPresent,
								String helpMess, TUnit unit) {
			super(unit);
			mandatory = isMandatory;
			present = isPresent;
			help = helpMess;
			defOpt = defaultOptions;
		}


		private boolean
				mandatory;

		private boolean
				present = false;

		private String help;
		/**
		 * Receives the TUnit built in setOption before any value is parsed; tipUsage and toString
		 * print it as the default.
		 */
		private TAnyType
				defOpt;

		public boolean isPresent() { return present; }

		@Override
		public String toString() {
			String res = super.toString();
			res += ". mandatory="+ mandatory;
			res += (", present="+ present);
			res += (", default="+ defOpt.toStringShortValue());
			res += (", help="+ help);

			return res;
		}

	}		// class TOption


		/** gets number of registered options
		 *
		 * @return
		 */
		public int getOptionCount() { return optList.length(); }


	/**
	 * Returns null for an index outside 0..length-1 and for any item that is not a TOption.
	 */
	public TOption getOption( int index) {
			TOption ret = null;

			if ( index >= 0 && index < optList.length() ) {
				Object o = optList.getItem(index);

				if ( o instanceof TOption )
					ret = (TOption) o;
			}

			return ret;
		}


	public void setOption( TUnit unit, boolean mandatory, String helpMess) throws VBException {
		String idOpt = unit.getName();
		int found = 0;

		// An empty name would match every argument, because indexOf("") is 0.
		if ( idOpt.length() < 1 )
			throw new VBException( getClass().getName() +
					".testOption(...): unnamed option {"+ unit +"} can't be tested." + tipUsage());

		// Built before any setValue below runs, then stored as the option's default.
		TUnit previous = new TUnit( unit );

		boolean isPresent = false;
				for ( int iArg = 0; iArg < cmdLine.length; iArg++ ) {
			// This is a prefix match: for name "-n", "-n5" yields "5", but "-name" also matches
			// and yields "ame".
			if ( cmdLine[iArg].indexOf( idOpt ) == 0 ) {
				isPresent = true;

				String valStr = cmdLine[iArg].substring (
						cmdLine[iArg].indexOf( idOpt ) + idOpt.length() );

				//...........................PARSE VALUE
				try {
				// When a non-boolean option has nothing after its name, the next argument is its
				// value and iArg skips it. If no next argument exists, the out-of-range index
				// becomes a RuntimeException and is rethrown below.
				if (   !unit.getType().equals( TAnyType.DataType.BOOLEAN)
						&& valStr.length() < 1 )
					// => value shall follow in next command line pcs:
					valStr = cmdLine[ ++ iArg];

				switch ( unit.getType() ) {
					// Each match flips the current value, so giving the flag twice restores the
					// original value.
					case BOOLEAN :
						//no provision for BOOLEAN false!!
						unit.setValue( ! unit.getValueBoolean() );
						break;

					case INT :
						unit.setValue( Integer.parseInt(valStr) );
						break;

					case STRING :
						unit.setValue( valStr );
						break;

					case DOUBLE :
						unit.setValue( Double.valueOf( valStr).doubleValue() );
						break;

					case DATETIME :
						unit.setValue( TUnit.parseUnit( valStr ).getValueDateTime() );
						break;

					default :
						VBException.stopHere("Unimplemented for type "+ unit.getTypeName(), true );
				}		// switch type
				} catch ( RuntimeException e ) {
					// A missing or unreadable value is refused with the usage text.
					throw new VBException( getClass().getName() +
							".setOption(...): bad value for option {"+ unit +"}: "+ e +"." + tipUsage() );
				}

				// Every match overwrites the value, so the last occurrence wins; found only feeds
				// the warning and the mandatory check.
				++found;
			}		// if idOpt present/match
		}		// for args

		// Registered whether or not it matched, so tipUsage lists it in either case.
		TOption opt = new TOption( previous, mandatory, isPresent, helpMess, unit );

		optList.addItem( opt );

		if ( found > 1 )
			System.out.println( "\n\t WARNING: " + this + ": multiple ("+ found + ") "
							+ "option set to: {"+ unit +"}.\n");

		// A mandatory option with no match goes to handleOption; a null result throws, and the
		// exception text includes the usage text and the working directory.
		if ( mandatory && found < 1 ) {
			//...................................HANDLE OPTION, if null
			if ( handleOption( opt ) == null ) {
				throw new VBException( getClass().getName() +
						".testOption(...): mandatory option {"+ unit +"} missing."
						+tipUsage()
						+"\nPWD='"+ TSystem.getPWD() +"'"
						);
			}
		}
	}		// setOption(..)


	//OVERRIDE THIS FOR SPECIAL HANDLING OF OPTIONS FAILING SIMPLE MATCH

	public TUnit handleOption( TUnit opt) {
		// The default returns null, so a missing mandatory option always throws unless a subclass
		// overrides this.
		return null;
	}		// handleOption


	/**
	 * Walks optList with getFirst/getNext and lists each option's name, mandatory flag, help text,
	 * current state and default.
	 */
	public String tipUsage () {
		String res = "\n\t USAGE: \n";

		TOption opt = (TOption) optList.getFirst();

		while ( opt != null ) {
			res +=  "\n"+ opt.getName() +
					" : mandatory="+ opt.mandatory +" : "+ opt.help ;

			res += "\n\t current: {"+ opt +"}";
			res += "\n\t default: ["+ opt.defOpt +"]";

			opt = (TOption) optList.getNext( opt);
		}		// while

		return res;
	}		// tipUsage


	//.....................................TODETAILS REFINEMENT

	public String toDetails( String indent) {
		String res = indent + toDetails();

		return res;
	}		// toDetails( indent)

	public String toDetails() {
		String res = "{detailed}: "+ toString();

		res += ( "\n"+ tipUsage() );

		return res;
	}		// toDetails()



	@Override
	public String toString() {
		// Rebuilds the command line in quotes, with arguments joined by single spaces.
		String res = getClass().getName() + ": command line: '";

		for ( int iArg = 0; iArg < cmdLine.length; iArg++ ) {
			if ( iArg > 0 )
				res += " ";

			res += cmdLine[iArg];
		}		// for args

		res += "'";

		return res;
	}		// toString



	//...................................................TOPTPARSER

	public String toStringArguments( Object parent) {
		// The label is this class name when parent is null, the window title when parent is a
		// JFrame, and the parent's class name otherwise; each registered option is then printed on
		// its own line.
		String res = (parent == null
						? (TSystem.className( this) + ".toStringArguments()")
						: (  parent instanceof JFrame
								? ((JFrame) parent).getTitle()
								: TSystem.className( parent) )
							+ ": args");
		res += " = \n";

		for ( int iArg = 0, nArgs = getOptionCount(); iArg < nArgs; iArg++ )
			res += ( getOption( iArg) +"\n");

		res += "\n";

		return res;
	}


	/**
	 * Gets the TOption having name specified
	 * @param optName
	 * @return ,or null if not found.
	 */
	public TOption getOption( String optName) {
			// Exact, case-sensitive comparison; returns the first option with that name in
			// registration order, or null.
			TOption ret = null;

			if ( optList != null ) {
				ret = (TOption) optList.getFirst();

				//...................................SEARCH SOURCE; break IF EXISTS
				while ( ret != null ) {
					if ( ret.getName().equals( optName) )
						break;
					else
						ret = (TOption) optList.getNext( ret);
				}		// while over sources
			} // if optList!=null

			return ret;
		}		// getOption



}		// b-class TOpt
