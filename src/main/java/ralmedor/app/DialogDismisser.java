/*
 * Runnable that closes the given dialog if it is still showing; any exception from the check or
 * the dismissal is ignored.
 */
package ralmedor.app;

import android.app.AlertDialog;

class DialogDismisser implements Runnable {
   final Ralmedor owner;
   private final AlertDialog dialog;

   DialogDismisser(Ralmedor a,AlertDialog d) {
      this.owner=a ;
      this.dialog=d;
   }

   @Override
   public void run() {
      try {
        if(dialog.isShowing()) {
            dialog.dismiss();
        }
      } catch(Exception e) {
      }
   }
}
