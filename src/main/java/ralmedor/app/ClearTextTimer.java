package ralmedor.app;

import android.os.CountDownTimer;

/**
 * Clears the ID of the computer whose session the remote side ended, which blocks an automatic new login to it while it runs.
 */
class ClearTextTimer extends CountDownTimer {
   final Ralmedor owner;

   ClearTextTimer(Ralmedor a, long millisInFuture, long interval) {
      super(millisInFuture, interval);
      this.owner=a ;
   }

   @Override
   public void onTick(long millisUntilFinished) {
   }

   @Override
   public void onFinish() {
      owner.endedRemoteId=" ";
   }
}
