/*
 * Checks resource-pack decoding in the running game. Each chunk type must yield its sprites,
 * fonts, texts, PNG palette chunks and music. Rebuilt images must carry their palettes, mirrored
 * or shared second images, and shared prepared pixels. One test decodes the whole pack again
 * through a stream that gives at most 7 bytes per read, then puts back what it replaced. Other
 * tests cover child-frame painting, glyphs for high text bytes, a blended frame cut by the clip,
 * and the letter-grid row step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class PackTest {
    private static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Emulator.start();
    }

    /**
     * Reads one pixel and masks off the alpha byte, so colour checks ignore transparency.
     */
    private static int pixel(Bitmap image, int x, int y) {
        int[] rgb = new int[1];
        image.getRgb(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void loadingStateDecodesEveryChunkType() throws Exception {
        int[] ids = {60, 64, 65, 66, 67, 68, 69, 71, 72, 73, 80, 81, 82, 83, 84, 86, 87, 88, 89, 90, 91, 92, 93, 94};
        for (int id : ids) {
            assertNotNull("sprite " + id, game.sprites[id]);
        }
        assertEquals("grid font", 223, game.sprites[87].getLastIndex());
        assertEquals("frame-list font", 223, game.sprites[86].getLastIndex());
        // Bytes 4 to 7 hold the chunk type, which in PNG follows a 4-byte length.
        assertEquals("PLTE", new String(game.resourceData[0], 4, 4, "US-ASCII"));
        assertEquals("tRNS", new String(game.resourceData[1], 4, 4, "US-ASCII"));
        assertTrue(((Player[]) Emulator.field(MidiPlayer.class, null, "players"))[0] != null);
        assertEquals(118, game.texts.length);
    }

    @Test
    public void rebuiltImagesShowTheirPaletteInlineSharedOrWhole() {
        Bitmap inline = game.sprites[64].images[0];
        assertEquals(0xC03030, pixel(inline, 0, 0));
        assertEquals(0x30A030, pixel(inline, 12, 0));
        assertEquals(0xE0C020, pixel(inline, 47, 11));
        assertEquals("shared palette", 0x30A030, pixel(game.sprites[67].images[0], 8, 8));
        assertEquals("whole PNG", 0x205020, pixel(game.sprites[90].images[0], 8, 8));
        int[] space = new int[1];
        // Reads the raw ARGB value here because pixel() would drop the alpha byte that this check
        // needs.
        game.sprites[86].images[0].getRgb(space, 0, 1, 1, 1, 1, 1);
        assertEquals("transparent entry", 0, space[0] >>> 24);
    }

    @Test
    public void secondImageIsTheFirstMirroredOrShared() {
        Bitmap image = game.sprites[65].images[0];
        Bitmap mirror = game.sprites[65].images[1];
        // Column x of the first image must equal column width - 1 - x of the second, sampled every
        // fifth row. For a width of 10, x = 2 pairs with 7.
        for (int y = 0; y < image.getHeight(); y += 5) {
            for (int x = 0; x < image.getWidth(); x++) {
                assertEquals(pixel(image, x, y), pixel(mirror, image.getWidth() - 1 - x, y));
            }
        }
        // The corners differ, so the image is not symmetric and the loop above proves a real flip.
        assertTrue(pixel(image, 0, 0) != pixel(mirror, 0, 0));
        // Sprite 66 reuses one Bitmap object for both entries instead of mirroring it.
        assertSame(game.sprites[66].images[0], game.sprites[66].images[1]);
    }

    @Test
    public void spritesOfOneChunkSharePreparedPixels() {
        assertTrue(game.sprites[91].ready && game.sprites[92].ready);
        assertSame(game.sprites[91].pixels, game.sprites[92].pixels);
        assertEquals(game.sprites[91].width, game.sprites[92].width);
    }

    @Test
    public void childSpriteReplacesItsFrameAtItsOffset() {
        Sprite arrows = game.sprites[60];
        arrows.setFrame(0);
        Image byFrame = Image.createImage(20, 20);
        arrows.paintFrame(new GraphicsWrapper(byFrame.getGraphics()), 0, 0, 2, -1);
        Image byIcon = Image.createImage(20, 20);
        arrows.paintAt(new GraphicsWrapper(byIcon.getGraphics()), 0, 0, 2, 0, -1);
        for (Image image : new Image[]{byFrame, byIcon}) {
            Bitmap drawn = new Bitmap(image);
            assertEquals("child frame 2 at offset 2, 1", 0x802020, pixel(drawn, 2, 1));
            // A new mutable MIDP image starts white, so white here means nothing was drawn at (1,
            // 0).
            assertEquals("own frame left out", 0xFFFFFF, pixel(drawn, 1, 0));
        }
    }

    @Test
    public void textsSplitIntoLinesAndHighBytesPickTheirGlyph() {
        // The character before "Version" must be a line break made when the text was split into
        // lines.
        assertEquals('\n', game.texts[6].charAt(game.texts[6].toString().indexOf("Version") - 1));
        assertEquals("5", game.texts[21].toString());
        // A byte 0xA9 widened to char keeps its sign and gives 0xFFA9, so the text holds that
        // value.
        int sign = game.texts[6].toString().indexOf((char) 0xFFA9);
        assertTrue(sign > 0);
        Sprite font = game.fonts[0];
        StringBuffer text = new StringBuffer().append(game.texts[6].charAt(sign));
        // The measured width must equal attribute 6 of glyph 0xA9 - ' ' = 137, so the glyph is
        // picked from the low byte alone.
        assertEquals(font.getAttribute(6, 0xA9 - ' '), game.renderer.measureWidth(font, text, 0, false));
        Image image = Image.createImage(10, 10);
        // A black background lets the white glyph pixel checked below stand out.
        image.getGraphics().setColor(0);
        image.getGraphics().fillRect(0, 0, 10, 10);
        game.renderer.drawString(new GraphicsWrapper(image.getGraphics()), font, 0, 0, text, -1, 0, 0);
        assertEquals(0xFFFFFF, pixel(new Bitmap(image), 2, 4));
    }

    @Test
    public void packDecodesWholeFromAStreamThatHandsOutAFewBytesAtATime() throws Exception {
        Renderer renderer = game.renderer;
        // Keeps what decoding replaces; the finally block puts it back, so the other tests still
        // see the loaded game.
        Sprite[] loaded = game.sprites.clone();
        StringBuffer[] texts = game.labels[0];
        Player[] players = (Player[]) Emulator.field(MidiPlayer.class, null, "players");
        Player music = players[0];
        try {
            // openResource opens its own stream; the test closes it and swaps in the slow stream
            // through the private field.
            renderer.openResource("/r.pak", 0);
            Field input = Renderer.class.getDeclaredField("input");
            input.setAccessible(true);
            ((InputStream) input.get(renderer)).close();
            // As a jar's inflating stream may, this one gives at most 7 bytes a read.
            DataInputStream pack = new DataInputStream(new FilterInputStream(getClass().getResourceAsStream("/r.pak")) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 7));
                }
            });
            // Skips the header: a 4-byte int plus 5 bytes for each chunk. With 10 chunks that is
            // 54 bytes.
            pack.readFully(new byte[4 + renderer.chunkCount * 5]);
            input.set(renderer, pack);
            boolean done = false;
            // Bounded by chunkCount, so a decoder that never reports done fails the assertion
            // instead of looping on.
            for (int i = 0; i < renderer.chunkCount && !done; i++) {
                done = renderer.decodeChunk();
            }
            assertTrue(done);
            // Matching lengths and row text show the texts were read whole, even though each read
            // returned only part of the bytes asked for.
            assertEquals(texts.length, game.labels[0].length);
            assertEquals(texts[5].toString(), game.labels[0][5].toString());
            assertNotSame(loaded[64], game.sprites[64]);
            assertEquals(0xE0C020, pixel(game.sprites[64].images[0], 47, 11));
            assertEquals(0x205020, pixel(game.sprites[90].images[0], 8, 8));
            assertNotSame(music, players[0]);
            assertNotNull(players[0]);
        } finally {
            // Copies into the existing array instead of replacing it, because the game holds that
            // array itself.
            System.arraycopy(loaded, 0, game.sprites, 0, loaded.length);
            game.labels[0] = texts;
            players[0] = music;
        }
    }

    @Test
    public void blendedFrameCutByTheClipKeepsItsVisiblePartInPlace() {
        // Sprite 91 is 10 x 10 and blended since loading; the clip cuts its left and top halves.
        Sprite icon = game.sprites[91];
        Image image = Image.createImage(20, 20);
        // Both calls run in one event-thread task, so the static clip set by setRect is the one in
        // force when paintAt draws.
        Emulator.onEventThread(() -> {
            Sprite.setRect(4, 5, 5, 15, 15);
            icon.paintAt(new GraphicsWrapper(image.getGraphics()), 0, 0, 0, 0, 4);
        });
        Bitmap drawn = new Bitmap(image);
        assertEquals(pixel(icon.images[0], 0, 0), pixel(drawn, 7, 7));
        // The areas right of and below the kept part stay white, the colour of the new image.
        assertEquals(0xFFFFFF, pixel(drawn, 12, 7));
        assertEquals(0xFFFFFF, pixel(drawn, 7, 12));
    }

    @Test
    public void letterGridStepsItsRowsByGlyphHeights() {
        Sprite font = game.fonts[0];
        // Three 'M' heights and half an 'N' height, as the column step takes their widths.
        int rowStep = font.getAttribute(7, 45) * 3 + font.getAttribute(7, 46) / 2;
        assertEquals(rowStep, game.gridRowStep);
        // Three rows of letters (13 in rows of six), with a row step above and below them.
        assertEquals(4 * rowStep + font.frameHeight, game.offsets[9]);
    }
}
