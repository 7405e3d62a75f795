/*
 * Renders multi-line text into a caller-supplied Bitmap using one shared anti-aliased Paint and a
 * numbered effect preset, and measures how large that bitmap must be. setTextStyle has to run
 * before measuring or drawing: it stores the TextStyle, and applyTypeface loads the font, sets the
 * text size to 70 times the style scale and sets the line spacing that later calls read.
 * measureText and drawTextToBitmap derive margins and line heights the same way, from the bounds
 * of "O" and an accented sample string, so their layouts agree. Each effect method draws one line
 * in several passes, resetting style, stroke, colour, mask filter or shader on the shared paint;
 * textured effects tile an asset bitmap fetched through the optional BitmapCache. setTextStyle,
 * measureText, computeRotatedSize and drawTextToBitmap are synchronized on the renderer because
 * the paint and style are shared mutable state.
 */
package app.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.dorreza.textt1.BitmapIo;
import com.dorreza.textt1.MainActivity;
import cache.BitmapCache;

/**
 * TextRenderer - handles text rendering with various effects
 *
 * Does text measurement, and drawTextToBitmap() that actually draws the text, with various shaders.
 */
public class TextRenderer {
    /**
     * Used only to open asset files: texture bitmaps in loadTexture and bundled font files in
     * applyTypeface.
     */
    private Context                context;

    /**
     * Supplies typefaces by name when the style carries a font name; when this is null such a font
     * cannot be resolved and applyTypeface leaves the previous typeface on the paint.
     */
    private FontProvider           fontProvider;
    /**
     * Optional texture cache keyed by asset path; when null, loadTexture reads the asset from disk
     * on every textured line drawn.
     */
    private BitmapCache bitmapCache;

    /**
     * The single Paint every pass draws with. Each pass sets the style, colour, stroke width, mask
     * filter and shader it relies on, and settings a pass does not reset carry over into the next
     * pass and the next call. Text alignment set by drawTextToBitmap also stays on the paint
     * between calls.
     */
    private Paint                  paint       = null;
    /**
     * Null until setTextStyle runs; measureText, applyTypeface, drawTextToBitmap and every effect
     * method dereference it, so they need setTextStyle first.
     */
    private TextStyle              textStyle   = null;

    /**
     * Only prepares the paint; no typeface or text size is set here, so until applyTypeface
     * succeeds, measurements and drawing use the Paint's default font and size.
     */
    public TextRenderer(Context ctx, BitmapCache cache, FontProvider fProv) {
        super();
        context = ctx;
        bitmapCache = cache;
        fontProvider = fProv;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setTextAlign(Align.LEFT);
    }

    /**
     * Multiplier on the gap between lines, which measureText and drawTextToBitmap both compute as
     * 0.1 * margin * lineSpacing; applyTypeface sets it per font or preset.
     */
    private float lineSpacing = 1;
    /**
     * applyTypeface resets both skews to 0; drawTextToBitmap starts drawing at margin * (1 +
     * skew), so a skew of 0.5 moves the start point half a margin further in.
     */
    private float skewX;
    private float skewY;

    /**
     * When true, the fill pass of several effects adds an EmbossMaskFilter so the glyphs look
     * raised; it starts false.
     */
    private boolean embossed = false;

