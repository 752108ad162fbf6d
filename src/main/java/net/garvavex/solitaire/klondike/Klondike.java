/*
 * Runs one game of Klondike solitaire on a screen of given size. The constructor and relayout
 * place seven tableau stacks, a dealer stack, its back pile and four top stacks. deal fills the
 * stacks with shuffled cards or restores them from Preferences through load. onTouch turns touches
 * into drags, double-tap moves or stack actions and queues the resulting moves in the
 * ActionManager, which playAnimation advances. Each finished move calls onCardsMoveDone, which
 * scores it, checks for a win and may chain a further automatic move. save runs before each player
 * move, and undoLastMove goes back by reloading that snapshot.
 */
package net.garvavex.solitaire.klondike;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.garvavex.monoHelper.Point;
import net.garvavex.monoHelper.Rectangle;
import net.garvavex.solitaire.game.BaseGame;
import net.garvavex.solitaire.game.BaseStack;
import net.garvavex.solitaire.game.CardHelper;
import net.garvavex.solitaire.game.CardStack;
import net.garvavex.solitaire.game.Preferences;
import net.garvavex.solitaire.game.actions.ActionManager;
import net.garvavex.solitaire.game.actions.BaseAction;
import net.garvavex.solitaire.game.actions.moves.AnimatedCardsMoveFactory;
import net.garvavex.solitaire.game.actions.moves.BaseCardsMove;
import net.garvavex.solitaire.game.actions.moves.CardsDragHandler;
import net.garvavex.solitaire.game.actions.moves.CardsMoveFactory;

public class Klondike extends BaseGame
{
	public static final int NORMAL_SCORE_MODE = 0;
	public static final int VEGAS_SCORE_MODE = 1;
	public static final int NO_SCORE_MODE = 2;
	/**
	 * Sentinel meaning no valid score; scoreEvent ignores all changes while the score holds it,
	 * and save keeps it from overwriting a carried Vegas balance.
	 */
	public static final int INVALID_SCORE = -100000;

	private static final int VEGAS_START_SCORE = -52;
	private static final int NORMAL_START_SCORE = 0;

	private static final int NORMAL_OPEN_SCORE = 5;
	private static final int NORMAL_TAKE_DEALER_SCORE = 5;
	private static final int NORMAL_FLIP_SCORE = -100;
	private static final int NORMAL_TOP_SCORE = 10;
	private static final int NORMAL_TAKE_TOP_SCORE = -15;
	private static final int NORMAL_TIME_SCORE = -2;
	private static final int NORMAL_WIN_SCORE = 700000;

	private static final int VEGAS_TOP_SCORE = 5;
	private static final int VEGAS_TAKE_TOP_SCORE = -5;
	private static final int VEGAS_WIN_SCORE = 100;

	/**
	 * Running score in the current mode, or INVALID_SCORE after the timer or score mode changes
	 * until the next deal or load sets it again.
	 */
	private int m_score;
	private boolean m_saveScore;
	private boolean m_timerMode;
	private int m_scoreMode;	// Normal, Vegas, No
	/**
	 * Game time, from getTime, at which the last ten-second timer step was counted in
	 * checkFinished.
	 */
	private int m_lastTimerScore;

	private int m_screenWidth;
	private int m_cardSpacing;
	private boolean m_rightHand;
	private final int m_drawCards;
	private boolean m_finished;

	private boolean m_enableAutoMoves;
	private boolean m_animateMoves;

	private CardsDragHandler m_dragHandler;
	private CardsMoveFactory m_cardsMoveFactory;
	/**
	 * Set by relayout and cleared on read by cardsMoveFactoryChanged, so the move factory is
	 * rebuilt once with the new layout values.
	 */
	private boolean m_cardsMoveFactoryChanged;
	private final ActionManager m_actionManager = new ActionManager();
	private boolean m_playingFinalAnimation;
	/**
	 * Index into m_topStacks of the stack currently played by the final animation.
	 */
	private int m_animatingStack = 0;

	private final CardStack[] m_cardStacks;
	private final TopStack[] m_topStacks;
	private final DealerStack m_dealer;
	private final DealerBackStack m_dealerBack;
	
	/**
	 * Dealer, dealer back, the seven tableau stacks and then the four top stacks; draw paints in
	 * this order and onTouch hit-tests in it, taking the first stack that contains the point.
	 */
	private final BaseStack[] m_allStacks;
	private final Preferences m_preferences;

