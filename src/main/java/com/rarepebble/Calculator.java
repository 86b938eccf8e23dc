package com.rarepebble;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.regex.Pattern;

public class Calculator extends Activity {
	/**
	 * Regular expression rules to normalize expressions. Pattern strings must
	 * match groups in subsequent replacements. Max of one match applied.
	 */
	private static String[][] patterns = { 
			{ "([*/]-)-", "$1" }, 
			{ "[*/]-([+*/])", "$1" },
			{ "[-+*/]([+*/])", "$1" }, 
			{ "[-+]-", "-" }, 
			{ "^-", "-" }, 
			{ "^[+*/]", "" }, 
			{ "^-[+*/]", "-" }, 
	};

	private TextView display;
	private String lastResult = "";

	/**
	 * Apply regex's to correct for errors or imply default values in
	 * expression.
	 * 
	 * @param value
	 *            The prefix part of the expression.
	 * @param sequence
	 *            The suffix to append.
	 * @return A normalized expression.
	 */
	public static String normalizeExpression(String value, CharSequence sequence) {
		value += sequence;
		for (String[] p : patterns) {
			// Rules are anchored at the end because each call checks only the text just appended.
			String pattern = p[0] + "$";
			if (Pattern.compile(pattern).matcher(value).find()) {
				value = value.replaceAll(pattern, p[1]);
				break;
			}
		}
		return value;
	}

	/**
	 * @param result
	 *            The raw result of a calculation.
	 * @param digits
	 *            The number of digits to aim for in the output. Actual number
	 *            of digits may be higher due to integer portion.
	 * @return A pretty string version of the result.
	 */
	public static String formatResult(BigDecimal result, int digits) {
		BigDecimal value = result;
		String text = value.stripTrailingZeros().toPlainString();
		// Significant digits are cut one at a time until the text fits within the digits limit. A
		// long integer part can still exceed the limit once places reaches 1. The scientific form
		// from toString is allowed here to keep very large or very small values short.
		for (int places = digits; text.length() > digits && places > 0; places--) {
			value = result.round(new MathContext(places, RoundingMode.HALF_EVEN));
			text = value.stripTrailingZeros().toString();
		}
		return text;
	}

	/**
	 * Evaluate a simple sum. Handles unary operators, multiplication, division,
	 * addition and subtraction in that order. Does not support brackets or
	 * arbitrary unary operators.
	 * 
	 * @param expr
	 *            The expression to evaluate.
	 * @return The result.
	 */
	public static BigDecimal evaluateSum(String expr) {
		int idx;
		// The split falls before each + or - that follows a word boundary, but not after an E.
		// This keeps exponents such as 1E-5 and a unary minus after * or / inside the same term.
		String[] terms = expr.split("\\b(?<!E)(?=[+-])");
		BigDecimal result;
		try {
			result = evaluateProduct(terms[0]);
		} catch (NumberFormatException e) {
			// A first term that cannot be parsed, such as a lone minus or dot, gives zero.
			return new BigDecimal(0);
		}
		for (idx = 1; idx < terms.length; idx++) {
			String op = terms[idx].substring(0, 1);
			try {
				BigDecimal term = evaluateProduct(terms[idx].substring(1));
				if (op.equals("+"))
					result = result.add(term);
				else if (op.equals("-"))
					result = result.subtract(term);
				else
					result = new BigDecimal(0); // Should never get here.
			} catch (NumberFormatException e) {
				// A term that cannot be parsed, such as a trailing operator, ends evaluation and
				// keeps the total so far.
				break;
			}
		}
		return result;
	}

