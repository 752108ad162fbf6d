/*
 * Runs a Klondike solitaire game on Android. It reads shared preferences, builds a KlondikeGame
 * sized to the screen, loads scaled card images into a reused CardBack loader and redraws through
 * GameCanvas. applySettings is the central rebuild path, called from onCreate, after the options
 * screen returns, on configuration change and from the refresh button. The rebuild paths that keep
 * the deal drain ActionManager's queue and call game.save() first, so that newGame can pick the
 * game up again. A Handler posts TimerRunnable, and the static GameClock fields pauseStart and
 * pausedDuration are shared with pause and resume so that paused time is left out. D-pad keys are
 * routed to the game's FocusController, and in television mode a key press after a win opens a
 * dialog menu instead of the sliding menu.
 */
package net.garvavex.klondike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import app.action.ActionManager;

import app.cards.CardHost;
import app.cards.CardUtil;
import app.cards.GameClock;

import dialogs.MenuClickListener;
import dialogs.MenuDismissListener;
import dialogs.MenuKeyListener;

import app.focus.Direction;
import app.focus.FocusController;
import app.focus.FocusFinder;
import app.focus.FocusItem;
import app.focus.FocusStrategy;

import app.game.KlondikeGame;

import geometry.CardBounds;
import geometry.CardPoint;

import app.move.CardMoveBuilder;

import sprites.CardBack;
import sprites.CardImage;

import timer.TimerRunnable;

import net.garvavex.solitaire.GameCanvas;
import net.garvavex.solitaire.OptionsActivity;
import net.garvavex.solitaire.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as the CardHost that applySettings hands to the image loader as its callback, and as the
 * click and focus listener for the menu buttons and the canvas.
 */
public class KlondikeActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener, CardHost {
	/**
	 * Compared against GameClock.pauseStart to mean "not paused".
	 */
	public static final int ZERO = 0;
	/**
	 * Created in the constructor with no looper argument, so it posts to the looper of the thread
	 * that constructs the activity.
	 */
	public final Handler handler;
	/**
	 * Posted by applySettings and resumeGame, and removed by pauseGame, applySettings and the
	 * options button.
	 */
	public final TimerRunnable timerRunnable;
	/**
	 * Prepended with an underscore to every key read or written through the get/put pref helpers,
	 * so "vegas_score" is stored as "Klondike_vegas_score".
	 */
	public final String gamePrefix = "Klondike";
	/**
	 * adShown makes the win handling in refreshGameState run once per win, and menuOpened keeps
	 * the television win dialog from being opened again on later key presses.
	 */
	public boolean useTimer, dealThree, animateMoves, enableAutoMoves, adShown, saveScore, menuOpened, isTelevision;
	/**
	 * cardWidth and cardHeight are the unscaled size read from images/c2.png in onCreate. backType
	 * 1 shows the back button, and with backType 0 the back key undoes a move. scoringType 2 hides
	 * the score label.
	 */
	public int backType, scoringType, cardWidth, cardHeight;
	/**
	 * Display density, refreshed by every applySettings and used to convert dp values such as the
	 * status bar padding.
	 */
	public float density;
	public String timePrefix, scorePrefix, deckType;
	public View infoButton, refreshButton, menuButton, backButton;
	public ViewGroup statusBar, menuView;
	public GameCanvas gameCanvas;
	public TextView scoreLabel, timeLabel;
	public KlondikeGame game;
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	/**
	 * Kept across rebuilds so that applySettings reloads images only when the width or the deck
	 * changes.
	 */
	public CardBack cardImageLoader;
	/**
	 * Holds a single stream. The loader gets it only when sound is enabled, and it is released in
	 * onDestroy.
	 */
	public SoundPool soundPool;

	public KlondikeActivity() {
		handler = new Handler();
		timerRunnable = new TimerRunnable(this, handler);
	}

	/**
	 * Returns 0 when the prefixed key is absent.
	 */
	public final int getIntPref(String key) {
		return prefs.getInt(gamePrefix + "_" + key, ZERO);
	}

	/**
	 * Returns null when the prefixed key is absent.
	 */
	public final String getStringPref(String key) {
		return prefs.getString(gamePrefix + "_" + key, null);
	}

