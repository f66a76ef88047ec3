/*
 * Checks the rules beneath whole play: each deal, CardStack's placing and accepting, the win
 * check, the stock and the undo history. Some tests build CardStack objects directly through the
 * pile helper. The rest drive a running game through Phone, lay exact cards on piles, and call
 * canvas methods such as isLevelComplete by reflection. Card codes follow the scheme in the
 * comment over placingFollowsEachRuleType, with 256 added to a face-down card, so a face-down 44
 * reads 300.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on: deals, placing, the stock, undo and the win. */
public class RulesTest {
	/**
	 * Klondike's game type.
	 */
	private static final int KLONDIKE = 10;

	@Test
	public void everyGameDealsEachCardOnceAndHasItsHelp() throws Exception {
		Phone phone = Phone.menu();
		// Deals all 21 game types in one run, each from New game, with gameType set directly
		// before 53 deals.
		for (int type = 0; type < 21; type++) {
			phone.command("menuCommand");
			phone.choose("New game");
			Phone.set(phone.canvas, "gameType", type);
			phone.key(53);
			phone.waitFor("game " + type + " dealt", () -> phone.state() == 1);
			List<Integer> dealt = new ArrayList<Integer>();
			// Pile arrays are read only up to each game's count field, and the stock, waste and
			// extra pile only when the game has them; % 256 strips the face-down mark.
			String[][] rows = {{"tableau", "tableauCount"}, {"foundations", "foundationCount"}, {"reserves", "reserveCount"},
				{"cells", "cellCount"}};
			for (String[] row : rows) {
				for (int i = 0; i < phone.num(row[1]); i++) {
					for (int card : phone.cards(phone.pile(row[0], i))) {
						dealt.add(card % 256);
					}
				}
			}
			String[][] singles = {{"stock", "hasStock"}, {"waste", "hasWaste"}, {"extraPile", "hasExtraPile"}};
			for (String[] single : singles) {
				if ((Boolean) phone.field(single[1])) {
					for (int card : phone.cards(phone.pile(single[0]))) {
						dealt.add(card % 256);
					}
				}
			}
			// Its help section, read from /h.txt, is its own and read to its closing sentence on the win.
			java.util.List<?> help = (java.util.List<?>) phone.field("messageLines");
			assertEquals(((String[]) phone.field("gameNames"))[type], help.get(0));
			StringBuilder text = new StringBuilder();
			for (Object line : help) {
				text.append(line);
			}
			// The trimmed help text must end with a sentence that contains win or won.
			assertTrue(text.toString(), text.toString().trim().matches("(?s).*\\b(win|won)\\b[^.]*\\.$"));
			List<Integer> deck = new ArrayList<Integer>();
			for (int k = 0; k < phone.num("cardTotal"); k++) {
				// The expected deck holds cardTotal codes. Game 16 repeats codes 0 to 12, game 17
				// repeats codes 0 to 25, and every other game uses each code once. Both lists are
				// sorted, so only the counts of each code are compared.
				deck.add(type == 16 ? k % 13 : type == 17 ? k % 26 : k);
			}
			Collections.sort(dealt);
			Collections.sort(deck);
			assertEquals("game " + type, deck, dealt);
		}
		// Game 4 deals the rest of the deck to its tableau, so an ace last in the deck still goes up.
		Phone.set(phone.canvas, "state", (byte) 0);
		// State 0 pauses play, and waiting one frame lets the frame under way end before the deal
		// is redone by hand.
		phone.nextFrame();
		Phone.set(phone.canvas, "gameType", 4);
		phone.call(phone.canvas, "loadLevel");
		short[] deck = (short[]) phone.field("deck");
		// The deck becomes 1, 2, ..., 51 and then 0, so the ace code 0 comes last and must still
		// reach foundation 0.
		for (int k = 0; k < 52; k++) {
			deck[k] = (short) ((k + 1) % 52);
		}
		phone.call(phone.canvas, "dealCards");
		assertArrayEquals(new int[] {0}, phone.cards(phone.pile("foundations", 0)));
	}

