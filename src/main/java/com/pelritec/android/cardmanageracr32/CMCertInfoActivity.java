/*
 * Shows an X.509 certificate handed over as DER bytes. onCreate takes the bytes and title from the
 * intent extras, or from the saved state after recreation, and setCertInfoAdapter parses them into
 * a read-only list of name and value rows. The options menu builds a certification path from CA
 * certificates kept as raw resources and opens it in CMCertPathActivity. It also exports the bytes
 * through a file dialog or a send chooser. When the certificate is in one of CMMainActivity's card
 * lists, it can start CMImportCertActivity in mode 2 to remove it. onActivityResult matches
 * request codes 1, 2 and 3 to those flows.
 */
package com.pelritec.android.cardmanageracr32;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Shows the fields and extensions of one certificate ("certificate" extra, DER) and offers its
 * certification path, export and removal from the card.
 */
public class CMCertInfoActivity extends Activity
{
	/**
	 * Parallel to extKeyUsageNames: the name at index i labels the OID at index i, so both arrays
	 * must keep the same length and order; an OID not listed here is shown as its dotted text.
	 */
	private static final String[] extKeyUsageOids = {"1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.3",
		"1.3.6.1.5.5.7.3.4", "1.3.6.1.5.5.7.3.8", "1.3.6.1.5.5.7.3.9", "1.3.6.1.4.1.311.20.2.2"};
	private static final int[] extKeyUsageNames = {R.string.TCertExtKeyUsage_serverAuth, R.string.TCertExtKeyUsage_clientAuth,
		R.string.TCertExtKeyUsage_codeSigning, R.string.TCertExtKeyUsage_emailProtection, R.string.TCertExtKeyUsage_timeStamping,
		R.string.TCertExtKeyUsage_OCSPSigning, R.string.TCertExtKeyUsage_MicrosoftSmartCardLogon};
	/**
	 * Indexed by KeyUsage bit position as getKeyUsage reports it, digitalSignature at 0 through
	 * decipherOnly at 8; any further bits are not shown.
	 */
	private static final int[] keyUsageNames = {R.string.TCertKeyUsage_digitalSignature, R.string.TCertKeyUsage_nonRepudiation,
		R.string.TCertKeyUsage_keyEncipherment, R.string.TCertKeyUsage_dataEncipherment, R.string.TCertKeyUsage_keyAgreement,
		R.string.TCertKeyUsage_keyCertSign, R.string.TCertKeyUsage_cRLSign, R.string.TCertKeyUsage_encipherOnly,
		R.string.TCertKeyUsage_decipherOnly};

	/**
	 * The DER bytes shown; the same array is compared byte for byte with the card lists, hashed
	 * for the fingerprints and written out on export.
	 */
	private byte[] certificate;
	private String title;
	private AlertDialog alertDialog;

	/**
	 * One list row (cardinfoitem): the field's name and its value.
	 */
	public class CertInfoRecord
	{
		public String header;
		public String text;

		public CertInfoRecord(String header, String text)
		{
			this.header = header;
			this.text = text;
		}
	}

	/**
	 * Backs the certificate list with the rows built in setCertInfoAdapter, one cardinfoitem view
	 * per row.
	 */
	public class CertInfoAdapter extends ArrayAdapter<CertInfoRecord>
	{
		private ArrayList<CertInfoRecord> rows;

		public CertInfoAdapter(Context context, int textViewResourceId, ArrayList<CertInfoRecord> rows)
		{
			super(context, textViewResourceId, rows);
			this.rows = rows;
		}

		/**
		 * False for every position, so no row reacts to taps.
		 */
		@Override
		public boolean isEnabled(int position) { return false; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled view is reused and only its two texts are replaced; a new one is inflated
			// only when none is passed in.
			View v = convertView;
			CertInfoRecord r = rows.get(position);
			if(v == null)
			{
				LayoutInflater vi = (LayoutInflater)CMCertInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.cardinfoitem, null);
			}
			((TextView)v.findViewById(R.id.TCardInfoItemText)).setText(r.header);
			((TextView)v.findViewById(R.id.TCardInfoItem)).setText(r.text);
			return v;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certinfo);

