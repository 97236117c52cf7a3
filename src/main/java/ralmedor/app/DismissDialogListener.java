package ralmedor.app;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final MessageHandler messageHandler;

    DismissDialogListener(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void onClick(DialogInterface dialogInterface, int i) {}
}
