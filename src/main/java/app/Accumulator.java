package app;

import java.util.Vector;

public final class Accumulator {
   private Vector values;
   public int scale;
   private int sum;
   public boolean finished;

   public Accumulator(int scale_) {
      this.values = new Vector();
      this.scale = 1;
      this.sum = 0;
   }

   public final void finish() {
      this.finished = true;
   }

   public final String toText() {
      return this.total() + "";
   }

   // Shows the running total of a chain above the well
   public final void draw() {
      if (this.scale > 1) {
         Engine.drawCentered(0, this.toText(), GameScreen2.boardWidth >> 1, 2);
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
