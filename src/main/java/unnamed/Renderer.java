/*
 * Loads packed resource files chunk by chunk into GameCore's shared tables: sprite images (rebuilt
 * into PNG data unless stored whole), raw data blocks, music sequences and text lines.
 * openResource reads a table of chunk types and lengths, then decodeChunk must be called
 * repeatedly, each successful call consuming one chunk from the same open stream, until it returns
 * true. For image chunks, readTileMap leaves frameTiles, tileRefs and mapFrameCount in fields that
 * decodeChunk passes to Sprite.setFrameData straight after. The same object also turns keypad bits
 * into held bits with an auto-repeat counter, measures and draws text with inline # markup, and
 * supplies byte, number, CRC-32 and Adler-32 helpers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Single shared instance reached through getInstance; it holds the loader cursor, key state and a
 * lazily built CRC table.
 */
public class Renderer {
	
	private GameCore app;
	
	public Random random = new Random();
	
	/**
	 * Built on the first crc32 call and reused afterwards.
	 */
	private int[] crcTable;

	/**
	 * These tables are copied unchanged into rebuilt PNG data by decodeChunk; ihdrTail supplies
	 * the last four of the 13 IHDR data bytes, after width, height and bit depth.
	 */
	public static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
	public static final byte[] iendChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	public static final byte[] ihdrType = { 73, 72, 68, 82 };
	public static final byte[] plteType = { 80, 76, 84, 69 };
	public static final byte[] idatType = { 73, 68, 65, 84 };
	public static final byte[] trnsType = { 116, 82, 78, 83 };
	public static final byte[] ihdrTail = { 3, 0, 0, 0 };

	/**
	 * One row per chunk: [0] is the type byte and [1] the length; chunk bodies follow the table in
	 * the stream in this same order.
	 */
	private int[][] chunkTable;
	private String resourcePath;

	public int chunkCount;
	/**
	 * The next chunkTable row decodeChunk will read; reaching chunkCount ends the resource.
	 */
	public int chunkIndex;
	/**
	 * Next free resourceData slot; openResource does not reset it, so type 2 chunks keep filling
	 * successive slots across resources.
	 */
	public int dataIndex = 0;
	public int stepCount = 0;

	/**
	 * Left open between decodeChunk calls and closed once the last chunk is done.
	 */
	private DataInputStream input;
	/**
	 * Counts decoded chunks across all resources; nothing here resets it.
	 */
	public int processedCount;

	/**
	 * Results of the latest readTileMap call, consumed by the setFrameData call that follows it in
	 * decodeChunk.
	 */
	private int[][] frameTiles;
	private Sprite[] tileRefs;
	private int mapFrameCount;

	/**
	 * pressedBits is cleared on every updateKeyState call; heldBitsSnapshot is heldBits as that
	 * call leaves it.
	 */
	public int pressedBits;
	public int previousBits;
	public int heldBits;
	public int heldBitsSnapshot;
	public int spareBits;
	public int lastKeyCode;
	public int repeatCount;
	public int repeatKey;
	public int changedBits;
	public boolean repeating;

	public int keyUp;
	public int keyDown;
	public int keyLeft;
	public int keyRight;
	public int keyFire;
	public int softLeftKey = -6;
	public int softRightKey = -7;

	/**
	 * Takes -6 from softLeftKey, which is declared above and so already initialised; reordering
	 * these fields would change the value.
	 */
	public int softLeftKeyAlt = this.softLeftKey;
	public int softRightKeyAlt = -7;

	private static Renderer instance;

	/**
	 * Needs GameCore's gameCanvas to exist, since the directional and fire key codes are read from
	 * it once here and never refreshed.
	 */
	private Renderer() {
		this.app = GameCore.getInstance();

		this.keyUp = this.app.gameCanvas.getKeyCode(Canvas.UP);
		this.keyDown = this.app.gameCanvas.getKeyCode(Canvas.DOWN);
		this.keyLeft = this.app.gameCanvas.getKeyCode(Canvas.LEFT);
		this.keyRight = this.app.gameCanvas.getKeyCode(Canvas.RIGHT);
		this.keyFire = this.app.gameCanvas.getKeyCode(Canvas.FIRE);
	}

	/**
	 * Creates the instance on the first call.
	 */
	public static Renderer getInstance() {
		if (instance == null) {
			instance = new Renderer();
		}

		return instance;
	}

