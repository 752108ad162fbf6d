/*
 * Sets up and runs a Klondike game. The constructor lays out seven fanned columns, a stock, the
 * dealt pile and four foundation tops from the screen size. newGame either restores that layout's
 * cards from the host's preferences or shuffles a fresh deal. onTouch turns presses, drags,
 * releases and double taps into moves from the move factory and submits them to the shared
 * ActionManager. playAnimation then runs those actions frame by frame and, after a win, bounces
 * the foundation cards. save writes position, score and timer to preferences and runs before moves
 * made by touch.
 */
package app.game;

import factory.MoveFactory;

import app.action.Action;
import app.action.ActionGroup;
import app.action.ActionManager;
import app.cards.CardHost;
import app.cards.CardPile;
import app.cards.CardUtil;
import app.cards.GameClock;
import app.cards.ViewNode;
import app.focus.DpadFocusStrategy;
import app.focus.FocusController;
import app.focus.FocusFinder;
import app.move.CardMoveBuilder;
import app.move.CardMoveFactory;
import app.move.MoveCardsAction;
import app.profile.compat.ProfileInstallCallback;

import geometry.CardPoint;

import text.NumberFormat;

import net.garvavex.klondike.KlondikeActivity;

import java.util.ArrayList;
import java.util.Random;

public final class KlondikeGame extends ViewNode {

  /**
   * The four foundations; a win needs all 52 cards on them.
   */
  public final WastePile2[] tops;
  public final FannedStack[] stacks;
  /**
   * Receives the cards dealt from the stock.
   */
  public final FoundationPile wastePile;
  /**
   * The stock; a release on it deals or turns the dealt pile back.
   */
  public final WastePile wasteRecycler;
  public final CardHost host;
  public final int gameMode;
  public final boolean timerMode;
  public final int width;
  public final int drawCount;
  public final boolean rightHand;
  public final boolean autoMove;
  public final boolean animateMoves;
  public final int stackGap;
  /**
   * Ordered as columns, stock, dealt pile, tops. onTouch scans this order, so the first pile
   * containing a point decides.
   */
  public final CardPile[] allPiles;
  public boolean animating;
  /**
   * The drag in progress; it is non-null from a lifting press until its release.
   */
  public CardMoveBuilder lastSelection;
  public MoveFactory moveFactory;
  public FocusController focusController;
  public boolean saveScore;
  /**
   * -100000 marks a game without scoring, and addScore leaves that value unchanged.
   */
  public int score;
  public boolean won;
  /**
   * Elapsed time of the last time penalty; checkWin measures the next 10 seconds from here.
   */
  public int lastTime;
  public MoveCardsAction undoState;
  public DpadFocusStrategy dpadStrategy;
  /**
   * Index into tops of the pile now bouncing in the win animation.
   */
  public int activeColumn = 0;

