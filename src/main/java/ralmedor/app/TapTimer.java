package ralmedor.app;

import android.os.CountDownTimer;

/**
 * Runs out while a finger rests on the remote screen without moving: the left button goes down there, so the following moves drag.
 */
class TapTimer extends CountDownTimer {
   final Ralmedor owner;

   TapTimer(Ralmedor a, long millisInFuture, long interval) {
      super(millisInFuture, interval);
      this.owner=a ;
   }

   @Override
   public void onTick(long millisUntilFinished) {
   }

   @Override
   public void onFinish() {
      if(owner.touchMode==owner.touchDrag && !owner.touchActive) {
         owner.mouseLeftDown=true;
         owner.sendMouseButton(owner.mouseActive,owner.mouseLeft,owner.remoteX,owner.remoteY);
      }
   }
}