	public Klondike(Preferences preferences, int cardWidth, int cardHeight, int screenWidth, int screenHeight, boolean noScale, boolean timerMode, int scoreMode, int drawCards, boolean scrollOptimized, boolean rightHand, boolean enableAutoMoves, boolean animateMoves)
	{
		m_preferences = preferences;
		m_screenWidth = screenWidth;

		m_timerMode = timerMode;
		m_scoreMode = scoreMode;
		
		m_playingFinalAnimation = false;
		
		m_rightHand = rightHand;
		m_drawCards = drawCards;

		m_enableAutoMoves = enableAutoMoves;
		m_animateMoves = animateMoves;

		// Sizes cards so seven columns fit: e.g. width 700 and card width 120 give cell 100 and
		// spacing 10, so 90 < 120 and scale becomes 0.75, making cards 90 wide; noScale only keeps
		// scale 1 when cards already fit.
		int cellWidth = screenWidth / 7;
		int spacingX = screenWidth / 64;
		if (spacingX < 4)
		{
			spacingX = 4;
		}
		if (cellWidth - spacingX < cardWidth)
		{
			m_scale = (float)(cellWidth - spacingX) / cardWidth;
		}
		else
		{
			if (noScale)
			{
				m_scale = 1.0f;
			}
			else
			{
				m_scale = (float)(cellWidth - spacingX) / cardWidth;
			}
		}
		cardWidth = (int)(cardWidth * m_scale);
		cardHeight = (int)(cardHeight * m_scale);

		boolean portrait = false;
		if (screenHeight > screenWidth)
		{
			portrait = true;
		}

		// Spacing is recomputed from the scaled card so each card is centred in its cell, e.g.
		// (100 - 90) / 2 = 5.
		spacingX = (cellWidth - cardWidth) / 2;
		int spaceY = spacingX;
		if (portrait || scrollOptimized)
		{
			// Portrait and scroll-optimized layouts leave a fifth of a card height above the top
			// row; otherwise the horizontal spacing is used.
			spaceY = cardHeight / 5;
		}

		// Tableau begins below the top row plus a gap of three, two or one spacing units for
		// portrait, scroll-optimized and plain landscape.
		int stacksTop = spaceY + cardHeight + 
				(portrait ? spacingX * 3 : (scrollOptimized ? spacingX * 2 : spacingX));
		int stacksBottom = screenHeight - spacingX;
		m_cardSpacing = portrait ? cardHeight / 5 : (scrollOptimized ? cardHeight / 6 : cardHeight / 7);

		m_cardStacks = new CardStack[7];
		for (int i = 0; i < m_cardStacks.length; i++)
		{
			m_cardStacks[i] = new KlondikeCardStack(
					i * cellWidth + spacingX, 
					stacksTop, 
					cardWidth,						// Card width
					cardHeight * 5,					// Height
					m_cardSpacing,  
					portrait ? cardHeight / 8 : cardHeight / 16,
					stacksBottom);
		}
		
		// In Vegas mode the back pile gets drawCards - 1 as its flip limit, e.g. 2 when drawing
		// three; other modes pass no practical limit.
		int maxFlips = scoreMode == VEGAS_SCORE_MODE 
			? drawCards - 1
			: Integer.MAX_VALUE;

		m_topStacks = new TopStack[4];
		
		// Right-handed layout puts the back pile over column 6, the dealer over column 5 (or half
		// a card right of column 4 when drawing several cards, with a wider area) and the top
		// stacks over columns 0 to 3.
		if (m_rightHand)
		{
			m_dealer = new DealerStack(
					drawCards == 1 ? m_cardStacks[5].getX() : m_cardStacks[4].getX() + (cardWidth / 2),
					spaceY, 
					drawCards == 1 ? cardWidth : (cardWidth * 8) / 5, 	// Width 
					cardHeight,	// Height 
					cardWidth / 5);
		}
		else
		{
			m_dealer = new DealerStack(
					m_cardStacks[1].getX(),
					spaceY, 
					drawCards == 1 ? cardWidth : (cardWidth * 8) / 5, 	// Width 
					cardHeight,	// Height 
					cardWidth / 5);
		}

		if (m_rightHand)
		{
			m_dealerBack = new DealerBackStack(
					m_cardStacks[6].getX() - (cardWidth / 20), 
					spaceY, 
					cardWidth, cardHeight, 
					m_dealer, 
					maxFlips,
					m_drawCards);
			
			for (int i = 0; i < m_topStacks.length; i++)
			{
				m_topStacks[i] = new TopStack(
						m_cardStacks[i].getX(), 
						spaceY, 
						cardWidth, cardHeight, 
						screenHeight - cardHeight,
						m_rightHand);
			}
		}
		else
		{
			// Left-handed layout mirrors this: back pile over column 0, dealer over column 1 and
			// top stacks over columns 3 to 6.
			m_dealerBack = new DealerBackStack(
					m_cardStacks[0].getX(), 
					spaceY, 
					cardWidth, cardHeight, 
					m_dealer, 
					maxFlips,
					m_drawCards);

			for (int i = 0; i < m_topStacks.length; i++)
			{
				m_topStacks[i] = new TopStack(
						m_cardStacks[i + 3].getX(), 
						spaceY, 
						cardWidth, cardHeight, 
						screenHeight - cardHeight, 
						m_rightHand);
			}
		}

		List<BaseStack> allStacks = new ArrayList<BaseStack>(12);
		allStacks.add(m_dealer);
		allStacks.add(m_dealerBack);
		for (int i = 0; i < m_cardStacks.length; i++)
		{
			allStacks.add(m_cardStacks[i]);
		}
		for (int i = 0; i < m_topStacks.length; i++)
		{
			allStacks.add(m_topStacks[i]);
		}
		m_allStacks = new BaseStack[allStacks.size()];
		for (int i = 0; i < m_allStacks.length; i++)
		{
			m_allStacks[i] = allStacks.get(i);
		}
	}
	
