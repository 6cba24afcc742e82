package im.common.collections;

import im.common.functions.Actions;

import java.util.ArrayList;
import java.util.List;

public class LinqList<T> extends ArrayList<T> {
	public void each(Actions.Action1<T> action) {
		for (T item : this)
			action.run(item);
	}

	/** Runs the action on each item and returns this list, for chaining. */
	public LinqList<T> touch(Actions.Action1<T> action) {
		each(action);
		return this;
	}

	public List<T> toList() {
		return new ArrayList<T>(this);
	}
}
