package de.evlator.gong.model.broadcast;

/**
 * Callbacks over one BroadcastDataNG load: start, incremental updates, then either done or failed
 * with an error text.
 */
public interface IBroadcastDataNGListener {

	/** called at start of load */
	void onBroadcastDataStart(BroadcastDataNG data);

	/** called when everything is loaded */
	void onBroadcastDataDone(BroadcastDataNG data);

	/** called when additional data was added */
	void onBroadcastDataUpdate(BroadcastDataNG data);

	/** called when an error occures */
	void onBroadcastDataFailed(BroadcastDataNG data, String error);

}
