package ralmedor.app;

import android.view.View;

/**
 * Back from the company login to the ID login (tab 0).
 */
class SelectFirstTabListener implements View.OnClickListener {
   final Ralmedor owner;

   SelectFirstTabListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      owner.hideKeyboard();
      owner.tabHost.setCurrentTab(0);
   }
}
