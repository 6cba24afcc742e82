/*
 * Builds push streams in which subscribe connects an observer to a source. where and observeOn
 * each wrap the source in a new Observable whose inner observer filters or reschedules values
 * before passing them on. Nothing reaches that inner observer until the outer Observable is
 * subscribed. first subscribes and blocks on a latch until one value arrives.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.Predicate;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Observable<T> {
	/** Passes each value to the observer until the returned subscription is closed. */
	public abstract Disposable subscribe(ObserverBase<T> observer);

	public Observable<T> where(final Predicate<T> predicate) {
		final Observable<T> source = this;
		return new Observable<T>() {
			@Override
			public Disposable subscribe(final ObserverBase<T> observer) {
				return source.subscribe(new ObserverBase<T>() {
					@Override
					public void onNext(T value) {
						if (predicate.apply(value))
							observer.onNext(value);
					}
				});
			}
		};
	}

	public Observable<T> observeOn(final Scheduler scheduler) {
		final Observable<T> source = this;
		return new Observable<T>() {
			@Override
			public Disposable subscribe(final ObserverBase<T> observer) {
				return source.subscribe(new ObserverBase<T>() {
					@Override
					public void onNext(final T value) {
						// Each value goes to the scheduler as its own task, so the observer runs
						// wherever the scheduler runs that task.
						scheduler.schedule(new Runnable() {
							@Override
							public void run() {
								observer.onNext(value);
							}
						});
					}
				});
			}
		};
	}

	/** Blocks until the first value arrives, and returns it. */
	public T first() {
		final AtomicReference<T> first = new AtomicReference<T>();
		final CountDownLatch arrived = new CountDownLatch(1);
		try (Disposable subscription = subscribe(new ObserverBase<T>() {
			@Override
			public void onNext(T value) {
				// Values that arrive after the latch has counted down are ignored.
				if (arrived.getCount() > 0) {
					first.set(value);
					arrived.countDown();
				}
			}
		})) {
			// A source that pushes during subscribe, as a replaying one does, has already counted
			// down, so the wait returns at once. The subscription is closed on return. An
			// interrupt makes the method return null, with the interrupt flag set again.
			arrived.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return first.get();
	}
}
