// Stand-in for the Nokia UI API, which no registry serves: 16-bit ARGB 4444 pixels drawn and read
// through MIDP 2.0 on the MicroEmulator host.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

  private static final int FLIP_HORIZONTAL = 0x2000;

  private static final int FLIP_VERTICAL = 0x4000;

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  /** MIDP's Graphics has no alpha: only the colour is set. */
  public void setARGBColor(int argb) {
    g.setColor(argb);
  }

  /**
   * Draws width x height pixels of 4444 ARGB from pixels, starting at offset with scanlength
   * per row, mirrored by manipulation. Without transparency every pixel is opaque. The image
   * that carries them is drawn with alpha and clipped, as on a phone.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
      int width, int height, int manipulation, int format) {
    // Only the two flips are applied and format is always read as 4444 ARGB. Nokia's class also
    // rotates and honours other formats.
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      int dstRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
      for (int col = 0; col < width; col++) {
        int dstCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
        int p = pixels[offset + row * scanlength + col];
        int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
        argb[dstRow * width + dstCol] = a << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100
            | (p & 0xF) * 0x11;
      }
    }
    g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Reads the image last made by DirectUtils.createImage back as 4444 ARGB. Pixels that still
   * hold its fill colour come back with alpha 0.
   */
  public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
      int format) {
    int[] argb = new int[width * height];
    DirectUtils.image.getRGB(argb, 0, width, x, y, width, height);
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int p = argb[row * width + col];
        int a = (p & 0xFFFFFF) == DirectUtils.fill ? 0 : 0xF000;
        pixels[offset + row * scanlength + col] = (short) (a | (p >> 12 & 0xF00) | (p >> 8 & 0xF0) | (p >> 4 & 0xF));
      }
    }
  }
}
