/*
 * Accepts digits, minus and point as key input, from a character set that AddChar and RemoveChar
 * change while running.
 */
package evgeny.converter2;

import android.text.method.NumberKeyListener;

public class NumbersTextListener extends NumberKeyListener {
	private String AcceptedChars = "01234567890-.";

	@Override
	protected char[] getAcceptedChars() {
		return AcceptedChars.toCharArray();
	}

	public void AddChar(String aChar){
		if (AcceptedChars.indexOf(aChar) == -1) {
			AcceptedChars = AcceptedChars + aChar;
		}
	}
	
	public void RemoveChar(String aChar){
		if (AcceptedChars.indexOf(aChar) != -1) {
			// Removes every occurrence of only the first character of the argument.
			AcceptedChars = AcceptedChars.replace(String.valueOf(aChar.charAt(0)), "");
			AcceptedChars = AcceptedChars.trim();
		}
	}
	
	@Override
	public int getInputType() {
		return 0;
	}

}
