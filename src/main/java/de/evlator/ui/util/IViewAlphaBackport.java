package de.evlator.ui.util;

/**
 * Views with an alpha of their own, for platforms whose View has none (below Honeycomb).
 */
public interface IViewAlphaBackport {

	float getAlpha();

	void setAlpha(float alpha);
}
