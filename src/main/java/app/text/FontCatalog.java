/*
 * Fixed, ordered table of bundled fonts with display names and per-font line spacing, looked up by
 * a 1-based position or by file name. Typefaces are built on first request and cached in the
 * shared entries, so every later lookup of the same file returns the same object.
 */
package app.text;

import android.content.Context;
import android.graphics.Typeface;

public class FontCatalog {
	/**
	 * lineSpacing defaults to 1.0. typeface is filled lazily by loadTypeface and shared by all
	 * callers.
	 */
	public static class FontEntry
	{
		public String fileName;
		public String displayName;
		/**
		 * Values above 1.0 are set only for Condiment (1.30) and Neon Lights (1.50).
		 */
		public float lineSpacing;
		public Typeface typeface;
		FontEntry(String fileName, String displayName) {
			this.fileName = fileName;
			this.displayName = displayName;
			this.lineSpacing = 1.0f;
			this.typeface = null;
		}
		FontEntry(String fileName, String displayName, float lineSpacing) {
			this.fileName = fileName;
			this.displayName = displayName;
			this.lineSpacing = lineSpacing;
			this.typeface = null;
		}
	}

	/**
	 * Array order is the public numbering: array slot p is index p + 1 for getLineSpacing and
	 * getFileName, so index 1 is akronim.ttf and reordering shifts every index callers use.
	 * PresetImageAdapter in mode 5 also shows one thumbnail per entry, using count().
	 */
	private static final FontEntry[] FONTS = {
		new FontEntry("akronim.ttf", "Akronim"),
		new FontEntry("alfaslabone.ttf", "Alfa Slab One"),
		new FontEntry("blippo.ttf", "Blippo"),
		new FontEntry("bonbon.ttf", "Bonbon"),
		new FontEntry("condiment.ttf", "Condiment", 1.30f),
		new FontEntry("crafty.ttf", "Crafty Girls"),
		new FontEntry("eater.ttf", "Eater"),
		new FontEntry("ewert.ttf", "Ewert"),
		new FontEntry("fontdiner.ttf", "Fontdiner Swanky"),
		new FontEntry("geostarfill.ttf", "Geostar Fill"),
		new FontEntry("josefinslab.ttf", "Josefin Slab"),
		new FontEntry("monoton.ttf", "Monoton"),
		new FontEntry("muli.ttf", "Muli"),
		new FontEntry("neon.ttf", "Neon Lights", 1.50f),
		new FontEntry("nosifer.ttf", "Nosifer"),
		new FontEntry("pacifico.ttf", "Pacifico"),
		new FontEntry("reenie.ttf", "Reenie Beanie"),
		new FontEntry("ringm.ttf", "Rings Lord"),
		new FontEntry("sancreek.ttf", "Sancreek"),
		new FontEntry("thegirlnextdoor.ttf", "The Girl Next Door"),
		new FontEntry("vt323.ttf", "VT 323"),
		new FontEntry("caesar.ttf", "Roman Caesar"),
		new FontEntry("geo.ttf", "G E O"),
		new FontEntry("jacques.ttf", "Jacques F. Shadow"),
		new FontEntry("kinkie.ttf", "Kinkie Love"),
		new FontEntry("newrocker.otf", "New Rocker"),
		new FontEntry("notethis.ttf", "Note This"),
		new FontEntry("dancing.ttf", "Dancing Script"),
		new FontEntry("faster.ttf", "Faster One"),
		new FontEntry("megrim.ttf", "Megrim"),
		new FontEntry("monofett.ttf", "Monofett"),
		new FontEntry("android1.kkk", "Android Normal"),
		new FontEntry("android2.kkk", "Android Serif"),
		new FontEntry("android3.kkk", "Android Monospace"),
		new FontEntry("cutivemono.ttf", "Cutive Mono"),
		new FontEntry("fascinate.ttf", "Fascinate"),
		new FontEntry("londrina.ttf", "Londrina Out"),
		new FontEntry("missfajardose.ttf", "Miss Fajardose"),
		new FontEntry("dumb3d.ttf", "3D Dumb"),
		new FontEntry("christmasmount.ttf", "Christmas Mount"),
		new FontEntry("alegreyathin.ttf", "Alegreya Thin"),
		new FontEntry("earwig.ttf", "Earwig Factory"),
		new FontEntry("japan.ttf", "Japan City"),
		new FontEntry("mystery.ttf", "Mystery Quest"),
		new FontEntry("piedra.otf", "Stoneage"),
	};

	public static int count() {
		return FONTS.length;
	}
	
	/**
	 * The index is 1-based, so 0 and out-of-range values give line spacing 1.0. getLineSpacing(5)
	 * returns 1.30 for Condiment.
	 */
	public static float getLineSpacing(int index) {
		int pos = index - 1;
		if (pos >= 0 && pos < FONTS.length) {
			return FONTS[pos].lineSpacing;
		}
		return 1.0f;
	}

	/**
	 * Same 1-based rule as getLineSpacing: getFileName(1) gives "akronim.ttf", while 0 or any
	 * index past the end gives an empty string.
	 */
	public static String getFileName(int index) {
		int pos = index - 1;
		if (pos >= 0 && pos < FONTS.length) {
			return FONTS[pos].fileName;
		}
		return "";
	}

	/**
	 * Finds the entry by exact file name and returns its cached typeface, building it once; a null
	 * or unknown name returns null.
	 */
	public static Typeface loadTypeface(Context context, String fileName) {
		if (fileName != null) {
			for (int f = 0; f < FONTS.length; f++) {
				if (fileName.equals(FONTS[f].fileName)) {
					if (FONTS[f].typeface == null) {
						Typeface t;
						// The three .kkk names are not asset files: they map to the platform
						// default, serif italic and monospace faces, and every other name is read
						// from the fonts/ assets folder.
						if (fileName.equals("android1.kkk")) // android fonts
							t = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
						else if (fileName.equals("android2.kkk"))
							t = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
						else if (fileName.equals("android3.kkk"))
							t = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
						else t = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
						// Stored in the static table, so the cache lives as long as the class is
						// loaded.
						FONTS[f].typeface = t;
					}
					return FONTS[f].typeface;
				}
			}
		}
		return null;
	}
}
