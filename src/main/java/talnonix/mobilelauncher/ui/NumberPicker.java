/*
 * Shows a full-screen dialog for entering a signed integer one decimal digit at a time, checked
 * against the limits WingstabiDevice reports for a setting id. The constructor reads the device's
 * default, minimum and maximum, hides digit places and the sign button that the range cannot use,
 * wires every button, and shows the dialog. Each digit or sign change is checked against the
 * device and reverted if rejected. For type "servopos" the picker shows half of the device value
 * and doubles the shown number before each check. OK dismisses the dialog and passes getNumber()
 * to the Listener.
 */
package talnonix.mobilelauncher.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import talnonix.mobilelauncher.R;
import talnonix.mobilelauncher.Settings;
import talnonix.mobilelauncher.WingstabiDevice;
import talnonix.mobilelauncher.util.ResourceUtil;

/**
 * Customized interface for picking up numbers, features plus / minus
 * buttons to increase / decrease the numeric amount
 */
public class NumberPicker {
	/**
	 * Optional; the OK handler only calls it when it is non-null.
	 */
	private Listener listener;
	private Dialog mDialog;
	/**
	 * Digit fields by place value: index i holds the 10^i digit, so tv[0] is units and tv[4] is
	 * ten-thousands; slots are set to null when their place is hidden.
	 */
	private TextView[] tv;
	private String id, type;
	private Button signButton;

