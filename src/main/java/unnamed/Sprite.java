/*
 * Draws animated, optionally mirrored frames cut from one or two sheet images. Index 0 is the
 * normal sheet and index 1 the mirrored one, chosen by mirror or flip. Each frame position has a
 * frameOrder entry naming a frameTable row, a frameOffsets row of draw offsets, and an optional
 * child sprite. The child is drawn first and can replace this sprite's own drawing. Once prepare
 * has copied the sheets into ARGB arrays, blended mode draws them with drawRGB so setAlpha can
 * change their opacity. Otherwise the sheet image is drawn through a clip. The static clipRects
 * table, filled by allocateRects and setRect, lets any draw be confined to a shared rectangle.
 */
package unnamed;

public class Sprite {
   public Bitmap[] images;
   private Sprite[] children;
   public int width;
   public boolean ready = false;
   public boolean blended = false;
   public int alpha = 255;
   /**
    * ARGB copies of images[0] and images[1], filled by prepare. Each array is width * (height + 1)
    * long, one row more than the sheet.
    */
   public int[][] pixels;
   public int frameWidth;
   public int frameHeight;
   /**
    * The frameTable row for the current cursor, kept in step with cursor by stepFrame and
    * setFrame.
    */
   private int frameIndex;
   private int[] frameOrder;
   private int direction = 1;
   /**
    * Position in frameOrder, children and frameOffsets.
    */
   private int cursor = 0;
   private int frameCount;
   private int mirror = 0;
   /**
    * Columns per row: 0 and 1 are the sheet x offset for the normal and mirrored sheet, and 2 is
    * the sheet y offset. 3 and 4 are the draw x offset for each sheet, 5 the draw y offset, and 6
    * and 7 the width and height. These columns are read by the paint methods.
    */
   public int[][] frameTable;
   /**
    * Columns per frame position: 0 and 1 are the draw offsets. A nonzero 2 makes the child replace
    * this sprite's drawing. 3 and 4 are the child offsets, with x negated when mirrored. 5 is the
    * child's frame, where -1 means the same position.
    */
   private int[][] frameOffsets;
   /**
    * Each row holds x, y, w, h, right and bottom, as written by setRect.
    */
   public static int[][] clipRects;

   public Sprite(Bitmap[] images, int frameWidth, int frameHeight) {
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.images = images;
   }

   /**
    * This must run before any painting or stepping. It sets frameIndex from frameOrder[0], so
    * frameOrder must not be empty. children and frameOffsets must cover every frame position.
    */
   public void setFrameData(int[] frameOrder, int frameCount, int[][] frameTable, Sprite[] children, int[][] frameOffsets) {
      this.frameOrder = frameOrder;
      this.frameOffsets = frameOffsets;
      this.frameIndex = this.frameOrder[0];
      this.frameCount = frameCount;
      this.frameTable = frameTable;
      this.children = children;
   }

   /**
    * If images[0] is null nothing happens and ready stays false, so setAlpha and setBlended have
    * no effect. Both pixel arrays take the size of sheet 0, so images[1] must fit in that size or
    * getRGB throws.
    */
   public void prepare(int alpha) {
      if (this.images[0] != null) {
         this.ready = true;
         this.width = this.images[0].getWidth();
         int size = this.images[0].getWidth() * (this.images[0].getHeight() + 1);
         this.pixels = new int[2][];
         this.pixels[0] = new int[size];
         this.images[0].getRgb(this.pixels[0], 0, this.images[0].getWidth(), 0, 0, this.images[0].getWidth(), this.images[0].getHeight());
         if (this.images[1] != null) {
            this.pixels[1] = new int[size];
            this.images[1].getRgb(this.pixels[1], 0, this.images[1].getWidth(), 0, 0, this.images[1].getWidth(), this.images[1].getHeight());
         }

         // On a first call alpha is still 255, so setAlpha applies any other value. The assignment
         // after it keeps the field right when setAlpha skipped.
         this.setAlpha(alpha);
         this.alpha = alpha;
      }
   }

