/*
 * Formats one stored agreement as text in two ways: a short two-line summary of date and one name,
 * and a full form with date, agreement text and an optional location. Both start with the
 * timestamp in day/month/year hours:minutes form.
 */
package com.solbetia.iyeah.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ISexAgreement {

    public String agreementText;
    public String location;
    public boolean toMe;
    public String user2email;
    public String userName;
    public String userName2;
    public Date timestamp;

    @Override
    public String toString() {
        // The summary shows userName when toMe is true and userName2 otherwise, each followed by a
        // newline.
        String strAgreement = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(timestamp) + "\n";
        if (toMe)
            strAgreement += userName;
        else
            strAgreement += userName2;
        strAgreement += "\n";
        return strAgreement;
    }

    public String toStringFull() {
        String strAgreement = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(timestamp) + "\n\n";
        strAgreement += agreementText;
        // A null or empty location adds nothing, so the full text then ends with the agreement
        // text.
        if (location != null && !location.equals(""))
            strAgreement += "\n\n" + location;
        return strAgreement;
    }
}