		// After recreation the saved Bundle takes precedence over the intent, so
		// onSaveInstanceState must store both keys under the same names read here.
		Bundle params = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
		certificate = params.getByteArray("certificate");
		title = params.getString("title");
		setTitle(title != null ? title : getString(R.string.certinfo_name));

		setCertInfoAdapter();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putByteArray("certificate", certificate);
		savedInstanceState.putString("title", title);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Parses one DER certificate; both setCertInfoAdapter and buildCertificationPath depend on it
	 * and let its exceptions decide their fallbacks.
	 */
	static X509Certificate parseCertificate(byte[] der) throws Exception
	{
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		InputStream in = new ByteArrayInputStream(der);
		return (X509Certificate) certFactory.generateCertificate(in);
	}

	/**
	 * Builds the rows in a fixed order. If any step throws, the rows already added stay and an
	 * "exception" row is appended after them.
	 */
	void setCertInfoAdapter()
	{
		ArrayList<CertInfoRecord> rows = new ArrayList<CertInfoRecord>();
		try
		{
			X509Certificate x509 = parseCertificate(certificate);
			rows.add(new CertInfoRecord(getString(R.string.TCertVersion), String.valueOf(x509.getVersion())));
			rows.add(new CertInfoRecord(getString(R.string.TCertSerialNr), CMUtil.bin2txt(x509.getSerialNumber().toByteArray(), ' ')));
			rows.add(new CertInfoRecord(getString(R.string.TCertSignatureAlgorithm), x509.getSigAlgName()));
			rows.add(new CertInfoRecord(getString(R.string.TCertSubject), CMUtil.formatDNString(this, x509.getSubjectX500Principal().toString())));
			rows.add(new CertInfoRecord(getString(R.string.TCertIssuer), CMUtil.formatDNString(this, x509.getIssuerX500Principal().toString())));
			String validity = getString(R.string.TCertNotBefore) + " " + CMUtil.date2txt(x509.getNotBefore()) + "\n"
				+ getString(R.string.TCertNotAfter) + " " + CMUtil.date2txt(x509.getNotAfter());
			// Checks against the current time; an expired or not yet valid certificate only gets
			// an extra line in the validity text and is still shown.
			try { x509.checkValidity(); }
			catch (CertificateExpiredException e) { validity += "\n" + getString(R.string.TCertExpired); }
			catch (CertificateNotYetValidException e) { validity += "\n" + getString(R.string.TCertNotValidYet); }
			rows.add(new CertInfoRecord(getString(R.string.TCertValidity), validity));
			rows.add(new CertInfoRecord(getString(R.string.TCertPublicKey), CMUtil.getPublicKeyInfo(x509.getPublicKey())));

			boolean[] keyUsage = x509.getKeyUsage();
			if(keyUsage != null)
			{
				String s = "";
				// Bounded by both lengths, so a KeyUsage array longer than keyUsageNames cannot
				// index past the names.
				for(int i = 0; i < keyUsage.length && i < keyUsageNames.length; i++)
					if(keyUsage[i]) s += (s.length() > 0 ? "\n" : "") + getString(keyUsageNames[i]);
				rows.add(new CertInfoRecord(getString(R.string.TCertKeyUsage), s));
			}
			List<String> extKeyUsage = x509.getExtendedKeyUsage();
			if(extKeyUsage != null)
			{
				String s = "";
				for(String oid : extKeyUsage)
				{
					// indexOf gives -1 for an OID not in the table, and that case falls back to
					// the OID string itself.
					int i = Arrays.asList(extKeyUsageOids).indexOf(oid);
					s += (s.length() > 0 ? "\n" : "") + (i >= 0 ? getString(extKeyUsageNames[i]) : oid);
				}
				rows.add(new CertInfoRecord(getString(R.string.TCertExtKeyUsage), s));
			}
			if(x509.getIssuerUniqueID() != null)
				rows.add(new CertInfoRecord(getString(R.string.TCertIssuerUniqueID), CMUtil.bin2txt(CMUtil.bitString2bin(x509.getIssuerUniqueID()), ' ')));
			if(x509.getSubjectUniqueID() != null)
				rows.add(new CertInfoRecord(getString(R.string.TCertSubjectUniqueID), CMUtil.bin2txt(CMUtil.bitString2bin(x509.getSubjectUniqueID()), ' ')));
			addExtension(rows, x509, "2.5.29.35", R.string.TCertAuthorityKeyIdentifier);
			// getExtensionValue returns the extension wrapped in an outer OCTET STRING around the
			// inner OCTET STRING of the key id. Skipping 4 bytes drops both tag and length pairs
			// when lengths fit in one byte. For example, a 20-byte id arrives as 24 bytes, and
			// copying 4..24 keeps the 20.
			byte[] ski = x509.getExtensionValue("2.5.29.14");
			if(ski != null && ski.length > 4)
				rows.add(new CertInfoRecord(getString(R.string.TCertSubjectKeyIdentifier), CMUtil.bin2txt(Arrays.copyOfRange(ski, 4, ski.length), ' ')));
			// getBasicConstraints returns -1 for an end entity and Integer.MAX_VALUE for a CA with
			// no path length limit; both show as "none".
			if(x509.getExtensionValue("2.5.29.19") != null)
			{
				int pathLen = x509.getBasicConstraints();
				String s = getString(R.string.TCertBasicConstraints_type) + " "
					+ getString(pathLen == -1 ? R.string.TCertBasicConstraints_type_endEntity : R.string.TCertBasicConstraints_type_CA) + "\n"
					+ getString(R.string.TCertBasicConstraints_pathLenConstraint) + " "
					+ (pathLen == -1 || pathLen == Integer.MAX_VALUE ? getString(R.string.TCertBasicConstraints_pathLenConstraint_none) : String.valueOf(pathLen));
				rows.add(new CertInfoRecord(getString(R.string.TCertBasicConstraints), s));
			}
			addExtension(rows, x509, "1.3.6.1.5.5.7.1.3", R.string.TCertQCStatements);
			addAltNames(rows, x509.getIssuerAlternativeNames(), R.string.TCertIssuerAlternativeName);
			addAltNames(rows, x509.getSubjectAlternativeNames(), R.string.TCertSubjectAlternativeName);
			addExtension(rows, x509, "2.5.29.31", R.string.TCertCRLDistibutionPoints);
			addExtension(rows, x509, "2.16.840.1.113730.1.1", R.string.TNetscapeCertType);
			addExtension(rows, x509, "1.3.6.1.5.5.7.1.1", R.string.TAuthorityInformationAccess);
			addExtension(rows, x509, "2.5.29.32", R.string.TCertificatePolicies);
			// Both fingerprints are taken over the DER bytes exactly as received.
			rows.add(new CertInfoRecord(getString(R.string.TCertSHA1Fingerprint), CMUtil.bin2txt(MessageDigest.getInstance("SHA-1").digest(certificate), ' ')));
			rows.add(new CertInfoRecord(getString(R.string.TCertSHA256Fingerprint), CMUtil.bin2txt(MessageDigest.getInstance("SHA-256").digest(certificate), ' ')));
		}
		catch(Exception e)
		{
			rows.add(new CertInfoRecord(getString(R.string.certinfo_name), "exception"));
		}
		((ListView)findViewById(R.id.LVCertInfo)).setAdapter(new CertInfoAdapter(this, android.R.layout.simple_list_item_1, rows));
	}

