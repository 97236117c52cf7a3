package ralmedor.app;

import android.os.CountDownTimer;

/**
 * Ten seconds into a session: tells the server that the session started (144). disconnect runs it by hand for shorter sessions.
 */
class ReplyTimer extends CountDownTimer {
   final Ralmedor owner;

   ReplyTimer(Ralmedor a, long millisInFuture, long interval) {
      super(millisInFuture, interval);
      this.owner=a ;
   }

   @Override
   public void onTick(long millisUntilFinished) {
   }

   @Override
   public void onFinish() {
      owner.sendStartSession();
   }
}