	@Override
	public void setTimerMode(boolean timerMode)
	{
		// Switching timer mode invalidates the score, since a score gathered under the other rules
		// would mix the two.
		if (m_timerMode != timerMode)
		{
			m_score = INVALID_SCORE;
		}
		m_timerMode = timerMode;
	}
	
	@Override
	public void setSaveScore(boolean saveScore)
	{
		m_saveScore = saveScore;
	}
	
	@Override
	public boolean getTimerMode()
	{
		return m_timerMode;
	}
	
	@Override
	public int getScoreMode()
	{
		return m_scoreMode;
	}
	
	@Override
	public void setScoreMode(int scoreMode)
	{
		if (m_scoreMode != scoreMode)
		{
			m_score = INVALID_SCORE;
		}
		m_scoreMode = scoreMode;
	}
	
	@Override
	public int getScore()
	{
		return m_score;
	}
	
	@Override
	public boolean isFinished()
	{
		return m_finished;
	}

	private boolean getAnimateMoves()
	{
		return m_animateMoves;
	}

	private boolean cardsMoveFactoryChanged()
	{
		// Reads and clears the flag in one step, so only the first factory request after a
		// relayout rebuilds the factory.
		boolean rc = m_cardsMoveFactoryChanged;
		m_cardsMoveFactoryChanged = false;
		return rc;
	}

	private void raiseCardsMoveFactoryChanged()
	{
		m_cardsMoveFactoryChanged = true;
	}

	private CardsMoveFactory getCardsMoveFactory()
	{
		if (m_cardsMoveFactory == null || cardsMoveFactoryChanged())
		{
			if (getAnimateMoves())
			{
				// The animated factory receives the screen width and card spacing as they are now,
				// which is why relayout must raise the change flag.
				m_cardsMoveFactory = new AnimatedCardsMoveFactory(this,m_screenWidth * 2,m_cardSpacing);
			}
			else
			{
				m_cardsMoveFactory = new CardsMoveFactory(this);
			}
		}

		return m_cardsMoveFactory;
	}