	public void updateKeyState() {
		// changedBits holds bits pressed on this call and also on the previous one. A bit leaves
		// heldBits only when it is in previousBits, so it must be pressed on two calls in a row.
		// Example: pressedBits 4 with previousBits 0 gives changedBits 0 and heldBits gaining 4.
		this.changedBits = this.pressedBits & this.previousBits;
		this.heldBits |= this.pressedBits;
		this.heldBits = this.heldBits & ~this.previousBits;
		this.heldBits |= this.changedBits;

		this.pressedBits = 0;
		this.previousBits = this.changedBits;

		// While repeating, repeatKey follows lastKeyCode and is then used as a bit mask on
		// heldBits; a new key clears the old key's bit and restarts the count.
		if (this.repeating) {
			if (this.repeatKey != this.lastKeyCode) {
				this.heldBits = this.heldBits & ~this.repeatKey;
				this.repeatCount = 0;
				this.repeatKey = this.lastKeyCode;
			}

			// The call that finds repeatCount at 1 removes the key's bit. The call that finds it
			// at 8 adds the bit back, once only, since the count keeps rising afterwards.
			if (this.repeatCount == 1) {
				this.heldBits = this.heldBits & ~this.repeatKey;
			}

			// Bits 65536, 32 and 128 (fire, 1 and 3 in keyToBit) are never added back by the
			// repeat.
			if ((this.repeatCount++ == 8) && (this.repeatKey != 65536) && (this.repeatKey != 32)
					&& (this.repeatKey != 128)) {

				this.heldBits |= this.repeatKey;
			}
		} else {
			// Zeroed so that a later repeat with a nonzero lastKeyCode starts with the count
			// reset.
			this.repeatKey = 0;
		}

		this.heldBitsSnapshot = this.heldBits;
	}

	/**
	 * Gives one bit per key: directions 1, 2, 4 and 8, fire 65536, soft keys 131072 and 262144,
	 * and digits, star and pound from 16 to 32768 in doubling steps; unknown codes give 0. The
	 * direction, fire and soft key codes are checked before the switch, so a code that matches
	 * both gets the earlier bit.
	 */
	public int keyToBit(int key) {
		if (key == this.keyUp)
			return 1;
		if (key == this.keyDown)
			return 2;
		if (key == this.keyLeft)
			return 4;
		if (key == this.keyRight)
			return 8;
		if (key == this.keyFire)
			return 65536;
		if ((key == this.softLeftKey) || (key == this.softLeftKeyAlt))
			return 131072;
		if ((key == this.softRightKey) || (key == this.softRightKeyAlt))
			return 262144;
		switch (key) {
		case Canvas.KEY_NUM0:
			return 16;
		case Canvas.KEY_NUM1:
			return 32;
		case Canvas.KEY_NUM2:
			return 64;
		case Canvas.KEY_NUM3:
			return 128;
		case Canvas.KEY_NUM4:
			return 256;
		case Canvas.KEY_NUM5:
			return 512;
		case Canvas.KEY_NUM6:
			return 1024;
		case Canvas.KEY_NUM7:
			return 2048;
		case Canvas.KEY_NUM8:
			return 4096;
		case Canvas.KEY_NUM9:
			return 8192;
		case Canvas.KEY_STAR:
			return 16384;
		case Canvas.KEY_POUND:
			return 32768;
		}

		return 0;
	}

