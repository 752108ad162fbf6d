/*
 * A pile that shows only its top card. It takes a single card when that card is an ace on an empty
 * pile, or the next value of the top card's type, and it lets the top card be picked up on a
 * press. It also runs a bouncing animation: startAnimating launches the top card with a random
 * velocity, each advanceAnimation call moves it one step under gravity and bounces it off m_maxY,
 * and draw paints it at the animated position. Both auto-move queries always answer 0.
 */
package net.garvavex.solitaire.klondike;

import java.util.List;
import java.util.Random;

import net.garvavex.monoHelper.Point;
import net.garvavex.monoHelper.Rectangle;
import net.garvavex.solitaire.game.BaseStack;
import net.garvavex.solitaire.game.CardHelper;

public class TopStack extends BaseStack {

    /**
     * Floor line for the animation; the card is clamped to it and bounces off it.
     */
    private int m_maxY;

    private boolean m_animating = false;
    private int m_velocityX;
    private int m_velocityY;
    private int m_animateX;
    private int m_animateY;
    private boolean m_rightHand;

    public TopStack(int x, int y, int w, int h, int maxY, boolean rightHand) {
        super(x, y, w, h);

        m_maxY = maxY;
        m_animateX = x;
        // Until startAnimating runs, the animated position rests on the floor line.
        m_animateY = maxY;
        m_rightHand = rightHand;
    }

    public void relayout(int x, int y, int w, int h, int maxY, boolean rightHand)
    {
        super.relayout(x, y, w, h);
        m_maxY = maxY;
        m_animateX = x;
        m_animateY = maxY;
        m_rightHand = rightHand;
    }

    @Override
    public Rectangle draw(Object canvas) {
        Rectangle ret;

        if (m_animating) {
            // Once the card has settled on the floor with a speed of at most 1, or no cards are
            // left, nothing is painted and an empty region is returned.
            if (m_cards.size() == 0 || (Math.abs(m_velocityY) <= 1 && m_animateY >= m_maxY)) {
                return Rectangle.Empty;
            }
            int topCard = m_cards.get(m_cards.size() - 1);
            CardHelper.Instance.drawCard(topCard, canvas, m_animateX, m_animateY);
            ret = new Rectangle(m_animateX, m_animateY, CardHelper.Instance.getCardWidth(), CardHelper.Instance.getCardHeight());
        }
        else {
            if (m_cards.size() == 0) {
                // empty slot placeholder
                CardHelper.Instance.drawCard(CardHelper.SPECIAL_STACK, canvas, m_rect.X, m_rect.Y);
            } else {
                int topCard = m_cards.get(m_cards.size() - 1);
                CardHelper.Instance.drawCard(topCard, canvas, m_rect.X, m_rect.Y);
            }

            ret = new Rectangle(m_rect.X, m_rect.Y, CardHelper.Instance.getCardWidth(), CardHelper.Instance.getCardHeight());
        }

        return ret;
    }

    @Override
    public int canAutoMove(int x, int y) {
        return 0;
    }

    @Override
    public int canAutoMove() {
        return 0;
    }

    @Override
    public void autoMove(int card) {
    }

    @Override
    public Rectangle getCardRectangle(int cardIndex) {
        return new Rectangle(m_rect.X, m_rect.Y, CardHelper.Instance.getCardWidth(), CardHelper.Instance.getCardHeight());
    }

    @Override
    public boolean acceptCards(int[] cards) {
        // Only one card can be placed, so a multi-card drop is refused.
        if (cards.length > 1) {
            return false;
        }

        int nextCard = cards[0];
        int nextCardValue = CardHelper.getCardValue(nextCard);

        if (m_cards.size() == 0) {
            return nextCardValue == CardHelper.CARD_ACE;
        }
        else {
            int topCard = m_cards.get(m_cards.size()-1);
            int nextCardType = CardHelper.getCardType(nextCard);
            int topCardType = CardHelper.getCardType(topCard);

            if (nextCardType != topCardType) {
                return false;
            }

            int topCardValue = CardHelper.getCardValue(topCard);
            // For example, a top card of value 5 accepts only value 6 of the same type.
            return nextCardValue == topCardValue + 1;
        }
    }

    @Override
    public int onTouch(int x, int y, boolean up, Point newOffset, List<Integer> cardHolder) {
        int retVal = 0;

        if (!up && m_cards.size() > 0) {
            // A press on a non-empty pile moves the top card into cardHolder and records where
            // inside the card it was grabbed, so the caller can drag it with that offset. Releases
            // and empty piles return 0.
            retVal = 4;

            newOffset.X = x - m_rect.X;
            newOffset.Y = y - m_rect.Y;
            int card = m_cards.get(m_cards.size()-1);
            cardHolder.add(card);
            m_cards.remove(m_cards.size()-1);
        }

        return retVal;
    }

    public void startAnimating() {
        if (m_cards.size() == 0) {
            return;
        }
        // A repeated call drops the card that was already flying, so the next card down is
        // launched.
        if (m_animating) {
            m_cards.remove(m_cards.size()-1);
        }

        if (m_cards.size() == 0) {
            return;
        }

        m_animating = true;
        Random rand = new Random();
        // Vertical start speed is 0 to -3, so level or upward. Horizontal speed is -1 to -4,
        // mirrored to 1 to 4 when m_rightHand is set.
        m_velocityY = -rand.nextInt(4);

        m_velocityX = -rand.nextInt(4) - 1;
        if (m_rightHand) {
            m_velocityX = -m_velocityX;
        }

        m_animateX = m_rect.X;
        m_animateY = m_rect.Y;
        m_animating = true;
    }

    public boolean advanceAnimation() {
        m_animateX += m_velocityX;
        m_animateY += m_velocityY;

        if (m_animateY >= m_maxY) {
            m_animateY = m_maxY;
            // bounce
            m_velocityY = -m_velocityY * 9 / 10;
        }
        m_velocityY++;

        // Returns true when the card has come to rest on the floor, the same test draw uses to
        // stop painting.
        return Math.abs(m_velocityY) <= 1 && m_animateY >= m_maxY;
    }
}