	/**
	 * Repeats the constructor's layout arithmetic on the existing stacks, so the two must be
	 * changed together; drawCards and the back pile's flip limit keep their constructor values.
	 */
	public void relayout(int cardWidth, int cardHeight, int screenWidth, int screenHeight, boolean noScale, boolean scrollOptimized, boolean rightHand)
	{
		m_screenWidth = screenWidth;
		m_rightHand = rightHand;
		
		int cellWidth = screenWidth / 7;
		int spacingX = screenWidth / 64;
		if (spacingX < 4)
		{
			spacingX = 4;
		}
		if (cellWidth - spacingX < cardWidth)
		{
			m_scale = (float)(cellWidth - spacingX) / cardWidth;
		}
		else
		{
			if (noScale)
			{
				m_scale = 1.0f;
			}
			else
			{
				m_scale = (float)(cellWidth - spacingX) / cardWidth;
			}
		}
		cardWidth = (int)(cardWidth * m_scale);
		cardHeight = (int)(cardHeight * m_scale);

		boolean portrait = false;
		if (screenHeight > screenWidth)
		{
			portrait = true;
		}

		spacingX = (cellWidth - cardWidth) / 2;
		int spaceY = spacingX;
		if (portrait || scrollOptimized)
		{
			spaceY = cardHeight / 5;
		}

		int stacksTop = spaceY + cardHeight + 
				(portrait ? spacingX * 3 : (scrollOptimized ? spacingX * 2 : spacingX));
		int stacksBottom = screenHeight - spacingX;
		m_cardSpacing = portrait ? cardHeight / 5 : (scrollOptimized ? cardHeight / 6 : cardHeight / 7);

		for (int i = 0; i < m_cardStacks.length; i++)
		{
			m_cardStacks[i].relayout(
					i * cellWidth + spacingX, 
					stacksTop, 
					cardWidth,						// Card width
					cardHeight * 5,					// Height
					m_cardSpacing, 
					portrait ? cardHeight / 8 : cardHeight / 16,
					stacksBottom);
		}
		
		if (rightHand)
		{
			m_dealer.relayout(
					m_drawCards == 1 ? m_cardStacks[5].getX() : m_cardStacks[4].getX() + (cardWidth / 2),
					spaceY, 
					m_drawCards == 1 ? cardWidth : (cardWidth * 8) / 5, 	// Width 
					cardHeight,	// Height 
					cardWidth / 5);
			
			m_dealerBack.relayout(
					m_cardStacks[6].getX() - (cardWidth / 20),
					spaceY, 
					cardWidth, cardHeight);
			
			for (int i = 0; i < m_topStacks.length; i++)
			{
				m_topStacks[i].relayout(
						m_cardStacks[i].getX(), 
						spaceY, 
						cardWidth, cardHeight, 
						screenHeight - cardHeight, 
						rightHand);
			}
		}
		else
		{
			m_dealer.relayout(
					m_cardStacks[1].getX(),
					spaceY, 
					m_drawCards == 1 ? cardWidth : (cardWidth * 8) / 5, 	// Width 
					cardHeight,	// Height 
					cardWidth / 5);
			
			m_dealerBack.relayout(
					m_cardStacks[0].getX(),
					spaceY, 
					cardWidth, cardHeight);
			
			for (int i = 0; i < m_topStacks.length; i++)
			{
				m_topStacks[i].relayout(
						m_cardStacks[i + 3].getX(), 
						spaceY, 
						cardWidth, cardHeight, 
						screenHeight - cardHeight,
						rightHand);
			}
		}

		raiseCardsMoveFactoryChanged();
	}
	
	@Override
	public Rectangle draw(Object canvas)
	{
		// During the final animation only the animating top stack is drawn and its returned
		// rectangle is passed on; otherwise all stacks, then the dragged cards and then running
		// actions are painted and an empty rectangle is returned.
		if (!m_playingFinalAnimation)
		{
			for (BaseStack stack : m_allStacks)
			{
				stack.draw(canvas);
			}

			if (m_dragHandler != null)
			{
				m_dragHandler.draw(canvas);
			}

			m_actionManager.draw(canvas);
			
			return Rectangle.Empty;
		}
		else
		{
			return m_topStacks[m_animatingStack].draw(canvas);
		}
	}
	
	@Override
	public Rectangle getDragRectangle()
	{
		return m_dragHandler == null ? Rectangle.Empty : m_dragHandler.getBounds();
	}
	

