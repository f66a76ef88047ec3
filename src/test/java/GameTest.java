/*
 * Plays the game end to end through Phone, which runs NineteenSol in the emulator and reads the
 * game's fields by reflection. Each test starts a new run, mostly from Phone.menu or Phone.game,
 * then presses keys, fires the MIDlet's commands or picks menu items. It then checks the screen
 * shown, the canvas state and the piles. Key 53, the 5 key, selects; 52 and 54 step back and
 * forward, -1 and -2 move up and down, and 42 toggles undo mode. Saving and loading are checked
 * against the two record stores the game writes; the record helper reads record 1 of each.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The jobs of the game, played through NineteenSol as a player plays them. */
public class GameTest {
	/**
	 * Game type of Klondike, the game most tests deal; its help section opens with that name.
	 */
	private static final int KLONDIKE = 10;

	/**
	 * Phone.start(true) wipes both record stores, so the first menu has no Continue, Save game or
	 * Load game. loadProgress 7 is the last step buildUi sets, after the settings are read and the
	 * menu is filled.
	 */
	@Test
	public void startShowsTheSplashThenTheMenu() throws Exception {
		Phone phone = Phone.start(true);
		phone.waitFor("splash", () -> phone.current() == phone.canvas);
		phone.waitFor("loaded", () -> phone.num(phone.canvas, "loadProgress") == 7);
		assertEquals(9, phone.state());
		phone.key(53);
		phone.waitFor("menu", () -> phone.current() == Phone.get(phone.midlet, "menuList"));
		assertEquals(Arrays.asList("New game", "Choose deck", "Exit"), phone.menuItems());
	}

