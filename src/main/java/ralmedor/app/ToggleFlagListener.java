package ralmedor.app;

import android.view.View;

/**
 * The up-arrow key (38) of the function-key panel.
 */
class ToggleFlagListener implements View.OnClickListener {
   final Ralmedor owner;

   ToggleFlagListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      owner.sendKey(38, (byte) 1);
      owner.sendKey(38, (byte) 0);
   }
}
