/*
 * Dialog button listener that calls owner.exitApp() whichever button was pressed.
 */
package ralmedor.app;

import android.content.DialogInterface;

class ExecuteClickListener implements DialogInterface.OnClickListener {
   final Ralmedor owner;

   ExecuteClickListener(Ralmedor a) {
      this.owner=a ;
      
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      owner.exitApp();
   }
}