	/**
	 * Resets the chunk cursor. For chunkType 0 it opens the named resource and reads its table.
	 * Any exception is swallowed, so a missing resource raises no error here.
	 */
	public void openResource(String name, int chunkType) {
		this.resourcePath = name;
		this.chunkIndex = 0;
		this.stepCount = 0;

		System.gc();
		try {
			if (chunkType == 0) {
				InputStream stream = getClass().getResourceAsStream(name);

				if (stream == null) {
					throw new IOException();
				}

				this.input = new DataInputStream(stream);

				// The leading int is the table size in bytes, and each entry is one type byte plus
				// a four-byte length, hence the division by 5: a value of 40 gives 8 entries.
				this.chunkCount = this.input.readInt() / 5;
				this.chunkTable = new int[this.chunkCount][2];

				for (int i = 0; i < this.chunkCount; i++) {
					this.chunkTable[i][0] = this.input.readByte();
					this.chunkTable[i][1] = this.input.readInt();
				}
			} else {
				// A nonzero chunkType makes a single entry of that type with length 0, without
				// opening a stream.
				this.chunkCount = 1;
				this.chunkTable = new int[this.chunkCount][2];
				this.chunkTable[0][0] = chunkType;
				this.chunkTable[0][1] = 0;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Decodes the chunk at chunkIndex and advances by one. Returns true only after the last chunk,
	 * and false both when more remain and on any exception; on an exception chunkIndex is not
	 * advanced. Types other than 1 to 4 read nothing from the stream but still count as done.
	 */
	public boolean decodeChunk() {
		try {
			switch (this.chunkTable[this.chunkIndex][0]) {
			case 1:
				int length = 0;
				byte[] png = null;

				this.frameTiles = null;
				Bitmap[] images = new Bitmap[2];

				int[][] frames = null;

				// The first short is the size of the header that follows it, so length is what
				// remains after that header and the short itself: a 1000-byte chunk with header
				// size 40 leaves 958 bytes of palette and image data.
				length = this.chunkTable[this.chunkIndex][1] - (this.input.readShort() + 2);
				int flags = this.input.readUnsignedByte();
				int spriteId = this.input.readUnsignedByte();
				int width = this.input.readShort();
				int height = this.input.readShort();
				int indexCount = 0;
				int transparency = 255;
				int[] indices = null;

				this.tileRefs = null;

				int imageFlags;
				int bitDepth;
				short paletteLength;
				boolean mirrored;

				// flags 0 means one sprite cut into a grid of equal cells; otherwise the chunk
				// lists several sprites, each with its own frame rectangles in the shared image.
				if (flags == 0) {
					int cellCountHorizontal = this.input.readUnsignedByte();
					int cellCountVertical = this.input.readUnsignedByte();
					imageFlags = this.input.readUnsignedByte();
					bitDepth = this.input.readUnsignedByte();
					paletteLength = this.input.readShort();
					int tileMapFlags = this.input.readUnsignedByte();
					// Bit 64 or bit 2 asks for a mirrored image: bit 2 reuses the unflipped bitmap
					// for it, while bit 64 alone gets a flipped copy below.
					mirrored = ((imageFlags & 64) == 64) || ((imageFlags & 2) == 2);
					// A mirrored grid uses only the first row of cells.
					int mapSize = mirrored ? cellCountHorizontal : cellCountVertical * cellCountHorizontal;
					int cellWidth = width / cellCountHorizontal;
					int cellHeight = height / cellCountVertical;
					frames = new int[mapSize][8];
					for (int j = 0; j < mapSize; j++) {
						// Columns: [0] x, [1] the same cell's x counted from the right edge, [2]
						// y, [6] and [7] cell size. Example: width 64 with 4 columns gives
						// cellWidth 16, so j 1 has x 16 and mirrored x 32.
						frames[j][0] = j % cellCountHorizontal * cellWidth;
						frames[j][1] = ((cellCountHorizontal - 1 - j) * cellWidth);
						frames[j][2] = j / cellCountHorizontal * cellHeight;
						frames[j][3] = 0;
						frames[j][4] = 0;
						frames[j][5] = 0;
						frames[j][6] = cellWidth;
						frames[j][7] = cellHeight;
					}
					this.app.sprites[spriteId] = new Sprite(images, cellWidth, cellHeight);
					// readTileMap leaves its results in fields, so setFrameData must follow before
					// another readTileMap call replaces them.
					int[] map = readTileMap(tileMapFlags, mapSize, this.app.sprites, spriteId, this.app.sprites[spriteId]);

					// Bit 4 of the map flags marks the sprite for prepare and is followed by one
					// transparency byte in the stream.
					if ((tileMapFlags & 4) == 4) {
						indexCount = 1;
						transparency = this.input.readUnsignedByte();
						indices = new int[1];
						indices[0] = spriteId;
					}
					this.app.sprites[spriteId].setFrameData(map, this.mapFrameCount, frames, this.tileRefs, this.frameTiles);
				} else {
					imageFlags = this.input.readUnsignedByte();
					bitDepth = this.input.readUnsignedByte();

					paletteLength = this.input.readShort();
					mirrored = ((imageFlags & 64) == 64) || ((imageFlags & 2) == 2);
					int spriteCount = this.input.readUnsignedByte();
					// Per list position, the sprite id marked by map flag bit 4, or -1.
					indices = new int[spriteCount];
					for (int j = 0; j < indices.length; j++) {
						indices[j] = -1;
					}
					int j = 0;
					for (j = 0; j < spriteCount; j++) {
						int id = this.input.readUnsignedByte();
						int currentWidth = this.input.readShort();
						int currentHeight = this.input.readShort();
						int frameCount = this.input.readUnsignedByte();

						frames = new int[frameCount][8];
						for (int f = 0; f < frameCount; f++) {
							// Each frame reads x, y, one byte into [3] and three bytes into [5] to
							// [7]; [6] is the frame width used below.
							frames[f][0] = this.input.readShort();
							frames[f][2] = this.input.readShort();
							frames[f][3] = this.input.readUnsignedByte();

							for (int column = 5; column < 8; column++) {
								frames[f][column] = this.input.readUnsignedByte();
							}

							// [4] is the space left to the right of the frame inside the sprite
							// width; [1] is x measured from the image's right edge less both
							// margins. Example: image width 100, x 10, [6] 20, [3] 2 and sprite
							// width 30 give [4] 8 and [1] 60.
							frames[f][1] = (width - (frames[f][0] + frames[f][6]) - frames[f][3] - (currentWidth - (frames[f][6] + frames[f][3])));

							frames[f][4] = (currentWidth - (frames[f][6] + frames[f][3]));
						}
						// Every sprite in the chunk is built on the same images array, which is
						// filled only after the loop.
						Sprite s = new Sprite(images, currentWidth, currentHeight);
						int mapFlags = this.input.readUnsignedByte();

						int[] map = readTileMap(mapFlags, frameCount, this.app.sprites, id, s);

						if ((mapFlags & 4) == 4) {
							indexCount = 1;
							transparency = this.input.readUnsignedByte();
							indices[j] = id;
						}
						s.setFrameData(map, this.mapFrameCount, frames, this.tileRefs, this.frameTiles);

						// Stored only after its tile map is read, so cells that refer to its own
						// id get s through currentIndex rather than through the array.
						this.app.sprites[id] = s;
					}
				}

				// Rebuild a complete PNG file in memory around the packed image data
				if ((imageFlags & 4) != 4) {
					// Size is 8 signature bytes, an IHDR of 4+4+13+4 bytes, the optional
					// resourceData palette, 12 bytes of IDAT length, type and CRC, the remaining
					// data, and the IEND bytes. Without bit 32 the palette is counted inside
					// length, so the array ends exactly at IEND.
					png = new byte[pngSignature.length + 4 + ihdrType.length + 13 + 4
							+ ((imageFlags & 32) == 32 ? this.app.resourceData[0].length + this.app.resourceData[1].length : 0) + 12 + length
							+ iendChunk.length];

					int off = 0;
					off = copyBytes(pngSignature, png, 0, off, pngSignature.length);

					off = writeBigEndian(png, off, 13L, 4);

					off = copyBytes(ihdrType, png, 0, off, ihdrType.length);

					off = writeBigEndian(png, off, width, 4);

					off = writeBigEndian(png, off, height, 4);

					off = writeBigEndian(png, off, bitDepth, 1);

					off = copyBytes(ihdrTail, png, 0, off, ihdrTail.length);

					// Covers the IHDR type and its 13 data bytes, which start after the signature
					// and length field.
					long crc = crc32(png, pngSignature.length + 4, ihdrType.length + 13);
					off = writeBigEndian(png, off, crc, 4);

					// Bit 32 takes the palette from resourceData entries 0 and 1, copied whole
					// with nothing written around them; otherwise paletteLength bytes are read
					// from the stream straight into place.
					if ((imageFlags & 32) == 32) {
						off = copyBytes(this.app.resourceData[0], png, 0, off, this.app.resourceData[0].length);

						off = copyBytes(this.app.resourceData[1], png, 0, off, this.app.resourceData[1].length);
					} else {
						this.input.readFully(png, off, paletteLength);
						off += paletteLength;
					}
					// The IDAT length and type are filled in after the read; the CRC covers the
					// type plus the data bytes.
					int lengthOffset = off;
					off += 4;
					off += 4;

					int dataLength = (imageFlags & 32) == 32 ? length : length - paletteLength;
					this.input.readFully(png, off, dataLength);

					// writeBigEndian returns lengthOffset + 4, where the type goes, and copyBytes
					// then returns the start of the data already read.
					off = writeBigEndian(png, lengthOffset, dataLength, 4);

					off = copyBytes(idatType, png, 0, off, ihdrType.length);
					off += dataLength;
					off = writeBigEndian(png, off, crc32(png, lengthOffset + 4, dataLength + 4), 4);

					copyBytes(iendChunk, png, 0, off, iendChunk.length);

					// Only bit 64 without bit 2 builds a second, flipped bitmap from the finished
					// PNG bytes.
					if (mirrored && (imageFlags & 2) != 2) {
						byte[] mirroredPng = mirrorRows(png, lengthOffset, width, height);
						images[1] = Bitmap.decode(mirroredPng, 0, mirroredPng.length);
					}
				} else {
					// With bit 4 the payload is used as a complete image file, with no header
					// rebuilding and no flipped copy.
					png = new byte[length];
					this.input.readFully(png, 0, length);
				}

				images[0] = Bitmap.decode(png, 0, png.length);

				if ((imageFlags & 2) == 2) {
					images[1] = images[0];
				}
				// Dropping these references lets the System.gc call after the switch reclaim the
				// buffers.
				png = null;
				this.frameTiles = null;
				frames = null;
				images = null;

				// A position in indices, not a sprite id.
				int slot = -1;

				// The first marked sprite is prepared, the others share its data
				if (indexCount != 0) {
					for (int j = 0; j < indices.length; j++) {
						if ((slot == -1) && (indices[j] != -1)) {
							this.app.sprites[indices[j]].prepare(transparency);
							slot = j;
						} else if ((slot != -1) && (indices[j] != -1)) {
							this.app.sprites[indices[j]].width = this.app.sprites[indices[slot]].width;
							this.app.sprites[indices[j]].pixels = this.app.sprites[indices[slot]].pixels;
							this.app.sprites[indices[j]].ready = true;
						}
					}
				}

				break;
			case 2:
				this.input.readUnsignedByte();

				// The table length includes the byte skipped above.
				byte[] data = new byte[this.chunkTable[this.chunkIndex][1] - 1];

				this.input.readFully(data);

				// Stored in order; sprites with imageFlags 32 copy resourceData entries 0 and 1 into
				// their PNG.
				this.app.resourceData[this.dataIndex] = data;
				this.dataIndex += 1;
				break;
			case 3:
				if (this.app.midi == null) {
					// Created once and sized by this resource's chunk count; each sequence is
					// stored under its chunk's position in the table.
					this.app.midi = new MidiPlayer(this.chunkCount);
				}

				byte[] musicData = new byte[this.chunkTable[this.chunkIndex][1]];

				this.input.readFully(musicData);

				this.app.midi.loadSequence(this.chunkIndex, musicData);
				break;
			case 4:
				// The four header bytes are read separately: two skipped bytes, then an unsigned
				// short line limit.
				byte[] strData = new byte[this.chunkTable[this.chunkIndex][1] - 4];
				this.input.readUnsignedByte();
				this.input.readUnsignedByte();
				int labelSet = 0;
				int charCount = this.input.readUnsignedShort();

				// Holds charCount + 1 lines, so the text may contain at most charCount '\r'
				// separators; one more throws, and the catch makes the call return false. Only
				// label set 0 is written.
				this.app.labels[labelSet] = new StringBuffer[charCount + 1];

				this.input.readFully(strData);

				int lineIndex = 0;
				this.app.labels[labelSet][lineIndex] = new StringBuffer();

				for (int charIndex = 0; charIndex < strData.length; charIndex++) {
					if (strData[charIndex] == '\r') {
						lineIndex++;
						this.app.labels[labelSet][lineIndex] = new StringBuffer();
					} else {
						this.app.labels[labelSet][lineIndex].append((char) strData[charIndex]);
					}
				}

			}

			this.processedCount++;

			System.gc();

			this.chunkIndex += 1;

			if (this.chunkIndex == this.chunkCount) {
				this.input.close();
				return true;
			}

			return false;
		} catch (Exception e) {
		}
		return false;
	}

	// Mirrors every scanline horizontally and recomputes the Adler-32 and chunk CRC
	public byte[] mirrorRows(byte[] source, int offset, int width, int height) {
		// Rows are taken to start 7 bytes past the IDAT type, each a filter byte followed by width
		// one-byte pixels, hence the stride of width + 1.
		int dataStart = offset + 4 + idatType.length + 7;
		byte[] mirrored = new byte[source.length];
		System.arraycopy(source, 0, mirrored, 0, source.length);
		int pos = offset + 4 + idatType.length + 7;
		int y = 0;
		while (y < height) {
			int x = pos + 1;
			// Copies row bytes pos+1 to pos+width reversed and leaves the filter byte in place: a
			// row F a b c becomes F c b a.
			for (int target = pos + width; x <= pos + width; target--) {
				mirrored[target] = source[x];
				x++;
			}

			pos += width + 1;
			y++;
		}

		source = mirrored;

		// Runs from the first row up to the last four data bytes, which hold the Adler-32
		// rewritten next; the CRC and IEND follow it.
		int dataLength = source.length - (dataStart + iendChunk.length + 4 + 4);

		int adler32 = adler32(source, dataStart, dataLength);

		int off = source.length - iendChunk.length - 4 - 4;

		off = writeBigEndian(source, off, adler32, 4);

		// The CRC spans the IDAT type through the new Adler-32.
		off = writeBigEndian(source, off, crc32(source, offset + 4, source.length - offset - 4 - iendChunk.length - 4), 4);

		return source;
	}

	/**
	 * Bit 1 of flags reads an explicit cell list; otherwise an identity map of tileCount entries
	 * is built and mapFrameCount is set to tileCount.
	 */
	public int[] readTileMap(int flags, int tileCount, Sprite[] collection, int currentIndex, Sprite currentSprite) throws IOException {
		int cellCount = 0;
		if ((flags & 1) == 1) {
			cellCount = this.input.readUnsignedByte();
			this.mapFrameCount = this.input.readUnsignedByte();
			int[] map = new int[cellCount];
			this.frameTiles = new int[cellCount][6];
			this.tileRefs = new Sprite[cellCount];
			for (int i = 0; i < cellCount; i++) {
				int tile = this.input.readUnsignedByte();

				// tile is an unsigned byte, so the mask only tests bit 7. Below 128 a flags byte
				// and its optional fields follow; at 128 or more the cell has no extra bytes. The
				// stored cell keeps the low 7 bits either way, so 133 and 5 both map to 5.
				if ((tile & 0xFFFFF80) == 0) {
					int tileFlags = this.input.readUnsignedByte();

					// Columns: [2] flag bit 16, [0] and [1] signed offsets (bit 1); with bit 32,
					// [3] and [4] (bit 64) and [5] (bit 128, else -1). Without bit 32, [3] to [5]
					// stay 0 and the cell has no tileRefs entry.
					if ((tileFlags & 16) == 16) {
						this.frameTiles[i][2] = 1;
					} else {
						this.frameTiles[i][2] = 0;
					}

					if ((tileFlags & 1) == 1) {
						this.frameTiles[i][0] = this.input.readByte();
						this.frameTiles[i][1] = this.input.readByte();
					} else {
						this.frameTiles[i][0] = 0;
						this.frameTiles[i][1] = 0;
					}

					if ((tileFlags & 32) == 32) {
						int use = this.input.readUnsignedByte();

						if ((tileFlags & 64) == 64) {
							this.frameTiles[i][3] = this.input.readByte();
							this.frameTiles[i][4] = this.input.readByte();
						} else {
							this.frameTiles[i][3] = 0;
							this.frameTiles[i][4] = 0;
						}

						if ((tileFlags & 128) == 128) {
							this.frameTiles[i][5] = this.input.readByte();
						} else {
							this.frameTiles[i][5] = -1;
						}

						// A reference to the sprite being loaded uses currentSprite, because
						// collection may not hold it yet at that id.
						if ((use & 127) == currentIndex) {
							this.tileRefs[i] = currentSprite;
						} else {
							this.tileRefs[i] = collection[use & 127];
						}
					}
				}

				map[i] = tile & 0xF000007F;
			}
			return map;
		} else {
			int[] map = new int[tileCount];
			// Rows here have only two columns, so [2] to [5] exist only for explicit lists.
			this.frameTiles = new int[tileCount][2];
			this.tileRefs = new Sprite[tileCount];
			this.mapFrameCount = tileCount;
			for (int i = 0; i < map.length; i++) {
				map[i] = i;

				this.frameTiles[i][0] = 0;
				this.frameTiles[i][1] = 0;
			}
			return map;
		}
	}

	/**
	 * The clip is left set to this rectangle, so later drawing on g stays inside it until the clip
	 * is changed.
	 */
	public void fillRect(int width, int height, int color, GraphicsWrapper g) {
		g.setColor(color);
		g.setClip(0, 0, width, height);
		g.fillRect(0, 0, width, height);
	}

	/**
	 * length is the start index. -1 measures every line from 0 and returns the widest; any other
	 * value stops at the first newline after it. For ab, newline, cde: start 0 gives the width of
	 * ab, while -1 gives the larger of the two lines.
	 */
	public int measureWidth(Sprite sprite, StringBuffer text, int length, boolean forceWidth) {
		int width = 0;
		int totalWidth = 0;
		int cutAt = length;
		Sprite defaultSprite = sprite;
		if (length == -1) {
			length = 0;
		}

		for (int i = length; i < text.length(); i++) {
			char ch = text.charAt(i);

			if (ch == '\n') {
				if (cutAt != -1) {
					return totalWidth;
				}
				width = 0;
			} else if (ch == '#') {
				ch = text.charAt(i + 1);
				if (ch == 'P') {
					int index = readNumber(text, i + 2, 3);
					if (this.app.sprites[index] != null) {
						width += this.app.sprites[index].frameWidth;
					}
				} else if ((ch == 'O') || (ch == 'I')) {
					int choiceIndex = readNumber(text, i + 2, 3);

					int value = this.app.choices[choiceIndex][this.app.choices[choiceIndex][0] + 1];

					int w = 0;

					if (ch == 'O') {
						w = measureWidth(sprite, this.app.texts[value], 0, forceWidth);
					} else {
						int iconIndex = value >> 16 & 0xFFFF;
						if (this.app.sprites[iconIndex] != null) {
							w = this.app.sprites[iconIndex].frameWidth;
						}
					}
					width += w;
				} else if (ch == 'R') {
					int index = readNumber(text, i + 2, 3);

					width += measureWidth(sprite, this.app.texts[index], 0, forceWidth);
				} else if (ch == 'F') {
					int index = readNumber(text, i + 2, 3);

					if (index == 999) {
						sprite = defaultSprite;
					} else {
						sprite = this.app.fonts[index];
					}
				}
				i += 11;
			} else if (forceWidth) {
				width += sprite.frameWidth;
			} else {
				width += sprite.getAttribute(6, (ch & 0xFF) - ' ');
			}

			if (totalWidth < width) {
				totalWidth = width;
			}
		}

		return totalWidth;
	}

	/**
	 * Adds one frameHeight for a leading character and one per newline: ab, newline, cd gives two
	 * heights, and empty text gives 0.
	 */
	public int measureHeight(Sprite sprite, StringBuffer text) {
		int height = 0;

		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				height += sprite.frameHeight;
			} else if (i == 0) {
				height += sprite.frameHeight;
			}
		}

		return height;
	}

	/**
	 * anchor bit 1 centres and bit 4 right-aligns each line, and bit 2 centres the block
	 * vertically. Returns the first line's width, since measureWidth from 0 stops at the first
	 * newline.
	 */
	public int drawString(GraphicsWrapper g, Sprite sprite, int x, int y, StringBuffer text, int color, int index, int anchor) {
		int startX = x;

		int width = measureWidth(sprite, text, 0, false);

		if ((anchor & 0x1) != 0)
			x -= (width >> 1);
		else if ((anchor & 0x4) != 0) {
			x -= width;
		}

		if ((anchor & 0x2) != 0) {
			y -= (measureHeight(sprite, text) >> 1);
		}

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			if (ch == '\n') {
				y += sprite.frameHeight;
				x = startX;
				if ((anchor & 0x1) != 0) {
					// Each following line is measured on its own, from the character after the
					// newline.
					x -= (measureWidth(sprite, text, i + 1, false) >> 1);
				} else if ((anchor & 0x4) != 0) {
					x -= measureWidth(sprite, text, i + 1, false);
				}
			} else if (ch == '#') {
				// Only #P draws anything here, with the icon centred vertically on the text line;
				// other codes are stepped over.
				ch = text.charAt(i + 1);
				if (ch == 'P') {
					int iconIndex = readNumber(text, i + 2, 3);
					// Digits at i + 5 give flags and at i + 7 the frame. Flag 8 advances the frame
					// and writes it back into text, so the same buffer animates over successive
					// draws.
					int iconFlags = readNumber(text, i + 5, 2);
					int frame = readNumber(text, i + 7, 2);

					Sprite icon = this.app.sprites[iconIndex];
					if (icon != null) {
						if ((iconFlags & 8) == 8) {
							frame = icon.advance(frame, 1);
							writeNumber(text, frame, i + 7, 2);
						}
						icon.paintAt(g, x, y - (icon.frameHeight - sprite.frameHeight) / 2, frame, 0, color);

						x += icon.frameWidth;
					}
				}

				i += 11;
			} else {
				// Glyphs are indexed from the space character; attribute 3 shifts the glyph left
				// and attribute 6 is its advance.
				int glyph = (ch & 0xFF) - ' ';

				int offX = sprite.getAttribute(3, glyph);
				int curWidth = sprite.getAttribute(6, glyph);

				sprite.paintFrame(g, x - offX, y, glyph, color);
				x += curWidth;
			}
		}

		return width;
	}

