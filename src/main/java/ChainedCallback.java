/**
 * Wraps another Callback: each event first settles the owner's pending state, with finishPending
 * on open and error and cancelPending on close, before forwarding it; without a next callback,
 * errors go to owner.handleError.
 */
final class ChainedCallback implements Callback {
	private final AppHelper owner;
	private final Callback next;

	public ChainedCallback(AppHelper owner, Callback next) {
		this.owner = owner;
		this.next = next;
	}

	public final void onOpen() {
		owner.finishPending();
		if (next != null) {
			next.onOpen();
		}
	}

	public final void onError(Exception e) {
		owner.finishPending();
		if (next != null) {
			next.onError(e);
		} else {
			owner.handleError(e);
		}
	}

	public final void onClose() {
		owner.cancelPending();
		if (next != null) {
			next.onClose();
		}
	}
}