  public KlondikeGame(CardHost host, int cardWidth, int cardHeight, int width, int height, boolean noScale, boolean timerMode, int gameMode, int drawCount, boolean scrollOptimized, boolean rightHand, boolean autoMove, boolean animateMoves) {
    // Resets the shared ActionManager so no undo history or queued action from an earlier game
    // survives, then points it at this game.
    ActionManager manager = ActionManager.getInstance();
    manager.history.clear();
    manager.queue.clear();
    manager.groups.clear();
    manager.historyIndex = -1;
    manager.current = null;
    ActionManager.getInstance().game = this;
    this.host = host;
    this.width = width;
    this.timerMode = timerMode;
    this.gameMode = gameMode;
    this.animating = false;
    this.rightHand = rightHand;
    this.drawCount = drawCount;
    this.autoMove = autoMove;
    this.animateMoves = animateMoves;
    // The width splits into seven equal slots. Padding is a 64th of the width but at least 4
    // pixels.
    int slotWidth = width / 7;
    int padding = width / 64;
    if (padding < 4) {
      padding = 4;
    }

    int finalWidth = slotWidth - padding;
    // Scale is 1 only when noScale is set and the card fits its slot. Otherwise cards are scaled to
    // the slot, which can also enlarge them. For example, width 700 gives slot 100 and padding 10,
    // and a card 120 wide scales by 90/120 = 0.75.
    this.scaleX = finalWidth >= cardWidth && noScale ? 1.0F : (float)finalWidth / cardWidth;
    float scale = this.scaleX;
    int cardW = (int)((float)cardWidth * scale);
    int cardH = (int)((float)cardHeight * scale);
    boolean portrait = height > width;
    // startX centers a card in its slot and doubles as the layout margin. For example, slot 100
    // and card 90 give 5.
    int startX = (slotWidth - cardW) / 2;
    int topY;
    // Portrait and scroll-optimized layouts put the top row a fifth of a card height down.
    // Otherwise the top row sits one margin down.
    if (portrait || scrollOptimized) {
      topY = cardH / 5;
    } else {
      topY = startX;
    }

    // Columns start below the top row, plus 3, 2 or 1 margins for portrait, scroll-optimized or
    // other layouts.
    int baseY = topY + cardH;
    if (portrait) {
      baseY += startX * 3;
    } else
    if (scrollOptimized) {
      baseY += startX * 2;
    } else {
      baseY += startX;
    }

    // Vertical step between face-up cards in a column: a fifth, sixth or seventh of the card
    // height by layout. The animated move factory also receives it.
    this.stackGap = portrait ? cardH / 5 : (scrollOptimized ? cardH / 6 : cardH / 7);
    this.stacks = new FannedStack[7];

    for (int i = 0; i < this.stacks.length; ++i) {
      int startStackX = startX + i * slotWidth;
      // Each column reserves five card heights. Hidden cards overlap at an eighth of the card
      // height in portrait and a sixteenth otherwise.
      int stackHeight = cardH * 5;
      int closedGap = portrait ? cardH / 8 : cardH / 16;
      this.stacks[i] = new FannedStack(startStackX, baseY, cardW, stackHeight, this.stackGap, closedGap);
    }

    int recycleLimit;
    // Mode 1 allows drawCount - 1 recycles. For example, drawCount 3 allows 2. Other modes are
    // effectively unlimited.
    if (this.gameMode == 1) {
      recycleLimit = this.drawCount - 1;
    } else {
      recycleLimit = Integer.MAX_VALUE;
    }

    this.tops = new WastePile2[4];
    int wasteX;
    int wasteWidth;
    // With rightHand, the dealt pile and its source sit on the right and the tops over columns 0
    // to 3. Otherwise the source sits over column 0, the dealt pile over column 1 and the tops
    // over columns 3 to 6.
    if (this.rightHand) {
      if (this.drawCount == 1) {
        wasteX = this.stacks[5].bounds.x;
      } else {
        // For deals of more than one card, the dealt pile starts half a card into column 4's slot
        // and is 8/5 of a card wide to hold the fanned run.
        wasteX = this.stacks[4].bounds.x;
        wasteX += cardW / 2;
      }

      if (this.drawCount == 1) {
        wasteWidth = cardW;
      } else {
        wasteWidth = cardW * 8 / 5;
      }

      // Dealt cards fan out by a fifth of the card width.
      this.wastePile = new FoundationPile(wasteX, topY, wasteWidth, cardH, cardW / 5);
      int recyclerX = this.stacks[6].bounds.x;
      // The stock is nudged left by a twentieth of the card width.
      recyclerX -= cardW / 20;
      this.wasteRecycler = new WastePile(recyclerX, topY, cardW, cardH, this.wastePile, recycleLimit, this.drawCount);

      for (int i = 0; i < this.tops.length; ++i) {
        int topX = this.stacks[i].bounds.x;
        this.tops[i] = new WastePile2(topX, topY, cardW, cardH, height - cardH, this.rightHand);
      }
    } else {
      wasteX = this.stacks[1].bounds.x;
      if (this.drawCount == 1) {
        wasteWidth = cardW;
      } else {
        wasteWidth = cardW * 8 / 5;
      }

      this.wastePile = new FoundationPile(wasteX, topY, wasteWidth, cardH, cardW / 5);
      int recyclerX = this.stacks[0].bounds.x;
      this.wasteRecycler = new WastePile(recyclerX, topY, cardW, cardH, this.wastePile, recycleLimit, this.drawCount);

      for (int i = 0; i < this.tops.length; ++i) {
        int topX = this.stacks[i + 3].bounds.x;
        this.tops[i] = new WastePile2(topX, topY, cardW, cardH, height - cardH, this.rightHand);
      }
    }

    // Gathers every pile in the fixed order that touch scanning and allPiles rely on.
    ArrayList<CardPile> piles = new ArrayList<CardPile>(12);

    int pileIdx;
    for (pileIdx = 0; pileIdx < this.stacks.length; ++pileIdx) {
      piles.add(this.stacks[pileIdx]);
    }

    piles.add(this.wasteRecycler);
    piles.add(this.wastePile);

    for (pileIdx = 0; pileIdx < this.tops.length; ++pileIdx) {
      piles.add(this.tops[pileIdx]);
    }

    this.allPiles = new CardPile[piles.size()];

    for (pileIdx = 0; pileIdx < this.allPiles.length; ++pileIdx) {
      this.allPiles[pileIdx] = piles.get(pileIdx);
    }

  }

