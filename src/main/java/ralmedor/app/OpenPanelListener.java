package ralmedor.app;

import android.view.View;

/**
 * Shows or hides the soft keyboard.
 */
class OpenPanelListener implements View.OnClickListener {
   final Ralmedor owner;

   OpenPanelListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      owner.toggleKeyboard();
   }
}