   public void setAlpha(int alpha) {
      if (this.ready && alpha != this.alpha) {
         // Only the low 8 bits of alpha count. Example: 128 gives mask 0x80FFFFFF. Pixel
         // 0xFF123456 becomes 0x80123456, and raising alpha to 255 later first restores 0xFF,
         // giving 0xFF123456 again. Pixels with alpha 0 are left untouched, so they stay
         // transparent.
         int mask = alpha << 24 & 0xFF000000 | 0xFFFFFF;
         if (this.pixels[0] != null) {
            for (int i = 0; i < this.pixels[0].length; i++) {
               if ((this.pixels[0][i] & 0xFF000000) != 0) {
                  this.pixels[0][i] = (this.pixels[0][i] | 0xFF000000) & mask;
               }
            }
         }

         if (this.pixels[1] != null) {
            for (int i = 0; i < this.pixels[1].length; i++) {
               if ((this.pixels[1][i] & 0xFF000000) != 0) {
                  this.pixels[1][i] = (this.pixels[1][i] | 0xFF000000) & mask;
               }
            }
         }

         this.alpha = alpha;
      }
   }

   /**
    * Blended drawing reads the pixel arrays, so the flag only changes after prepare has filled
    * them.
    */
   public void setBlended(boolean blended) {
      if (this.ready) {
         this.blended = blended;
      }
   }

   /**
    * Draws the frame at the cursor. A child is drawn first at offsets 3 and 4 of the frameOffsets
    * row, with x negated when mirror is 1, using frame position column 5, or the cursor when that
    * is -1. A nonzero column 2 then ends the call, so the child alone is shown.
    */
   public void paint(GraphicsWrapper graphics, int x, int y, int clipIndex) {
      if (this.children[this.cursor] != null) {
         int relX = this.frameOffsets[this.cursor][3];
         if (this.mirror == 1) {
            relX *= -1;
         }

         this.children[this.cursor].paintAt(graphics, x + relX, y + this.frameOffsets[this.cursor][4], this.frameOffsets[this.cursor][5] == -1 ? this.cursor : this.frameOffsets[this.cursor][5], this.mirror, clipIndex);
         if (this.frameOffsets[this.cursor][2] != 0) {
            return;
         }
      }

      int drawX = x + this.frameOffsets[this.cursor][0];
      int drawY = y + this.frameOffsets[this.cursor][1];
      int offset;
      if (this.blended) {
         // This is the start index of the visible area in the pixel array: row ft[2]+ft[5], column
         // ft[m]+ft[3+m]. Example: width 64, ft[2]=10, ft[5]=2, ft[0]=20, ft[3]=1 gives 12*64+21 =
         // 789.
         offset = (this.frameTable[this.frameIndex][2] + this.frameTable[this.frameIndex][5]) * this.width + (this.frameTable[this.frameIndex][this.mirror] + this.frameTable[this.frameIndex][3 + this.mirror]);
         // With no rectangle the clip is the frame area. With one, drawClipped sets the clip
         // itself.
         if (clipIndex < 0) {
            graphics.setClip(drawX + this.frameTable[this.frameIndex][3 + this.mirror], drawY + this.frameTable[this.frameIndex][5], this.frameTable[this.frameIndex][6], this.frameTable[this.frameIndex][7]);
         }

         drawClipped(graphics, this.pixels[this.mirror], offset, this.width, drawX + this.frameTable[this.frameIndex][3 + this.mirror], drawY + this.frameTable[this.frameIndex][5], this.frameTable[this.frameIndex][6], this.frameTable[this.frameIndex][7], clipIndex);
      } else {
         // clipIfVisible returns false when the frame area misses the rectangle, and then nothing
         // is drawn.
         if (clipIndex < 0) {
            graphics.setClip(drawX + this.frameTable[this.frameIndex][3 + this.mirror], drawY + this.frameTable[this.frameIndex][5], this.frameTable[this.frameIndex][6], this.frameTable[this.frameIndex][7]);
         } else if (!clipIfVisible(graphics, clipIndex, drawX + this.frameTable[this.frameIndex][3 + this.mirror], drawY + this.frameTable[this.frameIndex][5], this.frameTable[this.frameIndex][6], this.frameTable[this.frameIndex][7])) {
            return;
         }

         // The whole sheet is drawn shifted so that its point (ft[m]+ft[3+m], ft[2]+ft[5]) lands
         // at the clip's top-left. The clip hides the rest of the sheet.
         graphics.drawImage(this.images[this.mirror], drawX - this.frameTable[this.frameIndex][this.mirror], drawY - this.frameTable[this.frameIndex][2], GraphicsWrapper.ANCHOR_TOP | GraphicsWrapper.ANCHOR_LEFT);
      }

   }

