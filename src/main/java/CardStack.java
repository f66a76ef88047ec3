/*
 * Models one pile of cards as an array of short card codes with a top index. A code's rank is code
 * % 13 and its suit is (code / 13) % 4; adding 256 marks a card to be drawn by its back. Static
 * image sheets and sizes are shared by every pile, so they must be set before any drawing. A move
 * is checked with canAccept or canDropOn, which use the rank rules and canPlace under ruleType,
 * and then made with pop or removeCards and pushCard, appendCards or pushCards. The removing
 * methods erase each card from the screen as they go, and drawVisible repaints the pile, including
 * a flip animation for a face-down top card.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardStack {
   /**
    * Screen position of the bottom card; a spread pile steps each further card away from it by
    * cumulativeOffset.
    */
   public int originX;
   public int originY;
   // card codes; a value of 256 or more marks a card that is drawn by its back
   public short[] cards;
   private int suit;
   /**
    * Column of backImage used for every card back; drawBack shifts the sheet left by backIndex *
    * cardWidth.
    */
   public static int backIndex = 0;
   /**
    * Step added by cumulativeOffset for each card code below 256; faceUpOffset is added for codes
    * of 256 or more.
    */
   public static byte faceDownOffset;
   public static byte faceUpOffset;
   public static byte cardWidth;
   /**
    * A height of exactly 26 draws whole-card cells from suitImage; any other height draws a
    * centred symbolWidth by symbolHeight cell instead.
    */
   public static byte cardHeight;
   public static byte symbolWidth;
   public static byte symbolHeight;
   /**
    * Index of the top card, -1 when the pile is empty; slots above it hold no meaning.
    */
   public int top;
   /**
    * Number of cards drawn by drawVisible when showAll is false.
    */
   public int count;
   public boolean showAll;
   /**
    * Rank an empty pile accepts: -1 lets it take any card and -2 makes it take none. Any other
    * value also enables rank wrap-around in rankFollows and rankPrecedes.
    */
   private int rank;
   /**
    * Chooses how drawStack paints the pile when empty: 255 draws a labelled placeholder, four
    * fixed values draw a ring, and any other value draws an outline in that colour.
    */
   public int backColor;
   private static int borderColor;
   /**
    * Direction of spreading: 0 steps down, 1 steps right, 2 steps diagonally; other values place
    * no card in paintCard or drawStack.
    */
   public int layout;
   public int grouping;
   public static Image suitImage;
   public static Image backImage;
   public static Image cornerImage;
   public static Image emptyImage;
   public boolean spread;
   /**
    * Selects the placement test in canPlace.
    */
   public int ruleType;
   /**
    * Current inset of the flip animation, between 0 and cardWidth / 2; flipStep is its change per
    * frame, +1 or -1.
    */
   private byte flipOffset;
   private byte flipStep;

   /**
    * Sums the step for every card below index: codes below 256 add faceDownOffset, others add
    * faceUpOffset. With cards 300, 5 and 7 below index 3 the result is faceUpOffset + 2 *
    * faceDownOffset; an index of 0 or less gives 0.
    */
   public final int cumulativeOffset(int index) {
      int offset = 0;
      if(index > 0) {
         while(true) {
            if(this.cards[index - 1] < 256) {
                  offset += faceDownOffset;
            } else {
                  offset += faceUpOffset;
            }
            if(--index <= 0) {
               return offset;
            }
         }
      }
      return 0;
   }

   /**
    * Draws only codes below 256, so face-down cards are left untouched; any exception from drawing
    * is swallowed.
    */
   private static void drawFaceCard(Graphics g, int x, int y, int card) {
      try {
         if (card < 256) {
            int cardSuit = (card / 13) % 4;
            int cardRank = card % 13;
            g.setClip(x, y, cardWidth, cardHeight);
            // Fills the card with a fixed colour, then draws the face from suitImage on top of it.
            g.setColor(13158600);
            if (cardHeight == 26) {
               g.fillRect(x + 1, y + 1, cardWidth - 2, cardHeight - 2);
               // suitImage is a grid with ranks along x and suits along y; shifting it left by
               // rank * cardWidth and up by suit * cardHeight puts the wanted cell under the clip.
               // With width 20, rank 2 and suit 1, the image goes to x - 40, y - 26. Anchor 20 is
               // TOP | LEFT.
               g.drawImage(suitImage, x - cardRank * cardWidth, y - cardHeight * cardSuit, 20);
            } else {
               g.fillRect(x, y, cardWidth, cardHeight);
               // Clips to a symbol-sized box centred on the card so that only one symbol cell of
               // suitImage shows.
               g.setClip(x + (cardWidth - symbolWidth) / 2,
                     y + (cardHeight - symbolHeight) / 2, symbolWidth, symbolHeight);
               g.drawImage(suitImage, x + (cardWidth - symbolWidth) / 2 - cardRank
                           * symbolWidth, y + (cardHeight - symbolHeight) / 2 - symbolHeight
                           * cardSuit, 20);
            }

            // Restores the full-buffer clip so that later drawing is not cut to this card.
            g.setClip(0, 0, SolitaireCanvas.bufferWidth, SolitaireCanvas.bufferHeight);
         }
      } catch (Exception e) {
         return;
      }

   }

   /**
    * Unlike drawFaceCard it draws whatever code it is given and fills with borderColor. For
    * heights other than 26 it also outlines the card in a colour chosen by the parity of the suit.
    */
   public static void drawCard(Graphics g, int x, int y, int card) {
      int cardSuit = (card / 13) % 4;
      int cardRank = card % 13;
      g.setClip(x, y, cardWidth, cardHeight);
      g.setColor(borderColor);
      if (cardHeight == 26) {
         g.fillRect(x + 1, y + 1, cardWidth - 2, cardHeight - 2);
         g.drawImage(suitImage, x - cardRank * cardWidth, y - cardSuit * cardHeight, 20);
      } else {
         g.fillRect(x, y, cardWidth, cardHeight);
         if (cardSuit % 2 == 0) {
            g.setColor(16711680);
         } else {
            g.setColor(0);
         }

         g.drawRect(x, y, cardWidth - 1, cardHeight - 1);
         g.setClip(x + (cardWidth - symbolWidth) / 2,
               y + (cardHeight - symbolHeight) / 2, symbolWidth, symbolHeight);
         g.drawImage(suitImage, x + (cardWidth - symbolWidth) / 2 - cardRank
               * symbolWidth, y + (cardHeight - symbolHeight) / 2 - symbolHeight
               * cardSuit, 20);
      }

      g.setClip(0, 0, SolitaireCanvas.bufferWidth,
            SolitaireCanvas.bufferHeight);
   }

   /**
    * Clips to one card and shifts backImage so that column backIndex shows.
    */
   public static void drawBack(Graphics g, int x, int y) {
      g.setClip(x, y, cardWidth, cardHeight);
      g.drawImage(backImage, x - backIndex * cardWidth, y, 20);
      g.setClip(0, 0, SolitaireCanvas.bufferWidth,
            SolitaireCanvas.bufferHeight);
   }

   /**
    * Repaints the background where card idx lies; -1 or any index above top means the top card. A
    * spread pile clears only that card's slot, because the cards below stay visible beside it.
    */
   private void eraseCardAt(Graphics g, int idx) {
      if(idx == -1) {
            idx = this.top;
      }

      if(idx > this.top) {
            idx = this.top;
      }

      if(this.spread) {
         if(this.layout == 0) {
               int offsetY = this.originY + this.cumulativeOffset(idx);
               SolitaireCanvas.drawPileArea(g, this.originX, offsetY, cardWidth, cardHeight);
         } else if(this.layout == 1) {
               SolitaireCanvas.drawPileArea(g, this.originX + this.cumulativeOffset(idx), this.originY, cardWidth, cardHeight);
         } else if(this.layout == 2) {
               SolitaireCanvas.drawPileArea(g, this.originX + this.cumulativeOffset(idx), this.originY + this.cumulativeOffset(idx), cardWidth, cardHeight);
         }
         g.setClip(0, 0, SolitaireCanvas.bufferWidth,
               SolitaireCanvas.bufferHeight);
         return;
      }

	 // A pile that is not spread shows only its top card, so after clearing the spot it outlines
	 // it and redraws the card beneath idx, as a back or a face. That card is what shows once idx
	 // is removed.
	 SolitaireCanvas.drawPileArea(g, this.originX, this.originY, cardWidth, cardHeight - 1);
         g.setClip(0, 0, SolitaireCanvas.bufferWidth,
               SolitaireCanvas.bufferHeight);
         g.setColor(0);
         g.setStrokeStyle(1);
         g.drawRect(this.originX, this.originY, cardWidth - 1, cardHeight - 2);
         g.setStrokeStyle(0);
         if(idx > 0) {
            if(this.cards[idx - 1] >= 256) {
               drawBack(g, this.originX, this.originY);
            } else {
               drawCard(g, this.originX, this.originY,
                     this.cards[idx - 1]);
            }
         }

   }
    /**
     * Draws card i at its layout position through drawFaceCard, so face-down codes draw nothing;
     * -1 or an index above top means the top card. Exceptions, such as i = -1 on an empty pile,
     * are swallowed.
     */
    public final void paintCard(Graphics g, int i) {
	try
	{
	if (i == -1) { i = top; }
	if (!(i > top)) {
        } else { i = top; }

		if (spread) {
		int offset;
		if (! (layout == 0)) {
			if (!(layout == 1)) {
				if (!(layout == 2)) {
	 				return;
				}
			} else {
			offset = originX + cumulativeOffset(i);
			drawFaceCard(g, offset, originY, cards[i]);
			return;
			}
		} else {
			offset = originY + cumulativeOffset(i);
			drawFaceCard(g, originX, offset, cards[i]);
			return;
		}
		// Layout 2 steps both coordinates by the same offset.
		drawFaceCard(g, originX + cumulativeOffset(i), originY + cumulativeOffset(i), cards[i]);

		} else {
		drawFaceCard(g, originX, originY, cards[i]);
		return;
		}

	} catch (Exception e) {
	return;
	}

  }
   /**
    * count is the fixed capacity; the pile starts empty with top -1. Each construction also resets
    * the shared borderColor.
    */
   public CardStack(int count, int x, int y, boolean spread, int rule, int rank, int suit, int back, int layout, int grouping)
   {
      this.cards = new short[count];
      this.spread = spread;
      this.ruleType = rule;
      this.rank = rank;
      this.suit = suit;
      this.backColor = back;
      this.layout = layout;
      this.grouping = grouping;
      borderColor = 16777215;
      this.showAll = true;

      for(int i = 0; i < count; ++i) {
         this.cards[i] = 0;
      }

      this.top = -1;
      this.originX = x;
      this.originY = y;
   }

   /**
    * Appends src, then turns every card in the pile face down and turns up either the top card
    * (rule -1) or the top rule cards. With three cards and rule 2, the top two end face up. The
    * caller must leave room, because cards has a fixed size.
    */
   public final void pushCards(short[] src, int rule) {
      for(int idx = 0; idx < src.length; ++idx) {
         ++this.top;
         this.cards[this.top] = src[idx];
      }

      this.faceDownAll();
      if(rule == -1) {
         this.faceUpTop();
      } else {
         this.faceUpCount(rule);
      }

   }

   public final void faceDownAll() {
      for(int i = 0; i <= this.top; ++i) {
         if(this.cards[i] < 256) {
            this.cards[i] += 256;
         }
      }

   }

   /**
    * Turns up the top count cards. count must not exceed top + 1, or the loop reads below index 0;
    * a count of 0 or less changes nothing.
    */
   public final void faceUpCount(int count) {
      for(int i = this.top; i > this.top - count; --i) {
         if(this.cards[i] >= 256) {
            this.cards[i] -= 256;
         }
      }

   }

   public final void faceUpTop() {
      if(this.top >= 0 && this.cards[this.top] >= 256) {
         this.cards[this.top] -= 256;
      }

   }

   public final void faceDownTop() {
      if(this.top >= 0 && this.cards[this.top] < 256) {
         this.cards[this.top] += 256;
      }

   }

   /**
    * On a pile with a face-up top, returns true when card shares the top card's suit and some card
    * in other shares card's rank; a face-down top refuses. An empty pile applies the rank field
    * and ignores suit. A card of -1, as returned by pop on an empty pile, is refused.
    */
   public final boolean canDropOn(int card, CardStack other) {
      if(card == -1) {
         return false;
      } else {
         if(this.top >= 0 ) {
            if(this.cards[this.top] < 256) {
               short topCard = this.cards[this.top];

               for(int i = 0; i <= other.top; ++i) {
                  if(sameSuit(card, topCard ) && sameRank(card, other.cards[i ])) {
                     return true;
                  }
               }

               return false;
            }
         } else {
            if(this.rank == -1) {
               return true;
            }

            if(card % 13 == this.rank) {
               return true;
            }

            if(this.rank == -2) {
               return false;
            }
         }

         return false;
      }
   }

   /**
    * A non-empty pile needs a face-up top that passes canPlace for ruleType. An empty pile takes
    * any card if rank is -1; otherwise it takes only a card of that rank whose suit matches suit,
    * or of any suit when suit is -1.
    */
   public final boolean canAccept(int card) {
      if(card == -1) {
         return false;
      } else {
         if(this.top >= 0 ) {
            if(this.cards[this.top] < 256 && this.canPlace(card, this.cards[this.top])) {
               return true;
            }
         } else {
            if(this.rank == -1) {
               return true;
            }

            if(card % 13 == this.rank && this.suit == card / 13 % 4) {
               return true;
            }

            if(card % 13 == this.rank && this.suit == -1) {
               return true;
            }

            if(this.rank == -2) {
               return false;
            }
         }

         return false;
      }
   }

   /**
    * Takes count cards off the top and keeps their order. With top 4 and count 2, buffer[1] gets
    * cards[4], buffer[0] gets cards[3], and top ends at 2. Each card is erased before top drops,
    * so eraseCardAt can redraw the card beneath it. count must not exceed top + 1; on an empty
    * pile the buffer comes back all zeros.
    */
   public final short[] removeCards(Graphics g, int count) {
      short[] buffer = new short[count];
      int i = count;

      if (count > 0 && top >= 0) {
        do {
          buffer[i - 1] = cards[top];
          eraseCardAt(g, top);
          cards[top] = 0;
          if (top > -1) {
            top--;
          }
          i--;
        } while (i > 0);
      }

      return buffer;
    }

    /**
     * Returns -1 when empty. pushCard ignores negative codes, so pushCard(pop(g)) on an empty pile
     * changes nothing.
     */
    public final short pop(Graphics g) {
      if (top >= 0) {
        short topCard = cards[top];
        eraseCardAt(g, top);
        top--;
        return topCard;
      } else {
            return -1;
      }
    }

   /**
    * Unlike pushCards, keeps each card's face state as given.
    */
   public final void appendCards(short[] src) {
      for(int i = 0; i < src.length; ++i) {
         ++this.top;
         this.cards[this.top] = src[i];
      }

   }

   public final void pushCard(short src) {
      if (src >= 0) {
         ++this.top;
         this.cards[this.top] = src;
      }

   }

   /**
    * Draws one frame of turning the top card over. flipOffset moves one step per call between 0
    * and cardWidth / 2, and the card is clipped to width cardWidth - 2 * flipOffset, so it narrows
    * and widens about its centre. The back shows while flipStep is +1 and the face while it is -1.
    * With cardWidth 20, a full turn takes about 20 frames.
    */
   private void drawFlipping(Graphics g, int startX, int startY) {
      if(this.flipOffset >= cardWidth / 2) {
         this.flipStep = -1;
      } else if(this.flipOffset <= 0) {
         this.flipStep = 1;
      }

      // In undo mode the animation stays at its current frame.
      if(!SolitaireCanvas.undoMode) {
         this.flipOffset = (byte)(this.flipOffset + this.flipStep);
      }

      int cardSuit;
      int cardRank;
      // With no card beneath, the uncovered sides are cleared to the background.
      if(this.top == 0) {
         SolitaireCanvas.drawPileArea(g, startX, startY, cardWidth, cardHeight);
      }

      g.setClip(startX + this.flipOffset, startY, cardWidth - 2
            * this.flipOffset, cardHeight);
      if(this.flipStep == 1) {
         g.drawImage(backImage, startX - backIndex * cardWidth, startY, 20);
      } else {
	  if (flipOffset == 0) {
          // This is reached only while flipStep is -1, so the top code loses its 256 mark once,
          // when the widening half ends, and is drawn face up from then on.
          cards[top] -= 256;
	  }
            // % 256 strips the face-down mark so that rank and suit read correctly before the flip
            // completes.
            cardSuit = (cardRank = this.cards[this.top] % 256) / 13 % 4;
            cardRank %= 13;
            g.setColor(16777215);
            if(cardHeight == 26) {
               g.fillRect(startX + 1, startY + 1, cardWidth - 2, cardHeight - 2);
               // Draws the face in two halves, each shifted inward by flipOffset, which squeezes
               // the card image toward the centre.
               g.setClip(startX + this.flipOffset, startY,
                     cardWidth / 2 - this.flipOffset, cardHeight);
               g.drawImage(suitImage, startX + this.flipOffset - cardRank
                     * cardWidth, startY - cardHeight * cardSuit, 20);
               g.setClip(startX + cardWidth / 2, startY, cardWidth
                     / 2 - this.flipOffset, cardHeight);
               g.drawImage(suitImage, startX - this.flipOffset - cardRank
                     * cardWidth, startY - cardHeight * cardSuit, 20);
            } else {
               g.fillRect(startX + 1, startY + 1, cardWidth - 2, cardHeight
                     - 2);
               if(cardSuit % 2 == 0) {
                  g.setColor(16711680);
               } else {
                  g.setColor(0);
               }

               g.drawRect(startX + this.flipOffset, startY, cardWidth - 2
                     * this.flipOffset - 1, cardHeight - 1);
               g.setClip(startX + this.flipOffset + (cardWidth - symbolWidth)
                     / 2, startY + (cardHeight - symbolHeight) / 2, symbolWidth
                     / 2 - this.flipOffset, symbolHeight);
               g.drawImage(suitImage, startX + this.flipOffset + (cardWidth - symbolWidth)
                     / 2 - cardRank * symbolWidth, startY + (cardHeight - symbolHeight)
                     / 2 - symbolHeight * cardSuit, 20);
               g.setClip(startX + symbolWidth / 2 + (cardWidth - symbolWidth)
                     / 2, startY + (cardHeight - symbolHeight) / 2, symbolWidth
                     / 2 - this.flipOffset, symbolHeight);
               g.drawImage(suitImage, startX - this.flipOffset + (cardWidth - symbolWidth)
                     / 2 - cardRank * symbolWidth, startY + (cardHeight - symbolHeight)
                     / 2 - symbolHeight * cardSuit, 20);
            }
         }

      g.setClip(0, 0, SolitaireCanvas.bufferWidth,
            SolitaireCanvas.bufferHeight);
   }

    /**
     * Draws the whole pile, or only its first count cards when showAll is false, erasing any cards
     * above those.
     */
    public final void drawVisible( Graphics g ) {
        if( this.showAll ) {
            this.drawStack( g, 0, this.top );
        } else {
            this.drawStack( g, 0, this.count - 1 );
        }
    }

    /**
     * Erases the cards above last from the top down, then draws cards 0 to last at their spread
     * positions. Face-up codes are drawn as faces, a face-down last card of a spread showAll pile
     * goes through the flip animation, and other face-down codes are drawn as backs.
     */
    private void drawStack( Graphics g, int from, int last ) {
      if(this.top >= 0) {
         for(int i = this.top; i > last; --i) {
            this.eraseCardAt(g, i);
         }
      }

      if(last >= 0) {
         int offsetY = this.originY;
         int offsetX = this.originX;

         for(int i = 0; i <= last; ++i) {
            if(this.spread) {
               offsetY = this.originY + this.cumulativeOffset(i);
               offsetX = this.originX + this.cumulativeOffset(i);
            }

            if(this.cards[i] < 256) {
               if(this.layout == 0) {
                  drawCard(g, this.originX, offsetY, this.cards[i]);
               } else if(this.layout == 1) {
                  drawCard(g, offsetX, this.originY, this.cards[i]);
               } else if(this.layout == 2) {
                  drawCard(g, offsetX, offsetY, this.cards[i]);
               }
            } else if(i == last && this.spread && this.showAll) {
               if(this.layout == 0) {
                  this.drawFlipping(g, this.originX, offsetY);
               } else if(this.layout == 1) {
                  this.drawFlipping(g, offsetX, this.originY);
               } else if(this.layout == 2) {
                  this.drawFlipping(g, offsetX, offsetY);
               }
            } else {
               if(this.layout == 0) {
                  drawBack(g, this.originX, offsetY);
               } else if(this.layout == 1) {
                  drawBack(g, offsetX, this.originY);
               } else if(this.layout == 2) {
                  drawBack(g, offsetX, offsetY);
               }
            }
         }
      } else {
         // For an empty pile, backColor 255 draws emptyImage with a rank label in the corner and a
         // suit icon from cornerImage near the middle.
         if(this.backColor == 255) {
            g.setClip(this.originX, this.originY, cardWidth, cardHeight);
            g.drawImage(emptyImage, this.originX, this.originY, 20);
            int stackRank;
            String label;
            // Rank index 0 shows A and indices 10 to 12 show J, Q and K; any other index shows
            // rank + 1, so index 9 shows 10.
            if(0 == (stackRank = this.rank) % 13) {
               label = "A";
            } else if(12 == stackRank % 13) {
               label = "K";
            } else if(11 == stackRank % 13) {
               label = "Q";
            } else if(10 == stackRank % 13) {
               label = "J";
            } else {
               label = String.valueOf(stackRank % 13 + 1);
            }

            g.setClip(this.originX + 1, this.originY + 1, 
		  SolitaireCanvas.charWidth, SolitaireCanvas.charHeight);
            SolitaireCanvas.drawText(g, label, this.originX + 1,
                                   this.originY + 1, 0);
            g.setClip(0, 0, SolitaireCanvas.bufferWidth,
                  SolitaireCanvas.bufferHeight);
            // cornerImage is a strip of square icons as wide as the image is tall; shifting it by
            // suit * height selects the pile's suit.
            g.setClip(this.originX + cardWidth / 2 - cornerImage.getHeight()
                  / 2, this.originY + cardHeight / 2 - cornerImage.getHeight() / 2 + 3,
                  cornerImage.getHeight(), cornerImage.getHeight());
            g.drawImage(cornerImage, this.originX + cardWidth / 2 - cornerImage.getHeight()
                  / 2 - this.suit * cornerImage.getHeight(), this.originY + cardHeight / 2
                  - cornerImage.getHeight() / 2 + 3, 20);
         } else if(this.backColor != 16777024 && this.backColor != 0
                  && this.backColor != 5570880 && this.backColor != 8421504) {
            // Other colours repaint the slot and outline it in backColor; a spread diagonal pile
            // gets no outline.
            SolitaireCanvas.drawPileArea(g, this.originX, this.originY, cardWidth,
                  cardHeight + 1);
            g.setClip(0, 0, SolitaireCanvas.bufferWidth,
                  SolitaireCanvas.bufferHeight);
            g.setColor(this.backColor);
            g.setStrokeStyle(1);
            if(this.layout != 2 || !this.spread) {
                g.drawRect(this.originX, this.originY, cardWidth - 1, cardHeight - 1);
            }

            g.setStrokeStyle(0);
         } else {
            // The four listed colours draw a ring: a disc of radius cardWidth / 2 - 2 in
            // backColor, overdrawn by a background disc of radius 2 smaller. With cardWidth 20
            // that is radius 8 inside radius 6, a ring 2 pixels wide.
            int radius = cardWidth / 2 - 2;
            g.setClip(this.originX, this.originY, cardWidth, cardHeight);
            g.setColor(SolitaireCanvas.backgroundColors[SolitaireCanvas.colorScheme]);
            g.fillRoundRect(this.originX, this.originY, cardWidth, cardHeight,
                  5, 5);
            g.setColor(this.backColor);
            g.fillArc(this.originX + cardWidth / 2 - radius, this.originY + cardHeight
                        / 2 - radius, radius * 2, radius * 2, 0, 360);
            g.setColor(SolitaireCanvas.backgroundColors[SolitaireCanvas.colorScheme]);
            g.fillArc(this.originX + cardWidth / 2 - (radius - 2), this.originY
                        + cardHeight / 2 - (radius - 2), (radius - 2) * 2, (radius - 2) * 2, 0, 360);
         }

      }
   }

	public final boolean isEmpty() {
		if (top == -1) {
			return true;
		}
		return false;
	}

   /**
    * True when target's rank is one above src's, for example src rank 4 on target rank 5. When
    * rank is neither -1 nor -2, a src rank of 12 also follows a target rank of 0, unless src's
    * rank equals the pile's rank. && binds tighter than ||, so that exception limits only the
    * wrap.
    */
   private boolean rankFollows(int src, int target) {
      int srcRank = src % 13;
      int targetRank = target % 13;
      if(this.rank != -1 && this.rank != -2) {
         if(targetRank - srcRank == 1 || srcRank - targetRank == 12 && srcRank != this.rank) {
            return true;
         }
      } else if(targetRank - srcRank == 1) {
         return true;
      }
      return false;
   }

    /**
     * Mirror of rankFollows: true when src's rank is one above target's. Under the same rank
     * condition, it also wraps src rank 0 onto target rank 12.
     */
    private boolean rankPrecedes(int src, int target) {
   int srcRank = src % 13;
   int targetRank = target % 13;
   if(this.rank != -1 && this.rank != -2) {
      if(srcRank - targetRank == 1 || targetRank - srcRank == 12 && srcRank != this.rank) {
         return true;
      }
   } else if(srcRank - targetRank == 1) {
      return true;
   }
   return false;
  }

    /**
     * Suits that differ by an odd amount count as different colours; Math.abs is needed because %
     * keeps the sign of a negative difference.
     */
    private static boolean differentColor
    (int card, int other)
    {
       return 1 == Math.abs((other /13 - card /13) % 2);
    }

    private static boolean sameSuit (int card, int other) {
        return card % 52 / 13 - other % 52 / 13 == 0;
    }

    private static boolean sameRank (int card, int other) {
        return card % 13 - other % 13 == 0;
    }

    /**
     * Tests whether card may go on target under ruleType. Types 0 and 1 need consecutive rank and
     * the same suit, 2 and 3 need consecutive rank and a different colour, 4 to 7 check rank
     * alone, and 8 to 10 need a matching rank or suit. Type 11 needs ranks summing to 11. Type 17
     * and unlisted types allow anything, and type 13 allows nothing.
     */
    public final boolean canPlace( int card, int target ) {
        switch( this.ruleType ) {
            case 0:
                return this.rankPrecedes( card, target ) && sameSuit( card, target );
            case 1:
                return this.rankFollows( card, target ) && sameSuit( card, target );
            case 2:
                return this.rankFollows( card, target ) && differentColor( card, target );
            case 3:
                return this.rankPrecedes( card, target ) && differentColor( card, target );
            case 4:
                return this.rankPrecedes( card, target );
            case 5:
                return this.rankFollows( card, target );
            case 6:
                return ( this.rankPrecedes( card, target ) || rankFollows( card, target ) ) && sameSuit( card, target );
            case 7:
                return this.rankPrecedes( card, target ) || rankFollows( card, target );
            case 8:
                return sameRank( card, target );
            case 9:
                return sameSuit( card, target );
            case 10:
                return sameSuit( card, target ) || sameRank( card, target );
            case 11:
                return ( card % 13 + target % 13 == 11 );
	    // Needs the same suit and a card rank other than 0; the card rank must also be below
	    // target's, unless target's rank is 0, which accepts any nonzero rank.
	    case 12:
		if (sameSuit(card, target) && ((card % 13 < target % 13) || (target % 13 == 0) || (card % 13 == 0)) && (card % 13 != 0)) {
                   return true;
		}
		return false;
	    case 13:
		return false;
	    // Adding 1 to 3 to target asks for a card two to four ranks above it; at target rank 12,
	    // adding 1 wraps the rank to 0.
	    case 14:
		return rankPrecedes(card, target + 1);
	    case 15:
		return rankPrecedes(card, target + 2);
	    case 16:
		return rankPrecedes(card, target + 3);
            case 17:
                return true;
	}
        return true;
    }
}