	@Override
	public void deal(boolean load)
	{
		// Pending drags and actions are dropped before anything is restored or dealt.
		super.deal(load);
		m_playingFinalAnimation = false;
		m_dragHandler = null; m_actionManager.clear();
		
		if (load)
		{
			// Load only ends the deal when it restores all 52 cards; otherwise a fresh game is
			// dealt over whatever load put into the stacks.
			if (load())
			{
				return;
			}
		}

		m_lastTimerScore = 0;
		m_timeShift = 0;
		m_finished = false;
		
		switch (m_scoreMode)
		{
		case NORMAL_SCORE_MODE:
			m_score = NORMAL_START_SCORE;
			break;
		case VEGAS_SCORE_MODE:
			// Vegas starts each game 52 down and, when scores are saved, adds the carried balance,
			// e.g. a balance of 30 gives -22.
			m_score = VEGAS_START_SCORE;
			if (m_saveScore)
			{
				m_score += m_preferences.getInt("vegas_score", 0);
			}
			break;
		default:
			m_score = INVALID_SCORE;
			break;
		}

		List<Integer> allCards = new ArrayList<Integer>();
		
		for (int i = 0; i < CardHelper.AllCards.length; i++)
		{
			allCards.add(CardHelper.AllCards[i]);
		}

		Random rnd = new Random();

		// Stack i gets i + 1 cards drawn without replacement from the remaining list, 28 in all,
		// and index i is its last card.
		for (int i = 0; i < m_cardStacks.length; i++)
		{
			m_cardStacks[i].clear();

			for (int j = 0; j <= i; j++)
			{
				int randomCardIdx = rnd.nextInt(allCards.size());
				int card = allCards.get(randomCardIdx);

				allCards.remove(randomCardIdx);
				m_cardStacks[i].addCard(card);
			}

			m_cardStacks[i].setCurrentCard(i);
		}

		m_dealerBack.clear();
		// Every card left after the tableau goes to the back pile in random order; the dealer and
		// top stacks start empty.
		while (allCards.size() > 0)
		{
			int randomCardIdx = rnd.nextInt(allCards.size());
			int card = allCards.get(randomCardIdx);
			allCards.remove(randomCardIdx);
			
			m_dealerBack.addCard(card);
		}
		
		m_dealer.clear();

		for (int i = 0; i < m_topStacks.length; i++)
		{
			m_topStacks[i].clear();
		}
	}
	
	/**
	 * Restores timer, score, finished flag and all stack contents from Preferences and returns
	 * true only when the stacks hold exactly 52 cards; the fields are set even when it returns
	 * false.
	 */
	public boolean load()
	{
		boolean rc = true;
		
		int cardCount = 0;

		m_timeShift = m_preferences.getInt("timer", 0);
		m_lastTimerScore = m_preferences.getInt("last_time", 0);
		m_finished = m_preferences.getInt("finished", 0) == 1;
		
		if (m_scoreMode == VEGAS_SCORE_MODE && m_saveScore)
		{
			m_score = m_preferences.getInt("vegas_score", 0);
		}
		else
		{
			m_score = m_preferences.getInt("score", 0);
		}
		
		m_dealer.clear();
		cardCount += m_dealer.setCardsString(m_preferences.getString("dealer", null));
		
		m_dealerBack.clear();
		cardCount += m_dealerBack.setCardsString(m_preferences.getString("dealer_back", null));

		for (int i = 0; i < m_topStacks.length; i++)
		{
			m_topStacks[i].clear();
			cardCount += m_topStacks[i].setCardsString(m_preferences.getString("top_" + i, null));
		}

		for (int i = 0; i < m_cardStacks.length; i++)
		{
			m_cardStacks[i].clear();
			cardCount += m_cardStacks[i].setCardsString(m_preferences.getString("stack_" + i, null));
		}
		
		// m_finished is read first, so a game saved as finished skips the win bonus here.
		checkFinished();

		if (cardCount != 52)
		{
			rc = false;
		}

		return rc;
	}

	@Override
	public void save()
	{
		// Running moves are completed first so the stacks hold their final contents when written.
		m_actionManager.finishAll();
		m_preferences.edit();
		m_preferences.putInt("timer", getTime());
		m_preferences.putInt("last_time", m_lastTimerScore);

		// load() reads from the same key choice, so a saved Vegas balance and a per-game score
		// never overwrite each other. An invalid score leaves the carried balance as it was.
		if (m_scoreMode == VEGAS_SCORE_MODE && m_saveScore)
		{
			if (m_score != INVALID_SCORE)
				m_preferences.putInt("vegas_score", m_score);
		}
		else
		{
			m_preferences.putInt("score", m_score);
		}
		m_preferences.putInt("finished", m_finished ? 1 : 0);
		
		BaseStack dragStack = null;
		int[] dragCards = null;
		// Cards lifted by an ongoing drag are passed with their source stack to every stack's
		// getCardsString.
		if (m_dragHandler != null)
		{
			dragCards = m_dragHandler.getCards();
			dragStack = m_dragHandler.getDragStack();
		}

		m_preferences.putString("dealer", m_dealer.getCardsString(dragStack, dragCards));
		m_preferences.putString("dealer_back", m_dealerBack.getCardsString(dragStack, dragCards));

		for (int i = 0; i < m_topStacks.length; i++)
		{
			m_preferences.putString("top_" + i, m_topStacks[i].getCardsString(dragStack, dragCards));
		}
		
		for (int i = 0; i < m_cardStacks.length; i++)
		{
			m_preferences.putString("stack_" + i, m_cardStacks[i].getCardsString(dragStack, dragCards));
		}

		m_preferences.commit();
	}

