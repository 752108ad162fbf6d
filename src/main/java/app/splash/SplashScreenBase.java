/*
 * Base splash handling that keeps the activity and the current splash condition, starting at
 * SplashState(0). install reads the splash attributes from the activity theme and ends by
 * switching to the post-splash theme. setSplashState stores a new state and adds a variant 0
 * pre-draw listener that holds drawing until the mode is 0.
 */
package app.splash;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import app.profile.compat.JobCompat;

import net.garvavex.solitaire.R;

public class SplashScreenBase {
	public final Activity activity;
	public SplashCondition state;

	public SplashScreenBase(final Activity activity) {
		this.activity = activity;
		this.state = new SplashState(0);
	}

	public void install() {
		final TypedValue typedValue = new TypedValue();
		final Resources.Theme theme = this.activity.getTheme();
		theme.resolveAttribute(R.attr.windowSplashScreenBackground, typedValue, true);
		if (theme.resolveAttribute(R.attr.windowSplashScreenAnimatedIcon, typedValue, true)) {
			JobCompat.resolveDrawable(theme, typedValue.resourceId);
		}
		theme.resolveAttribute(R.attr.splashScreenIconSize, typedValue, true);
		this.applyPostSplashTheme(theme, typedValue);
	}

	public void setSplashState(final SplashState state) {
		this.state = state;
		final View contentView = this.activity.findViewById(android.R.id.content);
		// Each call adds another listener. Earlier listeners stay registered until a mode 0 pass
		// removes them, and all of them read the latest state.
		contentView.getViewTreeObserver().addOnPreDrawListener(new SplashPreDrawListener(this, contentView, 0));
	}

	public final void applyPostSplashTheme(Resources.Theme theme, TypedValue typedValue) {
		if (theme.resolveAttribute(R.attr.postSplashScreenTheme, typedValue, true)) {
			final int resourceId = typedValue.resourceId;
			// An id of 0 names no resource, so the theme is left unchanged.
			if (resourceId != 0) {
				this.activity.setTheme(resourceId);
			}
		}
	}
}
