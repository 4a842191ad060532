/*
 * Shows the aboutlicense layout as a plain screen, with no state or logic of its own.
 */
package com.pelritec.android.cardmanageracr32;

import android.app.Activity;
import android.os.Bundle;

public class CMAboutLicenseActivity extends Activity 
{

	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutlicense);
    }

}
