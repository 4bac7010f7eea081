/*
 * Supplies fixed SMTP credentials to the mail session when it asks for authentication.
 */
package com.solbetia.iyeah.utils;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class SmtpAuthenticator extends Authenticator {

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        String username = "mailer@app.example";
        String password = "YOUR_SMTP_PASSWORD";
        // When either value is null or empty it returns null, so no credentials are offered.
        if ((username != null) && (username.length() > 0) && (password != null) && (password.length() > 0)) {
            return new PasswordAuthentication(username, password);
        }
        return null;
    }
}
