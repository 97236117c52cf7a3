package ralmedor.app;

import android.view.View;

/**
 * Back from the contact list to the ID login (tab 0); the list stays for a later return.
 */
class ResetSearchListener implements View.OnClickListener {
   final Ralmedor owner;

   ResetSearchListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      owner.tabHost.setCurrentTab(0);
   }
}
