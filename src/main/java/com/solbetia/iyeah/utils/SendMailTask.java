/*
 * Sends one mail off the UI thread through GMail, and on any failure stores the mail in the saved
 * data's pending list for a later resend. The hooks around the background step do nothing.
 */
package com.solbetia.iyeah.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.solbetia.iyeah.model.ISexData;

import java.util.List;

public class SendMailTask extends AsyncTask {

    private ProgressDialog statusDialog;
    private Activity sendMailActivity;

    public SendMailTask(Activity activity) {
        sendMailActivity = activity;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object... args) {

        GMail gMail = null;
        try {
            Log.i("SendMailTask", "About to instantiate GMail...");
            // Callers must pass at least five arguments in this order, with the third a List of
            // strings; anything else fails here and goes to the catch.
            gMail = new GMail(args[0].toString(), args[1].toString(), (List<String>)args[2], args[3].toString(), args[4].toString());
            gMail.createEmailMessage();
            gMail.sendEmail();
            Log.i("SendMailTask", "Mail Sent.");
        } catch (Exception e) {
            Log.e("SendMailTask", e.getMessage(), e);
            // The activity serves as the Context for shared preferences, so the pending mail lands
            // in the same store loadISexData reads.
            ISexDataManager isexDataManager = new ISexDataManager(sendMailActivity);
            try {
                ISexData data = isexDataManager.loadISexData();
                // A mail that could not be built has nothing to resend.
                if (gMail != null) data.addPendingMail(gMail);
                // Load, add and save run as one step; a failure in any of them is only printed,
                // and the mail is then not kept.
                isexDataManager.saveISexData(data);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Object... values) {
    }

    @Override
    public void onPostExecute(Object result) {
    }
}
