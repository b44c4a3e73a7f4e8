import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

	public static long elapsedTicks = 0;
	public static int screenState = 1;

	public static short[] shortTable;
	public static byte[] byteBuf;					// output byte buffer for localization strings
	public static byte[][] byteGrid;					// compressed image data
	public static int[][] gridCells;					// palette colours of the cup images
	public static int[] frameSizes;
	public static int[] pageDepths;

	public static int[] tempBuffer;							// pixel buffer for decoded images
	public static int[][] layouts;			// palettes of the image being loaded
	public static String[] labelStrings;
	public static short[] cacheSlots;
	public static int cacheIndex;
	public static byte[][] blocks;
	private static byte[] paletteBlock;
	private static byte[] buffer;
	public static int state;
	private static Image cursorImage2;
	private static Image arrowImage;
	private static StringBuffer textBuffer;
	public static int currentVariant;
	public static String statusText;
	public static byte[][][] mapLayers;
	private static int maxX;
	private static int maxY;
	public static byte[] tileData;
	public static byte[] charHeights;
	public static byte[] charOffsets;
	public static byte[] bitIndex;
	public static byte[] bitOrder;
	private static byte[] durationMinutes;
	private static byte[] extraBlock5;
	public static short[] neighborCounts;

	private static Image loadSprite(String path, int border) throws Exception
	{
		DataInputStream storage = new DataInputStream(path.getClass().getResourceAsStream(path));
		// Get image size
		storage.skipBytes(8); // skip Header information
		// ImageWidth
		int width = readUnsignedShortLE(storage);
		// ImageHeight
		int height = readUnsignedShortLE(storage);
		// Get color table
		storage.skipBytes(10);
		int num_of_color = storage.readUnsignedByte(); // nColors
		int palette_size = storage.readUnsignedByte(); // nIndexSize
		// count the bits needed for a palette index
		int bitCounter = palette_size - 1;
		int border_size = 0;
		int border_dowel = 1;
		while (bitCounter != 0) {
			bitCounter = bitCounter >> 1;
			border_dowel = border_dowel << 1;
			border_size++;
		}
		border_dowel--;
		// In state 5 the palettes stay loaded, and in states 5 and 6 they are also kept after
		// decoding.
		if (!(screenState == 5))
		{
			layouts = new int[num_of_color][];
		}


		// Matches 13-character paths like "/cupN...", where N counts from '1', so stage 0 is
		// "/cup1".
		if (path.length() == 13 && path.substring(1, 4).equals("cup"))
		{
			int stage = path.charAt(4) - '1';
			gridCells[stage] = new int[num_of_color * palette_size];
			frameSizes[stage] = palette_size;
		}

		for (int i = 0; i < num_of_color; i++)
		{
			int color;
			if (!(screenState == 5))
			{
				layouts[i] = new int[palette_size];
			}
			for (int e = 0; e < palette_size; e++)
			{
				// A colour whose alpha byte is zero is stored as plain 0.
				if (((color = readIntLE(storage)) & 0xFF000000) == 0)
				{
					color &= 0x00000000;
				}
				layouts[i][e] = color;
				if (path.length() == 13 && path.substring(1, 4).equals("cup"))
				{
					gridCells[path.charAt(4) - '1'][i * palette_size + e] = color;
				}
			}

		}

		// Get Image data
		int compress_type = readUnsignedShortLE(storage); // compress_type
		int dataLength = readUnsignedShortLE(storage);
		// Cup images keep their raw compressed bytes per stage and return null without decoding.
		if (path.length() == 13 && path.substring(1, 4).equals("cup"))
		{
			int stage = path.charAt(4) - '1';
			pageDepths[stage] = border_size;
			byteGrid[stage] = new byte[dataLength];
			storage.readFully(byteGrid[stage]);
			storage.close();
			return null;
		}
		int datapos = 0;
		int index;
		int pixell = width * height;
		// Each byte holds a palette index in the low border_size bits and a run count above them;
		// the loop below writes count + 1 pixels, so a byte of 0x00 still writes one pixel.
		if (compress_type == 25840)
		{
			// each byte holds a palette index in the low bits and a repeat count in the high bits
			while (datapos < pixell)
			{
				int packed = storage.readUnsignedByte() & 0xFF;
				int color = layouts[border][packed & border_dowel];
				index = packed >> border_size;
				while (index-- >= 0)
				{
					tempBuffer[datapos++] = color;
				}
			}
		}
		else if (compress_type == 10225)
		{
			int color = 0;

			while (datapos < pixell)
			{
				if ((index = storage.readUnsignedByte() & 0xFF) > 0x7F)
				{
					int w = storage.readUnsignedByte() & 0xFF;
					color = layouts[border][w];
					index -= 0x80;
					while (index-- > 0)
					{
						tempBuffer[datapos++] = color;
					}
				}
				else
				{
					tempBuffer[datapos++] = layouts[border][index];
				}
			}
		}

		if (!(screenState == 5 || screenState == 6))
		{

			layouts = null;
		}


		storage.close();
		return Image.createRGBImage(tempBuffer, width, height, true);
	}

	private static void loadData()
	{
		try
		{
			// Sprite names come from the string table, so strings must load before the entities.
			loadStrings();
			Character.loadResources();
			initEntities();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static void loadStrings() throws Exception
	{
		DataInputStream rsa = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));


		int offsetSize = rsa.readUnsignedShort();
		rsa.skipBytes((offsetSize) * 4);

		int stringNum = rsa.readUnsignedShort();
		int startingOffset = (stringNum - 1) * 4;

		rsa.skipBytes(startingOffset);

		int totalSize = rsa.readInt();

		labelStrings = new String[stringNum];
		// The pool holds only string bytes. The 2-byte length before each string is excluded, and
		// offsets are shorts, so the pool must stay under 32768 bytes.
		byteBuf = new byte[totalSize - 2 * stringNum];
		shortTable = new short[stringNum + 1];

		shortTable[0] = 0;
		for (int i = 0; i < stringNum; i++)
		{
			short size = rsa.readShort();

			// The last string always ends at the end of the pool, whatever its stored length says.
			if (i == stringNum - 1)
			{
				shortTable[i + 1] = (short) (totalSize - 2 * stringNum);
			}
			else
			{
				shortTable[i + 1] = (short) (shortTable[i] + size);
			}
			rsa.read(byteBuf, shortTable[i], size);
		}

		rsa.close();

	}

	public static String getString(int stringIndex)
	{

		try
		{
			if (labelStrings[stringIndex] == null)
			{

				// This is a round-robin cache of 20 decoded strings. Taking a slot drops the
				// string it held, which is then decoded again on its next use.
				cacheIndex = ++cacheIndex % 20;
				if (cacheSlots[cacheIndex] != -1)
				{
					labelStrings[cacheSlots[cacheIndex]] = null;
				}
				cacheSlots[cacheIndex] = (short) stringIndex;
				int length = shortTable[stringIndex + 1] - shortTable[stringIndex];
				labelStrings[stringIndex] = new String(byteBuf, shortTable[stringIndex], length, "UTF-8");
			}
			return labelStrings[stringIndex];
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private static void loadLevel(int index) throws Exception
	{
		DataInputStream rsa = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));

		int stringNum = rsa.readUnsignedShort();
		byte[] offset_cache = new byte[stringNum * 4];
		rsa.readFully(offset_cache);

		int offsetSize = readBigEndianInt(offset_cache, 0);

		rsa.skipBytes(offsetSize);

		rsa.readUnsignedShort();
		rsa.readFully(offset_cache);

		int startingOffset = 0;
		if (index > 0)
		{
			startingOffset = readBigEndianInt(offset_cache, 0);
			rsa.skipBytes(startingOffset);
		}


		rsa.skip(12);
		// For example, an entry of 340 at index 1 with a first entry of 100 gives 340 - 12 - 100 =
		// 228 bytes.
		int size = readBigEndianInt(offset_cache, index * 4) - 12 - startingOffset;

		tileData = new byte[size];
		rsa.readFully(tileData);

		maxX = 2127;
		maxY = 611;

		rsa.close();


	}

	private static void initEntities()
	{
		Sprite.sprites = new Sprite[12];
		for (int q = 0; q < 12; q++)
		{
			Sprite.sprites[q] = new Sprite();
			Sprite.sprites[q].kind = q;

			// Kinds 1 and 3 load no sprite data, and entities of those kinds skip setAction below.
			if (q + 367 == 370 || q + 367 == 368)
			{
				continue;
			}

			Sprite.sprites[q].load(getString(367 + q));
			if (q >= 9)
			{
				// Kinds 9 to 11 fill slots 0 to 2. A height of 30 gives 40, and the offset becomes
				// 10.
				charHeights[q - 12 + 3] = (byte) (Sprite.sprites[q].heights[0] * 4 / 3);
				charOffsets[q - 12 + 3] = (byte) (charHeights[q - 12 + 3] - Sprite.sprites[q].heights[0]);
			}
		}

		for (int q = 0; q < Character.entityCount; q++)
		{
			Character.entities[q].sprite = Sprite.sprites[Character.entities[q].spriteKind];

			if (Character.entities[q].spriteKind != 3 && Character.entities[q].spriteKind != 1)
			{
				Character.entities[q].setAction(Character.entities[q].action, true);
			}
		}
	}

	private static void readBlock(byte data[], int blockId)
	{
		// Data before the block table is a count, then count big-endian shorts. Block 0 starts
		// right after, and block n starts later by entry n-1.
		int cp = 2 + readBigEndianShort(data, 0) * 2;

		if (blockId != 0)
		{
			cp += readBigEndianShort(data, 2 + (blockId - 1) * 2);
		}

		if (blockId == 0)
		{
			// Counts are signed bytes, so each must stay at or below 127.
			mapLayers = new byte[data[cp++]][][];

			for (int i1 = 0; i1 < mapLayers.length; i1++)
			{
				mapLayers[i1] = new byte[data[cp++]][];
				for (int i2 = 0; i2 < mapLayers[i1].length; i2++)
				{
					mapLayers[i1][i2] = new byte[8];
					System.arraycopy(data, cp, mapLayers[i1][i2], 0, 8);
					cp += 8;
				}
			}
		}
		else if (blockId == 1)
		{
			blocks = new byte[data[cp++]][];

			for (int i1 = 0; i1 < blocks.length; i1++)
			{
				blocks[i1] = new byte[data[cp++]];
				System.arraycopy(data, cp, blocks[i1], 0, blocks[i1].length);
				cp += blocks[i1].length;
			}
		}
		else if (blockId >= 2 && blockId <= 7)
		{
			byte[] temp = new byte[data[cp++]];
			System.arraycopy(data, cp, temp, 0, temp.length);

			if (blockId == 2)
			{
				bitIndex = temp;
			}
			else if (blockId == 3)
			{
				bitOrder = temp;
			}
			else if (blockId == 4)
			{
				durationMinutes = temp;
			}
			else if (blockId == 5)
			{
				extraBlock5 = temp;
			}
			else if (blockId == 6)
			{
				paletteBlock = temp;
			}
			else if (blockId == 7)
			{
				buffer = temp;
			}
		}
		else if (blockId == 8)
		{
			neighborCounts = new short[data[cp++]];
			for (int i1 = 0; i1 < neighborCounts.length; i1++)
			{
				neighborCounts[i1] = readBigEndianShort(data, cp);
				cp += 2;
			}
		}
	}

	/**
	 * DataInputStream reads big-endian, so the bytes are joined low byte first here.
	 */
	private static int readUnsignedShortLE(DataInputStream is) throws Exception
	{
		int i = 0;
		i = (is.readByte() & 0xFF) | ((is.readByte() & 0xFF) << 8);
		return i;
	}

	private static int readIntLE(DataInputStream is) throws Exception
	{
		int i = 0;
		i = (is.readByte() & 0xFF) | ((is.readByte() & 0xFF) << 8) | ((is.readByte() & 0xFF) << 16) | ((is.readByte() & 0xFF) << 24);

		return i;
	}


}
