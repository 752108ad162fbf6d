/*
 * Tests KlondikeActivity under Robolectric by writing preferences first, then building the
 * activity with start(), which reads them. Moves go in as MotionEvents sent to gameCanvas, as
 * KeyEvents sent to the activity, or as button clicks. idle() then advances the main looper, so
 * the clock, card slides and auto-moves can run. Assertions read the game's piles through names(),
 * which turns card codes back into names such as "9C". Every preference write, including
 * position() and won(), must come before start(), or that run of the activity will not see it.
 */
package net.garvavex.klondike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import app.cards.CardPile;
import app.game.FannedStack;
import app.game.KlondikeGame;
import app.game.WastePile2;
import geometry.CardBounds;

import net.garvavex.solitaire.OptionsActivity;
import net.garvavex.solitaire.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * KlondikeActivity's jobs, driven through its real views: touches on the GameCanvas, keys to the
 * activity, clicks on the buttons. Known positions are saved games that newGame(true) restores.
 */
@RunWith(RobolectricTestRunner.class)
public class KlondikeActivityTest {
	/**
	 * A card code is 0xC0 plus 0x10 times the index in SUITS, plus the index in RANKS plus one;
	 * card() and names() both rely on these two strings, so their order fixes every code.
	 */
	private static final String RANKS = "A23456789TJQK", SUITS = "CDHS";

