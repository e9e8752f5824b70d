package owg.util.observables;

/**
 * Listeners that are notified without any arguments.
 */
public class NotificationListenerList extends ListenerList<Runnable> {
	public NotificationListenerList(Object source) {
		super(source);
	}

	public void fireNotifications() {
		for(Entry e : snapshot()) e.listener.run();
	}
}
