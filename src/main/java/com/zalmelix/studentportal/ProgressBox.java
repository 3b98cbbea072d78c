package com.zalmelix.studentportal;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

/**
 * This is an indeterminate busy dialog that draws R.layout.progress_box in place of
 * ProgressDialog's own view.
 */
public class ProgressBox extends ProgressDialog {

    public ProgressBox(Context context) {
        super(context);
    }

    /**
     * This is a public function which is used through out the application, it just makes it so that we have
     * a standard 'setup' of the ProgressBox (the Dialog letting the user know we are busy and working) around
     * all the Activity Classes.
     *
     * @param mContext
     * @return
     */
    public static ProgressBox setup(Context mContext) {
        // Callers that omit Transparent get false.
        return setup(mContext, false);
    }

    /**
     * This is also a public function which is used through out the application, it just makes it so that we have
     * a standard 'setup' of the ProgressBox (the Dialog letting the user know we are busy and working) around
     * all the Activity Classes.
     *
     * @param mContext
     * @return
     */
    public static ProgressBox setup(Context mContext, boolean Transparent) {
        ProgressBox pbWorking = new ProgressBox(mContext);
        // This has to happen before the dialog's content is set, which onCreate does on the first
        // show(); requesting it after that throws.
        pbWorking.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pbWorking.setCanceledOnTouchOutside(false);
        // The window background is made transparent so only the custom layout is visible.
        pbWorking.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pbWorking.setIndeterminate(true);
        // Neither the back key nor an outside touch closes the box, so code must always call
        // dismiss().
        pbWorking.setCancelable(false);
        return pbWorking;
    }

    /**
     * This is the default onCreate or 'first set of actions to take' function which
     * is called the first time when the object instance (this class) is created.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_box);
    }

    /**
     * This function replace the Standard Dismiss function, we catch the Exception that might happen
     * and do absolutely nothing with it... this prevents the Fatal Errors that occur from this action.
     */
    @Override
    public void dismiss() {
        try {
            // Exceptions are swallowed here, such as the IllegalArgumentException thrown when the
            // window is no longer attached after its Activity has gone.
            super.dismiss();
        } catch (Exception ex) {
        }
    }
}
