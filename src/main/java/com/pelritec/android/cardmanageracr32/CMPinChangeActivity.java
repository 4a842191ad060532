/*
 * Collects the current code and a new code entered twice, checks them against the token's length
 * limits, then runs a PIN change, PIN reset or PUK change on a worker thread and reports what the
 * card returned. The integer mode (1 change PIN, 2 reset PIN with the PUK, 3 change PUK) picks the
 * labels, the checks and the card call. The integer style picks the token data: style 2 uses
 * CMMainActivity.qtInfo and secure mode, any other value uses CMMainActivity.tInfo. OnBOkClick
 * validates the entries, locks orientation and shows a progress dialog before starting
 * PinChangeThread, which posts message 1 to pinChangeHandler. The handler dismisses the dialog,
 * unlocks orientation, stores the return code in CMMainActivity.lastPKCSerror, updates the cached
 * flags and shows a toast.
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

public class CMPinChangeActivity extends Activity
{
	/**
	 * Read from the launching intent's "mode" extra; values other than 1, 2 and 3 match no case
	 * below, so no title, labels or toasts are set for them.
	 */
	private int mode = 0;
	/**
	 * Style 1 also shows the non-qualified label; only style 2 switches to qtInfo and secure mode.
	 */
	private int style = 0;
	/**
	 * Shown in OnBOkClick and dismissed only when the handler receives message 1.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Created with the activity on the main thread, so the worker thread's result is handled on
	 * the thread that may touch the views.
	 */
	private Handler pinChangeHandler = new Handler()
	{
    	public void handleMessage(Message msg)
    	{
    		switch(msg.what)
    		{
    			case 1: // PIN change status
    					progressDialog.dismiss();
    					CMUtil.unlockScreenOrientation(CMPinChangeActivity.this);
    					// arg1 carries the PKCS#11 return code and arg2 the token flags read back
    					// after the card call.
    					CMMainActivity.lastPKCSerror = msg.arg1;
    					// RESULT_OK is set for every outcome, so the return code reaches the
    					// caller only through lastPKCSerror.
    					setResult(RESULT_OK, new Intent());
    					
    					switch(CMMainActivity.lastPKCSerror)
    					{
    						case 0:
									// On success the new flags replace the cached flags of the
									// token chosen by style, which keeps the final-try and locked
									// bits current for the next screen.
									if(style == 2) CMMainActivity.qtInfo.flags = msg.arg2;
									else CMMainActivity.tInfo.flags = msg.arg2;
									
    								switch(mode)
									{
										case 1: CMUtil.ToastInfo(CMPinChangeActivity.this, getString(R.string.ToPinChangeOkText)); break;
										case 2: CMUtil.ToastInfo(CMPinChangeActivity.this, getString(R.string.ToPinResetOkText)); break;
										case 3: CMUtil.ToastInfo(CMPinChangeActivity.this, getString(R.string.ToPukChangeOkText)); break;
									}
									finish();
									break;
									
							// PIN errors also refresh the flags and leave the activity open for
							// another attempt; it closes only once the relevant locked bit is set.
							case CMPKCS11.Const.CKR_PIN_INCORRECT:
							case CMPKCS11.Const.CKR_PIN_INVALID:
							case CMPKCS11.Const.CKR_PIN_LEN_RANGE:
							case CMPKCS11.Const.CKR_PIN_EXPIRED:
							case CMPKCS11.Const.CKR_PIN_LOCKED:
									if(style == 2) CMMainActivity.qtInfo.flags = msg.arg2;
									else CMMainActivity.tInfo.flags = msg.arg2;
									
									// Mode 1 tests CKF_USER_PIN_LOCKED, and modes 2 and 3 test
									// CKF_SO_PIN_LOCKED.
									switch(mode)
									{
										case 1: if((msg.arg2 & CMPKCS11.Const.CKF_USER_PIN_LOCKED) == 0) CMUtil.ToastWarning(CMPinChangeActivity.this, getString(R.string.ToPinFailText)); else { CMUtil.ToastWarning(CMPinChangeActivity.this, getString(R.string.ToPinLockedText)); finish(); } break;
										case 2:
										case 3: if((msg.arg2 & CMPKCS11.Const.CKF_SO_PIN_LOCKED) == 0) CMUtil.ToastWarning(CMPinChangeActivity.this, getString(R.string.ToPukFailText)); else { CMUtil.ToastWarning(CMPinChangeActivity.this, getString(R.string.ToPukLockedText)); finish(); } break;
									}
									break;
									
							// Any other code, including CKR_DEVICE_REMOVED when no reader is
							// found, leaves the flags and the activity as they are and shows an
							// error text looked up by operation name and code.
							default:
									switch(mode)
									{
										case 1: CMUtil.ToastWarning(CMPinChangeActivity.this, CMUtil.getCardErrorText(CMPinChangeActivity.this, "PinChange", CMMainActivity.lastPKCSerror)); break;
										case 2: CMUtil.ToastWarning(CMPinChangeActivity.this, CMUtil.getCardErrorText(CMPinChangeActivity.this, "PinReset", CMMainActivity.lastPKCSerror)); break;
										case 3: CMUtil.ToastWarning(CMPinChangeActivity.this, CMUtil.getCardErrorText(CMPinChangeActivity.this, "PukChange", CMMainActivity.lastPKCSerror)); break;
									}
									break;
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
    	setContentView(R.layout.pinchange);
    	
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	// On a fresh start the launching intent must carry extras; an int extra that is missing
    	// reads as 0.
    	if(savedInstanceState == null)
    	{
    		Bundle actParams = getIntent().getExtras();
    		mode = actParams.getInt("mode");
    		style = actParams.getInt("style");
    	}
    	else
    	{
    		// On recreation the saved values are used instead of the intent.
    		restoreInstanceState(savedInstanceState);
    	}
    	    	
    	TextView TOldPin = (TextView)findViewById(R.id.TOldPinText);
    	TextView TNewPin = (TextView)findViewById(R.id.TNewPinText);
    	TextView TConfirmPin = (TextView)findViewById(R.id.TConfirmPinText);
    	TextView TRequiredPinLength = (TextView)findViewById(R.id.TRequiredPinLength);
    	
    	// For style 2 the lower bound shown is ulMinPinLen+2; for example, ulMinPinLen 4 and
    	// ulMaxPinLen 8 read "from 6 to 8". OnBOkClick reuses this text as the warning for the new
    	// code.
    	if(style == 2) TRequiredPinLength.setText(getString(R.string.TRequiredNewCodeLength)+getString(R.string.TFrom)+" "+(CMMainActivity.qtInfo.ulMinPinLen+2)+" "+getString(R.string.TTo)+" "+CMMainActivity.qtInfo.ulMaxPinLen+" "+getString(R.string.TCharacters));
    	else TRequiredPinLength.setText(getString(R.string.TRequiredNewCodeLength)+getString(R.string.TFrom)+" "+CMMainActivity.tInfo.ulMinPinLen+" "+getString(R.string.TTo)+" "+CMMainActivity.tInfo.ulMaxPinLen+" "+getString(R.string.TCharacters));
    	
    	// Styles other than 1 and 2 leave both certificate labels hidden.
    	switch(style)
    	{
    		case 1: ((TextView)findViewById(R.id.TForNonQualifiedCertificates)).setVisibility(View.VISIBLE); break;
    		case 2: ((TextView)findViewById(R.id.TForQualifiedCertificates)).setVisibility(View.VISIBLE); break;
    	}
    	
    	// Each mode relabels the three fields and shows the last-try notice when the matching
    	// final-try bit is already set in the cached flags.
    	switch(mode)
    	{
    		case 1: // change PIN
    				setTitle(R.string.changePin_name);    			
    		  	
        			TOldPin.setText(R.string.TOldPin);
        			TNewPin.setText(R.string.TNewPIN);
        			TConfirmPin.setText(R.string.TConfirmPIN);
        			
        			if(style == 2)
        			{
        				if((CMMainActivity.qtInfo.flags & CMPKCS11.Const.CKF_USER_PIN_FINAL_TRY) == CMPKCS11.Const.CKF_USER_PIN_FINAL_TRY) ((TextView)findViewById(R.id.TPinChangeLastTry)).setVisibility(View.VISIBLE);
        			}
        			else
        			{
        				if((CMMainActivity.tInfo.flags & CMPKCS11.Const.CKF_USER_PIN_FINAL_TRY) == CMPKCS11.Const.CKF_USER_PIN_FINAL_TRY) ((TextView)findViewById(R.id.TPinChangeLastTry)).setVisibility(View.VISIBLE);
        			}
        			
        			break;
        			
    		case 2: // reset PIN
    				setTitle(R.string.resetPin_name);
    				
    				TOldPin.setText(R.string.TPuk);
        			TNewPin.setText(R.string.TNewPIN);
        			TConfirmPin.setText(R.string.TConfirmPIN);
        			
        			if(style == 2)
        			{
        				// Reset and PUK change both use up PUK attempts, so they test the SO bit
        				// (CKF_SO_PIN_FINAL_TRY) rather than the user bit.
        				if((CMMainActivity.qtInfo.flags & CMPKCS11.Const.CKF_SO_PIN_FINAL_TRY) == CMPKCS11.Const.CKF_SO_PIN_FINAL_TRY) ((TextView)findViewById(R.id.TPinChangeLastTry)).setVisibility(View.VISIBLE);
        			}
        			else
        			{
        				if((CMMainActivity.tInfo.flags & CMPKCS11.Const.CKF_SO_PIN_FINAL_TRY) == CMPKCS11.Const.CKF_SO_PIN_FINAL_TRY) ((TextView)findViewById(R.id.TPinChangeLastTry)).setVisibility(View.VISIBLE);
        			}
        			
        			break;
        			
    		case 3: // change PUK
    				setTitle(R.string.changePuk_name);
    				
    				TOldPin.setText(R.string.TOldPUK);
        			TNewPin.setText(R.string.TNewPUK);
        			TConfirmPin.setText(R.string.TConfirmPUK);
        			
        			if(style == 2)
        			{
        				if((CMMainActivity.qtInfo.flags & CMPKCS11.Const.CKF_SO_PIN_FINAL_TRY) == CMPKCS11.Const.CKF_SO_PIN_FINAL_TRY) ((TextView)findViewById(R.id.TPinChangeLastTry)).setVisibility(View.VISIBLE);
        			}
        			else
        			{
        				if((CMMainActivity.tInfo.flags & CMPKCS11.Const.CKF_SO_PIN_FINAL_TRY) == CMPKCS11.Const.CKF_SO_PIN_FINAL_TRY) ((TextView)findViewById(R.id.TPinChangeLastTry)).setVisibility(View.VISIBLE);
        			}
        			
        			break;
    	}
	}
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	// These keys are read back with a default of 0 in restoreInstanceState.
    	savedInstanceState.putInt("PinChangeAc_mode", mode);
    	savedInstanceState.putInt("PinChangeAc_style", style);
    	super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Called from onCreate and again from onRestoreInstanceState with the same bundle, so mode and
     * style are set before the views are built.
     */
    void restoreInstanceState(Bundle savedInstanceState)
    {
    	mode = savedInstanceState.getInt("PinChangeAc_mode", 0);
    	style = savedInstanceState.getInt("PinChangeAc_style", 0);
	}
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	restoreInstanceState(savedInstanceState);
	}
    
    /**
     * The checks run in this order: old code empty, old code length, new code length,
     * confirmation. The first failure shows a toast, focuses its field and returns before any card
     * access.
     */
    public void OnBOkClick(View v)
    {
    	String oldPin = ((EditText)findViewById(R.id.EOldPin)).getText().toString();
    	String newPin = ((EditText)findViewById(R.id.ENewPin)).getText().toString();
    	String confPin = ((EditText)findViewById(R.id.EConfirmPin)).getText().toString();
    	
    	int minPinLen, maxPinLen;
    	String reqPinLenText;
    	boolean secure = false;
    	
    	if(oldPin.length() == 0)
    	{
    		switch(mode)
			{
	    		case 1: CMUtil.ToastWarning(this, getString(R.string.ToOldPinNotEnteredText)); break;
	    		case 2: CMUtil.ToastWarning(this, getString(R.string.ToPukNotEnteredText)); break;
	    		case 3: CMUtil.ToastWarning(this, getString(R.string.ToOldPukNotEnteredText)); break;
			}
    		((EditText)findViewById(R.id.EOldPin)).requestFocus();
    		return;
    	}
    	
    	// Length limits come from the token chosen by style; only style 2 sends the card call in
    	// secure mode.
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
    	reqPinLenText = ((TextView)findViewById(R.id.TRequiredPinLength)).getText().toString();
    	
    	// Lengths are counted in bytes of the default charset and checked against the unadjusted
    	// ulMinPinLen and ulMaxPinLen. For example, with limits 4 to 8, a 3-byte entry fails.
    	if(oldPin.getBytes().length < minPinLen || oldPin.getBytes().length > maxPinLen)
    	{
    		String wText = "";
    		
    		switch(mode)
			{
	    		case 1: wText = getString(R.string.ToOldPinInvalidLengthText); break;
	    		case 2: wText = getString(R.string.ToPukInvalidLengthText); break;
	    		case 3: wText = getString(R.string.ToOldPukInvalidLengthText); break;
			}    		
    		// The warning lists the allowed range, again adding 2 to the lower bound for style 2,
    		// followed by the number of bytes entered.
    		wText += ".\n\n"+getString(R.string.TRequiredCodeLength)+" "+getString(R.string.TFrom)+" ";
    		if(style == 2) wText += (minPinLen+2);
    		else wText += minPinLen;
    		wText += " "+getString(R.string.TTo)+" "+maxPinLen+" "+getString(R.string.TCharacters)+".\n\n"+getString(R.string.ToEnteredCharactersText)+" "+oldPin.getBytes().length;
    		
			CMUtil.ToastWarning(this, wText);
    		((EditText)findViewById(R.id.EOldPin)).requestFocus();
    		return;
    	}
    	
    	if(newPin.getBytes().length < minPinLen || newPin.getBytes().length > maxPinLen)
    	{
    		// The requirement text built in onCreate serves as the warning here.
    		CMUtil.ToastWarning(this, reqPinLenText);
    		((EditText)findViewById(R.id.ENewPin)).requestFocus();
    		return;
    	}
    	
    	// The confirmation must match the new code exactly.
    	if(newPin.equals(confPin) == false)
    	{
    		switch(mode)
    		{
    			case 1:
    			case 2: CMUtil.ToastWarning(this, getString(R.string.ToPinNotConfirmedText)); break;
    			case 3: CMUtil.ToastWarning(this, getString(R.string.ToPukNotConfirmedText)); break;
    		}
    		((EditText)findViewById(R.id.EConfirmPin)).requestFocus();
    		return;
    	}

    	// Orientation stays locked while the dialog is up; the handler unlocks it when the result
    	// arrives.
    	CMUtil.lockScreenOrientation(this);
    	progressDialog = ProgressDialog.show(this, getString(R.string.ProgressWaitText), getString(R.string.ProgressCardPending));
    	// The serial number always comes from tInfo, whatever the style; the activity is passed as
    	// the Context for the reader lookup.
    	new Thread(new PinChangeThread(secure,
    			CMMainActivity.readerName,
    			CMMainActivity.tInfo.serialNumber,
    			mode,
    			oldPin,
    			newPin,
     			this)).start();
    }
    
    /**
     * A non-static inner class, so run() can post directly to the enclosing activity's
     * pinChangeHandler.
     */
    public class PinChangeThread implements Runnable
    {
		private String threadReaderName, threadSN, threadOldPin, threadNewPin;
		private int threadMode;
		private boolean threadSecure;
		private Context ctx;
		
		public PinChangeThread(boolean secure, String threadReaderName, String threadSN, int threadMode, String threadOldPin, String threadNewPin, Context ctx)
		{
			this.threadReaderName = threadReaderName;
			this.threadSN = threadSN;
			this.threadMode = threadMode;
			this.threadOldPin = threadOldPin;
			this.threadNewPin = threadNewPin;
			this.threadSecure = secure;
			this.ctx = ctx;
		}

		/**
		 * Each branch posts one message 1, which is what closes the progress dialog. A mode
		 * outside 1 to 3 makes no card call and posts code 0.
		 */
		public void run()
		{
			int error = 0;
			
			// Without a reader, nothing is sent to the card. CKR_DEVICE_REMOVED is posted with flags 0, and the
			// handler's default branch shows it as an error.
			ACReader acr32 = ACReader.GetACReader(ctx);
			if(acr32 != null)
			{
				// Filled by the PKCS#11 call; its flags become arg2 of the result message.
				CMPKCS11.TokenInfo threadTinfo = new CMPKCS11.TokenInfo();
				
				switch(threadMode)
				{
					case 1: // change PIN
							// Modes 1 and 3 make the same call and differ only in the fourth
							// argument: CKU_USER here, CKU_SO for the PUK change.
							error = CMPKCS11.PKCS11ChangePin(threadSecure, threadReaderName, threadSN, CMPKCS11.Const.CKU_USER, threadOldPin, threadNewPin, threadTinfo);
							break;
							
					case 2: // reset PIN
							// In reset mode the first entry is the PUK and the second is the new
							// user PIN.
							error = CMPKCS11.PKCS11InitPin(threadSecure, threadReaderName, threadSN, threadOldPin, threadNewPin, threadTinfo);
							break;
							
					case 3: // change PUK
							error = CMPKCS11.PKCS11ChangePin(threadSecure, threadReaderName, threadSN, CMPKCS11.Const.CKU_SO, threadOldPin, threadNewPin, threadTinfo);
							break;
				}
				// The reader is closed before the result is posted.
				acr32.Close();
				pinChangeHandler.sendMessage(Message.obtain(pinChangeHandler, 1, error, threadTinfo.flags));
			}
			else pinChangeHandler.sendMessage(Message.obtain(pinChangeHandler, 1, CMPKCS11.Const.CKR_DEVICE_REMOVED, 0));
		
		}
    	
    }
}
