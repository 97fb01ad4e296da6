/*
 * Drives CreateQRActivity under Robolectric by typing a password and a network name, clicking
 * generate, and checking the Base64 code in stringQR, the QR image and the PDF written to
 * Downloads. The storage-permission round trip is played through the Permissions helper, whose
 * asked() reads the request the activity started last. Sharing goes through the toolbar menu, and
 * layout changes are simulated by re-laying out the root view. Before each test, open() builds a
 * fresh activity.
 */
package eltevo.wifiqrcatcher;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CreateQRActivityTest {
    /**
     * Grants permissions and reads the intents the activity starts, for sharing and for viewing
     * the PDF.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * File.length() is 0 for a missing file, so each "length() > 0" check below proves both that
     * the PDF exists and that it has content.
     */
    private final File pdf = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS), "WiFiQR.pdf");
    private CreateQRActivity activity;

    @Before
    public void open() {
        // setup() runs the whole launch lifecycle. Idling the main looper then runs the work the
        // activity posted during launch, so each test starts from a settled screen.
        activity = Robolectric.buildActivity(CreateQRActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The assertions come straight after the click with no idling, so the tests expect generation
     * to be done within the click itself.
     */
    private void generate(String password, String network) {
        ((EditText) activity.findViewById(R.id.passwordText)).setText(password);
        ((EditText) activity.findViewById(R.id.networkText)).setText(network);
        activity.findViewById(R.id.generateButton).performClick();
    }

    private String decodedCode() {
        // Only valid once a code exists: stringQR stays null when nothing was generated.
        return new String(Base64.decode(activity.stringQR, Base64.DEFAULT));
    }

    private boolean share() {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // Returns whether the menu item handled the action, which these tests expect to be false
        // until a code has been generated.
        return toolbar.getMenu().performIdentifierAction(R.id.printQRitem, 0);
    }

    @Test
    public void generateCodesPasswordAndNetworkAndWritesThePdf() {
        app.grantPermissions(WRITE_EXTERNAL_STORAGE);
        generate("secret", "HomeNet");
        // Password and network are joined by three underscores: "secret" + "___" + "HomeNet".
        assertEquals("secret___HomeNet", decodedCode());
        assertNotNull(((ImageView) activity.findViewById(R.id.qrresult)).getDrawable());
        assertTrue(pdf.length() > 0);

        generate("secret", "");
        // With an empty network the code is the password alone, with no separator.
        assertEquals("secret", decodedCode());
    }

    @Test
    public void emptyPasswordDoesNothing() {
        app.grantPermissions(WRITE_EXTERNAL_STORAGE);
        generate("", "HomeNet");
        assertNull(activity.stringQR);
        assertNull(((ImageView) activity.findViewById(R.id.qrresult)).getDrawable());
        assertFalse(pdf.exists());
        assertFalse(share());
    }

    @Test
    public void pdfWaitsForStoragePermissionAndAsksAgainWhileItMay() throws Exception {
        String[] storage = {WRITE_EXTERNAL_STORAGE};
        // Storage is not granted here, so generating requests it instead of writing the PDF.
        generate("secret", "");
        assertFalse(pdf.exists());
        assertArrayEquals(storage, Permissions.asked());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // A denial while the rationale flag is true shows the toast and asks again.
        Permissions.answer(activity, false, storage);
        assertEquals(activity.getString(R.string.pdf_permissions), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(storage, Permissions.asked());
        assertFalse(pdf.exists());

        // After "don't ask again" Android refuses at once, so asking again would loop.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        Permissions.answer(activity, false, storage);
        // Null means no new request was started.
        assertNull(Permissions.asked());
        // No assert follows, so this only checks that a result with no permissions does not throw.
        Permissions.answer(activity, false); // an interrupted request has empty arrays

        Permissions.answer(activity, true, storage);
        // Granting writes the PDF for the code generated before the request, without a second
        // click.
        assertTrue(pdf.length() > 0);
    }

    @Test
    public void shareSendsThePdfOnceACodeExists() {
        // With no code, sharing is refused and starts no activity.
        assertFalse(share());
        assertNull(app.getNextStartedActivity());

        app.grantPermissions(WRITE_EXTERNAL_STORAGE);
        generate("secret", "");
        assertTrue(share());
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.fromFile(pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openPdfIntentOffersAViewerForThePdf() {
        // Works from a path alone, so no code has to be generated first.
        activity.openPdfIntent(pdf.getPath());
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(pdf), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void keyboardGivesTheFieldsMoreRoomWhileShown() {
        View root = activity.findViewById(R.id.mainContent);
        View texts = activity.findViewById(R.id.textsContainer);
        View padding = activity.findViewById(R.id.bottomPadding);
        int width = root.getWidth();
        int height = root.getHeight();

        // A height loss of 100 px keeps weight 2. A loss of 300 counts as the keyboard shown,
        // giving weight 4.6 and padding 0. Going back to a 100 loss restores weight 2 and padding
        // 20.
        resize(root, width, height - 100);
        assertEquals(2f, ((LinearLayout.LayoutParams) texts.getLayoutParams()).weight, 0);

        resize(root, width, height - 300);
        assertEquals(4.6f, ((LinearLayout.LayoutParams) texts.getLayoutParams()).weight, 0);
        assertEquals(0, padding.getLayoutParams().height);

        resize(root, width, height - 100);
        assertEquals(2f, ((LinearLayout.LayoutParams) texts.getLayoutParams()).weight, 0);
        assertEquals(20, padding.getLayoutParams().height);
    }

    private static void resize(View root, int width, int height) {
        // layout() sets the new bounds, and dispatching onGlobalLayout runs the listeners the
        // activity registered, as a real keyboard resize would.
        root.layout(0, 0, width, height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }
}