    /**
     * Textured effect in three passes: a wide, solid-blurred stroke in the style colour forms a
     * halo, a one-pixel white stroke shifted up-left gives a highlight edge, and a fill with the
     * tiled texture goes on top. The texture shader has no local matrix, so it is anchored to the
     * canvas origin and the pattern does not move with the text.
     */
    private void drawCarpetText(Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        // Fetched on every line drawn; with a cache present, only the first call for this path
        // reads the asset.
        Bitmap carpetBitmap = loadTexture("textures/carpet0020.jpg");

        {
            // Drawn first so later passes cover its inner part and only the 8px outer band shows.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            // SOLID keeps the stroke opaque and adds a blurred fringe outside it, widening the
            // halo.
            paint.setMaskFilter(new BlurMaskFilter(8, Blur.SOLID));
            paint.setColor(color);
            canvas.drawText(line, left, top, paint);
            // Cleared so the white highlight that follows is drawn sharp.
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            // Offset one pixel left and up; the texture fill at the true position covers most of
            // it, leaving a light edge on the upper-left of each glyph.
            canvas.drawText(line, left - 1, top - 1, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            // REPEAT on both axes tiles the texture so text of any size is covered.
            BitmapShader finalShader = new BitmapShader(carpetBitmap, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);

            paint.setShader(finalShader);
            canvas.drawText(line, left, top, paint);
            // Must be cleared; otherwise the next pass, or the next effect, would paint with the
            // texture instead of its colour.
            paint.setShader(null);
            paint.setMaskFilter(null);
        }
    }

    /**
     * Same three passes as drawCarpetText (coloured halo, white highlight, textured fill) with a
     * wood texture.
     */
    private void drawWoodText(Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        // Cached by path after the first load when a cache is present.
        Bitmap woodBitmap = loadTexture("textures/woodfine0032.jpg");

        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            // Solid blur widens the coloured halo behind the textured fill.
            paint.setMaskFilter(new BlurMaskFilter(8, Blur.SOLID));
            paint.setColor(color);
            canvas.drawText(line, left, top, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            // One-pixel up-left offset leaves a white rim visible around the fill.
            canvas.drawText(line, left - 1, top - 1, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            // Tiled from the canvas origin, so every line shares one continuous pattern.
            BitmapShader finalShader = new BitmapShader(woodBitmap, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);

            paint.setShader(finalShader);
            canvas.drawText(line, left, top, paint);
            // Reset so following passes draw with plain colours.
            paint.setShader(null);
            paint.setMaskFilter(null);
        }
    }

    /**
     * Same three passes as drawCarpetText with a brick texture.
     */
    private void drawBrickText(Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        // Loaded or taken from the cache for every line drawn.
        Bitmap brickBitmap = loadTexture("textures/brickround0046.jpg");

        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            // Solid blur fringe around the 8px stroke gives the halo its soft outer edge.
            paint.setMaskFilter(new BlurMaskFilter(8, Blur.SOLID));
            paint.setColor(color);
            canvas.drawText(line, left, top, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            // White one-pixel edge on the upper-left, left visible by the fill that follows.
            canvas.drawText(line, left - 1, top - 1, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            BitmapShader finalShader = new BitmapShader(brickBitmap, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);

            // Shader on the paint overrides the colour set by the earlier passes.
            paint.setShader(finalShader);
            canvas.drawText(line, left, top, paint);
            // Reset so later passes draw with colours again.
            paint.setShader(null);
            paint.setMaskFilter(null);
        }
    }

    /**
     * Textured effect with a soft shadow and a dark outline. The shadow is a 12px normal-blurred
     * stroke at half brightness, shifted 2px right and down; then come the white highlight and the
     * texture fill, and a thin outline at half brightness is drawn last so it sits above the
     * texture.
     */
    private void drawLeafText(Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        Bitmap dryleavesBitmap = loadTexture("textures/leavesdead0033.jpg");

        {
            // scaleBrightness returns an opaque colour, so the alpha must be applied after it;
            // reversing these two steps would lose the 0xB0 alpha.
            int effectColor = scaleBrightness(color, 0.5f);
            effectColor = withAlpha(0xB0, effectColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(12);
            // NORMAL blur spreads the stroke both inward and outward, giving a soft shadow rather
            // than a solid band.
            paint.setMaskFilter(new BlurMaskFilter(12, Blur.NORMAL));
            paint.setColor(effectColor);
            // Offset down-right so the shadow shows mainly on that side.
            canvas.drawText(line, left + 2, top + 2, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            canvas.drawText(line, left - 1, top - 1, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            BitmapShader finalShader = new BitmapShader(dryleavesBitmap, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);

            // Texture fill covers the inner part of the shadow and highlight.
            paint.setShader(finalShader);
            canvas.drawText(line, left, top, paint);
            paint.setShader(null);
            paint.setMaskFilter(null);
        }
        {
            // Same half-brightness colour as the shadow but fully opaque, because this time no
            // alpha is applied.
            int effectColor = scaleBrightness(color, 0.5f);
            paint.setStyle(Paint.Style.STROKE);
            // A 0.7px stroke gives a hairline outline over the texture.
            paint.setStrokeWidth(0.7f);
            paint.setColor(effectColor);
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * Draws only a single fill in the style colour; it sets no mask filter, so its output matches
     * drawPlainText.
     */
    private void drawPlainShadowText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(line, left, top, paint);
        paint.setMaskFilter(null);
    }

    /**
     * Soft halo plus fill. The halo is a 9px normal-blurred stroke centred on the glyphs (no
     * offset) in a 70%-saturation version of the text colour at alpha 0x50, so it reads as a faint
     * tinted glow.
     */
    private void drawSoftShadowText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        // Saturation is scaled before alpha is added because scaleSaturation returns an opaque
        // colour.
        int effectColor = scaleSaturation(color, 0.7f);
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(9);
            paint.setMaskFilter(new BlurMaskFilter(9, Blur.NORMAL));
            // For example, an opaque colour becomes the desaturated colour with alpha 0x50, about
            // 31% opacity.
            paint.setColor(withAlpha(0x50, effectColor));
            canvas.drawText(line, left, top, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            // The emboss filter takes a light direction, ambient level, specular strength and blur
            // radius; light comes from (1,1,1).
            if (embossed) {
                // Set emboss mask filter
                MaskFilter emboss = new EmbossMaskFilter(new float[]{1, 1, 1},
                        0.5f, 10, 2);
                paint.setMaskFilter(emboss);
            }
            paint.setColor(color);
            canvas.drawText(line, left, top, paint);
            // Cleared so the next line or effect is not embossed.
            paint.setMaskFilter(null);
        }
    }

    /**
     * Hard shadow offset left and down by twice the style scale, drawn in a half-brightness
     * version of the colour at alpha 0x60 and then covered by the text fill.
     */
    private void drawDoubleShadowText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        int effectColor = scaleBrightness(color, 0.5f);
        effectColor = withAlpha(0x60, effectColor);

        // Scales with the text: at scale 1.5 the shadow sits 3px left and 3px below the text.
        final float diff = 2 * textStyle.getScale();

        paint.setStyle(Paint.Style.FILL); //crisper
        paint.setColor(effectColor);
        // The shadow goes first so the text fill covers it.
        canvas.drawText(line, left - diff, top + diff, paint);
        paint.setColor(color);
        canvas.drawText(line, left, top, paint);
    }

    /**
     * Like drawDoubleShadowText but the shadow sits right and down by 2.5 times the scale; at
     * scale 2 it is 5px each way.
     */
    private void drawSoftShadow(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        int effectColor = scaleBrightness(color, 0.5f);
        // Alpha is applied after the brightness change because scaleBrightness returns an opaque
        // colour.
        effectColor = withAlpha(0x60, effectColor);

        final float diff = 2.5f * textStyle.getScale();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(effectColor);
        // Drawn before the text so only the down-right part of the shadow stays visible.
        canvas.drawText(line, left + diff, top + diff, paint);
        paint.setColor(color);
        canvas.drawText(line, left, top, paint);
    }

    /**
     * Five passes, back to front: a blurred translucent dark stroke and a thin dark outline, both
     * shifted 2px down-right as the shadow; the text fill; a 4px blurred stroke in the text colour
     * that softens the glyph edge; and a one-pixel white border on top.
     */
    private void drawDropShadowText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        //shadow
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(9);
        paint.setMaskFilter(new BlurMaskFilter(9, Blur.NORMAL));
        // ARGB constant: alpha 0x50 over dark grey, so the blurred shadow stays light.
        paint.setColor(0x50202020);
        canvas.drawText(line, left + 2, top + 2, paint);
        paint.setMaskFilter(null);
        //dark contour around shadow
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        // Same grey as the shadow with higher alpha 0x80, which makes the shadow's edge sharper.
        int effectColor = 0x80202020;
        paint.setColor(effectColor);
        canvas.drawText(line, left + 2, top + 2, paint);
        //the text
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(line, left, top, paint);
        // The fill set no mask filter, so this clear has no effect on the result.
        paint.setMaskFilter(null);
        //contour
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // Blur radius 9 on a 4px stroke spreads the text colour beyond the glyph edge as a glow.
        paint.setMaskFilter(new BlurMaskFilter(9, Blur.NORMAL));
        paint.setColor(color);
        canvas.drawText(line, left, top, paint);
        paint.setMaskFilter(null);
        //border
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.WHITE);
        // Drawn last so the white border stays above the glow.
        canvas.drawText(line, left, top, paint);
    }

    /**
     * Shadow, fill and two outlines: a 3px stroke blurred by 6 in opaque black, offset 5px
     * down-right; the text fill (embossed when enabled); a translucent white 0.5px stroke offset
     * by one pixel as a highlight; and a 1px dark grey outline at the true position.
     */
    private void drawEmbossOutlineText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setMaskFilter(new BlurMaskFilter(6, Blur.NORMAL));
            paint.setColor(0xFF000000);
            // Fixed 5px offset, not scaled by the style scale.
            canvas.drawText(line, left + 5, top + 5, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            // The emboss applies only to the fill pass, not to the outlines drawn after it.
            if (embossed) {
                // Set emboss mask filter
                MaskFilter emboss = new EmbossMaskFilter(new float[]{1, 1, 1},
                        0.5f, 10, 2);
                paint.setMaskFilter(emboss);
            }
            paint.setColor(color);
            canvas.drawText(line, left, top, paint);
            // Cleared before the stroke passes so the outlines are not embossed.
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5f);
            paint.setColor(0xF0FFFFFF);
            // Offset down-right by one pixel so the highlight peeks out beside the dark outline
            // drawn next.
            canvas.drawText(line, left + 1, top + 1, paint);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xFF404040);
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * Single fill in the style colour; it sets no stroke width or mask filter, so any filter left
     * on the paint by earlier code would still apply.
     */
    private void drawPlainText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(line, left, top, paint);
    }

    /**
     * Translucent halo, fill and border, all derived from the text colour. effectColor is the
     * colour at alpha 0x50; fillColor takes it to 80% brightness and reapplies alpha 0xB0;
     * borderColor is at 60% brightness and is fully opaque, because scaleBrightness drops alpha.
     */
    private void drawEmbossShadowText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        int effectColor = withAlpha(0x50, color);
        int fillColor = withAlpha(0xB0, scaleBrightness(effectColor, 0.8f));
        int borderColor = scaleBrightness(effectColor, 0.6f);
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(9);
            paint.setMaskFilter(new BlurMaskFilter(9, Blur.NORMAL));
            paint.setColor(effectColor);
            // A 9px normal-blurred halo centred on the glyphs.
            canvas.drawText(line, left, top, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            if (embossed) {
                // Set emboss mask filter
                MaskFilter emboss = new EmbossMaskFilter(new float[]{1, 1, 1},
                        0.5f, 10, 2);
                paint.setMaskFilter(emboss);
            }
            paint.setColor(fillColor);
            // Translucent fill lets the halo show through the glyphs.
            canvas.drawText(line, left, top, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5f);
            paint.setColor(0xF0FFFFFF);
            // Near-white highlight offset by one pixel down-right.
            canvas.drawText(line, left + 1, top + 1, paint);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(borderColor);
            // Opaque darker outline at the true position frames the glyphs.
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * Fake 3D depth: three copies stepped down-right, each less saturated the farther back it
     * sits, drawn farthest first so the nearer ones cover them, then the text, a light highlight
     * and a dark outline.
     */
    private void drawExtrudedText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        int color1 = scaleSaturation(color, 0.70f);
        int color2 = scaleSaturation(color, 0.50f);
        int color3 = scaleSaturation(color, 0.30f);
        // At scale 1 gap1 is 8, giving layer offsets of 8, 5.28 and 2.64 pixels.
        float gap1 = 8.0f * textStyle.getScale();

        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color3);
            // The farthest, 30%-saturation layer goes first so the others overlap it.
            canvas.drawText(line, left + gap1, top + gap1, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color2);
            canvas.drawText(line, left + gap1 * 0.66f, top + gap1 * 0.66f, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color1);
            canvas.drawText(line, left + gap1 * 0.33f, top + gap1 * 0.33f, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            // The true-colour text sits on top of the stack.
            canvas.drawText(line, left, top, paint);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5f);
            paint.setColor(0xF0FFFFFF);
            // Translucent white hairline offset by one pixel as the highlight.
            canvas.drawText(line, left + 1, top + 1, paint);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xFF202020);
            // Dark outline at the true position closes the effect.
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * The style colour shows only as a wide 16px border band; a black fill shifted up-left gives a
     * shadowed edge, and a light grey fill at the true position covers the glyph bodies.
     */
    private void drawBeveledText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(16);
            paint.setColor(color);
            // Stroke is centred on the glyph outline, so about 8px of colour shows outside the
            // glyphs once the fills cover the inside.
            canvas.drawText(line, left, top, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF000000);
            // Shifted one pixel up-left so a thin black edge stays visible beside the grey fill.
            canvas.drawText(line, left - 1, top - 1, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFEEEEEE);
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * Same three passes as drawCarpetText with a PNG texture, so transparent texture pixels let
     * the halo show through.
     */
    private void drawBrushedText(Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        // Loaded or taken from the cache for every line drawn.
        Bitmap brushedBitmap = loadTexture("textures/brushed.png");

        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            // Solid blur widens the halo behind the texture.
            paint.setMaskFilter(new BlurMaskFilter(8, Blur.SOLID));
            paint.setColor(color);
            canvas.drawText(line, left, top, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            // White highlight shifted one pixel up-left.
            canvas.drawText(line, left - 1, top - 1, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            // Tiled over the whole canvas; only the glyph fill shows it.
            BitmapShader finalShader = new BitmapShader(brushedBitmap, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);

            paint.setShader(finalShader);
            canvas.drawText(line, left, top, paint);
            // Cleared so later passes use plain colours.
            paint.setShader(null);
            paint.setMaskFilter(null);
        }
    }

    /**
     * A wide 16px stroke blurred by 16 in a very dark version of the text colour (20% brightness)
     * surrounds the glyphs, then the fill in the text colour goes on top.
     */
    private void drawBlurGlowText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        // For example, a colour at full value drops to 0.2 value while keeping hue and saturation,
        // and becomes opaque.
        int effectColor = scaleBrightness(color, 0.2f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(16f);
        paint.setMaskFilter(new BlurMaskFilter(16f, Blur.NORMAL));
        paint.setColor(effectColor);
        // Centred behind the glyphs, so the glow spreads evenly on every side.
        canvas.drawText(line, left, top, paint);
        paint.setMaskFilter(null);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(line, left, top, paint);
        // No filter was set for the fill, so this clear does nothing.
        paint.setMaskFilter(null);
    }

    /**
     * Same three passes as drawCarpetText with an ice texture.
     */
    private void drawIceText(Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        // Loaded or taken from the cache for every line drawn.
        Bitmap iceBitmap = loadTexture("textures/ice01.jpg");

        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            // Solid blur gives the halo an opaque core and a blurred rim.
            paint.setMaskFilter(new BlurMaskFilter(8, Blur.SOLID));
            paint.setColor(color);
            canvas.drawText(line, left, top, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            // White highlight shifted one pixel up-left.
            canvas.drawText(line, left - 1, top - 1, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            // Repeat tiling on both axes fills glyphs of any size.
            BitmapShader finalShader = new BitmapShader(iceBitmap, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);

            paint.setShader(finalShader);
            canvas.drawText(line, left, top, paint);
            // Reset so later passes draw with colours.
            paint.setShader(null);
            paint.setMaskFilter(null);
        }
    }


    /**
     * Same passes as drawEmbossOutlineText except the offset shadow is translucent (alpha 0xCF)
     * instead of opaque black.
     */
    private void drawBlurShadowText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setMaskFilter(new BlurMaskFilter(6, Blur.NORMAL));
            paint.setColor(0xCF000000);
            // Fixed 5px offset down-right, regardless of scale.
            canvas.drawText(line, left + 5, top + 5, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            // Emboss is added only when the embossed flag is set.
            if (embossed) {
                // Set emboss mask filter
                MaskFilter emboss = new EmbossMaskFilter(new float[]{1, 1, 1},
                        0.5f, 10, 2);
                paint.setMaskFilter(emboss);
            }
            paint.setColor(color);
            canvas.drawText(line, left, top, paint);
            // Cleared before the outline passes.
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5f);
            paint.setColor(0xF0FFFFFF);
            // Highlight offset by one pixel down-right.
            canvas.drawText(line, left + 1, top + 1, paint);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xFF404040);
            // Dark grey outline at the true position.
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * White copy one pixel up-left, covered by the coloured text, leaving a thin white edge above
     * and to the left.
     */
    private void drawOffsetOutlineText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // Must be drawn before the text or it would cover it.
        canvas.drawText(line, left - 1, top - 1, paint);
        paint.setColor(color);
        canvas.drawText(line, left, top, paint);
    }

