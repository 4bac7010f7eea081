/*
 * Runs one screen that switches between four content panels (home, user settings, help,
 * agreements) by changing their visibility, driven by the options menu and by view click handlers.
 * The shared state is the ISexData record that ISexDataManager loads and saves. onCreate, onResume
 * and checkPendingMails reload it from storage, and the handlers change it and save it back. The
 * string menu names the panel on screen for Back handling, while menuId holds the last chosen menu
 * item, which loadContent replays on resume. Until setup is true only the user panel shows and the
 * options menu stays empty; acceptTerms sets setup and restarts the activity.
 */
package com.solbetia.iyeah;

import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.solbetia.iyeah.model.ISexAgreement;
import com.solbetia.iyeah.model.ISexData;
import com.solbetia.iyeah.utils.AgreementsAdapter;
import com.solbetia.iyeah.utils.GMail;
import com.solbetia.iyeah.utils.ISexDataManager;
import com.solbetia.iyeah.utils.SendMailTask;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private ISexDataManager dataManager;
    private ISexData iSexData;

    LinearLayout historyLayout;
    LinearLayout pendingMails;
    LinearLayout historyListLayout;
    LinearLayout agreementDetailLayout;
    TextView agreementDetailText;
    ListView historyList;
    TextView mainText2;
    LinearLayout agreeMenu;
    TextView mainText;
    TextView userNameText;
    TextView userEmailText;
    LinearLayout exportBtn;
    TextView acceptTermsFirstTime;
    TextView acceptTermsBtn;
    TextView saveConfBtn;
    TextView noHistoryText;
    TextView pendingMailMsg;
    ScrollView scrollHistView;

    LinearLayout homeContent;
    LinearLayout userContent;
    LinearLayout helpContent;
    LinearLayout actionContent;

    /**
     * Panel on screen: empty for home, otherwise action_help, action_user or action_consent;
     * onBackPressed branches on it.
     */
    String menu = "";
    /**
     * Last chosen options item id, or 0 after mainMenu; loadContent matches no item for 0, so a
     * resume while on home leaves the panels untouched.
     */
    int menuId;

    public static int REQUEST_READ_PHONE_STATE = 77;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dataManager = new ISexDataManager(this);
        iSexData = this.dataManager.loadISexData();

        scrollHistView = (ScrollView) findViewById(R.id.scrollHistView);
        historyList = (ListView) findViewById(R.id.historyList);
        historyLayout = (LinearLayout) findViewById(R.id.historyLayout);
        mainText = (TextView) findViewById(R.id.mainText);
        mainText2 = (TextView) findViewById(R.id.mainText2);
        agreementDetailText = (TextView) findViewById(R.id.agreementDetailText);
        userNameText = (TextView) findViewById(R.id.userNameText);
        userEmailText = (TextView) findViewById(R.id.userEmailText);
        exportBtn = (LinearLayout) findViewById(R.id.exportBtn);
        noHistoryText = (TextView) findViewById(R.id.noHistoryText);
        homeContent = (LinearLayout) findViewById(R.id.homeContent);
        pendingMails = (LinearLayout) findViewById(R.id.pendingMails);
        userContent = (LinearLayout) findViewById(R.id.userContent);
        helpContent = (LinearLayout) findViewById(R.id.helpContent);
        actionContent = (LinearLayout) findViewById(R.id.actionContent);
        agreeMenu = (LinearLayout) findViewById(R.id.agreeMenu);
        historyListLayout = (LinearLayout) findViewById(R.id.historyListLayout);
        agreementDetailLayout = (LinearLayout) findViewById(R.id.agreementDetailLayout);
        acceptTermsBtn = (TextView) findViewById(R.id.acceptTermsBtn);
        pendingMailMsg = (TextView) findViewById(R.id.pendingMailMsg);
        acceptTermsFirstTime = (TextView) findViewById(R.id.acceptTermsFirstTime);
        saveConfBtn = (TextView) findViewById(R.id.saveConfBtn);

        userNameText.setText("");
        if(this.iSexData.userName != null){
            userNameText.setText(this.iSexData.userName);
        }

        userEmailText.setText("");
        if(this.iSexData.userEmail != null){
            userEmailText.setText(this.iSexData.userEmail);
        }

        // The field shows the noEmail text instead of staying blank; acceptTerms checks
        // iSexData.userEmail rather than this field, so the placeholder never passes as an email.
        if(userEmailText.getText().equals("")){
            userEmailText.setText(getString(R.string.noEmail));
        }

        // The history list is filled before a panel is chosen, so it is ready if the agreements
        // panel opens straight away.
        loadHistoryList();

        // First run: the user panel is forced, and the accept buttons stay visible because only
        // the else branch hides them.
        if (!this.iSexData.setup) {
            loadConfig();
        }else{
            mainMenu();
            // ShareActivity's Back paths relaunch this activity with fromAgreement set to true, so
            // the agreements panel reopens instead of home.
            boolean fromAgreement = this.getIntent().getBooleanExtra("fromAgreement", false);
            if( fromAgreement ){
                menuId = R.id.action_consent;
                hideContents();
                loadContent();
                menu = "action_consent";
            }
            acceptTermsBtn.setVisibility(View.GONE);
            acceptTermsFirstTime.setVisibility(View.GONE);
        }

        checkPendingMails();

    }

    /**
     * Comprueba si hay emails pendientes de enviar y muestra la opcion en el menu principal
     */
    public void checkPendingMails(){
        // Reloading here replaces the in-memory iSexData with the stored copy, so any change must
        // already be saved before this is called.
        this.iSexData = this.dataManager.loadISexData();
        pendingMails.setVisibility(View.GONE);
        if ((this.iSexData.pendingMails != null) && (this.iSexData.pendingMails.size() > 0)) {
            Log.i("SendMailTask", "Emails por enviar: " + this.iSexData.pendingMails.size());
            String pendingMailString = this.iSexData.pendingMails.size() + " " + getString(R.string.pendingMailAlert);
            pendingMailMsg.setText(pendingMailString);
            pendingMails.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Envía los emails pendientes
     */
    public void sendPendingEmails(View view) {

        // Pending mails are copied, then cleared and saved before any task starts, so a mail
        // handed to a SendMailTask is no longer stored as pending. The closing checkPendingMails
        // then reloads the empty list and hides the banner.
        List<GMail> gMails = cloneList(this.iSexData.pendingMails);
        this.iSexData.pendingMails = new ArrayList<>();
        this.dataManager.saveISexData(this.iSexData);

        for(GMail iSexMail : gMails) {
            SendMailTask sendMailTask = new SendMailTask(this);
            sendMailTask.execute(iSexMail.fromEmail, iSexMail.fromPassword, iSexMail.toEmailList, iSexMail.emailSubject, iSexMail.emailBody);
        }
        checkPendingMails();

    }

    /**
     * Request code that onActivityResult matches to recognise the account picker's reply.
     */
    int REQUEST_CODE_PICK_ACCOUNT = 247;


    public void loadAccounts(View view){
        // The picker lists only Google and legacy IMAP account types; the chosen name arrives in
        // onActivityResult.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google", "com.google.android.legacyimap"},
                false, null, null, null, null);
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    /**
     * Clona una lista
     */
    public static List<GMail> cloneList(List<GMail> list) {
        // If any item's clone throws, the loop stops and the partial copy is returned. For
        // example, with three items and the second failing, the result holds only the first.
        List<GMail> clone = new ArrayList<GMail>(list.size());
        try {
            for (GMail item : list) clone.add((GMail) item.clone());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return clone;
    }

    /**
     * Needs a non-blank name field and a saved, non-empty email. On success it saves setup,
     * finishes and restarts with the same intent, so onCreate takes the setup branch and the
     * options menu inflates.
     */
    public void acceptTerms(View view){
        String userName = (userNameText.getText() != null) ? userNameText.getText().toString(): "";
        userName = userName.trim();

        if(userName.equals("")){
            Toast.makeText(this, getString(R.string.userRequiered), Toast.LENGTH_SHORT).show();
        }else{
            if( (this.iSexData.userEmail != null) && !this.iSexData.userEmail.equals("") ){
                this.iSexData.setup = true;
                this.dataManager.saveISexData(this.iSexData);

                Toast.makeText(this, R.string.userNameSaved, Toast.LENGTH_SHORT).show();
                Intent intent = this.getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                startActivity(intent);
            }else{
                Toast.makeText(this, getString(R.string.emailRequiered), Toast.LENGTH_SHORT).show();
            }
        }
        // Runs on every path, including failed checks, so the typed name is saved even when setup
        // is refused.
        saveUserName();
    }

    public void saveUserName(View view){
        saveUserName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored, leaving the stored email unchanged.
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT && resultCode == RESULT_OK){
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            this.iSexData.userEmail = email;
            this.userEmailText.setText(email);
            this.dataManager.saveISexData(this.iSexData);

            Toast.makeText(this, getString(R.string.userEmailSaved) + " " + email, Toast.LENGTH_SHORT).show();

        }
    }



    /**
     * Rellena la lista de acuerdos
     */
    private void loadHistoryList() {

        if ((this.iSexData.agreements != null) && (this.iSexData.agreements.size() > 0)) {
            // The adapter gets the sorted agreements, while setListHeight below sizes from the
            // unsorted list.
            AgreementsAdapter listAdapter = new AgreementsAdapter(this, this.iSexData.sortAgreements());
            historyList.setAdapter(listAdapter);
            setListHeight(this.iSexData.agreements, historyList);
            historyList.setVisibility(View.VISIBLE);
            historyLayout.setVisibility(View.VISIBLE);
            exportBtn.setVisibility(View.VISIBLE);
            noHistoryText.setVisibility(View.GONE);
        } else {
            historyList.setVisibility(View.GONE);
            historyLayout.setVisibility(View.GONE);
            exportBtn.setVisibility(View.GONE);
            noHistoryText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Ajusta el tamaño del listview
     * @param items elementos de la lista
     * @param listView listview a ajustar
     */
    private void setListHeight(List<?> items, ListView listView) {
        // Fixes the list's height to the total of its rows so it doesn't scroll on its own; with
        // no adapter yet, the height is left as it is.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < items.size(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Only this second measure counts: each row is measured at the exact screen width with
            // unbounded height, so wrapped text gives its real height.
            listItem.measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // One divider is counted per item, plus padding on both ends. For example, three 100px
        // rows, a 2px divider and 16px padding give 300 + 6 + 32 = 338.
        params.height = totalHeight + (listView.getDividerHeight() * items.size() + (int) getResources().getDimension(R.dimen.padding) * 2);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        if (iSexData.setup) {
            // Before setup no items are inflated, so the user can't leave the user panel through
            // the menu.
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        menuId = item.getItemId();
        // Clearing all panels first means an id that loadContent doesn't match leaves the content
        // area empty.
        hideContents();

        loadContent();

        return super.onOptionsItemSelected(item);
    }

    private void loadContent(){

        if(menuId == R.id.action_user){
            loadConfig();
        }else

        if(menuId == R.id.action_help){
            showHelp();
        }else

        if(menuId == R.id.action_consent){
            showAgreement();
        }else

        if(menuId == R.id.action_home){
            mainMenu();
        }

    }

    private void showHelp(){
        // Every panel method clears the others first, so only one panel is visible at a time.
        hideContents();

        mainText.setText(getString(R.string.action_help));
        helpContent.setVisibility(View.VISIBLE);
        mainText2.setVisibility(View.GONE);

        menu = "action_help";
    }

    public void showHelp(View view){
        showHelp();
    }

    private void showAgreement(){
        hideContents();

        mainText.setText(getString(R.string.action_consent));
        actionContent.setVisibility(View.VISIBLE);
        mainText2.setVisibility(View.GONE);

        // Opening the agreements panel always resets it to its submenu, hiding the history list
        // and any detail shown before.
        agreeMenu.setVisibility(View.VISIBLE);
        historyListLayout.setVisibility(View.GONE);
        agreementDetailLayout.setVisibility(View.GONE);

        menu = "action_consent";
    }

    public void showAgreement(View view){
        showAgreement();
    }

    private void loadConfig(){
        hideContents();

        mainText.setText(getString(R.string.action_user));
        mainText2.setVisibility(View.GONE);
        userContent.setVisibility(View.VISIBLE);

        menu = "action_user";

        // This button is shown whenever the user panel opens, whereas the accept buttons are
        // hidden only after setup.
        saveConfBtn.setVisibility(View.VISIBLE);
    }

    public void loadConfig(View view){
        loadConfig();
    }

    @Override
    public void onBackPressed() {
        // Home, or an unfinished setup, closes the activity, and any named panel goes back home.
        // showHistory and showDetail don't change menu, so Back from them also returns home rather
        // than to the agreement submenu.
        if (menu.equals("") || (iSexData == null || !iSexData.setup)) {
            finish();
        }else if( menu.equals("action_help") || menu.equals("action_user")|| menu.equals("action_consent")){
            if(iSexData != null && iSexData.setup){
                mainMenu();
            }
        }else if(iSexData != null && iSexData.setup){
            loadContent();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading picks up agreements and pending mails saved by other screens, such as
        // ShareActivity, before the list and banner are redrawn.
        this.iSexData = this.dataManager.loadISexData();
        if(this.iSexData != null){
            loadHistoryList();
            // Reshows the panel for the last chosen item without clearing the others first; after
            // mainMenu, menuId is 0 and nothing changes.
            loadContent();
            checkPendingMails();
        }

    }

    private void mainMenu(){
        hideContents();
        homeContent.setVisibility(View.VISIBLE);
        mainText2.setVisibility(View.VISIBLE);
        mainText.setText(getString(R.string.introText));
        // Empty menu marks home so the next Back finishes the activity, and menuId 0 keeps home when
        // the activity resumes.
        menu = "";
        menuId = 0;
    }

    private void hideContents(){
        homeContent.setVisibility(View.GONE);
        userContent.setVisibility(View.GONE);
        helpContent.setVisibility(View.GONE);
        actionContent.setVisibility(View.GONE);
    }

    public void openBlueToothActivity(View view){
        Intent intent = new Intent().setClass(this, BluetoothActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void openShareActivity(View view){
        Intent intent = new Intent().setClass(this, ShareActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void showHistory(View view){
        agreeMenu.setVisibility(View.GONE);
        historyListLayout.setVisibility(View.VISIBLE);
        agreementDetailLayout.setVisibility(View.GONE);
        // Scrolls back to the top so the list opens at its first entry.
        scrollHistView.smoothScrollTo(0,0);
    }

    public void hideHistory(View view){
        agreeMenu.setVisibility(View.VISIBLE);
        historyListLayout.setVisibility(View.GONE);
        agreementDetailLayout.setVisibility(View.GONE);
    }

    public void showDetail(String text){
        agreementDetailLayout.setVisibility(View.VISIBLE);
        agreeMenu.setVisibility(View.GONE);
        historyListLayout.setVisibility(View.GONE);
        agreementDetailText.setText(text);
    }
    
    public void saveUserName() {
        // The raw text is saved untrimmed, and an empty name is accepted here; only acceptTerms
        // rejects a blank name.
        String userName = userNameText.getText().toString();
        this.iSexData.userName = userName;
        this.dataManager.saveISexData(this.iSexData);
        Toast.makeText(this, R.string.userNameSaved, Toast.LENGTH_SHORT).show();
    }

    public void exportHistory(View view){
        // An empty list only shows a toast. Otherwise each agreement's full text, with three blank
        // lines after it, follows the title, the footer is added, and the result goes to any app
        // that handles plain-text ACTION_SEND.
        if ((this.iSexData.agreements != null) && (this.iSexData.agreements.size() == 0)) {
            Toast.makeText(this, R.string.export_agreements_nothing, Toast.LENGTH_SHORT).show();
        }else{
            String textToExport = getString(R.string.export_file_title) + "\n\n\n";
            for (ISexAgreement agreement : this.iSexData.agreements) {
                textToExport += agreement.toStringFull();
                textToExport += "\n\n\n";
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, textToExport + "\n\n" + getString(R.string.export_footer));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

}