	/**
	 * Reads every setting, rebuilds the game for the current screen, reloads card images when
	 * needed, resets the clock and restarts the timer. The restore flag asks newGame to continue
	 * the saved game, and it can be overridden to false here.
	 */
	public final void applySettings(boolean restore) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		useTimer = prefs.getBoolean("use_timer", true);
		enableAutoMoves = prefs.getBoolean("enable_auto_moves", true);
		animateMoves = prefs.getBoolean("animate_moves", true);
		// Scoring and back type are stored as strings and parsed, so a non-numeric stored value
		// throws NumberFormatException.
		scoringType = Integer.parseInt(prefs.getString("scoring_type", "0"));
		backType = Integer.parseInt(prefs.getString("back_type", "1"));
		dealThree = prefs.getBoolean("deal_three", false);
		deckType = prefs.getString("deck_type", "back_beach");
		boolean leftHand = prefs.getBoolean("left", false);
		boolean useSound = prefs.getBoolean("use_sound", true);
		boolean scale = prefs.getBoolean("scale", true);
		boolean newSaveScore = prefs.getBoolean("save_score", false);
		boolean fullScreen = prefs.getBoolean("full_screen", true);
		// Toggling score saving in Vegas scoring forces a fresh deal, which starts under the new way
		// of keeping the score.
		if (game != null && saveScore != newSaveScore && scoringType == 1) {
			restore = false;
		}
		// When score saving is off under Vegas scoring, the carried-over Vegas total is reset to
		// 0. prefsEditor is assigned only for this write because putIntPref writes through that
		// field and does not commit.
		saveScore = newSaveScore;
		if (!saveScore && scoringType == 1) {
			prefsEditor = prefs.edit();
			putIntPref("vegas_score", 0);
			prefsEditor.commit();
			prefsEditor = null;
		}
		if (useTimer) {
			timeLabel.setVisibility(View.VISIBLE);
		} else {
			timeLabel.setVisibility(View.GONE);
		}
		// Only scoring type 2 hides the score label. Values 0 and 1 show it, and any other value
		// leaves the visibility as it was.
		switch (scoringType) {
			case 2:
				scoreLabel.setVisibility(View.GONE);
				break;

			case 0:
			case 1:
				scoreLabel.setVisibility(View.VISIBLE);
				break;
		}
		// Removing the runnable before it is posted again at the end keeps a rebuild from leaving
		// two timer chains running.
		handler.removeCallbacks(timerRunnable);
		// Reserves 32 dp in full screen and 52 dp otherwise. For example, 800 px at density 2 in
		// full screen leaves 800 - 64 = 736 px.
		int height = metrics.heightPixels - (int) ((fullScreen ? 32 : 52) * metrics.density);
		// A width-to-height ratio of at most 1.6 selects the scrollOptimized layout; for example,
		// 1280x800 gives exactly 1.6 and qualifies, while 1920x1136 gives about 1.69 and does not.
		boolean scrollOptimized = ((float) metrics.widthPixels / height) <= 1.6f;
		// The game gets the unscaled card size and the inverse of the "scale" preference.
		// Deal-three maps to 3 cards per draw and otherwise to 1.
		game = new KlondikeGame(this, cardWidth, cardHeight, metrics.widthPixels, height, !scale, useTimer,
				scoringType, dealThree ? 3 : 1, scrollOptimized, leftHand, enableAutoMoves, animateMoves);
		game.saveScore = newSaveScore;
		// On phones and tablets a rebuild always slides the menu away, unless the game is already
		// won, since slideMenu ignores a hide in that case.
		if (!isTelevision) {
			slideMenu(true);
		}
		infoButton.setVisibility(isMenuShown() ? View.GONE : View.VISIBLE);
		Window window = getWindow();
		// The opposite flag is cleared before the new one is added, so the two full-screen flags
		// are never set together.
		if (fullScreen) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		backButton.setVisibility(backType == 1 ? View.VISIBLE : View.GONE);
		CardBack loader = cardImageLoader;
		// For example, a scaleX of 1.5 with a 73 px card gives a requested width of 109 px,
		// truncated.
		int scaledWidth = (int) (game.scaleX * cardWidth);
		loader.soundPool = useSound ? soundPool : null;
		loader.callback = this;
		// reload the card images only when the size or deck changed
		if (loader.requestedWidth != scaledWidth || !loader.loaded || loader.deckType != deckType) {
			loader.deckType = deckType;
			loader.loaded = true;
			loader.requestedWidth = scaledWidth;
			// The map is emptied so that only images loaded at the new width remain. Each
			// loadImage call below stores one asset under the key given as its first argument.
			SparseArray images = loader.images;
			images.clear();
			loader.loadImage(194, this, "images/c2.png", scaledWidth);
			loader.loadImage(195, this, "images/c3.png", scaledWidth);
			loader.loadImage(196, this, "images/c4.png", scaledWidth);
			loader.loadImage(197, this, "images/c5.png", scaledWidth);
			loader.loadImage(198, this, "images/c6.png", scaledWidth);
			loader.loadImage(199, this, "images/c7.png", scaledWidth);
			loader.loadImage(200, this, "images/c8.png", scaledWidth);
			loader.loadImage(201, this, "images/c9.png", scaledWidth);
			loader.loadImage(202, this, "images/ct.png", scaledWidth);
			loader.loadImage(193, this, "images/ca.png", scaledWidth);
			loader.loadImage(203, this, "images/cj.png", scaledWidth);
			loader.loadImage(205, this, "images/ck.png", scaledWidth);
			loader.loadImage(204, this, "images/cq.png", scaledWidth);
			loader.loadImage(210, this, "images/d2.png", scaledWidth);
			loader.loadImage(211, this, "images/d3.png", scaledWidth);
			loader.loadImage(212, this, "images/d4.png", scaledWidth);
			loader.loadImage(213, this, "images/d5.png", scaledWidth);
			loader.loadImage(214, this, "images/d6.png", scaledWidth);
			loader.loadImage(215, this, "images/d7.png", scaledWidth);
			loader.loadImage(216, this, "images/d8.png", scaledWidth);
			loader.loadImage(217, this, "images/d9.png", scaledWidth);
			loader.loadImage(218, this, "images/dt.png", scaledWidth);
			loader.loadImage(209, this, "images/da.png", scaledWidth);
			loader.loadImage(219, this, "images/dj.png", scaledWidth);
			loader.loadImage(221, this, "images/dk.png", scaledWidth);
			loader.loadImage(220, this, "images/dq.png", scaledWidth);
			loader.loadImage(226, this, "images/h2.png", scaledWidth);
			loader.loadImage(227, this, "images/h3.png", scaledWidth);
			loader.loadImage(228, this, "images/h4.png", scaledWidth);
			loader.loadImage(229, this, "images/h5.png", scaledWidth);
			loader.loadImage(230, this, "images/h6.png", scaledWidth);
			loader.loadImage(231, this, "images/h7.png", scaledWidth);
			loader.loadImage(232, this, "images/h8.png", scaledWidth);
			loader.loadImage(233, this, "images/h9.png", scaledWidth);
			loader.loadImage(234, this, "images/ht.png", scaledWidth);
			loader.loadImage(225, this, "images/ha.png", scaledWidth);
			loader.loadImage(235, this, "images/hj.png", scaledWidth);
			loader.loadImage(237, this, "images/hk.png", scaledWidth);
			loader.loadImage(236, this, "images/hq.png", scaledWidth);
			loader.loadImage(242, this, "images/s2.png", scaledWidth);
			loader.loadImage(243, this, "images/s3.png", scaledWidth);
			loader.loadImage(244, this, "images/s4.png", scaledWidth);
			loader.loadImage(245, this, "images/s5.png", scaledWidth);
			loader.loadImage(246, this, "images/s6.png", scaledWidth);
			loader.loadImage(247, this, "images/s7.png", scaledWidth);
			loader.loadImage(248, this, "images/s8.png", scaledWidth);
			loader.loadImage(249, this, "images/s9.png", scaledWidth);
			loader.loadImage(250, this, "images/st.png", scaledWidth);
			loader.loadImage(241, this, "images/sa.png", scaledWidth);
			loader.loadImage(251, this, "images/sj.png", scaledWidth);
			loader.loadImage(253, this, "images/sk.png", scaledWidth);
			loader.loadImage(252, this, "images/sq.png", scaledWidth);
			loader.loadImage(257, this, "images/stack.png", scaledWidth);
			loader.loadImage(258, this, "images/flip.png", scaledWidth);
			loader.loadImage(260, this, "images/noflip.png", scaledWidth);
			// The card back image comes from the deck_type preference, which defaults to
			// back_beach.
			loader.loadImage(513, this, "images/" + deckType + ".png", scaledWidth);
			loader.loadImage(8449, this, "images/highlight.png", scaledWidth);
			// The card size the loader reports is measured from the bitmap stored under key 194
			// (c2.png). Widths above 160 are replaced by a fixed 160 by 345.
			Bitmap firstCard = ((CardImage) images.get(194)).image;
			loader.cardHeight = firstCard.getHeight();
			if ((loader.cardWidth = firstCard.getWidth()) > 160) {
				loader.cardWidth = 160;
				loader.cardHeight = 345;
			}
			Log.d("Solitaires", "Using card width " + loader.cardWidth + ", height " + loader.cardHeight);
		}
		// Clearing both pause fields means the new or restored game starts its elapsed time
		// without carrying pause time from before.
		GameClock.pauseStart = 0L;
		GameClock.pausedDuration = 0L;
		GameClock.updateTime();
		// Continues the session only when restore was requested and the previous game was
		// unfinished; otherwise a fresh deal is made.
		game.newGame(!game.won && restore);
		handler.post(timerRunnable);
		gameCanvas.setGame(game);
		gameCanvas.setClearCanvas(true);
		gameCanvas.redraw();
	}

	/**
	 * Television mode counts the menu as always shown, since there it never slides away.
	 */
	public final boolean isMenuShown() {
		if (isTelevision) {
			return true;
		}
		return menuView.getVisibility() == View.VISIBLE;
	}

	/**
	 * In television mode, after a win, the first key opens the game menu dialog and every key goes
	 * to the default handling. Keys also go there while the canvas lacks focus. Otherwise select
	 * and the four directions are mapped to 0..4 and steered through the FocusController. A
	 * consumed key jumps to the label's end to animate, redraw and return true.
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		if (isTelevision) {
			if (game.won) {
				if (!menuOpened) {
					menuOpened = true;
					MenuClickListener clickListener = new MenuClickListener(this);
					MenuDismissListener dismissListener = new MenuDismissListener(this);
					MenuKeyListener keyListener = new MenuKeyListener();
					android.app.AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(this,
							android.R.style.Theme_DeviceDefault_Dialog)).create();
					alert.setTitle(getResources().getString(R.string.game_menu_title));
					alert.setOnDismissListener(dismissListener);
					alert.setOnKeyListener(keyListener);
					alert.setButton(getResources().getString(R.string.game_menu_preferences), clickListener);
					alert.setButton2(getResources().getString(R.string.game_menu_start_over), clickListener);
					if (!game.won) {
						alert.setButton3(getResources().getString(R.string.game_menu_undo_last_move),
								clickListener);
					}
					alert.setIcon(R.mipmap.icon);
					alert.show();
				}
				return super.dispatchKeyEvent(event);
			} else if (!gameCanvas.isFocused()) {
				return super.dispatchKeyEvent(event);
			}
		}
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			int dirIndex = -1;
			switch (keyCode) {
				case KeyEvent.KEYCODE_SPACE:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					dirIndex = 0;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					dirIndex = 1;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					dirIndex = 2;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					dirIndex = 3;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					dirIndex = 4;
					break;
			}
			if (dirIndex != -1) {
				navigation:
				{
					// When processQueue returns true the focus logic is skipped, and the key only
					// triggers the animation step and the redraw.
					if (!ActionManager.getInstance().processQueue()) {
						FocusController controller = game.getFocusController();
						if (controller.focused != null) {
							if (controller.enabled) {
								// track repeated presses of the same direction
								long currentTimeMillis = System.currentTimeMillis();
								// A second press of the same direction within 300 ms clears the
								// tracking. For example, LEFT at 1000 ms and LEFT at 1250 ms (250
								// ms apart) reset lastDirection to -1, so a third LEFT is recorded
								// as a new first press.
								if (controller.lastDirection == dirIndex
										&& currentTimeMillis - controller.lastKeyTime <= 300L) {
									controller.lastKeyTime = 0L;
									controller.lastDirection = -1;
								} else {
									controller.lastDirection = dirIndex;
									controller.lastKeyTime = currentTimeMillis;
								}
								FocusFinder finder = controller.finder;
								FocusItem item = controller.focused;
								FocusStrategy strategy = item.strategy;
								// For left and right the strategy is notified but cannot consume
								// the key, so the nearest item is always searched. For select, up
								// and down the strategy may consume the key first.
								switch (dirIndex) {
									case 0:
										if (strategy != null && strategy.handleEnter(controller, item)) {
											break navigation;
										}
										break;
									case 1:
										if (strategy != null) {
											strategy.handleLeft();
										}
										if (finder != null) {
											FocusItem next = finder.findNearest(controller.focused, Direction.LEFT);
											if (next != null) {
												controller.setFocus(next, false);
												break navigation;
											}
										}
										break;
									case 2:
										if (strategy != null) {
											strategy.handleRight();
										}
										if (finder != null) {
											FocusItem next = finder.findNearest(controller.focused, Direction.RIGHT);
											if (next != null) {
												controller.setFocus(next, false);
												break navigation;
											}
										}
										break;
									case 3:
										if (strategy != null && strategy.handleUp(item)) {
											break navigation;
										}
										if (finder != null) {
											FocusItem next = finder.findNearest(controller.focused, Direction.UP);
											if (next != null) {
												controller.setFocus(next, false);
												break navigation;
											}
										}
										break;
									case 4:
										if (strategy != null && strategy.handleDown(item)) {
											break navigation;
										}
										if (finder != null) {
											FocusItem next = finder.findNearest(controller.focused, Direction.DOWN);
											if (next != null) {
												controller.setFocus(next, false);
												break navigation;
											}
										}
										break;
								}
							}
							// Reached only when the switch consumed nothing or the controller is
							// disabled. DOWN then measures the carried stack: for example, 3 cards
							// with stepSize 20 and a card height of 97 give a height of 60 + 97 =
							// 157.
							if (dirIndex == 4) {
								CardMoveBuilder moveBuilder = game.lastSelection;
								CardBounds bounds;
								if (moveBuilder == null) {
									bounds = CardBounds.EMPTY;
								} else {
									CardPoint position = moveBuilder.touchPos;
									CardPoint offset = moveBuilder.grabOffset;
									int top = position.y - offset.y;
									int left = position.x - offset.x;
									CardBack loader = CardUtil.cardBack;
									int stackHeight = moveBuilder.stepSize * moveBuilder.cards.length + loader.cardHeight;
									bounds = new CardBounds(left, top, loader.cardWidth, stackHeight);
								}
								// without a moved stack the key is passed on
								if (bounds.height == 0) {
									return super.dispatchKeyEvent(event);
								}
							}
							// Unconsumed keys with a focused item are swallowed without an
							// animation step or a redraw.
							return true;
						}
						// With nothing focused, the first key enables the controller and later
						// keys refocus. Both then fall through to the redraw.
						if (!controller.enabled) {
							controller.setEnabled(true);
						} else {
							controller.refocus();
						}
					}
				}
				game.playAnimation();
				gameCanvas.redraw();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Calls super.onPause itself because onPause is overridden to delegate here. pauseStart is set
	 * only when not already paused, so nested pauses keep the earliest start.
	 */
	public final void pauseGame() {
		super.onPause();
		if (GameClock.pauseStart == ZERO) {
			GameClock.pauseStart = System.currentTimeMillis();
		}
		handler.removeCallbacks(timerRunnable);
	}

	/**
	 * Calls super.onResume itself for the same reason, then folds the pause span into
	 * pausedDuration before the timer is posted again.
	 */
	public final void resumeGame() {
		super.onResume();
		if (GameClock.pauseStart != ZERO) {
			// Accumulates every pause span. For example, pausedDuration 5000 with a pause from 10000
			// to 13000 gives 8000.
			GameClock.pausedDuration = System.currentTimeMillis() - GameClock.pauseStart + GameClock.pausedDuration;
			GameClock.pauseStart = 0L;
		}
		GameClock.updateTime();
		handler.post(timerRunnable);
	}

	/**
	 * Needs prefsEditor to be non-null, and the caller must commit.
	 */
	public final void putIntPref(String key, int value) {
		prefsEditor.putInt(gamePrefix + "_" + key, value);
	}

	public final void putStringPref(String key, String value) {
		prefsEditor.putString(gamePrefix + "_" + key, value);
	}

	/**
	 * A no-op in television mode. A hide request is ignored once the game is won, so the win menu
	 * stays up. After hiding, the padding and info button are refreshed 250 ms later.
	 */
	public final void slideMenu(boolean hide) {
		if (isTelevision) {
			return;
		}
		if (game.won && hide) {
			return;
		}
		Animation anim = AnimationUtils.loadAnimation(this,
				hide ? R.anim.slide_out_bottom : R.anim.slide_in_bottom);
		menuView.startAnimation(anim);
		menuView.setVisibility(hide ? View.GONE : View.VISIBLE);
		if (hide) {
			menuView.postDelayed(() -> updateStatusPadding(), 250L);
		} else {
			updateStatusPadding();
		}
	}

	/**
	 * Leaves the game alone when it is null, but the canvas is redrawn in every case.
	 */
	public final void undoLastMove() {
		if (game != null) {
			// Any D-pad selection is cancelled and queued actions are drained before the position
			// saved before the last move replaces the cards.
			game.cancelFocus(false);
			ActionManager.getInstance().processQueue();
			game.newGame(true);
		}
		gameCanvas.redraw();
	}

	/**
	 * Handles the first refresh after a win once, guarded by adShown. It sets the ad_ready
	 * preference, freezes the clock by starting a pause, keeps the canvas uncleared and shows the
	 * menu. When the game is not won, adShown is reset so that the next win is handled again.
	 */
	public final void refreshGameState() {
		GameClock.updateTime();
		if (game == null) {
			return;
		}
		if (game.won && !adShown) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("ad_ready", true);
			editor.commit();
			if (GameClock.pauseStart == ZERO) {
				GameClock.pauseStart = System.currentTimeMillis();
			}
			gameCanvas.setClearCanvas(false);
			menuView.setVisibility(View.VISIBLE);
			updateStatusPadding();
			updateScoreText();
			adShown = true;
		} else if (!game.won) {
			adShown = false;
			gameCanvas.setClearCanvas(true);
			updateScoreText();
		}
		// The canvas is redrawn only when playAnimation reports a step.
		if (game.playAnimation()) {
			gameCanvas.redraw();
		}
	}

	public final void updateStatusPadding() {
		statusBar.setPadding(0, 0, 0, (int) (5 * density));
		infoButton.setVisibility(menuView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * Elapsed milliseconds are divided down to whole seconds, so 65400 shows as 65. A score of
	 * -100000, or game mode 2, shows the score prefix followed by "-".
	 */
	public final void updateScoreText() {
		timeLabel.setText(timePrefix + game.getElapsedTime() / 1000);
		String scoreStr;
		int score = game.score;
		if (score != -100000 && game.gameMode != 2) {
			// Negative scores are drawn in dark red. In mode 1 the sign moves in front of the
			// dollar sign, so -52 reads "-$52". In other modes the score stays negative with no
			// symbol, so it reads "-52".
			if (score < 0) {
				scoreLabel.setTextColor(Color.rgb(128, 0, 0));
				if (game.gameMode == 1) {
					score = -score;
					scoreStr = "-$";
				} else {
					scoreStr = "";
				}
			} else {
				scoreLabel.setTextColor(Color.BLACK);
				if (game.gameMode == 1) {
					scoreStr = "$";
				} else {
					scoreStr = "";
				}
			}
			scoreStr = scorePrefix + scoreStr + score;
		} else {
			scoreStr = scorePrefix + "-";
		}
		scoreLabel.setText(scoreStr);
	}

	/**
	 * The current game is kept only if the timer, scoring and deal-count settings are unchanged
	 * and the game is not won. Only in that case is it saved before the rebuild, while other
	 * setting changes start a fresh deal.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(gamePrefix, "Options exited, result: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		boolean restore = useTimer == prefs.getBoolean("use_timer", true)
				&& scoringType == Integer.parseInt(prefs.getString("scoring_type", "0"))
				&& dealThree == prefs.getBoolean("deal_three", false) && !game.won;
		if (restore) {
			game.save();
		}
		applySettings(restore);
	}

	/**
	 * Defers to the default back handling in television mode or when the menu is hidden. Otherwise
	 * it hides the menu, unless the game is won, in which case nothing happens.
	 */
	@Override
	public final void onBackPressed() {
		if (isTelevision || !isMenuShown()) {
			super.onBackPressed();
			return;
		}
		if (!game.won) {
			slideMenu(true);
		}
	}

	/**
	 * The options button stops the timer until onActivityResult rebuilds the game. Refresh saves
	 * and then deals fresh. Back undoes unless the game is won, and info reveals the menu. Every
	 * button except info then asks for the menu to hide after the redraw.
	 */
	@Override
	public void onClick(View v) {
		boolean hideMenu = false;
		switch (v.getId()) {
			case R.id.button_menu:
				startActivityForResult(new Intent(getBaseContext(), OptionsActivity.class), 0);
				handler.removeCallbacks(timerRunnable);
				hideMenu = true;
				break;
			case R.id.button_refresh:
				// Moves still sliding land first, so that the save holds them and their score.
				ActionManager.getInstance().processQueue();
				game.save();
				applySettings(false);
				hideMenu = true;
				break;
			case R.id.button_back:
				if (!game.won) {
					undoLastMove();
				}
				hideMenu = true;
				break;
			case R.id.button_info:
				if (!isMenuShown()) {
					slideMenu(false);
				}
				break;
		}
		gameCanvas.redraw();
		if (hideMenu) {
			slideMenu(true);
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		// An unfinished game is updated before the game is rebuilt for the new screen metrics and
		// continued. Moves still sliding land first, so that the save holds their cards.
		ActionManager.getInstance().processQueue();
		if (!game.won) {
			game.save();
		}
		super.onConfigurationChanged(newConfig);
		// game.won is read from the pre-rebuild game, so a finished game is replaced by a new
		// deal.
		applySettings(!game.won);
	}

	/**
	 * The order matters: prefs, the loader, the card size and every view must exist before
	 * applySettings runs, because it reads and changes all of them.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGB_565);
		prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		cardImageLoader = new CardBack();
		try {
			String versionRel = Build.VERSION.RELEASE;
			// Releases starting with "1." or "2." are never treated as television, and any
			// exception during detection falls back to false.
			isTelevision = !(versionRel.startsWith("2.") || versionRel.startsWith("1."))
					&& ((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
		} catch (Exception ex) {
			ex.printStackTrace();
			isTelevision = false;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding with inJustDecodeBounds reads only the image dimensions without building a
			// bitmap. When the asset cannot be opened, 73 by 97 is used instead.
			options.inJustDecodeBounds = true;
			InputStream stream = getResources().getAssets().open("images/c2.png");
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			cardWidth = options.outWidth;
			cardHeight = options.outHeight;
		} catch (IOException ex) {
			cardWidth = 73;
			cardHeight = 97;
			ex.printStackTrace();
		}
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		soundPool.load(this, R.raw.tock, 0);
		setContentView(R.layout.main);
		gameCanvas = findViewById(R.id.canvas);
		menuView = findViewById(R.id.menu);
		timeLabel = findViewById(R.id.label_time);
		scoreLabel = findViewById(R.id.label_score);
		statusBar = findViewById(R.id.status_bar);
		menuButton = findViewById(R.id.button_menu);
		refreshButton = findViewById(R.id.button_refresh);
		infoButton = findViewById(R.id.button_info);
		backButton = findViewById(R.id.button_back);
		menuButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		scorePrefix = getResources().getString(R.string.score) + " ";
		timePrefix = getResources().getString(R.string.time) + " ";
		// The save_session preference, true by default, decides whether the previous game is
		// continued at startup.
		applySettings(prefs.getBoolean("save_session", true));
		// In television mode the menu stays visible, and canvas focus changes turn D-pad focus
		// handling on and off through onFocusChange.
		if (isTelevision) {
			infoButton.setVisibility(View.GONE);
			menuView.setVisibility(View.VISIBLE);
			gameCanvas.setOnFocusChangeListener(this);
			gameCanvas.requestFocus();
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back hides the menu first. With backType 0 it undoes the last move instead of leaving,
			// and a finished game is left as is in both cases.
			if (!isTelevision && isMenuShown()) {
				if (!game.won) {
					slideMenu(true);
				}
				// Returning false here also keeps the key from reaching the default handler.
				return false;
			} else if (backType == 0) {
				if (!game.won) {
					undoLastMove();
				}
				return false;
			}
		}
		Log.d(gamePrefix, "Key down: " + keyCode);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onPause() {
		pauseGame();
	}

	@Override
	public final void onResume() {
		resumeGame();
	}

	/**
	 * Only focus changes of the canvas are acted on.
	 */
	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		if (v == gameCanvas) {
			game.getFocusController().setEnabled(hasFocus);
		}
	}

	/**
	 * Queued moves are finished before saving, so that the stored game includes them when the
	 * activity is created again.
	 */
	@Override
	public final void onStop() {
		super.onStop();
		ActionManager.getInstance().processQueue();
		game.save();
	}

	/**
	 * The sound pool is released here, after which the loader must not play through it.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		soundPool.release();
	}
}
