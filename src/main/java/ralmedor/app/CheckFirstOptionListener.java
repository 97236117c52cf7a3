package ralmedor.app;

import android.view.View;

/**
 * Asks for low quality (setting 0); the server's answer (119) sets the boxes.
 */
class CheckFirstOptionListener implements View.OnClickListener {
   final Ralmedor owner;

   CheckFirstOptionListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      owner.sendSetting(0);
   }
}
