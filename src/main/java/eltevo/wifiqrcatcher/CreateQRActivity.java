/*
 * Turns a typed password and optional network name into Base64 text, shows it as a QR image, and
 * saves a one-page PDF of the code to the public Downloads folder once storage write permission is
 * held. The shared field stringQR links the steps: the generate button sets it, and createPDF and
 * the menu handler read it. The menu handler does nothing until stringQR is non-empty. A global
 * layout listener compares the window and layout heights to resize the text area as the soft
 * keyboard shows or hides. The ad view is paused, resumed and destroyed along with the activity.
 */
package eltevo.wifiqrcatcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.glxn.qrgen.android.QRCode;

public class CreateQRActivity extends AppCompatActivity {

    /**
     * Base64 text of the last generated payload; it stays null until the button is pressed with a
     * non-empty password.
     */
    String stringQR =null;
    private FirebaseAnalytics mFirebaseAnalytics;
    boolean isKeyboardShowing;
    private LinearLayout rootLayout;
    private AdView mAdView;
    /**
     * Last measured gap between the root view height and this layout's height; the listener treats
     * any change in it as a keyboard change.
     */
    int lastHeightDiff = 0;

    /**
     * Makes the first height change, from the initial layout pass, only record a baseline without
     * resizing anything.
     */
    boolean firstTime = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createqr);

        rootLayout = findViewById(R.id.mainContent);

        // The listener runs on every layout pass of the tree, so the keyboard tracking works from
        // the first layout onward.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        //Banner
        MobileAds.initialize(this,
                "ca-app-pub-0000000000000000~0000000000");

        mAdView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Button generateButton = findViewById(R.id.generateButton);
        generateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();

                // The event is logged on every click, even when the password is empty and no code
                // is made.
                mFirebaseAnalytics.logEvent("createdQRCode", bundle);
                EditText password = findViewById(R.id.passwordText);
                EditText network = findViewById(R.id.networkText);
                // With an empty password the click does nothing beyond logging, and stringQR keeps
                // its previous value.
                if (!password.getText().toString().equals("")) {
                    String stringToCode;
                    if(!network.getText().toString().equals("")){
                        // Three underscores join the parts, for example password "abc" and network
                        // "Home" give "abc___Home".
                        stringToCode = password.getText().toString()+"___"+network.getText().toString();
                    }else{
                        stringToCode = password.getText().toString();
                    }
                    // Base64.DEFAULT appends a newline, so "abc___Home" (10 bytes) becomes
                    // "YWJjX19fSG9tZQ==" plus a trailing line break; getBytes uses the platform
                    // default charset.
                    byte[] encodeValue = Base64.encode(stringToCode.getBytes(), Base64.DEFAULT);
                    stringQR = new String(encodeValue);
                    Log.i("PULSADO","PULSADO MENU");
                    // White modules on a transparent background at 500 by 500 pixels, error
                    // correction level L and a 4-module quiet zone.
                    Bitmap myBitmap = QRCode.from(stringQR).withColor(Color.WHITE, Color.TRANSPARENT).withSize(500, 500)
                            .withErrorCorrection(ErrorCorrectionLevel.L)
                            .withHint(EncodeHintType.MARGIN, 4)
                            .withCharset("UTF-8")
                            .bitmap();
                    ImageView myImage = findViewById(R.id.qrresult);
                    myImage.setImageBitmap(myBitmap);
                    String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    // The PDF is written at once if permission is already held; otherwise
                    // onRequestPermissionsResult writes it after the user answers.
                    if (checkPermission(permissions)) {
                        createPDF();
                    } else {
                        requestPermissions(permissions);
                    }
                }

            }
        });

    }
    /** Called when leaving the activity */
    @Override
    public void onPause() {
        // The ad is paused before super.onPause, mirroring onResume, which resumes it after
        // super.onResume.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // The gap grows when the soft keyboard takes screen space and this layout shrinks
            // while the root view keeps its size.
            int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
            // ENTER IF THE keyboard STATE HAS BEEN CHANGED
            if(heightDiff != lastHeightDiff) {
                // Direction decides the state: a larger gap than last time is read as the keyboard
                // appearing, a smaller one as it hiding.
                isKeyboardShowing = heightDiff > lastHeightDiff;
                lastHeightDiff = heightDiff;
                if(firstTime){
                    firstTime=false;
                }else if(!isKeyboardShowing){
                    Log.i("KEYBOARD","HIDDES");
                    LinearLayout padding = findViewById(R.id.bottomPadding);
                    // On hide, the bottom padding goes back to 20 pixels and the text container
                    // back to layout weight 2.
                    LinearLayout.LayoutParams paddingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20);
                    padding.setLayoutParams(paddingParams);
                    LinearLayout textsContainer = findViewById(R.id.textsContainer);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            0, 2);
                    textsContainer.setLayoutParams(layoutParams);

                }else{
                    Log.i("KEYBOARD","SHOWS");
                    LinearLayout padding = findViewById(R.id.bottomPadding);
                    // On show, the padding drops to 0 and the text container's weight rises to
                    // 4.6, so the fields take a larger share of the shrunken screen.
                    LinearLayout.LayoutParams paddingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    padding.setLayoutParams(paddingParams);
                    LinearLayout textsContainer = findViewById(R.id.textsContainer);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            0, 4.6f);
                    textsContainer.setLayoutParams(layoutParams);
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_print, menu);
        // Tints the first menu icon white; setTint needs API 21, so older versions put a colour
        // filter on a mutated drawable instead.
        if (menu.size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                menu.getItem(0).getIcon().setTint(Color.WHITE);
            }else{
                menu.getItem(0).getIcon().mutate();
                menu.getItem(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here, only once a QR code has been generated.
        int id = item.getItemId();
        boolean handled = false;
        // Until a code has been generated, every item, including those super would handle, returns
        // false.
        if (stringQR != null && !stringQR.equals("")) {
            if (id == R.id.printQRitem) {
                Intent sharing_intent = new Intent(Intent.ACTION_SEND);
                sharing_intent.setType("application/pdf");
                // Shares whatever file sits at the path createPDF writes, as a file URI with PDF
                // type.
                File mypath = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "WiFiQR.pdf");
                Uri uri = Uri.fromFile(mypath);
                sharing_intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sharing_intent, "Sharing Option"));

                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Inflates a layout resource without attaching it and renders it to a bitmap through
     * getViewBitmap, so it returns null in the same cases.
     */
    public static Bitmap getLayoutBitmap(Context c, int layoutResId, int displayWidth, int displayHeight) {
        // Inflate the layout into a view and configure it the way you like
        LayoutInflater inflater = LayoutInflater.from(c);
        // The throwaway LinearLayout parent is passed so the inflated root gets layout params;
        // without them getViewBitmap would return null.
        final View view = inflater.inflate(layoutResId, new LinearLayout(c), false);
        return getViewBitmap(view,displayWidth,displayHeight);
    }

    /**
     * Measures the view against the given limits, lays it out at the origin and draws it into an
     * ARGB_8888 bitmap of its measured size; it returns null when the view has no layout params or
     * measures zero in either direction.
     */
    public static Bitmap getViewBitmap(View view, int displayWidth, int displayHeight) {
        // Do not forget to measure
        ViewGroup.LayoutParams vParams = view.getLayoutParams();

        if (vParams != null) {
            int childWidthSpec = measureSpecFromDimension(vParams.width, displayWidth);
            int childHeightSpec = measureSpecFromDimension(vParams.height, displayHeight);
            view.measure(childWidthSpec, childHeightSpec);
        } else {
            return null;
        }

        //Get the width and height values
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        if (width == 0 || height == 0) {
            return null;
        }

        //Assign a size and position to the view and all of its descendants
        view.layout(0, 0, width, height);

        //Create the bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        //Create a canvas with the specified bitmap to draw into
        Canvas c = new Canvas(bitmap);

        //Render this view (and all of its children) to the given Canvas
        view.draw(c);

        return bitmap;
    }

    /**
     * Maps a layout dimension to a measure spec: MATCH_PARENT gives exactly the limit,
     * WRAP_CONTENT at most the limit, and a fixed size exactly that size, for example 300 with
     * limit 595 gives EXACTLY 300.
     */
    private static int measureSpecFromDimension(int dimension, int displayLimit) {
        switch (dimension) {
            case ViewGroup.LayoutParams.MATCH_PARENT:
                return View.MeasureSpec.makeMeasureSpec(displayLimit, View.MeasureSpec.EXACTLY);
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                // Child wants to wrap content. Use AT_MOST to communicate available space if we know
                // our max size.
                return View.MeasureSpec.makeMeasureSpec(displayLimit, View.MeasureSpec.AT_MOST);
            default:
                // Child wants a specific size... let him have it
                return View.MeasureSpec.makeMeasureSpec(dimension, View.MeasureSpec.EXACTLY);
        }
    }

    /**
     * Builds one page of 595 by 841 points, about A4. It draws the pdf_model template and a
     * 150-pixel QR of stringQR through an unattached RelativeLayout onto the page canvas. The
     * result goes to Downloads/WiFiQR.pdf. It reads stringQR, so it must run after a code has been
     * generated.
     */
    private void createPDF(){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 841, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        Bitmap templateBitmap = getLayoutBitmap(getBaseContext(),R.layout.pdf_model,595, 841);

        RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
        // None of these views is attached to a window, so their bounds are set by hand with
        // layout(); otherwise they would have zero size when drawn.
        relativeLayout.layout(0, 0, 595, 841);

        ImageView imageView = new ImageView(this);
        imageView.layout(0, 0, 595, 841);
        imageView.setImageBitmap(templateBitmap);
        relativeLayout.addView(imageView);

        // Black modules here, unlike the white on-screen code, so the printed page is readable on
        // a light background.
        Bitmap myBitmap = QRCode.from(stringQR).withColor(Color.BLACK, Color.TRANSPARENT).withSize(150, 150)
                .withErrorCorrection(ErrorCorrectionLevel.L)
                .withHint(EncodeHintType.MARGIN, 4)
                .withCharset("UTF-8")
                .bitmap();

        ImageView qrImageView = new ImageView(this);
        // The QR view spans from (200,100) to (400,400), a box 200 pixels wide and 300 high.
        qrImageView.layout(200, 100, 400, 400);
        qrImageView.setImageBitmap(myBitmap);
        relativeLayout.addView(qrImageView);

        relativeLayout.draw(page.getCanvas());
        document.finishPage(page);

        try {
            File mypath=new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "WiFiQR.pdf");
            Log.i("RUTA"," "+mypath.toString());
            // Anything already at the path, whether a directory or an old PDF, is deleted first so
            // createNewFile starts a fresh file.
            if(mypath.isDirectory()){
                mypath.delete();
            }
            if(mypath.exists()){
                mypath.delete();
            }

            mypath.createNewFile();
            FileOutputStream fos = new FileOutputStream(mypath);
            document.writeTo(fos);
            fos.close();
        } catch (IOException exc) {
            // A write failure is only logged; the user gets no message.
            Log.e("IOException", "EXCEPCION " + exc.getMessage());
        } finally {
            // The document is closed whether or not writing succeeded, releasing its page data.
            document.close();
        }
    }

    // region Check Permission
    public void requestPermissions(String[] permissions) {
        for (String perm : permissions) Log.e("CREATE QR", "SOLICITO PERMISO PARA " + perm);
        // Request code 1 is used; the result handler does not compare it.
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    /**
     * Returns true below API 23, where permissions are granted at install, and true for an empty
     * array; otherwise it returns false at the first permission not granted.
     */
    public boolean checkPermission(String[] permission) {
        // Comprobamos la versión de Android
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (String perm : permission) {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("CREATE QR", "SIN PERMISO PARA " + perm);
                    return false;
                }
            }
            return true;
        } else {
            Log.e("CREATE QR", "VERSION ANTIGUA");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // Only the first entry is checked; request code 1 is not compared. An empty array means
        // the request was interrupted, so there is no result to act on.
        if (permissions.length > 0 && permissions[0].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Grants are re-read with checkSelfPermission instead of from grantResults.
            if (checkPermission(permissions)) {
                createPDF();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.pdf_permissions), Toast.LENGTH_SHORT).show();
                // A denial shows a notice and asks again, unless the user chose "don't ask again".
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) requestPermissions(permissions);
            }
        }
    }

    /**
     * Opens Downloads/WiFiQR.pdf for viewing through a chooser; a missing handler is only logged.
     */
    public void openPdfIntent(String pdfPath)
    {
        File mypath=new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "WiFiQR.pdf");
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(mypath), "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Intent j = Intent.createChooser(i, "Open File");
        try
        {
            startActivity(j);
        }
        catch(ActivityNotFoundException e)
        {
            Log.i("EXCEPTION2",e.getMessage());
        }
    }
}
