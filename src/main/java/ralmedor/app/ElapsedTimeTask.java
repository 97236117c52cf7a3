package ralmedor.app;

import java.util.TimerTask;

/**
 * Each timer run increments lastRequestId, and increments pendingBatch only while lockFlag is 0.
 */
class ElapsedTimeTask extends TimerTask {
   final Ralmedor owner;

   ElapsedTimeTask(Ralmedor a) {
      this.owner=a ;
      
   }

   @Override
   public void run() {
      owner.lastRequestId+=1;

      if(owner.lockFlag==0)
       owner.pendingBatch+=1;
   }
}