	/**
	 * No position is saved, so the activity deals a fresh game.
	 */
	@Test
	public void startsAndDeals() {
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			KlondikeGame game = activity.game;
			for (int i = 0; i < 7; i++) {
				FannedStack column = game.stacks[i];
				assertEquals(i + 1, column.cards.size());
				assertEquals("face-down cards of column " + i, i, column.score);
			}
			// 52 cards less the 1 + 2 + ... + 7 = 28 in the columns leaves 24 in the stock.
			assertEquals(24, game.wasteRecycler.cards.size());
			assertEquals(0, game.wastePile.cards.size());
			for (WastePile2 top : game.tops) {
				assertEquals(0, top.cards.size());
			}
			// A fresh deal's clock starts at 1, so three seconds of looper time should show "Time:
			// 4".
			idle(3000);
			assertEquals(View.VISIBLE, activity.timeLabel.getVisibility());
			assertEquals(View.VISIBLE, activity.scoreLabel.getVisibility());
			assertEquals("Time: 4", activity.timeLabel.getText().toString());
			assertEquals("Score: 0", activity.scoreLabel.getText().toString());
		}
	}

	// Touch play

	@Test
	public void dragsARunToAColumnAndTurnsUpTheCardUnderIt() {
		// Column 0 has one face-down card (the score field 1), 2C, under the run 8H 7S; all other
		// cards go to the stock.
		position("stack_0=1,2C,8H,7S", "stack_1=0,9C");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeGame game = controller.get().game;
			// Grabbing index 1 takes 8H with 7S on top of it; the default 1000 ms wait lets the
			// slide land before the asserts.
			drag(controller.get(), cardPoint(game.stacks[0], 1), topPoint(game.stacks[1]));
			assertEquals("9C 8H 7S", names(game.stacks[1]));
			assertEquals("2C", names(game.stacks[0]));
			assertEquals(0, game.stacks[0].score);
		}
	}

	@Test
	public void refusedDropsGoBack() {
		// A 7 on a 9, a black 7 on a black 8, a 7 on an empty foundation, and a king's place taken
		// by a queen.
		position("stack_0=0,7S", "stack_1=0,9H", "stack_2=0,8C", "stack_4=0,QH");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeGame game = controller.get().game;
			// The same 7S is tried on three targets in turn; after each refusal it must be back,
			// or the next drag would start from an empty column.
			for (CardPile target : new CardPile[] {game.stacks[1], game.stacks[2], game.tops[0]}) {
				drag(controller.get(), cardPoint(game.stacks[0], 0), topPoint(target));
				assertEquals("7S", names(game.stacks[0]));
			}
			// Column 3 is empty and would take only a king, so the queen from column 4 is refused.
			drag(controller.get(), cardPoint(game.stacks[4], 0), topPoint(game.stacks[3]));
			assertEquals("", names(game.stacks[3]));
			assertEquals("QH", names(game.stacks[4]));
			// Let go over the stock, which deals: the card is back before that, so undo keeps it.
			drag(controller.get(), cardPoint(game.stacks[0], 0), topPoint(game.wasteRecycler));
			// The drop over the stock counts as a tap there, and one card is dealt to the waste.
			assertEquals(1, game.wastePile.cards.size());
			// Info is clicked before back, and the undo afterwards must restore both the deal and
			// the refused drop's source.
			controller.get().findViewById(R.id.button_info).performClick();
			controller.get().findViewById(R.id.button_back).performClick();
			idle(500);
			assertEquals("7S", names(game.stacks[0]));
			assertEquals("9H", names(game.stacks[1]));
			assertEquals(0, game.wastePile.cards.size());
		}
	}

	@Test
	public void columnsTakeOneRankLowerInTheOtherColourAndEmptyColumnsAKing() {
		// With auto-moves off, AS and 2S stay in their columns until dragged, so each drop result
		// comes only from the drag.
		noAutoMoves();
		position("stack_0=0,7H", "stack_1=0,8S", "stack_2=0,KD", "stack_4=0,AS", "stack_5=0,2S");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			KlondikeGame game = activity.game;
			drag(activity, cardPoint(game.stacks[0], 0), topPoint(game.stacks[1]));
			assertEquals("8S 7H", names(game.stacks[1]));
			drag(activity, cardPoint(game.stacks[2], 0), topPoint(game.stacks[3]));
			assertEquals("KD", names(game.stacks[3]));
			// foundations: the ace, then the next card of its suit
			drag(activity, cardPoint(game.stacks[5], 0), topPoint(game.tops[0]));
			assertEquals("", names(game.tops[0]));
			drag(activity, cardPoint(game.stacks[4], 0), topPoint(game.tops[0]));
			drag(activity, cardPoint(game.stacks[5], 0), topPoint(game.tops[0]));
			assertEquals("AS 2S", names(game.tops[0]));
		}
	}

	@Test
	public void tappingTheStockDealsAndTurnsTheDealtPileBack() {
		noAutoMoves();
		// position() puts the named stock cards after all unnamed ones, so 3C is the last card and
		// is dealt first.
		position("dealer_back=0,5C,4C,3C");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeGame game = controller.get().game;
			int stockSize = game.wasteRecycler.cards.size();
			tap(controller.get(), topPoint(game.wasteRecycler));
			assertEquals("3C", names(game.wastePile));
			assertEquals(stockSize - 1, game.wasteRecycler.cards.size());
			// Starting at 1 counts the tap already made, so stockSize taps in all empty the stock.
			for (int i = 1; i < stockSize; i++) {
				tap(controller.get(), topPoint(game.wasteRecycler));
			}
			assertEquals(0, game.wasteRecycler.cards.size());
			// A tap on the empty stock turns the whole waste back.
			tap(controller.get(), topPoint(game.wasteRecycler));
			assertEquals(stockSize, game.wasteRecycler.cards.size());
			assertEquals(0, game.wastePile.cards.size());
			assertEquals("the next deal starts again with the first card", card("3C"), last(game.wasteRecycler));
		}
	}

	@Test
	public void dealThreeDealsThreeCards() {
		// Preferences are written before position() and start(), as the activity reads them when
		// it is built.
		prefs().edit().putBoolean("deal_three", true).commit();
		position("dealer_back=0,5C,4C,3C");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeGame game = controller.get().game;
			tap(controller.get(), topPoint(game.wasteRecycler));
			assertEquals("3C 4C 5C", names(game.wastePile));
		}
	}

	@Test
	public void vegasTurnsTheDealtPileBackDeckCountLessOneTimes() {
		// A fresh Vegas deal with three cards a deal: the 24 stock cards take 8 taps per pass.
		noAutoMoves();
		prefs().edit().putString("scoring_type", "1").putBoolean("deal_three", true).commit();
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeGame game = controller.get().game;
			// Pass 0 and pass 1 end with the waste turned back to 24 cards; after pass 2 the stock
			// stays empty, so two turn-backs are allowed.
			for (int pass = 0; pass < 3; pass++) {
				for (int deal = 0; deal < 8; deal++) {
					tap(controller.get(), topPoint(game.wasteRecycler));
				}
				assertEquals(0, game.wasteRecycler.cards.size());
				tap(controller.get(), topPoint(game.wasteRecycler));
				assertEquals("turned back after pass " + pass, pass < 2 ? 24 : 0, game.wasteRecycler.cards.size());
			}
		}
	}

	@Test
	public void doubleTapSendsACardToAFoundation() {
		noAutoMoves();
		// AC already fills the first foundation, so AD should go to tops[1] and AH, dealt to the
		// waste, to tops[2].
		position("stack_0=0,AD", "dealer=0,AH", "top_0=0,AC", "stack_1=0,QS");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeGame game = controller.get().game;
			doubleTap(controller.get(), cardPoint(game.stacks[0], 0));
			assertEquals("AD", names(game.tops[1]));
			doubleTap(controller.get(), topPoint(game.wastePile));
			assertEquals("AH", names(game.tops[2]));
			// No foundation takes a queen here, so the double tap leaves QS in its column.
			doubleTap(controller.get(), cardPoint(game.stacks[1], 0));
			assertEquals("QS", names(game.stacks[1]));
		}
	}

	// D-pad and keyboard play

	@Test
	public void dpadMovesFocusChoosesCardsAndMovesThem() {
		// The run 9C 8H 7S is face up in column 0, and 9S in column 1 is its target.
		position("stack_0=0,9C,8H,7S", "stack_1=0,9S", "stack_2=0,5D");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			KlondikeGame game = activity.game;
			key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
			assertEquals(game.stacks[0], activity.game.getFocusController().focused.stack);
			// the whole run is chosen first; down leaves its lowest card, up takes it again
			assertEquals(0, game.stacks[0].state.index);
			// index counts from the bottom of the chosen run: 0 is the whole run, 1 leaves 9C
			// behind.
			key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
			assertEquals(1, game.stacks[0].state.index);
			// Enter lifts the chosen cards into the d-pad holder, taking them off the column at
			// once.
			key(activity, KeyEvent.KEYCODE_ENTER);
			assertEquals("9C", names(game.stacks[0]));
			assertEquals("8H 7S", heldNames(game));
			key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
			assertEquals(game.stacks[1], activity.game.getFocusController().focused.stack);
			// The second Enter drops the held run; the one-second idle lets its slide land.
			key(activity, KeyEvent.KEYCODE_ENTER);
			idle(1000);
			assertEquals("9C", names(game.stacks[0]));
			assertEquals("9S 8H 7S", names(game.stacks[1]));
			// Focus asked of the empty column 3 goes to its neighbour, even when that one has it already.
			key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
			// false is passed as the second argument of setFocus; the assert shows focus moved to
			// column 2 all the same.
			game.getFocusController().setFocus(game.stacks[3].getStateView(), false);
			assertEquals(game.stacks[2], game.getFocusController().focused.stack);
			key(activity, KeyEvent.KEYCODE_ENTER);
			assertEquals("5D", heldNames(game));
		}
	}

	@Test
	public void enterOnTheStockDeals() {
		// Column 0 holds KS and the stock holds 3C last, so the first deal shows 3C.
		position("stack_0=0,KS", "dealer_back=0,3C");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			KlondikeGame game = activity.game;
			// From no focus, right reaches column 0 and up then reaches the stock.
			key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
			key(activity, KeyEvent.KEYCODE_DPAD_UP);
			assertEquals(game.wasteRecycler, game.getFocusController().focused.stack);
			key(activity, KeyEvent.KEYCODE_ENTER);
			assertEquals("3C", names(game.wastePile));
		}
	}

	// Scoring

	@Test
	public void standardScoringWithTheTimePenalty() {
		// 20 s played since the last time charge: 2 off when the game is restored
		position("stack_0=1,5D,AH", "stack_1=0,2S", "score=50", "timer=20000");
		// The restored 50 less the 2-point charge for 20 s gives 48.
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			idle(100);
			assertEquals("Score: 48", activity.scoreLabel.getText().toString());
			// AH is index 1, on top of the face-down 5D.
			doubleTap(activity, cardPoint(activity.game.stacks[0], 1));
			// 10 for the foundation and 5 for the card turned up
			assertEquals("Score: 63", activity.scoreLabel.getText().toString());
			// Dragging the ace from the foundation onto 2S takes 15 off: 63 drops back to 48.
			drag(activity, topPoint(activity.game.tops[0]), cardPoint(activity.game.stacks[1], 0));
			assertEquals("Score: 48", activity.scoreLabel.getText().toString());
		}
	}

	@Test
	public void vegasScoringShowsALossInDollars() {
		// With Vegas scoring a fresh deal costs 52, so the label shows -$52 before any move.
		prefs().edit().putString("scoring_type", "1").commit();
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			idle(100);
			assertEquals("Score: -$52", activity.scoreLabel.getText().toString());
			// addScore(60) turns -52 into 8, shown without a minus sign.
			activity.game.addScore(60);
			idle(100);
			assertEquals("Score: $8", activity.scoreLabel.getText().toString());
		}
		// position() is written before the second start(), so this activity restores a balance of
		// -52 in place of dealing.
		position("stack_0=0,AH", "score=-52");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			doubleTap(activity, cardPoint(activity.game.stacks[0], 0));
			assertEquals("Score: -$47", activity.scoreLabel.getText().toString());
			// The text colour is asserted while the balance is below zero: -52 + 5 = -47.
			assertEquals(0xFF800000, activity.scoreLabel.getCurrentTextColor());
		}
	}

	@Test
	public void noScoringHidesTheScore() {
		// Scoring type "2" has no score; the label is hidden but still holds "Score: -".
		prefs().edit().putString("scoring_type", "2").commit();
		position("stack_0=0,AH");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			doubleTap(activity, cardPoint(activity.game.stacks[0], 0));
			assertEquals(View.GONE, activity.scoreLabel.getVisibility());
			assertEquals("Score: -", activity.scoreLabel.getText().toString());
		}
	}

	// Auto-moves and animation

	@Test
	public void autoMovesSlideUncoveredCardsToTheFoundations() {
		// AH lies face down under 8S; AC already sits on tops[0], so AH belongs on tops[1].
		position("stack_0=1,AH,8S", "stack_1=0,9H", "top_0=0,AC");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			KlondikeGame game = activity.game;
			// Only 40 ms pass after the drop, less than the slide needs, so 8S has not landed yet.
			drag(activity, cardPoint(game.stacks[0], 1), bottomPoint(game.stacks[1]), 40);
			assertEquals("the drop still slides", "9H", names(game.stacks[1]));
			// Two seconds let 8S land, AH turn up and then slide to its foundation on its own.
			idle(2000);
			assertEquals("9H 8S", names(game.stacks[1]));
			assertEquals("AH", names(game.tops[1]));
		}
	}

	@Test
	public void withoutAnimationMovesAreInstantAndAutoMovesCanBeOff() {
		// Both options are written before start(), as the activity reads them when it is built.
		prefs().edit().putBoolean("animate_moves", false).putBoolean("enable_auto_moves", false).commit();
		position("stack_0=1,AH,8S", "stack_1=0,9H");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			KlondikeGame game = activity.game;
			// Even with the same 40 ms wait, the drop is complete at once.
			drag(activity, cardPoint(game.stacks[0], 1), bottomPoint(game.stacks[1]), 40);
			assertEquals("9H 8S", names(game.stacks[1]));
			idle(2000);
			assertEquals("AH", names(game.stacks[0]));
		}
	}

	// A won game

	@Test
	public void aWonGameScoresTheBonusBouncesAndStops() {
		// The foundations hold every card but KS, and 60 s are already on the clock.
		won("KS", "stack_0=0,KS", "timer=60000");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			KlondikeGame game = activity.game;
			// KS completes the foundations: 700000 / 60 is 11666, 11600 after rounding down, plus
			// 10 for the move gives 11610.
			doubleTap(activity, cardPoint(game.stacks[0], 0));
			assertTrue(game.won);
			// 10 for the move and 700000 / 60 s, rounded down to hundreds
			assertEquals("Score: 11610", activity.scoreLabel.getText().toString());
			assertEquals(View.VISIBLE, activity.menuView.getVisibility());
			String time = activity.timeLabel.getText().toString();
			// Thirty seconds with no change to the time label show the clock has stopped after the
			// win.
			idle(30000);
			assertEquals(time, activity.timeLabel.getText().toString());
			// Counts the cards still on the four foundations; fewer than 52 means some have
			// bounced off.
			int left = 0;
			for (WastePile2 top : game.tops) {
				left += top.cards.size();
			}
			assertTrue("cards bounced off: " + left, left < 52);
		}
	}

	// Undo

	@Test
	public void undoButtonAndBackKeyBringBackThePositionBeforeTheLastMove() {
		// The stock holds 3D last, so the first deal in the second part shows 3D.
		position("stack_0=1,2C,8H", "stack_1=0,9C", "dealer_back=0,3D");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			// Moving 8H turns up 2C; the undo must also restore its face-down count of 1.
			drag(activity, cardPoint(activity.game.stacks[0], 1), topPoint(activity.game.stacks[1]));
			activity.findViewById(R.id.button_info).performClick();
			activity.findViewById(R.id.button_back).performClick();
			idle(500);
			assertEquals("2C 8H", names(activity.game.stacks[0]));
			assertEquals(1, activity.game.stacks[0].score);
			assertEquals("9C", names(activity.game.stacks[1]));
		}
		// Back type "0" hides the back button and leaves undo to the back key.
		prefs().edit().putString("back_type", "0").commit();
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			assertEquals(View.GONE, activity.backButton.getVisibility());
			tap(activity, topPoint(activity.game.wasteRecycler));
			assertEquals("3D", names(activity.game.wastePile));
			key(activity, KeyEvent.KEYCODE_BACK);
			assertEquals("", names(activity.game.wastePile));
			// 3 | 0xD0 is the code card("3D") gives, so the undone card is back on top of the
			// stock.
			assertEquals(3 | 0xD0, last(activity.game.wasteRecycler));
		}
	}

	// New game and options

	@Test
	public void newGameDealsAnew() {
		// A one-card position, so full columns after the click prove a new deal.
		position("stack_0=0,KS");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			activity.findViewById(R.id.button_refresh).performClick();
			assertEquals(7, activity.game.stacks[6].cards.size());
			assertEquals(24, activity.game.wasteRecycler.cards.size());
		}
	}

	@Test
	public void optionsKeepTheDealUnlessTimerScoringOrDealThreeChanged() {
		position("stack_0=0,KS");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			// The menu button starts OptionsActivity for a result, which receiveResult then hands
			// back to the activity.
			activity.findViewById(R.id.button_menu).performClick();
			Intent options = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(OptionsActivity.class.getName(), options.getComponent().getClassName());
			// A sound change alone keeps the dealt position.
			prefs().edit().putBoolean("use_sound", false).commit();
			shadowOf(activity).receiveResult(options, 0, null);
			assertEquals("KS", names(activity.game.stacks[0]));
			activity.findViewById(R.id.button_menu).performClick();
			options = shadowOf(activity).getNextStartedActivityForResult().intent;
			// A deal-three change makes the activity deal anew with three cards a deal.
			prefs().edit().putBoolean("deal_three", true).commit();
			shadowOf(activity).receiveResult(options, 0, null);
			assertEquals(7, activity.game.stacks[6].cards.size());
			assertEquals(3, activity.game.drawCount);
		}
	}

	@Test
	public void optionsListEveryPreference() {
		try (ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class).setup()) {
			// Counts every entry of the options screen; a new preference changes this number.
			assertEquals(13, controller.get().getPreferenceScreen().getPreferenceCount());
		}
	}

	// Saved sessions

	@Test
	public void theGameIsSavedOnStopAndRestoredOnStart() {
		position("stack_0=1,2C,8H", "stack_1=0,9C");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			// Stopped while the run still slides: it lands first, so the save holds it.
			drag(activity, cardPoint(activity.game.stacks[0], 1), topPoint(activity.game.stacks[1]), 20);
			// The 20 ms drag has not landed yet, so 8H is still on its way to column 1.
			assertEquals("9C", names(activity.game.stacks[1]));
			// The stop comes while the run still slides; the next start restores what was saved.
			controller.pause().stop();
		}
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeGame game = controller.get().game;
			assertEquals("9C 8H", names(game.stacks[1]));
			assertEquals("2C", names(game.stacks[0]));
			assertEquals(0, game.stacks[0].score);
		}
		// With session saving off, the next start deals a fresh game.
		prefs().edit().putBoolean("save_session", false).commit();
		try (ActivityController<KlondikeActivity> controller = start()) {
			assertEquals(7, controller.get().game.stacks[6].cards.size());
		}
	}

	@Test
	public void vegasBalanceIsCarriedWithSaveScore() {
		// With Vegas scoring and the balance carried, the fresh deal costs 52 and the new game 52
		// more.
		prefs().edit().putString("scoring_type", "1").putBoolean("save_score", true).commit();
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			activity.findViewById(R.id.button_refresh).performClick();
			idle(100);
			assertEquals("Score: -$104", activity.scoreLabel.getText().toString());
		}
		// Without the carried balance, each new game starts again from -52.
		prefs().edit().putBoolean("save_score", false).commit();
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			activity.findViewById(R.id.button_refresh).performClick();
			idle(100);
			assertEquals("Score: -$52", activity.scoreLabel.getText().toString());
		}
		// New while a card still slides up: its $5 is kept.
		prefs().edit().putBoolean("save_score", true).commit();
		// A carried balance of 100; AH goes up for 5.
		position("stack_0=0,AH", "vegas_score=100");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			// The 20 ms wait leaves AH mid-slide when New game is clicked; 100 + 5 - 52 = 53.
			drag(activity, cardPoint(activity.game.stacks[0], 0), topPoint(activity.game.tops[0]), 20);
			activity.findViewById(R.id.button_refresh).performClick();
			idle(100);
			assertEquals("Score: $53", activity.scoreLabel.getText().toString());
		}
		// Without the timer too, a win keeps its last $5 when the screen turns and deals anew.
		prefs().edit().putBoolean("use_timer", false).commit();
		// The timer is off and KS alone is left to go up, with 100 carried.
		won("KS", "stack_0=0,KS", "vegas_score=100");
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			// The winning move earns 5, making 105; the turn then deals anew for 52, leaving 53.
			doubleTap(activity, cardPoint(activity.game.stacks[0], 0));
			assertTrue(activity.game.won);
			Configuration turned = new Configuration(activity.getResources().getConfiguration());
			turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
			// The configuration change recreates the activity with the new orientation.
			controller.configurationChange(turned);
			idle(100);
			assertEquals("Score: $53", activity.scoreLabel.getText().toString());
		}
	}

	// The menu, the clock and the layout settings

	@Test
	public void infoShowsTheMenuAndBackHidesIt() {
		// No position is written, so this checks only the menu and button visibility.
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			assertEquals(View.GONE, activity.menuView.getVisibility());
			activity.findViewById(R.id.button_info).performClick();
			assertEquals(View.VISIBLE, activity.menuView.getVisibility());
			assertEquals(View.GONE, activity.infoButton.getVisibility());
			key(activity, KeyEvent.KEYCODE_BACK);
			assertEquals(View.GONE, activity.menuView.getVisibility());
			assertEquals(View.VISIBLE, activity.infoButton.getVisibility());
		}
	}

	@Test
	public void theClockCountsSecondsAndStopsWhilePaused() {
		// With no position saved, this tests the clock of a fresh deal.
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			// With no saved game, the fresh deal's clock starts at one second, as New game's does.
			idle(2000);
			assertEquals("Time: 3", activity.timeLabel.getText().toString());
			// Five seconds paused do not count: 3 plus the one second after resume gives 4.
			controller.pause();
			idle(5000);
			controller.resume();
			idle(1000);
			assertEquals("Time: 4", activity.timeLabel.getText().toString());
		}
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp")
	public void layoutSettings() {
		// Values from the first run, with the defaults, to compare with the second run.
		int tableHeight, stockX, cardWidth;
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			// By default the window asks for full screen.
			assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
			tableHeight = activity.game.tops[0].baseY + activity.game.tops[0].bounds.height;
			stockX = activity.game.wasteRecycler.bounds.x;
			cardWidth = activity.cardImageLoader.cardWidth;
		}
		// Full screen, left and scale all change the table, so the second run is compared with the
		// first.
		prefs().edit().putBoolean("full_screen", false).putBoolean("left", true).putBoolean("scale", false).commit();
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
			assertEquals("20 dp more for the system bar", tableHeight - 20,
					activity.game.tops[0].baseY + activity.game.tops[0].bounds.height);
			assertTrue("the stock moves right", activity.game.wasteRecycler.bounds.x > stockX);
			assertNotEquals(cardWidth, activity.cardImageLoader.cardWidth);
		}
	}

	// Television

	@Test
	@Config(qualifiers = "television")
	public void onATelevisionAKeyOnAWonGameOpensTheMenuDialog() {
		// A null king leaves every foundation full; "finished" is saved as the number 1.
		won(null, "finished=1");
		UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
		// The mode is set before start(), so the activity sees a television from creation.
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		try (ActivityController<KlondikeActivity> controller = start()) {
			KlondikeActivity activity = controller.get();
			assertTrue(activity.isTelevision);
			// On a won game the centre key opens a dialog instead of playing a move.
			key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertNotNull(dialog);
			assertTrue(dialog.isShowing());
			// The positive button leads to OptionsActivity.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(100);
			assertFalse(dialog.isShowing());
			assertEquals(OptionsActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			// The game is still won, so the key opens the dialog again.
			key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
			dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// The negative button deals a new game: the win flag clears and the stock holds 24
			// again.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle(100);
			assertFalse(activity.game.won);
			assertEquals(24, activity.game.wasteRecycler.cards.size());
		}
	}

	// helpers

	private static ActivityController<KlondikeActivity> start() {
		// setup() runs create, start, resume and visible, so the activity reads its preferences
		// here.
		return Robolectric.buildActivity(KlondikeActivity.class).setup();
	}

	private static SharedPreferences prefs() {
		// The default preferences file of the app is named after its package with "_preferences"
		// added.
		Context context = RuntimeEnvironment.getApplication();
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	private static void idle(long millis) {
		// Runs the main looper's tasks due within the given time, moving Robolectric's clock
		// forward by that amount.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	private static int card(String name) {
		// Example: "3D" gives 0xC0 + 0x10 * 1 + 2 + 1 = 0xD3.
		return 0xC0 + 0x10 * SUITS.indexOf(name.charAt(1)) + RANKS.indexOf(name.charAt(0)) + 1;
	}

	/**
	 * Saves a game for newGame(true): each entry is "pile=score,card,card" or "key=number"; the
	 * cards no pile names go under the stock's.
	 */
	private static void position(String... entries) {
		// All 52 codes, clubs to spades, ace to king; named cards are removed, the rest go to the
		// stock.
		List<Integer> rest = new ArrayList<Integer>();
		for (String suit : SUITS.split("")) {
			for (String rank : RANKS.split("")) {
				rest.add(card(rank + suit));
			}
		}
		SharedPreferences.Editor editor = prefs().edit();
		// Keys with the Klondike_ prefix from an earlier position() in the same test are dropped,
		// so only this position is saved.
		for (String key : prefs().getAll().keySet()) {
			if (key.startsWith("Klondike_")) {
				editor.remove(key);
			}
		}
		// The stock's own entry, if any, is kept so its cards can go after the unnamed ones.
		String stock = "dealer_back=0";
		for (String entry : entries) {
			String[] keyValue = entry.split("=");
			// Entries without a card, other than piles starting with "top" or "stack", are saved
			// as ints, e.g. "timer=20000".
			if (!keyValue[1].contains(",") && !keyValue[0].startsWith("top") && !keyValue[0].startsWith("stack")) {
				editor.putInt("Klondike_" + keyValue[0], Integer.parseInt(keyValue[1]));
				continue;
			}
			String[] parts = keyValue[1].split(",");
			StringBuilder value = new StringBuilder(parts[0]);
			for (int i = 1; i < parts.length; i++) {
				// Integer.valueOf makes remove() drop the card by value, not by index.
				rest.remove(Integer.valueOf(card(parts[i])));
				value.append(',').append(card(parts[i]));
			}
			// Stock cards are not saved yet; they must come after the unnamed cards.
			if (keyValue[0].equals("dealer_back")) {
				stock = entry;
			} else {
				editor.putString("Klondike_" + keyValue[0], value.toString());
			}
		}
		// Without a stock entry, stock is "dealer_back=0": score 0 and no cards of its own.
		String[] parts = stock.split("=")[1].split(",");
		StringBuilder value = new StringBuilder(parts[0]);
		for (int card : rest) {
			value.append(',').append(card);
		}
		// Named stock cards go last, so the last one named is dealt first:
		// "dealer_back=0,5C,4C,3C" ends with the codes of 5C, 4C and 3C.
		for (int i = 1; i < parts.length; i++) {
			value.append(',').append(card(parts[i]));
		}
		editor.putString("Klondike_dealer_back", value.toString()).commit();
	}

	/**
	 * Saves a game with the four foundations full, less the given king, and the other entries.
	 */
	private static void won(String king, String... more) {
		// A new list is needed because Arrays.asList is fixed in size and add() would throw.
		List<String> entries = new ArrayList<String>(Arrays.asList(more));
		for (int suit = 0; suit < 4; suit++) {
			StringBuilder top = new StringBuilder("top_" + suit + "=0");
			for (int rank = 0; rank < 13; rank++) {
				String name = RANKS.charAt(rank) + "" + SUITS.charAt(suit);
				// With a null king no card is left out, so each suit's 13 cards go up.
				if (!name.equals(king)) {
					top.append(',').append(name);
				}
			}
			entries.add(top.toString());
		}
		position(entries.toArray(new String[0]));
	}

	private static void noAutoMoves() {
		prefs().edit().putBoolean("enable_auto_moves", false).commit();
	}

	private static String names(CardPile pile) {
		StringBuilder names = new StringBuilder();
		for (int card : pile.cards) {
			// Reverses card(): for 0xD3, (0xD3 & 15) - 1 = 2 gives '3' and (0xD3 >> 4) - 0xC = 1
			// gives 'D'.
			names.append(names.length() == 0 ? "" : " ").append(RANKS.charAt((card & 15) - 1)).append(SUITS.charAt((card >> 4) - 0xC));
		}
		return names.toString();
	}

	private static String heldNames(KlondikeGame game) {
		// A stack made just to hold the d-pad's held cards, so that names() can read them.
		FannedStack held = new FannedStack(0, 0, 0, 0, 0, 0);
		held.pushCards(game.dpadStrategy.heldCards);
		return names(held);
	}

	private static int last(CardPile pile) {
		// The last card in the list, which the tests treat as the top of the pile.
		return pile.cards.get(pile.cards.size() - 1);
	}

	/**
	 * A point on the visible part of a pile's card.
	 */
	private static int[] cardPoint(CardPile pile, int index) {
		CardBounds bounds = pile.getCardBounds(index);
		// Two pixels below the card's top edge, a point still on the card when later cards overlap
		// the rest of it.
		return new int[] {bounds.x + bounds.width / 2, bounds.y + 2};
	}

	private static int[] bottomPoint(CardPile pile) {
		// 90% of the way down the pile's bounds: with y 100 and height 200, y is 280.
		return new int[] {pile.bounds.x + pile.bounds.width / 2, pile.bounds.y + pile.bounds.height * 9 / 10};
	}

	/**
	 * 10% of the way down the pile's bounds: with y 100 and height 200, y is 120.
	 */
	private static int[] topPoint(CardPile pile) {
		return new int[] {pile.bounds.x + pile.bounds.width / 2, pile.bounds.y + pile.bounds.height / 10};
	}

	private static void touch(KlondikeActivity activity, int action, int[] point) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with meta state 0; the event goes straight to the
		// canvas view.
		MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
		activity.gameCanvas.dispatchTouchEvent(event);
		// Returns the event to the pool once dispatched, so it must not be used afterwards.
		event.recycle();
	}

	private static void drag(KlondikeActivity activity, int[] from, int[] to) {
		drag(activity, from, to, 1000);
	}

	private static void drag(KlondikeActivity activity, int[] from, int[] to, long wait) {
		// One MOVE jumps straight to the target, then the finger is lifted there.
		touch(activity, MotionEvent.ACTION_DOWN, from);
		touch(activity, MotionEvent.ACTION_MOVE, to);
		touch(activity, MotionEvent.ACTION_UP, to);
		// Callers pass 20 or 40 ms to stop while a slide is still running.
		idle(wait);
	}

	private static void tap(KlondikeActivity activity, int[] point) {
		touch(activity, MotionEvent.ACTION_DOWN, point);
		touch(activity, MotionEvent.ACTION_UP, point);
		// 100 ms after a tap lets a deal or a first tap be handled before the next touch.
		idle(100);
	}

	private static void doubleTap(KlondikeActivity activity, int[] point) {
		tap(activity, point);
		tap(activity, point);
		// The second tap comes 100 ms after the first; the extra second lets the card slide to its
		// foundation.
		idle(1000);
	}

	private static void key(KlondikeActivity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// The 400 ms wait after the key pair lets focus changes and moves take effect.
		idle(400);
	}
}
