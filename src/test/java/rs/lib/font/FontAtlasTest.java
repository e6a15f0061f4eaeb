/*
 * Checks that glyphs are packed into the atlas rect named reserved, that a glyph object is cached
 * and survives a texture reload with a fresh region, and that both a reload and a full area reset
 * the packing and fire the reload signal.
 */
package rs.lib.font;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.RsSystem;
import rs.lib.atlas.TextureAtlas;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.Rectangle;
import rs.lib.gl.Texture;
import rs.lib.pixi.PixiRenderer;
import rs.lib.locale.RsLocale;
import yo.test.ShadowTextPaint;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextPaint.class, instrumentedPackages = "rs.lib.font")
public class FontAtlasTest {
    private int reloads;

    private static void assertInReserved(GlyphInfo g) {
        Rectangle r = g.region.rect;
        // The reserved rect starts at 8, 8 and is 48 by 40, so it ends at x 56 and y 48.
        assertTrue(r.x >= 8 && r.y >= 8 && r.x + r.width <= 56 && r.y + r.height <= 48);
    }

    @Test
    public void glyphsGetRegionsInTheReservedRectAndComeBackAfterReload() {
        RsLocale.useStringGlyphs = true;
        Bitmap pixels = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Texture texture = new Texture(pixels);
        HashMap<String, Rectangle> rects = new HashMap<>();
        rects.put("reserved", new Rectangle(8, 8, 48, 40));
        PixiRenderer renderer = new PixiRenderer(RsSystem.getInstance().mainThread);
        Stage stage = renderer.getStage();
        stage.getUiManager().init(renderer.getTextureManager(), new TextureAtlas(texture, rects));
        TextField field = new TextField(new FontFormat(null, 10));
        stage.addChild(field);
        CharGlyphCache font = field.getFont();
        stage.getUiManager().fontAtlas.reloadSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                reloads++;
            }
        });

        GlyphInfo a = font.getGlyph('A');
        GlyphInfo smile = font.getGlyph(0x1F600);
        GlyphInfo word = font.getStringCache().getGlyph("Hi");
        assertSame(a, font.getGlyph('A'));
        assertEquals(5, a.advance);
        assertEquals(8, a.region.rect.x, 0);
        // Regions go left to right with one pixel after each: A at 8, width 5, leaves the emoji at
        // 14; the emoji, width 10, leaves the word at 25.
        assertEquals(14, smile.region.rect.x, 0);
        assertEquals(25, word.region.rect.x, 0);
        assertEquals(10, word.region.rect.width, 0);
        // Uploading glyphs replaces the texture's bitmap with another one.
        assertNotSame("uploaded into the texture", pixels, texture.getBitmap());

        // A reload drops every region; the cached glyph objects remain and get new regions on
        // request, packed from the left edge again.
        texture.reload();
        assertEquals(1, reloads);
        assertNull(word.region);
        assertSame(word, font.getStringCache().getGlyph("Hi"));
        assertEquals(8, word.region.rect.x, 0);
        // A now follows the word: 8 + 10 + 1 = 19.
        assertEquals(19, font.getGlyph('A').region.rect.x, 0);

        // Twenty-six letters overflow the reserved area, which starts packing over and fires a
        // second reload, yet every glyph lands inside.
        for (char c = 'a'; c <= 'z'; c++) assertInReserved(font.getGlyph(c));
        assertEquals("a full area starts over", 2, reloads);
    }
}
