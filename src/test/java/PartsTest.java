/*
 * Tests the pieces the game is built on, one at a time. PeriodTimer is constructed directly, while
 * the font, the packed assets, the line reader and the PNG encoder are reached by reflection on
 * classes from the MIDlet's loader, so those tests start a phone at the menu first. The timer test
 * moves startTime back instead of sleeping, and the line reader test replaces the resource class
 * loader for the duration of a single call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.util.MIDletResourceLoader;

/** The parts the game rests on: the timer, the bitmap font, the packed files, the text lines and the PNG encoder. */
public class PartsTest {

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void periodTimerCountsWholePeriodsAndCarriesTheRest() {
        // Moving startTime back by 250 ms stands in for elapsed time: 250 / 100 gives 2 whole
        // periods, and 50 ms is carried over.
        PeriodTimer timer = new PeriodTimer(100);
        timer.startTime -= 250;
        assertEquals(2, timer.takePeriods());
        // Only 50 ms is pending, so no period is due yet.
        assertEquals(0, timer.takePeriods());
        // the 50 ms left over and 50 more make a period
        timer.startTime -= 50;
        assertEquals(1, timer.takePeriods());
        timer.startTime -= 150;
        // restart drops the 150 ms just added along with the carry, so nothing is due afterwards.
        timer.restart();
        assertEquals(0, timer.takePeriods());
        timer.stopped = true;
        // A stopped timer answers -1 rather than a count.
        assertEquals(-1, timer.takePeriods());
    }

    @Test
    public void bitmapFontPlacesGlyphsSideBySideAndMeasuresKnownOnes() throws Exception {
        Phone.menu(false);
        Object font = Phone.get("smallFont");
        byte[] codes = (byte[]) Phone.get(font, "charCodes");
        byte[] widths = (byte[]) Phone.get(font, "charWidths");
        byte[] offsets = (byte[]) Phone.get(font, "charOffsets");
        int x = 0;
        // Glyphs lie side by side in one strip, so each offset, read unsigned, is the sum of the
        // widths before it.
        for (int i = 0; i != codes.length; i++) {
            assertEquals(x, offsets[i] & 255);
            x += widths[i];
        }
        // The strip is exactly as wide as all the glyphs together, with no spare columns.
        assertEquals(x, ((Image) Phone.get(font, "image")).getWidth());
        // binarySearch relies on charCodes being in ascending order.
        int h = widths[Arrays.binarySearch(codes, (byte) 'H')];
        int i = widths[Arrays.binarySearch(codes, (byte) 'I')];
        // a pixel of spacing after each glyph; a byte the font lacks adds nothing
        assertEquals(h + i + 2, Phone.call(font, "measureWidth", new Object[] {"HI"}));
        assertEquals(h + 1, Phone.call(font, "measureWidth", new Object[] {"H~"}));
    }

    @Test
    public void packedAssetsFindEachPayloadAfterTheOnesBeforeIt() throws Exception {
        Phone.menu(false);
        // Loading file i fills the static tables; the offsets below are rebuilt from those tables
        // and compared.
        Class assets = Phone.type("PackedAssets");
        Phone.call(assets, "load", new Object[] {"i"});
        byte[] frames = (byte[]) assets.getField("frameInfo").get(null);
        int[] frameOffsets = (int[]) assets.getField("frameOffsets").get(null);
        int[] paletteOffsets = (int[]) assets.getField("paletteOffsets").get(null);
        int[] blobOffsets = (int[]) assets.getField("blobOffsets").get(null);
        byte[] palettes = (byte[]) assets.getField("paletteInfo").get(null);
        int offset = 0;
        // Frame pixels come first, one byte per pixel, width * height each, taken from bytes 0 and
        // 1 of each frame's triple.
        for (int f = 0; f != frameOffsets.length; f++) {
            assertEquals(offset, frameOffsets[f]);
            offset += (frames[f * 3] & 255) * (frames[f * 3 + 1] & 255);
        }
        // Palettes follow the frames, at 3 bytes for each colour counted in byte 0 of each pair.
        for (int t = 0; t != paletteOffsets.length; t++) {
            assertEquals(offset, paletteOffsets[t]);
            offset += (palettes[t * 2] & 255) * 3;
        }
        assertEquals(offset, blobOffsets[0]);
        byte[] table = (byte[]) Phone.call(assets, "decodeBlob", new Object[] {0});
        // The data ends right after blob 0, whose decoded length is also its stored length.
        assertEquals(offset + table.length, ((byte[]) assets.getField("data").get(null)).length);
        Object font = Phone.get("smallFont");
        byte[] codes = (byte[]) Phone.get(font, "charCodes");
        // Blob 0 begins with the font's character codes.
        assertArrayEquals(codes, Arrays.copyOf(table, codes.length));
        Image splash = (Image) Phone.call(assets, "createFrameImage", new Object[] {0});
        // Frame 0 is 128 by 127, the size of the panel that the splash fills.
        assertEquals(128, splash.getWidth());
        assertEquals(127, splash.getHeight());
        Phone.call(assets, "clear", new Object[0]);
    }

