package net.garvavex.solitaire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.game.KlondikeGame;
import net.garvavex.solitaire.game.BaseGame;

/**
 * The table view of both game screens. The game is painted into a kept bitmap, on a felt-green
 * background unless clearing is off, so that a won game's bouncing cards leave trails. Touches go
 * to the game's onTouch.
 */
public class GameCanvas extends View {
	public static final int FELT = 0xFF1B6B2F;

	private KlondikeGame m_game;
	private BaseGame m_baseGame;
	private boolean m_clearCanvas = true;
	private Bitmap m_bitmap;
	private Canvas m_bitmapCanvas;
	private long m_lastUpTime = Long.MIN_VALUE / 2;
	private int m_lastUpX, m_lastUpY;

	public GameCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setGame(KlondikeGame game) {
		m_game = game;
	}

	public void setGame(BaseGame game) {
		m_baseGame = game;
	}

	public void setClearCanvas(boolean clearCanvas) {
		m_clearCanvas = clearCanvas;
	}

	public void redraw() {
		invalidate();
	}

	public void doInvalidate() {
		invalidate();
	}

	/**
	 * Paints the game into the kept bitmap.
	 */
	private void paintGame() {
		int width = Math.max(getWidth(), 1), height = Math.max(getHeight(), 1);
		if (m_bitmap == null || m_bitmap.getWidth() != width || m_bitmap.getHeight() != height) {
			m_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			m_bitmapCanvas = new Canvas(m_bitmap);
			m_bitmapCanvas.drawColor(FELT);
		}
		if (m_clearCanvas) {
			m_bitmapCanvas.drawColor(FELT);
		}
		if (m_game != null) {
			m_game.draw(m_bitmapCanvas);
		}
		if (m_baseGame != null) {
			m_baseGame.draw(m_bitmapCanvas);
		}
	}

	/**
	 * A null canvas paints the game into the kept bitmap only.
	 */
	@Override
	public void draw(Canvas canvas) {
		if (canvas == null) {
			paintGame();
		} else {
			super.draw(canvas);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paintGame();
		canvas.drawBitmap(m_bitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
			return super.onTouchEvent(event);
		}
		int x = (int) event.getX(), y = (int) event.getY();
		boolean down = action == MotionEvent.ACTION_DOWN, up = action == MotionEvent.ACTION_UP;
		boolean twice = false;
		if (down) {
			// A second tap: pressed again near the last release, within the double-tap time.
			int slop = ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();
			twice = event.getEventTime() - m_lastUpTime <= ViewConfiguration.getDoubleTapTimeout()
					&& Math.abs(x - m_lastUpX) <= slop && Math.abs(y - m_lastUpY) <= slop;
		} else if (up) {
			m_lastUpTime = event.getEventTime();
			m_lastUpX = x;
			m_lastUpY = y;
		}
		if (m_game != null && m_game.onTouch(x, y, down, up, twice)) {
			invalidate();
		}
		if (m_baseGame != null && m_baseGame.onTouch(x, y, down, up, twice)) {
			invalidate();
		}
		return true;
	}
}
