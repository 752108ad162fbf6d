/*
 * Holds the face-down stock and feeds the dealer stack from it. A touch release moves up to
 * m_drawCount cards from the end of this list onto the dealer stack. When this stack is empty and
 * flips remain, it takes back every dealer card and spends one flip. The flip count is kept in the
 * current-card slot when the stack is saved as a string and read back from it when loaded.
 */
package net.garvavex.solitaire.klondike;

import java.util.List;

import net.garvavex.monoHelper.Point;
import net.garvavex.monoHelper.Rectangle;
import net.garvavex.solitaire.game.BaseStack;
import net.garvavex.solitaire.game.CardHelper;

/**
 * This class draws the cards on back of the stack, and it deals cards to the dealer stack when
 * cards are touched
 */
public class DealerBackStack extends BaseStack
{
	/**
	 * Shares its card list with this stack: deals append to it, and flips read and clear it.
	 */
	private final DealerStack	m_dealerStack;
	private final int			m_maxFlips;
	/**
	 * Counts down from m_maxFlips and is reset only by clear or by loading a saved string.
	 */
	private int					m_flipsLeft;
	private final int			m_drawCount;

	public DealerBackStack(int x, int y, int w, int h, DealerStack dealerStack, int maxFlips, int drawCount)
	{
		super(x, y, w, h);
		m_dealerStack = dealerStack;
		m_maxFlips = maxFlips;
		m_flipsLeft = maxFlips;
		m_drawCount = drawCount;
	}

	@Override
	public Rectangle getCardRectangle(int cardIndex)
	{
		// Every card sits at the stack origin whatever the index.
		return new Rectangle(m_rect.X, m_rect.Y, CardHelper.Instance.getCardWidth(), CardHelper.Instance.getCardHeight());
	}

	@Override
	public Rectangle draw(Object canvas)
	{
		if (m_cards.size() == 0)
		{
			if (m_flipsLeft <= 0)
				CardHelper.Instance.drawCard(CardHelper.SPECIAL_NOFLIP, canvas, m_rect.X, m_rect.Y);
			else
				CardHelper.Instance.drawCard(CardHelper.SPECIAL_FLIP, canvas, m_rect.X, m_rect.Y);
		}
		else
		{
			int x = m_rect.X;
			int y = m_rect.Y;
			// Draws one back per ten cards, so 24 cards give i = 0, 10, 20 and three backs, each
			// shifted by Width/25 and Height/50.
			for (int i = 0; i < m_cards.size(); i += 10)
			{
				CardHelper.Instance.drawCard(CardHelper.BACK_BEACH, canvas, x, y);
				x += m_rect.Width / 25;
				y += m_rect.Height / 50;
			}
		}

		return Rectangle.Empty;
	}

	@Override
	public int onTouch(int x, int y, boolean up, Point dragOffset, List<Integer> cards)
	{
		if (up)
		{
			if (m_cards.size() != 0)
			{
				// Give the cards
				m_dealerStack.setCurrentCard(m_dealerStack.getCardsCount());
				int count = m_drawCount;
				// Clamps to what is left, so a draw count of 3 with 2 cards left moves 2.
				if (count > m_cards.size())
					count = m_cards.size();
				for (int i = 0; i < count; i++)
				{
					// Deals from the end of the list, one card at a time.
					int card = m_cards.get(m_cards.size() - 1);
					m_dealerStack.addCard(card);
					m_cards.remove(m_cards.size() - 1);
				}
				return 2;
			}
			else if (m_flipsLeft <= 0)
				return 0;
			else if (m_dealerStack.getCards().size() != 0)
			{
				// Flip over all cards
				m_flipsLeft--;
				// Walks the dealer list backwards, so its first card ends last here and is dealt
				// first again.
				for (int i = m_dealerStack.getCards().size() - 1; i >= 0; i--)
					m_cards.add(m_dealerStack.getCards().get(i));
				m_dealerStack.getCards().clear();
				// Starts the dealer's view from the beginning of its now empty list.
				m_dealerStack.setCurrentCard(0);
				return 3;
			}
		}

		// Also reached when both stacks are empty, and then no flip is spent.
		return 0;
	}

	@Override
	public boolean acceptCards(int[] card)
	{
		return false;
	}

	@Override
	public void autoMove(int card)
	{
	}

	@Override
	public int canAutoMove()
	{
		return 0;
	}

	@Override
	public int canAutoMove(int x, int y)
	{
		return 0;
	}

	@Override
	public void clear()
	{
		super.clear();
		// A fresh deal may turn the dealt cards back over as often as a new game allows.
		m_flipsLeft = m_maxFlips;
	}

	@Override
	public String getCardsString(BaseStack dragStack, int[] dragCards)
	{
		// We store the number of flips left in the currentCard value
		setCurrentCard(m_flipsLeft);
		return super.getCardsString(dragStack, dragCards);
	}

	@Override
	public int setCardsString(String cardsString)
	{
		int result = super.setCardsString(cardsString);
		// Takes the flip count from the current-card slot that getCardsString filled.
		m_flipsLeft = getCurrentCard();
		
		// When m_maxFlips is above 3, the loaded count is replaced by the full m_maxFlips.
		if (m_maxFlips > 3)
			m_flipsLeft = m_maxFlips;
		
		return result;
	}
}
