package com.pelritec.android.cardmanageracr32;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

/**
 * Two-tab about screen. Each tab hosts its own activity through an intent.
 */
public class CMAboutActivity extends TabActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();
        
        // Tab for About Version
        TabSpec aboutVersionSpec = tabHost.newTabSpec("tab_1");
        // setting Title and Icon for the Tab
        aboutVersionSpec.setIndicator(this.getString(R.string.TVersionInfo), res.getDrawable(R.drawable.ic_menu_info_details));
        // The tab content is a separate activity run inside this TabActivity.
        Intent aboutVersionIntent = new Intent(this, CMAboutVersionActivity.class);
        aboutVersionSpec.setContent(aboutVersionIntent);

        // Tab for About License
        TabSpec aboutLicenseSpec = tabHost.newTabSpec("tab_2");	
        aboutLicenseSpec.setIndicator(this.getString(R.string.TLicense), res.getDrawable(R.drawable.file));
        Intent aboutLicenseIntent = new Intent(this, CMAboutLicenseActivity.class);
        aboutLicenseSpec.setContent(aboutLicenseIntent);
        
        // Adding all TabSpec to TabHost
        tabHost.addTab(aboutVersionSpec); // Adding version tab
        // Tabs are indexed in the order added, so index 0 below is the version tab.
        tabHost.addTab(aboutLicenseSpec); // Adding license tab
        
        //set first tab active
		tabHost.setCurrentTab(0);
    }
}
