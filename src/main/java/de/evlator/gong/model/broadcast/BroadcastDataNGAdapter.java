package de.evlator.gong.model.broadcast;

/**
 * Every listener callback is a no-op here, so subclasses override only the events they care about.
 */
public abstract class BroadcastDataNGAdapter implements
		IBroadcastDataNGListener {

	@Override
	public void onBroadcastDataStart(final BroadcastDataNG data) {
        // empty default impl
	}

	@Override
	public void onBroadcastDataDone(final BroadcastDataNG data) {
        // empty default impl
	}

	@Override
	public void onBroadcastDataUpdate(final BroadcastDataNG data) {
        // empty default impl
	}

	@Override
	public void onBroadcastDataFailed(final BroadcastDataNG data, final String error) {
        // empty default impl
	}

}
