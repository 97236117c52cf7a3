/*
 * Dialog button listener that disconnects and then switches tab, in that order, whichever button
 * was pressed.
 */
package ralmedor.app;

import android.content.DialogInterface;

class ResetClickListener implements DialogInterface.OnClickListener {
   final Ralmedor owner;

   ResetClickListener(Ralmedor a) {
      this.owner=a ;
      
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      owner.disconnect();
      owner.switchTab();
   }
}
