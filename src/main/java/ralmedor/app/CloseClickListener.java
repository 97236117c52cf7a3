/*
 * Dialog button listener that keeps a reference to the activity and does nothing when clicked.
 */
package ralmedor.app;

import android.content.DialogInterface;

class CloseClickListener implements DialogInterface.OnClickListener {
   final Ralmedor owner;

   CloseClickListener(Ralmedor a) {
      this.owner=a ;
      
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
   }
}