  @Override
  public final MoveFactory getMoveFactory() {
    MoveFactory factory;
    if (this.moveFactory == null) {
      if (this.animateMoves) {
        factory = new CardMoveFactory(this, this.width * 2, this.stackGap);
      } else {
        factory = new MoveFactory(4, this);
      }

      this.moveFactory = factory;
    }

    return this.moveFactory;
  }

  @Override
  public final boolean playAnimation() {
    boolean result = true;
    if (this.won) {
      // Bounce the foundation cards one pile at a time once the game is won.
      if (!this.animating) {
        this.tops[0].startAnimating();
        this.animating = true;
        this.activeColumn = 0;
      }

      // velocityX moves the pile in x and velocityY moves it in y. Adding 1 to velocityY each
      // frame acts as gravity.
      WastePile2 currentPile = this.tops[this.activeColumn];
      currentPile.originX += currentPile.velocityX;
      currentPile.originY += currentPile.velocityY;
      // On reaching baseY the pile is held there and its vertical speed reverses at 90 percent.
      // For example, velocityY 20 becomes -18.
      if (currentPile.originY >= currentPile.baseY) {
        currentPile.originY = currentPile.baseY;
        currentPile.velocityY = -currentPile.velocityY * 9 / 10;
      }

      currentPile.velocityY += 1;
      // Once a pile rests on the floor with almost no speed, the next top starts, wrapping from
      // the last back to 0.
      if (Math.abs(currentPile.velocityY) <= 1 && currentPile.originY >= currentPile.baseY) {
        this.activeColumn = (1 + this.activeColumn) % this.tops.length;
        this.tops[this.activeColumn].startAnimating();
      }

      // The animation ends only when every top has no cards left, and animating follows that
      // result.
      int emptyColumns = 0;
      for (int i = 0; i < this.tops.length; ++i) {
        if (this.tops[i].cards.size() == 0)
        emptyColumns++;
      }
      if (emptyColumns >= this.tops.length) {
        result = false;
      }

      this.animating = result;
      return result;
    }
    if (ActionManager.getInstance() != null) {
      ActionManager manager = ActionManager.getInstance();
      // Run queued actions until one is still in progress.
      while (manager.queue.size() != 0 || manager.current != null) {
        if (manager.current == null) {
          manager.current = manager.queue.poll();
        }
        Action act = manager.current;
        // process() returning true means the action finished. It is cleared from current and given
        // to runAction, and the loop moves on. An unfinished action stays current for the next
        // frame.
        if (act != null && act.process()) {
          act = manager.current;
          manager.current = null;
          manager.runAction(act);
        } else {
          break;
        }
      }
    }

    // A further frame is asked for only when a redraw is pending, the manager wants one, or the
    // current action is drawn.
    if (!this.redrawPending) {
      ActionManager manager = ActionManager.getInstance();
      if (!manager.needsRedraw) {
        Action act = manager.current;
        if (act == null || !act.isDrawn()) {
          result = false;
        }
      }
    }

    return result;
  }