	private void setupButtons() {
		setClickListeners(findViewById(R.id.buttonTable), new View.OnClickListener() {
			public void onClick(View v) {
				onButtonPressed(v.getId(), normalizeSymbols(((Button) v).getText()));
			}
		});
		findViewById(R.id.calculatorBackspace).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				showValue("");
				return true;
			}
		});
	}

	private void onButtonPressed(int btnId, CharSequence sequence) {
		String s = normalizeSymbols(display.getText());
		switch (btnId) {
		case R.id.calculatorUseResult:
			// An empty display returns an empty string rather than zero.
			String formatted = s.length() > 0 ? evaluateSum(s).toPlainString() : "";
			setResult(RESULT_OK, new Intent().putExtra("result", formatted));
			finish();
			break;
		case R.id.calculatorCancel:
			finish();
			break;
		case R.id.calculatorEquals:
			if (s.length() > 0) {
				lastResult = formatResult(evaluateSum(s), 18);
				showValue(lastResult);
			}
			break;

		case R.id.calculatorBackspace:
			if (isLastResult(s))
				showValue("");
			else
				showValue(deleteLast(s));
			break;
		default:
			// Typing a digit straight after a result starts a new expression.
			showValue(normalizeExpression(isLastResult(s) && isDigitOrDot(sequence) ? "" : s, sequence));
			break;
		}
	}

	private static void setClickListeners(View v, View.OnClickListener listener) {
		if (ViewGroup.class.isInstance(v)) {
			ViewGroup container = (ViewGroup) v;
			for (int i = 0; i < container.getChildCount(); i++)
				setClickListeners(container.getChildAt(i), listener);
		} else if (Button.class.isInstance(v)) {
			v.setOnClickListener(listener);
			if (isDigitOrDot(((Button) v).getText()))
				v.getBackground().setColorFilter(0xffdddddd, PorterDuff.Mode.MULTIPLY);
		}
	}

	public static BigDecimal evaluateProduct(String expr) {
		// The split falls before each * or /, so every later term starts with its operator.
		String[] terms = expr.split("(?=[*/])");
		BigDecimal result = new BigDecimal(terms[0]);
		for (int idx = 1; idx < terms.length; idx++) {
			String op = terms[idx].substring(0, 1);
			try {
				BigDecimal term = new BigDecimal(terms[idx].substring(1));
				if (op.equals("*"))
					result = result.multiply(term);
				else if (op.equals("/"))
					result = result.divide(term, new MathContext(18, RoundingMode.HALF_EVEN));
				else
					result = result.multiply(new BigDecimal(0)); // Should never get here.
			} catch (NumberFormatException | ArithmeticException e) {
				// A term that cannot be parsed or a division by zero ends the product.
				break;
			}
		}
		return result;
	}

	private static boolean isDigitOrDot(CharSequence s) {
		// The empty check is needed because contains("") is always true.
		return !s.equals("") && "0123456789.".contains(s);
	}

	private static String normalizeSymbols(CharSequence chars) {
		return chars.toString().replace('\u2013', '-').replace('\u00D7', '*').replace('\u00F7', '/');
	}

	private boolean isLastResult(String expr) {
		// lastResult may be null when no extra was supplied. In that case equals returns false.
		return expr.equals(lastResult);
	}

	private void showValue(String value) {
		display.setText(toDisplaySymbols(value));
	}

	private static String deleteLast(String value) {
		return value.length() > 0 ? value.substring(0, value.length() - 1) : value;
	}

	private static CharSequence toDisplaySymbols(String value) {
		return value.replace('-', '\u2013').replace('*', '\u00D7').replace('/', '\u00F7');
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Preferences.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculator);
		display = (TextView) findViewById(R.id.calculatorValue);
		Intent i = getIntent();
		String value = i.getStringExtra("initialValue");
		display.setText(value);
		lastResult = i.getStringExtra("lastResult");
		// The result is set to cancelled first, so leaving by back or Cancel returns no value.
		setResult(RESULT_CANCELED);
		setupButtons();
	}

	@Override
	protected void onPause() {
		// The state is saved into the activity's own intent so that onCreate can read it back when
		// the activity is recreated.
		Intent i = getIntent();
		i.putExtra("initialValue", display.getText().toString());
		i.putExtra("lastResult", lastResult);
		super.onPause();
	}

}
