package ralmedor.app;

import android.view.View;

/**
 * Asks whether to restart the remote computer.
 */
class RestartTextListener implements View.OnClickListener {
   final Ralmedor owner;

   RestartTextListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      owner.showInfoDialog();
   }
}
