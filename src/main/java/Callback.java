/**
 * Told when a game opens, fails or closes.
 */
interface Callback {
	void onOpen();

	void onError(Exception e);

	void onClose();
}
