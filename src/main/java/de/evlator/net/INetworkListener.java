package de.evlator.net;

/**
 * Listener of the old generation, told by {@link NetworkStatusTracker} when the network comes up
 * or goes down. Callbacks arrive on the main thread.
 */
public interface INetworkListener {

	void onNetworkUp();

	void onNetworkDown();
}
