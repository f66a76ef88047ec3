/**
 * One entry of the canvas's move history, taken back by undo() and made again by redo(). Cards
 * are erased with the canvas's backGraphics; the canvas redraws the table after.
 */
final class Move {
	private final SolitaireCanvas canvas;
	/** The pile the cards came from, or the pile whose card turned up */
	public final CardStack primary;
	/** The pile the cards went to; null for a turned card */
	public final CardStack secondary;
	private final int count;
	private final boolean grouped;
	private final byte index;
	/** For a group spread over the cells: the cell each card went to, in the group's order */
	private CardStack[] spread;

	/**
	 * Records count cards going from primary to secondary. A grouped move keeps their order and
	 * faces. Otherwise they went one at a time, each turned over (the 256 mark), as a stock deal
	 * or a waste-to-stock turn does.
	 */
	public Move(SolitaireCanvas canvas, CardStack primary, CardStack secondary, int count, boolean grouped) {
		this.canvas = canvas;
		this.primary = primary;
		this.secondary = secondary;
		this.count = count;
		this.grouped = grouped;
		this.index = -1;
		// A group dropped on a cell (backColor 16777024) was spread one card a cell. Each card is
		// found by its code in the cells, which hold one card each.
		if (grouped && count > 1 && secondary.backColor == 16777024) {
			spread = new CardStack[count];
			for (int k = 0; k < count; k++) {
				for (int j = 0; j < canvas.cells.length; j++) {
					if (canvas.cells[j].top == 0 && canvas.cells[j].cards[0] == canvas.movedCards[k]) {
						spread[k] = canvas.cells[j];
					}
				}
			}
		}
	}

	/**
	 * Records that the face-down card at index of primary turned up after a move.
	 */
	public Move(SolitaireCanvas canvas, CardStack primary, byte index, boolean grouped) {
		this.canvas = canvas;
		this.primary = primary;
		this.secondary = null;
		this.count = 0;
		this.grouped = grouped;
		this.index = index;
	}

	/** Undoes the entry. */
	public final void undo() {
		if (secondary == null) {
			if (primary.cards[index] < 256) {
				primary.cards[index] += 256;
			}
		} else {
			move(secondary, primary);
		}
	}

	/** Redoes the entry. */
	public final void redo() {
		if (secondary == null) {
			if (primary.cards[index] >= 256) {
				primary.cards[index] -= 256;
			}
		} else {
			move(primary, secondary);
		}
	}

	private void move(CardStack from, CardStack to) {
		if (spread != null && to == primary) {
			for (int k = 0; k < count; k++) {
				primary.pushCard(spread[k].pop(canvas.backGraphics));
			}
			return;
		}
		if (spread != null) {
			short[] cards = primary.removeCards(canvas.backGraphics, count);
			for (int k = 0; k < count; k++) {
				spread[k].pushCard(cards[k]);
			}
			return;
		}
		if (grouped) {
			to.appendCards(from.removeCards(canvas.backGraphics, count));
			return;
		}
		for (int i = 0; i < count; i++) {
			// Card codes stay under 512, so the xor flips only the 256 mark. An empty pile's -1
			// stays negative, and pushCard ignores it.
			to.pushCard((short) (from.pop(canvas.backGraphics) ^ 256));
		}
	}
}
