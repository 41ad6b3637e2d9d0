/*
 * Declares a callback pair that is invoked when something moves to the foreground or to the
 * background.
 */
package de.evlator.gong.model;

public interface IForegroundListener {
    public abstract void toForeground();
    public abstract void toBackground();
}
