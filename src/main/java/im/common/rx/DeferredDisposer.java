package im.common.rx;

import im.common.Disposable;

import javax.annotation.Nullable;

/** Closes, when it is closed, the disposable that it was set to later. */
public final class DeferredDisposer implements Disposable {
	public static DeferredDisposer create() {
		return new DeferredDisposer();
	}

	@Nullable private Disposable _disposable;

	public synchronized void setTo(Disposable disposable) {
		_disposable = disposable;
	}

	@Override
	public synchronized void close() {
		if (_disposable != null)
			_disposable.close();
		_disposable = null;
	}
}
