/*
 * Holds one sprite kind's frames and animations as read from a.bin and draws its frames from the
 * image sheet that reset looks up in GameCanvas.spriteImages. read must run before reset and draw,
 * and draw does nothing until reset has found a sheet.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One sprite definition, read from /a.bin: the image slot and palette variant it draws from, its
 * frames (8 bytes each: srcX, srcY, w, h, then the signed offset ox, oy and anchor ax, ay) and its
 * animations. GameCanvas.spriteDefs holds one per sprite kind.
 */
public final class Dialog
{

  int imageSlot;

  int paletteVariant;

  /**
   * 8 bytes a frame, as read.
   */
  byte[] frames;

  /**
   * One animation an entry, as read: {n, ticks per frame, frame0, frame1, ...}.
   */
  byte[][] frameTable;

  /**
   * The sheet the frames are cut from; set by reset at each level start, dropped by unloadLevel.
   */
  Image cache;

  final void read(DataInputStream stream) throws IOException
  {
    imageSlot = stream.readUnsignedByte();
    paletteVariant = stream.readUnsignedByte();
    // The count byte times 8 sizes frames, so frame f starts at byte 8f and at most 255 frames
    // fit.
    frames = new byte[stream.readUnsignedByte() * 8];
    stream.readFully(frames);
    frameTable = new byte[stream.readUnsignedByte()][];

    for (int i = 0; i < frameTable.length; ++i)
    {
      int count = stream.readUnsignedByte();
      // Two bytes go before the indexes, the count and then the signed ticks byte, so entry {3, 4,
      // 0, 1, 2} runs frames 0, 1 and 2 for 4 ticks each.
      frameTable[i] = new byte[count + 2];
      frameTable[i][0] = (byte) count;
      frameTable[i][1] = stream.readByte();
      stream.readFully(frameTable[i], 2, count);
    }
  }

  final void reset()
  {
    Image[] variants = GameCanvas.spriteImages[imageSlot];
    cache = variants == null || paletteVariant >= variants.length ? null : variants[paletteVariant];
  }

  /**
   * Draws the frame with its offset from x, y, mirrored by flipX and flipY. While a level is shown
   * nothing is drawn below the 98-px play area.
   */
  final void draw(int frame, int x, int y, boolean flipX, boolean flipY)
  {
    if (frame < 0 || frame * 8 >= frames.length || cache == null)
    {
      return;
    }

    int offset = frame * 8;
    int width = frames[offset + 2] & 0xFF;
    int height = frames[offset + 3] & 0xFF;
    // Mirroring puts the offset on the other side of x: ox 2 and width 10 draw from x - 12 instead
    // of x + 2.
    int drawX = flipX ? x - frames[offset + 4] - width : x + frames[offset + 4];
    int drawY = flipY ? y - frames[offset + 5] - height : y + frames[offset + 5];
    int transform = (flipX ? 2 : 0) | (flipY ? 1 : 0);

    if (GameCanvas.heroSprite != null && drawY + height > 98)
    {
      // Only the bottom is cut, as the source y stays: drawY 90 and height 16 leave 8 rows.
      height = 98 - drawY;

      if (height <= 0)
      {
        return;
      }
    }

    GameCanvas.drawClippedImage(GameCanvas.screenGraphics, cache, frames[offset] & 0xFF, frames[offset + 1] & 0xFF, width, height,
                                transform, drawX, drawY, 20);
  }
}
