package app.text;

import android.graphics.Typeface;

/**
 * Gives the typeface for a font name, as TextRenderer asks for it.
 */
public interface FontProvider {
	Typeface getTypefaceByName(String name);
}
