/*
 * Plain holder of a name, two byte fields and a value, tied to one connection.
 */
package ralmedor.app;

class ContactInfo {
   String name;
   byte kind;
   byte flag;
   String value;
   final ServerConnection owner;

   ContactInfo(ServerConnection s) {
      this.owner=s;
      
   }
   
}
