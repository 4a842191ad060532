package com.pelritec.android.cardmanageracr32;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.AppHost;
import standin.ReaderDevice;
import standin.SmartCard;

/** The app with the reader plugged in and the sample card in it, and what the tests read of its screens. */
public abstract class AppTestBase {

    protected ReaderDevice device;
    protected SmartCard card;
    protected AppHost host;
    protected CMMainActivity main;

    @Before
    public void plugReaderWithSampleCard() throws Exception {
        device = ReaderDevice.plug();
        card = SmartCard.load(new File("stubs/samplecard"));
        device.insert(card);
        host = new AppHost();
    }

    /** Starts the app and waits until the card is read. */
    protected CMMainActivity start() {
        main = host.launch(CMMainActivity.class);
        host.idleUntilDone(30000);
        return main;
    }

    /** The list of the screen on top. */
    protected ListView list() {
        return findList(host.top().getWindow().getDecorView());
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** Taps row N of the list on top, then lets the host start what it asks for. */
    protected void tap(int row) {
        ListView list = list();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        host.settle();
    }

    /** The texts of row N of the list on top. */
    protected List<String> row(int row) {
        ListView list = list();
        return texts(list.getAdapter().getView(row, null, list));
    }

    protected static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        AppHost.collect(v, texts);
        return texts;
    }

    protected static String toast() {
        return String.join("", AppHost.toast());
    }
}
