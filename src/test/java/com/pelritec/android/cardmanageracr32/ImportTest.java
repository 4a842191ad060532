/*
 * Drives certificate import from the main screen on Robolectric and checks each way a certificate
 * can reach the card. Tests open the Import dialog from the menu, pick a radio option and confirm,
 * then let the host run background work until no progress dialog shows and settle the activity
 * stack. The Search and Select ways list a PKCS#12 file copied into external storage. The import
 * screen is also opened directly with an intent that carries the certificate's DER bytes and a
 * Java-serialized private key. Its outcome is checked against the common token's certificate list.
 */
package com.pelritec.android.cardmanageracr32;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class ImportTest extends AppTestBase {

    /**
     * PKCS#12 file read relative to the working directory; put copies it into storage, and pfx
     * opens it with PASSWORD.
     */
    private static final File PFX = new File("stubs/files/anna.p12");
    private static final String PASSWORD = "secret1";

    private File storage;

    @Before
    public void setUp() {
        // Robolectric's external storage root: files placed here are what Search and Select list,
        // and the not-found toast quotes its absolute path.
        storage = Environment.getExternalStorageDirectory();
    }

    private void put(String path) throws Exception {
        File f = new File(storage, path);
        // Missing folders are created first; Files.copy throws if the target already exists, so
        // each path can be put only once per test.
        f.getParentFile().mkdirs();
        Files.copy(PFX.toPath(), f.toPath());
    }

    /** Menu Import, then the chosen way (a radio button of the dialog) and OK. */
    private void importBy(int way) {
        shadowOf(main).clickMenuItem(R.id.MIImportCert);
        // The menu click opens a new dialog each time, so the latest dialog is the one just shown.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) d.findViewById(way)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 30 seconds for any progress dialog to close, then settles, so an activity
        // the choice started becomes host.top().
        host.idleUntilDone(30000);
    }

    private void tap(ListView list, int row) {
        // The row's view is built from the adapter, and row serves as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        host.settle();
    }

    @Test
    public void importIsRefusedWithoutOrWithLockedPin() {
        card.common.pin = null;
        start();
        shadowOf(main).clickMenuItem(R.id.MIImportCert);
        // With no common PIN the menu refuses at once: a toast and no import dialog.
        assertEquals(main.getString(R.string.ToCantImportPinUninitialized), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        card.common.pin = "1234";
        card.common.pinTries = 0;
        // A PIN with zero tries left is seen only after Refresh reads the card again.
        shadowOf(main).clickMenuItem(R.id.MIRefresh);
        host.idleUntilDone(30000);
        shadowOf(main).clickMenuItem(R.id.MIImportCert);
        assertEquals(main.getString(R.string.ToCantImportPinLocked), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchListsTheFilesByFolder() throws Exception {
        start();
        importBy(R.id.DialogImportCertChooseSearch);
        // With empty storage the search finds nothing, the toast names the searched root, and main
        // stays on top.
        assertEquals(main.getString(R.string.ToNoCertFilesFound) + "\n" + storage.getAbsolutePath(), toast());
        assertSame(main, host.top());
        put("certs/anna.p12");
        put("a.p12.bak/a.p12");
        // A one-byte file that is not PKCS#12.
        Files.write(new File(storage, "notes.txt").toPath(), new byte[] {1});
        importBy(R.id.DialogImportCertChooseSearch);
        Activity chooser = host.top();
        assertTrue(chooser instanceof CMImportCertFileChooseActivity);
        ListView list = chooser.findViewById(R.id.LvCertFileList);
        List<String> rows = texts(list);
        assertEquals(main.getString(R.string.TChooseFileCert), rows.get(0));
        // The search's file filter is one of CMUtil's hidden strings: every file is a hit.
        assertEquals(7, rows.size());
        String root = storage.getAbsolutePath() + "/";
        // After the header, texts come in pairs: a folder path ending in a slash, then that
        // folder's file name, e.g. root + "certs/" then "anna.p12".
        for (String[] row : new String[][] {{root + "certs/", "anna.p12"}, {root + "a.p12.bak/", "a.p12"}, {root, "notes.txt"}}) {
            assertEquals(row[1], rows.get(rows.indexOf(row[0]) + 1));
        }
        // With the header at text 0 and two texts per file row, halving a name's index gives its
        // list row: a name at index 4 is in row 2.
        tap(list, rows.indexOf("notes.txt") / 2);
        // Tapping notes.txt opens no dialog; tapping anna.p12 below shows one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tap(list, rows.indexOf("anna.p12") / 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void selectBrowsesPfxFilesAndAsksThePassword() throws Exception {
        put("certs/anna.p12");
        put("top.pfx");
        Files.write(new File(storage, "notes.txt").toPath(), new byte[] {1});
        start();
        importBy(R.id.DialogImportCertChooseSelect);
        CMFileDialogActivity files = (CMFileDialogActivity) host.top();
        ListView list = files.findViewById(R.id.LVFileList);
        // The listing leaves out notes.txt.
        assertEquals("[certs, top.pfx]", texts(list).toString());
        String folderIcon = "android.resource://com.pelritec.android.cardmanageracr32/" + R.drawable.folder;
        // Each adapter item is a map whose "ico" entry is an android.resource URI of the folder or
        // file drawable.
        assertEquals(folderIcon, ((Map<?, ?>) list.getAdapter().getItem(0)).get("ico"));
        assertEquals("android.resource://com.pelritec.android.cardmanageracr32/" + R.drawable.file,
                ((Map<?, ?>) list.getAdapter().getItem(1)).get("ico"));
        tap(list, 0);
        // Inside a folder, the first row is "..", shown with the folder icon.
        assertEquals("[.., anna.p12]", texts(list).toString());
        assertEquals(folderIcon, ((Map<?, ?>) list.getAdapter().getItem(0)).get("ico"));
        // Row 1 is anna.p12, which opens the password dialog.
        tap(list, 1);
        Dialog password = ShadowDialog.getLatestDialog();
        assertTrue(password.isShowing());
        ((EditText) password.findViewById(R.id.DialogEnterPasswordEditText)).setText("wrong");
        // The OK handler is called directly with a null view; a wrong password gives a toast and
        // leaves the dialog open.
        files.DialogEnterPasswordOnBOkClick(null);
        assertEquals(files.getString(R.string.ToCertFilePasswordInvalid), toast());
        assertTrue(password.isShowing());
        ((EditText) password.findViewById(R.id.DialogEnterPasswordEditText)).setText(PASSWORD);
        files.DialogEnterPasswordOnBOkClick(null);
        host.settle();
        // parsePfxFile's certificate-type check is one of CMUtil's hidden strings: it refuses the file.
        assertEquals(files.getString(R.string.ToCertTypeInvalid), toast());
        // The refused file leaves the file dialog on top.
        assertSame(files, host.top());
    }

    private KeyStore pfx() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loads the same certificate and key the Select way would read from the file.
        store.load(new FileInputStream(PFX), PASSWORD.toCharArray());
        return store;
    }

    /** The import screen, opened as the file dialog opens it with a certificate and its key. */
    private CMImportCertActivity openImport(byte[] der, Key key) throws Exception {
        start();
        ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
        // The key travels as Java-serialized bytes, matching the "keySerialized" extra below.
        new ObjectOutputStream(keyBytes).writeObject(key);
        Intent intent = new Intent(main, CMImportCertActivity.class);
        intent.putExtra("mode", 1);
        intent.putExtra("certEncoded", der);
        intent.putExtra("keySerialized", keyBytes.toByteArray());
        // A request code of 0 or more makes the host pass this screen's result back to main when
        // it finishes.
        main.startActivityForResult(intent, 1);
        host.settle();
        return (CMImportCertActivity) host.top();
    }

    @Test
    public void importScreenPutsTheCertificateOnTheCard() throws Exception {
        KeyStore store = pfx();
        // The first alias names the fixture's certificate and its key.
        String alias = store.aliases().nextElement();
        byte[] der = store.getCertificate(alias).getEncoded();
        CMImportCertActivity screen = openImport(der, store.getKey(alias, PASSWORD.toCharArray()));
        List<String> shown = texts(screen.getWindow().getDecorView());
        // The subject and issuer names appear among the screen's texts.
        assertTrue(shown.toString(), shown.containsAll(List.of("Anna Kowalska", "Sample Qualified CA", " - ")));
        EditText pin = screen.findViewById(R.id.EPin);
        // An empty PIN is refused before the card is used.
        screen.OnBImportCertOkClick(null);
        assertEquals(main.getString(R.string.ToPinNotEntered), toast());
        pin.setText("9999");
        screen.OnBImportCertOkClick(null);
        host.idleUntilDone(30000);
        assertEquals(main.getString(R.string.ToPinFailText), toast());
        // A wrong PIN leaves only the one certificate the card started with.
        assertEquals(1, card.common.certificates.size());
        pin.setText("1234");
        screen.OnBImportCertOkClick(null);
        host.idleUntilDone(30000);
        assertEquals(main.getString(R.string.ToImportCertificateOk), toast());
        assertSame(main, host.top());
        // The certificate is stored after the existing one, at index 1, as the same DER bytes, and
        // main's list shows its subject.
        assertArrayEquals(der, card.common.certificates.get(1));
        assertTrue(texts(main.findViewById(R.id.LVCertList)).contains("Anna Kowalska"));
    }

    @Test
    public void importScreenRefusesAKeyThatIsNotRsa() throws Exception {
        KeyStore store = pfx();
        byte[] der = store.getCertificate(store.aliases().nextElement()).getEncoded();
        // An EC private key: the exception text becomes the toast, the screen stays on top and the
        // card keeps one certificate.
        CMImportCertActivity screen = openImport(der, KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate());
        ((EditText) screen.findViewById(R.id.EPin)).setText("1234");
        screen.OnBImportCertOkClick(null);
        host.idleUntilDone(30000);
        assertEquals("java.security.InvalidKeyException: EC", toast());
        assertSame(screen, host.top());
        assertEquals(1, card.common.certificates.size());
    }
}
