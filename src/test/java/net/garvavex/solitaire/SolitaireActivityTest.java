package net.garvavex.solitaire;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.garvavex.monoHelper.Point;
import net.garvavex.solitaire.game.BaseGame;
import net.garvavex.solitaire.game.CardHelper;
import net.garvavex.solitaire.game.CardStack;
import net.garvavex.solitaire.klondike.DealerBackStack;
import net.garvavex.solitaire.klondike.DealerStack;
import net.garvavex.solitaire.klondike.Klondike;
import net.garvavex.solitaire.klondike.KlondikeCardStack;
import net.garvavex.solitaire.klondike.TopStack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The older screen as the program joins it: a 480 x 800 screen, so the table has columns 68 wide,
 * cards 61 x 81, the top row at y 16 and the tableau at y 106 (closed cards 10 apart, open ones 16).
 * A position is set up as the saved game that the screen restores on start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port")
public class SolitaireActivityTest {
	private static final String VALUES = "A23456789TJQK", SUITS = "CDHS";
	private static final String[] STACKS = {"stack_0", "stack_1", "stack_2", "stack_3", "stack_4", "stack_5",
			"stack_6", "dealer", "dealer_back", "top_0", "top_1", "top_2", "top_3"};
	private static final int TOP_ROW = 50;

	private ActivityController<SolitaireActivity> controller;
	private SolitaireActivity activity;

	/** The click sound that a device has and that the screen plays. */
	@Before
	public void clickSound() {
		Start.addClickSound();
	}

	@After
	public void close() {
		if (controller != null) {
			controller.close();
		}
	}

