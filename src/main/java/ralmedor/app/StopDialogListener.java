package ralmedor.app;

import android.content.DialogInterface;

class StopDialogListener implements DialogInterface.OnClickListener {
    final MessageHandler messageHandler;

    StopDialogListener(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        messageHandler.ralmedor.openAuthorityPage();
    }
}
