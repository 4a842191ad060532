/*
 * Works through the certificate screens of the sample card: detail fields, certification path,
 * export by file or share, and removal with a PIN. Each test starts the app through AppTestBase,
 * taps a row of the main list to open a certificate, and then follows the screens that AppHost
 * puts on top. The tests change the simulated card's state (PIN tries, stored certificates, token
 * flags) and check both the card and the screen texts. Results that show no screen change are read
 * from the last toast.
 */
package com.pelritec.android.cardmanageracr32;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class CertificateTest extends AppTestBase {

    /** Main list rows of the sample card: the valid and the expired qualified certificate, the common one. */
    private static final int QUALIFIED = 3, COMMON = 6;

    /**
     * Opening a certificate starts the app anew, so each test calls it only once.
     */
    private CMCertInfoActivity open(int row) {
        start();
        tap(row);
        return (CMCertInfoActivity) host.top();
    }

    private List<String> texts(int listId) {
        return texts(host.top().findViewById(listId));
    }

    /**
     * Opens the export dialog from the menu, picks the given radio button, confirms, and lets any
     * started screen come to the top.
     */
    private void export(int radio) {
        shadowOf(host.top()).clickMenuItem(R.id.MIExportCertificate);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) d.findViewById(radio)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /**
     * Enters the PIN on the import screen and confirms. The card work runs in the background,
     * hence the wait of up to 30 seconds.
     */
    private void remove(String pin) {
        CMImportCertActivity screen = (CMImportCertActivity) host.top();
        ((EditText) screen.findViewById(R.id.EPin)).setText(pin);
        screen.OnBImportCertOkClick(null);
        host.idleUntilDone(30000);
    }

    @Test
    public void detailsShowTheFieldsAndExtensions() {
        CMCertInfoActivity info = open(QUALIFIED);
        assertEquals(info.getString(R.string.certinfo_name), info.getTitle().toString());
        List<String> t = texts(R.id.LVCertInfo);
        // A field's value is the text that follows its header in the collected texts, hence
        // indexOf plus 1.
        assertEquals("3", t.get(t.indexOf(info.getString(R.string.TCertVersion)) + 1));
        assertEquals("SHA256withRSA", t.get(t.indexOf(info.getString(R.string.TCertSignatureAlgorithm)) + 1));
        assertEquals("CN = Jan Nowak\nO = Card Manager Sample\nC = PL", t.get(t.indexOf(info.getString(R.string.TCertSubject)) + 1));
        assertEquals("RSA 1024", t.get(t.indexOf(info.getString(R.string.TCertPublicKey)) + 1));
        assertEquals(info.getString(R.string.TCertKeyUsage_nonRepudiation), t.get(t.indexOf(info.getString(R.string.TCertKeyUsage)) + 1));
        assertEquals("jan.nowak@example.com", t.get(t.indexOf(info.getString(R.string.TCertSubjectAlternativeName)) + 1));
        for (int header : new int[] {R.string.TCertSerialNr, R.string.TCertIssuer, R.string.TCertValidity,
                R.string.TCertAuthorityKeyIdentifier, R.string.TCertSubjectKeyIdentifier, R.string.TCertBasicConstraints,
                R.string.TCertSHA1Fingerprint, R.string.TCertSHA256Fingerprint})
            assertTrue(info.getString(header), t.contains(info.getString(header)));
        // The qualified certificate has neither extended key usage nor policies, so neither header
        // is shown.
        assertFalse(t.contains(info.getString(R.string.TCertExtKeyUsage)));
        assertFalse(t.contains(info.getString(R.string.TCertificatePolicies)));
        host.back();
        tap(COMMON);
        t = texts(R.id.LVCertInfo);
        // Several extended key usages are joined by newlines in a single value.
        assertEquals(main.getString(R.string.TCertExtKeyUsage_clientAuth) + "\n" + main.getString(R.string.TCertExtKeyUsage_emailProtection),
                t.get(t.indexOf(main.getString(R.string.TCertExtKeyUsage)) + 1));
    }

    @Test
    public void certificationPathFromRootToCertificate() throws Exception {
        CMCertInfoActivity info = open(QUALIFIED);
        shadowOf(info).clickMenuItem(R.id.MICertificationPath);
        host.settle();
        assertTrue(host.top() instanceof CMCertPathActivity);
        // The path runs from the root to the certificate itself.
        assertEquals("[Sample Root CA, Sample Qualified CA, Jan Nowak]", texts(R.id.LVCertPath).toString());
        tap(0);
        assertEquals(info.getString(R.string.TRootCACertificate), host.top().getTitle().toString());
        assertTrue(texts(R.id.LVCertInfo).contains("CN = Sample Root CA\nO = Card Manager Sample\nC = PL"));
        host.back();
        // Three steps back leave the root, path and detail screens and return to the main list.
        host.back();
        host.back();
        // A certificate with its key is added to the card's common store. After the refresh it
        // shows up as the row after COMMON.
        card.common.certificates.add(Files.readAllBytes(new File("stubs/files/foreign.der").toPath()));
        card.common.keys.add(Files.readAllBytes(new File("stubs/files/foreign.key").toPath()));
        shadowOf(main).clickMenuItem(R.id.MIRefresh);
        host.idleUntilDone(30000);
        tap(COMMON + 1);
        shadowOf(host.top()).clickMenuItem(R.id.MICertificationPath);
        host.settle();
        // When no path can be built, the detail screen stays on top and a toast says so.
        assertTrue(host.top() instanceof CMCertInfoActivity);
        assertEquals(main.getString(R.string.ToCertificationPathUnavaible), toast());
    }

    @Test
    public void pathRowsShowTheirOwnMarkersWhenRecycled() {
        // The row after QUALIFIED is the expired certificate, whose leaf row shows the expired
        // marker.
        shadowOf(open(QUALIFIED + 1)).clickMenuItem(R.id.MICertificationPath);
        host.settle();
        ListView path = host.top().findViewById(R.id.LVCertPath);
        View leaf = path.getAdapter().getView(2, null, path);
        assertEquals(View.VISIBLE, leaf.findViewById(R.id.TCertPathCertExpired).getVisibility());
        // Each getView call reuses the previous row's view, so the markers must be reset for each
        // position.
        View root = path.getAdapter().getView(0, leaf, path);
        assertEquals(View.GONE, root.findViewById(R.id.TCertPathCertExpired).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ICertPathExpand).getVisibility());
        View ca = path.getAdapter().getView(1, root, path);
        assertEquals(View.VISIBLE, ca.findViewById(R.id.ICertPathSubItem).getVisibility());
    }

    @Test
    public void policiesWithoutQualifiers() {
        byte[] two = {0x04, 0x16, 0x30, 0x14, 0x30, 0x08, 0x06, 0x06, 0x2A, 0x03, 0x04, 0x05, 0x06, 0x07,
                0x30, 0x08, 0x06, 0x06, 0x2A, 0x03, 0x04, 0x05, 0x06, 0x08};
        String id = start().getString(R.string.TCertificatePoliciesPolicyIdentifier) + " ";
        // Each policy has its own line, made of the label, a space and the dotted identifier, with
        // no qualifier text after it.
        assertEquals(id + "1.2.3.4.5.6.7\n" + id + "1.2.3.4.5.6.8", CMUtil.parseCertificatePolicies(main, two));
    }

    @Test
    public void exportSavesTheDerToAFolder() throws Exception {
        CMCertInfoActivity info = open(QUALIFIED);
        export(R.id.DialogExportCertChooseSave);
        CMFileDialogActivity dialog = (CMFileDialogActivity) host.top();
        assertEquals(info.getString(R.string.TFileSaveCertificateDialogName), dialog.getTitle().toString());
        EditText name = dialog.findViewById(R.id.ENewFileName);
        // The suggested file name comes from CMUtil for the certificate shown.
        assertEquals(CMUtil.getCertificateFileName(info, card.qualified.certificates.get(0)), name.getText().toString());
        name.setText("");
        dialog.FileDialogBOk(null);
        // An empty name is refused with a toast, and the dialog stays open.
        assertEquals(info.getString(R.string.ToFileNameNotEntered), toast());
        name.setText("jan");
        dialog.FileDialogBOk(null);
        host.settle();
        assertSame(info, host.top());
        assertEquals(info.getString(R.string.ToCertificateExported), toast());
        // The given name "jan" is saved as jan.cer in external storage, holding the certificate's
        // exact DER bytes.
        File saved = new File(Environment.getExternalStorageDirectory(), "jan.cer");
        assertArrayEquals(card.qualified.certificates.get(0), Files.readAllBytes(saved.toPath()));
        export(R.id.DialogExportCertChooseSave);
        dialog = (CMFileDialogActivity) host.top();
        ((EditText) dialog.findViewById(R.id.ENewFileName)).setText("jan.cer");
        dialog.FileDialogBOk(null);
        // Saving again under an existing file name is refused, and the file dialog stays on top.
        assertEquals(info.getString(R.string.ToFileAlreadyExists), toast());
        assertSame(dialog, host.top());
    }

    @Test
    public void exportSendsTheFileThroughAChooser() throws Exception {
        CMCertInfoActivity info = open(QUALIFIED);
        export(R.id.DialogExportCertChooseSend);
        Intent chooser = host.external.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream points to a file with the same DER bytes as the certificate on the
        // card.
        assertArrayEquals(card.qualified.certificates.get(0), Files.readAllBytes(new File(stream.getPath()).toPath()));
        // The success toast only appears once the chooser returns RESULT_OK.
        shadowOf(info).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(info.getString(R.string.ToCertificateWasSend), toast());
    }

    @Test
    public void removeWithRightWrongAndLockedPin() {
        CMCertInfoActivity info = open(QUALIFIED);
        // The common token's flags are saved, to show that a failed qualified PIN does not touch
        // them.
        int commonFlags = CMMainActivity.tInfo.flags;
        shadowOf(info).clickMenuItem(R.id.MIRemoveCertificate);
        host.settle();
        assertTrue(host.top() instanceof CMImportCertActivity);
        remove("000000");
        assertEquals(main.getString(R.string.ToPinFailText), toast());
        // One wrong PIN leaves two tries and sets bit 0x10000 in the qualified token's flags.
        assertEquals(2, card.qualified.pinTries);
        assertEquals(0x10000, CMMainActivity.qtInfo.flags & 0x10000);
        assertEquals(commonFlags, CMMainActivity.tInfo.flags);
        remove("123456");
        assertSame(main, host.top());
        assertEquals(main.getString(R.string.ToRemoveCertificateOk), toast());
        // The correct PIN removes one of the two qualified certificates, and the main screen comes
        // back on top.
        assertEquals(1, card.qualified.certificates.size());
        List<String> rows = texts(R.id.LVCertList);
        // After removal the holder's name appears in exactly one row of the main list.
        assertEquals(1, rows.stream().filter("Jan Nowak"::equals).count());
        // Setting bit 0x40000 in the common token's flags makes the next removal stop at once with
        // the PIN-locked toast.
        CMMainActivity.tInfo.flags |= 0x40000;
        tap(COMMON - 1);
        shadowOf(host.top()).clickMenuItem(R.id.MIRemoveCertificate);
        host.settle();
        // No PIN screen opens. The detail screen stays on top.
        assertTrue(host.top() instanceof CMCertInfoActivity);
        assertEquals(main.getString(R.string.ToCantRemovePinLocked), toast());
    }
}
