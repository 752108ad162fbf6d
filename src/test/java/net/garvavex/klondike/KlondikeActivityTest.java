package net.garvavex.klondike;

import static org.junit.Assert.assertEquals;

import android.view.View;

import app.game.FannedStack;
import app.game.KlondikeGame;
import app.game.WastePile2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KlondikeActivityTest {
	@Test
	public void startsAndDeals() {
		try (ActivityController<KlondikeActivity> controller = Robolectric.buildActivity(KlondikeActivity.class).setup()) {
			KlondikeActivity activity = controller.get();
			KlondikeGame game = activity.game;
			for (int i = 0; i < 7; i++) {
				FannedStack column = game.stacks[i];
				assertEquals(i + 1, column.cards.size());
				assertEquals("face-down cards of column " + i, i, column.score);
			}
			assertEquals(24, game.wasteRecycler.cards.size());
			assertEquals(0, game.wastePile.cards.size());
			for (WastePile2 top : game.tops) {
				assertEquals(0, top.cards.size());
			}
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			assertEquals(View.VISIBLE, activity.timeLabel.getVisibility());
			assertEquals(View.VISIBLE, activity.scoreLabel.getVisibility());
			assertEquals("Time: 3", activity.timeLabel.getText().toString());
			assertEquals("Score: 0", activity.scoreLabel.getText().toString());
		}
	}
}
