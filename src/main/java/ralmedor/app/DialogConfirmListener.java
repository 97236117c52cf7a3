package ralmedor.app;

import android.content.DialogInterface;

/**
 * Closes the "remote screen unreachable" wait (the dialog dismisses itself) and makes the
 * connect buttons usable again.
 */
class DialogConfirmListener implements DialogInterface.OnClickListener {
   final MessageHandler owner;

   DialogConfirmListener(MessageHandler a) {
      this.owner=a ;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      owner.ralmedor.setConnectButtonsEnabled(true);
   }
}
