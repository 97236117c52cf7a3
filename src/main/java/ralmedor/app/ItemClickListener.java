/*
 * Handles taps on the nick list. Empty rows and the user's own name are ignored. For other rows it
 * builds a menu whose entries depend on session.level and on session.findValue for the tapped
 * nick, then shows it titled with that nick. The chosen entry is handled by
 * MenuActionClickListener, which receives the row, the level and the lookup result.
 */
package ralmedor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import p.alpemixtest8.R;

class ItemClickListener implements AdapterView.OnItemClickListener {
   final Ralmedor owner;

   ItemClickListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onItemClick(AdapterView parent,View view,int position,long id) {
      // lastNicks holds "" until NickListAdapter.getView has drawn the row in state 1, 2 or 3, so
      // such rows get no menu.
      if(owner.userList.lastNicks[position].equals(""))
         return;

      if(owner.session.currentName.equals(owner.userList.lastNicks[position]))
         return;

      CharSequence [] menuItems=null;
      Context a=owner;
      final byte level=owner.session.level;
      final int pos=owner.session.findValue(owner.userList.nicks[position]);

      // Level 3 gets only the M243 entry.
      if(level==3) {
         menuItems=new CharSequence[1];
         menuItems[0]=owner.getResourceString(R.string.M243);
      } else if(level==2) {
         switch(pos) {
            case -3:
              menuItems=new CharSequence[3];
              menuItems[0]=owner.getResourceString(R.string.M385);
              menuItems[1]=owner.getResourceString(R.string.M386);
              menuItems[2]=owner.getResourceString(R.string.M243);
              break;

            case -2:
              menuItems=new CharSequence[1];
              menuItems[0]=owner.getResourceString(R.string.M243);
              break;
         }
      } else {
         menuItems=new CharSequence[3];
         menuItems[0]=owner.getResourceString(R.string.M385);
         menuItems[1]=owner.getResourceString(R.string.M386);
         menuItems[2]=owner.getResourceString(R.string.M243);
      }

      AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(a);

      // The level and pos captured here are what MenuActionClickListener later branches on, not
      // values read again at click time.
      dialogBuilder.setItems(menuItems,new MenuActionClickListener(this,
         position,level,a,pos)).setTitle(owner.userList.nicks[position]);

      AlertDialog menuDialog=dialogBuilder.create();

      menuDialog.show();
   }
}
