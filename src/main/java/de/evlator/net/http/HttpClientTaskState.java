package de.evlator.net.http;

/**
 * State of an HttpClientTask. A task starts at None, reads at Loading, runs onProcess at Processing
 * and ends at Done, Cancelled or one of the Failure states.
 */
public enum HttpClientTaskState {
	None,
	Loading,
	Processing,
	Done,
	Cancelled,
	FailureURL,
	FailureConnection,
	FailureNetworkDown,
	FailureNotFoundStatusCodeReceived,
	FailureNonOkStatusCodeReceived,
	FailureProcessing,
	FailureUnknown;

	public boolean isFailure() {
		return name().startsWith("Failure");
	}

	public boolean isCancelled() {
		return this == Cancelled;
	}

	/**
	 * @return true once the task ended: done, cancelled or failed.
	 */
	public boolean isFinished() {
		return this == Done || this == Cancelled || isFailure();
	}
}
