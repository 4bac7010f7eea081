/*
 * Tests the screen where the user types the other person's name and email to give consent, and the
 * mail sending behind it. A GreenMail SMTP server on a dynamic port receives the mails. setUp
 * points mail.smtp.host at localhost, and startServer sets mail.smtp.port, which GMail reads each
 * time it builds a message. The tests cover the send sheet and stored agreement, input checks, the
 * live preview and back navigation. They also cover a failed mail being queued and later resent
 * from MainActivity.
 */
package com.solbetia.iyeah;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.solbetia.iyeah.model.ISexAgreement;
import com.solbetia.iyeah.utils.GMail;
import com.solbetia.iyeah.utils.ISexDataManager;
import com.solbetia.iyeah.utils.SendMailTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * Stopped after each test in tearDown, whether or not the test started it.
     */
    private final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    private ISexDataManager dataManager;

    @Before
    public void setUp() {
        dataManager = TestSupport.setUp();
        // System properties stay set across tests in the same JVM, so each test sets what it
        // needs.
        System.setProperty("mail.smtp.host", "localhost");
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private void startServer() {
        greenMail.start();
        // The sender's account, as ShareActivity logs in with it.
        greenMail.setUser("sender@mail.example", "MAIL_PASSWORD_PLACEHOLDER");
        // The dynamic port is only known after start, so it is read here.
        System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static ShareActivity share(String otherName, String otherMail) {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.userNameText)).setText(otherName);
        ((EditText) activity.findViewById(R.id.otherMailText)).setText(otherMail);
        return activity;
    }

    private static void send(ShareActivity activity) {
        // The send button is child 4 of the layout that holds the other person's mail field.
        View content = activity.findViewById(R.id.otherMailText);
        ((ViewGroup) content.getParent()).getChildAt(4).performClick();
    }

    @Test
    public void shareAgreement() throws Exception {
        startServer();
        ShareActivity activity = share("Luis", "luis@example.com");
        send(activity);

        Intent sheet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sheet.getAction());
        // Ana gives consent to Luis, with the text built the same way as in the Bluetooth
        // exchange.
        String agreementText = text(R.string.agreement_me) + " Ana" + text(R.string.agreement_accept) + " Luis.";
        // The sheet shares the agreement, a blank line and the footer.
        assertEquals(agreementText + "\n\n" + text(R.string.agreement_footer), sheet.getStringExtra(Intent.EXTRA_TEXT));

        ISexAgreement stored = dataManager.loadISexData().agreements.get(0);
        assertEquals("Luis", stored.userName2);
        assertEquals(agreementText, stored.agreementText);

        // GreenMail keeps one copy per recipient, so a single mail to two addresses shows up as
        // two messages.
        TestSupport.waitFor(() -> greenMail.getReceivedMessages().length == 2);
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals("iSex - Consentimiento", mails[0].getSubject());
        // Line endings come back as CRLF, so they are turned into \n before comparing with the
        // stored text.
        assertEquals(stored.toStringFull(), ((String) mails[0].getContent()).replace("\r\n", "\n"));
        assertEquals(2, mails[0].getAllRecipients().length);
        assertEquals("ana@example.com", mails[0].getAllRecipients()[0].toString());
        assertEquals("luis@example.com", mails[0].getAllRecipients()[1].toString());
    }

    @Test
    public void shareChecksNameAndEmail() {
        // An empty name or an empty email both give the same share_noName toast.
        send(share("", "luis@example.com"));
        assertEquals(text(R.string.share_noName), ShadowToast.getTextOfLatestToast());
        send(share("Luis", ""));
        assertEquals(text(R.string.share_noName), ShadowToast.getTextOfLatestToast());
        ShareActivity activity = share("Luis", "luis.example.com");
        send(activity);
        // An address without @ is rejected, so nothing is started and nothing is stored.
        assertEquals(text(R.string.share_noMailFormat), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(0, dataManager.loadISexData().agreements.size());
    }

    @Test
    public void previewFollowsTheName() {
        // The preview shows the typed name even while the email is still empty.
        ShareActivity activity = share("Luis", "");
        TextView preview = (TextView) activity.findViewById(R.id.shareText);
        assertEquals(text(R.string.agreement_me) + " Ana" + text(R.string.agreement_accept) + " Luis.",
                preview.getText().toString());
    }

    @Test
    public void backReturnsToConsent() {
        ShareActivity activity = share("", "");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent back = shadowOf(activity).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        // Back from sharing leads to MainActivity with the consent panel visible.
        assertEquals(View.VISIBLE, main.actionContent.getVisibility());

        activity = share("", "");
        // Idles the looper so that the toolbar menu exists before the back item is triggered.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.back, 0);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("fromAgreement", false));
    }

    @Test
    public void failedMailIsQueuedAndSentLater() throws Exception {
        // Binds port 0 to get a free port number and then releases it, so nothing listens there
        // and the send fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("mail.smtp.port", String.valueOf(closed.getLocalPort()));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new SendMailTask(main).execute("sender@mail.example", "MAIL_PASSWORD_PLACEHOLDER",
                Arrays.asList("ana@example.com", "luis@example.com"), "iSex - Consentimiento", "body");
        // The failed send puts the mail in pendingMails with its recipients, subject and body.
        TestSupport.waitFor(() -> dataManager.loadISexData().pendingMails.size() == 1);
        GMail queued = dataManager.loadISexData().pendingMails.get(0);
        assertEquals(Arrays.asList("ana@example.com", "luis@example.com"), queued.toEmailList);
        assertEquals("iSex - Consentimiento", queued.emailSubject);
        assertEquals("body", queued.emailBody);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.pendingMails.getVisibility());
        // A new MainActivity shows the queue size followed by the alert text.
        assertEquals("1 " + text(R.string.pendingMailAlert), main.pendingMailMsg.getText().toString());

        startServer();
        // Once the server is up, tapping the banner resends the queued mail. After that the banner
        // is hidden and the queue is empty.
        main.pendingMails.performClick();
        TestSupport.waitFor(() -> greenMail.getReceivedMessages().length == 2);
        assertEquals("body", greenMail.getReceivedMessages()[0].getContent());
        assertEquals(View.GONE, main.pendingMails.getVisibility());
        assertEquals(0, dataManager.loadISexData().pendingMails.size());
    }
}
