/*
 * Adds integer values into a running sum and reports that sum multiplied by scale. draw spawns the
 * scaled total as floating characters centred on the board, but only when scale exceeds one and
 * the total has changed since it was last drawn. Because shown starts at 0, a zero total is never
 * drawn.
 */
package app;

import java.util.Vector;

public final class Accumulator {
   private Vector values;
   public int scale;
   private int sum;
   public boolean finished;
   private int shown;

   public Accumulator(int scale_) {
      this.values = new Vector();
      this.scale = scale_;
      this.sum = 0;
   }

   public final void finish() {
      this.finished = true;
   }

   public final String toText() {
      return this.total() + "";
   }

   // Floats the running total of a chain up at the top of the well, once per change
   public final void draw() {
      if (this.scale > 1 && this.total() != this.shown) {
         this.shown = this.total();
         String text = this.toText();
         // This centres the text at 10 pixels per character. For example, "120" on a 128-wide
         // board starts at 64 - 15 = 49, so the glyphs land at 54, 64 and 74.
         int x = (GameScreen2.boardWidth >> 1) - text.length() * 5;
         for (int i = 0; i < text.length(); i++) {
            Backdrop.spawnCharacter(x + i * 10 + 5, 24, 0L, text.charAt(i));
         }
      }
   }

   public final int total() {
      return this.sum * this.scale;
   }

   public final void add(int value) {
      this.values.addElement(new Integer(value));
      this.sum += value;
   }
}