	/** Card codes: rank is code % 13 (0 ace, 12 king), suit code / 13 % 4; odd suits are the other colour. */
	@Test
	public void placingFollowsEachRuleType() {
		// Each row gives the rule type, the card placed and the card under it. Under rule 2, 13
		// (ace of suit 1) may go on 1 (two of suit 0), but 26 (ace of suit 2, the same colour as
		// suit 0) may not.
		int[][] allowed = {
			{0, 1, 0}, {1, 0, 1}, {2, 13, 1}, {3, 14, 0}, {4, 14, 0}, {5, 13, 1}, {6, 1, 2}, {6, 3, 2},
			{7, 14, 2}, {8, 13, 0}, {9, 5, 0}, {10, 5, 0}, {10, 13, 0}, {11, 4, 7}, {12, 3, 5}, {12, 5, 0},
			{14, 5, 3}, {15, 6, 3}, {16, 7, 3}, {17, 40, 3},
		};
		// The refused rows mirror the allowed ones. Under rule 0, 1 (a two) may go on the ace 0,
		// but 2 (a three) and 14 (the two of suit 1) may not.
		int[][] refused = {
			{0, 14, 0}, {0, 2, 0}, {1, 13, 1}, {2, 26, 1}, {3, 27, 0}, {4, 2, 0}, {5, 0, 2}, {6, 15, 2},
			{7, 4, 2}, {8, 1, 0}, {9, 13, 0}, {10, 14, 0}, {11, 4, 6}, {12, 5, 3}, {12, 0, 5}, {13, 1, 0},
			{14, 4, 3}, {15, 5, 3}, {16, 6, 3},
		};
		for (int[] c : allowed) {
			assertTrue(Arrays.toString(c), pile(c[0], -1).canPlace(c[1], c[2]));
		}
		for (int[] c : refused) {
			assertFalse(Arrays.toString(c), pile(c[0], -1).canPlace(c[1], c[2]));
		}
		// A base rank lets a sequence turn the corner from king to ace, unless the ace is the base.
		assertTrue(pile(0, 11).canPlace(0, 12));
		assertFalse(pile(0, 0).canPlace(0, 12));
		assertFalse(pile(0, -1).canPlace(0, 12));
	}

	@Test
	public void pilesAcceptByTheirBaseAndTopCard() {
		// The second argument of pile is the base. With base -1 an empty pile takes any card, here
		// 30. With base 12 it takes only a king: 25 (rank 12) but not 24. With base -2 it takes
		// nothing, not even 0. The empty-pile code -1 is never accepted.
		assertTrue(pile(2, -1).canAccept(30));
		assertTrue(pile(2, 12).canAccept(25));
		assertFalse(pile(2, 12).canAccept(24));
		assertFalse(pile(2, -2).canAccept(0));
		assertFalse(pile(2, -1).canAccept(-1));
		// This foundation takes 26, the ace of suit 2, but not 0. Once 26 is on it, it takes only
		// 27, the next rank of that suit, and not 1.
		CardStack foundation = new CardStack(15, 0, 0, false, 0, 0, 2, 255, 0, 0);
		assertTrue(foundation.canAccept(26));
		assertFalse(foundation.canAccept(0));
		foundation.pushCard((short) 26);
		assertTrue(foundation.canAccept(27));
		assertFalse(foundation.canAccept(1));
		foundation.faceDownAll();
		assertFalse("a card shown by its back takes nothing", foundation.canAccept(27));
		// Osmosis: a card of the top's suit goes on once its rank lies on the pile before.
		CardStack before = new CardStack(15, 0, 0, false, 0, 0, 0, 255, 0, 0);
		before.pushCard((short) 4);
		CardStack next = new CardStack(15, 0, 0, false, 0, 0, 1, 255, 0, 0);
		next.pushCard((short) 13);
		// 17 is rank 4 of suit 1, the suit of next's top card 13, and rank 4 lies on before as
		// card 4. 18 is rank 5, which before lacks, and 4 is of the wrong suit.
		assertTrue(next.canDropOn(17, before));
		assertFalse(next.canDropOn(18, before));
		assertFalse(next.canDropOn(4, before));
	}

