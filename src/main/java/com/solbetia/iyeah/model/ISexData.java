/*
 * Holds the app's whole saved state: a setup flag, the user's name and email, the agreement
 * history and mails still waiting to be sent. It is written to and read from JSON as one object,
 * so each public field becomes part of the stored form.
 */
package com.solbetia.iyeah.model;

import com.solbetia.iyeah.utils.GMail;

import java.util.ArrayList;
import java.util.List;

public class ISexData {

    public boolean setup;
    public List<ISexAgreement> agreements;
    public List<GMail> pendingMails;

    public String userName;
    public String userEmail;

    public ISexData() {
        setup = false;
        agreements = new ArrayList<>();
        pendingMails = new ArrayList<>();
        userName = "";
        userEmail = "";
    }

    /**
     * Builds a new list in reverse index order, so the last stored agreement comes first; the
     * stored list itself is left unchanged.
     */
    public List<ISexAgreement> sortAgreements() {
        List<ISexAgreement> sortedAgreements = new ArrayList<>();
        for (int i = agreements.size() - 1; i >= 0; i--) {
            sortedAgreements.add(agreements.get(i));
        }
        return sortedAgreements;
    }

    public void addPendingMail(GMail mail) {
        // The field is public and can be set to null, so the list is created on demand before
        // adding.
        if (pendingMails == null)
            pendingMails = new ArrayList<>();
        pendingMails.add(mail);
    }
}
