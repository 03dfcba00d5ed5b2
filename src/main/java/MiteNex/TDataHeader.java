package MiteNex;

import ZendaLix.TAxis;
import ZendaLix.TComplex;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;

import java.io.IOException;
import java.util.ArrayList;

/**
 * TDataHeader - Le informazioni di testata dei dati
 */
public abstract class TDataHeader extends TParameterBlock {
	/** 
	 * The serialized ID 
	 */
	private static final long serialVersionUID = 6912999688367530798L;

	/**
	 * Le informazioni di testata
	 */
	public TDataHeader(){ }

	/**
	 * Legge i dati con l'algoritmo previsto. Gli argomenti sono determinati dai dati da leggere.
	 * @throws IOException
	 */
	public abstract void readIt() throws IOException;


	/// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Il codice di provocazione =>
	private ArrayList<TComplex> cCode=new ArrayList<TComplex>();

	/**
	 * Returns the live list, so changes made by the caller show up in toDetails.
	 */
	public ArrayList<TComplex> getcCode() { return cCode; }
	/**
	 * The caller's list becomes the stored list itself. A later setcCode(int[]) clears and refills
	 * that same instance. A null here makes setcCode(int[]) and toDetails throw.
	 */
	public void setcCode(ArrayList<TComplex> cCode) {
		this.cCode = cCode;
	}
	/**
	 * Calcola il codice con i valori.
	 * @param[inp] codes .- i codici correnti.
	 * @param[inp] _1_1		- se TRUE un bit 0 vale -1 e gli altri +1,
	 * 						  altrimenti un bit 0 vale +1 e gli altri -1
	 */
	public void setcCode(int[] codes, boolean _1_1) {
		// The list is cleared first so that it holds exactly one entry per code. Any nonzero code
		// counts as a 1 bit. For example, {0,1,2} gives -1,+1,+1 when _1_1 is true and +1,-1,-1
		// when it is false.
		cCode.clear();
		for (int i = 0; i < codes.length; i++) {
			if (_1_1) {
				if (codes[i] == 0) {
					cCode.add(new TComplex(-1.0, 0.0));
				} else {
					cCode.add(new TComplex(+1.0, 0.0));
				}
			} else {
				if (codes[i] == 0) {
					cCode.add(new TComplex(+1.0, 0.0));
				} else {
					cCode.add(new TComplex(-1.0, 0.0));
				}
			}
		}
	}

	/// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< Il codice di provocazione =><.


	/**
	 * Il nome dei dati.
	 */
	private String name="ANONIMOUS";
	/**
	 * {@link name}: Il nome del blocco...marchiamolo!
	 * @param[in] name	- Il nuovo nome a tutti gli effetti
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * {@link name}: Il nome del blocco...ridebbiamolo!
	 * @return name		- Il nome a tutti gli effetti.
	 */
	public String getName() { return name; }

	/**
	 * Il Range relativo...
	 */
	private TAxis rangeAxis=new TAxis(new TUnit("Range", 0.0, TUnit.Unit.M));

	/**
	 * Il RangeAltitude relativo...
	 */
	private TAxis altitudeAxis=new TAxis(new TUnit("Altitude", 0.0, TUnit.Unit.M));

	/**
	 * Legge Range e Altitude:
	 * @return rangeAxis	- Il range bins...
	 */
	public TAxis getRangeAxis() { return rangeAxis; }
	/**
	 * L'asse dei ranges lo mette lui...
	 */
	public void setRangeAxis(double[] axisValues) {
		// The axis value is set from the parameter looked up with "range" and "resolution" before
		// the bin values are copied.
		rangeAxis.setValue(getParameterByName(true, "range", "resolution"));
		rangeAxis.setAxisValuesCopy(axisValues);
	}

	/**
	 * Come da nome...
	 */
	protected long length=0;

	/**
	 * Summary Information: le informazioni di base
	 * @return - la stringa con tutti i dettagli descrittirvi
	 * @see TUnit: toDetails,	toString
	 * @see IToDetails#toDetails();
	 */
	@Override
	public String toDetails() {
		/// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Il DETTAGLIO del contenitore
		String sDetails=getClass().getName()+" {"+getClass().getSuperclass().getName()+"}:";
		sDetails+="\n name: \'"+getName()+"\'";
		sDetails+="\n\t>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> PARAMETERS["+size()+"]: <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<";

		for (TUnit par:this){
			sDetails+="\n"+par.toString();
			// The code list is printed under every parameter whose name contains "code" in any
			// case, so two such parameters print it twice. Nothing is printed while the list is
			// empty.
			if (par.getName().toLowerCase().indexOf("code")>=0 && cCode.size()>0) {
				sDetails+="\n\t\t>>>>>>> Complex Code["+cCode.size()+"]: <<<<<<<";
				for (TComplex cC:cCode) {
					sDetails+="\n\t\t\t"+cC;
				}
				sDetails+="\n\t\t<<<<<<< Complex Code["+cCode.size()+"]. >>>>>>>";
			}
		}

		sDetails+="\n\t<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< PARAMETERS["+size()+"]. >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>";

		return sDetails;
	}
}
