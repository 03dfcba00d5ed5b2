package MiteNex;

/**
 * <p>
 * Title: Interfaccia per il salvataggio di dati</p>
 * <p>
 * Description: Salvataggio e caricamento di dati
 * La nomenclatura degli identificatori è rigorosamente standard: alfa-along
 *  - caratteri maiuscoli e numeri, valori di default
 * Iniziano (possibili multipli):
 *  - con una oppure due M per matrici, ad esempio
 *    "MM...." indica una a matrice bidimensionale
 *    "M...."  indica una matrice monodimensionale (per lo più array)
 *  - con una C per vettori complessi, ad esempio:
 *    "cM".... indica un array di vettori complessi
 *    "cR...." indica un vettore complesso definito da un asse con passo costante
 *    "c...."  indica una variabile complessa: cDIV
 *  - con una Z per intero positivo:
 *    "z..."   indica una variabile Intero
 *  - con una D per decimali sempre con i dB matriciali
 *    "dV...." indica un vettore Of Double, lineare
 *    "dD...." indica un vettore ofDouble in dB
 *    "d...."  indica una variabile Double
 *  - con una S per stringhe e array di stringhe
 *    "sChr..." indica un carattere Char
 *    "s...."  indica una variabile String
 *    "S...."  indica un array di String (non nullo di ingresso)
 *    "sMat[]" indica una matrice di stringhe
 *  - con una B per variabili Boolean
 *    "b...."  indica una variabile Boolean
 * Seguono un _ quindi ogni cifra può avere nel mezzo un -
 * Ad esempio:
 *   "MMD3_4"      è una matrice double 3,4
 *   "MfF3_4"      è una float 3,4
 *   "ZQ_1_2_GAIN" è l'intero condiviso (static) tra tutti gli oggetti (CamelCase)
 *   "ZQ_1_2_GAIN" è l'intero non condiviso (static) di questo oggetto (Minuscole: lower case)
 *   "ZQ_1_2_GAIN" è una costante (final) valida su tutti gli oggetti (MAIUSCOLO: upper case)
 * </p>
 */
public interface ISaveLoadData{
	/**
	 * The platform line separator, read once when the interface is loaded. As an interface field
	 * it is implicitly public, static and final, so every implementer shares the same value. Text
	 * written with it therefore differs between systems, for example "\n" on one and "\r\n" on
	 * another. Text read back on a different system may keep separators that do not match this
	 * value.
	 */
	static final String eol=System.getProperty("line.separator");

	/**
	 * Save the text (ascii chars only) in the file.
	 * @param[in] fileName0		- the file to write.
	 * @param[in] bTitleDate	- if true insert title and date at file head each time it writes, 
	 * 							  even if over an existing file [the new header is inserted at the file end].
	 * @param[in] bHidden		- the saved file will be hidden: system dependent file property.
	 * @return true:	if all ok
	 * 		   false:	if error(s)
	 */
	abstract public boolean saveText(String fileName0, boolean bTitleDate, boolean bHidden);

	/**
	 * Carica tutto il contenuto del file specificato.
	 * @param fileName0
	 * @return		 la stringa con il testo del file.
	 */
	abstract public String  loadText(String fileName0);

}