	private void onCardsMoved(BaseCardsMove move)
	{
		CardHelper.Instance.playSound();
	}
	
	@Override
	public void onCardsMoveDone(BaseCardsMove move)
	{
		onCardsMoved(move);
		scoreMove(move);
		checkFinished();

		// Once the current transaction's moves are all finished, one more automatic move may be
		// queued; it then stays in the same transaction, which ends only when no further automatic
		// move is found or the game is won.
		if (m_actionManager.currentTransactionFinished())
		{
			boolean endTransaction = true;
			if (!m_finished)
			{
				if (tryAutoMove())
				{
					endTransaction = false;
				}
			}
			if (endTransaction)
			{
				m_actionManager.endTransaction();
			}
		}

	}
	
	@Override
	public void onCardsMoveUndone(BaseCardsMove move)
	{
		// Only the sound plays; the score is not changed back when a move is undone.
		onCardsMoved(move);
	}
	
	/**
	 * Checks the current/new stack of the card being moved and updates the score accordingly
	 * @param move The card move event
	 */
	public void scoreMove(BaseCardsMove move)
	{
		// Normal mode: +10 onto a top stack, -15 off one, +5 from the dealer and +5 when a tableau
		// card is opened, so dealer to top gives 15; Vegas: +5 onto and -5 off a top stack.
		BaseStack toStack = move.getToStack();
		if (toStack instanceof TopStack)
		{
			switch (m_scoreMode)
			{
			case NORMAL_SCORE_MODE: 
				scoreEvent(NORMAL_TOP_SCORE);
				break;
			case VEGAS_SCORE_MODE: 
				scoreEvent(VEGAS_TOP_SCORE);
				break;
			}
		}
		
		BaseStack fromStack = move.getFromStack();
		if (fromStack instanceof TopStack)
		{
			switch (m_scoreMode)
			{
			case NORMAL_SCORE_MODE: 
				scoreEvent(NORMAL_TAKE_TOP_SCORE);
				break;
			case VEGAS_SCORE_MODE: 
				scoreEvent(VEGAS_TAKE_TOP_SCORE);
				break;
			}
		}

		if (m_scoreMode == NORMAL_SCORE_MODE && fromStack instanceof DealerStack)
		{
			scoreEvent(NORMAL_TAKE_DEALER_SCORE);
		}

		if (move.openedCard())
		{
			if (m_scoreMode == NORMAL_SCORE_MODE && fromStack instanceof CardStack)
			{
				scoreEvent(NORMAL_OPEN_SCORE);
			}
		}

		checkFinished();
	}

	/**
	 * Queues at most one move: tableau stacks are tried in order, then the dealer.
	 */
	private boolean tryAutoMove()
	{
		boolean rc = false;
		if (m_enableAutoMoves == false)
		{
			return false;
		}

		// Now is the time to check if we can automatically move a top card to the top stacks
		for (BaseStack cardStack : m_cardStacks)
		{
			if (tryAutoMove(cardStack))
			{
				rc = true;
				break;
			}
		}

		if (!rc)
		{
			rc = tryAutoMove(m_dealer);
		}
		
		return rc;
	}

