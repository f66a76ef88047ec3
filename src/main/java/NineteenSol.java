import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the canvas, and owns the main menu and the commands.
 */
public final class NineteenSol extends MIDlet implements CommandListener, AppHelper {
	public Display display;
	public SolitaireCanvas gameCanvas;
	public List menuList;
	public Command helpCommand;
	public Command doneCommand;
	private Command menuCommand;
	private Callback gameCallback;
	/** True while a game is open: the menu then offers Continue and Save game */
	private boolean gameOpen;

	protected void startApp() {
		if (gameCanvas == null) {
			display = Display.getDisplay(this);
			gameCanvas = new SolitaireCanvas(this);
			display.setCurrent(gameCanvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		SolitaireCanvas.saveSettings();
	}

	/**
	 * Called by the canvas thread on the splash screen until initSettings has run, so it may come
	 * before startApp has stored the canvas, and again after a failed try.
	 */
	public void buildUi() {
		if (gameCanvas == null) {
			return;
		}
		gameCanvas.loadImages();
		// The deck chooser draws the card backs on the tile before any game has loaded them.
		gameCanvas.loadCardImages();
		gameCanvas.loadBackground();
		gameCanvas.loadProgress = 5;
		if (menuList == null) {
			menuCommand = new LabeledCommand("menu", "Menu", Command.BACK, 1);
			helpCommand = new LabeledCommand("help", "Help", Command.HELP, 2);
			doneCommand = new LabeledCommand("done", "Done", Command.OK, 1);
			gameCallback = new ChainedCallback(this, new CommandAction(this, helpCommand));
			gameCanvas.addCommand(menuCommand);
			gameCanvas.setCommandListener(this);
			menuList = new List("Solitaire", List.IMPLICIT);
			menuList.setCommandListener(this);
		}
		gameCanvas.loadProgress = 6;
		gameCanvas.initSettings();
		SolitaireCanvas.loadSettings();
		fillMenu();
		gameCanvas.loadProgress = 7;
	}

	/** Lists the items that apply now: in-game ones while a game is open, Load while one is saved. */
	private void fillMenu() {
		menuList.deleteAll();
		if (gameOpen) {
			menuList.append("Continue", null);
		}
		menuList.append("New game", null);
		if (gameOpen) {
			menuList.append("Save game", null);
		}
		if (!SolitaireCanvas.hasSavedGame()) {
			menuList.append("Load game", null);
		}
		menuList.append("Choose deck", null);
		menuList.append("Exit", null);
	}

	public void showMainMenu() {
		fillMenu();
		display.setCurrent(menuList);
	}

	public void enterGameMenu() {
		gameCallback.onOpen();
	}

	public void exitGameMenu() {
		gameCallback.onClose();
	}

	public void finishPending() {
		gameOpen = true;
		fillMenu();
	}

	public void cancelPending() {
		gameOpen = false;
		fillMenu();
	}

	public void handleError(Exception e) {
		showError(e);
	}

	public void showError(Exception e) {
		display.setCurrent(new Alert(Strings.errorTitle, e.getMessage(), null, AlertType.ERROR));
	}

	public void addCommand(Command command) {
		gameCanvas.addCommand(command);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == menuCommand) {
			showMainMenu();
		} else if (c == helpCommand) {
			gameCanvas.messageScroll = 0;
			gameCanvas.state = 12;
		} else if (c == doneCommand) {
			int slot = SolitaireCanvas.slotCursor;
			SolitaireCanvas.slotNames[slot] = gameCanvas.nameField.getString();
			SolitaireCanvas.slotSubtitles[slot] = SolitaireCanvas.gameNames[SolitaireCanvas.gameType];
			SolitaireCanvas.slotEmpty[slot] = false;
			SolitaireCanvas.saveSettings();
			display.setCurrent(gameCanvas);
			gameCanvas.state = 18;
		} else if (d == menuList) {
			menuItem(menuList.getString(menuList.getSelectedIndex()));
		}
	}

	private void menuItem(String item) {
		if (item.equals("Exit")) {
			destroyApp(true);
			notifyDestroyed();
			return;
		}
		if (item.equals("Continue")) {
			SolitaireCanvas.drawPileArea(gameCanvas.backGraphics, 0, 0, SolitaireCanvas.bufferWidth, SolitaireCanvas.bufferHeight);
			gameCanvas.drawTable();
			gameCanvas.state = 1;
		} else if (item.equals("New game")) {
			gameCanvas.loadTableImage();
			gameCanvas.state = 11;
		} else if (item.equals("Save game")) {
			gameCanvas.state = 14;
		} else if (item.equals("Load game")) {
			for (int i = 0; i < 3 && SolitaireCanvas.slotEmpty[SolitaireCanvas.slotCursor]; i++) {
				SolitaireCanvas.slotCursor = (SolitaireCanvas.slotCursor + 1) % 3;
			}
			gameCanvas.state = 13;
		} else {
			gameCanvas.state = 7;
		}
		display.setCurrent(gameCanvas);
	}
}
