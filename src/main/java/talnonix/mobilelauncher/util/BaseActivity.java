package talnonix.mobilelauncher.util;

import android.app.Activity;

/**
 * Activity that knows whether it is in the foreground (between onResume and onPause).
 */
public class BaseActivity extends Activity {
	private boolean active = false;

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause, so isActive is already false while the pause runs.
		active = false;
		super.onPause();
	}

	public boolean isActive() {
		return active;
	}
}
