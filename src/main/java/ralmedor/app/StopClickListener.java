package ralmedor.app;

import android.view.View;

class StopClickListener implements View.OnClickListener {
    final MessageHandler messageHandler;

    StopClickListener(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void onClick(View view) {
        messageHandler.ralmedor.openAuthorityPage();
    }
}
