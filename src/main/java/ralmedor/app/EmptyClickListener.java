/*
 * Dialog button listener that keeps a reference to its MessageHandler and does nothing when
 * clicked.
 */
package ralmedor.app;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {
   final MessageHandler owner;

   EmptyClickListener(MessageHandler a) {
      this.owner=a ;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
   }
}
