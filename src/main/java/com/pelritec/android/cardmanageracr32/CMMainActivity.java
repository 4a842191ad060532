/*
 * Looks for a card reader, reads the token's details and certificate lists through CMPKCS11 on a
 * background thread, and shows them as a sectioned list or as a no-reader/no-card panel. The
 * results live in static fields: readCardStart clears them and a worker thread fills them.
 * readCardHandler then runs readCardFinish on the UI thread, which picks the panel or the list.
 * Those fields are saved to the Bundle under "MainAc_" keys, so a recreated activity redraws from
 * them instead of reading the card again. The options menu refreshes, opens the about screen, or
 * starts a certificate import, and any activity that returns RESULT_OK triggers a redraw.
 */
package com.pelritec.android.cardmanageracr32;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * The static results are shared by every instance and outlive it, so a redraw after recreation or
 * after a child activity returns uses whatever the last card read stored.
 */
public class CMMainActivity extends Activity {
	/**
	 * Set in onCreate so the worker thread in readCardStart can hand a Context to
	 * ACReader.GetACReader.
	 */
	private Context myContext;
	/**
	 * True only once ACReader.GetACReader returned a reader; readCardFinish uses it to choose
	 * between the no-reader text and the no-card or error text.
	 */
	private boolean readerFound= false;
	/**
	 * 0 on success, -1 when no reader was found or the worker threw, otherwise the code from the
	 * last CMPKCS11 call that failed.
	 */
	public static int lastPKCSerror= 0;

	/**
	 * Reader names from PKCS11ListReaders; reset to null when no reader holds a token.
	 */
	public static String[] readerList= null;
	public static String readerName= null;
	/**
	 * Token data of the first reader whose non-true query succeeded; null means "show the panel,
	 * not the list" to readCardFinish and hides the import menu item.
	 */
	public static CMPKCS11.TokenInfo tInfo= null;
	/**
	 * Result of the true-variant query on the same reader; when non-null, setCertListAdapter puts
	 * its section before the certList rows.
	 */
	public static CMPKCS11.TokenInfo qtInfo= null;
	/**
	 * Raw certificate bytes, parsed as X.509 only when the list is built; null when
	 * CKF_TOKEN_INITIALIZED was clear or listing failed.
	 */
	public static byte[][] certList= null;
	public static byte[][] qcertList= null;
	
    /**
     * Shared by the card read and the file search; each flow's handler dismisses the dialog it
     * showed.
     */
    ProgressDialog progressDialog;
    AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		myContext= this;
		// LogStart runs before the first Log call.
		Logger.LogStart();
		Logger.Log("start");
		