	private boolean tryAutoMove(BaseStack fromStack)
	{
		boolean rc = false;
		// A result of 0 means the stack offers no card.
		int card = fromStack.canAutoMove();

		if (card != 0)
		{
			int[] cards;
			int cardValue = CardHelper.getCardValue(card);
			// Cards valued 2 or less move without this check; higher cards move only when exactly
			// one above the lowest top stack, an empty one counting as 0. With tops 4, 4, 5, 4 a 5
			// moves, while a 6 fails as 6 > 4 + 1.
			if (cardValue > 2)
			{
				// Only move if every top stack has reached at least one below this card
				int minCardValue = CardHelper.CARD_KING;
				BaseStack topStack;
				for (int i = 0; i < m_topStacks.length; i++)
				{
					topStack = m_topStacks[i];
					int topValue = 0;
					
					if (!topStack.isEmpty())
					{
						// There is a card at the top stacks
						int topCard = topStack.getCardAt(topStack.getCardsCount() - 1);
						topValue = CardHelper.getCardValue(topCard);
					}
					
					if (cardValue > topValue + 1)
					{
						return false;
					}

					if (topValue < minCardValue)
					{
						minCardValue = topValue;
					}
				}

				if (cardValue != minCardValue + 1)
				{
					return false;
				}
			}
			
			cards = new int[]{card};
			
			// The move is safe, put the card on the first top stack accepting it
			BaseStack topStack = getFirstSuitableTopStack(cards);
			// If no top stack accepts the card, nothing is queued and false is returned.
			if (topStack != null)
			{
				m_actionManager.add(getCardsMoveFactory().makeMove(cards, fromStack, topStack));
				
				rc = true;
			}
		}
		return rc;
	}
	
	private BaseStack getFirstSuitableTopStack(int[] cards)
	{
		for (BaseStack topStack : m_topStacks)
		{
			if (topStack.acceptCards(cards))
			{
				return topStack;
			}
		}
		return null;
	}
	
	@Override
	public void undoLastMove()
	{
		// Undo reloads the state stored by the last save; when that state does not hold 52 cards a
		// new game is dealt instead.
		deal(true);
	}

	@Override
	public boolean onTouch(int screenX, int screenY, boolean down, boolean up, boolean twice)
	{
		boolean invalidate = false;
		if (down)
		{
			// A drag whose release never came (the system took the touch away) puts its cards back.
			if (m_dragHandler != null)
			{
				m_dragHandler.endDrag(new BaseStack[0]);
				m_dragHandler = null;
			}
			// When finishAll returns true, the down touch goes no further.
			if (m_actionManager.finishAll())
			{
				return true;
			}
		}
		if (m_dragHandler != null)
		{
			invalidate = m_dragHandler.doDrag(screenX, screenY);

			boolean cardMoved = false;
			if (up)
			{
				if (m_dragHandler.endDrag(m_allStacks))
				{
					// Saving before the move is queued gives undoLastMove the position to return
					// to.
					save();
					cardMoved = true;

					m_actionManager.beginTransaction();
				}
				BaseAction action = m_dragHandler.getAction();
				if (action != null)
				{
					m_actionManager.add(action);
				}
				m_dragHandler = null; invalidate = true;
			}
	
			// A drop that moved nothing falls through, so the same release is handled as a tap
			// below.
			if (cardMoved)
			{
				return invalidate;
			}
		}

		if (twice)
		{
			// See if the card can be moved automatically
			BaseStack owner;
			// Only the first stack hit is tried; the card goes to the first top stack accepting
			// it, without the checks tryAutoMove makes.
			for (int i = 0; i < m_allStacks.length; i++)
			{
				owner = m_allStacks[i];
				if (owner.hitTest(screenX, screenY))
				{
					// Try to find an appropriate stack to move the card
					int card = owner.canAutoMove(screenX, screenY);
					if (card != 0)
					{
						BaseStack topStack = null;
						int[] cards = {card};
						// Find a pile to move the card
						for (int j = 0; j < m_topStacks.length; j++)
						{
							topStack = m_topStacks[j];
							if (topStack.acceptCards(cards))
							{
								// We found a place to move our card
								save();
								m_actionManager.beginTransaction();
								m_actionManager.add(getCardsMoveFactory().makeMove(card, owner, topStack));
								
								return true;
							}
						}
					}
					break;
				}
			}
		}

		if (down || up)
		{
			BaseStack[] stacks = m_allStacks;
			List<Integer> cards = new ArrayList<Integer>();
			for (int i = 0; i < stacks.length; i++)
			{
				BaseStack stack = stacks[i];
				if (stack.hitTest(screenX, screenY))
				{
					if (stack instanceof DealerBackStack)
					{
						// The back pile is saved before its touch so undo can return to the state
						// before the draw.
						save();
					}
					Point offset = new Point(0, 0);
					// Results 0, 2, 3 and 4 are handled; 0 moves on to the next stack, and any
					// other result ends the search after this stack.
					switch (stack.onTouch(screenX, screenY, up, offset, cards))
					{
					case 0:
						// No action here, keep looking at the other stacks
						continue;
					case 2:
						{
							CardHelper.Instance.playSound();
							invalidate = true;

							tryAutoMove();
						}
						break;
					case 4:
						{
							// The stack fills cards and offset, which seed the new drag.
							m_dragHandler = new CardsDragHandler(getCardsMoveFactory(), m_cardSpacing);
							m_dragHandler.startDrag(cards, stack, new Point(screenX, screenY), offset);
							invalidate = true;
						}
						break;
					case 3:
						{
							CardHelper.Instance.playSound();
							invalidate = true;

							// Flip penalty applies only in normal mode with single-card draw.
							if (m_scoreMode == NORMAL_SCORE_MODE && m_drawCards == 1)
							{
								scoreEvent(NORMAL_FLIP_SCORE);
							}
							tryAutoMove();
						}
						break;
					}
					break;
				}
			}
		}

		return invalidate;
	}
	
