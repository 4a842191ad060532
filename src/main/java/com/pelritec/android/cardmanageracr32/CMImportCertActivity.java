/*
 * Shows a certificate passed in the starting intent (subject and issuer common names, validity
 * period) and asks for a PIN, then either writes that certificate with its RSA private key to the
 * card or deletes the certificate from the card. onCreate takes mode, style, the certificate bytes
 * and the serialized key from the intent or from saved state. The OK handler parses them and
 * starts a worker Runnable on a new thread. The worker opens the reader, runs the CMPKCS11 call,
 * closes the reader and posts the result code and token flags to one shared Handler on the UI
 * thread. That Handler dismisses the progress dialog, updates the static token flags and
 * certificate lists in CMMainActivity, and finishes the activity on success or on a locked PIN.
 */
package com.pelritec.android.cardmanageracr32;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;

/**
 * Activity allowing user to import own certificate to card or to remove a certificate from it.
 * 
 */
public class CMImportCertActivity extends Activity {

	/**
	 * Shown while a worker thread runs and dismissed by the handler when the result message
	 * arrives.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * 1 imports and 2 removes; any other value leaves the title unset and makes the OK button do
	 * nothing after the PIN check.
	 */
	private int mode;
	/**
	 * 0 and 1 read PIN flags from tInfo, while 2 reads qtInfo, uses the qualified certificate list
	 * and sets the secure flag for removal.
	 */
	private int style = 0;
	/**
	 * Certificate bytes parsed with the X.509 CertificateFactory; also compared byte by byte when
	 * removing and appended to certList after an import.
	 */
	private byte[] certEncoded;
	/**
	 * Java-serialized Key object, read back with ObjectInputStream and used only in mode 1.
	 */
	private byte[] keySerialized;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.importcert);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// A fresh start reads the intent extras; on recreation the saved Bundle supplies the same
		// four values under the same keys.
		if (savedInstanceState == null) {
			Bundle actParams = getIntent().getExtras();
	        mode = actParams.getInt("mode");
	        style = actParams.getInt("style");
	        // Example: style 0 from the intent while CMMainActivity.qtInfo is non-null becomes 1,
	        // so removal uses the nqremoveCert_name title and the TnqPin label.
	        if (style == 0 && CMMainActivity.qtInfo != null)
	        	style = 1;
	        certEncoded = actParams.getByteArray("certEncoded");
	        keySerialized = actParams.getByteArray("keySerialized");
		}
		else
			restoreInstanceState(savedInstanceState);
        
        switch (mode) {
        case 1:			///importCert
        	setTitle(R.string.importCert_name);
            ((TextView) findViewById(R.id.TImportCertWarningText)).setVisibility(View.GONE);
        	break;
        case 2:			///removeCert
        	switch (style) {
        	case 0:
            	setTitle(R.string.removeCert_name);
        		break;
        	case 1:
                setTitle(R.string.nqremoveCert_name);
        		break;
        	case 2:
                setTitle(R.string.qremoveCert_name);
        		break;
        	}
            ((TextView) findViewById(R.id.TImportCertWarningText)).
            	setText(getString(R.string.TCertRemoveWarning));
            ((TextView) findViewById(R.id.TImportCertWarningText)).setVisibility(View.VISIBLE);
			// In removal mode the soft keyboard is not opened automatically when the window gets
			// focus.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    		break;
        }

        switch (style) {
        case 0:
            ((TextView) findViewById(R.id.TPinText)).setText(getString(R.string.TPin));
            // Bit test on flags left by the last card call: when CKF_USER_PIN_FINAL_TRY is set,
            // the last-try notice is shown.
            if ((CMMainActivity.tInfo.flags & CMPKCS11.Const.CKF_USER_PIN_FINAL_TRY) == CMPKCS11.Const.CKF_USER_PIN_FINAL_TRY)
                ((TextView) findViewById(R.id.TImportCertPinLastTry)).setVisibility(View.VISIBLE);
        	break;
        case 1:
            ((TextView) findViewById(R.id.TPinText)).setText(getString(R.string.TnqPin));
            if ((CMMainActivity.tInfo.flags & CMPKCS11.Const.CKF_USER_PIN_FINAL_TRY) == CMPKCS11.Const.CKF_USER_PIN_FINAL_TRY)
                ((TextView) findViewById(R.id.TImportCertPinLastTry)).setVisibility(View.VISIBLE);
        	break;
        case 2:
            ((TextView) findViewById(R.id.TPinText)).setText(getString(R.string.TqPin));
            // Style 2 checks the flags of qtInfo rather than tInfo.
            if ((CMMainActivity.qtInfo.flags & CMPKCS11.Const.CKF_USER_PIN_FINAL_TRY) == CMPKCS11.Const.CKF_USER_PIN_FINAL_TRY)
                ((TextView) findViewById(R.id.TImportCertPinLastTry)).setVisibility(View.VISIBLE);
        	break;
        }
        
        // Any parse or display failure is swallowed, so the labels keep their layout text and the
        // activity stays open.
        try {
        	CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(certEncoded);
            X509Certificate x509 = (X509Certificate) certFactory.generateCertificate(in);
            
            ((TextView) findViewById(R.id.TImportCertOwner)).
    	    	setText(CMUtil.extractCommonName(this, x509.getSubjectX500Principal().toString()));
	        ((TextView) findViewById(R.id.TImportCertIssuer)).
				setText(CMUtil.extractCommonName(this, x509.getIssuerX500Principal().toString()));
	        ((TextView) findViewById(R.id.TImportCertValidity)).
	        	setText(CMUtil.date2txt(x509.getNotBefore()) + " - " + CMUtil.date2txt(x509.getNotAfter()));
        } catch (Exception e) {
        }
    }
	
	/**
	 * Keys match the intent extras, so restoreInstanceState can read either source.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		//Save state of activity
		savedInstanceState.putInt("mode", mode);
		savedInstanceState.putInt("style", style);
		savedInstanceState.putByteArray("certEncoded", certEncoded);
		savedInstanceState.putByteArray("keySerialized", keySerialized);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Called from onCreate and from onRestoreInstanceState, so the fields are assigned twice with
	 * the same values on recreation.
	 */
	void restoreInstanceState(Bundle savedInstanceState) {
		mode = savedInstanceState.getInt("mode");
		style = savedInstanceState.getInt("style");
		certEncoded = savedInstanceState.getByteArray("certEncoded");
		keySerialized = savedInstanceState.getByteArray("keySerialized");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		//Restore state of activity
		restoreInstanceState(savedInstanceState);	
	}
	
    /**
     * An empty PIN only shows a warning. In mode 1 the key and certificate are parsed on the UI
     * thread before any progress is shown. Any exception there shows a toast and returns without
     * touching the card.
     */
    public void OnBImportCertOkClick(View view) {
        String pin = ((EditText) findViewById(R.id.EPin)).getText().toString();
        if (pin.length() == 0)
        	CMUtil.ToastWarning(this, getString(R.string.ToPinNotEntered));
        else {
            if (mode == 1) {
            	byte[] rsaModulus = null;
            	byte[] rsaPrivateExponent = null;
            	byte[] rsaPublicExponent = null;
            	byte[] rsaPrime1 = null;
            	byte[] rsaPrime2 = null;
            	byte[] rsaExponent1 = null;
            	byte[] rsaExponent2 = null;
            	byte[] rsaCoeficient = null;
            	byte[] certId = null;
            	byte[] certSubject = null;
            	byte[] certIssuer = null;
            	byte[] certSN = null;
            	String certLabel = null;
            	try {
                	// Only an RSA key is accepted, and it must be an RSAPrivateCrtKey; any other
                	// algorithm throws InvalidKeyException, which is caught below.
                	Key key = (Key)new ObjectInputStream(new ByteArrayInputStream(keySerialized)).readObject();
                	if (key.getAlgorithm().equals("RSA")) {
        				RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey)key;
        				// BigInteger.toByteArray gives big-endian two's complement, so a value
        				// with its top bit set gets a leading zero byte; a 2048-bit modulus yields
        				// 257 bytes.
        				rsaModulus = rsaKey.getModulus().toByteArray();
        				rsaPrivateExponent = rsaKey.getPrivateExponent().toByteArray();
        				rsaPublicExponent = rsaKey.getPublicExponent().toByteArray();
        				rsaPrime1 = rsaKey.getPrimeP().toByteArray();
        				rsaPrime2 = rsaKey.getPrimeQ().toByteArray();
        				rsaExponent1 = rsaKey.getPrimeExponentP().toByteArray();
        				rsaExponent2 = rsaKey.getPrimeExponentQ().toByteArray();
        				rsaCoeficient = rsaKey.getCrtCoefficient().toByteArray();
                		// certId is the 20-byte SHA-1 digest of the modulus bytes exactly as
                		// produced above, including any leading zero byte.
                		MessageDigest sha = MessageDigest.getInstance("SHA1");
                		certId = sha.digest(rsaModulus);
                	}
                	else throw new InvalidKeyException(key.getAlgorithm());
                	CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    InputStream in = new ByteArrayInputStream(certEncoded);
                    X509Certificate x509 = (X509Certificate) certFactory.generateCertificate(in);
                    // The serial number is in the same two's complement form, e.g. serial 128
                    // becomes the two bytes 0x00 0x80.
                    certSN = x509.getSerialNumber().toByteArray();
                	certLabel = CMUtil.extractCommonName(this, x509.getSubjectX500Principal().toString());
                    certIssuer = CMUtil.extractIssuer(certEncoded);
                    certSubject = CMUtil.extractSubject(certEncoded);
            	}
            	catch (Exception e) {
					CMUtil.ToastWarning(this, e.toString());
					return;
            	}
                // Orientation stays locked until the handler unlocks it on the result message.
                CMUtil.lockScreenOrientation(this);
            	progressDialog = ProgressDialog.show(CMImportCertActivity.this, getString(R.string.ProgressWaitText), 
            			getString(R.string.ProgressCardPending));
            	// Import uses tInfo's serial number whatever the style.
            	new Thread(new ImportRSACertificateThread(CMMainActivity.readerName, CMMainActivity.tInfo.serialNumber, 
            		pin, rsaModulus, rsaPrivateExponent, rsaPublicExponent, rsaPrime1, rsaPrime2, rsaExponent1, 
            		rsaExponent2, rsaCoeficient, certId, certSubject, certIssuer, certSN, certLabel, certEncoded, this)).start();
            }
            if (mode == 2) {
                CMUtil.lockScreenOrientation(this);
            	progressDialog = ProgressDialog.show(CMImportCertActivity.this, getString(R.string.ProgressWaitText), 
            			getString(R.string.ProgressCardPending));
            	// Only style 2 sets secure; styles 0 and 1 both pass false.
            	boolean secure = false;
            	if (style == 2)
            		secure = true;
            	// The token serial passed is tInfo's even when style is 2; secure is the only
            	// style-dependent argument.
            	new Thread(new RemoveCertificateThread(secure, CMMainActivity.readerName, CMMainActivity.tInfo.serialNumber, 
            		pin, certEncoded, this)).start();
            }
        }
    }
    
	/**
	 * Holds every value the import needs so that run() reads only its own fields off the UI
	 * thread.
	 */
	public class ImportRSACertificateThread implements Runnable {
		private String threadReaderName;
		private String threadSN;
		private String pin;
		private byte[]  rsaModulus;
		private byte[]  rsaPrivateExponent;
		private byte[]  rsaPublicExponent;
		private byte[]  rsaPrime1;
		private byte[]  rsaPrime2;
		private byte[]  rsaExponent1;
		private byte[]  rsaExponent2;
		private byte[]  rsaCoeficient;
		private byte[]  certId;
		private byte[]  certSubject;
		private byte[]  certIssuer;
		private byte[]  certSN;
		private String certLabel;
		private byte[] certValue;
		private Context ctx;

		public ImportRSACertificateThread(String threadReaderName, String threadSN,
				String pin, byte[]  rsaModulus, byte[]  rsaPrivateExponent, byte[]  rsaPublicExponent, 
				byte[]  rsaPrime1, byte[]  rsaPrime2, byte[]  rsaExponent1, byte[]  rsaExponent2, byte[]  rsaCoeficient, 
				byte[] certId, byte[] certSubject, byte[] certIssuer, byte[] certSN, String certLabel,
				byte[] certValue, Context ctx) {
			this.threadReaderName = threadReaderName;
			this.threadSN = threadSN;
			this.pin = pin;
			this.rsaModulus = rsaModulus;
			this.rsaPrivateExponent = rsaPrivateExponent;
			this.rsaPublicExponent = rsaPublicExponent;
			this.rsaPrime1 = rsaPrime1;
			this.rsaPrime2 = rsaPrime2;
			this.rsaExponent1 = rsaExponent1;
			this.rsaExponent2 = rsaExponent2;
			this.rsaCoeficient = rsaCoeficient;
			this.certId = certId;
			this.certSubject = certSubject;
			this.certIssuer = certIssuer;
			this.certSN = certSN;
			this.certLabel = certLabel;
			this.certValue = certValue;
			this.ctx = ctx;
		}

		public void run() {
			 // With no reader, the worker posts error 50 with zero flags and makes no card call.
			 ACReader acr32 = ACReader.GetACReader(ctx);
	         if (acr32 != null) {
		         CMPKCS11.TokenInfo threadTinfo = new CMPKCS11.TokenInfo();
		         // Fills threadTinfo with the token state after the call, and its flags travel to
		         // the handler.
		         int error = CMPKCS11.PKCS11ImportRSACertificate(false, threadReaderName, threadSN, pin, rsaModulus, 
		        	rsaPrivateExponent, rsaPublicExponent, rsaPrime1, rsaPrime2, rsaExponent1,  
		        	rsaExponent2, rsaCoeficient, certId, certSubject, certIssuer, certSN, certLabel,
		        	certValue, threadTinfo);
		         acr32.Close();
		         // what 1 marks a finished card operation, arg1 carries the PKCS#11 result and
		         // arg2 the token flags.
		         importRSACertificateHandler.sendMessage(Message.obtain(importRSACertificateHandler, 1, error, threadTinfo.flags));
	         }
	         else 
		         importRSACertificateHandler.sendMessage(Message.obtain(importRSACertificateHandler, 1, 50, 0));
		}
	}
	
	/**
	 * Same pattern as the import worker, carrying only what deletion needs.
	 */
	public class RemoveCertificateThread implements Runnable {
		private boolean secure;
		private String threadReaderName;
		private String threadSN;
		private String pin;
		private byte[] certValue;
		private Context ctx;

		public RemoveCertificateThread(boolean secure, String threadReaderName, String threadSN,
				String pin, byte[] certValue, Context ctx) {
			this.secure = secure;
			this.threadReaderName = threadReaderName;
			this.threadSN = threadSN;
			this.pin = pin;
			this.certValue = certValue;
			this.ctx = ctx;
		}

		public void run() {
			 ACReader acr32 = ACReader.GetACReader(ctx);
	         if (acr32 != null) {
		         CMPKCS11.TokenInfo threadTinfo = new CMPKCS11.TokenInfo();
		         int error = CMPKCS11.PKCS11RemoveCertificate(secure, threadReaderName, threadSN, pin, certValue, threadTinfo);
		         acr32.Close();
		         // Posts to the import handler, which tells the two operations apart by the
		         // activity's mode field.
		         importRSACertificateHandler.sendMessage(Message.obtain(importRSACertificateHandler, 1, error, threadTinfo.flags));
	         }
	         else 
		         importRSACertificateHandler.sendMessage(Message.obtain(importRSACertificateHandler, 1, 50, 0));
		}
	}

	/**
	 * Created with the no-argument Handler constructor during field setup, so messages are handled
	 * on the UI thread's looper.
	 */
	private Handler importRSACertificateHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch(msg.what) {
	       	case 1:
	       		progressDialog.dismiss();
                CMUtil.unlockScreenOrientation(CMImportCertActivity.this);
	       		// Stored for every outcome, so CMMainActivity can read the last card result.
	       		CMMainActivity.lastPKCSerror = msg.arg1;
		        Intent resultIntent = new Intent();
	       		switch (CMMainActivity.lastPKCSerror) {
	   			case 0:
	   				(style == 2 ? CMMainActivity.qtInfo : CMMainActivity.tInfo).flags = msg.arg2;
	   				if (mode == 1) {
            			// Import appends to certList whatever the style; a list of 2 entries is
            			// copied into 3 slots with the new certificate at index 2.
            			byte[][] newCertList;
            			if (CMMainActivity.certList == null)
            				newCertList = new byte[1][];
            			else {
            				newCertList = new byte[CMMainActivity.certList.length + 1][];
            				for (int i = 0; i < CMMainActivity.certList.length; i++)
            					newCertList[i] = CMMainActivity.certList[i];
            			}
				        newCertList[newCertList.length - 1] = certEncoded;
				        CMMainActivity.certList = newCertList;
	   					
	   					CMUtil.ToastInfo(CMImportCertActivity.this, getString(R.string.ToImportCertificateOk));
	   				}
	   				if (mode == 2) {
	   					byte[][] oldCertList;
	   					// Removal edits the qualified list for style 2 and the ordinary list for
	   					// the other styles.
	   					if (style == 2)
	   						oldCertList = CMMainActivity.qcertList;
	   					else
	   						oldCertList = CMMainActivity.certList;
	   					boolean certDeleted = false;
	   					ArrayList<byte[]> newCertList = new ArrayList<byte[]>();
	   					int i;
	   					// Only the first entry equal in length and bytes to certEncoded is
	   					// dropped, so [A, B, A] becomes [B, A] when A is removed.
	   					for (i = 0; i < oldCertList.length; i++) {
	   						if (certDeleted)
	   							newCertList.add(oldCertList[i]);
	   						else {
	   							if (oldCertList[i].length == certEncoded.length) {
	   								int j;
	   								for (j = 0; j < oldCertList[i].length; j++)
	   									if (oldCertList[i][j] != certEncoded[j])
	   										break;
	   								// The inner loop breaks on the first differing byte, so j
	   								// short of the length means the entry differs and is kept.
	   								if (j != oldCertList[i].length)
		   								newCertList.add(oldCertList[i]);
	   								else
	   									certDeleted = true;
	   							}
	   							else
	   		   						newCertList.add(oldCertList[i]);
	   						}
	   					}
	   					// An emptied list is stored as null rather than as a zero-length array,
	   					// matching the null check used when importing.
	   					if (style == 2) {
	   						if (newCertList.isEmpty())
	   							CMMainActivity.qcertList = null;
	   						else {
	   							CMMainActivity.qcertList = new byte[newCertList.size()][];
			   					for (i = 0; i < newCertList.size(); i++)
			   						CMMainActivity.qcertList[i] = newCertList.get(i);
	   						}
	   					}
	   					else {
	   						if (newCertList.isEmpty())
	   							CMMainActivity.certList = null;
	   						else {
	   							CMMainActivity.certList = new byte[newCertList.size()][];
			   					for (i = 0; i < newCertList.size(); i++)
			   						CMMainActivity.certList[i] = newCertList.get(i);
	   						}
	   					}
		                
	   					CMUtil.ToastInfo(CMImportCertActivity.this, getString(R.string.ToRemoveCertificateOk));
	   				}
	   				// Success returns RESULT_OK with an empty intent and closes the activity.
	   				setResult(RESULT_OK, resultIntent);
	   				finish();
	   				break;
	   			// Every PIN error updates the flags of the token matching the style.
	   			case CMPKCS11.Const.CKR_PIN_INCORRECT:
				case CMPKCS11.Const.CKR_PIN_INVALID:
				case CMPKCS11.Const.CKR_PIN_LEN_RANGE:
				case CMPKCS11.Const.CKR_PIN_EXPIRED:
				case CMPKCS11.Const.CKR_PIN_LOCKED:
	                (style == 2 ? CMMainActivity.qtInfo : CMMainActivity.tInfo).flags = msg.arg2;
	                // While CKF_USER_PIN_LOCKED is clear the activity stays open for another try;
	                // once it is set the activity closes with RESULT_OK.
	                if ((msg.arg2 & CMPKCS11.Const.CKF_USER_PIN_LOCKED) == 0)
		                CMUtil.ToastWarning(CMImportCertActivity.this, getString(R.string.ToPinFailText));
		            else {
		                CMUtil.ToastWarning(CMImportCertActivity.this, getString(R.string.ToPinLockedText));
		                setResult(RESULT_OK, resultIntent);
		                finish();
		            }
	   				break;
	   			// Any other code shows the card error text named after the operation in progress,
	   			// and the activity stays open.
	   			default:
	   				if (mode == 1) 
	   					CMUtil.ToastWarning(CMImportCertActivity.this,
		       				CMUtil.getCardErrorText(CMImportCertActivity.this, "ImportRSACertificate", CMMainActivity.lastPKCSerror));
	   				if (mode == 2) 
	   					CMUtil.ToastWarning(CMImportCertActivity.this,
			       			CMUtil.getCardErrorText(CMImportCertActivity.this, "RemoveCertificate", CMMainActivity.lastPKCSerror));
	   			}
	       		break;
        	}
        }  
    }; 
}
