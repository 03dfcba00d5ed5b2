package MiteNex;

/**
 * IVBEventListener: il listener di eventi:
 * Un'oggetto di classe ImyVBEvent.java deve implementare l'interfaccia IVBEventListener.
 * Implementare regole precise e conseguenti con l'implementazione della teoria!
 * 
 * @category FwEvent: eventi di collegamento con altri oggetti/elementi di svariate classi.<br>
 * Le classi di oggetti contenenti la lista di Liste partecipano alla generazione dell'evento.
 * Generalmente il listener è un'interfaccia grafica
 * 
 * @apiNote Accoppiamento con ImyVBEventListener: possono ricevere gli eventi solo oggetti con l'interfaccia.
 * Al contrario, gli ImyVBEvent eventi verso gli ImyVBEventListener possono essere anche generici.
 */
public interface IVBEventListener {

	/**
	 * VBEventListenerList calls this from a separate VBEventThread, one per listener and event, so
	 * it never runs on the thread that fired the event. If it throws an Exception, the list
	 * removes this listener, and later events no longer reach it.
	 */
	public void onVBEvent(VBEvent event);

	/**
	 * Aggiunge un listener di eventi alla struttura informativa dell'oggetto
	 * @param listener - View1DGraph: l'interfaccia grafica per il riquadro
	 * 
	 * OVERRIDE + chiamata a questa: rimanda al gestore della lista.
	 */
	public void addVBEVentListener(IVBEventListener listener);

	/**
	 * Toglie un listener di eventi dalla struttura informativa dell'oggetto
	 * @param listener - View: osservato preposto a ricevere l'evento.
	 * 
	 * OVERRIDE + chiamata a questa: rimanda al gestore della lista.
	 */
	public void removeVBEVentListener(IVBEventListener listener);

	/**
	 * Traccia l'oggetto Proprietario
	 * @param owner - Object: l'oggetto Proprietario (nota che, può essere anche fantasma!!)
	 */
	public void setOwner(Object owner);

}
