package ralmedor.app;

import android.view.View;

/**
 * Flips shiftLatched and shiftDown together and sends key 16 with 1 when turning on and 0 when
 * turning off.
 */
class ToggleClickListener implements View.OnClickListener {
   final Ralmedor owner;

   ToggleClickListener(Ralmedor a) {
      this.owner=a ;
      
   }

   @Override
   public void onClick(View view) {
      if(!owner.shiftLatched) {
         owner.shiftLatched = true;
         owner.shiftDown = 1;
         owner.sendKey(16,(byte)1);
      } else {
         owner.shiftLatched = false;
         owner.shiftDown = 0;
         owner.sendKey(16,(byte)0);
      }
   }
}
