/*
 * Builds each resource in memory, then writes it under the directory named by the first argument,
 * creating that directory if needed. Art is solid-colour PNG images. 1.dat holds the language
 * list, six entries per language and three font sets, each set a PNG strip of glyphs followed by
 * their x offsets. Each language file is a table of 325 rows whose text encodes the row's own
 * number. All MIDI files hold the same short tune. codes and glyphChar map between characters and
 * glyph codes, so the text tables match the glyphs drawn into the font strips.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources the game loads: blank PNG art, the font and language file
 * /1.dat (glyphs drawn from a standard font), one text file per language, /menu.mid and the
 * three tank tunes the music option chooses, /tankTune1.mid to /tankTune3.mid.
 * Run from the project root: java tools/ResourceGen.java src/main/resources
 */
public class ResourceGen {
    /**
     * Each character is one language letter, used as that language's file name and as the first
     * letter of its rows. The string's length is the language count.
     */
    static final String LANGUAGES = "ES";
    /**
     * Indexed like LANGUAGES, and written as entry 5 of each language.
     */
    static final String[] LANGUAGE_NAMES = {"ENGLISH", "ESPANOL"};
    static final int ENTRIES = 6;
    static final int ROWS = 325;
    static final int GLYPHS = 68; // glyph codes 5..72
    // per font set: point size, bold, line height, colour of row 0 and row 1
    static final int[][] SETS = {{11, 1, 13, 0xFFFFFF, 0xFFE060}, {11, 1, 13, 0xFFFFFF, 0xFFE060}, {9, 0, 11, 0xFFFFFF, 0xFFE060}};

    public static void main(String[] args) throws IOException {
        // With no argument, the files go to src/main/resources.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        // name, width, height, colour of the blank fill
        Object[][] art = {
            {"assets", 140, 140, 0x5A7FA0}, {"fish", 130, 360, 0xE08A3C}, {"fins", 50, 512, 0xC8743A},
            {"store", 210, 40, 0x8C6E4B}, {"supply_animations", 72, 62, 0x9AA8B5}, {"supllies_big", 135, 180, 0x7E8C64},
            {"people", 40, 125, 0xB08E7A}, {"tank1", 208, 164, 0x1F5C8A}, {"tank2", 208, 164, 0x1F6E7A},
            {"tank3", 208, 164, 0x2A4F8A}, {"isolation_tank", 80, 40, 0x3C7896}, {"sales", 208, 208, 0x2E6B5A},
            {"oberon", 208, 208, 0x202020}, {"splash", 208, 208, 0x183850}, {"isola", 100, 47, 0x3C6478},
            {"trhopy_ball", 72, 72, 0x4C78A0}};
        for (Object[] a : art) {
            BufferedImage img = new BufferedImage((Integer) a[1], (Integer) a[2], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color((Integer) a[3]));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            ImageIO.write(img, "png", new File(dir, a[0] + ".png"));
        }
        writeDat(new File(dir, "1.dat"));
        for (int l = 0; l < LANGUAGES.length(); l++) {
            writeTable(new File(dir, String.valueOf(LANGUAGES.charAt(l))), LANGUAGES.charAt(l));
        }
        write(new File(dir, "menu.mid"), midi());
        for (int t = 1; t <= 3; t++) {
            write(new File(dir, "tankTune" + t + ".mid"), midi());
        }
    }

