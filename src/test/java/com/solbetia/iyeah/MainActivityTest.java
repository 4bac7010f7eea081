/*
 * Robolectric tests of the app's main flow, judged only through what they assert. The launcher
 * opens a splash screen that later starts MainActivity. First-run setup refuses to finish without
 * a name and an email. Menu items and home buttons switch which content panel is visible, and back
 * walks the panels before closing. History lists agreements newest first, and export sends the
 * full text. Most tests store Ana's data with TestSupport.setUp first; firstRunSetup does not, so
 * it starts with no stored user.
 */
package com.solbetia.iyeah;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solbetia.iyeah.model.ISexAgreement;
import com.solbetia.iyeah.utils.ISexDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Ana gives to Luis at 1000 ms, while received (Luis gives to Ana) has the later time of 2000
     * ms.
     */
    private final ISexAgreement given = TestSupport.agreement(false, "given", 1000);
    private final ISexAgreement received = TestSupport.agreement(true, "received", 2000);

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void selectMenu(MainActivity activity, int id) {
        // Runs pending main-looper work first so that the toolbar menu has been filled.
        shadowOf(activity.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solbetia.iyeah");
        assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        assertFalse(splash.isFinishing());

        Intent next = null;
        // Polls up to 100 times at 50 ms, about 5 s, idling the looper each round until the splash
        // starts the next screen. If it never does, next stays null and the assertion below fails.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(splash.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstRunSetup() {
        MainActivity activity = home();
        assertEquals(View.VISIBLE, activity.userContent.getVisibility());
        assertEquals(text(R.string.noEmail), activity.userEmailText.getText().toString());

        // With no name entered, accepting only shows the userRequiered toast.
        activity.acceptTermsBtn.performClick();
        assertTrue(ShadowToast.showedToast(text(R.string.userRequiered)));

        activity.userNameText.setText("Ana");
        activity.saveConfBtn.performClick();
        activity.acceptTermsBtn.performClick();
        assertTrue(ShadowToast.showedToast(text(R.string.emailRequiered)));
        ISexDataManager dataManager = new ISexDataManager(activity);
        // Saving the name stores it, but setup stays false until an email is chosen too.
        assertFalse(dataManager.loadISexData().setup);
        assertEquals("Ana", dataManager.loadISexData().userName);

        activity.userEmailText.performClick();
        // Tapping the email field opens a picker for a result; the test answers with an account
        // name.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ana@example.com"));
        assertEquals("ana@example.com", activity.userEmailText.getText().toString());

        // With both name and email set, accepting stores setup, finishes and starts a new
        // MainActivity.
        activity.acceptTermsBtn.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(dataManager.loadISexData().setup);
        assertEquals("ana@example.com", dataManager.loadISexData().userEmail);

        // The screen is rebuilt from what was stored.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        MainActivity rebuilt = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("Ana", rebuilt.userNameText.getText().toString());
        assertEquals("ana@example.com", rebuilt.userEmailText.getText().toString());
        // After setup the accept button is hidden, home is shown and the consent menu item exists.
        assertEquals(View.GONE, rebuilt.acceptTermsBtn.getVisibility());
        assertEquals(View.VISIBLE, rebuilt.homeContent.getVisibility());
        Toolbar toolbar = (Toolbar) rebuilt.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_consent));
    }

    @Test
    public void navigationAndBack() {
        TestSupport.setUp();
        MainActivity activity = home();
        assertEquals(View.VISIBLE, activity.homeContent.getVisibility());

        selectMenu(activity, R.id.action_user);
        assertEquals(View.VISIBLE, activity.userContent.getVisibility());
        assertEquals(View.GONE, activity.homeContent.getVisibility());
        selectMenu(activity, R.id.action_consent);
        assertEquals(View.VISIBLE, activity.actionContent.getVisibility());
        assertEquals(View.GONE, activity.userContent.getVisibility());
        selectMenu(activity, R.id.action_home);
        assertEquals(View.VISIBLE, activity.homeContent.getVisibility());

        // Home children 0, 1 and 2 open the agree menu, the user panel and help, as the asserts
        // show.
        activity.homeContent.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, activity.agreeMenu.getVisibility());
        // Back from a panel returns to home and resets mainText to the intro text.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.homeContent.getVisibility());
        assertEquals(text(R.string.introText), activity.mainText.getText().toString());
        activity.homeContent.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, activity.userContent.getVisibility());
        // The first back from the user panel returns to home without closing; a second back from
        // home closes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void help() {
        TestSupport.setUp();
        MainActivity activity = home();
        activity.homeContent.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, activity.helpContent.getVisibility());
        assertEquals(View.GONE, activity.homeContent.getVisibility());
        assertEquals(text(R.string.action_help), activity.mainText.getText().toString());
    }

    @Test
    public void historyNewestFirst() {
        // Agreements stored while the screen is in the background show when it comes back.
        TestSupport.setUp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Stores the agreements after the activity is built, so only the pause and resume can make
        // them appear.
        TestSupport.setUp(given, received);
        controller.pause().resume();
        MainActivity activity = controller.get();
        selectMenu(activity, R.id.action_consent);
        // Child 2 of the agree menu opens the history.
        activity.agreeMenu.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, activity.historyListLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.historyLayout.getVisibility());
        assertEquals(View.GONE, activity.noHistoryText.getVisibility());

        ListView list = activity.historyList;
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View first = adapter.getView(0, null, list);
        View second = adapter.getView(1, null, list);
        assertTrue(((android.widget.TextView) first.findViewById(R.id.agreementText)).getText().toString().contains("Luis"));
        // Row 0 is received (toMe true, newer) with the email icon; row 1 is given with email2.
        // This shows the newest-first order.
        assertEquals(R.drawable.email, shadowOf(first.findViewById(R.id.agreementIcon).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.email2, shadowOf(second.findViewById(R.id.agreementIcon).getBackground()).getCreatedFromResId());

        first.findViewById(R.id.row).performClick();
        assertEquals(View.VISIBLE, activity.agreementDetailLayout.getVisibility());
        // Tapping a row shows that agreement's full text.
        assertEquals(received.toStringFull(), activity.agreementDetailText.getText().toString());

        activity.hideHistory(null);
        assertEquals(View.VISIBLE, activity.agreeMenu.getVisibility());
        assertEquals(View.GONE, activity.agreementDetailLayout.getVisibility());
    }

    @Test
    public void export() {
        TestSupport.setUp(given, received);
        MainActivity activity = home();
        activity.exportBtn.performClick();

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text starts with the export title, holds each agreement's full text and ends
        // with the footer.
        String exported = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(exported.startsWith(text(R.string.export_file_title)));
        assertTrue(exported.contains(given.toStringFull()));
        assertTrue(exported.contains(received.toStringFull()));
        assertTrue(exported.endsWith(text(R.string.export_footer)));
    }

    @Test
    public void exportWithNoAgreements() {
        TestSupport.setUp();
        MainActivity activity = home();
        // With no agreements the button is hidden; calling the handler anyway starts nothing and
        // shows a toast.
        assertEquals(View.GONE, activity.exportBtn.getVisibility());
        activity.exportHistory(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(text(R.string.export_agreements_nothing), ShadowToast.getTextOfLatestToast());
    }
}