	/**
	 * Checks if the game is finished. If it is, <code>m_finished</code> is set to <code>true</code>
	 * and in timer mode the win score is added.
	 */
	@Override
	public void checkFinished()
	{
		if (!m_finished) // No need to check if finished already
		{
			int cardCount = 0;
			for (BaseStack stack : m_topStacks)
			{
				cardCount += stack.getCardsCount();
			}
			
			if (cardCount == 52)
			{
				m_finished = true;
				if (m_timerMode)
				{
					switch (m_scoreMode)
					{
					case NORMAL_SCORE_MODE:
						// Win bonus is 700000 divided by the seconds played, rounded down to
						// hundreds, and only after 30 seconds: 300 seconds gives 2333, scored as
						// 2300.
						int sec = getTime() / 1000;
						if (sec > 30)
						{
							sec = NORMAL_WIN_SCORE / sec;
							sec = (sec / 100) * 100;
							scoreEvent(sec);
						}
						break;
					case VEGAS_SCORE_MODE:
						scoreEvent(VEGAS_WIN_SCORE);
						break;
					default:
						break;
					}
				}
			}
			else
			{
				// Check other scoring matters
				
				if (getTime() - m_lastTimerScore >= 10000)
				{
					if (m_timerMode && m_scoreMode == NORMAL_SCORE_MODE)
					{
						scoreEvent(NORMAL_TIME_SCORE);
					}
					m_lastTimerScore = getTime();
				}
			}
		}
	}

	private void scoreEvent(int score)
	{
		// No-score mode, an invalid score or a zero change leave the score as is.
		if (m_score == INVALID_SCORE || m_scoreMode == NO_SCORE_MODE || score == 0)
		{
			return;
		}

		m_score += score; 
		// Only Vegas scores may go negative; others are clamped, so 10 minus 15 gives 0.
		if (m_scoreMode != VEGAS_SCORE_MODE)
		{
			if (m_score < 0)
			{
				m_score = 0;
			}
		}
	}

	private boolean playFinalAnimation()
	{
		if (!m_playingFinalAnimation)
		{
			// Animation starts from the first top stack
			m_topStacks[0].startAnimating();
			m_animatingStack = 0;
		}
		
		boolean rc = true;
		m_playingFinalAnimation = true;

		// When advanceAnimation returns true the next top stack starts, wrapping from the last to
		// the first.
		if (m_topStacks[m_animatingStack].advanceAnimation())
		{
			m_animatingStack++;
			m_animatingStack = m_animatingStack % m_topStacks.length;
			m_topStacks[m_animatingStack].startAnimating();
		}
		
		int count = 0;
		for (int i = 0; i < m_topStacks.length; i++)
		{
			if (m_topStacks[i].getCardsCount() == 0)
			{
				count++;
			}
		}
		// The animation ends, returning false, once every top stack is empty.
		if (count >= m_topStacks.length)
		{
			rc = false;
			m_playingFinalAnimation = false;
		}

		return rc;
	}
	
	@Override
	public boolean isPlayingAnimation()
	{
		return true;
	}

	@Override
	public boolean playAnimation()
	{
		boolean rc;
		// Before the win, each frame advances queued actions and keeps the loop running.
		if (isFinished())
		{
			// Play the final animation
			rc = playFinalAnimation();
		}
		else
		{
			if (m_actionManager != null)
			{
				m_actionManager.update();
			}
			rc = true;
		}

		return rc;
	}
}
