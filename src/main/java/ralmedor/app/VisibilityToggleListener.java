/*
 * Each click flips menuContent between visible and invisible and keeps menuOpen matching. The flag
 * must therefore start in step with the view's initial visibility.
 */
package ralmedor.app;

import android.view.View;

class VisibilityToggleListener implements View.OnClickListener {
   final Ralmedor owner;

   VisibilityToggleListener(Ralmedor a) {
      this.owner=a ;
      
   }

   @Override
   public void onClick(View view) {
      if(owner.menuOpen) {
         owner.menuContent.setVisibility(View.INVISIBLE);
         owner.menuOpen = false;
      } else {
         owner.menuContent.setVisibility(View.VISIBLE);
         owner.menuOpen = true;
      }
   }
}
