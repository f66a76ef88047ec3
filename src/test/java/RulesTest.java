import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on: deals, placing, the stock, undo and the win. */
public class RulesTest {
	@Test
	public void everyGameDealsEachCardOnce() throws Exception {
		Phone phone = Phone.menu();
		for (int type = 0; type < 21; type++) {
			phone.command("menuCommand");
			phone.choose("New game");
			Phone.set(phone.canvas, "gameType", type);
			phone.key(53);
			phone.waitFor("game " + type + " dealt, state " + phone.state(), () -> phone.state() == 1);
			List<Integer> dealt = new ArrayList<Integer>();
			for (String name : new String[] {"tableau", "foundations", "reserves", "cells"}) {
				int count = phone.num(name.equals("tableau") ? "tableauCount" : name.equals("foundations") ? "foundationCount"
						: name.equals("reserves") ? "reserveCount" : "cellCount");
				for (int i = 0; i < count; i++) {
					for (int card : phone.cards(phone.pile(name, i))) {
						dealt.add(card % 256);
					}
				}
			}
			for (String name : new String[] {"stock", "waste", "extraPile"}) {
				if ((Boolean) phone.field(name.equals("stock") ? "hasStock" : name.equals("waste") ? "hasWaste" : "hasExtraPile")) {
					for (int card : phone.cards(phone.pile(name))) {
						dealt.add(card % 256);
					}
				}
			}
			List<Integer> deck = new ArrayList<Integer>();
			for (int k = 0; k < phone.num("cardTotal"); k++) {
				deck.add(type == 16 ? k % 13 : type == 17 ? k % 26 : k);
			}
			Collections.sort(dealt);
			Collections.sort(deck);
			assertEquals("game " + type, deck, dealt);
		}
	}
}
