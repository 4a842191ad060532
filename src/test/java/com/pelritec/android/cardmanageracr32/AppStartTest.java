/*
 * Launches the main screen through AppHost with no reader plugged in and checks what the app
 * shows. Without a reader, only the no-reader text is visible and no token info is loaded. The
 * About menu item opens a tabbed screen. Its version and licence tabs are built from the intents
 * the tab host keeps, and their texts are checked.
 */
package com.pelritec.android.cardmanageracr32;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.List;

import standin.AppHost;
import standin.ReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startWithoutReaderShowsNoReaderScreen() {
        ReaderDevice.unplug();
        AppHost host = new AppHost();
        CMMainActivity main = host.launch(CMMainActivity.class);
        // Lets the app finish its start-up work, up to 30 seconds, before the views are read.
        host.idleUntilDone(30000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.TNoReader).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.BNoCard).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.LVCertList).getVisibility());
        // No token info is loaded when no reader is found.
        assertNull(CMMainActivity.tInfo);
    }

    @Test
    public void aboutShowsVersionAndLicenceTabs() {
        ReaderDevice.unplug();
        AppHost host = new AppHost();
        CMMainActivity main = host.launch(CMMainActivity.class);
        host.idleUntilDone(30000);
        shadowOf(main).clickMenuItem(R.id.MIAbout);
        // Runs the activity start that the menu item asked for, so the about screen becomes the
        // top screen.
        host.settle();
        TabActivity about = (TabActivity) host.top();
        assertTrue(about instanceof CMAboutActivity);
        ShadowTabHost tabs = shadowOf(about.getTabHost());
        // The about screen opens on its first tab.
        assertEquals("tab_1", about.getTabHost().getCurrentTabTag());
        // Robolectric's TabHost keeps the tabs' intents; each tab's activity is run as the tab would run it.
        Intent version = shadowOf(tabs.getSpecByTag("tab_1")).getContentAsIntent();
        Activity versionTab = Robolectric.buildActivity(CMAboutVersionActivity.class, version).setup().get();
        assertEquals("Version 1.0", ((TextView) versionTab.findViewById(R.id.TVersionText)).getText().toString());
        assertEquals(about.getString(R.string.TLicense), shadowOf(tabs.getSpecByTag("tab_2")).getIndicatorLabel());
        Intent licence = shadowOf(tabs.getSpecByTag("tab_2")).getContentAsIntent();
        Activity licenceTab = Robolectric.buildActivity(CMAboutLicenseActivity.class, licence).setup().get();
        List<String> texts = new ArrayList<>();
        // Gathers every text on the licence screen, so the licence string can be found wherever it
        // sits in the layout.
        AppHost.collect(licenceTab.getWindow().getDecorView(), texts);
        assertTrue(texts.contains(about.getString(R.string.license)));
    }
}
