package MiteNex;

import ZendaLix.System.TSystem;

import java.util.Vector;

/**
 * VBEventListenerList traccia le liste di listener di eventi VBEvent...
 * 
 * Descrizione: La struttura della lista di ogetti: visuali/interattivi/...
 * 
 * 
 */
public class VBEventListenerList extends Vector<IVBEventListener> 
{
	/**
	 * The SerialVersionUID...
	 */
	private static final long serialVersionUID = -2981873473093791384L;
	/**
	 * Vettore intestato di tutti i threads attivi
	 */
	private Vector<VBEventThread> threadList=new Vector<VBEventThread>();
	/**
	 * Attende la chiusura del contenitore...
	 * @param thrd			- il contenitore dell'evento destinato
	 * @param timeout <= 0	- non c'è timeout e lo aspetta indefinitamente
	 */
	public static void stopAndWaitFor(VBEventThread thrd, long timeout) {
		// The flags are only requests. run() never reads them, so only a listener that polls
		// isStopRequested or waitIfPaused reacts. The wait ends when run() calls notifyAll at its
		// end, or when the timeout expires.
		if(thrd!=null && thrd.isAlive()) {
			thrd.pauseRequested=false;
			thrd.stopRequested=true;
			synchronized (thrd) {
				long t2 = System.nanoTime();
				System.out.println("\n\t\t\tVBEventListener.stopAndWaitFor: Waiting for "+thrd.getName()+"...");
				try {
					// The timeout is in milliseconds. An interruption is only printed, and the
					// method then returns.
					if (timeout>0) thrd.wait(timeout);
					else if (thrd.isAlive()) thrd.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.out.println("\t\tVBEventListener.stopAndWaitFor: Waiting done for "+thrd.getName()+":"+(System.nanoTime()-t2)+" [ns]\n");
			}
		}
	}

	
	/**
	 * Aggiunge un listener di eventi
	 * @param listener		- View1DGraph: l'interfaccia grafica per il riquadro. Un null non fa niente.
	 */
	public void addVBEventListener(IVBEventListener listener) {
		synchronized (this) {
			// Null and already-registered listeners are ignored. indexOf compares with equals.
			if (listener != null && indexOf(listener) <0) {
				add(listener);
			}
		}
	}
	/**
	 * Toglie un listener di eventi
	 * @param listener		- View: osservato preposto a ricevere l'evento. Un null non fa niente.
	 */
	public void removeVBEventListener(IVBEventListener listener) {
		synchronized (this) {
			if (listener != null && indexOf(listener) >= 0) {
				remove(listener);
			}
		}
	}	

	/**
	 * Elimina dalla lista i thread nulli o già terminati.
	 */
	public void empyDeadThreads() {
		// The scan restarts after each removal so that shifted indices are never skipped.
		Object obj=null; boolean again=true;
		while (again) {
			again = false;
			for (int i=0; i<threadList.size(); i++) {
				VBEventThread vbThrd = threadList.get(i);
				if (vbThrd==null){
					again=true;
					threadList.remove(i);
					break;
				}
				if (!vbThrd.isAlive()) {
					again=true;
					threadList.remove(i);
					break;
				}
			}
		}		
	}
	
	/**
	 * Tells if thread (event) is still alive
	 * @param vbEvt
	 * @return
	 */
	public boolean isAlive(VBEvent vbEvt) {
		boolean ret=false; empyDeadThreads();
		Object obj=null; 
		for (int i=0; i<threadList.size(); i++) {
			VBEventThread vbThrd = threadList.get(i);
			if (vbThrd!=null){
				// VBEvent does not override equals, so this matches the same event instance. Only
				// the first matching thread counts.
				if (vbThrd.anEvent.equals(vbEvt)) {
					ret=vbThrd.isAlive();
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Attende il termine della gestione generata dall'evento.
	 * L'oggetto chiamante SARA' IN PAUSA: il listener deve essere suo!
	 * @param vbEvt		- l'evento da cercare
	 * @param timeout	- eventuale timeout, passato il quale continua tranquillo. <= 0 aspetta indefinitamente
	 */
	public void waitFor(VBEvent vbEvt, long timeout) {
		empyDeadThreads();
		Object obj=null; 
		// Only the first thread carrying this event is awaited. When the event went to several
		// listeners, the others may still be running. If no thread matches, the method returns at
		// once.
		for (int i=0; i<threadList.size(); i++) {
			VBEventThread vbThrd = threadList.get(i);
			if (vbThrd!=null){
				if (vbThrd.anEvent.equals(vbEvt)) {
					synchronized (vbThrd) {
						long t2 = System.nanoTime();
						System.out.println("\n\t\t\tVBEventListener.waitFor: Waiting for "+vbThrd.getName()+"...");
						if (timeout>0) {
							try { vbThrd.wait(timeout); } catch (InterruptedException e) {
								e.printStackTrace();
								Thread.currentThread().interrupt();
							}
						} else {
							try { if (vbThrd.isAlive()) vbThrd.wait(); } catch (InterruptedException e) {
								e.printStackTrace();
								Thread.currentThread().interrupt();
							}
						}
						System.out.println("\t\tVBEventListener.waitFor: Waiting done for "+vbThrd.getName()+":"+(System.nanoTime()-t2)+" [ns]\n");
					}
					break;
				}
			}
		}
		empyDeadThreads();
	}
	
	/**
	 * Lancia l'evento ``vbEvt'' a tutti i listener registrati,
	 * ciascuno in un proprio thread.
	 * @param vbEvt	- l'oggetto VBEvent da lanciare. Un null non fa niente.
	 */
	public void fireVBEvent(VBEvent vbEvt) {
		if (vbEvt == null) return;

		empyDeadThreads();
		// Each listener gets its own new thread per event, and the order in which listeners run is
		// not fixed. The loop runs over a copy, since a failing listener's thread removes it.
		for (IVBEventListener listener : new Vector<IVBEventListener>(this)) {
			if (listener != null) {
				//! a questo punto tocca al chiamato usare il vbEvent.getSource()...
				if (listener instanceof IVBEventListener) {
					VBEventThread vbThrd = new VBEventThread(vbEvt, listener, this);
					vbThrd.start();
					threadList.add(vbThrd);
				}
			}
		}
	}
	
	/**
	 * isPrivateVBEvent risponde se l'evento dato è privato del source cui è rivolto:
	 * la sua origine è identica all'oggetto cui è a lui rivolto.
	 * 
	 * @param evt
	 * @return
	 */
	public static boolean isPrivateVBEvent(VBEvent evt) {
		boolean bRet=false;
		// An event is private only when source and target are both listeners and equal.
		bRet = ( evt!=null && evt.getSource()!=null && evt.target!=null );
		if (bRet) bRet = (evt.getSource() instanceof IVBEventListener && evt.target instanceof IVBEventListener);
		if (bRet) bRet = evt.getSource().equals(evt.target);
		return bRet;		
	}

	/**
	 * Control if VBEvent vbEvt is reserved to the source IVBEventListener listener.
	 * Check if evt is not null AND is a PrivateVBEvent AND the listener is equal to the source.
	 * @param listener
	 * @param vbEvt
	 * @return TRUE YES it is for me
	 */
	public static boolean isMyPrivateVBEvent(IVBEventListener listener, VBEvent vbEvt) {
		boolean bRet=isPrivateVBEvent(vbEvt);
		if (bRet) {
			bRet = (listener!=null && vbEvt.getSource().equals(listener));
		}
		return bRet;		
	}
	
	/**
	 * Lancia l'evento vbEvt a tutti i listener della lista,
	 * solo se l'evento è privato.
	 * @param vbEvt
	 */
	public void firePrivateVBEvent(VBEvent vbEvt) {
		// A private event still goes to every listener in the list. Each listener can pick out its
		// own with isMyPrivateVBEvent.
		if (!isPrivateVBEvent(vbEvt)) return;
		
		empyDeadThreads();
		for (IVBEventListener listener:new Vector<IVBEventListener>(this)) {
			fireSingleEvent(vbEvt, listener);
		}
	}
	
	/**
	 * Fire a single or private VBEvent event...
	 * @param vbEvt
	 * @param listener
	 */
	public VBEventThread fireSingleEvent(VBEvent vbEvt, IVBEventListener listener) {
		VBEventThread vbThrd=null;
		empyDeadThreads();
		if (listener!=null && vbEvt!=null) {
			vbThrd = new VBEventThread(vbEvt, listener, this);
			if (vbThrd!=null) {
				vbThrd.start();
				threadList.add(vbThrd);
			}
		}
		return vbThrd;
	}
	
	public static boolean isStopRequested(VBEventThread vbThrd) {
		// A null thread counts as stopped.
		if (vbThrd==null) return true;
		boolean ret=false;

		synchronized (vbThrd) {
			ret = vbThrd.stopRequested;
		}

		return ret;
	}
	public static boolean isAlive(VBEventThread vbThrd) {
		if (vbThrd==null) return false;

		boolean ret=false;
		synchronized (vbThrd) {
			ret = vbThrd.isAlive();
		}
		return ret;
	}


	/**
	 * VBEventThread esegue onVBEvent di un listener in un thread separato
	 */
	public class VBEventThread extends Thread {
		private IVBEventListener aListener = null;
		private VBEvent anEvent = null;
		private VBEventListenerList owner=null;

		/**
		 * Costruttore del thread: il nome è il messaggio dell'evento.
		 * 
		 * @param someEvent		- l'evento da consegnare
		 * @param oneListener	- il listener destinatario
		 * @param _owner		- la lista da cui togliere il listener in caso di errore
		 */
		public VBEventThread(VBEvent someEvent, IVBEventListener oneListener, VBEventListenerList _owner) {
			// The thread is named after the event message, or after the class when the event is
			// null. With no Runnable, this class's run() executes.
			super(null, null, someEvent==null?VBEventThread.class.getSimpleName():someEvent.getMessage());
			this.anEvent = someEvent;
			this.aListener = oneListener;
			this.owner=_owner;
		}

		/**
		 * The stopping and pause point request for the thread
		 */
		public volatile boolean stopRequested = false; //! il vero flag: è diverso da isAlive è già dopo un attimo ma è più coerente (per me)
		/**
		 * This flag is observed only in waitIfPaused, which sleeps timeOut between checks.
		 */
		public volatile boolean pauseRequested = false;

		/**
		 * run della classe.
		 */
		@Override
		public void run() {
			if (aListener == null || anEvent==null) return;
			try { 
				aListener.onVBEvent(anEvent);
			}catch (Exception ex) {
				ex.printStackTrace();
				// A failing listener is dropped from the owning list so that later events skip it.
				// Only Exception is caught; an Error skips both this removal and the notifyAll.
				if (owner!=null) owner.remove(aListener);
			}
			// Wakes any caller blocked in waitFor or stopAndWaitFor on this thread.
			synchronized(this) {
				notifyAll();
			}
		}
		/**
		 * Gestisce la pausa
		 * @param timeOut
		 */
		public void waitIfPaused(long timeOut) {
			while (pauseRequested) TSystem.sleep(timeOut);
		}
	}

}
