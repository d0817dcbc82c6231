/*
 * Turns the readable sources in a data folder into the binary resources the game loads, writing
 * each into the folder held in out. main runs the steps in a fixed order: strings, then sprite
 * definitions, which return the frame rectangles each image slot must cover, then stages, which
 * return the map index, then images, which need both results, then sounds and a black splash.
 * Files with several entries are wrapped by container. Every image, font and tile sheet is built
 * by the two imageRecord overloads, which paint flat palette rectangles and pack them as
 * uncompressed PNG data with their checksums already computed.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files (s.bin, b1.bin, a.bin, c.bin, p.bin, mp.bin, sound.bin,
 * game.png) from the readable sources in src/gen/data, in the formats GameCanvas reads. A desktop
 * program, not part of the MIDlet. Art and sound are blank placeholders: flat colours and silence;
 * the font is rendered from a system font so that text can be read.
 *
 * Usage: java ResourceGenerator <data folder> <output folder>
 */
public final class ResourceGenerator
{

  /**
   * Palette variants of each spriteImages slot that the game builds (GameCanvas.resourceTable).
   */
  private static final int[] SLOT_VARIANTS = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 6, 6, 1, 1, 1, 1, 1, 1, 1 };

  /**
   * Colours cycled through the sprite sheets: slot s starts at COLOURS[s % 12] and takes the
   * following ones in turn, so slot 14 begins with COLOURS[2] and neighbouring slots differ.
   */
  private static final int[] COLOURS = { 0x3A6EA5, 0xC8A040, 0x6A9A50, 0xB04848, 0x8870B0, 0x50A0A0, 0xD07830, 0x909090,
                                          0x4060C0, 0xA0A050, 0x60B080, 0xC060A0 };

  /**
   * The output folder; main sets it before any step, and write resolves every file name against
   * it.
   */
  private static File out;

  /**
   * args[0] is the data folder and args[1] the output folder; with fewer arguments it throws at
   * once, and mkdirs lets the output folder not exist yet.
   */
  public static void main(String[] args) throws IOException
  {
    File data = new File(args[0]);
    out = new File(args[1]);
    out.mkdirs();
    writeStrings(lines(new File(data, "strings.txt")));
    Map<Integer, List<int[]>> slotFrames = writeSpriteDefs(lines(new File(data, "sprites.txt")));
    byte[] mapIndex = writeStages(lines(new File(data, "stages.txt")));
    // writeImages must come after the sprite and stage steps, since it sizes the slot sheets from
    // their frame rectangles and stores the map index as a b1.bin entry.
    writeImages(slotFrames, mapIndex);
    writeSounds();
    BufferedImage splash = new BufferedImage(105, 27, BufferedImage.TYPE_INT_RGB);
    ImageIO.write(splash, "png", new File(out, "game.png"));
  }

  /**
   * Drops empty and all-space lines and the comment lines "#" and "# ..."; a line such as "#x" is
   * kept and parsed as data, and the order is kept.
   */
  private static List<String> lines(File file) throws IOException
  {
    List<String> lines = new ArrayList<String>();

    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
    {
      if (!line.equals("#") && !line.startsWith("# ") && line.trim().length() > 0)
      {
        lines.add(line);
      }
    }

    return lines;
  }

  private static void write(String name, byte[] bytes) throws IOException
  {
    FileOutputStream stream = new FileOutputStream(new File(out, name));
    stream.write(bytes);
    stream.close();
  }

  /**
   * u16 entry count, a u32 end offset for each entry, then the entries.
   */
  private static byte[] container(List<byte[]> entries) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(bytes);
    stream.writeShort(entries.size());
    // End offsets count from the start of the payload, after the 2 + 4n byte header: entries of 3
    // and 5 bytes give count 2 and ends 3 and 8, and entry i begins at the end of entry i - 1, or
    // at 0.
    int end = 0;

    for (byte[] entry : entries)
    {
      end += entry.length;
      stream.writeInt(end);
    }

    for (byte[] entry : entries)
    {
      stream.write(entry);
    }

    return bytes.toByteArray();
  }

  private static void writeStrings(List<String> lines) throws IOException
  {
    // Indexes must lie in 0-188; a larger one, or a line without a space, throws. A repeated index
    // keeps its last text, and an index with no line is written as an empty string, so s.bin
    // always has 189 entries.
    String[] strings = new String[189];

    for (String line : lines)
    {
      int space = line.indexOf(' ');
      strings[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(bytes);
    stream.writeShort(strings.length);

    for (String string : strings)
    {
      stream.writeUTF(string == null ? "" : string);
    }

    write("s.bin", bytes.toByteArray());
  }

  /**
   * Writes a.bin and returns, for each image slot, the frame rectangles cut from it.
   */
  private static Map<Integer, List<int[]>> writeSpriteDefs(List<String> lines) throws IOException
  {
    Map<Integer, List<int[]>> slotFrames = new HashMap<Integer, List<int[]>>();
    List<byte[]> kinds = new ArrayList<byte[]>();
    List<int[]> frames = null;
    List<int[]> anims = null;
    int[] header = null;

    // The loop runs one step past the end with a made-up kind line, so the last definition is
    // flushed like the others; that line has one word and opens no new header.
    for (int i = 0; i <= lines.size(); ++i)
    {
      String[] words = i < lines.size() ? lines.get(i).trim().split("\\s+") : new String[] { "kind" };

      if (words[0].equals("kind"))
      {
        if (header != null)
        {
          kinds.add(spriteDef(header, frames, anims));
        }

        if (words.length > 1)
        {
          // A kind line needs at least six words: words[3] is the image slot and words[5] the
          // palette variant. A frame or animation line before the first kind line finds no list
          // and throws a NullPointerException.
          header = new int[] { Integer.parseInt(words[3]), Integer.parseInt(words[5]) };
          frames = new ArrayList<int[]>();
          anims = new ArrayList<int[]>();

          // Kinds that share an image slot pool their frames in one list, so the slot's sheet is
          // sized to cover all of them.
          if (!slotFrames.containsKey(header[0]))
          {
            slotFrames.put(header[0], new ArrayList<int[]>());
          }
        }
      }
      else
      {
        // A keyword ending in s repeats: frames 3 0 0 8 8 0 0 4 8 adds the same eight values three
        // times, with words[1] as the count; a keyword starting with frame goes to frames, any
        // other to anims.
        boolean repeated = words[0].endsWith("s");
        int count = repeated ? Integer.parseInt(words[1]) : 1;
        int[] values = numbers(words, repeated ? 2 : 1);

        for (int n = 0; n < count; ++n)
        {
          (words[0].startsWith("frame") ? frames : anims).add(values);
        }

        if (words[0].startsWith("frame"))
        {
          slotFrames.get(header[0]).add(values);
        }
      }
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(bytes);
    stream.writeShort(kinds.size());

    for (byte[] kind : kinds)
    {
      stream.writeShort(kind.length);
      stream.write(kind);
    }

    write("a.bin", bytes.toByteArray());
    return slotFrames;
  }

  /**
   * Integer.decode reads 0x and # as hex and a leading 0 as octal, so 010 is 8 and 08 throws.
   */
  private static int[] numbers(String[] words, int from)
  {
    int[] values = new int[words.length - from];

    for (int i = 0; i < values.length; ++i)
    {
      values[i] = Integer.decode(words[from + i]);
    }

    return values;
  }

  private static byte[] spriteDef(int[] header, List<int[]> frames, List<int[]> anims)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Each value keeps only its low 8 bits, so negative offsets become two's complement bytes that
    // Dialog.read stores as signed; frame lines must carry exactly eight numbers to match its
    // 8-byte stride.
    bytes.write(header[0]);
    bytes.write(header[1]);
    bytes.write(frames.size());

    for (int[] frame : frames)
    {
      for (int value : frame)
      {
        bytes.write(value);
      }
    }

    bytes.write(anims.size());

    for (int[] anim : anims)
    {
      // An animation line is the ticks, then frame indexes, so its length less one is the frame
      // count: values 4 0 1 2 write 3 4 0 1 2, which Dialog.read turns into frameTable entry {3,
      // 4, 0, 1, 2}.
      bytes.write(anim.length - 1);

      for (int value : anim)
      {
        bytes.write(value);
      }
    }

    return bytes.toByteArray();
  }

  /**
   * Writes p.bin, mp.bin and c.bin; returns the map index (b1.bin entry 21).
   */
  private static byte[] writeStages(List<String> lines) throws IOException
  {
    List<byte[]> maps = new ArrayList<byte[]>();
    List<byte[]> records = new ArrayList<byte[]>();
    List<Map<String, Integer>> names = new ArrayList<Map<String, Integer>>();
    byte[][] scripts = new byte[10][];
    ByteArrayOutputStream mapIndex = new ByteArrayOutputStream();
    int i = 0;

    while (i < lines.size())
    {
      String[] words = lines.get(i).trim().split("\\s+");

      if (words[0].equals("stage"))
      {
        // A stage block is the stage line, one line that is not read, 16 map rows, another unread
        // line, then record lines up to the next line starting with stage or script; so i += 19
        // lands on the first record.
        List<String> rows = lines.subList(i + 2, i + 18);
        int width = rows.get(0).length();
        maps.add(stageMap(rows));
        // Per stage the map index holds width / 16 twice and then that many zero bytes: a
        // 64-column stage adds 4, 4, 0, 0, 0, 0.
        mapIndex.write(width / 16);
        mapIndex.write(width / 16);
        mapIndex.write(new byte[width / 16], 0, width / 16);
        i += 19;
        List<String[]> stageRecords = new ArrayList<String[]>();

        while (i < lines.size() && !lines.get(i).startsWith("stage") && !lines.get(i).startsWith("script"))
        {
          stageRecords.add(lines.get(i++).trim().split("\\s+"));
        }

        Map<String, Integer> stageNames = new HashMap<String, Integer>();
        records.add(stageRecords(stageRecords, stageNames));
        names.add(stageNames);
      }
      else
      {
        // words[1] is the script number, 9-18, kept at index words[1] - 9, and words[3] the stage
        // whose record names the commands use; that stage must come earlier in the file, or
        // names.get throws.
        Map<String, Integer> stageNames = names.get(Integer.parseInt(words[3]));
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        i++;

        while (i < lines.size() && !lines.get(i).startsWith("script"))
        {
          String line = lines.get(i++).trim();
          boolean chained = line.startsWith("+");
          String[] command = (chained ? line.substring(1).trim() : line).split("\\s+");
          boolean camera = command[0].equals("camera");
          // Each command takes 8 bytes: 0 for camera or 1 otherwise, 0xFF when the line starts
          // with + or 0 if not, command[1], the camera's value or the slot of the record named by
          // command[2] after its first character, command[3], then three zeros. An unknown name
          // unboxes null and throws.
          script.write(camera ? 0 : 1);
          script.write(chained ? -1 : 0);
          script.write(Integer.parseInt(command[1]));
          script.write(camera ? Integer.parseInt(command[2]) : stageNames.get(command[2].substring(1)));
          script.write(Integer.parseInt(command[3]));
          script.write(new byte[3], 0, 3);
        }

        scripts[Integer.parseInt(words[1]) - 9] = script.toByteArray();
      }
    }

    ByteArrayOutputStream scriptBytes = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(scriptBytes);
    stream.writeShort(scripts.length);

    for (byte[] script : scripts)
    {
      stream.writeShort(script == null ? 0 : script.length);
      stream.write(script == null ? new byte[0] : script);
    }

    // c.bin thus has one record block per stage, in file order, and the scripts block as its last
    // entry.
    records.add(scriptBytes.toByteArray());
    write("c.bin", container(records));

    // One attribute byte a tile number: the high nibble is the layer-0 shape (0 solid, 3 upper
    // half), the low nibble the layer-1 cost (15: shadow).
    byte[] attributes = new byte[128];

    for (int n = 0; n < 128; ++n)
    {
      attributes[n] = 0x11;
    }

    // By the layout above, tile 0 is a solid shape with cost 1 and tile 1 an upper-half shape with
    // cost 15, the shadow; every other tile gets 1 in both nibbles. The table goes after the stage
    // maps in p.bin.
    attributes[0] = 0x01;
    attributes[1] = 0x3F;
    maps.add(attributes);
    write("p.bin", container(maps));

    List<byte[]> sheets = new ArrayList<byte[]>();

    for (int n = 0; n < 6; ++n)
    {
      // Even sheets (layer 1): lit background and shadow; odd sheets (layer 0): wall and ledge.
      int[][] tiles = { { 0, 0, 8, 8 }, { 8, 0, 8, 8 } };
      // Each sheet shifts its first colour by n: sheet 2 starts from 0x405068 + 0x100800 =
      // 0x505868, sheet 3 from 0x7A5A3C + 0x0C1818 = 0x867254.
      int[] colours = n % 2 == 0 ? new int[] { 0x405068 + n * 0x080400, 0x10141C } : new int[] { 0x7A5A3C + n * 0x040808, 0xA08858 };
      sheets.add(imageRecord(16, 8, tiles, 1, colours, false));
    }

    write("mp.bin", container(sheets));
    return mapIndex.toByteArray();
  }

  /**
   * u16 (unused), u16 width, u16 height, u8 attribute entry (8), then 2 bytes a cell: layer 0
   * (walls, ledges), layer 1 (background: 0 lit, 1 shadow); 0x7F is empty.
   */
  private static byte[] stageMap(List<String> rows) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(bytes);
    // Width comes from the first row, and every row must be that long, since a shorter one writes
    // fewer cells and shifts the rest. # writes layer-0 tile 0, = tile 1, anything else empty;
    // only , sets layer 1, so #,= writes 00 00, 7F 01, 01 00.
    stream.writeShort(0);
    stream.writeShort(rows.get(0).length());
    stream.writeShort(rows.size());
    stream.writeByte(8);

    for (String row : rows)
    {
      for (char cell : row.toCharArray())
      {
        stream.writeByte(cell == '#' ? 0 : cell == '=' ? 1 : 0x7F);
        stream.writeByte(cell == ',' ? 1 : 0);
      }
    }

    return bytes.toByteArray();
  }

  /**
   * u16 count, then records sorted by kind, each a u16 length and 14 bytes.
   */
  private static byte[] stageRecords(List<String[]> lines, Map<String, Integer> names) throws IOException
  {
    List<String[]> sorted = new ArrayList<String[]>(lines);
    // List.sort is stable, so records of one kind keep their file order; the slot a name gets is
    // its place after sorting.
    sorted.sort((a, b) -> Integer.parseInt(a[1]) - Integer.parseInt(b[1]));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(bytes);
    stream.writeShort(sorted.size());

    for (int slot = 0; slot < sorted.size(); ++slot)
    {
      String[] words = sorted.get(slot);
      names.put(words[0], slot);
      // A record line is a name and at least 13 numbers; v[4] and v[5] are 12-bit x and y whose
      // high nibbles share one byte, y's on top: x 0x234 and y 0x1A0 give 0x12, 0x34, 0xA0, which
      // Sprite.load reads back as the same position.
      int[] v = numbers(words, 1);
      // Counting from this u16, the 14 bytes fall at [2]-[15], the offsets Sprite.load reads.
      stream.writeShort(14);
      stream.writeByte(v[0]);
      stream.writeByte(v[1]);
      stream.writeByte(v[2]);
      stream.writeByte(v[3]);
      stream.writeByte((v[5] >> 8 & 15) << 4 | v[4] >> 8 & 15);
      stream.writeByte(v[4]);
      stream.writeByte(v[5]);

      for (int n = 6; n < 10; ++n)
      {
        stream.writeByte(v[n] / 4);
      }

      stream.writeByte(v[10]);
      stream.writeByte(v[11]);
      stream.writeByte(v[12]);
    }

    return bytes.toByteArray();
  }

  private static void writeImages(Map<Integer, List<int[]>> slotFrames, byte[] mapIndex) throws IOException
  {
    List<byte[]> entries = new ArrayList<byte[]>();
    // font() must run first, as it fills glyphWidths before that array is added as entry 1.
    entries.add(font());
    entries.add(glyphWidths);

    // Slots 2-18 become entries 2-18, so the two sheets after them are entries 19 and 20 and the
    // map index is 21.
    for (int slot = 2; slot <= 18; ++slot)
    {
      List<int[]> frames = slotFrames.get(slot);
      int[][] rects;
      int[] colours = new int[COLOURS.length];

      for (int n = 0; n < colours.length; ++n)
      {
        colours[n] = COLOURS[(slot + n) % COLOURS.length];
      }

      if (slot == 3)
      {
        // The HUD atlas: the bar in one colour, the gauges, icons and digits below it in another.
        rects = new int[][] { { 0, 0, 128, 18 }, { 0, 18, 128, 24 } };
        colours = new int[] { 0x283038, 0xE0C050 };
      }
      else if (slot == 18)
      {
        rects = new int[][] { { 0, 0, 8, 64 } };
      }
      else if (frames == null)
      {
        rects = new int[][] { { 0, 0, 8, 8 } };
      }
      else
      {
        rects = frames.toArray(new int[0][]);
      }

      // The sheet spans the furthest right and bottom edges of its rects, at least 1 x 1; only x,
      // y, w and h of a frame count, and overlapping rects are painted in order, the later on top.
      int width = 1;
      int height = 1;

      for (int[] rect : rects)
      {
        width = Math.max(width, rect[0] + rect[2]);
        height = Math.max(height, rect[1] + rect[3]);
      }

      entries.add(imageRecord(width, height, rects, SLOT_VARIANTS[slot], colours, true));
    }

    entries.add(imageRecord(128, 116, new int[][] { { 0, 0, 128, 116 } }, 1, new int[] { 0x182848 }, false));
    entries.add(imageRecord(96, 32, new int[][] { { 0, 0, 96, 32 }, { 4, 4, 88, 24 } }, 1, new int[] { 0x304060, 0x8090A8 }, false));
    entries.add(mapIndex);
    write("b1.bin", container(entries));
  }

  private static byte[] glyphWidths = new byte[51];

  /**
   * The 12 x 357 font sheet: glyph g at x 6 * (g / 51), y 7 * (g % 51), 1 bit, palette entry 0
   * transparent; variants 0 text, 1 menu rows, 2 deadline clock, 3 spare, 4 shadow. Also fills
   * glyphWidths, two 4-bit widths a byte.
   */
  private static byte[] font()
  {
    String glyphs = "";

    // The glyph list is codes 32-79, three extra characters, codes 80-123, then seven more: 102
    // glyphs, 51 to each column of the sheet, so code 80 is glyph 51 at x 6, y 0.
    for (char c = 32; c < 80; ++c)
    {
      glyphs += c;
    }

    glyphs += "\u00c4\u00d6\u00dc";

    for (char c = 80; c < 124; ++c)
    {
      glyphs += c;
    }

    glyphs += "%\u00bf\u00a1\u00df\u00e4\u00f6\u00fc";
    BufferedImage cell = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = cell.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    byte[][] pixels = new byte[357][12];
    int[] widths = new int[102];

    for (int n = 0; n < glyphs.length(); ++n)
    {
      // The 7-row cell is rows 2-8 of the drawing, with the baseline under row 7: 6 rows above it,
      // one below. A glyph wider than 6 px or taller than those 6 rows is drawn again scaled to
      // fit; one that still reaches below row 8 (a descender) is moved up.
      String glyph = glyphs.substring(n, n + 1);
      int[] box = drawGlyph(g, cell, font, glyph);

      // A space lights nothing and keeps box {16, -1, 16, -1}, so it is never rescaled, gets width
      // 2 and sets no pixels. A glyph lit over columns 1-7 from row 0 is redrawn at 6/7 of its
      // width and 6/8 of its height.
      if (box[1] - box[0] > 5 || box[2] < 2)
      {
        double scaleX = Math.min(1, 6.0 / (box[1] - box[0] + 1));
        double scaleY = Math.min(1, 6.0 / (8 - box[2]));
        box = drawGlyph(g, cell, font.deriveFont(AffineTransform.getScaleInstance(scaleX, scaleY)), glyph);
      }

      int left = box[0];
      // The 7-row window starts at the glyph's top or six rows above its bottom, whichever is
      // lower on the cell, but never above row 2: rows 4-8 read from row 2, keeping the baseline;
      // rows 4-10 read from row 4, so the glyph lands two rows higher.
      int top = Math.max(2, Math.min(box[2], box[3] - 6));
      widths[n] = box[1] < 0 ? 2 : Math.min(6, box[1] - left + 1);

      for (int x = 0; x < widths[n] && box[1] >= 0; ++x)
      {
        for (int y = 0; y < 7; ++y)
        {
          if ((cell.getRGB(left + x, top + y) & 0xFF) > 0)
          {
            pixels[7 * (n % 51) + y][6 * (n / 51) + x] = 1;
          }
        }
      }
    }

    for (int n = 0; n < 51; ++n)
    {
      glyphWidths[n] = (byte) (widths[n * 2] << 4 | widths[n * 2 + 1]);
    }

    int[][] palettes = { { 0, 0xFFFFFF }, { 0, 0xB8D8A0 }, { 0, 0xFF4040 }, { 0, 0xFFE070 }, { 0, 0x000000 } };
    return imageRecord(12, 357, pixels, 1, palettes, true);
  }

  /**
   * Draws one glyph in white on black with its baseline at row 8 of the cell; returns the left,
   * right, top and bottom of its lit pixels (right -1 for none).
   */
  private static int[] drawGlyph(Graphics2D g, BufferedImage cell, Font font, String glyph)
  {
    g.setColor(Color.BLACK);
    g.fillRect(0, 0, 16, 16);
    g.setColor(Color.WHITE);
    g.setFont(font);
    g.drawString(glyph, 1, 8);
    int[] box = { 16, -1, 16, -1 };

    for (int x = 0; x < 16; ++x)
    {
      for (int y = 0; y < 16; ++y)
      {
        if ((cell.getRGB(x, y) & 0xFF) > 0)
        {
          box[0] = Math.min(box[0], x);
          box[1] = Math.max(box[1], x);
          box[2] = Math.min(box[2], y);
          box[3] = Math.max(box[3], y);
        }
      }
    }

    return box;
  }

  /**
   * A sheet of flat colours: rect n is painted in palette entry n + 1, colours[n] in variant 0 and
   * the next colours in the later variants (entry 0, the background, is transparent when
   * transparent is set).
   */
  private static byte[] imageRecord(int width, int height, int[][] rects, int variants, int[] colours, boolean transparent)
  {
    byte[][] pixels = new byte[height][width];
    int[][] palettes = new int[variants][rects.length + 1];

    for (int n = 0; n < rects.length; ++n)
    {
      for (int y = rects[n][1]; y < rects[n][1] + rects[n][3]; ++y)
      {
        for (int x = rects[n][0]; x < rects[n][0] + rects[n][2]; ++x)
        {
          pixels[y][x] = (byte) (n + 1);
        }
      }

      for (int v = 0; v < variants; ++v)
      {
        // Variant v rotates the colour list by v: with two rects and six variants, rect 0 is
        // colours[0] in variant 0 and colours[1] in variant 1.
        palettes[v][n + 1] = colours[(n + v) % colours.length];
      }
    }

    // The depth is the least that holds rects + 1 entries: 1 rect needs 1 bit, 2-3 need 2, 4-15
    // need 4, more need 8.
    int depth = rects.length < 2 ? 1 : rects.length < 4 ? 2 : rects.length < 16 ? 4 : 8;
    return imageRecord(width, height, pixels, depth, palettes, transparent);
  }

  /**
   * The record GameCanvas.encodePng turns into a PNG: the header, the first palette, the rows
   * (each led by filter byte 0), their Adler-32, the CRC-32 of the IDAT chunk, then for each
   * further variant 8 zero bytes (first) and its palette.
   */
  private static byte[] imageRecord(int width, int height, byte[][] pixels, int depth, int[][] palettes, boolean transparent)
  {
    int entries = palettes[0].length;
    // Pixels are packed from the high bits down, each row led by a zero filter byte: at depth 2
    // pixel 3 lands in bits 1-0 of the row's first data byte, as the shift is 8 - 2 - 6 = 0.
    int rowBytes = (width * depth + 7) / 8;
    byte[] rows = new byte[(rowBytes + 1) * height];

    for (int y = 0; y < height; ++y)
    {
      for (int x = 0; x < width; ++x)
      {
        int bit = x * depth;
        rows[y * (rowBytes + 1) + 1 + bit / 8] |= pixels[y][x] << 8 - depth - bit % 8;
      }
    }

    Adler32 adler = new Adler32();
    adler.update(rows);
    ByteArrayOutputStream idat = new ByteArrayOutputStream();
    idat.write('I');
    idat.write('D');
    idat.write('A');
    idat.write('T');
    // A zlib header, then one final stored deflate block: the byte 1, then the length and its
    // one's complement, both little-endian. The length field is 16 bits, so the rows must total at
    // most 65535 bytes; the font's 357 rows of 3 bytes come to 1071.
    idat.write(0x78);
    idat.write(0x9C);
    idat.write(1);
    idat.write(rows.length);
    idat.write(rows.length >> 8);
    idat.write(~rows.length);
    idat.write(~rows.length >> 8);
    idat.write(rows, 0, rows.length);
    writeInt(idat, (int) adler.getValue());
    CRC32 crc = new CRC32();
    crc.update(idat.toByteArray());

    ByteArrayOutputStream record = new ByteArrayOutputStream();
    // Bit 30 is transparency, depth starts at bit 26, width at bit 17, height at bit 8, and
    // entries - 1 fills the low byte, so width and height must stay below 512: a 16 x 8 tile sheet
    // with two rects, depth 2 and 3 entries, gives 0x08200802.
    writeInt(record, (transparent ? 1 << 30 : 0) | depth << 26 | width << 17 | height << 8 | entries - 1);
    writePalette(record, palettes[0]);
    record.write(rows, 0, rows.length);
    writeInt(record, (int) adler.getValue());
    writeInt(record, (int) crc.getValue());

    for (int v = 1; v < palettes.length; ++v)
    {
      if (v == 1)
      {
        record.write(new byte[8], 0, 8);
      }

      writePalette(record, palettes[v]);
    }

    return record.toByteArray();
  }

  private static void writePalette(ByteArrayOutputStream stream, int[] palette)
  {
    for (int colour : palette)
    {
      stream.write(colour >> 16);
      stream.write(colour >> 8);
      stream.write(colour);
    }
  }

  private static void writeInt(ByteArrayOutputStream stream, int value)
  {
    stream.write(value >> 24);
    stream.write(value >> 16);
    stream.write(value >> 8);
    stream.write(value);
  }

  /**
   * 12 silent sounds: 1, 3 and 4 WAV, the rest MIDI.
   */
  private static void writeSounds() throws IOException
  {
    List<byte[]> sounds = new ArrayList<byte[]>();

    for (int n = 0; n < 12; ++n)
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);

      if (n == 1 || n == 3 || n == 4)
      {
        // 0.1 s of 8-bit mono silence at 8000 Hz.
        stream.writeBytes("RIFF");
        // WAV fields are little-endian, so each is byte-reversed for the big-endian
        // DataOutputStream. The RIFF size 836 is the 36 header bytes after it plus 800 data bytes;
        // byte rate 8000 is 8000 Hz x 1 channel x 1 byte, with block align 1 and 8 bits.
        stream.writeInt(Integer.reverseBytes(36 + 800));
        stream.writeBytes("WAVEfmt ");
        stream.writeInt(Integer.reverseBytes(16));
        stream.writeShort(Short.reverseBytes((short) 1));
        stream.writeShort(Short.reverseBytes((short) 1));
        stream.writeInt(Integer.reverseBytes(8000));
        stream.writeInt(Integer.reverseBytes(8000));
        stream.writeShort(Short.reverseBytes((short) 1));
        stream.writeShort(Short.reverseBytes((short) 8));
        stream.writeBytes("data");
        stream.writeInt(Integer.reverseBytes(800));

        for (int i = 0; i < 800; ++i)
        {
          stream.writeByte(0x80);
        }
      }
      else
      {
        // A one-track MIDI file whose track only ends.
        stream.writeBytes("MThd");
        // Header length 6, format 0, one track, 96 ticks per quarter note; the 4-byte track is
        // delta time 0 and the end-of-track meta event FF 2F 00.
        stream.writeInt(6);
        stream.writeShort(0);
        stream.writeShort(1);
        stream.writeShort(96);
        stream.writeBytes("MTrk");
        stream.writeInt(4);
        stream.writeInt(0x00FF2F00);
      }

      sounds.add(bytes.toByteArray());
    }

    write("sound.bin", container(sounds));
  }
}