   /**
    * Works like paint, but for a given frame position instead of the cursor. cursor and frameIndex
    * are left unchanged.
    */
   public void paintFrame(GraphicsWrapper graphics, int x, int y, int frame, int clipIndex) {
      int index = this.frameOrder[frame];
      if (this.children[frame] != null) {
         int relX = this.frameOffsets[frame][3];
         if (this.mirror == 1) {
            relX *= -1;
         }

         this.children[frame].paintAt(graphics, x + relX, y + this.frameOffsets[frame][4], this.frameOffsets[frame][5] == -1 ? frame : this.frameOffsets[frame][5], this.mirror, clipIndex);
         if (this.frameOffsets[frame][2] != 0) {
            return;
         }
      }

      int drawX = x + this.frameOffsets[frame][0];
      int drawY = y + this.frameOffsets[frame][1];
      int offset;
      if (this.blended) {
         if (clipIndex < 0) {
            graphics.setClip(drawX + this.frameTable[index][3 + this.mirror], drawY + this.frameTable[index][5], this.frameTable[index][6], this.frameTable[index][7]);
         }

         offset = (this.frameTable[index][2] + this.frameTable[index][5]) * this.width + (this.frameTable[index][this.mirror] + this.frameTable[index][3 + this.mirror]);
         drawClipped(graphics, this.pixels[this.mirror], offset, this.width, drawX + this.frameTable[index][3 + this.mirror], drawY + this.frameTable[index][5], this.frameTable[index][6], this.frameTable[index][7], clipIndex);
      } else {
         if (clipIndex < 0) {
            graphics.setClip(drawX + this.frameTable[index][3 + this.mirror], drawY + this.frameTable[index][5], this.frameTable[index][6], this.frameTable[index][7]);
         } else if (!clipIfVisible(graphics, clipIndex, drawX + this.frameTable[index][3 + this.mirror], drawY + this.frameTable[index][5], this.frameTable[index][6], this.frameTable[index][7])) {
            return;
         }

         graphics.drawImage(this.images[this.mirror], drawX - this.frameTable[index][this.mirror], drawY - this.frameTable[index][2], GraphicsWrapper.ANCHOR_TOP | GraphicsWrapper.ANCHOR_LEFT);
      }

   }

