import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the placeholder resources into src/main/resources: the splash and title images (plain
 * one-colour PNGs) and the resource pack r.pak in the format that Renderer.decodeChunk reads,
 * with plain-colour sprites, the texts of src/main/pack/texts.txt and a short MIDI sequence.
 * Run from the project root: java src/main/pack/PackWriter.java
 */
public class PackWriter {

    static final String OUT = "src/main/resources/";

    /** Palette index 0 is transparent; the others are plain colours. */
    static final int[] PALETTE = {0x000000, 0xFFFFFF, 0x000000, 0xC03030, 0x30A030, 0x3050D0, 0xE0C020,
            0xC040C0, 0x30C0C0, 0x808080, 0x404040, 0xF08020, 0x6030A0, 0xA0A0A0, 0x205020, 0x802020};

    /** A frame: its cell in the image, the drawn part inside the cell, and its colour. */
    static class Frame {
        int x, y, left, top, w, h, colour;

        Frame(int x, int y, int left, int top, int w, int h, int colour) {
            this.x = x; this.y = y; this.left = left; this.top = top; this.w = w; this.h = h; this.colour = colour;
        }
    }

    /** One sprite of a frame-list chunk. */
    static class ListSprite {
        int id, cellW, cellH;
        List<Frame> frames = new ArrayList<>();
        byte[] tileMap;
        boolean prepared;
    }

    /**
     * Parallel lists: types.get(i) is the type byte of chunks.get(i).
     */
    static final List<byte[]> chunks = new ArrayList<>();
    static final List<Integer> types = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        Files.write(Paths.get(OUT + "s.png"), plainPng(96, 64, 0x3050D0));
        Files.write(Paths.get(OUT + "t.png"), plainPng(128, 80, 0xC03030));

        // Chunk 0 is the music: GameScreen plays the pack's first chunk.
        add(3, midi());
        // Sprites with image flag 32 carry no palette of their own; these two type-2 chunks hold
        // the 16 colours and their transparency.
        add(2, concat(new byte[1], pngChunk("PLTE", plte())));
        add(2, concat(new byte[1], pngChunk("tRNS", trns())));
        add(4, texts());

        // Grid sprites: id, cell size, cells across and down, image flags, the empty pixels at the
        // right and bottom of each cell, then the cell colours (repeated when there are fewer
        // colours than cells).
        add(1, grid(64, 12, 12, 4, 1, 0, 0, 3, 4, 5, 6));
        // Flag 64 makes zlib write one stored block, which Renderer.mirrorRows needs.
        add(1, grid(65, 16, 16, 2, 1, 64, 0, 11, 12));
        add(1, grid(66, 20, 20, 1, 1, 2, 0, 12));
        add(1, grid(67, 16, 16, 1, 1, 32, 0, 4));
        add(1, grid(68, 16, 16, 2, 1, 32, 0, 5, 6));
        add(1, grid(69, 16, 16, 2, 1, 32, 0, 6, 7));
        add(1, grid(71, 4, 4, 4, 1, 0, 0, 15));
        add(1, grid(72, 4, 4, 2, 1, 0, 0, 15));
        add(1, grid(73, 4, 6, 2, 1, 0, 0, 15));
        add(1, grid(80, 4, 4, 4, 1, 0, 0, 13));
        add(1, grid(81, 4, 4, 2, 1, 0, 0, 13));
        add(1, grid(82, 4, 4, 2, 1, 0, 0, 13));
        add(1, grid(83, 6, 11, 3, 1, 0, 0, 6));
        add(1, grid(84, 36, 14, 5, 1, 0, 0, 4, 3, 5, 6, 8));
        add(1, grid(88, 8, 8, 1, 1, 0, 0, 10));
        add(1, grid(89, 16, 16, 1, 1, 0, 0, 9));
        add(1, wholePng(90, 16, 16, 14));
        add(1, grid(94, 8, 8, 1, 1, 0, 0, 7));
        // A fixed-width font: 224 glyphs from the space on, each a plain block, the space empty.
        int[] glyphs = new int[224];
        java.util.Arrays.fill(glyphs, 1);
        glyphs[0] = 0;
        // 16 across by 14 down gives the 224 cells, one per glyph; gap 1 leaves the last column
        // and row of each 5 × 10 cell empty.
        add(1, grid(87, 5, 10, 16, 14, 0, 1, glyphs));

