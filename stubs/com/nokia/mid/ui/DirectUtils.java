// Stand-in for the Nokia UI API, which no registry serves: images with a fill colour, and
// DirectGraphics on a MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

  /**
   * The image last made by createImage and its fill colour, which DirectGraphics.getPixels reads
   * back: MIDP leads from no Graphics to its image, and its mutable images hold no alpha.
   */
  static Image image;

  static int fill;

  /** A mutable image filled with the colour of argb. */
  public static Image createImage(int width, int height, int argb) {
    Image image = Image.createImage(width, height);
    Graphics g = image.getGraphics();
    // Alpha is dropped here, unlike Nokia's transparent fill.
    g.setColor(argb);
    g.fillRect(0, 0, width, height);
    DirectUtils.image = image;
    fill = argb & 0xFFFFFF;
    return image;
  }

  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }
}