    /**
     * Black copy two pixels up-left under the text fill, so the shadow shows above and to the
     * left.
     */
    private void drawOffsetShadowText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        // Shadow first so the coloured text covers most of it.
        canvas.drawText(line, left - 2, top - 2, paint);
        paint.setColor(color);
        canvas.drawText(line, left, top, paint);
    }

    /**
     * A black 12px stroke blurred by 12 forms a dark glow centred behind the glyphs, then the text
     * fill goes on top.
     */
    private void drawGlowShadowText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12f);
        paint.setMaskFilter(new BlurMaskFilter(12f, Blur.NORMAL));

        paint.setColor(Color.BLACK);
        // No offset, so the dark glow surrounds the glyphs evenly.
        canvas.drawText(line, left, top, paint);
        paint.setMaskFilter(null);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(line, left, top, paint);
        // The fill set no filter, so this clear does nothing.
        paint.setMaskFilter(null);
    }

    /**
     * Sticker-style outline: a 23px black stroke, a 20px white stroke over it that leaves a black
     * rim of about 1.5px, and the text fill shifted one pixel up-left.
     */
    private void drawOutlineText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(23);
            paint.setColor(Color.BLACK);
            // Half-pixel offset makes the black rim slightly wider on the lower-right side.
            canvas.drawText(line, left + 0.5F, top + 0.5F, paint);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(20);
            paint.setColor(Color.WHITE);
            // Narrower than the black stroke, so black shows only at the outer edge.
            canvas.drawText(line, left, top, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            // The fill is offset up-left by one pixel, not at the stroke position.
            canvas.drawText(line, left - 1, top - 1, paint);
        }
    }

    /**
     * Same stacking as drawExtrudedText, but the depth layers come from the fixed colour constant
     * 0xFF188254 at 90%, 60% and 30% saturation, so the style colour affects only the front layer.
     */
    private void drawLayeredText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        int color1 = scaleSaturation(0xFF188254, 0.9f);
        int color2 = scaleSaturation(0xFF188254, 0.6f);
        int color3 = scaleSaturation(0xFF188254, 0.3f);
        // At scale 1 gap1 is 6, so the layers sit 6, 3.96 and 1.98 pixels down-right.
        float gap1 = 6.0f * textStyle.getScale();

        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color3);
            // The farthest, least saturated layer goes first.
            canvas.drawText(line, left + gap1, top + gap1, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color2);
            canvas.drawText(line, left + gap1 * 0.66f, top + gap1 * 0.66f, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color1);
            canvas.drawText(line, left + gap1 * 0.33f, top + gap1 * 0.33f, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            // Text in the style colour covers the front of the stack.
            canvas.drawText(line, left, top, paint);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5f);
            paint.setColor(0xF0FFFFFF);
            // Translucent white hairline highlight offset by one pixel.
            canvas.drawText(line, left + 1, top + 1, paint);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xFF202020);
            // Dark outline at the true position.
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * A dark blurred aura offset 2px down-right, the text fill, a thin dark stroke shifted one
     * pixel up-left, and a translucent white outline at the true position.
     */
    private void drawInsetText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        int effectColor = scaleSaturation(color, 0.25f);
        //aura
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(9);
        paint.setMaskFilter(new BlurMaskFilter(9, Blur.NORMAL));
        paint.setColor(0xA0101010);
        // Offset down-right so the dark aura shows mostly below and to the right.
        canvas.drawText(line, left + 2, top + 2, paint);
        paint.setMaskFilter(null);
        //text itself
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(line, left, top, paint);
        //dark border
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.5f);
        paint.setColor(0xF0202020);
        // One pixel up-left, so the dark edge and the white outline sit on opposite sides.
        canvas.drawText(line, left - 1, top - 1, paint);
        //white outside
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0xC0FFFFFF);
        canvas.drawText(line, left, top, paint);
    }

    /**
     * Fills the glyphs with a vertical gradient and adds a thin black outline.
     */
    private void drawMirrorGradientText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        {
            paint.setStyle(Paint.Style.FILL);
            // The gradient runs from y=0 to y=20 in canvas coordinates, not relative to the line,
            // with MIRROR tiling, so it alternates from 0xFFFFFF00 to the text colour and back
            // every 20 pixels down the canvas. This length does not change with the text scale.
            LinearGradient gradient = new LinearGradient(0, 0, 0, 20, 0xFFFFFF00, color, Shader.TileMode.MIRROR);
            paint.setShader(gradient);
            canvas.drawText(line, left, top, paint);
            // Cleared so the outline pass uses its black colour.
            paint.setShader(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5f);
            paint.setColor(0xFF000000);
            // Thin black outline over the gradient fill.
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * A thin blurred stroke in a 55%-brightness version of the colour, offset 2px down-right as a
     * soft shadow; then the fill (embossed when enabled) and a near-white 0.5px outline. The
     * drawing is the same as drawSoftOutlineText.
     */
    private void drawSoftStrokeText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        int effectColor = scaleBrightness(color, 0.55f);
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            // The blur radius (6) is larger than the 2px stroke, so the shadow is mostly blur.
            paint.setMaskFilter(new BlurMaskFilter(6, Blur.NORMAL));
            paint.setColor(effectColor);
            canvas.drawText(line, left + 2, top + 2, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            if (embossed) {
                // Set emboss mask filter
                MaskFilter emboss = new EmbossMaskFilter(new float[]{1, 1, 1},
                        0.5f, 10, 2);
                // Emboss is added only when the embossed flag is set.
                paint.setMaskFilter(emboss);
            }
            paint.setColor(color);
            canvas.drawText(line, left, top, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5f);
            paint.setColor(0xFFF0F0F0);
            // Near-white hairline at the true position, with no offset.
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * The same passes and colours as drawSoftStrokeText; preset 34 uses it.
     */
    private void drawSoftOutlineText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        // 55% brightness, opaque because scaleBrightness drops alpha.
        int effectColor = scaleBrightness(color, 0.55f);
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setMaskFilter(new BlurMaskFilter(6, Blur.NORMAL));
            paint.setColor(effectColor);
            // Soft shadow offset 2px down-right.
            canvas.drawText(line, left + 2, top + 2, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            if (embossed) {
                // Set emboss mask filter
                MaskFilter emboss = new EmbossMaskFilter(new float[]{1, 1, 1},
                        0.5f, 10, 2);
                paint.setMaskFilter(emboss);
            }
            paint.setColor(color);
            canvas.drawText(line, left, top, paint);
            // Cleared so the outline is not embossed.
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5f);
            paint.setColor(0xFFF0F0F0);
            // Near-white hairline at the true position.
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * Textured effect with a thinner halo (2px, solid blur 2) than the other texture effects. When
     * the texture cannot be loaded it returns before drawing anything, so that line stays blank.
     */
    private void drawCheckerboardText(Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        // Loaded or taken from the cache for every line drawn.
        Bitmap checkerboardBitmap = loadTexture("textures/floorscheckerboard0025.jpg");
        if (checkerboardBitmap == null) {
            return;
        }

        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setMaskFilter(new BlurMaskFilter(2, Blur.SOLID));
            paint.setColor(color);
            // A thin coloured halo behind the texture fill.
            canvas.drawText(line, left, top, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            // White highlight one pixel up-left.
            canvas.drawText(line, left - 1, top - 1, paint);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            BitmapShader finalShader = new BitmapShader(checkerboardBitmap, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);

            paint.setShader(finalShader);
            canvas.drawText(line, left, top, paint);
            // Cleared so later passes use plain colours.
            paint.setShader(null);
            paint.setMaskFilter(null);
        }
    }

    /**
     * A dark blurred aura offset down-right, a gradient fill, a white highlight and a black
     * outline.
     */
    private void drawGradientText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        // Quarter-saturation version of the text colour, used as the start colour of the gradient.
        int effectColor = scaleSaturation(color, 0.25f);
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(9);
            paint.setMaskFilter(new BlurMaskFilter(9, Blur.NORMAL));
            paint.setColor(0xA0101010);
            // Offset 2px down-right, like the aura in drawInsetText.
            canvas.drawText(line, left + 2, top + 2, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            if (embossed) {
                // Set emboss mask filter
                MaskFilter emboss = new EmbossMaskFilter(new float[]{1, 1, 1},
                        0.5f, 10, 2);
                paint.setMaskFilter(emboss);
            }
            // Vertical gradient in canvas coordinates over 20px with MIRROR tiling, blending from
            // the pale colour to the full text colour and back as it moves down the canvas.
            LinearGradient gradient = new LinearGradient(0, 0, 0, 20, effectColor, color, Shader.TileMode.MIRROR);
            paint.setShader(gradient);
            canvas.drawText(line, left, top, paint);
            paint.setShader(null);
            // Both shader and emboss are cleared before the stroke passes.
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5f);
            paint.setColor(0xF0FFFFFF);
            // Translucent white highlight offset by one pixel.
            canvas.drawText(line, left + 1, top + 1, paint);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xFF000000);
            // Opaque black outline at the true position.
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * Soft shadow like drawLeafText, then a gradient fill from the constant 0xFF400040 to the text
     * colour, then a white highlight; unlike drawGradientOutlineText it adds no dark outline.
     */
    private void drawGradientGlowText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        {
            int effectColor = scaleBrightness(color, 0.5f);
            // Alpha 0xB0 is applied after the brightness change, which returns an opaque colour.
            effectColor = withAlpha(0xB0, effectColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(12);
            paint.setMaskFilter(new BlurMaskFilter(12, Blur.NORMAL));
            paint.setColor(effectColor);
            // Shadow offset 2px down-right.
            canvas.drawText(line, left + 2, top + 2, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            if (embossed) {
                // Set emboss mask filter
                MaskFilter emboss = new EmbossMaskFilter(new float[]{1, 1, 1},
                        0.5f, 10, 2);
                paint.setMaskFilter(emboss);
            }
            // A 20px canvas-space gradient mirrored down the canvas, so lines at different heights
            // get different parts of the blend.
            LinearGradient gradient = new LinearGradient(0, 0, 0, 20, 0xFF400040, color, Shader.TileMode.MIRROR);
            paint.setShader(gradient);
            canvas.drawText(line, left, top, paint);
            paint.setShader(null);
            // Cleared so the highlight draws in plain white.
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5f);
            paint.setColor(0xFFFFFFFF);
            // Opaque white hairline offset by one pixel down-right.
            canvas.drawText(line, left + 1, top + 1, paint);
        }
    }

    /**
     * Like drawGradientGlowText but the gradient starts from the constant 0xFFFFCD37 and a 1.5px
     * black outline is drawn last.
     */
    private void drawGradientOutlineText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        {
            int effectColor = scaleBrightness(color, 0.5f);
            // Translucent half-brightness shadow colour; alpha comes last because scaleBrightness
            // drops it.
            effectColor = withAlpha(0xB0, effectColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(12);
            paint.setMaskFilter(new BlurMaskFilter(12, Blur.NORMAL));
            paint.setColor(effectColor);
            // Shadow offset 2px down-right.
            canvas.drawText(line, left + 2, top + 2, paint);
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.FILL);
            if (embossed) {
                // Set emboss mask filter
                MaskFilter emboss = new EmbossMaskFilter(new float[]{1, 1, 1},
                        0.5f, 10, 2);
                paint.setMaskFilter(emboss);
            }
            // The same 20px mirrored canvas-space gradient as the other gradient effects.
            LinearGradient gradient = new LinearGradient(0, 0, 0, 20, 0xFFFFCD37, color, Shader.TileMode.MIRROR);
            paint.setShader(gradient);
            canvas.drawText(line, left, top, paint);
            paint.setShader(null);
            // Cleared before the outline passes.
            paint.setMaskFilter(null);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5f);
            paint.setColor(0xF0FFFFFF);
            // Translucent white highlight offset by one pixel.
            canvas.drawText(line, left + 1, top + 1, paint);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setColor(0xFF000000);
            // A slightly wider black outline than in drawGradientText.
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * Ten black copies stepped down-left, drawn before the text, merge into a solid dark
     * extrusion; then the text fill and a black outline.
     */
    private void drawEtchedText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();
        // At scale 1 gap is 5, so the copies sit 0.5, 1.0 ... 5.0 pixels left and down.
        float gap = 5.0f * textStyle.getScale();

        {
            // FILL_AND_STROKE with width 1 thickens each copy so neighbouring steps overlap
            // without gaps.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1);

            // Steps of one tenth of the gap; a larger scale widens the steps instead of adding
            // more copies.
            for (int i = 1; i <= 10; i++) {
                float temp = i * .1f * gap;
                canvas.drawText(line, left - temp, top + temp, paint);
            }
        }
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            // The text fill covers the nearest end of the extrusion.
            canvas.drawText(line, left, top, paint);
        }
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1);
            // A black outline on top separates the text from its extrusion.
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * Draw neon
     */
    private void drawNeonText(final Canvas canvas, final float left, final float top, final String line) {
        // The same passes and colours as drawEmbossShadowText: a translucent blurred halo, a fill
        // at 80% brightness and alpha 0xB0, and an opaque 60%-brightness border.
        int color = textStyle.getTextColor();
        {
            int effectColor = withAlpha(0x50, color);
            // withAlpha runs after scaleBrightness here because scaleBrightness drops the 0x50
            // alpha.
            int effectColor2 = withAlpha(0xB0, scaleBrightness(effectColor, 0.8f));
            // No alpha is applied afterwards, so the border is fully opaque.
            int effectColor3 = scaleBrightness(effectColor, 0.6f);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(9);
            // Blur radius equals the 9px stroke width, so the halo fades out around the glyphs.
            paint.setMaskFilter(new BlurMaskFilter(9, Blur.NORMAL));
            paint.setColor(effectColor);
            canvas.drawText(line, left, top, paint);
            paint.setMaskFilter(null);

            // Set the paint to fill the text
            paint.setStyle(Paint.Style.FILL);
            if (embossed) {
                // Set emboss mask filter
                MaskFilter emboss = new EmbossMaskFilter(new float[]{1, 1, 1},
                        0.5f, 10, 2);
                paint.setMaskFilter(emboss);
            }
            paint.setColor(effectColor2);
            canvas.drawText(line, left, top, paint);
            // Cleared so the border stroke is not embossed.
            paint.setMaskFilter(null);

            // Add a border
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(effectColor3);
            canvas.drawText(line, left, top, paint);
        }
    }

    /**
     * Draws the same as drawOffsetOutlineText: a white copy one pixel up-left under the text fill.
     */
    private void drawWhiteShadowText(final Canvas canvas, final float left, final float top, final String line) {
        final int color = textStyle.getTextColor();

        // Add a white shadow
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(line, left - 1, top - 1, paint);

        // Finally, draw the text itself
        paint.setColor(color);
        canvas.drawText(line, left, top, paint);
    }

    /**
     * Convert color to the provided value (0-255), keeping other channels.
     */
    private int withAlpha(int alpha, int baseColor) {
        // Replaces only the alpha channel, so the colour keeps its RGB. For example,
        // withAlpha(0x50, 0xFF336699) gives 0x50336699. Values outside 0-255 are not range-checked
        // here.
        return Color.argb(alpha, Color.red(baseColor), Color.green(baseColor),
                Color.blue(baseColor));
    }

    /**
     * Increase or decrease brightness (HSV) of a color, by the given factor.
     */
    private int scaleBrightness(int baseColor, float scale) {
        // Multiplies the HSV value and clamps it to [0, 1], keeping hue and saturation; a value of
        // 0.8 with scale 0.5 becomes 0.4, and any result above 1 is held at 1. HSVToColor returns
        // an opaque colour, so any alpha in baseColor is lost; callers apply withAlpha afterwards
        // when they need transparency.
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);
        hsv[2] *= scale;
        if (hsv[2] <= 0)
            hsv[2] = 0;
        if (hsv[2] >= 1)
            hsv[2] = 1;
        baseColor = Color.HSVToColor(hsv);
        return baseColor;
    }

    // load a texture, through the cache when there is one
    private Bitmap loadTexture(String path) {
        // Looks the path up in the cache, loads the asset on a miss, and stores the loaded bitmap
        // in the cache under the same path. With no cache, each call reads the asset.
        Bitmap cBitmap = null;

        if (bitmapCache != null) {
            cBitmap = bitmapCache.get(path);
        }
        if (cBitmap == null) {
            cBitmap = BitmapIo.loadAsset(context, path);
            if (bitmapCache != null) {
                bitmapCache.put(path, cBitmap);
            }
        }
        return cBitmap;
    }

    /**
     * Change the font, based on settings.
     */
    synchronized private void applyTypeface() {
        // Picks a font from three sources in order of precedence: a non-empty font name in the
        // style (resolved through fontProvider), otherwise a catalog font when the font index is
        // positive, otherwise the bundled font tied to the preset index. Line spacing and skews
        // are reset first, so they change even when no typeface is found and the method returns
        // early. Text size and alignment are applied only after a typeface is loaded.
        String fileName = null;

        // Reset before choosing, so a font or preset that sets no spacing falls back to 1.
        lineSpacing = 1;
        skewX = 0;
        skewY = 0;

        int i = textStyle.getFontIndex();
        boolean fromAssetSet = false;
        // A positive font index takes priority over the preset font; its line spacing also comes
        // from the catalog.
        if (i > 0) {
            fileName = FontCatalog.getFileName(i);
            lineSpacing = FontCatalog.getLineSpacing(i);
        } else {

            // Preset numbers match the effect numbers in drawTextToBitmap, so one preset picks
            // both a font and an effect. Some presets share a font file and differ only in line
            // spacing, as 17 and 21 do.
            switch (textStyle.getPresetIndex()) {
                case 1:
                    fileName = "crafty.ttf";
                    lineSpacing = 1;
                    break;
                case 2:
                    fileName = "neon.ttf";
                    lineSpacing = 1.5F;
                    break;
                case 3:
                    fileName = "sancreek.ttf";
                    lineSpacing = 1;
                    break;
                case 4:
                    fileName = "alfaslabone.ttf";
                    lineSpacing = 1;
                    break;
                case 5:
                    fileName = "condiment.ttf";
                    lineSpacing = 1.3F;
                    break;
                case 6:
                    fileName = "ringm.ttf";
                    lineSpacing = 1;
                    break;
                case 7:
                    fileName = "nosifer.ttf";
                    lineSpacing = 1;
                    break;
                case 8:
                    fileName = "reenie.ttf";
                    lineSpacing = 1;
                    break;
                case 9:
                    fileName = "akronim.ttf";
                    lineSpacing = 1;
                    break;
                case 10:
                    fileName = "muli.ttf";
                    lineSpacing = 1;
                    break;
                case 11:
                    fileName = "geo.ttf";
                    lineSpacing = 1;
                    break;
                case 12:
                    fileName = "caesar.ttf";
                    lineSpacing = 1;
                    break;
                case 13:
                    fileName = "kinkie.ttf";
                    lineSpacing = 1;
                    break;
                case 14:
                    fileName = "thegirlnextdoor.ttf";
                    lineSpacing = 1;
                    break;
                case 15:
                    fileName = "blippo.ttf";
                    lineSpacing = 1;
                    break;
                case 16:
                    fileName = "newrocker.otf";
                    lineSpacing = 1;
                    break;
                case 17:
                    fileName = "notethis.ttf";
                    lineSpacing = 1;
                    break;
                case 18:
                    fileName = "faster.ttf";
                    lineSpacing = 1;
                    break;
                case 19:
                    fileName = "megrim.ttf";
                    lineSpacing = 1;
                    break;
                case 20:
                    fileName = "monofett.ttf";
                    lineSpacing = 1;
                    break;
                case 21:
                    fileName = "notethis.ttf";
                    lineSpacing = 1.1F;
                    break;
                case 22:
                    fileName = "blippo.ttf";
                    lineSpacing = 1;
                    break;
                case 23:
                    fileName = "jacques.ttf";
                    lineSpacing = 1;
                    break;
                case 24:
                    fileName = "ewert.ttf";
                    lineSpacing = 1;
                    break;
                case 25:
                    fileName = "pacifico.ttf";
                    lineSpacing = 1.1F;
                    break;
                case 26:
                    fileName = "cutivemono.ttf";
                    lineSpacing = 1;
                    break;
                case 27:
                    fileName = "fascinate.ttf";
                    lineSpacing = 1;
                    break;
                case 28:
                    fileName = "missfajardose.ttf";
                    lineSpacing = 1;
                    break;
                case 29:
                    fileName = "fascinate.ttf";
                    lineSpacing = 1;
                    break;
                case 30:
                    fileName = "alfaslabone.ttf";
                    lineSpacing = 1;
                    break;
                case 31:
                    fileName = "christmasmount.ttf";
                    lineSpacing = 1;
                    break;
                case 32:
                    fileName = "piedra.otf";
                    lineSpacing = 1;
                    break;
                case 33:
                    fileName = "alegreyathin.ttf";
                    lineSpacing = 1;
                    break;
                case 34:
                    fileName = "earwig.ttf";
                    lineSpacing = 1;
                    break;
                // Preset 0 or an unknown preset selects no file; unless the style names a font,
                // the method then returns without changing the paint.
                default:
                    fileName = null;
                    break;
            }
        }

        String fontFileName = null;
        // A non-empty font name overrides both the catalog and preset choices, but the lineSpacing
        // chosen above still applies.
        if (!TextUtils.isEmpty(textStyle.getFontName())) {
            fontFileName = textStyle.getFontName(); // from the font provider
            fromAssetSet = true;
        } else {
            // from pre-loaded assets
            fontFileName = fileName;
        }
        // Returning here keeps whatever typeface and size the paint already had.
        if (fontFileName == null) {
            return;
        }

        Typeface newTypeface = null;
        if (fromAssetSet) {
            // Without a provider a named font cannot load, and the null check below returns early.
            if (fontProvider != null) {
                newTypeface = fontProvider.getTypefaceByName(fontFileName);
            }
        } else {
            newTypeface = FontCatalog.loadTypeface(context, fontFileName);
        }

        // A font that fails to load leaves the previous typeface and text size on the paint.
        if (newTypeface == null) {
            return;
        }

        paint.setTypeface(newTypeface);
        // The base size is 70 units times the style scale; at scale 1.5 the text size is 105.
        paint.setTextSize(70 * textStyle.getScale());
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Get the amount of space need to rotate the provided text size.
     *
     * @param rotationDegrees angle to rotate. Can be negative.
     * @param size            original size of text to rotate. New size is placed back into this vector.
     */
    public synchronized void computeRotatedSize(float rotationDegrees, PointF size) {
        // first compute the size of the rotation
        float w2 = size.x / 2.0f;
        // Rotates the four corners of a w x h rectangle centred on the origin and returns the
        // axis-aligned bounding box, rounded up to whole pixels. For example, 100 x 50 at 90
        // degrees gives 50 x 100. At 45 degrees the corners reach about ±53.03 on both axes, so
        // the result is 107 x 107.
        float h2 = size.y / 2.0f;

        // The angle is negated; because the rectangle is symmetric about the origin, the sign does
        // not change the bounding box size.
        double a = -(float) (rotationDegrees / 180.0 * Math.PI);      // convert to radian

        PointF[] pointA = new PointF[4];
        pointA[0] = new PointF(-w2, -h2);
        pointA[1] = new PointF(w2, -h2);
        pointA[2] = new PointF(w2, h2);
        pointA[3] = new PointF(-w2, h2);

        for (int n = 0; n < 4; n++) {
            // Standard 2D rotation of each corner about the origin.
            pointA[n] = new PointF((float) (pointA[n].x * Math.cos(a) - pointA[n].y * Math.sin(a)),
                    (float) (pointA[n].x * Math.sin(a) + pointA[n].y * Math.cos(a)));
        }

        float maxX = pointA[0].x;
        float maxY = pointA[0].y;
        float minX = pointA[0].x;
        float minY = pointA[0].y;

        // Starts from corner 0 and folds in the other three to find the extents.
        for (int n = 1; n < 4; n++) {
            minX = Math.min(minX, pointA[n].x);
            maxX = Math.max(maxX, pointA[n].x);

            minY = Math.min(minY, pointA[n].y);
            maxY = Math.max(maxY, pointA[n].y);
        }

        float x = maxX - minX;
        float y = maxY - minY;

        // Rounding up ensures the enlarged size is never smaller than the true rotated extent.
        size.x = (float) Math.ceil(x);
        size.y = (float) Math.ceil(y);
    }

    /**
     * Measure the width/height of the provided text (can include \n chars).
     *
     * @param text   string to measure. Can contain \n.
     * @param size   (out) width (x) and height (y) of the given text.
     * @param withRotation whether to enlarge the size so it holds the rotated text
     */
    synchronized public void measureText(String text, final PointF size, boolean withRotation) {
        // The layout has a margin on each side, the accent height for every line, and a gap
        // between lines scaled by lineSpacing. For example, "O" bounds squared to 52, margin type
        // 2 (margin 78), two lines with the widest 300 and accent height 70, and spacing 1 give a
        // height of 78 + 70 + 7.8 + 70 + 78 = 303.8 and a width of 300 + 156 = 456.
        size.x = 0;
        size.y = 0;

        final int marginType = textStyle.getMargins();

        final PointF bounds_Text = new PointF(); //bounds of each line of text
        final PointF max = new PointF(); //max height gap between two lines
        final PointF bounds_Accents = new PointF(); //bounds of tall and deep letters
        String[] linesTemp = null;

        SKIP:
        {
            // Null or empty text gets a fixed 500 x 200 size instead of a measured one, then skips
            // to the rotation step.
            if (text == null || text.length() <= 0) {
                size.x = 500;
                size.y = 200;
                break SKIP;
            }

            // The bounds of "O" give the base margin for the current font and size.
            measureBounds("O", bounds_Text);
            max.set(bounds_Text.x, bounds_Text.y);

            // The accent sample covers tall accented capitals and descenders, so its height serves
            // as the height of every line whatever the line contains.
            measureBounds("AÍpjyç", bounds_Accents);
            // Makes the margin square by taking the larger of width and height on both axes.
            if (max.x > max.y)
                max.y = max.x;
            else if (max.y > max.x)
                max.x = max.y;

            // Margin types 1-4 scale the base margin by 0.6, 1.5, 4 or 8; any other value keeps it
            // unscaled.
            if (marginType == 1) { // Smallest
                max.set(max.x * 0.6f, max.y * 0.6f);
            } else if (marginType == 2) { // Medium
                max.set(max.x * 1.5f, max.y * 1.5f);
            } else if (marginType == 3) { // Large
                max.set(max.x * 4f, max.y * 4f);
            } else if (marginType == 4) { // Larger
                max.set(max.x * 8f, max.y * 8f);
            }

            size.y += max.y; // this is for space at top

            /*
             * Compute width of wide line.
             */
            linesTemp = text.split("\\n");

            float maxWidth = 0;

            for (int loop = 0; loop < linesTemp.length; loop++) {
                if (loop > 0) {
                    // The gap goes before every line but the first, matching where
                    // drawTextToBitmap adds it.
                    size.y += 0.1f * max.y * lineSpacing;
                }
                measureBounds(linesTemp[loop], bounds_Text);
                // Each line adds the accent height, not its own measured height, so every line has
                // the same height.
                size.y += bounds_Accents.y;
                if (bounds_Text.x > maxWidth)
                    maxWidth = bounds_Text.x;
            }

            // Width depends only on the widest line, measured by its ink bounds.
            size.y += max.y; // this is for space at bottom

            // widest line plus space on both sides
            size.x = maxWidth + max.x + max.x;
        }

        // Only enlarges the box when requested; drawTextToBitmap asks for the unrotated size to
        // center the block before rotating the canvas.
        if (withRotation) {
            float rotation = textStyle.getTextRotation();
            // The check is on the float angle here, while drawTextToBitmap casts the angle to int
            // before its check.
            if (rotation != 0 && rotation != 360) { // 360 is no rotation
                if (MainActivity.debugMode)
                    Log.d(MainActivity.logTag, "BEFORE " + size.x + "," + size.y);
                computeRotatedSize(rotation, size);
                if (MainActivity.debugMode)
                    Log.d(MainActivity.logTag, "AFTER  " + size.x + "," + size.y);
            }
        }
    }

    /**
     * Measure the bounds of the given string, based on the font currently set
     * on the paint.
     *
     * @param inS  string to measure
     * @param size place to put the resulting width and height of given string
     */
    public void measureBounds(String inS, final PointF size) {
        // getTextBounds returns the tight ink box of the glyphs with the paint's current typeface
        // and size, so the result shifts whenever applyTypeface changes the font.
        Rect r1 = new Rect();
        paint.getTextBounds(inS, 0, inS.length(), r1);
        size.x = r1.width();
        size.y = r1.height();
    }

    /**
     * Multiplies HSV saturation and clamps it to [0, 1], keeping hue and value; scale 0.5 on
     * saturation 0.8 gives 0.4, and a grey with saturation 0 stays unchanged. Like
     * scaleBrightness, the result is opaque because HSVToColor sets alpha 0xFF.
     */
    public int scaleSaturation(int baseColor, float scale) {
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);
        hsv[1] *= scale;
        if (hsv[1] <= 0)
            hsv[1] = 0;
        if (hsv[1] >= 1)
            hsv[1] = 1;
        baseColor = Color.HSVToColor(hsv);
        return baseColor;
    }

    /**
     * Draw given text onto the provided surface.
     *
     * @param inc        bitmap to draw onto
     * @param style      not used; the style set with setTextStyle() applies
     * @param line       string to be drawn. Can contain \n.
     * @param clearColor color the bitmap is cleared with first
     */
    synchronized public void drawTextToBitmap(Bitmap inc, TextStyle style, String line, int clearColor) {
        // The whole bitmap is cleared before drawing, so earlier content does not remain.
        inc.eraseColor(clearColor);
        final Canvas can = new Canvas(inc);

        // measure the height of a single line
        final PointF bounds_Text = new PointF(); //bounds of each line of text
        final PointF max = new PointF(); //max height gap between two lines
        final PointF bounds_Accents = new PointF(); //bounds of tall and deep letters
        String[] linesTemp = null;

        // Margin and line-height metrics are computed exactly as in measureText so the two layouts
        // agree.
        measureBounds("O", bounds_Text);
        max.set(bounds_Text.x, bounds_Text.y);

        measureBounds("AÍpjyç", bounds_Accents);
        // The larger of the "O" width and height is used as the margin on both axes.
        if (max.x > max.y)
            max.y = max.x;
        else if (max.y > max.x)
            max.x = max.y;

        final int alignType = textStyle.getAlign(); // What alignment
        final int marginType = textStyle.getMargins(); // What margin size
        // The same scale factors as in measureText; unknown margin types keep the base margin.
        if (marginType == 1) {
            // Smallest
            max.set(max.x * 0.6f, max.y * 0.6f);
        } else if (marginType == 2) {
            // Medium
            max.set(max.x * 1.5f, max.y * 1.5f);
        } else if (marginType == 3) {
            // Large
            max.set(max.x * 4f, max.y * 4f);
        } else if (marginType == 4) {
            // Larger
            max.set(max.x * 8f, max.y * 8f);
        }

        // With skewX at 0, the start x is one margin in from the left edge.
        float cx = max.x + skewX * max.x;

        float cy = max.y + skewY * max.y;

        // Alignment set here stays on the paint for later calls; alignment values other than 1-3
        // leave both the paint's current alignment and the default start point unchanged.
        if (alignType == 1) { // Left
            paint.setTextAlign(Align.LEFT);
        } else if (alignType == 2) { // Center
            paint.setTextAlign(Align.CENTER);
            // Integer division: a 601-pixel-wide canvas centres the text at x = 300.
            cx = can.getWidth() / 2;
        } else if (alignType == 3) { // Right
            paint.setTextAlign(Align.RIGHT);
            // The right margin mirrors the left one: on a 600-wide canvas with a 78 margin, the
            // text ends at x = 522.
            cx = can.getWidth() - cx;
        }

        // Null or empty text leaves the bitmap cleared and draws nothing.
        if (line != null && line.length() > 0) {

            // Trailing empty lines are dropped by split, as in measureText.
            linesTemp = line.split("\\n");

            // The cast drops fractions, so a rotation below one degree is not applied here.
            int rotTextDegrees = (int) textStyle.getTextRotation();
            if (rotTextDegrees != 0 && rotTextDegrees != 360) { // 360 is no rotation
                // Saved so the rotation can be undone by the matching restore after the line loop.
                can.save();

                // rotate the canvas around its center
                can.rotate(rotTextDegrees, can.getWidth() / 2, can.getHeight() / 2);
                // center the unrotated text block on the canvas
                {
                    PointF size_Rotate = new PointF(); //size of unrotated text
                    // withRotation is false so this returns the unrotated block size. measureText is
                    // synchronized on this same object, which the current thread already holds.
                    measureText(line, size_Rotate, false);
                    // Left-aligned text shifts right and right-aligned text shifts left by half
                    // the free width, placing the block in the middle before rotation; for
                    // example, a 456-wide block on a 600-wide canvas shifts by 72. Centred text
                    // already starts at the middle.
                    if (alignType == 1) {
                        cx += (can.getWidth() - size_Rotate.x) / 2;
                    } else if (alignType == 3) {
                        cx -= (can.getWidth() - size_Rotate.x) / 2;
                    }

                    // Shifted down by half the free height so the block is vertically centred
                    // around the rotation pivot.
                    cy += (can.getHeight() - size_Rotate.y) / 2;

                }
            }

            // cy moves down the canvas; each line is drawn with its baseline at the running cy.
            for (int loop = 0; loop < linesTemp.length; loop++) {
                String aLine = linesTemp[loop];

                if (loop > 0) {
                    // The inter-line gap uses the same formula and order as measureText.
                    cy += 0.1f * max.y * lineSpacing;
                }
                // Added before drawing, so the first baseline sits one accent height below the top
                // margin.
                cy += bounds_Accents.y; // add the height of a character

                int effect = textStyle.getPresetIndex();
                // Dispatches on the preset index for every line; the numbers match the preset
                // fonts chosen in applyTypeface.
                switch (effect) {
                    case 1:
                        drawEmbossShadowText(can, cx, cy, aLine);
                        break;
                    case 2:
                        drawDropShadowText(can, cx, cy, aLine);
                        break;
                    case 3:
                        drawGradientText(can, cx, cy, aLine);
                        break;
                    case 4:
                        drawBrushedText(can, cx, cy, aLine);
                        break;
                    case 5:
                        drawGlowShadowText(can, cx, cy, aLine);
                        break;
                    case 6:
                        drawEmbossOutlineText(can, cx, cy, aLine);
                        break;
                    case 7:
                        drawGradientOutlineText(can, cx, cy, aLine);
                        break;
                    case 8:
                        drawPlainShadowText(can, cx, cy, aLine);
                        break;
                    case 9:
                        drawSoftShadowText(can, cx, cy, aLine);
                        break;
                    case 10:
                        drawPlainText(can, cx, cy, aLine);
                        break;
                    case 11:
                        drawExtrudedText(can, cx, cy, aLine);
                        break;
                    case 12:
                        drawBrickText(can, cx, cy, aLine);
                        break;
                    case 13:
                        drawInsetText(can, cx, cy, aLine);
                        break;
                    case 14:
                        drawSoftShadow(can, cx, cy, aLine);
                        break;
                    case 15:
                        drawLeafText(can, cx, cy, aLine);
                        break;
                    case 16:
                        drawEtchedText(can, cx, cy, aLine);
                        break;
                    case 17:
                        drawDoubleShadowText(can, cx, cy, aLine);
                        break;
                    case 18:
                        drawMirrorGradientText(can, cx, cy, aLine);
                        break;
                    case 19:
                        drawSoftStrokeText(can, cx, cy, aLine);
                        break;
                    case 20:
                        drawGradientGlowText(can, cx, cy, aLine);
                        break;
                    case 21:
                        drawCarpetText(can, cx, cy, aLine);
                        break;
                    case 22:
                        drawWoodText(can, cx, cy, aLine);
                        break;
                    case 23:
                        drawWhiteShadowText(can, cx, cy, aLine);
                        break;
                    case 24:
                        drawBlurShadowText(can, cx, cy, aLine);
                        break;
                    case 25:
                        drawBlurGlowText(can, cx, cy, aLine);
                        break;
                    case 26:
                        drawOffsetOutlineText(can, cx, cy, aLine);
                        break;
                    case 27:
                        drawBeveledText(can, cx, cy, aLine);
                        break;
                    case 28:
                        drawNeonText(can, cx, cy, aLine);
                        break;
                    case 29:
                        drawOutlineText(can, cx, cy, aLine);
                        break;
                    case 30:
                        drawIceText(can, cx, cy, aLine);
                        break;
                    case 31:
                        drawLayeredText(can, cx, cy, aLine);
                        break;
                    case 32:
                        drawCheckerboardText(can, cx, cy, aLine);
                        break;
                    case 33:
                        drawOffsetShadowText(can, cx, cy, aLine);
                        break;
                    case 34:
                        drawSoftOutlineText(can, cx, cy, aLine);
                        break;
                    // Preset 0 or an unknown index draws nothing, leaving the bitmap in its clear
                    // colour.
                    default:
                        break;
                }
            }

            // rotate it back after having done the rotation
            if (rotTextDegrees != 0 && rotTextDegrees != 360)
                can.restore();
        }
    }

    /**
     * Store provided text style info, assumes is nonNull
     *
     * @param inStyle style to render with
     */
    synchronized public void setTextStyle(TextStyle inStyle) {
        // The reference is stored as given, and the font and size are applied only here. Later
        // changes to the style's font, preset font or scale therefore need another call to
        // setTextStyle, while colour, margins, alignment, rotation and effect are read at each
        // measure or draw.
        textStyle = inStyle;
        applyTypeface();
    }
}
