package ralmedor.app;

import android.view.View;

/**
 * Asks for high quality (setting 1); the server's answer (119) sets the boxes.
 */
class CheckSecondOptionListener implements View.OnClickListener {
   final Ralmedor owner;

   CheckSecondOptionListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      owner.sendSetting(1);
   }
}