  @Override
  public final void save() {
    // Opens one editor on the host's preferences, writes every key, then commits once and drops
    // the editor.
    KlondikeActivity activity = (KlondikeActivity)this.host;
    activity.prefsEditor = activity.prefs.edit();
    activity.putIntPref("timer", this.getElapsedTime());
    activity.putIntPref("last_time", this.lastTime);
    // In mode 1 with saveScore the score goes under its own key, which newGame reads to carry the
    // balance into the next deal.
    activity.putIntPref(this.gameMode == 1 && this.saveScore ? "vegas_score" : "score", this.score);
    activity.putIntPref("finished", this.won ? 1 : 0);
    CardPile fromPile;
    int[] selectedCards = null;
    // Cards held by a drag, or by the D-pad strategy in state 2, are passed with their source pile
    // so each pile's description can account for them.
    if (this.lastSelection != null) {
      selectedCards = this.lastSelection.cards;
      fromPile = this.lastSelection.fromPile;
    } else if (this.dpadStrategy != null && this.dpadStrategy.state == 2) {
      selectedCards = this.dpadStrategy.heldCards;
      fromPile = this.dpadStrategy.focused.stack;
    } else { fromPile = null; selectedCards = null; }

    activity.putStringPref("dealer", this.wastePile.describe(fromPile, selectedCards));
    activity.putStringPref("dealer_back", this.wasteRecycler.describe(fromPile, selectedCards));

    for (int i = 0; i < this.tops.length; ++i) {
      activity.putStringPref(NumberFormat.concat("top_", i), this.tops[i].describe(fromPile, selectedCards));
    }

    for (int i = 0; i < this.stacks.length; ++i) {
      activity.putStringPref(NumberFormat.concat("stack_", i), this.stacks[i].describe(fromPile, selectedCards));
    }

    activity.prefsEditor.commit();
    activity.prefsEditor = null;
  }

  public final void checkWin() {
    boolean timerMode;
    if (!this.won) {
      int topCount = this.tops.length;
      int total = 0;
      int i = 0;
      while (i < topCount) {
        total += this.tops[i].cardCount();
        ++i;
      }

      int mode = this.gameMode;
      timerMode = this.timerMode;
      // A win means all 52 cards are on the tops. Scoring happens only when timerMode is set; the
      // win is saved either way, so the Vegas balance keeps the last moves.
      if (total == 52) {
        this.won = true;
        if (timerMode) {
          // Mode 1 adds a flat 100, and other non-zero modes add nothing. Mode 0 adds a time bonus
          // rounded down to a multiple of 100 once past 30 seconds. For example, 120 seconds gives
          // 700000 / 120 = 5833, then 58 * 100 = 5800.
          int bonus = 100;
          if (mode != 0) {
            if (mode == 1) {
              this.addScore(bonus);
            }
          }
          else {
            int seconds = this.getElapsedTime() / 1000;
            if (seconds > 30) {
              this.addScore(700000 / seconds / bonus * bonus);
            }
          }
        }

        this.save();
      }
      else if (this.getElapsedTime() - this.lastTime >= 10000) {
        if (timerMode && mode == 0) {
          this.addScore(-2);
        }

        this.lastTime = this.getElapsedTime();

      }
    }
  }

