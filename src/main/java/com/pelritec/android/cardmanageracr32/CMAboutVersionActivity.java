/*
 * Shows the app's version name, read from its own PackageInfo, after a label taken from resources.
 */
package com.pelritec.android.cardmanageracr32;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class CMAboutVersionActivity extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutversion);

		PackageManager pm = getPackageManager();
		String verName = "?";
		
		// Any exception leaves the text view as the layout defines it, because the label is set
		// only after the lookup succeeds.
		try 
		{
			PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			verName = info.versionName;
			
			TextView t = (TextView)findViewById(R.id.TVersionText);
			t.setText(getString(R.string.TVersionText) + " " + verName);
		} 
		catch(Exception e) 
		{
		}
	}
}
