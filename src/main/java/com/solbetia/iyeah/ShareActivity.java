package com.solbetia.iyeah;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solbetia.iyeah.model.ISexAgreement;
import com.solbetia.iyeah.model.ISexData;
import com.solbetia.iyeah.utils.ISexDataManager;
import com.solbetia.iyeah.utils.SendMailTask;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * La clase ShareActivity
 *
 * Mostrará el texto del acuerdo modificable por el usuario,
 * lo guardará en el historial y lo compartirá
 *
 **/

public class ShareActivity extends AppCompatActivity {

    private ISexDataManager dataManager;
    private ISexData iSexData;
    private TextView shareText;
    private EditText userNameText;
    private EditText otherMailText;

    private String textToShare;

    /**
     * Rereads the stored data in onResume so the agreement text and the saved list reflect changes
     * made elsewhere.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.dataManager = new ISexDataManager(this);
        this.iSexData = this.dataManager.loadISexData();

        shareText = (TextView) findViewById(R.id.shareText);
        userNameText = (EditText) findViewById(R.id.userNameText);
        otherMailText = (EditText) findViewById(R.id.otherMailText);

        userNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the preview on every keystroke in the other-user name field.
                updateAgreementText();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        updateAgreementText();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Both the Back menu item and the system Back reopen MainActivity on the consent panel and
        // finish this activity.
        if(id == R.id.back){
            Intent intent = new Intent().setClass(this, MainActivity.class);
            intent.putExtra("fromAgreement", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent().setClass(this, MainActivity.class);
        intent.putExtra("fromAgreement", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.iSexData = this.dataManager.loadISexData();
    }

    /**
     * Actualiza el texto del acuerdo con el texto contenido en el campo destinado para ello a un usuario determinado
     */
    public void updateAgreementText(){
        String otherUser = userNameText.getText().toString().trim();
        if( otherUser.equals("") ){
            // Placeholder blank shown while no other name is typed.
            otherUser = " ___ ";
        }
        this.textToShare = getString(R.string.agreement_me) + " " +
                iSexData.userName + getString(R.string.agreement_accept) + " " + otherUser +
                ".";

        shareText.setText(this.textToShare);
    }

    public void sendAgreement(View view){
        String userName = userNameText.getText().toString();
        String mail = otherMailText.getText().toString();
        String userNameStr = userName.trim();

        if( userNameStr.equals("") ){
            Toast.makeText(this, R.string.share_noName, Toast.LENGTH_SHORT).show();
        }else{
            // An empty email shows the same no-name message as an empty name.
            if( mail.equals("") ){
                Toast.makeText(this, R.string.share_noName, Toast.LENGTH_SHORT).show();
            }else{
                if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                    Toast.makeText(this, R.string.share_noMailFormat, Toast.LENGTH_SHORT).show();
                }else{
                    sendSharingActivity(userNameStr, mail);
                }
            }

        }

    }

    /**
     * Comparte el acuerdo, lo guarda y lo envía por email
     * @param otherUserName nombre de la otra persona
     * @param otherEmail email de la otra persona
     */
    private void sendSharingActivity(String otherUserName, String otherEmail){

        // The system share sheet opens first. The agreement is then saved and emailed whether or
        // not the user finishes sharing.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, this.textToShare + "\n\n" + getString(R.string.agreement_footer));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);


        // Guardamos el acuerdo
        ISexAgreement iSexAgreement = saveAgreement(false, this.iSexData.userName, otherUserName, this.textToShare);


        // Enviamos el acuerdo por emails

        // Emails
        String emailsString = this.iSexData.userEmail;
        // Recipients are the user's own email plus the other email, joined with a comma and then
        // split on commas with surrounding spaces trimmed.
        if( !otherEmail.equals("") ){
            emailsString = emailsString + "," + otherEmail;
        }
        List<String> to = Arrays.asList(emailsString.split("\\s*,\\s*"));

        // Email Title
        String title = "iSex - Consentimiento";

        // Agreement body
        String message = iSexAgreement.toStringFull();

        SendMailTask sendMailTask = new SendMailTask(this);

        Log.i("SendMailActivity", "To List: " + to);
        sendMailTask.execute("sender@mail.example", "MAIL_PASSWORD_PLACEHOLDER", to, title, message);

    }

    /**
     * Guarda un acuerdo con los datos para un usuario determinado
     * @param toMe si el acuerdo va dirigido al usuario
     * @param userName nombre del usuario
     * @param otherUserName nombre de la otra persona
     * @param textAgreement texto del acuerdo
     * @return el acuerdo guardado
     */
    private ISexAgreement saveAgreement(boolean toMe, String userName, String otherUserName, String textAgreement){
        ISexAgreement iSexAgreement = new ISexAgreement();
        iSexAgreement.toMe = toMe;
        iSexAgreement.agreementText = textAgreement;
        iSexAgreement.userName = userName;
        iSexAgreement.userName2 = otherUserName;
        iSexAgreement.timestamp = new Date();
        // Appends to the in-memory list, saves it, then reloads it so iSexData matches what is
        // stored. The returned object is the one built here, not the reloaded copy.
        this.iSexData.agreements.add(iSexAgreement);
        this.dataManager.saveISexData(this.iSexData);
        this.iSexData = this.dataManager.loadISexData();
        return iSexAgreement;
    }


}
