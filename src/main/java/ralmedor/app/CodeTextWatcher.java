package ralmedor.app;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows the ID field's digits in groups of three ("123 456 789"); normalizeCredentials takes the
 * spaces out again.
 */
class CodeTextWatcher implements TextWatcher {
   final Ralmedor owner;

   CodeTextWatcher(Ralmedor a) {
      this.owner=a ;
   }

   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   public void afterTextChanged(Editable s) {
      String digits = s.toString().replace(" ", "");
      StringBuilder grouped = new StringBuilder();
      for(int i=0; i<digits.length(); i++) {
         if(i>0 && i%3==0)
            grouped.append(' ');
         grouped.append(digits.charAt(i));
      }
      // Replacing only a changed text keeps this from calling itself without end.
      if(!grouped.toString().equals(s.toString()))
         s.replace(0, s.length(), grouped);
   }
}
