/*
 * Hosts a Klondike solitaire game. It builds the view hierarchy, reads settings from a private
 * preferences file, creates the game object and hands it to a canvas, then drives it with two
 * self-reposting timers on that canvas: a 500 ms status refresher and a 5 ms animation stepper.
 * Each timer checks that it is still the object stored in its field, so replacing or nulling the
 * field ends the old loop. init rebuilds the game whenever settings, orientation or a new deal
 * call for it, and chooses whether to restore saved state. The activity also acts as the game's
 * Preferences store, with writes batched between edit and commit.
 */
package net.garvavex.solitaire;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import net.garvavex.solitaire.game.BaseGame;
import net.garvavex.solitaire.game.GameTime;
import net.garvavex.solitaire.game.Preferences;
import net.garvavex.solitaire.klondike.Klondike;

public class SolitaireActivity extends Activity implements Preferences, View.OnClickListener
{
	public static final String TAG = "Solitaire";

	private GameCanvas m_canvas;
	private TextView m_time;
	private TextView m_score;
	private String m_scoreText;
	private String m_timeText;
	private ViewGroup m_menu;
	
	private float m_density;
	private boolean m_portrait;
	private boolean m_noHideMenu;
	private boolean m_useTimer;
	private boolean m_saveScore;
	private boolean m_dealThree;
	private boolean m_animateMoves;
	private boolean m_enableAutoMoves;
	
	private int m_backType;
	private int m_scoreType; // 0 - standard, 1 - vegas, 2 - none
	private int m_cardWidth;
	private int m_cardHeight;
	
	private MediaPlayer m_soundPlayer;
	
	private BaseGame m_game;

	/**
	 * Only non-null between edit() and commit(), so putString and putInt must be called inside
	 * that window.
	 */
	private SharedPreferences.Editor m_editor;
	private SharedPreferences m_preferences;
	private AndroidCardHelper m_cardHelper;
	