    /** glyph codes as BitmapFont.encode gives them */
    static byte[] codes(String s) {
        // Upper-cases, then maps space to 5 and any other byte b to b - 27. For example, 'A' (65)
        // becomes 38, 'S' (83) becomes 56 and '4' (52) becomes 25.
        byte[] b = s.toUpperCase().getBytes();
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (b[i] == ' ' ? 5 : b[i] - 27);
        }
        return b;
    }

    /** the character drawn for glyph code c */
    static String glyphChar(int c) {
        // Code 70 draws nothing. Codes up to 69 map back by adding 27, the inverse of codes, so 38
        // gives 'A'. Codes 71 and 72 add 54, giving chars 125 and 126.
        if (c == 70) {
            return "";
        }
        return String.valueOf((char) (c <= 69 ? c + 27 : c + 54));
    }

    static void writeDat(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: the language count, the letters, and the entry count. Then come one short length
        // per language and entry, then all entry bytes in the same order, so a reader can slice
        // them using the lengths.
        out.writeByte(LANGUAGES.length());
        out.writeBytes(LANGUAGES);
        out.writeByte(ENTRIES);
        byte[][][] entries = new byte[LANGUAGES.length()][ENTRIES][];
        for (int l = 0; l < LANGUAGES.length(); l++) {
            for (int e = 0; e < ENTRIES; e++) {
                // Entries 0 to 4 are the letter, a dot and the index, such as "E.3".
                entries[l][e] = codes(e == 5 ? LANGUAGE_NAMES[l] : LANGUAGES.charAt(l) + "." + e);
                out.writeShort(entries[l][e].length);
            }
        }
        for (byte[][] lang : entries) {
            for (byte[] entry : lang) {
                out.write(entry);
            }
        }
        out.writeByte(SETS.length);
        out.writeByte(GLYPHS);
        for (int[] set : SETS) {
            Font font = new Font("DejaVu Sans", set[1] == 1 ? Font.BOLD : Font.PLAIN, set[0]);
            // The 1×1 image only supplies a Graphics to take font metrics from.
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            FontMetrics fm = probe.createGraphics().getFontMetrics(font);
            short[] glyphX = new short[GLYPHS + 2];
            int x = 0;
            // glyphX[j] is the left edge of glyph j. The empty code 70 gets width 0, space gets a
            // third of the point size (11 / 3 = 3), and other glyphs get their string width plus a
            // 1-pixel gap.
            for (int j = 0; j < GLYPHS; j++) {
                glyphX[j] = (short) x;
                String ch = glyphChar(j + 5);
                x += ch.isEmpty() ? 0 : (ch.equals(" ") ? set[0] / 3 : fm.stringWidth(ch) + 1);
            }
            // Both trailing entries hold the total width, so the table has GLYPHS + 2 shorts and
            // the last glyph ends at glyphX[GLYPHS].
            glyphX[GLYPHS] = (short) x;
            glyphX[GLYPHS + 1] = (short) x;
            int lineHeight = set[2];
            // Math.max keeps the width at least 1, since BufferedImage rejects a zero width. The
            // height holds two rows, one per colour.
            BufferedImage img = new BufferedImage(Math.max(x, 1), lineHeight * 2, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // With antialiasing off, each pixel is either the row's colour or left transparent.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            for (int row = 0; row < 2; row++) {
                g.setColor(new Color(set[3 + row]));
                for (int j = 0; j < GLYPHS; j++) {
                    // Each row's baseline sits at the ascent less 1 below the row's top, so the
                    // glyphs fit within lineHeight.
                    g.drawString(glyphChar(j + 5), glyphX[j], row * lineHeight + fm.getAscent() - 1);
                }
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            // The PNG's length is written as a 2-byte value before its bytes.
            out.writeShort(png.size());
            out.write(png.toByteArray());
            out.writeByte(2);      // glyph rows
            out.writeByte(2);      // offsetX
            out.writeByte(1);      // offsetY
            out.writeByte(1);      // spacing
            for (short gx : glyphX) {
                out.writeShort(gx);
            }
        }
        write(file, bytes.toByteArray());
    }

    /** 325 rows, each holding its own number after the language letter */
    static void writeTable(File file, char language) throws IOException {
        byte[][] rows = new byte[ROWS][];
        int total = 0;
        for (int i = 0; i < ROWS; i++) {
            rows[i] = codes(language + String.valueOf(i));
            total += rows[i].length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The leading short is the size of what follows it: 2 offset bytes per row plus all the
        // row bytes.
        out.writeShort(2 * ROWS + total);
        int offset = 0;
        for (int i = 0; i < ROWS; i++) {
            // Offsets are written low byte first, unlike the big-endian short before them. Each
            // offset is the start of row i within the row bytes.
            out.writeByte(offset & 255);
            out.writeByte(offset >> 8);
            offset += rows[i].length;
        }
        for (byte[] row : rows) {
            out.write(row);
        }
        write(file, bytes.toByteArray());
    }

    /** a format-0 MIDI file with one track of a few notes */
    static byte[] midi() throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] notes = {60, 64, 67, 72};
        for (int note : notes) {
            // Each note is a note-on at delta 0 with velocity 80, then a note-off after 96 ticks,
            // one quarter note at the 96 ticks per quarter set below.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 80, 96, (byte) 0x80, (byte) note, 0});
        }
        // The end-of-track meta event closes the track.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        // The header is 6 bytes long: format 0, one track, 96 ticks per quarter note.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    static void write(File file, byte[] data) throws IOException {
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