	@Test
	public void menuOffersContinueAndSaveWhileAGameIsOpen() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		phone.command("menuCommand");
		assertSame(Phone.get(phone.midlet, "menuList"), phone.current());
		assertEquals(Arrays.asList("Continue", "New game", "Save game", "Choose deck", "Exit"), phone.menuItems());
		// The state is forced to 0 first, so reading 1 afterwards shows that Continue set it.
		Phone.set(phone.canvas, "state", (byte) 0);
		phone.choose("Continue");
		assertSame(phone.canvas, phone.current());
		assertEquals(1, phone.state());
	}

	@Test
	public void gameSelectWrapsAndDealsTheChosenGame() throws Exception {
		Phone phone = Phone.menu();
		phone.choose("New game");
		assertEquals(11, phone.state());
		// gameType starts at 0 here and the types run from 0 to 20, so 52 wraps it back to 20 and
		// two presses of 54 go 20, 0, 1.
		phone.key(52);
		assertEquals(20, phone.num("gameType"));
		phone.key(54);
		phone.key(54);
		assertEquals(1, phone.num("gameType"));
		Phone.set(phone.canvas, "gameType", KLONDIKE);
		phone.key(53);
		phone.waitFor("dealt", () -> phone.state() == 1);
		// Klondike's deal: tableau pile i holds i + 1 cards with only the top one face up (under
		// 256). The 24 cards left over, 52 minus 28, make the stock (top index 23), and the waste
		// stays empty.
		for (int i = 0; i < 7; i++) {
			Object pile = phone.pile("tableau", i);
			assertEquals(i, phone.top(pile));
			assertTrue("top card face up", phone.card(pile, i) < 256);
			for (int k = 0; k < i; k++) {
				assertTrue("lower cards face down", phone.card(pile, k) >= 256);
			}
		}
		assertEquals(23, phone.top(phone.pile("stock")));
		assertEquals(-1, phone.top(phone.pile("waste")));
	}

	@Test
	public void playPicksUpACardAndDropsItOnAnotherPile() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		Object target = phone.pile("tableau", 0);
		Object source = phone.pile("tableau", 1);
		// Card 17 (rank 4, suit 1) may go on 5 (rank 5, suit 0): it is one rank lower and, its
		// suit being odd, the other colour.
		phone.lay(target, 5);
		phone.lay(source, 17);
		phone.key(56);
		phone.key(54);
		phone.key(53);
		assertTrue((Boolean) phone.field("dragging"));
		phone.key(52);
		phone.key(53);
		phone.idle();
		assertArrayEquals(new int[] {5, 17}, phone.cards(target));
		assertEquals(-1, phone.top(source));
		// The move made exactly one history entry.
		assertEquals(1, phone.num("moveStackSize"));
	}

	@Test
	public void undoModeTakesBackAndRedoesAStockCard() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		Object stock = phone.pile("stock");
		Object waste = phone.pile("waste");
		// The stock's top card carries the 256 face-down mark, so once dealt face up on the waste
		// it reads card - 256.
		int card = phone.card(stock, 23);
		phone.key(53);
		assertArrayEquals(new int[] {card - 256}, phone.cards(waste));
		// In undo mode, 52 takes back the newest entry: the card returns face down to the stock
		// and the history empties. 54 then makes the move again.
		phone.key(42);
		assertTrue((Boolean) phone.field("undoMode"));
		phone.key(52);
		assertEquals(-1, phone.top(waste));
		assertEquals(23, phone.top(stock));
		assertEquals(card, phone.card(stock, 23));
		assertEquals(0, phone.num("moveStackSize"));
		phone.key(54);
		assertArrayEquals(new int[] {card - 256}, phone.cards(waste));
		assertEquals(22, phone.top(stock));
		assertEquals(1, phone.num("moveStackSize"));
		phone.key(42);
		assertFalse((Boolean) phone.field("undoMode"));
	}

	@Test
	public void releasingZeroPausesAndResumes() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		// These are releases with no press before them; each release of 48 toggles between pause
		// and play.
		phone.release(48);
		phone.waitFor("paused", () -> phone.state() == 0);
		phone.release(48);
		phone.waitFor("resumed", () -> phone.state() == 1);
	}

	@Test
	public void helpShowsTheGamesRulesAndScrollsToTheirEnd() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		phone.command("helpCommand");
		assertEquals(12, phone.state());
		java.util.List<?> lines = (java.util.List<?>) phone.field("messageLines");
		assertEquals("Klondike", lines.get(0));
		StringBuilder text = new StringBuilder();
		for (Object line : lines) {
			text.append(line);
		}
		assertTrue(text.toString().trim().endsWith("You win when every card is on the foundations."));
		// Down is pressed once per line, which is more than enough: the scroll stops two short of
		// the line count, and one press up then moves it back a line.
		for (int i = 0; i < lines.size(); i++) {
			phone.key(-2);
		}
		assertEquals(lines.size() - 2, phone.num("messageScroll"));
		phone.key(-1);
		assertEquals(lines.size() - 3, phone.num("messageScroll"));
		// Key 49 leaves help for play.
		phone.key(49);
		assertEquals(1, phone.state());
	}

	@Test
	public void saveNamesTheSlotAndAsksBeforeOverwriting() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		// Slot 0 is the first slot; the helper names it abc through the name form and Done.
		save(phone, "abc", 0);
		assertEquals("Game saved", ((Alert) phone.current()).getString());
		phone.dismiss();
		assertSame(phone.canvas, phone.current());
		assertEquals(1, phone.state());
		// The settings record holds one emptiness flag per slot (only slot 0 holds a game now) and
		// the three slot names, with Empty for unused ones. After them comes the game name that
		// Done stores as slot 0's subtitle.
		DataInputStream settings = record("PGZ2");
		assertFalse(settings.readBoolean());
		assertTrue(settings.readBoolean());
		assertTrue(settings.readBoolean());
		assertEquals("abc", settings.readUTF());
		assertEquals("Empty", settings.readUTF());
		assertEquals("Empty", settings.readUTF());
		assertEquals("Klondike", settings.readUTF());
		// The first short of the saved game's record is skipped; the second is the game type.
		DataInputStream game = record("Pretty_Good");
		game.readShort();
		assertEquals(KLONDIKE, game.readShort());

		phone.command("menuCommand");
		phone.choose("Save game");
		// Choosing the slot that already holds abc asks before overwriting (state 15). Pressing 52
		// goes on to the name form, which offers the old name.
		phone.key(53);
		assertEquals(15, phone.state());
		phone.key(52);
		assertTrue(phone.current() instanceof Form);
		assertEquals("abc", ((TextField) phone.field("nameField")).getString());
	}

	@Test
	public void loadRestoresTheSavedPiles() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		// Saving in slot 1 leaves slotCursor there, and Load game starts from it after passing
		// over empty slots.
		save(phone, "abc", 1);
		phone.dismiss();
		int[] stock = phone.cards(phone.pile("stock"));
		int[] tableau = phone.cards(phone.pile("tableau", 6));
		// A card is dealt to the waste after the save, so the load has to take it back off.
		phone.key(53);
		assertEquals(0, phone.top(phone.pile("waste")));
		phone.command("menuCommand");
		phone.choose("Load game");
		assertEquals(13, phone.state());
		assertEquals(1, phone.num("slotCursor"));
		// Up passes over the empty slots and wraps round to the only saved one; slot 2 is record 2.
		phone.key(-1);
		assertEquals(1, phone.num("slotCursor"));
		phone.key(53);
		phone.waitFor("loaded", () -> phone.state() == 1);
		assertArrayEquals(stock, phone.cards(phone.pile("stock")));
		assertArrayEquals(tableau, phone.cards(phone.pile("tableau", 6)));
		assertEquals(-1, phone.top(phone.pile("waste")));
	}

	@Test
	public void aFailedLoadLeavesTheNextSaveClean() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		save(phone, "abc", 0);
		phone.dismiss();
		((boolean[]) phone.field("slotEmpty"))[2] = false;
		phone.command("menuCommand");
		phone.choose("Load game");
		phone.key(-2);
		phone.key(53);
		phone.waitFor("alert", () -> phone.current() instanceof Alert && phone.state() == 1);
		assertEquals("The game could not be loaded", ((Alert) phone.current()).getString());
		phone.dismiss();
		// A save made after the failed load still reports success.
		save(phone, "def", 1);
		assertEquals("Game saved", ((Alert) phone.current()).getString());
	}

	@Test
	public void deckChooserTakesTheHighlightedBack() throws Exception {
		Phone phone = Phone.menu();
		phone.choose("Choose deck");
		assertEquals(7, phone.state());
		// With new settings the first back is chosen. Two presses of -4 move the highlight to the
		// third back, -5 takes it, and 50 returns to the main menu.
		phone.key(-4);
		phone.key(-4);
		phone.key(-5);
		phone.key(50);
		assertSame(Phone.get(phone.midlet, "menuList"), phone.current());
		assertEquals(2, phone.num(phone.type("CardStack"), "backIndex"));
	}

	@Test
	public void settingsAreKeptForTheNextRun() throws Exception {
		Phone phone = Phone.menu();
		phone.choose("Choose deck");
		phone.key(-4);
		phone.key(-5);
		phone.key(50);
		phone.choose("Exit");
		Phone next = Phone.start(false);
		next.waitFor("loaded", () -> next.num(next.canvas, "loadProgress") == 7);
		assertEquals(1, next.num(next.type("CardStack"), "backIndex"));
		next.key(53);
		next.choose("Choose deck");
		next.key(50);
		assertEquals(1, next.num(next.type("CardStack"), "backIndex"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone phone = Phone.menu();
		phone.choose("Exit");
		// After notifyDestroyed, the emulator's current MIDlet is no longer this one.
		assertNotSame(phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	/** Saves the open game in an empty slot (0 is the first) under that name, as the menu and name form do. */
	private static void save(Phone phone, String name, int slot) throws Exception {
		phone.command("menuCommand");
		phone.choose("Save game");
		assertEquals(14, phone.state());
		// Down (-2) raises slotCursor and up (-1) lowers it, so the loop stops on the wanted slot.
		while (phone.num("slotCursor") != slot) {
			phone.key(phone.num("slotCursor") < slot ? -2 : -1);
		}
		phone.key(53);
		assertTrue(phone.current() instanceof Form);
		((TextField) phone.field("nameField")).setString(name);
		phone.command("doneCommand");
		// Done sets state 18; the wait ends only once the save's alert is on screen and play,
		// state 1, has resumed.
		phone.waitFor("alert", () -> phone.current() instanceof Alert && phone.state() == 1);
	}

	/**
	 * Opens the store without creating it, so a missing store fails the test. Returns a stream
	 * over record 1 and closes the store in either case.
	 */
	private static DataInputStream record(String store) throws Exception {
		RecordStore records = RecordStore.openRecordStore(store, false);
		try {
			return new DataInputStream(new ByteArrayInputStream(records.getRecord(1)));
		} finally {
			records.closeRecordStore();
		}
	}
}
