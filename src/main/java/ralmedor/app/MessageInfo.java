/*
 * Holder for a message's text, note, flags, count and index, starting as empty strings and zeros.
 */
package ralmedor.app;

class MessageInfo {
   String text,note;
   byte flagA;
   int count;
   byte flagB,flagC;
   int index;
   final ServerConnection owner;

   public MessageInfo(ServerConnection s) {
      this.owner=s;
      text="";
      note="";
      count=0;
      index=0;
   }
}
