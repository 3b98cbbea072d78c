package com.zalmelix.studentportal;

import android.app.Activity;
import android.os.Bundle;

/**
 * This class is a simple Activity Class that just shows an Offline Message which will be shown
 * when there is no internet or mobile data connection on the Phone.
 */
public class Offline extends Activity {

    /**
     * In the default onCreate function of the class the buttons, images, lists, etc. on the
     * different sections are wired up (mapped) to the class variables
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This only shows the layout; nothing in this class checks the connection or closes the
        // screen.
        setContentView(R.layout.offline);
    }
}
