/*
 * Dialog button listener that sends a connect request with waiting, then reports the
 * "PAKETGONDERILDI" / "YENIDENBASLAT" UI action.
 */
package ralmedor.app;

import android.content.DialogInterface;

class RestartClickListener implements DialogInterface.OnClickListener {
   final Ralmedor owner;

   RestartClickListener(Ralmedor a) {
      this.owner=a ;
      
   }
   @Override
   public void onClick(DialogInterface dialog, int which) {
      owner.sendConnectRequestWithWait();
      
      owner.sendUiAction("PAKETGONDERILDI","YENIDENBASLAT");
   }
}
