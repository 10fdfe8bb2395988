/*
 * Base for a sub-state that keeps its parent ZState and a listener meant to be told, with the
 * sub-state itself, when it ends.
 */
package com.evsalio.background;

public abstract class ZStateSub {

	public static interface ZStateSubEnd {
		public void zOnStateSubEnd(ZStateSub zs);
	}

	protected final ZState mParent;
	protected final ZStateSubEnd mZStateSubEnd;

	public ZStateSub(ZState parent, ZStateSubEnd zStateSubEnd) {
		mParent = parent;
		mZStateSubEnd = zStateSubEnd;
	}

	public abstract void zOnEnd();
}
