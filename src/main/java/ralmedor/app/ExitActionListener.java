/*
 * A tap passes straight to owner.exitApp; the listener keeps no state of its own.
 */
package ralmedor.app;

import android.view.View;

/**
 * Leaves the app.
 */
class ExitActionListener implements View.OnClickListener {
   final Ralmedor owner;

   ExitActionListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      owner.exitApp();
   }
}
