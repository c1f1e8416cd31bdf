/*
 * Serves as the base for page UI elements: lifecycle hooks (store, update, reset, close,
 * onDestroy, setVisible(boolean)) do nothing here and are meant to be overridden. Static helpers
 * add white text views and left-aligned buttons to a LinearLayout, looking labels up through
 * LocaleManager with a resource-string fallback. Visibility comes from a condition string:
 * setVisible(String) compiles it into an Expression, and checkVisible evaluates it against current
 * device values and passes the result to setVisible(boolean).
 */
package talnonix.mobilelauncher.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.StringTokenizer;
import java.util.Vector;

import talnonix.mobilelauncher.WingstabiDevice;
import talnonix.mobilelauncher.util.ResourceUtil;

import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

public class UIElement {
	/**
	 * Text size in sp; the big variants use 1.5 times it (25.5) and buttons 1.2 times it.
	 */
	public final static int BASE_SIZE = 17;
	protected String id;
	protected Expression visible = null;

	public UIElement(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public void store() {
	}

	public void update() {
	}

	public void reset() {
	}

	public void setVisible(boolean visible) {
	}

	public void setVisible(String value) {
		if (value == null)
			return;

		// Only the whole words AND and OR are rewritten, not those letters inside an identifier.
		String rewriteVisible = value.replaceAll("\\bAND\\b", "&&").replaceAll("\\bOR\\b", "||");
		this.visible = new Expression(rewriteVisible);
	}

	/**
	 * Does nothing until setVisible(String) has been given a condition.
	 */
	public void checkVisible() {
		if (visible != null)
			setVisible(visible.getValue());
	}

	public void close() {
	}

	public void onDestroy() {
		// nothing to do
	}

	/**
	 * Wrap-content width, no weight, a 10 px top margin and a larger font, unlike the plain
	 * variant which fills the width with weight 1 and no margin.
	 */
	public static TextView addBigDescription(LinearLayout parent, String locale) {
		return addDescription(parent, locale, true, false, false, true, BASE_SIZE * 1.5f);
	}

	public static TextView addBigDescription(LinearLayout parent, String locale, float relativeSize) {
		return addDescription(parent, locale, true, false, false, true, BASE_SIZE * relativeSize);
	}

	public static TextView addDescription(LinearLayout parent, String locale) {
		return addDescription(parent, locale, false, true, true, false, BASE_SIZE);
	}

	public static TextView addDescription(LinearLayout parent, String locale, boolean alignleft, boolean dimension, boolean weight, boolean padding, float relativeSize) {
		TextView t = new TextView(parent.getContext());

		t.setTextSize(relativeSize);

		int align = dimension ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;

		// Weight 1 lets the view share the row's spare space with other weighted views; 0 keeps
		// its natural size.
		LayoutParams lp = new LayoutParams(align, LayoutParams.WRAP_CONTENT, weight ? 1 : 0);

		if (padding)
			lp.setMargins(0, 10, 0, 0);

		t.setLayoutParams(lp);
		parent.addView(t);

		t.setTextColor(Color.rgb(255, 255, 255));
		String localizer = LocaleManager.getInstance().getText(locale);
		t.setText(localizer != null ? localizer : ResourceUtil.getResourceString(locale));
		return t;
	}

	public static TextView addBigValue(LinearLayout parent, String descriptionText) {
		return addValue(parent, descriptionText, true, false, false, true, BASE_SIZE * 1.5f);
	}

	public static TextView addBigValue(LinearLayout parent, String descriptionText, float relativeSize) {
		return addValue(parent, descriptionText, true, false, false, true, BASE_SIZE * relativeSize);
	}
	
	public static TextView addValue(LinearLayout parent, String descriptionText) {
		return addValue(parent, descriptionText, false, true, true, false, BASE_SIZE);
	}

	/**
	 * Same layout rules as addDescription, but the text is set as given, without localization.
	 */
	public static TextView addValue(LinearLayout parent, String descriptionText, boolean alignLeft, boolean dimension, boolean layoutDimension, boolean padding, float relativeSize) {
		TextView t = new TextView(parent.getContext());

		t.setTextSize(relativeSize);

		int align = dimension ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;

		LayoutParams lp = new LayoutParams(align, LayoutParams.WRAP_CONTENT, layoutDimension ? 1 : 0);
		if (padding) {
			lp.setMargins(0, 10, 0, 0);
		}

		t.setLayoutParams(lp);
		parent.addView(t);

		t.setTextColor(Color.rgb(255, 255, 255));
		t.setText(descriptionText);
		return t;
	}

	public static Button addButton(LinearLayout parent, String descriptionID, int drawable) {
		// 90 px is the default button height.
		return addButton(parent, descriptionID, drawable, 90);
	}

	public static Button addButton(LinearLayout parent, String descriptionID, int drawable, int height) {
		Button button = new Button(parent.getContext());
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutparams.height = height;
		button.setLayoutParams(layoutparams);
		button.setTextSize(BASE_SIZE * 1.2f);
		String descriptionText = LocaleManager.getInstance().getText(descriptionID);
		// Three leading spaces keep the label apart from the left drawable; a drawable of 0 adds
		// no icon.
		button.setText("   " + ((descriptionText != null) ? descriptionText : ResourceUtil.getResourceString(descriptionID)));
		if (drawable != 0) {
			button.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
		}
		button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		button.setPadding(30, 0, 0, 0);
		parent.addView(button);
		return button;
	}

	public static class Expression {
		/**
		 * One JEXL engine is shared by all expressions.
		 */
		private static JexlEngine jexEngine = new JexlEngine();
		private org.apache.commons.jexl2.Expression jex = null;
		private Vector<String> variables = new Vector<String>();

		public Expression(String expression) {
			jex = jexEngine.createExpression(expression);

			// Any token longer than two characters between the operator and space characters is
			// treated as a device variable; e.g. "MODE == 1 && LEVEL > 20" yields MODE and LEVEL,
			// while 1 and 20 are skipped.
			StringTokenizer tokenized = new StringTokenizer(expression, " ()=!|&<>", false);

			while (tokenized.hasMoreElements()) {
				String token = tokenized.nextElement().toString();

				if (token.length() > 2)
					variables.add(token);
			}

		}

		public boolean getValue() {
			// A fresh context per call binds each variable to its current device value; a variable
			// whose lookup fails is left unbound.
			JexlContext jc = new MapContext();
			for (String variable : variables) {
				try {
					jc.set(variable, WingstabiDevice.getInstance().getLongValue(variable));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Object expressionResult = jex.evaluate(jc);
			// Any non-Boolean result counts as false.
			if (expressionResult instanceof Boolean)
				return (Boolean) expressionResult;

			return false;
		}
	}
}
