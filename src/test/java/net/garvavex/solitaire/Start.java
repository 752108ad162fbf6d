package net.garvavex.solitaire;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import net.garvavex.klondike.KlondikeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts a game screen in Robolectric as Android would, lets its timer run a few seconds and saves
 * a screenshot under target/ (see the README). Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port")
public class Start {
	/** Tells Robolectric that the device's click sound, which the older screen plays, is there. */
	static void addClickSound() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/system/media/audio/ui/KeypressStandard.ogg"),
				new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@Test
	public void klondike() throws IOException {
		start(KlondikeActivity.class, "klondike");
	}

	@Test
	public void solitaire() throws IOException {
		start(SolitaireActivity.class, "solitaire");
	}

	private static void start(Class<? extends Activity> screen, String name) throws IOException {
		addClickSound();
		try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup()) {
			ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
			View decor = controller.get().getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File file = new File("target", name + ".png").getAbsoluteFile();
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot of " + screen.getSimpleName() + ": " + file);
		}
	}
}
