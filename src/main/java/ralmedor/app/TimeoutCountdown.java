/*
 * Countdown that shows the remaining whole seconds in countdownView on each tick. When it runs
 * out, it disconnects, switches tab and hides that view.
 */
package ralmedor.app;

import android.os.CountDownTimer;
import android.view.View;

class TimeoutCountdown extends CountDownTimer {
   final Ralmedor owner;

   TimeoutCountdown(Ralmedor a, long millisInFuture, long interval) {
      super(millisInFuture, interval);
      this.owner=a ;
      
   }

   @Override
   public void onFinish() {
      owner.disconnect();
      owner.switchTab();
      owner.countdownView.setVisibility(View.INVISIBLE);
   }

   @Override
   public void onTick(long millisUntilFinished) {
      // Integer division truncates, so 4999 ms left shows as 4.
      owner.countdownView.setText(""+millisUntilFinished/1000);
   }
}