		((ListView)findViewById(R.id.LVCertList)).setOnItemClickListener(certListOnItemClickListener);
		((LinearLayout)findViewById(R.id.nocardLayout)).setVisibility(View.GONE);
		((ListView)findViewById(R.id.LVCertList)).setVisibility(View.GONE);
		// A first start loads the native library before readCardStart, because the worker thread
		// calls into CMPKCS11. A recreation restores the saved fields and redraws without touching
		// the reader.
		if(savedInstanceState== null)
		{
			Logger.Log("savedInstanceState==null");
			CMPKCS11.LoadJNI();
			readCardStart();
		}
		else
		{
			Logger.Log("savedInstanceState!=null");
			restoreInstanceState(savedInstanceState);
			readCardFinish();
		}
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	Logger.Log("onSaveInstanceState");
		// Each nullable value is removed from the Bundle when null, so restoreInstanceState can
		// tell it is absent by a missing key. Token info is split into strings and ints because
		// the Bundle gets no TokenInfo object.
		savedInstanceState.putInt("MainAc_lastPKCSerror", lastPKCSerror);
		savedInstanceState.putBoolean("MainAc_readerFound", readerFound);
		if(readerList== null) savedInstanceState.remove("MainAc_readerList");
		else savedInstanceState.putStringArray("MainAc_readerList", readerList);
		if(readerName== null) savedInstanceState.remove("MainAc_readerName");
		else savedInstanceState.putString("MainAc_readerName", readerName);
		// The "_exist" key is only a marker, and restoring checks for its presence, not its value
		// of 1.
		if(tInfo== null) savedInstanceState.remove("MainAc_tInfo_exist");
		else
		{
			savedInstanceState.putInt("MainAc_tInfo_exist", 1);
			savedInstanceState.putString("MainAc_tInfo_label", tInfo.label);
			savedInstanceState.putString("MainAc_tInfo_manufacturerID", tInfo.manufacturerID);
			savedInstanceState.putString("MainAc_tInfo_model", tInfo.model);
			savedInstanceState.putString("MainAc_tInfo_serialNumber", tInfo.serialNumber);
			savedInstanceState.putInt("MainAc_tInfo_flags", tInfo.flags);
			savedInstanceState.putInt("MainAc_tInfo_ulMaxPinLen", tInfo.ulMaxPinLen);
			savedInstanceState.putInt("MainAc_tInfo_ulMinPinLen", tInfo.ulMinPinLen);
			savedInstanceState.putInt("MainAc_tInfo_ulTotalPublicMemory", tInfo.ulTotalPublicMemory);
			savedInstanceState.putInt("MainAc_tInfo_ulFreePublicMemory", tInfo.ulFreePublicMemory);
			savedInstanceState.putInt("MainAc_tInfo_ulTotalPrivateMemory", tInfo.ulTotalPrivateMemory);
			savedInstanceState.putInt("MainAc_tInfo_ulFreePrivateMemory", tInfo.ulFreePrivateMemory);
			savedInstanceState.putInt("MainAc_tInfo_hardwareVersion_High", tInfo.hardwareVersion_High);
			savedInstanceState.putInt("MainAc_tInfo_hardwareVersion_Low", tInfo.hardwareVersion_Low);
			savedInstanceState.putInt("MainAc_tInfo_firmwareVersion_High", tInfo.firmwareVersion_High);
			savedInstanceState.putInt("MainAc_tInfo_firmwareVersion_Low", tInfo.firmwareVersion_Low);
		}
		if(certList== null) savedInstanceState.remove("MainAc_certList_exist");
		else
		{
			savedInstanceState.putInt("MainAc_certList_exist", 1);
			// One entry per certificate under prefix plus index, e.g. "MainAc_certList_0" and
			// "MainAc_certList_1" for two certificates; restoreCertList counts them back by
			// consecutive indexes.
			for(int i=0; i<certList.length; i++)
				savedInstanceState.putByteArray("MainAc_certList_"+String.format("%d", i), certList[i]);
		}
		if(qtInfo== null) savedInstanceState.remove("MainAc_qtInfo_exist");
		else
		{
			savedInstanceState.putInt("MainAc_qtInfo_exist", 1);
			savedInstanceState.putString("MainAc_qtInfo_label", qtInfo.label);
			savedInstanceState.putString("MainAc_qtInfo_manufacturerID", qtInfo.manufacturerID);
			savedInstanceState.putString("MainAc_qtInfo_model", qtInfo.model);
			savedInstanceState.putString("MainAc_qtInfo_serialNumber", qtInfo.serialNumber);
			savedInstanceState.putInt("MainAc_qtInfo_flags", qtInfo.flags);
			savedInstanceState.putInt("MainAc_qtInfo_ulMaxPinLen", qtInfo.ulMaxPinLen);
			savedInstanceState.putInt("MainAc_qtInfo_ulMinPinLen", qtInfo.ulMinPinLen);
			savedInstanceState.putInt("MainAc_qtInfo_ulTotalPublicMemory", qtInfo.ulTotalPublicMemory);
			savedInstanceState.putInt("MainAc_qtInfo_ulFreePublicMemory", qtInfo.ulFreePublicMemory);
			savedInstanceState.putInt("MainAc_qtInfo_ulTotalPrivateMemory", qtInfo.ulTotalPrivateMemory);
			savedInstanceState.putInt("MainAc_qtInfo_ulFreePrivateMemory", qtInfo.ulFreePrivateMemory);
			savedInstanceState.putInt("MainAc_qtInfo_hardwareVersion_High", qtInfo.hardwareVersion_High);
			savedInstanceState.putInt("MainAc_qtInfo_hardwareVersion_Low", qtInfo.hardwareVersion_Low);
			savedInstanceState.putInt("MainAc_qtInfo_firmwareVersion_High", qtInfo.firmwareVersion_High);
			savedInstanceState.putInt("MainAc_qtInfo_firmwareVersion_Low", qtInfo.firmwareVersion_Low);
		}
		if(qcertList== null) savedInstanceState.remove("MainAc_qcertList_exist");
		else
		{
			savedInstanceState.putInt("MainAc_qcertList_exist", 1);
			for(int i=0; i<qcertList.length; i++)
				savedInstanceState.putByteArray("MainAc_qcertList_"+String.format("%d", i), qcertList[i]);
		}
		
