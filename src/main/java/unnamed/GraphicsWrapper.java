/*
 * Forwards drawing calls to a held LCDUI Graphics, passing the Image inside each Bitmap. The
 * target can be replaced with setGraphics, so one wrapper can draw to different surfaces in turn.
 * The anchor constants copy the Graphics values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GraphicsWrapper {

    private Graphics graphics;

    /**
     * No Graphics is set by this constructor, so setGraphics must be called before any drawing
     * method.
     */
    public GraphicsWrapper() { }

    public GraphicsWrapper(Graphics graphics) { this.graphics = graphics; }

    public void setGraphics(Graphics graphics) { this.graphics = graphics; }

    public void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public void drawImage(Bitmap image, int x, int y, int anchor) {
        graphics.drawImage(image.getImage(), x, y, anchor);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public void drawRGB(int[] img, int offset, int scanlen, int x, int y, int width, int height, boolean direct) {
        graphics.drawRGB(img, offset, scanlen, x, y, width, height, direct);
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

  public static int ANCHOR_BASELINE = Graphics.BASELINE;
  public static int ANCHOR_BOTTOM = Graphics.BOTTOM;
  public static int ANCHOR_HCENTER = Graphics.HCENTER;
  /**
   * ANCHOR_CENTER holds the horizontal-centre value, the same as ANCHOR_HCENTER; centring
   * vertically as well needs ANCHOR_VCENTER combined with it.
   */
  public static int ANCHOR_CENTER = Graphics.HCENTER;
  public static int ANCHOR_LEFT = Graphics.LEFT;
  public static int ANCHOR_RIGHT = Graphics.RIGHT;
  /**
   * Zero sets no anchor bits at all.
   */
  public static int ANCHOR_NONE = 0;
  public static int ANCHOR_TOP = Graphics.TOP;
  public static int ANCHOR_VCENTER = Graphics.VCENTER;

}