	private View m_rotateButton, m_backButton;
	private UpdateRunnable m_updateRunnable;
	private AnimationRunnable m_animationRunnable;
	private ViewGroup m_statusBar;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.main);
       
        m_canvas = findViewById(R.id.canvas);
        m_menu = findViewById(R.id.menu);
        m_time = findViewById(R.id.label_time);
        m_score = findViewById(R.id.label_score);
        m_statusBar = findViewById(R.id.status_bar);
        
        findViewById(R.id.button_menu).setOnClickListener(this);
        findViewById(R.id.button_refresh).setOnClickListener(this);
        
        m_rotateButton = findViewById(R.id.button_rotate);
        m_backButton = findViewById(R.id.button_back);
        m_rotateButton.setOnClickListener(this);
        m_backButton.setOnClickListener(this);

        // This is the same file name Android uses for an app's default shared preferences.
        m_preferences = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
        m_scoreText = getResources().getString(R.string.score) + " ";
        m_timeText = getResources().getString(R.string.time) + " ";

        m_cardHelper = new AndroidCardHelper();
        // On these devices the menu bar stays visible; init, onClick and menuVisibility all check
        // this flag before hiding it.
        m_noHideMenu = Build.MODEL.contains("NOOK") || 
        		System.getProperty("os.name").equals("qnx") ||
        		Build.MODEL.contains("BlackBerry");
        
        // inJustDecodeBounds makes the decoder read only the image size without allocating pixels;
        // if the asset cannot be opened, the size falls back to 73 by 97.
        try {
        	// get card width/height from one of default decks
        	BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
        	InputStream stream = getResources().getAssets().open("images/c2.png");
        	BitmapFactory.decodeStream(stream, null, opts);
        	stream.close();
			m_cardWidth = opts.outWidth;
        	m_cardHeight = opts.outHeight;
		} catch (IOException e) {
			m_cardWidth = 73;
			m_cardHeight = 97;
			e.printStackTrace();
		}
          
        // load the keypress sound
        m_soundPlayer = new MediaPlayer();
        
        // Any failure here is only logged; the player is still handed on by init when sound is
        // enabled.
        try {
        	m_soundPlayer.setDataSource("/system/media/audio/ui/KeypressStandard.ogg");
        	m_soundPlayer.setLooping(false);
        	m_soundPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}

        // init hands the sound player to the card helper, so it comes after the player is made.
        init(m_preferences.getBoolean("save_session", true));
    }
    
    /**
     * Runs update() every m_delay ms for as long as it is the instance held in m_updateRunnable.
     */
    private class UpdateRunnable implements Runnable {
    	private final int m_delay;
    	
    	public boolean isValid() {
    		return m_updateRunnable == this;
    	}
    	
    	public UpdateRunnable(int delay) {
    		m_delay = delay;
    	}

		@Override
		public void run() {
			if (isValid()) {
				update();
				// Checked again because update() nulls the field when the game finishes, which
				// ends the loop instead of reposting.
				if (isValid()) {
					m_canvas.postDelayed(this, m_delay);
				}
			}
		}    	
    }
    
    /**
     * Steps the game animation every m_delay ms for as long as it is the instance held in
     * m_animationRunnable.
     */
    private class AnimationRunnable implements Runnable {
    	private final int m_delay;
    	
    	public boolean isValid() {
    		return m_animationRunnable == this;
    	}
    	
    	public AnimationRunnable(int delay) {
    		m_delay = delay;
    	}

		@Override
		public void run() {
			if (isValid()) {
				updateAnimation();
				// updateAnimation() nulls the field once the animation is over, so this second
				// check stops the loop.
				if (isValid()) {
					m_canvas.postDelayed(this, m_delay);
				}
			}
		}    	
    }
    
    /**
     * Advances the shared clock, refreshes the time and score labels, and either stops the timer
     * loop on a finished game or makes sure exactly one loop is running.
     */
    private void update() {
		GameTime.updateNow();
    	
    	if (m_game != null) {
    	
    		// check to see if player finished the game
    		m_game.checkFinished();
    		
    		// update time
    		m_time.setText(m_timeText + m_game.getTime()/1000);

    		// update score (INVALID_SCORE - undefined score, NO_SCORE_MODE - no scoring)
    		int score = m_game.getScore();
    		// The dash case leaves the text colour as it was before.
    		if (score == Klondike.INVALID_SCORE || 
    				m_game.getScoreMode() == Klondike.NO_SCORE_MODE) {
    			m_score.setText(m_scoreText + "-");
    		} else if (score < 0) {
    			// Negative scores are shown in dark red; in Vegas mode -52 becomes "-$52",
    			// otherwise it shows as "-52".
    			m_score.setTextColor(0xff800000);
    			if (m_game.getScoreMode() == Klondike.VEGAS_SCORE_MODE) {
    				m_score.setText(m_scoreText + "-$" + (-score));
    			} else {
    				m_score.setText(m_scoreText + score);
    			}
    		} else {
    			m_score.setTextColor(0xff000000);
    			if (m_game.getScoreMode() == Klondike.VEGAS_SCORE_MODE) {
    				m_score.setText(m_scoreText + "$" + score);
    			} else {
    				m_score.setText(m_scoreText + score);
    			}
    		}
    		
    		// On a finished game the clock pauses, the menu is shown and the timer field is nulled
    		// so no loop reposts; the return skips restarting it below, and one more animation
    		// step is still run.
    		if (m_game.isFinished()) {
    			GameTime.pause();
    			m_canvas.setClearCanvas(false);
    			m_menu.setVisibility(View.VISIBLE);
    			updateStatusVisibility();
    			m_updateRunnable = null;
    			updateAnimation();
    			return;
    		} else if (m_game.isPlayingAnimation()) {
    			updateAnimation();
    		}
    	}
    	
		// When called from a running UpdateRunnable the field is that runnable and valid, so no
		// duplicate loop is started; calls from init start a fresh 500 ms loop.
		if (m_updateRunnable == null || !m_updateRunnable.isValid()) {
        	m_updateRunnable = new UpdateRunnable(500);
    		m_canvas.postDelayed(m_updateRunnable, 500);
		}
    }

    /**
     * While playAnimation() reports more frames, each step redraws and ensures a 5 ms loop exists;
     * once it returns false, canvas clearing is restored and the loop is dropped.
     */
    private void updateAnimation() {
    	if (m_game.isPlayingAnimation()) {
    		if (m_game.playAnimation()) {
    			m_canvas.doInvalidate();
    			m_canvas.draw(null);
    			
    			if (m_animationRunnable == null || !m_animationRunnable.isValid()) {
    	        	m_animationRunnable = new AnimationRunnable(5);
    	    		m_canvas.postDelayed(m_animationRunnable, 5);
    			}
    		} else {
    			m_canvas.setClearCanvas(true);
    			m_animationRunnable = null;
    		}
    	}
    }

    /**
     * Reads every setting and builds a new game; load asks the game to restore its saved state
     * rather than deal fresh.
     */
    private void init(boolean load) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        m_density = dm.density;
		m_portrait = dm.heightPixels > dm.widthPixels;
        m_useTimer = m_preferences.getBoolean("use_timer", true);
        m_enableAutoMoves = m_preferences.getBoolean("enable_auto_moves", false);
        m_animateMoves = m_preferences.getBoolean("animate_moves", true);
        m_scoreType = Integer.parseInt(m_preferences.getString("scoring_type", 
        		"0"));
        m_backType = Integer.parseInt(m_preferences.getString("back_type", 
        		"0"));
        m_dealThree = m_preferences.getBoolean("deal_three", false);
        boolean leftHand = m_preferences.getBoolean("left", false);
        boolean useSound = m_preferences.getBoolean("use_sound", true);
        boolean scale = m_preferences.getBoolean("scale", true);
        boolean hd = true;
        boolean autoRotate = m_preferences.getBoolean("auto_rotate", true);
        boolean saveScore = m_preferences.getBoolean("save_score", false);
        boolean fullScreen = m_preferences.getBoolean("full_screen", false);
        
        // vegas score saving changed - don't load
        if (m_game != null && m_saveScore != saveScore && m_scoreType == Klondike.VEGAS_SCORE_MODE) {
        	load = false;
        }
        m_saveScore = saveScore;
        // With Vegas scoring but no score saving, the stored running Vegas total is reset to 0.
        if (!m_saveScore && m_scoreType == Klondike.VEGAS_SCORE_MODE) {
        	edit();
        	putInt("vegas_score", 0);
        	commit();
        }
        if (m_useTimer) {
        	m_time.setVisibility(View.VISIBLE);
        } else {
        	m_time.setVisibility(View.GONE);
        }
        switch (m_scoreType) {
        case Klondike.NORMAL_SCORE_MODE:
        case Klondike.VEGAS_SCORE_MODE:
        	m_score.setVisibility(View.VISIBLE);
        	break;
        case Klondike.NO_SCORE_MODE:
        	m_score.setVisibility(View.GONE);
        	break;
        }
        
    	// Nulling both fields makes any runnables still posted on the canvas invalid, so they
    	// exit; update() below then starts a new loop.
    	m_updateRunnable = null;
    	m_animationRunnable = null;

        // Space for the bars is taken off the height in dp, for example 800 px at density 1.5
        // without full screen gives 800 - 78 = 722.
        int height = dm.heightPixels - (int)((fullScreen ? 32 : 52) * dm.density);
        int width = dm.widthPixels;
        
        // For example 480 by 722 gives 0.66 and is scroll-optimized, while 1280 wide and 752 high
        // gives about 1.70 and is not.
        boolean scrollOptimized = ((float)dm.widthPixels / height <= 1.6f);
        m_game = new Klondike(this, m_cardWidth, m_cardHeight, width, height, 
        		!scale, m_useTimer, m_scoreType, m_dealThree ? 3 : 1, scrollOptimized, leftHand, m_enableAutoMoves, m_animateMoves);
        m_game.setSaveScore(saveScore);

        if (!m_noHideMenu) {
	        m_menu.setVisibility(View.GONE);
        } else {
        	m_menu.setVisibility(View.VISIBLE);
        }
        
        if (autoRotate) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        	m_rotateButton.setVisibility(View.GONE);
        } else {
        	// change orientation to landscape or portrait based on the current orientation
        	if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
             	setRequestedOrientation(dm.widthPixels > dm.heightPixels ? 
        			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	} 
        	m_rotateButton.setVisibility(View.VISIBLE);
        }
        if (fullScreen) {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        
        m_backButton.setVisibility(m_backType == 1 ? View.VISIBLE : View.GONE);
        // The card helper gets the card width after the game's scaling, and no sound player when
        // sound is off.
        m_cardHelper.init(this, (int)(m_game.getScale()*m_cardWidth), hd, useSound ? m_soundPlayer : null);
    	GameTime.reset();
        // A saved game that has already been won is never restored; a fresh deal is made instead.
        if (m_game.isFinished()) {
        	load = false;
        }
        // The deal comes before update() so the labels show the new game before it is handed to
        // the canvas.
        m_game.deal(load);
        update();
        m_canvas.setGame(m_game);
        m_canvas.setClearCanvas(true);
        m_canvas.doInvalidate();
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	// The current state is saved first so init(true) can restore it at the new screen size.
    	m_game.save();
		super.onConfigurationChanged(newConfig);
		init(true);
	}
    
    private void undoLastMove() {
    	if (m_game != null) {
    		m_game.undoLastMove();
    	}
    	menuVisibility(true);
    }

	/**
	 * Back undoes a move when m_backType is 0 and otherwise falls through to the default handling;
	 * Menu toggles the menu bar. Keys handled here return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (m_backType == 0) {
				if (!m_game.isFinished()) {
					undoLastMove();
				}
				break;
			} 
			// fall-through
		default:
        	result = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_MENU:
			if (!m_game.isFinished()) {
				// The current visibility is passed as the hide flag, so a visible menu is hidden
				// and a hidden one shown.
				menuVisibility(m_menu.getVisibility() == View.VISIBLE);
			}
			break;
		}
		return result;
	}


    @Override
    protected void onResume() {
    	super.onResume();
    	GameTime.resume();
    	m_canvas.doInvalidate();
    }

    @Override
	protected void onPause() {
		super.onPause();
		GameTime.pause();
	}

	@Override
    protected void onStop() {
    	super.onStop();
    	
    	// save game state
    	m_game.save();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_soundPlayer.release();
	}

	@Override
	public String getString(String name, String defaultValue) {
		return m_preferences.getString(name, defaultValue);
	}


	@Override
	public void putString(String name, String value) {
		m_editor.putString(name, value);
	}


	@Override
	public void putInt(String name, int value) {
		m_editor.putInt(name, value);
	}


	@Override
	public int getInt(String name, int defaultValue) {
		return m_preferences.getInt(name, defaultValue);
	}


	@Override
	public void commit() {
		// Nulling the editor means every batch of writes must start with edit() again.
		m_editor.commit();
		m_editor = null;
	}


	@Override
	public void edit() {
		m_editor = m_preferences.edit();
	}

	/**
	 * Menu opens the options screen, whose result reinitialises the game in onActivityResult; that
	 * case returns early, so the canvas is not invalidated.
	 */
	@Override
	public void onClick(View v) {
		boolean hideMenu = false;
		switch (v.getId()) {
		case R.id.button_menu:
	    	Intent settingsActivity = new Intent(getBaseContext(),
	    			OptionsActivity.class);
	    	startActivityForResult(settingsActivity, 0);
	    	
	    	if (!m_game.isFinished()) {
		    	if (!m_noHideMenu) {
		        	m_menu.setVisibility(View.GONE);
		    	}
	    	}
	    	updateStatusVisibility();
	    	return;
		case R.id.button_refresh:
			m_game.isFinished();
			// The current game is saved before init(false) deals a new one.
			m_game.save();
	        init(false);
			hideMenu = true;
	    	break;
		case R.id.button_rotate:
        	if (!m_game.isFinished()) {
		        DisplayMetrics dm = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(dm);
		        // The orientation is flipped; a square screen counts as landscape and goes to
		        // portrait.
		        setRequestedOrientation(dm.widthPixels >= dm.heightPixels ? 
		            	ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	}
	    	break;
		case R.id.button_back:
			if (!m_game.isFinished()) {
				undoLastMove();
			}	
		}
		m_canvas.doInvalidate();
		// Only the refresh case sets this flag, so the menu slides away after a new deal.
		if (hideMenu) {
			menuVisibility(true);
		}
	}
	
	/**
	 * Change menu visibility.
	 * @param hide true to hide the menu, false to show it
	 */
	private void menuVisibility(boolean hide) {
    	if (m_noHideMenu) {
    		m_menu.setVisibility(View.VISIBLE);
    		updateStatusVisibility();
    	} else {
	    	Animation animation = AnimationUtils.loadAnimation(this, 
	    			hide ? R.anim.slide_out_bottom : R.anim.slide_in_bottom);
	    	m_menu.startAnimation(animation);
	    	m_menu.setVisibility(hide ? View.GONE : View.VISIBLE);
	    	if (hide) {
	    		// When hiding, the status padding is updated 250 ms later, while the slide-out
	    		// animation starts, rather than at once.
	    		m_menu.postDelayed(new Runnable() {

					@Override
					public void run() {
						updateStatusVisibility();
					}
	    			
	    		}, 250);
	    	} else {
	    		updateStatusVisibility();
	    	}
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Saved state is kept only if the timer, scoring and deal-three settings are unchanged;
		// otherwise nothing is saved and init deals a fresh game.
		boolean useSaved = m_useTimer == m_preferences.getBoolean("use_timer", true) &&
				m_scoreType == Integer.parseInt(m_preferences.getString("scoring_type", "0")) &&
				m_dealThree == m_preferences.getBoolean("deal_three", false);
		if (useSaved) {
			m_game.save();
		}
		init(useSaved);
	}
	
	/**
	 * The status bar gets 41 dp of bottom padding in portrait when the menu, rotate and back
	 * buttons are all visible, and 5 dp otherwise; at density 2 that is 82 px or 10 px.
	 */
	private void updateStatusVisibility() {
		if (m_portrait && m_menu.getVisibility() == View.VISIBLE && 
				m_rotateButton.getVisibility() == View.VISIBLE && 
				m_backButton.getVisibility() == View.VISIBLE) {
			m_statusBar.setPadding(0, 0, 0, (int)(41*m_density));
		} else {
			m_statusBar.setPadding(0, 0, 0, (int)(5*m_density));
		}
	}
}
