import javax.microedition.lcdui.Command;

/**
 * What the callbacks ask of the application: the menu's in-game state, errors and the game's
 * commands.
 */
interface AppHelper {
	/** Gives the menu the items of an open game. */
	void finishPending();

	/** Takes the items of an open game away from the menu. */
	void cancelPending();

	void handleError(Exception e);

	void showError(Exception e);

	/** Adds the command to the game screen. */
	void addCommand(Command command);
}
