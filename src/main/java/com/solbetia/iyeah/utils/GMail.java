/*
 * Builds and sends a plain-text mail through JavaMail over SMTP, with authentication and STARTTLS.
 * createEmailMessage must run before sendEmail, because it creates the session and the message
 * that sendEmail uses. Host and port come from system properties and default to
 * smtp.gmail.com:587; the tests point them at a local GreenMail server. The message is rebuilt
 * from the public fields on every call.
 */
package com.solbetia.iyeah.utils;

import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A mail sent through Gmail's SMTP server. Only the public fields are stored, so a mail that
 * could not be sent can be queued in ISexData and read back.
 */
public class GMail implements Cloneable {

    public String fromEmail;
    public String fromPassword;
    public List<String> toEmailList;
    public String emailSubject;
    public String emailBody;

    /**
     * Both are null until createEmailMessage sets them; calling sendEmail first fails on
     * mailSession.
     */
    private Session mailSession;
    private MimeMessage emailMessage;

    public GMail() {
    }

    public GMail(String fromEmail, String fromPassword, List<String> toEmailList, String emailSubject, String emailBody) {
        this.fromEmail = fromEmail;
        this.fromPassword = fromPassword;
        this.toEmailList = toEmailList;
        this.emailSubject = emailSubject;
        this.emailBody = emailBody;
    }

    public MimeMessage createEmailMessage() throws MessagingException {
        // Host and port are settings, so that a run can point them at another server.
        Properties emailProperties = new Properties();
        // The properties are read on every call, so a port changed between two mails takes effect
        // on the next one.
        emailProperties.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
        emailProperties.put("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
        emailProperties.put("mail.smtp.auth", "true");
        emailProperties.put("mail.smtp.starttls.enable", "true");
        mailSession = Session.getInstance(emailProperties, new SmtpAuthenticator());

        emailMessage = new MimeMessage(mailSession);
        emailMessage.setFrom(new InternetAddress(fromEmail));
        // Adds one TO recipient per entry, in list order; ShareActivityTest checks that the user
        // comes first and the other person second.
        for (String toEmail : toEmailList) {
            emailMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(toEmail));
        }
        emailMessage.setSubject(emailSubject);
        emailMessage.setText(emailBody);
        return emailMessage;
    }

    public void sendEmail() throws MessagingException {
        Transport transport = mailSession.getTransport("smtp");
        try {
            // Logs in explicitly with the stored address and password.
            transport.connect(fromEmail, fromPassword);
            transport.sendMessage(emailMessage, emailMessage.getAllRecipients());
        } finally {
            // Closes the transport even when connect or send throws; the exception still reaches
            // the caller.
            transport.close();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the copy shares toEmailList, the session and the message
        // with the original.
        return super.clone();
    }
}
