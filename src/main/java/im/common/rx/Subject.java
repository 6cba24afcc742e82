package im.common.rx;

import im.common.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An observable that passes each value it is given to the subscribers of that moment. */
public class Subject<T> extends Observable<T> {
	public static <T> Subject<T> create() {
		return new Subject<T>();
	}

	/**
	 * Copy-on-write lets onNext iterate a snapshot while observers subscribe or unsubscribe.
	 */
	private final List<ObserverBase<T>> _observers = new CopyOnWriteArrayList<ObserverBase<T>>();

	protected Subject() {}

	public void onNext(T value) {
		for (ObserverBase<T> observer : _observers)
			observer.onNext(value);
	}

	@Override
	public Disposable subscribe(final ObserverBase<T> observer) {
		_observers.add(observer);
		return new Disposable() {
			@Override
			public void close() {
				// Removes one matching entry, so a twice-subscribed observer needs two closes.
				_observers.remove(observer);
			}
		};
	}
}
