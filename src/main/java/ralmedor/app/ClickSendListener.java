/*
 * A single tap becomes two mouse-button messages at remoteX and remoteY, sent back to back with no
 * delay.
 */
package ralmedor.app;

import android.view.View;

/**
 * Clicks the right button at the pointer.
 */
class ClickSendListener implements View.OnClickListener {
   final Ralmedor owner;

   ClickSendListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      owner.sendMouseButton(owner.mouseActive,owner.mouseRight,owner.remoteX,owner.remoteY);
      // Button state 0 is the release; it completes the press sent just before.
      owner.sendMouseButton((byte)0,owner.mouseRight,owner.remoteX,owner.remoteY);
   }
}
