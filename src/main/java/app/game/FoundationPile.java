/*
 * Holds the cards dealt from the stock and draws only the latest deal, fanned to the right, with
 * the card before it peeking out underneath. The inherited score field marks where that visible
 * run starts. drawPile, getCardBounds and findMove clamp it the same way, so a card's drawn spot,
 * its reported bounds and the touch offset agree. Only the top card leaves, lifted by findMove on
 * a press. canMove returns false, so no dragged cards can be dropped here.
 */
package app.game;

import android.graphics.Canvas;

import app.cards.CardPile;
import app.cards.CardUtil;
import geometry.CardBounds;
import geometry.CardPoint;

import java.util.ArrayList;

/**
 * The pile that receives the cards dealt from the stock.
 */
public final class FoundationPile extends CardPile {

  public final int cardSpacing;

  public FoundationPile(int x, int y, int width, int height, int cardSpacing) {
    super(x, y, width, height);
    this.cardSpacing = cardSpacing;
  }

  @Override
  public final int getTopCard() {
    // Cards are Integer codes, and 0 means "no card"; tryMove relies on that.
    ArrayList cards = this.cards;
    int result;
    if (cards.size() == 0) {
      result = 0;
    } else {
      result = (Integer) cards.get(cards.size() - 1);
    }

    return result;
  }

  @Override
  public final boolean canMove(int[] selected) {
    return false;
  }

  @Override
  public final int getSlotOf(int card) {
    // Every query yields the top card, so a double tap anywhere on this pile offers that card to
    // the foundations.
    return getTopCard();
  }

  @Override
  public final CardBounds drawPile(Canvas canvas) {
    // If score equals the size, every card of the last deal has been taken, so the start steps
    // back one and the last remaining card still shows. A negative start becomes 0. For example, 5
    // cards with score 5 start at index 4.
    int startIdx = score;
    ArrayList cards = this.cards;
    if (startIdx == cards.size()) {
      startIdx--;
    }

    if (startIdx < 0) {
      startIdx = 0;
    }

    CardBounds temp = bounds;
    int startX = temp.x;
    int startY = temp.y;
    // When earlier cards exist, the one just before the run is drawn at the pile's x. The run then
    // shifts right by a fortieth of the pile width so a sliver of that card shows.
    if (startIdx > 0 && startIdx < cards.size()) {
      int cardId = (Integer) cards.get(startIdx - 1);
      CardUtil.cardBack.draw(cardId, canvas, startX, startY);
      startX += temp.width / 40;
    }

    for (int i = startIdx; i < cards.size(); ++i) {
      int cardId = (Integer) cards.get(i);
      CardUtil.cardBack.draw(cardId, canvas, startX, startY);
      startX += cardSpacing;
    }

    // While the listener's current item is checked, a marker is drawn over the last card of its
    // target pile.
    if (getListenerView().isCurrentChecked()) {
      CardPile pile = (CardPile) getListenerView().target;
      int last = pile.cardCount() - 1;
      CardBounds btnBounds = pile.getCardBounds(last);
      int lastX = btnBounds.x;
      int lastY = btnBounds.y;
      CardUtil.cardBack.draw(8449, canvas, lastX, lastY);
    }

    return CardBounds.EMPTY;
  }

  @Override
  public final CardBounds getCardBounds(int index) {
    int startIdx = score;
    ArrayList cards = this.cards;
    if (startIdx == cards.size()) {
      startIdx--;
    }

    if (startIdx < 0) {
      startIdx = 0;
    }

    CardBounds bounds = this.bounds;
    int stackX = bounds.x;
    int stackY = bounds.y;
    if (startIdx > 0 && startIdx < cards.size()) {
      stackX += bounds.width / 40;
    }

    // Positions count from the run start. For example, start 5, cardSpacing 20 and index 7 give x
    // = stackX + 40.
    int cardX = stackX + cardSpacing * (index - startIdx);
    int cardY = stackY;
    return new CardBounds(cardX, cardY, CardUtil.cardBack.cardWidth, CardUtil.cardBack.cardHeight);
  }

  @Override
  public final int findMove(int x, int y, boolean selection, CardPoint dragOffset, ArrayList selectedCards) {
    if (selection) {
      return 0;
    } else {
      ArrayList cards = this.cards;
      if (cards.size() <= 0) {
        return 0;
      } else {
        int startIdx = score;
        if (startIdx == cards.size()) {
          startIdx--;
        }

        int firstIdx = startIdx;
        if (startIdx < 0) {
          firstIdx = 0;
        }

        CardBounds bounds = this.bounds;
        int stackX = bounds.x;
        int stackY = bounds.y;
        int offsetX = stackX;
        if (firstIdx > 0 && firstIdx < cards.size()) {
          offsetX = stackX + bounds.width / 40;
        }

        // offsetX ends at the top card's x, the same value getCardBounds gives, so dragOffset is
        // the touch point relative to that card.
        for (int i = firstIdx; i < cards.size() - 1; ++i) {
          offsetX += cardSpacing;
        }

        stackX = x - offsetX;
        stackY = y - bounds.y;
        dragOffset.x = stackX;
        dragOffset.y = stackY;
        // The top card is moved into selectedCards for the caller, and 4 tells onTouch that cards
        // were lifted. A release or an empty pile returns 0 instead.
        selectedCards.add((Integer) cards.get(cards.size() - 1));
        cards.remove(cards.size() - 1);
        return 4;
      }
    }
  }
}
