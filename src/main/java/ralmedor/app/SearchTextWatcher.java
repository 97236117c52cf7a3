package ralmedor.app;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the password field: a space typed there is dropped, since normalizeCredentials would
 * only trim it.
 */
class SearchTextWatcher implements TextWatcher {
   final Ralmedor owner;

   SearchTextWatcher(Ralmedor a) {
      this.owner=a ;
   }

   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   public void afterTextChanged(Editable s) {
      int space = s.toString().indexOf(' ');
      if(space != -1)
         s.delete(space, space + 1);
   }
}
