/*
 * Acts on a chosen entry of the nick menu. It stores the tapped nick, without a leading '*', as
 * owner.currentSession. It then routes by the level captured when the menu was built, calling
 * either handleDialogChoice or showInputDialog.
 */
package ralmedor.app;

import android.content.Context;
import android.content.DialogInterface;

class MenuActionClickListener implements DialogInterface.OnClickListener {
   final ItemClickListener parent;
   private final int position;
   private final byte type;
   private final Context context;
   private final int choice;

   MenuActionClickListener(ItemClickListener p,int n,byte t,Context c,int d) {
      this.parent=p;
      this.position=n;
      this.type=t;
      this.context=c;
      this.choice=d;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      parent.owner.currentSession=parent.owner.userList.nicks[position];

      // A leading '*' is stripped so that currentSession holds the bare nick.
      if(parent.owner.currentSession.charAt(0)=='*')
       parent.owner.currentSession=parent.owner.currentSession.substring(1);

      // Only levels 1, 2 and 3 act; for any other level a tap only sets currentSession.
      if(type==1) {
         parent.owner.handleDialogChoice(which,
            position,context,dialog);
      } else if(type==2) {
         // With level 2 and lookup -2, the menu had a single entry, so any tap opens the input
         // dialog. For -3, which picks among the three entries.
         if(choice==-2) {
          parent.owner.showInputDialog(
           position,context,dialog);
         } else {
            parent.owner.handleDialogChoice(which,
             position,context,dialog);
         }
      } else if(type==3) {
         parent.owner.showInputDialog(
          position,context,dialog);
      }
   }
}
