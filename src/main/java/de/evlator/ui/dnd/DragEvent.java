package de.evlator.ui.dnd;

import android.util.SparseArray;
import de.evlator.tele.ui.dnd.IDragData;

/**
 * Drag event passed to drag adapter onDragEvent().
 * Contains drag data and coordinates.
 * 
 */
public final class DragEvent {

	/**
	 * Handlers must not keep the event, because it is recycled right after onDragEvent returns.
	 */
	public int action;
	public int x;
	public int y;
	public boolean result;
	public IDragData data;
	public int[] newState;

	public static final int ACTION_DRAG_STARTED = 1;
	public static final int ACTION_DRAG_ENTERED = 2;
	public static final int ACTION_DRAG_LOCATION = 3;
	public static final int ACTION_DRAG_EXITED = 4;
	public static final int ACTION_DROP = 5;
	public static final int ACTION_DRAG_ENDED = 6;

	/**
	 * Maximum size of the DragEvent pool.
	 */
	private static int MAX_POOL_SIZE = 10;

	/**
	 * DragEvent pool.
	 */
	private static DragEvent aPool;
	/**
	 * The pool is a stack linked through aNext and capped at MAX_POOL_SIZE. Events recycled beyond
	 * the cap are left to the garbage collector.
	 */
	private static int aPoolSize;
	private static Object aPoolSync = new Object();

	/**
	 * Next event in the pool.
	 */
	private DragEvent aNext;

	/**
	 * Ctor used by pool.
	 */
	DragEvent() {
	}

	/**
	 * Obtain event from pool.
	 */
	static DragEvent obtain(int pAction, IDragData pData) {
		// Only action and data are set here. x, y, result and newState keep the values from the
		// event's earlier use.
		DragEvent r;
		synchronized (aPoolSync) {
			if (aPool != null) {
				r = aPool;
				aPool = aPool.aNext;
				aPoolSize--;
				r.aNext = null;
			} else
				r = new DragEvent();
		}
		r.action = pAction;
		r.data = pData;
		return r;
	}

	/**
	 * Return this event into pool.
	 */
	void recycle() {
		// A non-null aNext means the event is still pooled, so recycling it again throws.
		if (aNext != null) {
			throw new RuntimeException("recycled twice");
		}
		synchronized (aPoolSync) {
			if (aPoolSize < MAX_POOL_SIZE) {
				aNext = aPool;
				aPool = this;
				aPoolSize++;
			}
		}
	}

	/**
	 * Map int -> symbolic.
	 */
	private static final SparseArray<String> ACTION_SYMBOLIC_NAMES = new SparseArray<String>();
	static {
		ACTION_SYMBOLIC_NAMES.append(DragEvent.ACTION_DRAG_STARTED, "ACTION_DRAG_STARTED"); //$NON-NLS-1$
		ACTION_SYMBOLIC_NAMES.append(DragEvent.ACTION_DRAG_ENTERED, "ACTION_DRAG_ENTERED"); //$NON-NLS-1$
		ACTION_SYMBOLIC_NAMES.append(DragEvent.ACTION_DRAG_ENTERED, "ACTION_DRAG_ENTERED"); //$NON-NLS-1$
		ACTION_SYMBOLIC_NAMES.append(DragEvent.ACTION_DRAG_LOCATION, "ACTION_DRAG_LOCATION"); //$NON-NLS-1$
		ACTION_SYMBOLIC_NAMES.append(DragEvent.ACTION_DRAG_EXITED, "ACTION_DRAG_EXITED"); //$NON-NLS-1$
		ACTION_SYMBOLIC_NAMES.append(DragEvent.ACTION_DROP, "ACTION_DROP"); //$NON-NLS-1$
		ACTION_SYMBOLIC_NAMES.append(DragEvent.ACTION_DRAG_ENDED, "ACTION_DRAG_ENDED"); //$NON-NLS-1$
	}

	/**
	 * Map int -> symbolic.
	 */
	static String actionToString(int pAction) {
		// Unknown action codes print as their number.
		String result = ACTION_SYMBOLIC_NAMES.get(pAction);
		if (result == null) {
			result = Integer.toString(pAction);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("DragEvent { action="); //$NON-NLS-1$
		b.append(actionToString(action));
		if (action == ACTION_DRAG_STARTED
				|| action == ACTION_DROP
				|| action == ACTION_DRAG_LOCATION) {
			b.append(", x="); //$NON-NLS-1$
			b.append(x);
			b.append(", y="); //$NON-NLS-1$
			b.append(y);
		}
		if (action == ACTION_DRAG_ENDED) {
			b.append(", result="); //$NON-NLS-1$
			b.append(result);
		}
		b.append(" }"); //$NON-NLS-1$
		return b.toString();
	}

}
