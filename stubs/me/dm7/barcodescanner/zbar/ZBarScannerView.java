// Stand-in for the ZBar barcode scanner library, whose native code and camera can't run here.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.view.View;

/**
 * The camera view, with no camera behind it: a scan is the handler it keeps being handed a Result
 * with the scanned text.
 */
public class ZBarScannerView extends View {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }

    public void setAutoFocus(boolean autoFocus) {
    }
}
