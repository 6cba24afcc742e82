package im.common.rx;

import im.common.Disposable;

import java.util.ArrayList;
import java.util.List;

/** A subject that also replays every earlier value to a new subscriber. */
public class ReplaySubject<T> extends Subject<T> {
	public static <T> ReplaySubject<T> create() {
		return new ReplaySubject<T>();
	}

	private final List<T> _values = new ArrayList<T>();

	@Override
	public synchronized void onNext(T value) {
		_values.add(value);
		super.onNext(value);
	}

	@Override
	public synchronized Disposable subscribe(ObserverBase<T> observer) {
		for (T value : _values)
			observer.onNext(value);
		return super.subscribe(observer);
	}
}
