package ralmedor.app;

import android.graphics.Bitmap;

/**
 * Fills ServerConnection.rgb565Table, which needs 65536 entries, with one ARGB colour for every 16-bit
 * RGB565 value.
 */
class ColorTableBuilder implements Runnable {
   final Ralmedor owner;

   ColorTableBuilder(Ralmedor a) {
      this.owner=a ;
      
   }

   @Override
   public void run() {
      // A 1x1 RGB_565 bitmap stores each colour at 565 precision, so the table keeps what getPixel
      // reads back rather than the converted value itself.
      Bitmap h=Bitmap.createBitmap(1,1,Bitmap.Config.RGB_565);
      for(int i=0;i<65536;i++) {
       // Alpha is forced to 0xff so every entry is opaque.
       h.eraseColor(0xff000000 | owner.convertRgb565(i));
       ServerConnection.rgb565Table[i]=h.getPixel(0,0);
      }
   }
}
