package de.evlator.gong.model.onDemand;

/**
 * Defines an interface to determine if a specific filter entry represents
 * a sub group header
 */
public interface IFilterSubGroup {

    /**
     * Both header classes shown always return true here.
     */
    boolean isFilterSubGroup();
}
