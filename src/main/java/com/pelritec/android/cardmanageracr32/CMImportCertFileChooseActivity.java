/*
 * Lists certificate files handed over as "certFile0", "certFile1", ... extras, showing each as its
 * directory above its file name, and opens a password dialog when a .p12 or .pfx entry is tapped.
 * DialogEnterPasswordOnBOkClick then parses the chosen file with CMUtil.parsePfxFile. It rejects a
 * certificate already in CMMainActivity.certList, and also stops when the token's user PIN is
 * locked; otherwise it starts CMImportCertActivity. The click listener and the OK handler share
 * alertDialog, whose password field carries the chosen index as its tag, so the dialog must be
 * shown before OK can run. A RESULT_OK from the import screen is passed back and this screen
 * closes.
 */
package com.pelritec.android.cardmanageracr32;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CMImportCertFileChooseActivity extends Activity {

	/**
	 * Null when no files were passed; otherwise entry i appears at list row i + 1, since row 0 is
	 * the header.
	 */
	private File[] certFiles;
	/**
	 * Replaced on each tap of a .p12 or .pfx entry and null until the first one.
	 */
	AlertDialog alertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.importcertchoosefile);
		
		if(savedInstanceState == null) {
		
			Bundle actParams = getIntent().getExtras();
	
			int i;
			
			// Counts consecutive keys from certFile0 and stops at the first gap, so keys
			// certFile0, certFile1 and certFile3 give two files.
			for(i = 0; actParams.containsKey("certFile" + i); i++);
			
			if(i == 0) certFiles = null;
			else {
				
				certFiles = new File[i];
				
				for(i = 0; i < certFiles.length; i++)
					certFiles[i] = (File)actParams.getSerializable("certFile" + i);
			}
		} else {

			restoreInstanceState(savedInstanceState); 
		}
		
		// The header is added before setCertListAdapter sets the adapter, because ListView on
		// older platform versions rejects headers added after an adapter.
		View lHeader = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.certlistseparator, null);
		((TextView)lHeader.findViewById(R.id.TcertListSeparator)).setText(R.string.TChooseFileCert);
		
		((ListView)findViewById(R.id.LvCertFileList)).addHeaderView(lHeader);
		
		setCertListAdapter();
		
		((ListView)findViewById(R.id.LvCertFileList)).setOnItemClickListener(certFileListOnItemClickListener);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		
		// Uses the same numbered keys as the intent extras, so restoreInstanceState can count them
		// back the same way.
		if(certFiles != null)
			for(int i = 0; i < certFiles.length; i++)
				savedInstanceState.putSerializable("certFile" + i, certFiles[i]);
						
		super.onSaveInstanceState(savedInstanceState);
	}

	
	/**
	 * With no saved keys, certFiles keeps its current value. This runs from onCreate and again
	 * from onRestoreInstanceState; both passes build the same array.
	 */
	void restoreInstanceState(Bundle savedInstanceState) {
		
		int i;
		
		for(i = 0; savedInstanceState.containsKey("certFile" + i); i++);
		
		if(i > 0) {
		
			certFiles = new File[i];
			
			for(i = 0; i < certFiles.length; i++)
				certFiles[i] = (File)savedInstanceState.getSerializable("certFile" + i);
		} else
			return;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		restoreInstanceState(savedInstanceState);
	}

	
	void setCertListAdapter() {
		
		String[] from = new String[]{"header", "text"};
		// The directory goes to TCardInfoItemText and the bare file name to TCardInfoItem, which
		// the click listener reads back.
		int[] to = new int[]{R.id.TCardInfoItemText, R.id.TCardInfoItem};
		
		List<HashMap<String,String>> fillMaps = new ArrayList<HashMap<String,String>>();
		
		if(certFiles != null)
			for(int i = 0; i < certFiles.length; i++)
			{
				HashMap<String, String> map = new HashMap<String, String>();
				// The directory part of the path keeps its trailing separator, e.g.
				// "/sdcard/certs/a.p12" gives "/sdcard/certs/".
				map.put("header", certFiles[i].getAbsolutePath().substring(0, certFiles[i].getAbsolutePath().lastIndexOf(certFiles[i].getName())));
				map.put("text", certFiles[i].getName());
				fillMaps.add(map);
			}
		
		((ListView)findViewById(R.id.LvCertFileList)).setAdapter(new SimpleAdapter (this, fillMaps, R.layout.cardinfoitem, from, to));
	}
	

	private AdapterView.OnItemClickListener certFileListOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						
			String localFileName = ((TextView)v.findViewById(R.id.TCardInfoItem)).getText().toString();
							
			// The extension test ignores case, so "A.PFX" passes; taps on any other file do
			// nothing.
			if(
				!(localFileName.toLowerCase().endsWith(".p12") ||
				localFileName.toLowerCase().endsWith(".pfx"))
			  )
				return;
			
			alertDialog = new AlertDialog.Builder(parent.getContext()).create();
			alertDialog.setMessage(getText(R.string.TEnterPasswordCertFile) + " " + localFileName);
			View ePass = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.passwordedit, null);
			alertDialog.setView(ePass, 8,  0, 8, 4);
			// The dialog is shown first, because alertDialog.findViewById only finds the password
			// field once show has built the dialog's content.
			alertDialog.show();
			// list position includes the header row
			((EditText)alertDialog.findViewById(R.id.DialogEnterPasswordEditText)).setTag(position - 1);
			
			// Keeps the soft keyboard up for typing the password.
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	};
	
	
	public void DialogEnterPasswordOnBOkClick(View view) {
		
		String password = ((EditText)alertDialog.findViewById(R.id.DialogEnterPasswordEditText)).getText().toString();
		// The index set by the click listener is already shifted past the header row, so it
		// indexes certFiles directly.
		int selectedFileIndex = (Integer)((EditText)alertDialog.findViewById(R.id.DialogEnterPasswordEditText)).getTag();
		
		InputStream certStream;
		
		try {
			
			certStream = new BufferedInputStream(new FileInputStream(certFiles[selectedFileIndex]));
		} catch(Exception e) {
			
			// The dialog stays open after this warning.
			CMUtil.ToastWarning(this, getString(R.string.ToCertFileReadError));
			return;
		}
		
		CMUtil.CertAndKey pfxRet = CMUtil.parsePfxFile(this, certStream, password);
		
		// The dialog is dismissed only when parsing returns a result; on null it stays open for
		// another attempt.
		if(pfxRet != null) {
			
			alertDialog.dismiss();
			
			if(CMMainActivity.certList != null) {
				
				int i;
				
				// Linear search by byte content; i equal to the array length afterwards means no
				// match.
				for(i = 0; i < CMMainActivity.certList.length && !Arrays.equals(CMMainActivity.certList[i], pfxRet.encodedCert); i++);
				
				if(i < CMMainActivity.certList.length){
					
					CMUtil.ToastWarning(this, getString(R.string.ToCertificateAlreadyExist));
					return;
				}
			}
					
			// Bit test on the token flags; for example, flags 0x40008 & 0x40000 is non-zero, so
			// the import is refused.
			if((CMMainActivity.tInfo.flags & CMPKCS11.Const.CKF_USER_PIN_LOCKED) != 0) 
				CMUtil.ToastWarning(this, getString(R.string.ToCantImportCertPinLocked));
			else {
				
				Intent intent = new Intent(getApplicationContext(), CMImportCertActivity.class);
				
				// Request code 1 below is the case onActivityResult handles.
				intent.putExtra("mode", 1);
	    		intent.putExtra("certEncoded", pfxRet.encodedCert);
	    		intent.putExtra("keySerialized", pfxRet.serializedKey);
							
	    		startActivityForResult(intent, 1);
			}
		}
	}
	
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

    	super.onActivityResult(requestCode, resultCode, data);
    	
		// Only RESULT_OK for request 1 passes a result back and closes this list; any other result
		// leaves it open.
		if(resultCode == RESULT_OK)
			switch(requestCode) {
			
				case 1:
					
					Intent resultIntent = new Intent();
					setResult(RESULT_OK, resultIntent);
					finish();
					
					break;
			}
	}
}