	public NumberPicker() {
		tv = new TextView[5];
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public interface Listener {
		public void onNumberPickerResult(int number);
	}

	/**
	 * Builds and shows the dialog at once, so setListener and setNumber run while it is already
	 * visible.
	 */
	public NumberPicker(Context context, final String id, String descriptiontext, final String type) {
		this.id = id;
		this.type = type;
		tv = new TextView[5];

		mDialog = new Dialog(context);
		mDialog.hide();
		// full screen window
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", false)) {
			mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		mDialog.setContentView(R.layout.activity_numberpicker);

		// The localized description is used as the title when there is one, otherwise the resource
		// string for the id.
		String desc_Text = LocaleManager.getInstance().getText(descriptiontext);
		mDialog.setTitle(desc_Text != null ? desc_Text : ResourceUtil.getResourceString(id));

		// make full screen
		mDialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		tv[0] = (TextView) mDialog.findViewById(R.id.tv1);
		tv[1] = (TextView) mDialog.findViewById(R.id.tv10);
		tv[2] = (TextView) mDialog.findViewById(R.id.tv100);
		tv[3] = (TextView) mDialog.findViewById(R.id.tv1000);
		tv[4] = (TextView) mDialog.findViewById(R.id.tv10000);

		signButton = (Button) mDialog.findViewById(R.id.btnSign);
		TextView tfInfo = (TextView) mDialog.findViewById(R.id.tfInfo);
		String info = LocaleManager.getInstance().getText(descriptiontext + ".info");
		tfInfo.setText(info != null ? info : "");

		// The default value is appended after the label's existing text, halved for "servopos"
		// like every value shown here.
		TextView tfDefault = (TextView) mDialog.findViewById(R.id.tfLoadErrors);
		try {
			Long defaultValue = WingstabiDevice.getInstance().getDefaultLongValue(id);
			if (type.equalsIgnoreCase("servopos")) {
				defaultValue = defaultValue / 2l;
			}
			tfDefault.setText(tfDefault.getText().toString() + " " + defaultValue);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			TextView tfMinimumLimits = (TextView) mDialog.findViewById(R.id.tfMissing);
			Long minimumValue = WingstabiDevice.getInstance().getLongValueMinimum(id);
			Long maximumValue = WingstabiDevice.getInstance().getLongValueMaximum(id);
			if (type.equalsIgnoreCase("servopos")) {
				minimumValue = minimumValue / 2l;
				maximumValue = maximumValue / 2l;
			}

			tfMinimumLimits.setText(tfMinimumLimits.getText() + " " + minimumValue);

			TextView tfMaximumLimits = (TextView) mDialog.findViewById(R.id.tfMaximumValue);
			tfMaximumLimits.setText(tfMaximumLimits.getText() + " " + maximumValue);

			// The sign button is kept only if the raw device minimum or maximum is negative;
			// otherwise numbers stay non-negative and the sign controls are hidden.
			if (WingstabiDevice.getInstance().getLongValueMinimum(id) >= 0 && WingstabiDevice.getInstance().getLongValueMaximum(id) >= 0) {
				mDialog.findViewById(R.id.btnDummyPlus).setVisibility(View.GONE);
				mDialog.findViewById(R.id.btnDummyMinus).setVisibility(View.GONE);
				signButton.setVisibility(View.GONE);
			} else {
				signButton.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// The old text is kept so the toggle can be undone if the device
							// rejects the signed value.
							String text = signButton.getText().toString();
							if (text.equals("-"))
								signButton.setText("+");
							else
								signButton.setText("-");

							try {
								long valueSelect = getNumber();
								if (type.equalsIgnoreCase("servopos")) {
									valueSelect = valueSelect * 2l;
								}

								if (!WingstabiDevice.getInstance().validate(id, valueSelect))
									signButton.setText(text);
							} catch (Exception verificationError) {
								verificationError.printStackTrace();
							}
						}
						// Returning false leaves the touch unconsumed, as in every touch handler
						// here.
						return false;
					}
				});
			}

			// The widest digit count needed comes from the larger of |min| and |max| after
			// halving; e.g. device range -1000..1000 with "servopos" gives 500, so the 1000 and
			// 10000 places are hidden and the hundreds stay.
			long magnitudeLimit = Math.abs(WingstabiDevice.getInstance().getLongValueMinimum(id));
			long maximumMagnitude = Math.abs(WingstabiDevice.getInstance().getLongValueMaximum(id));
			if (type.equalsIgnoreCase("servopos")) {
				magnitudeLimit = magnitudeLimit / 2l;
				maximumMagnitude = maximumMagnitude / 2l;
			}
			if (maximumMagnitude > magnitudeLimit)
				magnitudeLimit = maximumMagnitude;

			if (magnitudeLimit < 10000) {
				mDialog.findViewById(R.id.btn10000plus).setVisibility(View.GONE);
				mDialog.findViewById(R.id.btn10000minus).setVisibility(View.GONE);
				tv[4].setVisibility(View.GONE);
				// Nulling the slot makes getNumber and setNumber skip this place.
				tv[4] = null;
			}

			if (magnitudeLimit < 1000) {
				mDialog.findViewById(R.id.btn1000plus).setVisibility(View.GONE);
				mDialog.findViewById(R.id.btn1000minus).setVisibility(View.GONE);
				tv[3].setVisibility(View.GONE);
				tv[3] = null;
			}

			if (magnitudeLimit < 100) {
				mDialog.findViewById(R.id.btn100plus).setVisibility(View.GONE);
				mDialog.findViewById(R.id.btn100minus).setVisibility(View.GONE);
				tv[2].setVisibility(View.GONE);
				tv[2] = null;
			}

			if (magnitudeLimit < 10) {
				mDialog.findViewById(R.id.btn10plus).setVisibility(View.GONE);
				mDialog.findViewById(R.id.btn10minus).setVisibility(View.GONE);
				tv[1].setVisibility(View.GONE);
				tv[1] = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		mDialog.findViewById(R.id.okbutton).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Dismissed before the listener runs, so the listener sees the final number
					// with the dialog already closed.
					mDialog.dismiss();
					if (listener != null) {
						listener.onNumberPickerResult(getNumber());
					}
				}

				return false;
			}
		});

		mDialog.findViewById(R.id.cancelbutton).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					mDialog.cancel();
				return false;
			}
		});

		mDialog.findViewById(R.id.btnResetDefault).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						// The device default is halved for "servopos" here, and setNumber doubles
						// it again before checking it.
						long resetValue = WingstabiDevice.getInstance().getDefaultLongValue(id);
						if (type.equalsIgnoreCase("servopos")) {
							resetValue = resetValue / 2l;
						}
						setNumber((int) resetValue);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});

		// Hidden places pass a null field; their buttons are already GONE, so the handlers are
		// never triggered.
		addButtonListeners(mDialog.findViewById(R.id.btn1plus), mDialog.findViewById(R.id.btn1minus), tv[0]);
		addButtonListeners(mDialog.findViewById(R.id.btn10plus), mDialog.findViewById(R.id.btn10minus), tv[1]);
		addButtonListeners(mDialog.findViewById(R.id.btn100plus), mDialog.findViewById(R.id.btn100minus), tv[2]);
		addButtonListeners(mDialog.findViewById(R.id.btn1000plus), mDialog.findViewById(R.id.btn1000minus), tv[3]);
		addButtonListeners(mDialog.findViewById(R.id.btn10000plus), mDialog.findViewById(R.id.btn10000minus), tv[4]);

		// show it
		mDialog.show();
	}

	/**
	 * Each press changes only its own digit, wrapping 9 to 0 and 0 to 9 with no carry; e.g. 19
	 * plus one on the units gives 10, not 20.
	 */
	private void addButtonListeners(View plusbutton, View minusbutton, final TextView field) {
		plusbutton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int oldValue = Integer.parseInt(field.getText().toString().trim());

					int newnum = oldValue + 1;
					if (newnum > 9)
						newnum = 0;
					field.setText("" + newnum);

					try {
						// The whole number, not just this digit, is checked, so a digit change
						// that puts the total out of range is reverted.
						long number = getNumber();
						if (type.equalsIgnoreCase("servopos")) {
							number = number * 2l;
						}
						if (!WingstabiDevice.getInstance().validate(id, number))
							field.setText("" + oldValue);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				return false;
			}
		});
		minusbutton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int oldValue = Integer.parseInt(field.getText().toString().trim());

					int newValue = oldValue - 1;
					if (newValue < 0)
						newValue = 9;
					field.setText("" + newValue);

					try {
						long number = getNumber();
						if (type.equalsIgnoreCase("servopos")) {
							number = number * 2l;
						}
						if (!WingstabiDevice.getInstance().validate(id, number))
							field.setText("" + oldValue);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});
	}

	/**
	 * Builds the number by prepending each visible digit from units upward; e.g. units "3", tens
	 * "2", hundreds "1" give "123", negated if the sign button shows "-".
	 */
	public int getNumber() {
		String number = "";
		for (int i = 0; i < tv.length; i++)
			if (tv[i] != null)
				number = tv[i].getText() + number;

		int num = Integer.parseInt(number);

		if (signButton.getText().toString().equals("-"))
			num = -num;

		return num;
	}

	/**
	 * A value the device rejects is ignored without any change to the display.
	 */
	public void setNumber(int number) {
		long valueSet = number;
		try {
			if (type.equalsIgnoreCase("servopos")) {
				valueSet = valueSet * 2l;
			}

			if (!WingstabiDevice.getInstance().validate(id, valueSet))
				return;

			// Digits are written from the reversed string so character i goes to the 10^i place;
			// e.g. -42 gives "24", units 2, tens 4, sign "-".
			String number_str = "" + Math.abs(number);
			String reversed_number = new StringBuffer(number_str).reverse().toString();

			// All visible places are zeroed first so digits from a longer earlier value do not
			// remain.
			for (int i = 0; i < tv.length; i++) {
				if (tv[i] != null)
					tv[i].setText("0");
			}
			// Digits beyond the five places are dropped, and digits for hidden places are skipped.
			int MIN_LENGTH = Math.min(number_str.length(), tv.length);

			for (int i = 0; i < MIN_LENGTH; i++) {
				if (tv[i] != null)
					tv[i].setText("" + reversed_number.charAt(i));
			}

			signButton.setText(number < 0 ? "-" : "+");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void show() {
		// Focus goes to the units digit before the dialog is shown again.
		tv[0].requestFocus();
		mDialog.show();
	}
}
