package ralmedor.app;

import android.view.View;

/**
 * Ctrl+Alt+Del: the remote side presses it for us, as key code 46 (Delete) of the key-code request.
 */
class SendMessageListener implements View.OnClickListener {
   final Ralmedor owner;

   SendMessageListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      owner.sendKeyCodePacket(46);
   }
}
