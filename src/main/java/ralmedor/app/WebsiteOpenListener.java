package ralmedor.app;

import android.view.View;

class WebsiteOpenListener implements View.OnClickListener {
    final Ralmedor ralmedor;

    WebsiteOpenListener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.openUrl("http://www.vendor.example/");
    }
}
