/*
 * Wraps a MIDP Image so callers can create a blank, resource-loaded or byte-decoded bitmap, draw
 * into it through one shared GraphicsWrapper, and read its ARGB pixels back with getRgb.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Bitmap {
   private Image image;
   private GraphicsWrapper graphics;

   public Bitmap() {
   }

   public Bitmap(Image image) {
      this.image = image;
   }

   public Image getImage() {
      return this.image;
   }

   /**
    * The wrapper is made on the first call and reused after that. MIDP only gives a Graphics for
    * mutable images, so this throws for bitmaps from loadImage or decode.
    */
   public GraphicsWrapper getGraphics() {
      if (this.graphics == null) {
         this.graphics = new GraphicsWrapper(this.image.getGraphics());
      }

      return this.graphics;
   }

   public int getWidth() {
      return this.image.getWidth();
   }

   public int getHeight() {
      return this.image.getHeight();
   }

   public static Bitmap createBlank(int width, int height) {
      Image image = Image.createImage(width, height);
      return new Bitmap(image);
   }

   public static Bitmap loadImage(String path) throws IOException {
      Image image = Image.createImage(path);
      return new Bitmap(image);
   }

   public static Bitmap decode(byte[] buffer, int offset, int length) {
      Image image = Image.createImage(buffer, offset, length);
      return new Bitmap(image);
   }

   public void getRgb(int[] data, int offset, int stride, int x, int y, int width, int height) {
      this.image.getRGB(data, offset, stride, x, y, width, height);
   }
}
