/*
 * Notifies observers of a change. setChanged is called first because java.util.Observable
 * otherwise notifies nobody.
 */
package unnamed;

import java.util.Observable;

/**
 * Tells its observers that the app's state changed, so screens that show it rebuild.
 */
public class StateObservable extends Observable {
	public void notifyStateChanged() {
		setChanged();
		notifyObservers();
	}
}
