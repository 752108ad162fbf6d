/*
 * Implements the stock. A release on it deals up to drawCount cards onto the dealt pile, or, once
 * it is empty, turns the dealt pile back over while turns remain. It reports no top card and
 * refuses every drop, so auto moves and drags pass it by. recycles counts the turns left; describe
 * stores it in the inherited score field, and deserialize reads it back.
 */
package app.game;

import android.graphics.Canvas;

import app.cards.CardPile;
import app.cards.CardUtil;
import geometry.CardBounds;
import geometry.CardPoint;

import java.util.ArrayList;

/**
 * The reserve pile.
 */
public final class WastePile extends CardPile {

  /**
   * Receives each deal and is emptied by a turn; its score field is set here to mark the visible
   * run.
   */
  public final FoundationPile dealtPile;
  /**
   * Turns still allowed; each turn of the dealt pile uses one.
   */
  public int recycles;
  public final int recycleLimit;
  public final int drawCount;

  public WastePile(int x, int y, int width, int height, FoundationPile dealtPile, int recycleLimit, int drawCount) {
    super(x, y, width, height);
    this.dealtPile = dealtPile;
    this.recycles = recycleLimit;
    this.recycleLimit = recycleLimit;
    this.drawCount = drawCount;
  }

  @Override
  public final int getTopCard() {
    return 0;
  }

  @Override
  public final boolean canMove(int[] selected) {
    return false;
  }

  @Override
  public final int getSlotOf(int card) {
    return 0;
  }

  @Override
  public final CardBounds drawPile(Canvas canvas) {
    ArrayList cards = this.cards;
    int cardCount = cards.size();
    CardBounds bounds = this.bounds;
    if (cardCount == 0) {
      // An empty stock shows one of two images, depending on whether a turn remains.
      if (recycles > 0) {
        CardUtil.cardBack.draw(258, canvas, bounds.x, bounds.y);
      } else {
        CardUtil.cardBack.draw(260, canvas, bounds.x, bounds.y);
      }
    } else {
      int startX = bounds.x;
      int startY = bounds.y;
      // One back is drawn per ten cards, each a 25th of the width right and a 50th of the height
      // down, so the stack thickens as it fills. For example, 24 cards draw 3 backs at i = 0, 10
      // and 20.
      for (int i = 0; i < cards.size(); i += 10) {
        CardUtil.cardBack.draw(513, canvas, startX, startY);
        startX += bounds.width / 25;
        startY += bounds.height / 50;
      }

      if (getListenerView().isCurrentChecked()) {
        CardPile pile = (CardPile) getListenerView().target;
        int last = pile.cardCount() - 1;
        CardBounds btnBounds = pile.getCardBounds(last);
        int lastX = btnBounds.x;
        int lastY = btnBounds.y;
        CardUtil.cardBack.draw(8449, canvas, lastX, lastY);
      }
    }

    return CardBounds.EMPTY;
  }

  @Override
  public final CardBounds getCardBounds(int index) {
    CardBounds bounds = this.bounds;
    int stackX = bounds.x;
    int stackY = bounds.y;
    // Matches drawPile's grouping: index 25 lies on the third back, since 25 / 10 = 2.
    int cardX = stackX + bounds.width / 25 * (index / 10);
    int cardY = stackY + bounds.height / 50 * (index / 10);
    return new CardBounds(cardX, cardY, CardUtil.cardBack.cardWidth, CardUtil.cardBack.cardHeight);
  }

  @Override
  public final String describe(CardPile selectedPile, int[] selectedCards) {
    // score carries recycles into the saved description.
    score = recycles;
    return super.describe(selectedPile, selectedCards);
  }

  @Override
  public final int findMove(int x, int y, boolean selection, CardPoint dragOffset, ArrayList selectedCards) {
    if (!selection) {
      return 0;
    } else {
      ArrayList cards = this.cards;
      if (cards.size() == 0) {
        // With no turns left or nothing dealt to turn, 0 reports that nothing happened.
        if (recycles <= 0) {
          return 0;
        } else {
          ArrayList dealtCards = dealtPile.cards;
          if (dealtCards.size() == 0) {
            return 0;
          } else {
            // Cards go back in reverse: the dealt pile's last card becomes this pile's first, so
            // the next deal starts from the card that was dealt first.
            recycles -= 1;
            int idx = dealtCards.size() - 1;
            if (idx >= 0) {
              while (true) {
                cards.add((Integer) dealtCards.get(idx));
                if (idx == 0) {
                  break;
                }
                idx -= 1;
              }
            }

            dealtCards.clear();
            // Marks the start of the dealt pile's visible run at 0 after the dealt pile is emptied.
            dealtPile.score = 0;
            // 3 tells onTouch the dealt pile was turned back.
            return 3;
          }
        }
      } else {
        // The dealt pile's old size is stored before pushing, so it shows only this deal. For
        // example, 5 cards there plus 3 drawn gives a visible run at indexes 5 to 7.
        dealtPile.score = dealtPile.cards.size();
        int cardIdx = 0;
        int moveCount = cards.size();
        int limit = drawCount;
        // At most the remaining cards are dealt; for example, 2 left with drawCount 3 moves 2.
        // Cards come off the end, so the stock's last card is dealt first.
        if (limit > moveCount) {
          limit = cards.size();
        }

        while (cardIdx < limit) {
          dealtPile.pushCard((Integer) cards.get(cards.size() - 1));
          cards.remove(cards.size() - 1);
          cardIdx++;
        }

        return 2;
      }
    }
  }

  @Override
  public final int deserialize(String data) {
    int cardCount = super.deserialize(data);
    // recycles comes back from the saved score. A limit above 3, such as Integer.MAX_VALUE, is
    // restored to the full limit instead.
    this.recycles = score;
    int limit = recycleLimit;
    if (limit > 3) {
      recycles = limit;
    }
    return cardCount;
  }
}
