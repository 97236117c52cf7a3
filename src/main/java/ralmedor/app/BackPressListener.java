package ralmedor.app;

import android.view.View;

/**
 * The exit button of a session acts as back: it asks before ending the session.
 */
class BackPressListener implements View.OnClickListener {
   final Ralmedor owner;

   BackPressListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      owner.onBackPressed();
   }
}