	/** Adds the row of an extension through its CMUtil parser; an absent extension adds none. */
	private void addExtension(ArrayList<CertInfoRecord> rows, X509Certificate x509, String oid, int header)
	{
		// An absent extension adds no row. The header resource id picks the CMUtil parser, and a
		// null result or an id with no case falls back to a hex dump of the raw value.
		byte[] value = x509.getExtensionValue(oid);
		if(value == null) return;
		String text = null;
		switch(header)
		{
			case R.string.TCertAuthorityKeyIdentifier: text = CMUtil.parseAuthorityKeyIdentifier(this, value); break;
			case R.string.TCertQCStatements: text = CMUtil.parseQcStatements(this, value); break;
			case R.string.TCertCRLDistibutionPoints: text = CMUtil.parseCRLDistributionPoints(value); break;
			case R.string.TNetscapeCertType: text = CMUtil.parseNetscapeCertType(this, value); break;
			case R.string.TAuthorityInformationAccess: text = CMUtil.parseAuthorityInformationAccess(this, value); break;
			case R.string.TCertificatePolicies: text = CMUtil.parseCertificatePolicies(this, value); break;
		}
		rows.add(new CertInfoRecord(getString(header), text != null ? text : CMUtil.bin2txt(value, ' ')));
	}

	private void addAltNames(ArrayList<CertInfoRecord> rows, Collection<List<?>> names, int header)
	{
		if(names == null) return;
		String s = "";
		for(List<?> name : names)
		{
			// Each alternative name is a list of a type number and a value; the value is either a
			// String or DER bytes. Bytes go to parseAltNameOtherName first, and only a null result
			// from it reaches the hex dump with the cast.
			Object value = name.get(1);
			String text = value instanceof byte[] ? CMUtil.parseAltNameOtherName((byte[])value) : String.valueOf(value);
			if(text == null) text = CMUtil.bin2txt((byte[])value, ' ');
			s += (s.length() > 0 ? "\n" : "") + text;
		}
		rows.add(new CertInfoRecord(getString(header), s));
	}

