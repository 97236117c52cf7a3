/*
 * On confirm, queues a "241" packet holding the encoded input text and the session text for the
 * chosen nick row. It then shows a wait dialog and sets pendingAction to 3.
 */
package ralmedor.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Locale;

import p.alpemixtest8.R;

class SearchClickListener implements DialogInterface.OnClickListener {
   final Ralmedor owner;
   private final EditText text;
   private final int index;

   SearchClickListener(Ralmedor a,EditText e,int i) {
      this.owner=a ;
      this.text=e;
      this.index=i;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Empty input sends nothing and shows no dialog.
      if(!text.getText().toString().equals("")) {
       owner.loginPacket=new PacketBuffer(0);
       owner.loginPacket.writeAt(owner.cipher.encode("241"));
       // The text is upper-cased with a fixed Locale rather than the device default, then passed
       // through cipher.encodeName.
       owner.loginPacket.writeString(
        owner.cipher.encodeName(text.
        getText().toString().toUpperCase(new Locale("ENGLISH"))),0);
       owner.loginPacket.writeString(
        owner.session.findText(owner.userList.nicks[index]),0);
       Packet hey241=new Packet(owner.loginPacket.data);
       owner.connection.enqueue(hey241);
       // loginPacket is cleared once the packet is queued, as PeriodicSendTask also does.
       owner.loginPacket=null;

       owner.waitDialog=ProgressDialog.show(owner,"",
       owner.getResourceString(R.string.M234),true);
       owner.pendingAction=3;
      }
   }
}