		// The parent saves its own view state into the same Bundle after the custom keys are
		// added.
		super.onSaveInstanceState(savedInstanceState);
		Logger.Log("onSaveInstanceState exit");
    }

	void restoreInstanceState(Bundle savedInstanceState)
	{
		// A missing key gives 0 here, false for readerFound, and null for the array and string,
		// which matches the state readCardStart begins with.
		lastPKCSerror= savedInstanceState.getInt("MainAc_lastPKCSerror", 0);
		readerFound= savedInstanceState.getBoolean("MainAc_readerFound");
		readerList= savedInstanceState.getStringArray("MainAc_readerList");
		readerName= savedInstanceState.getString("MainAc_readerName");
		// tInfo is rebuilt only when the marker is present, so a saved null comes back as null and
		// readCardFinish shows the panel again.
		if(savedInstanceState.containsKey("MainAc_tInfo_exist"))
		{
			tInfo= new CMPKCS11.TokenInfo();
			tInfo.label= savedInstanceState.getString("MainAc_tInfo_label");
			tInfo.manufacturerID= savedInstanceState.getString("MainAc_tInfo_manufacturerID");
			tInfo.model= savedInstanceState.getString("MainAc_tInfo_model");
			tInfo.serialNumber= savedInstanceState.getString("MainAc_tInfo_serialNumber");
			tInfo.flags= savedInstanceState.getInt("MainAc_tInfo_flags");
			tInfo.ulMaxPinLen= savedInstanceState.getInt("MainAc_tInfo_ulMaxPinLen");
			tInfo.ulMinPinLen= savedInstanceState.getInt("MainAc_tInfo_ulMinPinLen");
			tInfo.ulTotalPublicMemory= savedInstanceState.getInt("MainAc_tInfo_ulTotalPublicMemory");
			tInfo.ulFreePublicMemory= savedInstanceState.getInt("MainAc_tInfo_ulFreePublicMemory");
			tInfo.ulTotalPrivateMemory= savedInstanceState.getInt("MainAc_tInfo_ulTotalPrivateMemory");
			tInfo.ulFreePrivateMemory= savedInstanceState.getInt("MainAc_tInfo_ulFreePrivateMemory");
			tInfo.hardwareVersion_High= savedInstanceState.getInt("MainAc_tInfo_hardwareVersion_High");
			tInfo.hardwareVersion_Low= savedInstanceState.getInt("MainAc_tInfo_hardwareVersion_Low");
			tInfo.firmwareVersion_High= savedInstanceState.getInt("MainAc_tInfo_firmwareVersion_High");
			tInfo.firmwareVersion_Low= savedInstanceState.getInt("MainAc_tInfo_firmwareVersion_Low");
		}
		else tInfo= null;
		// Both certificate lists use the same key scheme and differ only by prefix.
		certList= restoreCertList(savedInstanceState, "MainAc_certList_");
		qcertList= restoreCertList(savedInstanceState, "MainAc_qcertList_");
		if(savedInstanceState.containsKey("MainAc_qtInfo_exist"))
		{
			qtInfo= new CMPKCS11.TokenInfo();
			qtInfo.label= savedInstanceState.getString("MainAc_qtInfo_label");
			qtInfo.manufacturerID= savedInstanceState.getString("MainAc_qtInfo_manufacturerID");
			qtInfo.model= savedInstanceState.getString("MainAc_qtInfo_model");
			qtInfo.serialNumber= savedInstanceState.getString("MainAc_qtInfo_serialNumber");
			qtInfo.flags= savedInstanceState.getInt("MainAc_qtInfo_flags");
			qtInfo.ulMaxPinLen= savedInstanceState.getInt("MainAc_qtInfo_ulMaxPinLen");
			qtInfo.ulMinPinLen= savedInstanceState.getInt("MainAc_qtInfo_ulMinPinLen");
			qtInfo.ulTotalPublicMemory= savedInstanceState.getInt("MainAc_qtInfo_ulTotalPublicMemory");
			qtInfo.ulFreePublicMemory= savedInstanceState.getInt("MainAc_qtInfo_ulFreePublicMemory");
			qtInfo.ulTotalPrivateMemory= savedInstanceState.getInt("MainAc_qtInfo_ulTotalPrivateMemory");
			qtInfo.ulFreePrivateMemory= savedInstanceState.getInt("MainAc_qtInfo_ulFreePrivateMemory");
			qtInfo.hardwareVersion_High= savedInstanceState.getInt("MainAc_qtInfo_hardwareVersion_High");
			qtInfo.hardwareVersion_Low= savedInstanceState.getInt("MainAc_qtInfo_hardwareVersion_Low");
			qtInfo.firmwareVersion_High= savedInstanceState.getInt("MainAc_qtInfo_firmwareVersion_High");
			qtInfo.firmwareVersion_Low= savedInstanceState.getInt("MainAc_qtInfo_firmwareVersion_Low");
		}
		else qtInfo= null;
	}
	/**
	 * Reads back a list saved as prefix+"exist" and prefix+"0", prefix+"1" and so on; null when
	 * the marker is missing.
	 */
	static byte[][] restoreCertList(Bundle savedInstanceState, String prefix)
	{
		// Counting stops at the first missing index: keys _0, _1 and _2 give n=3. A marker with no
		// index keys returns a zero-length array, not null, so setCertListAdapter then adds no
		// rows and no no-certificate row.
		if(!savedInstanceState.containsKey(prefix+"exist")) return null;
		int n= 0;
		while(savedInstanceState.containsKey(prefix+String.format("%d", n))) n++;
		byte[][] list= new byte[n][];
		for(int i=0; i<n; i++) list[i]= savedInstanceState.getByteArray(prefix+String.format("%d", i));
		return list;
	}
    /**
     * On recreation this runs after onCreate has already restored and redrawn, so the same Bundle
     * is applied a second time.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	Logger.Log("onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        restoreInstanceState(savedInstanceState);
    	readCardFinish();
    	Logger.Log("onRestoreInstanceState exit");
    }
    
    /**
     * Created as a field of the activity, so it handles messages on the thread that built the
     * activity, where views may be touched. Message 1 ends a card read, and message 2 starts a new
     * one.
     */
    private Handler readCardHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 reads the results from the static fields; the error code carried
                    // in arg1 is not used here.
                    progressDialog.dismiss();
            		CMUtil.unlockScreenOrientation(CMMainActivity.this);
          			readCardFinish();
                    break;
                case 2:
            		((LinearLayout)findViewById(R.id.nocardLayout)).setVisibility(View.GONE);
            		((ListView)findViewById(R.id.LVCertList)).setVisibility(View.GONE);
            		readCardStart();
                    break;
            }
        }
    };
    class CardReadTimerTask extends TimerTask
    {
    	/**
    	 * Posts message 2 instead of calling readCardStart directly, so the restart and its view
    	 * changes run on the handler's thread.
    	 */
    	public void run() { readCardHandler.sendMessage(Message.obtain(readCardHandler, 2, lastPKCSerror, 0)); }
    }

    /**
     * Clears every result, locks orientation, shows a progress dialog and reads the card on a new
     * thread; the result always returns through message 1 to readCardHandler.
     */
    void readCardStart()
    {
		// Reset first so a run that finds no reader leaves readerFound false and readCardFinish
		// shows the no-reader text.
		readerFound= false;
        //razume wyczyszczenie stanu i komunikat o trwaniu sprawdzania karty
    	lastPKCSerror= 0;
		readerList= null;
		readerName= null;
		tInfo= null;
		qtInfo= null;
		certList= null;
		qcertList= null;
		//sprawdzanie czytnikow i listy certyfikatow moze trwac dlugo, wiec ekran jest blokowany w biezacej orientacji
		CMUtil.lockScreenOrientation(CMMainActivity.this);
        progressDialog = ProgressDialog.show(CMMainActivity.this, getString(R.string.ProgressWaitText), getString(R.string.ProgressCardPending));
        new Thread(new Runnable()
        {
           public void run()
           {
       	        //sprawdzanie czy jest czytnik
        		ACReader acr32= ACReader.GetACReader(myContext);
            	if(acr32!= null)
            	{
            		readerFound= true;
                	try{
            	        //najpierw PKCS11Finalize konczy wczesniej utworzona sesje (bledy sa ignorowane)
               	        CMPKCS11.PKCS11Finalize();
               	        // Any nonzero code here skips the rest, leaves tInfo null, and reaches
               	        // readCardFinish as an error text.
               	        lastPKCSerror= CMPKCS11.PKCS11Initialize();
	            		if(lastPKCSerror== 0)
	            		{
	            			Logger.Log("PKCS11Initialize ok");
		            		readerList= CMPKCS11.PKCS11ListReaders();
		            		// PKCS11ListReaders returns the names, and its status has to be
		            		// fetched separately with PKCS11GetLastError.
		            		lastPKCSerror= CMPKCS11.PKCS11GetLastError();
		            		if(lastPKCSerror== 0)
		            		{
		            			Logger.Log("PKCS11ListReaders ok");
			                	// Preset so that an empty reader list, where the loop never runs,
			                	// still ends as CKR_TOKEN_NOT_PRESENT and shows the no-card text.
			                	lastPKCSerror= CMPKCS11.Const.CKR_TOKEN_NOT_PRESENT;
			            		tInfo= new CMPKCS11.TokenInfo();
			                	//sprawdza czytniki od pierwszego do pierwszego z obecnym tokenem, potem pobiera jego certyfikaty
			            		int readerIndex= 0;
	            				while(readerIndex < readerList.length)
	            				{
	            					// Each failing reader overwrites the code, so after a full
	            					// loop the code comes from the last reader. With two readers
	            					// that both answer CKR_TOKEN_NOT_PRESENT the user sees the
	            					// no-card text, but any other code from the last reader shows
	            					// as an error.
	            					lastPKCSerror= CMPKCS11.PKCS11GetTokenInfo(false, readerList[readerIndex], tInfo);
	    	            			if(lastPKCSerror== 0)
			            			{
	    	            				readerName= readerList[readerIndex];
	    	            				// Certificates are listed only when CKF_TOKEN_INITIALIZED of flags is
	    	            				// set. Otherwise certList stays null, and the list shows
	    	            				// the no-certificate row with the PIN-not-initialized
	    	            				// text.
	    	            				if((tInfo.flags & CMPKCS11.Const.CKF_TOKEN_INITIALIZED)!= 0)
	    	            				{
	    	            					certList= CMPKCS11.PKCS11ListCertificates(false, readerName, tInfo.serialNumber);
	    	    		            		lastPKCSerror= CMPKCS11.PKCS11GetLastError();
	    	            				}
			            				// A listing error clears tInfo, so readCardFinish shows
			            				// the error panel instead of a partial list.
			            				if(lastPKCSerror!= 0) { tInfo= null; certList= null; }
	    	            	    		// Only the first reader that answers with a token is used;
	    	            	    		// later readers are not queried.
	    	            	    		break;
			            			}
		            				readerIndex++;
	            				}
			            		// readerIndex equals the length only when no reader answered with
			            		// a token, including an empty list.
			            		if(readerIndex== readerList.length)
	            	    		{
			            			readerList= null;
			            			tInfo= null;
	            	    		}
			            		else
			            		{
			            			// The second query runs only after the first token and its
			            			// certificates were read without error.
			            			if(lastPKCSerror== 0)
			            			{
			    	            		qtInfo= new CMPKCS11.TokenInfo();
	    				            	// Second query, with the true variant, on the same reader
	    				            	// index where the first token was found. Its certificates
	    				            	// are read only when its own CKF_TOKEN_INITIALIZED flag is set.
	    				            	lastPKCSerror= CMPKCS11.PKCS11GetTokenInfo(true, readerList[readerIndex], qtInfo);
				            			if(lastPKCSerror== 0)
				            			{
		    								if((qtInfo.flags & CMPKCS11.Const.CKF_TOKEN_INITIALIZED)!= 0)
		    								{
					    						qcertList= CMPKCS11.PKCS11ListCertificates(true, readerName, qtInfo.serialNumber);
		    				            		lastPKCSerror= CMPKCS11.PKCS11GetLastError();
		    								}
			    		            		// Any failure in the second query discards all four
			    		            		// results, so the list is never shown with one section
			    		            		// missing.
			    		            		if(lastPKCSerror!= 0) { tInfo= null; certList= null; qtInfo= null; qcertList= null; }
				    				    }
			    				        else { tInfo= null; certList= null; qtInfo= null; qcertList= null; }
			    				    }
			            		}
		            		}
	            	    }
	    	    		// Sent on every path that did not throw, whether it succeeded or failed,
	    	    		// so the progress dialog is always dismissed.
	    	    		readCardHandler.sendMessage(Message.obtain(readCardHandler, 1, lastPKCSerror, 0));
            		}
            		catch(Exception e)
            		{
            			// Any exception in the PKCS11 sequence discards all results and reports
            			// -1.
            			tInfo= null; certList= null; qtInfo= null; qcertList= null;
            			lastPKCSerror= -1;
    	    			readCardHandler.sendMessage(Message.obtain(readCardHandler, 1, -1, 0));
            		}
            		// Closed after the message is posted, so the UI may already be redrawing while
            		// the reader is still being closed.
            		acr32.Close();
            	}
            	else readCardHandler.sendMessage(Message.obtain(readCardHandler, 1, -1, 0));
           }
        }).start();
    }
    
    /**
     * Draws from the static fields only and starts no card access, so it can run after recreation
     * or a returning child activity. With tInfo null, the panel shows one of three texts: no
     * reader, no card (CKR_TOKEN_NOT_PRESENT, with a retry button), or the error text from CMUtil
     * for any other code.
     */
    void readCardFinish()
    {
		if(tInfo== null)
		{
			if(readerFound)
			{
				if(lastPKCSerror== CMPKCS11.Const.CKR_TOKEN_NOT_PRESENT)
				{
					((TextView)findViewById(R.id.TCardError)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.TNoCard)).setVisibility(View.VISIBLE);
				}
				else
				{
					((TextView)findViewById(R.id.TNoCard)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.TCardError)).setText(CMUtil.getCardErrorText(this, "", lastPKCSerror));
					((TextView)findViewById(R.id.TCardError)).setVisibility(View.VISIBLE);
				}
				((TextView)findViewById(R.id.TNoReader)).setVisibility(View.GONE);
				((Button)findViewById(R.id.BNoCard)).setVisibility(View.VISIBLE);
			}
			else
			{
				((TextView)findViewById(R.id.TCardError)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.TNoCard)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.TNoReader)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.BNoCard)).setVisibility(View.GONE);
			}
			((LinearLayout)findViewById(R.id.nocardLayout)).setVisibility(View.VISIBLE);
		}
		else
		{
			// A non-null tInfo is enough to build the list; a null certList or qcertList only
			// turns into a no-certificate row.
			setCertListAdapter();
			((ListView)findViewById(R.id.LVCertList)).setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Does the same as the refresh menu item: hides both areas and starts a new read.
     */
    public void BNoCardClick(View view)
    {
		((LinearLayout)findViewById(R.id.nocardLayout)).setVisibility(View.GONE);
		((ListView)findViewById(R.id.LVCertList)).setVisibility(View.GONE);
		readCardStart();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menumain, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// The import item is shown only with card data, and the import handler reads tInfo.flags
    	// without a null check because of this.
    	if(tInfo== null) menu.findItem(R.id.MIImportCert).setVisible(false);
    	else menu.findItem(R.id.MIImportCert).setVisible(true);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
	        case R.id.MIImportCert:
	        {
				// Import is refused when CKF_TOKEN_INITIALIZED is clear or CKF_USER_PIN_LOCKED is set. A warning is
				// shown and the menu event is consumed.
				if((tInfo.flags & CMPKCS11.Const.CKF_TOKEN_INITIALIZED)== 0) { CMUtil.ToastWarning(CMMainActivity.this, getString(R.string.ToCantImportPinUninitialized)); return true; }
				if((tInfo.flags & CMPKCS11.Const.CKF_USER_PIN_LOCKED)!= 0) { CMUtil.ToastWarning(CMMainActivity.this, getString(R.string.ToCantImportPinLocked)); return true; }
		        // The dialog offers two radio buttons: search the external storage, or pick a
		        // file.
		        alertDialog= new AlertDialog.Builder(this).create();
		        alertDialog.setMessage(getText(R.string.importCert_name));
		        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	View icView = li.inflate(R.layout.importcertchoosemethod, null);
		        // The custom view gets 8 px left and right padding, 0 px at the top and 4 px at
		        // the bottom.
		        alertDialog.setView(icView, 8, 0, 8, 4);
		        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.BOk), new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int id) {
		        	// Stays 0 when neither radio button is checked, and then OK does nothing.
		        	int ceChoose= 0;
		        	
		        	if(((RadioButton)(((AlertDialog)dialog).findViewById(R.id.DialogImportCertChooseSearch))).isChecked()) ceChoose= 1;
		        	else if(((RadioButton)(((AlertDialog)dialog).findViewById(R.id.DialogImportCertChooseSelect))).isChecked()) ceChoose= 2;
		        	switch(ceChoose)
		        	{
			        	case 1:
			        	{
				            //wyszukiwanie plikow z certyfikatami
			        		CMUtil.lockScreenOrientation(CMMainActivity.this);
			        		// The progress text ends with the storage path being searched.
			        		String progressText= getString(R.string.ProgressCertFilesSearchPending)+Environment.getExternalStorageDirectory().getAbsolutePath();
			                progressDialog = ProgressDialog.show(CMMainActivity.this, getString(R.string.ProgressWaitText), progressText);
			        		// Cleared before the thread starts; the thread assigns the result and
			        		// only then posts message 1, which the handler reads.
			        		certFiles= null;
			                new Thread(new Runnable()
			                {
			                   public void run()
			                   {
			                	   certFiles= CMUtil.listCertificateFiles(Environment.getExternalStorageDirectory(), true, false);
			                	   searchCertFilesHandler.sendMessage(Message.obtain(searchCertFilesHandler, 1, 0, 0));
			                   }
			                }).start();
			                break;
			        	}
			        	case 2:
			        	{
				            //wybor pliku w oknie dialogowym
					        Intent intent = new Intent(getApplicationContext(), CMFileDialogActivity.class);
					        intent.putExtra("mode", 2);
					        intent.putExtra("defaultExtensions", new String[] {".pfx", ".p12"});
					        intent.putExtra("showFileExtensions", new String[] {".pfx", ".p12"});
					        // Request code 4; onActivityResult does not tell request codes apart,
					        // and any RESULT_OK redraws the list.
					        startActivityForResult(intent, 4);
					        break;
				        }
        		    }
		          }
		        });
		        alertDialog.show();
		        return true;
	        }
	        // Hides both areas before the read so the old result does not show under the progress
	        // dialog.
	        case R.id.MIRefresh:
	    		((LinearLayout)findViewById(R.id.nocardLayout)).setVisibility(View.GONE);
	    		((ListView)findViewById(R.id.LVCertList)).setVisibility(View.GONE);
	    		readCardStart();
	    		return true;
	        case R.id.MIAbout:
            {
                Intent intent = new Intent(getApplicationContext(), CMAboutActivity.class);
                startActivity(intent);
                return true;
            }
	        default:
		    	return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * One row of the certificate list. type picks the layout and view type in CertListAdapter, and
     * isClicable decides whether the row takes clicks.
     */
    public class CertListRecord
    {
    	public boolean isClicable;
    	public int type; //typ rekordu na liscie: 0-zwykly tekst (separator), 1-dane karty, 2-certyfikat, 3-brak certyfikatów na liscie
    	public String owner; //dane w recordzie: dane wlasciciela certyfikatu, tekst niewielkiego rozmiaru, nr karty
    	public String issuer; //dane w recordzie: dane wystawcy certyfikatu
    	public String dateFrom; //dane w recordzie: pocz¹tek okresu waznosci
    	public String dateTo; //dane w recordzie: koniec okresu waznosci
    	public boolean isExpired; //dane w recordzie: czy przeterminowany
    	public boolean isNotValidYet; //dane w recordzie: czy nie wazny jeszcze
    	/**
    	 * For type 2 rows, getView stores these bytes as the row's view tag, where the click
    	 * listener finds them.
    	 */
    	byte[] certificate; //dane w recordzie: certyfikat
    	
    	public CertListRecord(boolean clickOn, int type, String owner, String issuer, String dateFrom, String dateTo, boolean isExpired, boolean isNotValidYet, byte[] cert)
    	{
    		this.isClicable= clickOn;
    		this.type= type;
    		this.owner= owner;
    		this.issuer= issuer;
    		this.dateFrom= dateFrom;
    		this.dateTo= dateTo;
    		this.isExpired= isExpired;
    		this.isNotValidYet= isNotValidYet;
    		this.certificate= cert;
    	}
    }
    
	/**
	 * Shows CertListRecord rows with one layout per type 0 to 3.
	 */
	public class CertListAdapter extends ArrayAdapter<CertListRecord> {
		
        private ArrayList<CertListRecord> certs;
        
        public CertListAdapter(Context context, int textViewResourceId, ArrayList<CertListRecord> certs) {
                super(context, textViewResourceId, certs);
                this.certs= certs;
        }
        
        @Override
        public int getViewTypeCount() { return 4; }

        @Override
        public int getItemViewType(int position) {
        	CertListRecord cert= certs.get(position);
    		return cert.type;
        }
        
        @Override
        public boolean isEnabled(int position) {
        	CertListRecord cert= certs.get(position);
    		return cert.isClicable;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v= convertView;
    			CertListRecord cert= certs.get(position);

	            // A layout is inflated only when there is no recycled view; a recycled one already
	            // matches cert.type.
	            if(v== null)
	            {
	                LayoutInflater vi = (LayoutInflater)CMMainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        		switch(cert.type)
	        		{
	        			case(0): { v= vi.inflate(R.layout.certlistseparator, null); break; }
	        			case(1): { v= vi.inflate(R.layout.certlistitemcarddata, null); break; }
	        			case(2): { v= vi.inflate(R.layout.certlistitemcertificate, null); break; }
	        			case(3): { v= vi.inflate(R.layout.certlistitemnocerts, null); break; }
	        		}
	            }
	        	switch(cert.type)
	        	{
	        		case(0):
	        		{
	        			((TextView)v.findViewById(R.id.TcertListSeparator)).setText(cert.owner);
	        			break;
	        		}
	        		case(1):
	        		{
            			((TextView)v.findViewById(R.id.TCardNumber)).setText(cert.owner);
	        			break;
	        		}
	        		case(2):
	        		{
	        			((TextView)v.findViewById(R.id.TCertOwner)).setText(cert.owner);
	        			((TextView)v.findViewById(R.id.TCertIssuer)).setText(cert.issuer);
	        			((TextView)v.findViewById(R.id.TCertValidity)).setText(cert.dateFrom+" - "+cert.dateTo);
	        			((TextView)v.findViewById(R.id.TCertExpired)).setVisibility(cert.isExpired ? View.VISIBLE : View.GONE);
	        			((TextView)v.findViewById(R.id.TCertNotValidYet)).setVisibility(cert.isNotValidYet ? View.VISIBLE : View.GONE);
	        			// Reset on every bind, so a recycled view never keeps the bytes of the row
	        			// it showed before.
	        			v.setTag(cert.certificate);
	        			break;
	        		}
	        		case(3):	((TextView)v.findViewById(R.id.TNoCerts)).setText(cert.owner); break;
	        	}
                return v;
        }
	}
	
    /**
     * Builds the rows in a fixed order: a separator, the card number at position 1, then, when
     * qtInfo exists, its separator, its certificates or no-certificate row and a second separator,
     * otherwise a single separator, and finally the certList rows. With qtInfo null and two
     * certificates the list has five rows: separator, card, separator, certificate, certificate.
     */
    void setCertListAdapter()
    {
		ArrayList<CertListRecord> certs= new ArrayList<CertListRecord>();
		certs.add(new CertListRecord(false, 0, getString(R.string.TCardInfo), null, null, null, false, false, null));
		// Position 1 is fixed to this card row, and the click listener depends on that position.
		certs.add(new CertListRecord(true, 1, CMUtil.spaceCardSerialNr(tInfo.serialNumber), null, null, null, false, false, null));
		
		if(qtInfo!= null)
		{
			certs.add(new CertListRecord(false, 0, getString(R.string.TQCertificateList), null, null, null, false, false, null));
			// With no certificate list, the row also says the PIN is not initialized when
			// CKF_TOKEN_INITIALIZED is clear.
			if(qcertList== null)
			{
				if((qtInfo.flags & CMPKCS11.Const.CKF_TOKEN_INITIALIZED)!= 0) certs.add(new CertListRecord(false, 3, getString(R.string.TNoCertOnCard), null, null, null, false, false, null));
				else certs.add(new CertListRecord(false, 3, getString(R.string.TNoCertOnCard)+"\n"+getString(R.string.TPinNotInitialized), null, null, null, false, false, null));
			}
			else
				for(int i=0; i<qcertList.length; i++)
				{
					try
					{
		                CertificateFactory certFactory= CertificateFactory.getInstance("X.509");
		                InputStream in= new ByteArrayInputStream(qcertList[i]);
	                	X509Certificate x509= (X509Certificate) certFactory.generateCertificate(in);
	                	boolean isExpired= false;
	                	boolean isNotValidYet= false;
						// Checked against the current time: an expired certificate sets isExpired,
						// a not-yet-valid one sets isNotValidYet, and either one only shows a
						// marker, the row stays.
						try { x509.checkValidity(); }
						catch (CertificateExpiredException e) { isExpired= true; }
						catch (CertificateNotYetValidException e) { isNotValidYet= true; }
	        			certs.add(new CertListRecord(true, 2,
	        						CMUtil.extractCommonName(this, x509.getSubjectX500Principal().toString()),
	        						CMUtil.extractCommonName(this, x509.getIssuerX500Principal().toString()),
	        						CMUtil.date2txt(x509.getNotBefore()), CMUtil.date2txt(x509.getNotAfter()),
	        						isExpired, isNotValidYet, qcertList[i]));
					}
					catch(Exception e) { certs.add(new CertListRecord(true, 2, "exception", "", "", "", false, false, qcertList[i])); }
				}
			
			certs.add(new CertListRecord(false, 0, getString(R.string.TnQCertificateList), null, null, null, false, false, null));
		}
		else
			certs.add(new CertListRecord(false, 0, getString(R.string.TCertificateList), null, null, null, false, false, null));
		if(certList== null)
		{
			// Same no-certificate rule as the qcertList section, using tInfo's flags.
			if((tInfo.flags & CMPKCS11.Const.CKF_TOKEN_INITIALIZED)!= 0) certs.add(new CertListRecord(false, 3, getString(R.string.TNoCertOnCard), null, null, null, false, false, null));
			else certs.add(new CertListRecord(false, 3, getString(R.string.TNoCertOnCard)+"\n"+getString(R.string.TPinNotInitialized), null, null, null, false, false, null));
		}
		else
			for(int i=0; i<certList.length; i++)
			{
				try
				{
					CertificateFactory certFactory= CertificateFactory.getInstance("X.509");
			        InputStream in= new ByteArrayInputStream(certList[i]);
		            X509Certificate x509= (X509Certificate) certFactory.generateCertificate(in);
	                boolean isExpired= false;
	                boolean isNotValidYet= false;
					try { x509.checkValidity(); }
					catch (CertificateExpiredException e) { isExpired= true; }
					catch (CertificateNotYetValidException e) { isNotValidYet= true; }
	    			certs.add(new CertListRecord(true, 2,
	    						CMUtil.extractCommonName(this, x509.getSubjectX500Principal().toString()),
	    						CMUtil.extractCommonName(this, x509.getIssuerX500Principal().toString()),
	    						CMUtil.date2txt(x509.getNotBefore()), CMUtil.date2txt(x509.getNotAfter()),
	    						isExpired, isNotValidYet, certList[i]));
				}
				catch(Exception e) { certs.add(new CertListRecord(true, 2, "exception", "", "", "", false, false, certList[i])); }
			}
		ListView listView= (ListView)findViewById(R.id.LVCertList);
		// The simple_list_item_1 resource only satisfies the ArrayAdapter constructor; getView
		// inflates its own layouts.
		CertListAdapter adapter= new CertListAdapter(this, android.R.layout.simple_list_item_1, certs);
		listView.setAdapter(adapter);
    }
    
	private AdapterView.OnItemClickListener certListOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			// Position 1 is the card row; every other enabled position is a certificate row whose
			// tag holds its bytes.
			if(position== 1) //rekord 0 to separator, rekord 1 to dane karty
			{
				Intent intent= new Intent(getApplicationContext(), CMCardInfoActivity.class);
				startActivityForResult(intent, 1);
			}
			else
			{
				try
				{
					byte[] cert= (byte[])v.getTag();
					Intent intent= new Intent(getApplicationContext(), CMCertInfoActivity.class);
					intent.putExtra("certificate", cert);
					startActivityForResult(intent, 2);
				}
				catch(Exception e) { }
			}
	    }
	};

    /**
     * Written by the search thread and read by searchCertFilesHandler after message 1.
     */
    ArrayList<File> certFiles;
	private Handler searchCertFilesHandler = new Handler()
	{
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                	progressDialog.dismiss();
            		CMUtil.unlockScreenOrientation(CMMainActivity.this);
                	// An empty search result shows a warning with the searched path and opens no
                	// chooser.
                	if(certFiles.isEmpty())
                	{
		            	String noCertsFound= getString(R.string.ToNoCertFilesFound)+"\n"+Environment.getExternalStorageDirectory().getAbsolutePath();
		            	CMUtil.ToastWarning(CMMainActivity.this, noCertsFound);
                		break;
                	}
	            	Intent intent =  new Intent(getApplicationContext(), CMImportCertFileChooseActivity.class);
	            	// Each File goes as a separate extra, named "certFile0", "certFile1" and so
	            	// on, in search order.
	            	for(int i=0; i< certFiles.size(); i++) intent.putExtra("certFile"+i, certFiles.get(i));
	            	startActivityForResult(intent, 3);
                    break;
            }
        }
    };
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws from the current static fields for any request code; results other than
        // RESULT_OK leave the screen unchanged.
        if(resultCode== RESULT_OK)
        {
        	readCardFinish();
        }
    }
}
