/*
 * When its view is clicked, shows a dialog with a text field. On the positive button it searches
 * the owner's userList nicks and scrolls userListView to the first match; the negative button is
 * handled by a CloseClickListener.
 */
package ralmedor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

import p.alpemixtest8.R;

/**
 * Asks for a name and moves the contact list to the first entry that contains it.
 */
class AddEntryDialogListener implements View.OnClickListener {
   final Ralmedor owner;

   AddEntryDialogListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      final EditText input = new EditText(owner);
      new AlertDialog.Builder(owner).setView(input)
       .setMessage(owner.getResourceString(R.string.search_title))
       .setPositiveButton(owner.getResourceString(R.string.M159), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
             // Both the typed text and each nick are upper-cased with Locale.ENGLISH, so the match
             // ignores case whatever the device locale; empty text matches the first nick.
             String name = input.getText().toString().toUpperCase(Locale.ENGLISH);
             // With userList null the loop does nothing. The index in nicks is used directly as
             // the list view's position.
             for(int i=0; owner.userList != null && i<owner.userList.nicks.length; i++) {
                if(owner.userList.nicks[i].toUpperCase(Locale.ENGLISH).contains(name)) {
                   owner.userListView.setSelection(i);
                   return;
                }
             }
          }
       })
       .setNegativeButton(owner.getResourceString(R.string.M163), new CloseClickListener(owner))
       .create().show();
   }
}
