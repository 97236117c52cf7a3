package ralmedor.app;

import android.view.View;

/**
 * Asks the remote side to show its cursor (mode 1) or not (mode 0), as the box now says.
 */
class ToggleCheckListener implements View.OnClickListener {
   final Ralmedor owner;

   ToggleCheckListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      owner.sendMode(owner.showCursorCheck.isChecked() ? 1 : 0);
   }
}
