// Stand-in for the ZBar barcode scanner library, whose native code and camera can't run here.
package me.dm7.barcodescanner.zbar;

/** The text of one scanned code. */
public class Result {
    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
