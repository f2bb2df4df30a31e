/*
 * Loads the shipped /1.dat into BitmapFont and checks the language names, the per-set heights,
 * table 1's text rows and their edge cases, pagination of empty text, and word wrapping in set 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** BitmapFont reading the shipped /1.dat and the language tables. */
public class FontTest extends GameHarness {
    @Test
    public void fontSetsTablesAndWrap() throws Exception {
        BitmapFont font = new BitmapFont("/1.dat");
        assertEquals(2, font.getLanguageNames().length);
        assertEquals(13, font.getHeightOf(0));
        assertEquals(11, font.getHeightOf(2));
        font.loadTable(1);
        assertArrayEquals(BitmapFont.encode("S42"), font.getTextRow(42));
        assertArrayEquals(BitmapFont.encode("S324"), font.getTextRow(324));
        assertFalse(BitmapFont.reversed);
        // A negative row index gives an empty row rather than an exception.
        assertEquals(0, font.getTextRow(-1).length);
        byte[][][] pages = font.paginateEntry(168, 100, -1, 2, 0);
        assertEquals("an empty text is one empty page", 1, pages.length);
        assertEquals(0, pages[0].length);

        font.currentSet = 2;
        // The width fits "E1 E22" plus two pixels, so adding " E333" overflows and the first line
        // ends after E22.
        int width = font.measureWidth(BitmapFont.encode("E1 E22")) + 2;
        // The expected lines show "|" forcing a break and being dropped from the output.
        byte[][] lines = font.wrap(BitmapFont.encode("E1 E22 E333|E4"), width, 2);
        assertEquals(3, lines.length);
        assertArrayEquals(BitmapFont.encode("E1 E22"), lines[0]);
        assertArrayEquals(BitmapFont.encode("E333"), lines[1]);
        assertArrayEquals(BitmapFont.encode("E4"), lines[2]);
    }
}
