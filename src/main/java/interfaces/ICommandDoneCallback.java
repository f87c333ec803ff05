package interfaces;

/**
 * Called on the UI thread once a background command has finished.
 */
public interface ICommandDoneCallback {
	void onCommandDone();
}