    @Test
    public void readLinesReadsTextPastItsBufferWithLettersAbove127() throws Exception {
        Phone.menu(false);
        // 100 lines of 50 bytes with CR LF, the last one ending in a Latin-1 e acute
        final byte[] text = new byte[100 * 52];
        for (int i = 0; i != text.length; i++) {
            // Line n holds 50 copies of the letter n mod 26 after a, then CR and LF.
            text[i] = (byte) (i % 52 == 50 ? 13 : i % 52 == 51 ? 10 : 'a' + i / 52 % 26);
        }
        text[text.length - 3] = (byte) 0xe9;
        final ClassLoader game = MIDletResourceLoader.classLoader;
        // A request for long returns the array, and any other name goes on to the game's loader.
        MIDletResourceLoader.classLoader = new ClassLoader(game) {
            public InputStream getResourceAsStream(String name) {
                return name.equals("long") ? new ByteArrayInputStream(text) : super.getResourceAsStream(name);
            }
        };
        String[] lines;
        try {
            lines = (String[]) Phone.call(Phone.type("Utils"), "readLines", new Object[] {"long"});
        } finally {
            // The game's loader is restored even if readLines throws, so later tests still find
            // their resources.
            MIDletResourceLoader.classLoader = game;
        }
        // and the empty line after the last CR LF
        assertEquals(101, lines.length);
        assertEquals(50, lines[99].length());
        // The byte 0xe9 must come back as U+00E9; a sign-extended byte would give U+FFE9.
        assertEquals('\u00e9', lines[99].charAt(49));
    }

    @Test
    public void pngEncoderWritesAPngThatDecodesWithItsPaletteAndTransparency() throws Exception {
        Phone.menu(false);
        Class encoder = Phone.type("PngEncoder");
        byte[] pixels = {9, 0, 1, 2, 1, 0, 2};
        byte[] palette = {0, 0, 0, 10, 20, 30, (byte) 200, 100, 50, 0, (byte) 255, 0};
        Image image = (Image) Phone.call(encoder, "encodePng", new Object[] {3, 2, 3, pixels, palette, 0, 3, 1});
        // The PNG bytes are the encoder's static buffer up to its offset.
        byte[] png = Arrays.copyOf((byte[]) encoder.getField("buffer").get(null), encoder.getField("offset").getInt(null));
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(png));
        // Traced from the data: the first byte is not shown, pixel value 0 is transparent, and
        // values 1 and 2 take the palette's third and fourth colours.
        int[] expected = {0x00000000, 0xffc86432, 0xff00ff00, 0xffc86432, 0x00000000, 0xff00ff00};
        int[] argb = new int[6];
        for (int p = 0; p != 6; p++) {
            argb[p] = decoded.getRGB(p % 3, p / 3);
            // The colour of a fully transparent pixel may vary, so any alpha 0 pixel is set to 0
            // before comparing.
            if (argb[p] >>> 24 == 0) {
                argb[p] = 0;
            }
        }
        assertArrayEquals(expected, argb);
        int[] shown = new int[6];
        // The returned Image shows the same opaque colour and keeps pixel 0 transparent.
        image.getRGB(shown, 0, 3, 0, 0, 3, 2);
        assertEquals(expected[1], shown[1]);
        assertEquals(0, shown[0] >>> 24);
    }
}
