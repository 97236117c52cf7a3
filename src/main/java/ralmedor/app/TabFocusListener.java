package ralmedor.app;

import android.view.View;

/**
 * Opens the company login (tab 1) with the firm field focused.
 */
class TabFocusListener implements View.OnClickListener {
   final Ralmedor owner;

   TabFocusListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      owner.tabHost.setCurrentTab(1);
      owner.firmField.requestFocus();
   }
}
