package ralmedor.app;

import android.os.CountDownTimer;

/**
 * The connect timer: no frame came in time, so the wait ends and the connect buttons work again.
 */
class CountdownFinishTimer extends CountDownTimer {
   final Ralmedor owner;

   CountdownFinishTimer(Ralmedor a, long millisInFuture, long interval) {
      super(millisInFuture, interval);
      this.owner=a ;
   }

   @Override
   public void onTick(long millisUntilFinished) {
   }

   @Override
   public void onFinish() {
      owner.waitDialog.dismiss();
      owner.setConnectButtonsEnabled(true);
   }
}
