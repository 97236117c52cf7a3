package ralmedor.app;

import android.view.View;

/**
 * Asks the remote side to switch its black screen; a second tap waits for the answer (72) to the first.
 */
class StartStopListener implements View.OnClickListener {
   final Ralmedor owner;

   StartStopListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      if(!owner.blackScreenPending) {
         owner.blackScreenPending=true;
         owner.sendConnectRequest();
      }
   }
}
