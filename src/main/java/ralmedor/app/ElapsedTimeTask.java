package ralmedor.app;

import java.util.TimerTask;

/**
 * Each timer run increments sessionSeconds, and increments refreshCount only while lockFlag is 0.
 */
class ElapsedTimeTask extends TimerTask {
   final Ralmedor owner;

   ElapsedTimeTask(Ralmedor a) {
      this.owner=a ;
      
   }

   @Override
   public void run() {
      owner.sessionSeconds+=1;

      if(owner.lockFlag==0)
       owner.refreshCount+=1;
   }
}
