package ZendaLix.vizu;

import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;

// =============================================================================
public class THelper extends TEditParameterBlockDialog implements IcheckParameterBlock {
	// =========================================================================

	private static final long serialVersionUID = -2420008751723264733L;

	// ___ constructor _________________________________________________________

	/**
	 * Constructor for helper of source code.
	 * @param title show window title
	 */
	public THelper(String title) {
		// No parameter block source is given here; addHelpUnit sets it once units exist.
		super(title, null, null);
	}

	// ___ public class THelpUnit ______________________________________________

	/**
	 * Compined unit with description for use in {class THelper}.
	 * for collections of all Units with description.
	 */
	public class THelpUnit extends TUnit {

		private String description;

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * New HelpUnit with description
		 * @param unit Unit for getter/setter info
		 * @param description additional description for source code
		 */
		public THelpUnit(TUnit unit, String description) {
			super(unit);
			this.description = description;
		}

        @Override
		public TUnit setValue(TUnit unit) {
        	// The description is copied only from another THelpUnit; any other unit leaves the
        	// current description in place.
        	super.setUnit(unit);
        	if (unit instanceof THelpUnit)
            	setDescription(((THelpUnit)unit).getDescription());
        	return this;
        }

        @Override
        public String toString() {
        	return super.toString() + "\nDescription:\n" + description;
        }

	} // end public class THelpUnit

    // ___ public class helper methods and variables ________________________

    private TParameterBlock helpParameterBlock = new TParameterBlock();

    @Override
    public boolean checkParameter(int index, final TUnit parameterUnit,
    						final TParameterBlock parameterBlock, final TParameterBlock originalParameterBlock) {
    	// The value is still taken over from the block at index, even though no check can fail.
    	parameterUnit.setValue( parameterBlock.get(index));
    	// on HelpUnits nothing can go wrong...
		return false;
	}

	@Override
	public int inValidIndex(TParameterBlock parameterBlock,
						TParameterBlock originalParameterBlock) {
		// Always -1, so no help entry is ever reported as invalid.
		return -1;
	}

	// ___ public class add help method ________________________________________

    /**
     * Add help unit with code an description to this EditParameterBlock dialog.
     *
     * @param unit Focus unit for adding.
     * @param description description for this source code
     */
    public void addHelpUnit(TUnit unit, String description) {
    	// Every call appends a new entry; the same unit added twice shows up twice.
    	helpParameterBlock.add(new THelpUnit(unit, description));
    	// Set again after each add so the dialog works on the current block.
    	this.setParameterBlockSource(helpParameterBlock);
    }

	@Override
    public void show() {
    	// This dialog itself shows the help block, so every unit added so far is listed with its
    	// description.
    	setParameterBlockSource(helpParameterBlock);
    	super.show();
    }

} // end public class THelper