  public final void newGame(boolean restore) {
    this.redrawPending = true;
    this.startTime = GameClock.activeTime;
    // The fresh-game timer value, also restored at the reset.
    this.timeOffset = 1000;
    this.animating = false;
    this.lastSelection = null;
    this.focusController = null;
    this.dpadStrategy = null;
    ActionManager manager = ActionManager.getInstance();
    manager.history.clear();
    manager.queue.clear();
    manager.groups.clear();
    manager.historyIndex = -1;
    manager.current = null;
    this.lastTime = 0;
    this.won = false;
    this.undoState = null;
    int mode = this.gameMode;
    WastePile2[] tops = this.tops;
    FoundationPile wastePile = this.wastePile;
    CardHost host = this.host;
    WastePile wasteRecycler = this.wasteRecycler;
    FannedStack[] stacks = this.stacks;
    if (restore) {
      KlondikeActivity activity = (KlondikeActivity)host;
      // Restore reads timer, penalty time, won flag and the score from the key that save chose.
      this.timeOffset = activity.getIntPref("timer");
      this.lastTime = activity.getIntPref("last_time");
      boolean done = false;
      if (activity.getIntPref("finished") == 1) {
        done = true;
      }

      this.won = done;
      if (mode == 1 && this.saveScore) {
        this.score = activity.getIntPref("vegas_score");
      } else {
        this.score = activity.getIntPref("score");
      }

      wastePile.clear();
      // Each deserialize returns its card count, and the sum shows whether a full deck came back.
      int total = wastePile.deserialize(activity.getStringPref("dealer"));
      wasteRecycler.clear();
      total += wasteRecycler.deserialize(activity.getStringPref("dealer_back"));

      int i;
      for (i = 0; i < tops.length; ++i) {
        tops[i].clear();
        total += tops[i].deserialize(activity.getStringPref("top_" + i));
      }

      for (i = 0; i < stacks.length; ++i) {
        stacks[i].clear();
        total += stacks[i].deserialize(activity.getStringPref("stack_" + i));
      }

      this.checkWin();
      // A full 52 cards ends the restore. Otherwise the state is reset as at the start of this
      // method, and a fresh deal follows.
      if (total == 52) {
        return;
      }

      this.animating = false;
      this.lastSelection = null;
      this.focusController = null;
      this.dpadStrategy = null;
      manager = ActionManager.getInstance();
      manager.history.clear();
      manager.queue.clear();
      manager.groups.clear();
      manager.historyIndex = -1;
      manager.current = null;
      this.timeOffset = 1000;
      this.lastTime = 0;
      this.won = false;
      this.undoState = null;
    }

    // Mode 0 starts at 0. Mode 1 pays 52 up front, from the saved balance when saveScore is set.
    // Other modes get -100000, which addScore ignores.
    if (mode != 0) {
      if (mode != 1) {
        this.score = -100000;
      } else {
        int startScore = -52;
        if (this.saveScore) {
          startScore = ((KlondikeActivity)host).getIntPref("vegas_score") - 52;
        }

        this.score = startScore;
      }
    } else {
      this.score = 0;
    }

    ArrayList<Integer> deck = new ArrayList<Integer>();

    int i;
    for (i = 0; i < 52; ++i) {
      deck.add(CardUtil.cardCodes[i]);
    }

    Random random = new Random();

    int j;
    // Column i gets i + 1 random cards, 28 in all, and its score is set to i, the count below its
    // top card.
    for (i = 0; i < stacks.length; ++i) {
      stacks[i].clear();

      for (j = 0; j <= i; ++j) {
        int pick = random.nextInt(deck.size());
        int card = deck.get(pick);
        deck.remove(pick);
        stacks[i].pushCard(card);
      }

      stacks[i].score = i;
    }

    wasteRecycler.clear();
    // The stock's turns are refilled to the full limit.
    wasteRecycler.recycles = wasteRecycler.recycleLimit;

    // The remaining 24 cards go onto the stock in random order.
    while (deck.size() > 0) {
      int pick = random.nextInt(deck.size());
      int card = deck.get(pick);
      deck.remove(pick);
      wasteRecycler.pushCard(card);
    }

    wastePile.clear();

    for (i = 0; i < tops.length; ++i) {
      tops[i].clear();
    }
  }

  /**
   * Built once. Nodes are added in the order columns, tops, dealt pile, stock.
   */
  public final FocusController getFocusController() {
    if (this.focusController == null) {
      FocusFinder nodeList = new FocusFinder();
      // The columns, tops and dealt pile share one dpadStrategy. The source pile gets its own
      // callback.
      this.dpadStrategy = new DpadFocusStrategy(this);
      FannedStack[] stacks = this.stacks;
      int count = stacks.length;

      FannedStack stack;
      for(int i = 0; i < count; ++i) {
        stack = stacks[i];
        nodeList.nodes.add(stack.setStateListener(this.dpadStrategy));
      }

      WastePile2[] tops = this.tops;
      count = tops.length;

      for(int i = 0; i < count; ++i) {
        WastePile2 pile = tops[i];
        nodeList.nodes.add(pile.setStateListener(this.dpadStrategy));
      }

      nodeList.nodes.add(this.wastePile.setStateListener(this.dpadStrategy));
      nodeList.nodes.add(this.wasteRecycler.setStateListener(new ProfileInstallCallback(this)));
      this.focusController = new FocusController(nodeList);
    }

    return this.focusController;
  }