	public int readBigEndian(byte[] data, int index, int length) {
		int value = 0;

		for (int i = length - 1; i >= 0; i--) {
			// Each byte is shifted into place and then masked, which drops sign extension: bytes 1
			// and 255 over two bytes give 511.
			value |= data[index++] << 8 * i & 255 << 8 * i;
		}

		return value;
	}

	/**
	 * Writes value over byteCount bytes; 13 over 4 bytes writes 0, 0, 0, 13. Returns the next
	 * index.
	 */
	public int writeBigEndian(byte[] data, int index, long value, int byteCount) {
		for (int i = byteCount - 1; i >= 0; i--) {
			// This is an unsigned shift on a long, so a negative int such as a CRC still yields
			// its four low bytes.
			data[index++] = (byte) (value >>> 8 * i & 0xFF);
		}

		return index;
	}

	/**
	 * Writes number in digits characters from start. Digits 0 sizes text to the number: 305 gives
	 * "305". A fixed count zero-pads and drops higher digits: 1234 into 2 gives "34".
	 */
	public void writeNumber(StringBuffer text, int number, int start, int digits) {
		if (digits == 0) {
			// With digits 0, the count comes from dividing by growing powers of ten, up to 10
			// digits, and the whole buffer is resized to that count.
			int magnitude = 1;
			if (number != 0) {
				for (int j = 0; j < 10; j++) {
					if (number / magnitude == 0)
						break;
					magnitude *= 10;
					digits++;
				}
			} else {
				digits = 1;
			}
			if (text.length() != digits) {
				text.setLength(digits);
			}
		}

		int magnitude = 1;

		for (int j = 0; j < digits; j++) {
			text.setCharAt(start + digits - j - 1, (char) ('0' + number / magnitude % 10));

			magnitude *= 10;
		}
	}

