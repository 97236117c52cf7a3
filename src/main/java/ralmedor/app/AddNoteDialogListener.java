/*
 * When its view is clicked, shows a dialog with a text field. On the positive button it passes the
 * typed text to the owner's sendMessageRequest.
 */
package ralmedor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import p.alpemixtest8.R;

/**
 * Asks for a description of the remote computer and sends it (sendMessageRequest).
 */
class AddNoteDialogListener implements View.OnClickListener {
   final Ralmedor owner;

   AddNoteDialogListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public void onClick(View view) {
      final EditText input = new EditText(owner);
      new AlertDialog.Builder(owner).setView(input)
       .setMessage(owner.getResourceString(R.string.note_title))
       .setPositiveButton(owner.getResourceString(R.string.M159), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
             // An empty field sends nothing, though the positive button still dismisses the
             // dialog.
             if(input.length() > 0)
                owner.sendMessageRequest(input.getText().toString());
          }
       })
       .setNegativeButton(owner.getResourceString(R.string.M163), new CloseClickListener(owner))
       .create().show();
   }
}
