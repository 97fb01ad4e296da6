// Stand-in for the ZBar barcode scanner library, whose native code and camera can't run here.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.view.View;

/**
 * The camera view, with no camera behind it: a scan is a Result with the scanned text, handed to
 * the activity as its ResultHandler.
 */
public class ZBarScannerView extends View {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }

    public void setAutoFocus(boolean autoFocus) {
    }
}