	/** The CA certificates in res/raw, each as DER. */
	byte[][] loadCACertificates()
	{
		// Every public field of R.raw is read as a resource id, and each gets one slot; a resource
		// that fails to read leaves an empty array there, which later fails to parse and is
		// skipped.
		Field[] fields = R.raw.class.getFields();
		byte[][] cas = new byte[fields.length][];
		for(int i = 0; i < fields.length; i++)
		{
			try
			{
				InputStream in = getResources().openRawResource(fields[i].getInt(null));
				cas[i] = new byte[in.available()];
				in.read(cas[i]);
				in.close();
			}
			catch(Exception e) { cas[i] = new byte[0]; }
		}
		return cas;
	}

	/**
	 * Builds the path from this certificate up to a self-signed root, each step an issuer whose
	 * subject and key match; null when no CA in res/raw issued a link.
	 */
	byte[][] buildCertificationPath()
	{
		byte[][] cas = loadCACertificates();
		ArrayList<byte[]> path = new ArrayList<byte[]>();
		byte[] current = certificate;
		try
		{
			// The bound allows at most one more certificate than there are CAs, so a loop of CAs
			// issuing each other ends in null instead of running forever.
			while(path.size() <= cas.length)
			{
				// Inserting at the front orders the result root first. For example, a leaf signed
				// by an intermediate signed by a root yields [root, intermediate, leaf] on the
				// third pass.
				path.add(0, current);
				X509Certificate x509 = parseCertificate(current);
				// A self-issued certificate ends the path only if its own key verifies its
				// signature. Otherwise the search goes on for another CA with that subject.
				if(x509.getSubjectX500Principal().equals(x509.getIssuerX500Principal()))
				{
					try { x509.verify(x509.getPublicKey()); return path.toArray(new byte[0][]); }
					catch(Exception e) { }
				}
				byte[] issuer = null;
				for(byte[] ca : cas)
				{
					try
					{
						X509Certificate caX509 = parseCertificate(ca);
						// Skips CAs whose subject differs from the issuer name. It also skips the
						// exact bytes of the current certificate, so a self-issued one is never
						// taken as its own issuer.
						if(!caX509.getSubjectX500Principal().equals(x509.getIssuerX500Principal()) || Arrays.equals(ca, current)) continue;
						x509.verify(caX509.getPublicKey());
						issuer = ca;
						break;
					}
					catch(Exception e) { }
				}
				// No CA names and verifies this link, so no path can be shown; a parse failure of
				// the current certificate ends in null too.
				if(issuer == null) return null;
				current = issuer;
			}
		}
		catch(Exception e) { }
		return null;
	}