   /**
    * Used for child sprites, with frame and flip coming from the parent and passed on to this
    * sprite's own children. A frame past frameOrder falls back to position 0 with frameTable row 0
    * itself, not frameOrder[0].
    */
   public void paintAt(GraphicsWrapper graphics, int x, int y, int frame, int flip, int clipIndex) {
      int index = 0;
      if (frame < this.frameOrder.length) {
         index = this.frameOrder[frame];
      } else {
         frame = 0;
      }

      if (this.children[frame] != null) {
         int relX = this.frameOffsets[frame][3];
         if (flip == 1) {
            relX *= -1;
         }

         this.children[frame].paintAt(graphics, x + relX, y + this.frameOffsets[frame][4], this.frameOffsets[frame][5] == -1 ? frame : this.frameOffsets[frame][5], flip, clipIndex);
         if (this.frameOffsets[frame][2] != 0) {
            return;
         }
      }

      // Mirroring negates the x offset, so a part 5 pixels right of the anchor is drawn 5 pixels
      // left of it.
      if (flip == 1) {
         x += this.frameOffsets[frame][0] * -1;
      } else {
         x += this.frameOffsets[frame][0];
      }

      y += this.frameOffsets[frame][1];
      int offset;
      if (this.blended) {
         if (clipIndex < 0) {
            graphics.setClip(x + this.frameTable[index][3 + flip], y + this.frameTable[index][5], this.frameTable[index][6], this.frameTable[index][7]);
         }

         offset = (this.frameTable[index][2] + this.frameTable[index][5]) * this.width + (this.frameTable[index][flip] + this.frameTable[index][3 + flip]);
         drawClipped(graphics, this.pixels[flip], offset, this.width, x + this.frameTable[index][3 + flip], y + this.frameTable[index][5], this.frameTable[index][6], this.frameTable[index][7], clipIndex);
      } else {
         if (clipIndex < 0) {
            graphics.setClip(x + this.frameTable[index][3 + flip], y + this.frameTable[index][5], this.frameTable[index][6], this.frameTable[index][7]);
         } else if (!clipIfVisible(graphics, clipIndex, x + this.frameTable[index][3 + flip], y + this.frameTable[index][5], this.frameTable[index][6], this.frameTable[index][7])) {
            return;
         }

         graphics.drawImage(this.images[flip], x - this.frameTable[index][flip], y - this.frameTable[index][2], GraphicsWrapper.ANCHOR_TOP | GraphicsWrapper.ANCHOR_LEFT);
      }

   }

   /**
    * Since direction is set to dir first, stepFrame always moves by dir. Example with frameCount
    * 4: advance(2, 1) returns 3, and advance(3, 1) wraps and returns 0.
    */
   public int advance(int frame, int dir) {
      this.cursor = frame;
      this.direction = dir;
      this.stepFrame(dir);
      return this.cursor;
   }

   /**
    * A change of direction jumps the cursor: to frameCount - 1 when the new direction is 1,
    * otherwise to 0. Without a change the cursor moves by direction and wraps: below 0 it goes to
    * frameCount - 1, and at frameCount or frameOrder.length it goes to 0. Example with frameCount
    * 4 and direction -1: 0 becomes 3.
    */
   public void stepFrame(int direction) {
      if (this.direction != direction) {
         this.direction = direction;
         this.cursor = this.direction != 1 ? 0 : this.frameCount - 1;
      } else {
         this.cursor += this.direction;
         if (this.cursor < 0) {
            this.cursor = this.frameCount - 1;
         } else if (this.cursor == this.frameCount || this.cursor == this.frameOrder.length) {
            this.cursor = 0;
         }
      }

      this.frameIndex = this.frameOrder[this.cursor];
   }

   /**
    * No range check is made, so frame must index frameOrder.
    */
   public void setFrame(int frame) {
      this.cursor = frame;
      this.frameIndex = this.frameOrder[this.cursor];
   }

   public int getCursor() {
      return this.cursor;
   }

   /**
    * Replaces the whole table, dropping earlier rectangles. New rows start at all zeros.
    */
   public static void allocateRects(int count) {
      clipRects = new int[count][6];
   }

   /**
    * Right and bottom are stored so visibility tests need no additions. Example: (10, 20, 100, 50)
    * stores 110 and 70.
    */
   public static void setRect(int index, int x, int y, int w, int h) {
      clipRects[index][0] = x;
      clipRects[index][1] = y;
      clipRects[index][2] = w;
      clipRects[index][3] = h;
      clipRects[index][4] = x + w;
      clipRects[index][5] = y + h;
   }