	/**
	 * Reads digits characters from start, right to left; a non-digit is not passed, so parsing
	 * stops there. "042" gives 42.
	 */
	public int readNumber(StringBuffer text, int start, int digits) {
		int number = 0;
		int exp = 1;
		int currentIndex = start + (digits - 1);

		for (int i = 0; i < digits; i++) {
			// Once a non-digit is met currentIndex stops moving, so later passes test the same
			// character; in 4x2 only the 2 counts.
			if ((text.charAt(currentIndex) >= '0') && (text.charAt(currentIndex) <= '9')) {
				number += (text.charAt(currentIndex--) - '0') * exp;
			}

			exp *= 10;
		}

		return number;
	}

	public int nextRandom(int max) {
		// The remainder lies strictly between -max and max, so negating gives 0 to max - 1:
		// nextInt -7 with max 5 gives 2. A max of 0 throws ArithmeticException.
		int value = this.random.nextInt() % max;

		if (value < 0) {
			value = -value;
		}

		return value;
	}

	public int crc32(byte[] input, int index, int size) {
		// Builds the table for the standard reflected CRC-32 on first use.
		if (this.crcTable == null) {
			this.crcTable = new int[256];

			for (int i = 0; i < this.crcTable.length; i++) {
				int value = i;

				for (int j = 0; j < 8; j++) {
					if ((value & 0x1) != 0)
						value = -306674912 ^ value >>> 1;
					else
						value >>>= 1;
				}

				this.crcTable[i] = value;
			}

		}

		int crc = -1;

		for (int i = index; i < index + size; i++) {
			// Masking after the XOR makes the byte's sign irrelevant; starting at -1 and inverting
			// at the end gives the usual CRC-32 value.
			crc = this.crcTable[(crc ^ input[i]) & 0xFF] ^ crc >>> 8;
		}

		return -1 ^ crc;
	}