	/** Style of the token that holds this certificate: 2 qualified, 1 common beside a qualified one, else 0; -1 when not on the card. */
	int cardStyle()
	{
		// The qualified list is checked first, so a certificate found in both lists reports 2.
		if(CMMainActivity.qcertList != null)
			for(byte[] c : CMMainActivity.qcertList) if(Arrays.equals(c, certificate)) return 2;
		if(CMMainActivity.certList != null)
			for(byte[] c : CMMainActivity.certList) if(Arrays.equals(c, certificate)) return CMMainActivity.qtInfo != null ? 1 : 0;
		return -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menucertinfo, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Removal is offered only for a certificate found on a card list.
		menu.findItem(R.id.MIRemoveCertificate).setVisible(cardStyle() >= 0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.MICertificationPath:
			{
				byte[][] path = buildCertificationPath();
				if(path == null)
				{
					CMUtil.ToastWarning(this, getString(R.string.ToCertificationPathUnavaible));
					return true;
				}
				Intent intent = new Intent(getApplicationContext(), CMCertPathActivity.class);
				// Each certificate goes in its own extra, keyed certPath_ plus its index, starting
				// at 0 for the root.
				for(int i = 0; i < path.length; i++) intent.putExtra("certPath_" + String.format("%d", i), path[i]);
				startActivity(intent);
				return true;
			}
			case R.id.MIExportCertificate:
			{
				alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage(getText(R.string.TCertExportChooseText));
				View ecView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.certinfoexportchoose, null);
				alertDialog.setView(ecView, 8, 0, 8, 4);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.BOk), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Reads which radio button in the inflated chooser view is checked; with
						// neither checked, OK does nothing.
						if(((RadioButton)((AlertDialog)dialog).findViewById(R.id.DialogExportCertChooseSave)).isChecked()) exportSave();
						else if(((RadioButton)((AlertDialog)dialog).findViewById(R.id.DialogExportCertChooseSend)).isChecked()) exportSend();
					}
				});
				alertDialog.show();
				return true;
			}
			case R.id.MIRemoveCertificate:
			{
				int style = cardStyle();
				// Style 2 takes the qualified token's info; styles 0 and 1 both use tInfo.
				CMPKCS11.TokenInfo ti = style == 2 ? CMMainActivity.qtInfo : CMMainActivity.tInfo;
				// A locked user PIN stops the flow here, before the removal activity is started.
				if((ti.flags & CMPKCS11.Const.CKF_USER_PIN_LOCKED) != 0)
				{
					CMUtil.ToastWarning(this, getString(R.string.ToCantRemovePinLocked));
					return true;
				}
				Intent intent = new Intent(getApplicationContext(), CMImportCertActivity.class);
				intent.putExtra("mode", 2);
				intent.putExtra("style", style);
				intent.putExtra("certEncoded", certificate);
				// Request code 3 is handled in onActivityResult, which closes this screen when the
				// removal flow returns RESULT_OK.
				startActivityForResult(intent, 3);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	void exportSave()
	{
		Intent intent = new Intent(getApplicationContext(), CMFileDialogActivity.class);
		// Mode 1 hands the DER bytes to the file dialog as the body to save, proposing a .cer name
		// from CMUtil; request code 1 reports the outcome.
		intent.putExtra("mode", 1);
		intent.putExtra("fileBody", certificate);
		intent.putExtra("defaultFileName", CMUtil.getCertificateFileName(this, certificate));
		intent.putExtra("defaultExtensions", new String[] {".cer"});
		intent.putExtra("showFileExtensions", new String[] {".cer"});
		startActivityForResult(intent, 1);
	}

	void exportSend()
	{
		try
		{
			// The file is written to the external cache directory first, because the send intent
			// passes it as a file URI and not as bytes.
			File f = new File(getExternalCacheDir(), CMUtil.getCertificateFileName(this, certificate));
			FileOutputStream fs = new FileOutputStream(f);
			fs.write(certificate);
			fs.close();
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("application/pkix-cert");
			send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.TCertEmailSubject));
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			startActivityForResult(Intent.createChooser(send, getString(R.string.TCertSendCertificateBy)), 2);
		}
		catch(Exception e)
		{
			// Any failure, from writing the file to starting the chooser, ends here with a single
			// write-error warning.
			CMUtil.ToastWarning(this, getString(R.string.TCertFileWriteError));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			// Only a save that returned RESULT_OK is announced; the send toast for code 2 appears
			// whatever the chooser returned.
			case 1: if(resultCode == RESULT_OK) CMUtil.ToastInfo(this, getString(R.string.ToCertificateExported)); break;
			case 2: CMUtil.ToastInfo(this, getString(R.string.ToCertificateWasSend)); break;
			case 3:
				if(resultCode == RESULT_OK)
				{
					// Passes RESULT_OK back to the activity that started this one and closes, so a
					// certificate that was just removed is not left on screen.
					setResult(RESULT_OK, new Intent());
					finish();
				}
				break;
		}
	}
}