  /**
   * Returns true when focus was switched off or a pending focus was cleared.
   */
  public final boolean cancelFocus(boolean force) {
    FocusController helper = this.focusController;
    boolean handled = false;
    if (helper != null) {
      boolean enabled = helper.enabled;
      if (enabled) {
        // force disables the helper outright. Otherwise focus is cleared only while a move is
        // pending. The D-pad strategy resets whenever the helper was enabled.
        if (force) {
          helper.setEnabled(false);
          handled = true;
        } else if (enabled && helper.pending != null) {
          if (!enabled) {
            helper.focused = null;
          } else {
            helper.setFocus(null, false);
          }

          handled = true;
        }

        DpadFocusStrategy strategy = this.dpadStrategy;
        if (strategy != null) {
          strategy.resetState();
        }
      }
    }

    return handled;
  }

  /**
   * Points are ignored when the score is -100000, in mode 2, or when points is 0. Outside mode 1
   * the score never drops below 0. For example, in mode 0 a score of 1 plus -2 gives 0, while mode
   * 1 lets -52 become -54.
   */
  public final void addScore(int points) {
    int current = this.score;
    if (current != -100000) {
      int mode = this.gameMode;
      if (mode != 2) {
        if (points != 0) {
          this.score = current + points;
          if (mode != 1 && this.score < 0) {
            this.score = 0;
          }

        }
      }
    }
  }

  /**
   * Columns are tried in order, then the dealt pile, skipping from. The first success stops the
   * loop, so at most one card moves per call. A null from considers every pile.
   */
  public final boolean tryAutoMove(CardPile from) {
    if (!this.autoMove) {
      return false;
    }

    for (FannedStack stack : this.stacks) {
      if (stack != from && this.tryMove(stack)) {
        return true;
      }
    }

    FoundationPile wastePile = this.wastePile;
    return wastePile != from && this.tryMove(wastePile);
  }

  public final boolean tryMove(CardPile pile) {
    int card = pile.getTopCard();
    if (card == 0) {
      return false;
    }

    // The low four bits hold the rank.
    int rank = card & 15;
    WastePile2[] tops = this.tops;
    // Only move cards above a two when every foundation is at most one rank behind.
    if (rank > 2) {
      int lowestRank = 13;
      for (int i = 0; i < tops.length; ++i) {
        CardPile top = tops[i];
        int topRank;
        if (!top.isEmpty()) {
          ArrayList cards = top.cards;
          topRank = ((Integer)cards.get(cards.size() - 1)).intValue() & 15;
        } else {
          topRank = 0;
        }

        // For example, tops at ranks 3, 3, 4, 3 let a 4 through, since the lowest rank is 3. A 5
        // fails at the first top with rank 3. An empty top counts as rank 0 and blocks every rank
        // above 2.
        if (rank > topRank + 1) {
          return false;
        }

        if (topRank < lowestRank) {
          lowestRank = topRank;
        }
      }

      if (rank != lowestRank + 1) {
        return false;
      }
    }

    int[] tempCards = new int[] {card};

    WastePile2 target = null;
    // The first top whose canMove accepts the single card becomes the target.
    for (int i = 0; i < tops.length; ++i) {
      WastePile2 top = tops[i];
      if (top.canMove(tempCards)) {
        target = top;
        break;
      }
    }

    if (target != null) {
      // Unlike touch moves, this submit is not preceded by save or a new ActionGroup.
      ActionManager.getInstance().submit(this.getMoveFactory().createWaste(tempCards, pile, target));
      return true;
    }

    return false;
  }

