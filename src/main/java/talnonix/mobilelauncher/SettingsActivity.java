/*
 * Binds five check boxes and one text field to Settings keys. Each widget is filled from its
 * stored value and then gets a listener that writes every change back. The development block
 * becomes visible only when ApplicationData.developmentEnable is set.
 */
package talnonix.mobilelauncher;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * Check boxes for the app's settings; each change is stored in Settings at once. The definition
 * prefetch settings show only while development is enabled.
 */
public class SettingsActivity extends Activity {
	/**
	 * CHECKBOXES and KEYS are parallel: entry i of one pairs with entry i of the other, so both
	 * must keep the same order and length.
	 */
	private static final int[] CHECKBOXES = { R.id.SCREEN_ALWAYS_ON, R.id.AUTO_ENABLE_BT, R.id.AUTO_DISABLE_BT, R.id.AUTO_CONNECT, R.id.DEV_MESSAGE_PREFETCH_ENABLE };
	private static final String[] KEYS = { "SCREEN_ALWAYS_ON", "AUTO_ENABLE_BT", "AUTO_DISABLE_BT", "AUTO_CONNECT", "DEV_MESSAGE_PREFETCH_ENABLE" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		for (int i = 0; i < CHECKBOXES.length; i++) {
			final String key = KEYS[i];
			CheckBox box = (CheckBox) findViewById(CHECKBOXES[i]);
			// Set before the listener is attached, so restoring the stored state does not write it
			// back. A key that was never stored reads as false.
			box.setChecked(Settings.getInstance().getBoolean(key, false));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Settings.getInstance().setBoolean(key, isChecked);
				}
			});
		}

		if (ApplicationData.developmentEnable) {
			findViewById(R.id.developmentSettings).setVisibility(View.VISIBLE);
		}
		EditText server = (EditText) findViewById(R.id.DEV_MESSAGE_PREFETCH_SERVER);
		// Also loaded before its watcher is added, and wired even while the development block
		// stays hidden.
		server.setText(Settings.getInstance().getString("DEV_MESSAGE_PREFETCH_SERVER", ""));
		server.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			public void afterTextChanged(Editable s) {
				Settings.getInstance().setString("DEV_MESSAGE_PREFETCH_SERVER", s.toString());
			}
		});
	}
}
