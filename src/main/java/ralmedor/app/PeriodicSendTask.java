package ralmedor.app;

import java.util.TimerTask;

/**
 * Each run queues a "245" packet carrying remoteId and sessionSeconds, then checks the idle
 * threshold.
 */
class PeriodicSendTask extends TimerTask {
   final Ralmedor owner;

   PeriodicSendTask(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void run() {
      owner.loginPacket=new PacketBuffer(0);
      owner.loginPacket.writeAt(owner.cipher.encode("245"));
      owner.loginPacket.writeString(owner.remoteId,0);
      owner.loginPacket.writeIntValue(owner.sessionSeconds);
      Packet hey245=new Packet(owner.loginPacket.data);
      owner.connection.enqueue(hey245);
      // loginPacket is a shared scratch field on the owner, cleared once the packet is queued.
      owner.loginPacket=null;
      // The threshold is 1*60*30 = 1800. Nothing here resets refreshCount, so this block runs
      // again on every later pass while the condition holds.
      if(!owner.session.isStarred() && owner.lockFlag==0 && owner.refreshCount>=1*60*30) { 
          owner.largeScreen=true;
          owner.pendingRemoteMode=1;
          owner.uiHandler.sendEmptyMessage(560);
          owner.blackScreenTimer.start();
      }
   }
}
