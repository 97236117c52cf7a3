/*
 * Dismisses the dialog, moves owner.connectMode from 0 to 1 to 2 and back to 0, and restarts the
 * connection in the new mode.
 */
package ralmedor.app;

import android.content.DialogInterface;

class CycleModeClickListener implements DialogInterface.OnClickListener {
   final Ralmedor owner;

   CycleModeClickListener(Ralmedor a) {
      this.owner=a ;
      
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      // Any other connectMode value matches no branch, so only the dismissal happens and no
      // connect starts.
      if(owner.connectMode==0) {
        owner.connectMode=1;
        owner.startConnect(owner.connectMode);
      } else if(owner.connectMode==1 ) {
        owner.connectMode=2;
        owner.startConnect(owner.connectMode);
      } else if(owner.connectMode==2) {
        owner.connectMode=0; 
        owner.startConnect(owner.connectMode);
      }
      
   }
}
