package ralmedor.app;

import android.os.CountDownTimer;

/**
 * The login timer of a contact session request: no answer came in time, so the wait ends.
 */
class DismissTimer extends CountDownTimer {
   final Ralmedor owner;

   DismissTimer(Ralmedor a, long millisInFuture, long interval) {
      super(millisInFuture, interval);
      this.owner=a ;
   }

   @Override
   public void onTick(long millisUntilFinished) {
   }

   @Override
   public void onFinish() {
      owner.waitDialog.dismiss();
   }
}
