package app.text;

import android.graphics.Color;

/**
 * Default text colour of each preset, opaque and dark enough to read on white.
 */
public class ColorPalette {
	private static final int[] COLORS = {
		0xFF1565C0, 0xFFC62828, 0xFF2E7D32, 0xFF6A1B9A, 0xFFEF6C00, 0xFF00838F, 0xFFAD1457,
		0xFF4E342E, 0xFF283593, 0xFF37474F, 0xFF9E9D24, 0xFFBF360C, 0xFF00695C, 0xFF4527A0,
		0xFF558B2F, 0xFF0277BD, 0xFF880E4F, 0xFF5D4037, 0xFF1B5E20, 0xFFD84315, 0xFF311B92,
		0xFF006064, 0xFF827717, 0xFFB71C1C, 0xFF01579B, 0xFF4A148C, 0xFF33691E, 0xFFE65100,
		0xFF263238, 0xFF0D47A1, 0xFF3E2723, 0xFF1A237E, 0xFF004D40, 0xFF212121,
	};

	/**
	 * Presets are numbered from 1; any other number gets black.
	 */
	public static int colorFor(int preset) {
		if (preset >= 1 && preset <= COLORS.length) {
			return COLORS[preset - 1];
		}
		return Color.BLACK;
	}
}