  /**
   * Touch play, as GameCanvas reports it. A press lifts cards from the pile under it and moves drag
   * them; a release drops them on the pile under the finger when it takes them, else they go back.
   * A release on the stock deals or recycles, and a second tap sends a card to a foundation.
   */
  public final boolean onTouch(int x, int y, boolean down, boolean up, boolean twice) {
    ActionManager manager = ActionManager.getInstance();
    // A press first finishes the queued moves and is used up by that.
    if (down && manager.processQueue()) {
      return true;
    }

    boolean changed = false;
    CardMoveBuilder drag = this.lastSelection;
    // While dragging, every event updates the touch position. moved turns on once the squared
    // distance from the press exceeds dragThreshold, which avoids a square root.
    if (drag != null) {
      drag.touchPos.x = x;
      drag.touchPos.y = y;
      int dx = x - drag.downPos.x;
      int dy = y - drag.downPos.y;
      if (dx * dx + dy * dy > drag.dragThreshold) {
        drag.moved = true;
      }
      if (!up) {
        return true;
      }

      // dropPoint is where the lifted cards' corner lies: the touch point minus the offset at
      // which they were grabbed.
      CardPoint dropPoint = new CardPoint(x - drag.grabOffset.x, y - drag.grabOffset.y);
      for (CardPile pile : this.allPiles) {
        // A target must have been dragged to, differ from the source, contain the finger and
        // accept the cards. The first match in allPiles order wins.
        if (drag.moved && pile != drag.fromPile && pile.containsPoint(x, y) && pile.canMove(drag.cards)) {
          drag.toPile = pile;
          break;
        }
      }

      if (drag.toPile != null) {
        // Saved while the lifted cards still count on their pile, so undo brings back this position.
        this.save();
        manager.groups.push(new ActionGroup());
        drag.action = this.getMoveFactory().createTwoPile(drag.cards, drag.fromPile, drag.toPile, dropPoint);
      } else {
        // With no target, the stack action returns the cards to their source pile from dropPoint.
        drag.action = this.getMoveFactory().createStackAction(drag.cards, drag.fromPile, dropPoint);
      }
      manager.submit(drag.action);
      this.lastSelection = null;
      if (drag.toPile != null) {
        return true;
      }
      // A release that moved nothing is also a tap.
      changed = true;
    }

    // For a double tap, only the first pile under the point is tried. getSlotOf(y) picks the card,
    // 0 means none, and the first accepting top receives it.
    if (twice) {
      for (CardPile pile : this.allPiles) {
        if (pile.containsPoint(x, y)) {
          int[] cards = {pile.getSlotOf(y)};
          if (cards[0] != 0) {
            for (WastePile2 top : this.tops) {
              if (top.canMove(cards)) {
                this.save();
                manager.groups.push(new ActionGroup());
                manager.submit(this.getMoveFactory().createWaste(cards, pile, top));
                return true;
              }
            }
          }
          break;
        }
      }
    }

    // Every pile under the point gets findMove. A result of 0 keeps scanning, and codes 2, 3 and 4
    // end the call.
    if (down || up) {
      for (CardPile pile : this.allPiles) {
        if (!pile.containsPoint(x, y)) {
          continue;
        }
        if (up && pile == this.wasteRecycler) {
          // Saved before the deal, so undo brings back the stock as it was; cards of a drag let go
          // here go back to their pile first.
          manager.processQueue();
          this.save();
        }
        CardPoint offset = new CardPoint(0, 0);
        ArrayList<Integer> lifted = new ArrayList<Integer>();
        // 4 lifts cards, 2 deals from the stock and 3 turns the dealt pile back over.
        switch (pile.findMove(x, y, up, offset, lifted)) {
          case 4:
            CardMoveBuilder builder = new CardMoveBuilder(this.getMoveFactory(), this.stackGap);
            builder.fromPile = pile;
            // The lifted Integer list becomes the int[] the move builder holds.
            builder.cards = lifted.stream().mapToInt(Integer::intValue).toArray();
            builder.downPos = new CardPoint(x, y);
            builder.touchPos = new CardPoint(x, y);
            builder.grabOffset = offset;
            this.lastSelection = builder;
            return true;
          case 3:
            // In mode 0 with one-card deals, turning the dealt pile back costs 100 points.
            if (this.gameMode == 0 && this.drawCount == 1) {
              this.addScore(-100);
            }
            // fall through
          case 2:
            CardUtil.cardBack.playClick();
            // After a deal or a turn, one card may be auto-moved from any pile.
            this.tryAutoMove(null);
            return true;
        }
      }
    }

    // Here changed is true only when a release ended a drag that found no target.
    return changed;
  }
}
