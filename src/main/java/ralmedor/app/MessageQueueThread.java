/*
 * Thread subclass holding a shared queue. enqueue appends to the tail and enqueueFirst puts an
 * item at the head, both under the queue's lock.
 */
package ralmedor.app;

import java.util.LinkedList;

public class MessageQueueThread extends Thread {
   Packet current;
   Helper writer=new Helper();
   LinkedList queue= new LinkedList();
   
   public void enqueue(Object o) {
      synchronized(queue) {
         queue.add(o);
      }
   }
   
   public void enqueueFirst(Object o) {
      synchronized(queue) {
         queue.addFirst(o);
      }
   }
   
}