	@Test
	public void winNeedsWhatTheGamesPatternAsks() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		// With the stock and tableau empty, a single card left in the waste prevents the win.
		// Emptying the waste wins under Klondike's own rule and under patterns 1 and 4, but not
		// under pattern 3.
		phone.lay(phone.pile("stock"));
		phone.lay(phone.pile("waste"), 3);
		for (int i = 0; i < 7; i++) {
			phone.lay(phone.pile("tableau", i));
		}
		assertFalse(won(phone));
		phone.lay(phone.pile("waste"));
		assertTrue(won(phone));
		for (int pattern : new int[] {1, 4}) {
			Phone.set(phone.canvas, "winRule", pattern);
			assertTrue(won(phone));
		}
		Phone.set(phone.canvas, "winRule", 3);
		assertFalse(won(phone));
		Phone.set(phone.canvas, "winRule", 2);
		// Pattern 2 is met by seven piles that each hold one card, codes 0 to 6. It is broken by
		// adding 16 (rank 3, suit 1) on pile 3's card 3, or by a face-down 300 in the stock.
		for (int i = 0; i < 7; i++) {
			phone.lay(phone.pile("tableau", i), i);
		}
		assertTrue(won(phone));
		phone.lay(phone.pile("tableau", 3), 3, 16);
		assertFalse(won(phone));
		phone.lay(phone.pile("tableau", 3), 3);
		phone.lay(phone.pile("stock"), 300);
		assertFalse(won(phone));
	}

	@Test
	public void lastCardHomeWinsTheGame() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		// Foundations 0 to 2 hold ace to king of suits 0 to 2, and foundation 3 holds everything
		// but its king, 51, which waits alone on tableau pile 0.
		for (int suit = 0; suit < 4; suit++) {
			int[] run = new int[suit == 3 ? 12 : 13];
			for (int rank = 0; rank < run.length; rank++) {
				run[rank] = 13 * suit + rank;
			}
			phone.lay(phone.pile("foundations", suit), run);
		}
		phone.lay(phone.pile("stock"));
		for (int i = 0; i < 7; i++) {
			phone.lay(phone.pile("tableau", i));
		}
		phone.lay(phone.pile("tableau", 0), 51);
		phone.key(56);
		phone.key(53);
		// The first 53 on the king opens menuActive, and its own 53 sends the king home; the test
		// then expects state 3, a win and a full foundation 3.
		assertTrue((Boolean) phone.field("menuActive"));
		phone.key(53);
		phone.waitFor("won", () -> phone.state() == 3);
		assertTrue((Boolean) phone.field("won"));
		assertEquals(13, phone.top(phone.pile("foundations", 3)) + 1);
		// Continue is gone from the main menu, so the game no longer counts as open.
		assertFalse(phone.menuItems().contains("Continue"));
	}

	@Test
	public void golfEndsWhenItsStockRunsOut() throws Exception {
		// In game 9 with an empty stock, one press of 53 ends the game in state 3 without a win,
		// and Save game leaves the menu.
		Phone phone = Phone.game(9);
		phone.lay(phone.pile("stock"));
		phone.key(53);
		phone.waitFor("game over", () -> phone.state() == 3);
		assertFalse((Boolean) phone.field("won"));
		assertFalse(phone.menuItems().contains("Save game"));
	}

	@Test
	public void anAceGoesStraightToItsFoundation() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		// 26 is the ace of suit 2; selecting it sends it to foundation 2 without a drop, emptying
		// the tableau pile.
		phone.lay(phone.pile("tableau", 0), 26);
		phone.key(56);
		phone.key(53);
		phone.idle();
		assertArrayEquals(new int[] {26}, phone.cards(phone.pile("foundations", 2)));
		assertEquals(-1, phone.top(phone.pile("tableau", 0)));
	}

	@Test
	public void spiderAndScorpionTakeOffACompletedRun() throws Exception {
		for (int type : new int[] {16, 14}) {
			Phone phone = Phone.game(type);
			// Pile 0 holds king down to two of suit 0, and pile 1 holds that suit's ace. Moving
			// the ace on completes a king-to-ace run, which both game 16 and game 14 clear,
			// leaving both piles empty.
			phone.lay(phone.pile("tableau", 0), 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);
			phone.lay(phone.pile("tableau", 1), 0);
			phone.key(56);
			phone.key(54);
			phone.key(53);
			phone.key(52);
			phone.key(53);
			phone.idle();
			assertEquals("game " + type, -1, phone.top(phone.pile("tableau", 0)));
			assertEquals("game " + type, -1, phone.top(phone.pile("tableau", 1)));
		}
	}

	@Test
	public void theStockDealsByTheGamesMode() throws Exception {
		Phone spider = Phone.game(16);
		int[] tops = new int[10];
		for (int i = 0; i < 10; i++) {
			tops[i] = spider.top(spider.pile("tableau", i));
		}
		// In game 16, pressing 53 deals one face-up card on each of the ten tableau piles, and the
		// history then holds 10 entries.
		spider.key(53);
		for (int i = 0; i < 10; i++) {
			Object pile = spider.pile("tableau", i);
			assertEquals(tops[i] + 1, spider.top(pile));
			assertTrue(spider.card(pile, tops[i] + 1) < 256);
		}
		assertEquals(10, spider.num("moveStackSize"));

		Phone cruel = Phone.game(7);
		// Game 7 deals no stock.
		assertEquals(-1, cruel.top(cruel.pile("stock")));
		for (int i = 0; i < 12; i++) {
			cruel.lay(cruel.pile("tableau", i));
		}
		cruel.lay(cruel.pile("tableau", 0), 1, 2, 3, 4);
		cruel.lay(cruel.pile("tableau", 1), 5, 6);
		cruel.lay(cruel.pile("tableau", 2), 7, 8, 9, 10);
		// Pressing 53 redeals the tableau. The ten cards 1 to 10, gathered in pile order, go back
		// four to a pile: 1-4, 5-8, 9-10, with pile 3 left empty.
		cruel.key(53);
		assertArrayEquals(new int[] {1, 2, 3, 4}, cruel.cards(cruel.pile("tableau", 0)));
		assertArrayEquals(new int[] {5, 6, 7, 8}, cruel.cards(cruel.pile("tableau", 1)));
		assertArrayEquals(new int[] {9, 10}, cruel.cards(cruel.pile("tableau", 2)));
		assertEquals(-1, cruel.top(cruel.pile("tableau", 3)));
	}

	@Test
	public void undoPutsBackAGroupAndTheCardItTurned() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		Object source = phone.pile("tableau", 0);
		Object target = phone.pile("tableau", 1);
		// Pile 0 holds a face-down 300 (card 44) with 17 and then 3 on it. The group 17, 3 moves
		// onto 5 and 44 turns up. The first undo turns 44 face down again and the second puts the
		// group back; two redos restore both.
		phone.lay(source, 300, 17, 3);
		phone.lay(target, 5);
		phone.key(56);
		phone.key(53);
		phone.key(56);
		phone.key(53);
		phone.key(50);
		phone.key(54);
		phone.key(53);
		phone.idle();
		assertArrayEquals(new int[] {44}, phone.cards(source));
		assertArrayEquals(new int[] {5, 17, 3}, phone.cards(target));
		phone.key(42);
		phone.key(52);
		assertArrayEquals(new int[] {300}, phone.cards(source));
		phone.key(52);
		assertArrayEquals(new int[] {300, 17, 3}, phone.cards(source));
		assertArrayEquals(new int[] {5}, phone.cards(target));
		phone.key(54);
		phone.key(54);
		assertArrayEquals(new int[] {44}, phone.cards(source));
		assertArrayEquals(new int[] {5, 17, 3}, phone.cards(target));
	}

	@Test
	public void freeCellSpreadsAGroupOverTheCellsAndUndoGathersIt() throws Exception {
		Phone phone = Phone.game(8);
		Object source = phone.pile("tableau", 0);
		// In game 8, the two-card group 5, 17 is dropped on a cell and spread one card a cell in
		// order, leaving cell 2 empty. One undo gathers the cards back onto pile 0, and a redo
		// spreads them again.
		phone.lay(source, 5, 17);
		phone.key(53);
		phone.key(56);
		phone.key(53);
		phone.key(50);
		phone.key(49);
		phone.key(53);
		phone.idle();
		assertEquals(-1, phone.top(source));
		assertArrayEquals(new int[] {5}, phone.cards(phone.pile("cells", 0)));
		assertArrayEquals(new int[] {17}, phone.cards(phone.pile("cells", 1)));
		assertEquals(-1, phone.top(phone.pile("cells", 2)));
		phone.key(42);
		phone.key(52);
		assertArrayEquals(new int[] {5, 17}, phone.cards(source));
		assertEquals(-1, phone.top(phone.pile("cells", 0)));
		assertEquals(-1, phone.top(phone.pile("cells", 1)));
		phone.key(54);
		assertEquals(-1, phone.top(source));
		assertArrayEquals(new int[] {17}, phone.cards(phone.pile("cells", 1)));
	}

	@Test
	public void turningTheWasteOverIsOneUndoStep() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		Object stock = phone.pile("stock");
		Object waste = phone.pile("waste");
		phone.lay(stock);
		// The waste 1, 2, 3 turns over into the stock one card at a time, each flipped face down,
		// so from the bottom the stock reads 259, 258, 257. A single undo and a single redo each
		// move all three cards.
		phone.lay(waste, 1, 2, 3);
		phone.key(53);
		assertArrayEquals(new int[] {259, 258, 257}, phone.cards(stock));
		assertEquals(-1, phone.top(waste));
		phone.key(42);
		phone.key(52);
		assertArrayEquals(new int[] {1, 2, 3}, phone.cards(waste));
		assertEquals(-1, phone.top(stock));
		phone.key(54);
		assertArrayEquals(new int[] {259, 258, 257}, phone.cards(stock));
	}

	@Test
	public void historyKeepsTheNewestHundredMoves() throws Exception {
		Phone phone = Phone.game(KLONDIKE);
		// Fills the history with 100 entries of count 0, which move no cards, and then marks it
		// full.
		Object[] moves = (Object[]) phone.field("moves");
		Constructor<?> entry = phone.type("Move").getDeclaredConstructor(phone.type("SolitaireCanvas"),
				phone.type("CardStack"), phone.type("CardStack"), int.class, boolean.class);
		entry.setAccessible(true);
		for (int k = 0; k < 100; k++) {
			moves[k] = entry.newInstance(phone.canvas, phone.pile("waste"), phone.pile("stock"), 0, false);
		}
		Object second = moves[1];
		Phone.set(phone.canvas, "moveStackSize", (byte) 100);
		int card = phone.card(phone.pile("stock"), 23);
		// With 100 entries, the new stock deal shifts every entry down one, dropping the oldest,
		// and becomes entry 99 with the stock as its primary pile. Undoing it returns the card and
		// leaves 99 entries.
		phone.key(53);
		assertEquals(100, phone.num("moveStackSize"));
		assertSame(second, moves[0]);
		assertSame(phone.pile("stock"), Phone.get(moves[99], "primary"));
		phone.key(42);
		phone.key(52);
		assertEquals(card, phone.card(phone.pile("stock"), 23));
		assertEquals(99, phone.num("moveStackSize"));
	}

	/**
	 * Builds a bare pile for the rule and base tests; the other constructor arguments stay fixed.
	 */
	private static CardStack pile(int rule, int rank) {
		return new CardStack(22, 0, 0, true, rule, rank, -1, 0, 0, 0);
	}

	/**
	 * Asks the canvas's own win check about the piles as laid.
	 */
	private static boolean won(Phone phone) {
		return (Boolean) phone.call(phone.canvas, "isLevelComplete");
	}
}
