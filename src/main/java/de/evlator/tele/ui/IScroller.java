package de.evlator.tele.ui;

/**
 * What the matrix views need of a scroller: the platform Scroller and OverScroller calls plus the
 * distance moved by the last computeScrollOffset step. A Java interface, so Kotlin reads the
 * getters as properties (isFinished, currDeltaX).
 */
public interface IScroller {

	boolean isFinished();

	void forceFinished(boolean finished);

	boolean computeScrollOffset();

	void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY);

	void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY,
			int overX, int overY);

	int getCurrDeltaX();

	int getCurrDeltaY();

	boolean isOverScrolled();

	boolean isOverScroller();
}
