/*
 * Sets a new PUK and a new user PIN on a token in one card call, after checking both entries
 * against the token's length limits. The integer style picks the token data: style 2 uses
 * CMMainActivity.qtInfo and secure mode, any other value uses CMMainActivity.tInfo, which also
 * receives the updated flags. OnBOkClick validates the entries, locks orientation and shows a
 * progress dialog, then starts InitTokenThread. The thread posts message 1 to initTokenHandler,
 * which dismisses the dialog, unlocks orientation, records the return code in
 * CMMainActivity.lastPKCSerror and shows a toast. The style is kept across recreation in the saved
 * instance state.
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
import android.widget.EditText;
import android.widget.TextView;

public class CMPinInitializeActivity extends Activity
{
	/**
	 * Read from the "style" extra, which gives 0 when absent; 2 selects the qualified-certificate
	 * token data and secure mode.
	 */
	private int style = 0;
	private ProgressDialog progressDialog;
	
	/**
	 * Created on the main thread, so the worker's result is handled where the views may be
	 * touched.
	 */
	private Handler initTokenHandler = new Handler()
	{
    	public void handleMessage(Message msg)
    	{
    		switch(msg.what)
    		{
    			case 1: // Init token status
    					progressDialog.dismiss();
    					CMUtil.unlockScreenOrientation(CMPinInitializeActivity.this);
    					// arg1 is the PKCS#11 return code and arg2 the token flags after the call;
    					// RESULT_OK is set whatever the outcome.
    					CMMainActivity.lastPKCSerror = msg.arg1;
    					setResult(RESULT_OK, new Intent());
    					
    					switch(CMMainActivity.lastPKCSerror)
    					{
    						case 0:
									if(style == 2) CMMainActivity.qtInfo.flags = msg.arg2;
									else CMMainActivity.tInfo.flags = msg.arg2;
									CMUtil.ToastInfo(CMPinInitializeActivity.this, getString(R.string.ToPinInitialized));
									finish();
									
    								break;
    								
							// PIN errors refresh the cached flags and keep the activity open for a
							// retry, unless the SO PIN is now locked, which shows the locked
							// warning and closes the activity.
							case CMPKCS11.Const.CKR_PIN_INCORRECT:
							case CMPKCS11.Const.CKR_PIN_INVALID:
							case CMPKCS11.Const.CKR_PIN_LEN_RANGE:
							case CMPKCS11.Const.CKR_PIN_EXPIRED:
							case CMPKCS11.Const.CKR_PIN_LOCKED:
									if(style == 2) CMMainActivity.qtInfo.flags = msg.arg2;
									else CMMainActivity.tInfo.flags = msg.arg2;
									
									if((msg.arg2 & CMPKCS11.Const.CKF_SO_PIN_LOCKED) == 0) CMUtil.ToastWarning(CMPinInitializeActivity.this, getString(R.string.ToPukFailText)); else { CMUtil.ToastWarning(CMPinInitializeActivity.this, getString(R.string.ToPukLockedText)); finish(); }
    								break;
    								
    						// Other codes, including CKR_DEVICE_REMOVED when no reader is found,
    						// leave the flags unchanged and show an error text looked up under
    						// "InitToken".
    						default: CMUtil.ToastWarning(CMPinInitializeActivity.this, CMUtil.getCardErrorText(CMPinInitializeActivity.this, "InitToken", CMMainActivity.lastPKCSerror)); break;
    					}
    					break;
    		}
    	}
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.pininitialize);
    	
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	if(savedInstanceState == null)
    	{
    		Bundle actParams = getIntent().getExtras();
    		style = actParams.getInt("style");
    	}
    	else
    	{
    		restoreInstanceState(savedInstanceState);
    	}
    	
    	setTitle(R.string.initializePin_name);
    	
    	switch(style)
    	{
    		case 1: ((TextView)findViewById(R.id.TForNonQualifiedCertificates)).setVisibility(View.VISIBLE); break;
    		case 2: ((TextView)findViewById(R.id.TForQualifiedCertificates)).setVisibility(View.VISIBLE); break;
    	}
    	
    	// The PUK and the PIN share the same limits; for style 2 the lower bound shown is
    	// ulMinPinLen+2, for example 6 when ulMinPinLen is 4. OnBOkClick reuses both texts as its
    	// length warnings.
    	if(style == 2)
    	{
    		((TextView)findViewById(R.id.TRequiredPukLength)).setText(getString(R.string.TInitTokenPUKLength)+getString(R.string.TFrom)+" "+(CMMainActivity.qtInfo.ulMinPinLen+2)+" "+getString(R.string.TTo)+" "+CMMainActivity.qtInfo.ulMaxPinLen+" "+getString(R.string.TCharacters));
    		((TextView)findViewById(R.id.TRequiredPinLength)).setText(getString(R.string.TInitTokenPINLength)+getString(R.string.TFrom)+" "+(CMMainActivity.qtInfo.ulMinPinLen+2)+" "+getString(R.string.TTo)+" "+CMMainActivity.qtInfo.ulMaxPinLen+" "+getString(R.string.TCharacters));
    	}
    	else
    	{
    		((TextView)findViewById(R.id.TRequiredPukLength)).setText(getString(R.string.TInitTokenPUKLength)+getString(R.string.TFrom)+" "+CMMainActivity.tInfo.ulMinPinLen+" "+getString(R.string.TTo)+" "+CMMainActivity.tInfo.ulMaxPinLen+" "+getString(R.string.TCharacters));
    		((TextView)findViewById(R.id.TRequiredPinLength)).setText(getString(R.string.TInitTokenPINLength)+getString(R.string.TFrom)+" "+CMMainActivity.tInfo.ulMinPinLen+" "+getString(R.string.TTo)+" "+CMMainActivity.tInfo.ulMaxPinLen+" "+getString(R.string.TCharacters));
    	}
	}
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	// Only style needs saving, since this screen has no mode.
    	savedInstanceState.putInt("PinChangeAc_style", style);
    	super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs from onCreate and again from onRestoreInstanceState with the same bundle.
     */
    void restoreInstanceState(Bundle savedInstanceState)
    {
    	style = savedInstanceState.getInt("PinChangeAc_style", 0);
	}
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	restoreInstanceState(savedInstanceState);
	}

    
    /**
     * The PUK is checked first (empty, length, confirmation), then the PIN in the same way. The
     * first failure shows a toast, focuses its field and returns before any card access.
     */
    public void OnBOkClick(View v)
    {
    	String newPuk = ((EditText)findViewById(R.id.ENewPuk)).getText().toString();
    	String confPuk = ((EditText)findViewById(R.id.EConfPuk)).getText().toString();
    	String newPin = ((EditText)findViewById(R.id.ENewPin)).getText().toString();
    	String confPin = ((EditText)findViewById(R.id.EConfPin)).getText().toString();
    	
    	int minPinLen, maxPinLen;
    	boolean secure = false;
    	
    	if(style == 2)
    	{
    		minPinLen = CMMainActivity.qtInfo.ulMinPinLen;
    		maxPinLen = CMMainActivity.qtInfo.ulMaxPinLen;
    		secure = true;
    	}
    	else
    	{
    		minPinLen = CMMainActivity.tInfo.ulMinPinLen;
    		maxPinLen = CMMainActivity.tInfo.ulMaxPinLen;
    	}
    	
    	if(newPuk.length() == 0)
    	{
    		CMUtil.ToastWarning(this, getString(R.string.ToPukNotEnteredText));
    		((EditText)findViewById(R.id.ENewPuk)).requestFocus();
    		return;
    	}
    	
    	// Length is the byte count in the default charset, checked against the unadjusted
    	// ulMinPinLen to ulMaxPinLen range.
    	if(newPuk.getBytes().length < minPinLen || newPuk.getBytes().length > maxPinLen)
    	{
    		CMUtil.ToastWarning(this, ((TextView)findViewById(R.id.TRequiredPukLength)).getText().toString());
    		((EditText)findViewById(R.id.ENewPuk)).requestFocus();
    		return;
    	}
    	
    	if(newPuk.equals(confPuk) == false)
    	{
    		CMUtil.ToastWarning(this, getString(R.string.ToPukNotConfirmedText));
    		((EditText)findViewById(R.id.EConfPuk)).requestFocus();
    		return;
    	}
    	
    	if(newPin.length() == 0)
    	{
    		CMUtil.ToastWarning(this, getString(R.string.ToPinNotEnteredText));
    		((EditText)findViewById(R.id.ENewPin)).requestFocus();
    		return;
    	}
    	
    	if(newPin.getBytes().length < minPinLen || newPin.getBytes().length > maxPinLen)
    	{
    		CMUtil.ToastWarning(this, ((TextView)findViewById(R.id.TRequiredPinLength)).getText().toString());
    		((EditText)findViewById(R.id.ENewPin)).requestFocus();
    		return;
    	}
    	
    	if(newPin.equals(confPin) == false)
    	{
    		CMUtil.ToastWarning(this, getString(R.string.ToPinNotConfirmedText));
    		((EditText)findViewById(R.id.EConfPin)).requestFocus();
    		return;
    	}
    	
    	// Orientation stays locked until the handler receives the result.
    	CMUtil.lockScreenOrientation(this);
    	progressDialog = ProgressDialog.show(this, getString(R.string.ProgressWaitText), getString(R.string.ProgressCardPending));
    	// The serial number is taken from tInfo whatever the style; the activity serves as the
    	// Context for the reader lookup.
    	new Thread(new InitTokenThread(secure,
				CMMainActivity.readerName,
				CMMainActivity.tInfo.serialNumber,
				newPuk,
				newPin,
				this))
    	.start();
    }
    
    /**
     * A non-static inner class, so run() posts to the enclosing activity's initTokenHandler.
     */
    public class InitTokenThread implements Runnable
    {
		private String threadReaderName, threadSN, threadPuk, threadPin;
		private boolean threadSecure;
		private Context ctx;
		
		public InitTokenThread(boolean secure, String threadReaderName, String threadSN, String threadPuk, String threadPin, Context ctx)
		{
			this.threadReaderName = threadReaderName;
			this.threadSN = threadSN;
			this.threadPin = threadPin;
			this.threadPuk = threadPuk;
			this.threadSecure = secure;
			this.ctx = ctx;
		}
		
		public void run()
		{
			int error = 0;
			
			// Without a reader, nothing is sent to the card. CKR_DEVICE_REMOVED is posted with flags 0 and shown
			// through the default error text.
			ACReader acr32 = ACReader.GetACReader(ctx);
			if(acr32 != null)
			{
				CMPKCS11.TokenInfo threadTinfo = new CMPKCS11.TokenInfo();
				
				// The PUK and the PIN go to the card in one call; threadTinfo.flags, filled by
				// that call, becomes arg2.
				error = CMPKCS11.PKCS11InitToken(threadSecure, threadReaderName, threadSN, threadPuk, threadPin, threadTinfo);
				initTokenHandler.sendMessage(Message.obtain(initTokenHandler, 1, error, threadTinfo.flags));
				
				// Here the reader is closed after the result has been posted.
				acr32.Close();
			}
			else initTokenHandler.sendMessage(Message.obtain(initTokenHandler, 1, CMPKCS11.Const.CKR_DEVICE_REMOVED, 0));
		
		}
    	
    }
    
}