	@Test
	public void startsAndDeals() {
		start();
		idle(1500);
		assertEquals("Time: 1", label(R.id.label_time));
		assertEquals("Score: 0", label(R.id.label_score));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.status_bar).getVisibility());
		List<String> position = saved(STACKS);
		Set<String> cards = new HashSet<>();
		for (int i = 0; i < STACKS.length; i++) {
			String[] stack = position.get(i).split(",");
			cards.addAll(asList(stack).subList(1, stack.length));
			if (i < 7) {
				assertEquals("open card of stack " + i, "" + i, stack[0]);
				assertEquals(i + 2, stack.length);
			}
		}
		assertEquals(25, position.get(8).split(",").length);
		assertEquals(52, cards.size());
	}

	@Test
	public void touchPlay() throws ReflectiveOperationException {
		position("stack_0", "1,2C,8H,7S", "stack_1", "0,9C", "stack_2", "0,5D", "top_0", "0,AC");
		start();
		// A run dropped low on stack 1 slides up to it; when it lands, the closed 2C opens.
		touch(MotionEvent.ACTION_DOWN, column(0), card(1, 1));
		touch(MotionEvent.ACTION_MOVE, column(1), 400);
		touch(MotionEvent.ACTION_UP, column(1), 400);
		idle(100);
		assertEquals(asList("1,2C", "0,9C"), held(0, 1));
		// A stop in mid-slide lands the run first, so the save holds it.
		assertEquals(asList("0,2C", "0,9C,8H,7S"), saved("stack_0", "stack_1"));
		// 9C on 5D is refused: the run goes back.
		drag(column(1), card(0, 0), column(2), card(0, 0));
		assertEquals(asList("0,9C,8H,7S", "0,5D"), saved("stack_1", "stack_2"));
		doubleTap(column(0), card(0, 0));
		assertEquals(asList("0", "0,AC,2C"), saved("stack_0", "top_0"));
		tap(column(0), TOP_ROW);
		assertEquals(asList("0,KS"), saved("dealer"));
		// A drag that the system takes away (a cancel) puts its card back.
		touch(MotionEvent.ACTION_DOWN, column(2), card(0, 0));
		touch(MotionEvent.ACTION_CANCEL, column(3), card(0, 0));
		tap(column(1), card(0, 2));
		assertEquals(asList("0,9C,8H,7S", "0,5D"), saved("stack_1", "stack_2"));
		// The moves click from the start.
		Field sound = SolitaireActivity.class.getDeclaredField("m_soundPlayer");
		sound.setAccessible(true);
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf((MediaPlayer) sound.get(activity)).getState());
	}

	@Test
	public void autoMovesAndScoreModes() {
		String[] scores = {"Score: 30", "Score: $10", "Score: -"};
		for (int mode = 0; mode < 3; mode++) {
			prefs("scoring_type", "" + mode, "enable_auto_moves", true, "score", 0);
			position("stack_0", "1,AD,5S", "stack_1", "0,6H", "dealer", "0,2D");
			start();
			// 5S opens AD (standard +5); AD, then 2D from the dealer, go up by themselves (+10, +10 +5).
			drag(column(0), card(1, 1), column(1), card(0, 0));
			assertEquals(asList("0", "0,6H,5S", "0", "0,AD,2D"), saved("stack_0", "stack_1", "dealer", "top_0"));
			idle(500);
			assertEquals(scores[mode], label(R.id.label_score));
			controller.close();
		}
		// A deal sends AC up; a second tap on the stock lands the moves that follow before it deals.
		position("stack_0", "0,AC", "stack_1", "0,AD", "stack_2", "0,2C");
		start();
		for (int tap = 0; tap < 2; tap++) {
			touch(MotionEvent.ACTION_DOWN, column(0), TOP_ROW);
			touch(MotionEvent.ACTION_UP, column(0), TOP_ROW);
		}
		idle(1000);
		assertEquals(asList("0", "0,AC,2C", "0,AD"), saved("stack_2", "top_0", "top_1"));
	}

	@Test
	public void aVoidedVegasScoreLeavesTheCarriedBalance() throws ReflectiveOperationException {
		prefs("scoring_type", "1", "save_score", true, "vegas_score", 30);
		start();
		Field game = SolitaireActivity.class.getDeclaredField("m_game");
		game.setAccessible(true);
		((BaseGame) game.get(activity)).setTimerMode(false);
		// The voided score is not saved as the balance: the next deal charges 52 on the 30 carried.
		activity.findViewById(R.id.button_refresh).performClick();
		assertEquals("Score: -$22", label(R.id.label_score));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void wonGameGetsItsBonusAndThrowsTheCards() {
		prefs("timer", 100000);
		position("top_0", suit('C', 13), "top_1", suit('D', 13), "top_2", suit('H', 13), "top_3", suit('S', 12),
				"stack_0", "0,KS");
		start();
		doubleTap(column(0), card(0, 0));
		idle(500);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
		// 10 for the king, 700000 / 100 s for the win
		assertEquals("Score: 7010", label(R.id.label_score));
		idle(12000);
		int cards = 0;
		for (String top : saved("top_0", "top_1", "top_2", "top_3")) {
			cards += top.split(",").length - 1;
		}
		assertTrue("cards left on the top stacks: " + cards, cards < 52);
	}

	@Test
	public void undoReloadsThePositionBeforeTheLastMove() {
		for (String backType : new String[] {"0", "1"}) {
			prefs("back_type", backType);
			position("stack_0", "1,2C,8H", "stack_1", "0,9C");
			start();
			// Opening 2C scores 5; the position is not saved here, as that would save over the one undo loads.
			drag(column(0), card(1, 1), column(1), card(0, 0));
			assertEquals("Score: 5", label(R.id.label_score));
			View button = activity.findViewById(R.id.button_back);
			if (backType.equals("0")) {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else {
				assertEquals(View.VISIBLE, button.getVisibility());
				button.performClick();
			}
			idle(500);
			assertEquals("Score: 0", label(R.id.label_score));
			assertEquals(asList("1,2C,8H", "0,9C"), saved("stack_0", "stack_1"));
			controller.close();
		}
	}

	@Test
	public void backDuringASlideBringsBackThePositionBeforeTheMove() {
		position("stack_0", "1,2C,8H,7S", "stack_1", "0,9C");
		start();
		touch(MotionEvent.ACTION_DOWN, column(0), card(1, 1));
		touch(MotionEvent.ACTION_UP, column(1), 400);
		idle(20);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(1000);
		List<String> position = saved(STACKS);
		assertEquals(asList("1,2C,8H,7S", "0,9C"), position.subList(0, 2));
		int cards = 0;
		for (String stack : position) {
			cards += stack.split(",").length - 1;
		}
		assertEquals(52, cards);
	}

	@Test
	public void menuButtonsAndKeys() {
		prefs("auto_rotate", false);
		position("stack_0", "1,2C,8H,7S");
		start();
		View menu = activity.findViewById(R.id.menu);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, menu.getVisibility());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, menu.getVisibility());

		View rotate = activity.findViewById(R.id.button_rotate);
		assertEquals(View.VISIBLE, rotate.getVisibility());
		rotate.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		activity.findViewById(R.id.button_refresh).performClick();
		// The new game plays, with the click.
		tap(column(0), TOP_ROW);
		List<String> dealt = saved(STACKS);
		assertEquals(2, dealt.get(0).split(",").length);
		assertEquals(2, dealt.get(7).split(",").length);
		// Back from the options: the game stays unless the timer, scoring or deal-three changed.
		options();
		assertEquals(dealt, saved(STACKS));
		prefs("deal_three", true);
		options();
		assertNotEquals(dealt, saved(STACKS));
	}

	@Test
	public void keepsTheGameOnStopAndConfigurationChange() {
		start();
		tap(column(0), TOP_ROW);
		List<String> played = saved(STACKS);
		controller.close();
		start();
		assertEquals(played, saved(STACKS));
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		assertEquals(played, saved(STACKS));
		controller.close();
		prefs("save_session", false);
		start();
		assertNotEquals(played, saved(STACKS));
	}

	@Test
	public void aFreshVegasDealTurnsTheDealtCardsBackTwiceWhenDealingThree() {
		prefs("scoring_type", "1", "deal_three", true);
		start();
		for (int turn = 0; turn < 3; turn++) {
			for (int deal = 0; deal < 9; deal++) {
				touch(MotionEvent.ACTION_DOWN, column(0), TOP_ROW);
				touch(MotionEvent.ACTION_UP, column(0), TOP_ROW);
			}
			assertEquals("cards back after turn " + turn, turn < 2 ? 25 : 1, saved("dealer_back").get(0).split(",").length);
		}
	}

	@Test
	public void tableauTakesAlternatingColoursOneLowerAndKingsWhenEmpty() {
		new AndroidCardHelper().init(RuntimeEnvironment.getApplication(), 61, true, null);
		CardStack stack = new KlondikeCardStack(0, 100, 61, 405, 16, 10, 700);
		assertTrue(stack.acceptCards(codes("KH")));
		assertFalse(stack.acceptCards(codes("QS")));
		for (int card : codes("2C,9C,8H,8S")) {
			stack.addCard(card);
		}
		stack.setCurrentCard(1);
		List<Integer> lifted = new ArrayList<>();
		// 8S on 8H is no run: touching 8H lifts nothing, touching 8S lifts it alone.
		assertEquals(0, stack.onTouch(5, 100 + 10 + 16 + 5, false, new Point(0, 0), lifted));
		assertEquals(4, stack.onTouch(5, 100 + 10 + 32 + 5, false, new Point(0, 0), lifted));
		assertEquals(list("8S"), lifted);
		// On 8H: a black 7 only.
		assertTrue(stack.acceptCards(codes("7S")));
		assertTrue(stack.acceptCards(codes("7C,6H")));
		assertFalse(stack.acceptCards(codes("7D")));
		assertFalse(stack.acceptCards(codes("9S")));
		assertFalse(stack.acceptCards(codes("6S")));
		// A touch on the closed 2C lifts the open run from 9C up.
		lifted.clear();
		assertEquals(4, stack.onTouch(5, 102, false, new Point(0, 0), lifted));
		assertEquals(list("9C,8H"), lifted);
	}

	@Test
	public void topStackBuildsOneSuitUpFromTheAce() {
		TopStack top = new TopStack(0, 0, 61, 81, 700, false);
		assertFalse(top.acceptCards(codes("2H")));
		assertTrue(top.acceptCards(codes("AH")));
		top.addCard(code("AH"));
		assertTrue(top.acceptCards(codes("2H")));
		assertFalse(top.acceptCards(codes("2D")));
		assertFalse(top.acceptCards(codes("3H")));
		assertFalse(top.acceptCards(codes("2H,3H")));
	}

	@Test
	public void dealerBackDealsThreeAndTurnsBackOverAsOftenAsAllowed() {
		DealerStack dealer = new DealerStack(0, 0, 97, 81, 12);
		// Vegas, deal three: 2 turns
		DealerBackStack back = new DealerBackStack(0, 0, 61, 81, dealer, 2, 3);
		for (int card : codes("AC,2C,3C,4C")) {
			back.addCard(card);
		}
		List<Integer> none = new ArrayList<>();
		for (int turn = 0; turn < 2; turn++) {
			assertEquals(2, back.onTouch(0, 0, true, new Point(0, 0), none));
			assertEquals(list("4C,3C,2C"), dealer.getCards());
			assertEquals(2, back.onTouch(0, 0, true, new Point(0, 0), none));
			assertEquals(3, back.onTouch(0, 0, true, new Point(0, 0), none));
			assertEquals(0, dealer.getCardsCount());
			assertEquals((1 - turn) + ",193,194,195,196", back.getCardsString(null, null));
		}
		back.onTouch(0, 0, true, new Point(0, 0), none);
		back.onTouch(0, 0, true, new Point(0, 0), none);
		assertEquals(0, back.onTouch(0, 0, true, new Point(0, 0), none));
		// The turns left are saved with the cards.
		DealerBackStack restored = new DealerBackStack(0, 0, 61, 81, dealer, 2, 3);
		restored.setCardsString("0");
		assertEquals(0, restored.onTouch(0, 0, true, new Point(0, 0), none));
	}

	private void start() {
		controller = Robolectric.buildActivity(SolitaireActivity.class).setup();
		activity = controller.get();
	}

	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private String label(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int column(int i) {
		return i * 68 + 34;
	}

	/** A point on card index of a tableau stack with closed cards under it. */
	private static int card(int closed, int index) {
		return 106 + closed * 10 + (index - closed) * 16 + 5;
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.findViewById(R.id.canvas).dispatchTouchEvent(event);
		event.recycle();
	}

	private void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(1000);
	}

	private void doubleTap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(50);
		tap(x, y);
	}

	private void drag(int x, int y, int toX, int toY) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, toX, toY);
		touch(MotionEvent.ACTION_UP, toX, toY);
		idle(1000);
	}

	/** Leaves the options screen, as onActivityResult sees it. */
	private void options() {
		activity.findViewById(R.id.button_menu).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(OptionsActivity.class.getName(), intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(intent, 0, null);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("net.garvavex.solitaire_preferences", 0);
	}

	private static void prefs(Object... pairs) {
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < pairs.length; i += 2) {
			String key = (String) pairs[i];
			if (pairs[i + 1] instanceof Boolean) {
				editor.putBoolean(key, (Boolean) pairs[i + 1]);
			} else if (pairs[i + 1] instanceof Integer) {
				editor.putInt(key, (Integer) pairs[i + 1]);
			} else {
				editor.putString(key, (String) pairs[i + 1]);
			}
		}
		editor.commit();
	}

	/** Saves a game to restore: stacks as "current,card...", by name; the others are empty but the dealer back, which holds the cards left. */
	private static void position(String... stacks) {
		Set<Integer> left = new HashSet<>();
		for (int card : CardHelper.AllCards) {
			left.add(card);
		}
		for (String key : STACKS) {
			prefs(key, "0");
		}
		for (int i = 0; i < stacks.length; i += 2) {
			String[] split = stacks[i + 1].split(",");
			StringBuilder s = new StringBuilder(split[0]);
			for (int j = 1; j < split.length; j++) {
				left.remove(code(split[j]));
				s.append(',').append(code(split[j]));
			}
			prefs(stacks[i], s.toString());
		}
		StringBuilder back = new StringBuilder("0");
		for (int card : CardHelper.AllCards) {
			if (left.contains(card)) {
				back.append(',').append(card);
			}
		}
		prefs("dealer_back", back.toString());
	}

	/** "0,AC,2C..." for the cards of a suit up to a value. */
	private static String suit(char suit, int up) {
		StringBuilder cards = new StringBuilder("0");
		for (int v = 0; v < up; v++) {
			cards.append(',').append(VALUES.charAt(v)).append(suit);
		}
		return cards.toString();
	}

	private static int code(String name) {
		return CardHelper.makeCard(CardHelper.CLUB + 16 * SUITS.indexOf(name.charAt(1)), VALUES.indexOf(name.charAt(0)) + 1);
	}

	private static int[] codes(String names) {
		return asList(names.split(",")).stream().mapToInt(SolitaireActivityTest::code).toArray();
	}

	private static List<Integer> list(String names) {
		return asList(names.split(",")).stream().map(SolitaireActivityTest::code).collect(Collectors.toList());
	}

	/** The position the screen saves when it stops, with card names; it then goes on. */
	private List<String> saved(String... keys) {
		controller.pause().stop();
		List<String> values = new ArrayList<>();
		for (String key : keys) {
			values.add(names(prefs().getString(key, "")));
		}
		controller.restart().resume();
		return values;
	}

	/** Tableau stacks as the game holds them now, without a stop. */
	private List<String> held(int... stacks) throws ReflectiveOperationException {
		Field game = SolitaireActivity.class.getDeclaredField("m_game");
		Field tableau = Klondike.class.getDeclaredField("m_cardStacks");
		game.setAccessible(true);
		tableau.setAccessible(true);
		List<String> values = new ArrayList<>();
		for (int i : stacks) {
			values.add(names(((CardStack[]) tableau.get(game.get(activity)))[i].getCardsString(null, null)));
		}
		return values;
	}

	/** A saved stack with card names. */
	private static String names(String stack) {
		String[] split = stack.split(",");
		StringBuilder s = new StringBuilder(split[0]);
		for (int i = 1; i < split.length; i++) {
			int card = Integer.parseInt(split[i]);
			s.append(',').append(VALUES.charAt(CardHelper.getCardValue(card) - 1)).append(SUITS.charAt(card / 16 - 12));
		}
		return s.toString();
	}
}
