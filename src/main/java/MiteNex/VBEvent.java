package MiteNex;

import java.awt.Event;

/**
 * Questo tipo di evento è specifico per farci quello che pare a noi
 * (in particolare avere un sender privato oltre al source standard)
 */
/// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Implementazione dell'ascolto agli strati
public class VBEvent extends Event{
	/**
	 * the serialVersionUID if AWT is needing it
	 */
	private static final long serialVersionUID = -1583613756705194727L;

	/**
	 * Il source,Chiramente!
	 * @param[in] source		- l'oggetto che lo istiga
	 * @param[in] target		- il destinatario dell'evento
	 * @param id				- il tipo di evento
	 * @param message			- l'etichetta
	 * @param value				- l'argomento dell'evento
	 */
	public VBEvent(Object source, Object target, int id, String message, Object value) {
		// java.awt.Event keeps target and value (as arg) but has no source field, so the source is
		// stored here. isPrivateVBEvent compares it with the target.
		super(target, id, value);

		this.source = source;
		this.message = message;
	}
	private Object source = null;
	/**
	 * L'origine dell'evento si chiama source...
	 * @return
	 */
	public Object getSource() {
		return source;
	}
	/**
	 * This constructor leaves source null and the default message, so isPrivateVBEvent is always
	 * false for such events.
	 */
	public VBEvent(Object target, long when, int id, int x, int y, int key, int modifiers) {
		super(target, when, id, x, y, key, modifiers);

	}
	/**
	 * Mette anche il messaggio
	 * @return
	 */
	@Override
	public String toString() {
		return super.toString()+"; Msg='" + message + "'.";
	}

	/**
	 * Il messaggio dell'evento
	 */
	private String message = "A VBEvent";
	/**
	 * Il mio messaggio 
	 * @return
	 */
	public String getMessage() { return message; }
	/**
	 * Ogni dato campionato
	 */
	private int iDataIndex = -1;
	/**
	 * Per separare meglio le cose, lo stesso cursore è condiviso per ciascuno
	 * @return
	 */
	public synchronized int getDataIndex() { return iDataIndex; }
	/**
	 * The index is -1 until set. Access is synchronized because listener threads may read it while
	 * another thread sets it.
	 */
	public synchronized void setDataIndex(int iDataIndex) { this.iDataIndex = iDataIndex; }
}