   /**
    * Sets the clip to rectangle index; a negative index falls back to rectangle 0.
    */
   public static void clipTo(GraphicsWrapper graphics, int index) {
      if (index < 0) {
         index = 0;
      }

      graphics.setClip(clipRects[index][0], clipRects[index][1], clipRects[index][2], clipRects[index][3]);
   }

   /**
    * With clipIndex >= 0, draws nothing unless the area touches the rectangle. Otherwise it trims
    * width, height and start offset so drawRGB only reads the visible part. Example: with x = 5
    * and a rectangle left edge of 10, the offset moves 5 pixels along, w shrinks by 5 and x
    * becomes 10.
    */
   public static void drawClipped(GraphicsWrapper graphics, int[] pixels, int offset, int stride, int x, int y, int w, int h, int clipIndex) {
      if (clipIndex >= 0) {
         int right = x + w;
         int bottom = y + h;
         if (right >= clipRects[clipIndex][0] && x <= clipRects[clipIndex][4] && bottom >= clipRects[clipIndex][1] && y <= clipRects[clipIndex][5]) {
            graphics.setClip(clipRects[clipIndex][0], clipRects[clipIndex][1], clipRects[clipIndex][2], clipRects[clipIndex][3]);
            if (x < clipRects[clipIndex][0]) {
               offset += clipRects[clipIndex][0] - x;
               w -= clipRects[clipIndex][0] - x;
               x = clipRects[clipIndex][0];
            }

            // right was computed before the left trim. It is still the true right edge, because
            // that trim moves x and shrinks w by the same amount. Example: x 5, w 30, rectangle 10
            // to 30: w becomes 25, then 20, covering 10 to 30.
            if (right >= clipRects[clipIndex][4]) {
               w -= right - clipRects[clipIndex][4];
            }

            if (y < clipRects[clipIndex][1]) {
               offset += stride * (clipRects[clipIndex][1] - y);
               h -= clipRects[clipIndex][1] - y;
               y = clipRects[clipIndex][1];
            }

            if (bottom > clipRects[clipIndex][5]) {
               h -= bottom - clipRects[clipIndex][5];
            }
         } else {
            return;
         }
      }

      graphics.drawRGB(pixels, offset, stride, x, y, w, h, true);
   }

   /**
    * The clip is set to the rectangle, then clipRect narrows it to the overlap with the area.
    * Touching edges count as visible because the tests use >= and <=. When the area is not
    * visible, the clip is left unchanged.
    */
   public static boolean clipIfVisible(GraphicsWrapper graphics, int clipIndex, int x, int y, int w, int h) {
      boolean visible = true;
      if (x + w >= clipRects[clipIndex][0] && x <= clipRects[clipIndex][4] && y + h >= clipRects[clipIndex][1] && y <= clipRects[clipIndex][5]) {
         graphics.setClip(clipRects[clipIndex][0], clipRects[clipIndex][1], clipRects[clipIndex][2], clipRects[clipIndex][3]);
         graphics.clipRect(x, y, w, h);
      } else {
         visible = false;
      }

      return visible;
   }

   public int getLastIndex() {
      return this.frameOrder.length - 1;
   }

   // 100 and 101 select the frame's x and y offsets; other values index the frame table row
   public int getAttribute(int attribute, int frame) {
      if (attribute == 100) {
         return this.frameOffsets[frame][0];
      } else {
         return attribute == 101 ? this.frameOffsets[frame][1] : this.frameTable[this.frameOrder[frame]][attribute];
      }
   }

   /**
    * This writes the frameTable row shared by every frame position that maps to it, so all those
    * positions change. Unlike getAttribute, 100 and 101 are used here as plain column indexes.
    */
   public void setAttribute(int attribute, int frame, int value) {
      this.frameTable[this.frameOrder[frame]][attribute] = value;
   }
}