	public int adler32(byte[] input, int index, int size) {
		// The sums start at 1 and 0 as Adler-32 requires and are reduced modulo 65521 after each
		// block of at most 5552 bytes; each byte is masked to 0..255. Empty input returns 1.
		long a32 = 1L;
		long s1 = a32 & 0xFFFF;
		long s2 = a32 >> 16 & 0xFFFF;

		while (size > 0) {
			int n = size < 5552 ? size : 5552;
			size -= n;
			while (n-- > 0) {
				s1 += input[index++] & 0xFF;
				s2 += s1;
			}
			s1 %= 65521L;
			s2 %= 65521L;
		}

		return (int) (s2 << 16 | s1);
	}

	/**
	 * Returns the index after the copied bytes, so writes can be chained.
	 */
	public int copyBytes(byte[] source, byte[] destination, int sourceIndex, int destinationIndex, int size) {
		System.arraycopy(source, sourceIndex, destination, destinationIndex, size);
		return destinationIndex + size;
	}

	/**
	 * Keeps the low 8 bits of each char; bytesToString reverses this only for characters below
	 * 128.
	 */
	public byte[] toBytes(String text) {
		byte[] b = new byte[text.length()];

		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) text.charAt(i);
		}

		return b;
	}

	public String bytesToString(byte[] data) {
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < data.length; i++) {
			buffer.append((char) data[i]);
		}

		return buffer.toString();
	}
}