        // A frame-list chunk: the font 86 with glyphs of their own widths.
        ListSprite font = new ListSprite();
        font.id = 86;
        font.cellW = 6;
        font.cellH = 10;
        for (int g = 0; g < 224; g++) {
            // Frame width is one more than the drawn width, since frameList leaves the last column
            // transparent: 'i' gets 3 and draws 2.
            int w = g == 0 ? 4 : ".,:;!'|il".indexOf((char) (g + 32)) >= 0 ? 2 : 5;
            // Cell origin from the glyph index: glyph 33 ('A') sits at x 6, y 20. The space gets
            // colour 0, so it stays transparent.
            font.frames.add(new Frame(g % 16 * 6, g / 16 * 10, 0, 1, w + 1, 8, g == 0 ? 0 : 1));
        }
        // 96 × 140 holds 16 × 14 cells of 6 × 10.
        add(1, frameList(96, 140, 0, font));

        // A frame-list chunk of several sprites: 91 and 92 share prepared pixels, 93 is the row
        // highlight, and 60 (arrows) shows frame 2 of 93 as a child in place of its own frame 2.
        ListSprite left = listSprite(91, 10, 10, 0, 0, 1, 7);
        left.prepared = true;
        ListSprite right = listSprite(92, 10, 10, 10, 0, 1, 8);
        right.prepared = true;
        ListSprite bar = listSprite(93, 6, 11, 20, 0, 3, 13);
        ListSprite arrows = listSprite(60, 8, 8, 0, 11, 2, 6);
        arrows.frames.add(new Frame(16, 11, 0, 0, 8, 8, 3));
        // Cells 0 and 1 plain (bit 7 set: no flags byte); cell 2 replaces its frame (16) with
        // child 93 (32) at offset 2, 1 (64) in frame 2 (128).
        arrows.tileMap = new byte[]{3, 3, (byte) 0x80, (byte) 0x81, 2, (byte) (16 | 32 | 64 | 128), 93, 2, 1, 2};
        // 40 × 21 has to hold every frame: the bar ends at x 38 and the arrows at y 19. Beyond
        // that, fill writes into another row or past the array.
        add(1, frameList(40, 21, 0, left, right, bar, arrows));

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "r.pak"))) {
            // Table size in bytes, 5 per chunk for a type byte and an int length; the 25 chunks
            // here give 125. Chunk data then follows in the same order.
            out.writeInt(chunks.size() * 5);
            for (int i = 0; i < chunks.size(); i++) {
                out.writeByte(types.get(i));
                out.writeInt(chunks.get(i).length);
            }
            for (byte[] chunk : chunks) {
                out.write(chunk);
            }
        }
    }

    /**
     * Adding to both lists keeps them the same length; call order is pack order, so the music has
     * to be added first.
     */
    static void add(int type, byte[] data) {
        types.add(type);
        chunks.add(data);
    }

    static ListSprite listSprite(int id, int w, int h, int x, int y, int frames, int colour) {
        ListSprite s = new ListSprite();
        s.id = id;
        s.cellW = w;
        s.cellH = h;
        for (int f = 0; f < frames; f++) {
            // Frames sit side by side from x, each in the next colour: sprite 93 gets frames at x
            // 20, 26 and 32 in colours 13, 14 and 15.
            s.frames.add(new Frame(x + f * w, y, 0, 0, w, h, colour + f));
        }
        return s;
    }

    /** Grid form: equal cells, each filled with its colour, the palette inline or shared. */
    static byte[] grid(int id, int cw, int ch, int across, int down, int imageFlags, int gap, int... cellColours) throws IOException {
        int w = cw * across;
        int h = ch * down;
        byte[] pixels = new byte[w * h];
        for (int c = 0; c < across * down; c++) {
            // Cell c lies in column c % across and row c / across. Colours repeat when there are
            // fewer than cells, and at least one colour is needed.
            fill(pixels, w, c % across * cw, c / across * ch, cw - gap, ch - gap, cellColours[c % cellColours.length]);
        }
        // With flag 32 the header records a palette length of 0.
        byte[] palette = (imageFlags & 32) == 32 ? new byte[0] : inlinePalette();
        byte[] header = gridHeader(id, w, h, across, down, imageFlags, palette.length);
        return spriteChunk(header, concat(palette, zlib(rows(pixels, w, h), (imageFlags & 64) == 64)));
    }

    /** The flag-4 form: the payload is a whole PNG file. */
    static byte[] wholePng(int id, int w, int h, int colour) throws IOException {
        return spriteChunk(gridHeader(id, w, h, 1, 1, 4, 0), plainPng(w, h, PALETTE[colour]));
    }

    static byte[] gridHeader(int id, int w, int h, int across, int down, int imageFlags, int paletteLength) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(head);
        // 0 marks the grid form; frameList writes 1.
        d.writeByte(0);
        d.writeByte(id);
        d.writeShort(w);
        d.writeShort(h);
        d.writeByte(across);
        d.writeByte(down);
        d.writeByte(imageFlags);
        // 8 matches the one byte per pixel that rows writes.
        d.writeByte(8);
        // The bytes of inline palette after the header: a PLTE chunk of 60 and a tRNS chunk of 28
        // make 88.
        d.writeShort(paletteLength);
        d.writeByte(0);
        return head.toByteArray();
    }

    /** Frame-list form: several sprites cut from one image, each frame a plain block. */
    static byte[] frameList(int w, int h, int imageFlags, ListSprite... sprites) throws IOException {
        byte[] pixels = new byte[w * h];
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(head);
        d.writeByte(1);
        d.writeByte(sprites.length);
        d.writeShort(w);
        d.writeShort(h);
        d.writeByte(imageFlags);
        d.writeByte(8);
        byte[] palette = inlinePalette();
        d.writeShort(palette.length);
        d.writeByte(sprites.length);
        for (ListSprite s : sprites) {
            d.writeByte(s.id);
            d.writeShort(s.cellW);
            d.writeShort(s.cellH);
            // One byte, so at most 255 frames; the font uses 224.
            d.writeByte(s.frames.size());
            for (Frame f : s.frames) {
                d.writeShort(f.x);
                d.writeShort(f.y);
                d.writeByte(f.left);
                d.writeByte(f.top);
                // The last column of a cell stays transparent, so neighbouring blocks stay apart.
                d.writeByte(f.w);
                d.writeByte(f.h);
                fill(pixels, w, f.x + f.left, f.y + f.top, f.w - 1, f.h, f.colour);
            }
            // Bit 1: a tile map follows. Bit 4: a byte 255 follows it.
            int tileMapFlags = (s.tileMap != null ? 1 : 0) | (s.prepared ? 4 : 0);
            d.writeByte(tileMapFlags);
            if (s.tileMap != null) {
                d.write(s.tileMap);
            }
            if (s.prepared) {
                d.writeByte(255);
            }
        }
        // The payload is the inline palette, then the zlib rows.
        return spriteChunk(head.toByteArray(), concat(palette, zlib(rows(pixels, w, h), (imageFlags & 64) == 64)));
    }

    /** Puts the header-size short in front: it counts itself and the header after it. */
    static byte[] spriteChunk(byte[] header, byte[] payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(header.length);
        d.write(header);
        d.write(payload);
        return out.toByteArray();
    }

    static void fill(byte[] pixels, int stride, int x, int y, int w, int h, int colour) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                pixels[j * stride + i] = (byte) colour;
            }
        }
    }

    /** Each scanline gets filter byte 0 (none), so a row can be mirrored byte by byte. */
    static byte[] rows(byte[] pixels, int w, int h) {
        // Each row takes one extra leading byte for its filter, so a 16-wide row takes 17 bytes.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        }
        return raw;
    }

    /**
     * A zlib stream. A mirrored image must be one stored deflate block (2 header bytes and 5 block
     * bytes, then the rows), since Renderer.mirrorRows flips the rows in place; others are
     * compressed.
     */
    static byte[] zlib(byte[] data, boolean stored) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!stored) {
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
                deflater.write(data);
            }
            return out.toByteArray();
        }
        // CMF 0x78 and FLG 0x01: 0x7801 is 30721, a multiple of 31, as zlib requires.
        out.write(0x78);
        out.write(0x01);
        // BFINAL set and BTYPE 00: one final stored block.
        out.write(1);
        // LEN little-endian, then NLEN as its ones' complement; one stored block holds at most
        // 65535 bytes. Sprite 65 has 33 × 16 = 528 row bytes, written 0x10 0x02 0xEF 0xFD.
        out.write(data.length & 0xFF);
        out.write(data.length >> 8);
        out.write(~data.length & 0xFF);
        out.write(~data.length >> 8 & 0xFF);
        out.write(data, 0, data.length);
        Adler32 adler = new Adler32();
        adler.update(data);
        long a = adler.getValue();
        // The Adler-32 of the uncompressed rows closes the stream, big-endian.
        out.write((int) (a >> 24));
        out.write((int) (a >> 16));
        out.write((int) (a >> 8));
        out.write((int) a);
        return out.toByteArray();
    }

    static byte[] plte() {
        byte[] p = new byte[PALETTE.length * 3];
        for (int i = 0; i < PALETTE.length; i++) {
            p[i * 3] = (byte) (PALETTE[i] >> 16);
            p[i * 3 + 1] = (byte) (PALETTE[i] >> 8);
            p[i * 3 + 2] = (byte) PALETTE[i];
        }
        return p;
    }

    static byte[] trns() {
        byte[] t = new byte[PALETTE.length];
        java.util.Arrays.fill(t, (byte) 255);
        // Index 0 is fully transparent and the rest are opaque.
        t[0] = 0;
        return t;
    }

    static byte[] inlinePalette() {
        return concat(pngChunk("PLTE", plte()), pngChunk("tRNS", trns()));
    }

    static byte[] pngChunk(String type, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        // The type must be exactly 4 ASCII characters.
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        // PNG's CRC covers the type and data but not the length.
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
        return out.toByteArray();
    }

    /** An indexed PNG of one colour. */
    static byte[] plainPng(int w, int h, int rgb) throws IOException {
        // Width and height as 4-byte big-endian values (only the low 16 bits set), bit depth 8,
        // colour type 3 (indexed), no interlace. All pixels are index 0, the single palette entry.
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0};
        byte[] palette = pngChunk("PLTE", new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        // The PNG signature; -119 is the byte 0x89.
        return concat(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, pngChunk("IHDR", ihdr), palette,
                pngChunk("IDAT", zlib(rows(new byte[w * h], w, h), false)), pngChunk("IEND", new byte[0]));
    }

    /** Texts, one a line, with \n for a line break inside a text; stored ISO-8859-1, lines split by CR. */
    static byte[] texts() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("src/main/pack/texts.txt"), StandardCharsets.UTF_8);
        // Lines are joined by CR, and a literal backslash-n becomes a line break. Characters
        // outside ISO-8859-1 become '?'.
        String joined = String.join("\r", lines).replace("\\n", "\n");
        byte[] data = joined.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        // Two zero bytes, then the line count minus one as a big-endian short: 10 lines give 0x00
        // 0x09, and an empty file gives 0xFF 0xFF.
        out.write(lines.size() - 1 >> 8);
        out.write(lines.size() - 1);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /** A format-0 MIDI file: a short phrase on a piano. */
    static byte[] midi() {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] notes = {60, 64, 67, 72, 67, 64, 60, 55};
        // At delta 0, program change on channel 0 to program 0.
        track.write(new byte[]{0, (byte) 0xC0, 0}, 0, 3);
        for (int note : notes) {
            // Note on at velocity 100, then note off after 48 ticks, an eighth note at 96 ticks
            // per quarter. The 8 notes take 384 ticks, 2 seconds at MIDI's default 120 beats a
            // minute.
            track.write(new byte[]{0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0}, 0, 8);
        }
        // The end-of-track meta event, which the format requires.
        track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("MThd".getBytes(StandardCharsets.US_ASCII), 0, 4);
        writeInt(out, 6);
        // Format 0, one track, 96 ticks per quarter note.
        out.write(new byte[]{0, 0, 0, 1, 0, 96}, 0, 6);
        out.write("MTrk".getBytes(StandardCharsets.US_ASCII), 0, 4);
        writeInt(out, track.size());
        out.write(track.toByteArray(), 0, track.size());
        return out.toByteArray();
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        // Big-endian; write(int) keeps only the low 8 bits of each shift.
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
