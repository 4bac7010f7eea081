/*
 * Lets two phones that are already paired record a consent agreement over a Bluetooth RFCOMM link.
 * onCreate loads the stored data, then either finishes when there is no adapter, asks the user to
 * turn Bluetooth on (start then waits for onActivityResult), or calls start at once. start shows
 * the paired devices, and a tap connects from a new thread as the giver. A second thread listens
 * on the same service UUID and treats each peer it accepts as giving consent to this user. Both
 * paths end in exchange, which trades names and emails and saves the agreement. onDestroy closes
 * the server socket, which ends the listening thread.
 */
package com.solbetia.iyeah;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.solbetia.iyeah.model.ISexAgreement;
import com.solbetia.iyeah.model.ISexData;
import com.solbetia.iyeah.utils.ISexDataManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * La clase BluetoothActivity
 *
 * Da el consentimiento cara a cara: el teléfono que toca al otro, ya vinculado por Bluetooth, da su
 * consentimiento y el que escucha lo recibe. Cada uno envía su nombre y su email, una línea cada uno.
 **/

public class BluetoothActivity extends AppCompatActivity {

    /**
     * The client socket and the server record both use this UUID, so a phone only finds the
     * matching service. It is package-private, and BluetoothActivityTest uses it to ask for the
     * peer's socket.
     */
    static final UUID APP_UUID = UUID.fromString("6f1d3c52-8a4e-4b7a-9c0e-1a2b3c4d5e6f");
    /**
     * Request code that onActivityResult matches.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private ISexDataManager dataManager;
    /**
     * Supplies the user's own name and email for sending; exchange reloads it before it adds an
     * agreement.
     */
    private ISexData iSexData;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Kept in the same order as the names in the list, so a click position indexes straight into
     * it.
     */
    private List<BluetoothDevice> devices;
    /**
     * Volatile because the listening thread writes it while onDestroy and the tests read it from
     * other threads.
     */
    volatile BluetoothServerSocket serverSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.dataManager = new ISexDataManager(this);
        this.iSexData = this.dataManager.loadISexData();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without Bluetooth hardware the default adapter is null, so the screen shows a toast and
        // closes.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_none, Toast.LENGTH_SHORT).show();
            finish();
        } else if (!bluetoothAdapter.isEnabled()) {
            // Nothing is listed and nothing listens until the user agrees; a refusal leaves the
            // screen empty.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            start();
        }
    }

    /**
     * Lista los teléfonos vinculados y espera en segundo plano a que otro se conecte
     */
    private void start() {
        // Copies the bonded set into a list to fix an order. With no paired phones the list is
        // empty, but the listener still starts.
        devices = new ArrayList<>(bluetoothAdapter.getBondedDevices());
        List<String> names = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            names.add(device.getName());
        }
        ListView deviceList = (ListView) findViewById(R.id.deviceList);
        deviceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final BluetoothDevice device = devices.get(position);
                // connect blocks, so each tap gets its own thread off the main thread; a failure
                // is only logged.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(APP_UUID);
                            socket.connect();
                            // toMe is false because on this side this phone's user gives consent
                            // to the peer.
                            exchange(socket, false);
                        } catch (IOException e) {
                            Log.e("BluetoothActivity", "Connect failed", e);
                        }
                    }
                }.start();
            }
        });

        new Thread() {
            @Override
            public void run() {
                try {
                    // Kept in the field so that onDestroy can close it.
                    serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(getString(R.string.app_name), APP_UUID);
                    // Serves one peer at a time, because the next accept waits until exchange
                    // returns. An IOException thrown by exchange also leaves the loop and ends
                    // listening.
                    while (true) {
                        exchange(serverSocket.accept(), true);
                    }
                } catch (IOException e) {
                    // Also reached when onDestroy closes the socket under a blocked accept.
                    Log.i("BluetoothActivity", "Stopped listening", e);
                }
            }
        }.start();
    }

    /**
     * Intercambia nombre y email con el otro teléfono y guarda el acuerdo
     * @param socket conexión con el otro teléfono
     * @param toMe si el otro teléfono da el consentimiento a este usuario
     */
    private synchronized void exchange(BluetoothSocket socket, boolean toMe) throws IOException {
        try {
            // The method is synchronized because the listener and any number of tap threads can
            // run it at once. The lock keeps their load, add and save of the stored data from
            // interleaving.
            OutputStream out = socket.getOutputStream();
            // Both ends write their two lines (name, then email, in UTF-8) before reading, so
            // neither waits for the other to start.
            out.write((iSexData.userName + "\n" + iSexData.userEmail + "\n").getBytes("UTF-8"));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String otherName = in.readLine();
            String otherEmail = in.readLine();
            // readLine returns null at end of stream. Checking only the second line covers a peer
            // that closed after zero or one line. In that case nothing is saved, and finally still
            // closes the socket.
            if (otherEmail == null) {
                throw new IOException("Connection closed");
            }

            // Example: Ana taps Luis, so her side has toMe false, giver Ana and receiver Luis. On
            // Luis's phone the listener has toMe true, giver Ana (otherName) and receiver Luis.
            // Both phones store the same pair.
            String giver = toMe ? otherName : iSexData.userName;
            String receiver = toMe ? iSexData.userName : otherName;
            ISexAgreement iSexAgreement = new ISexAgreement();
            iSexAgreement.toMe = toMe;
            iSexAgreement.userName = giver;
            iSexAgreement.userName2 = receiver;
            iSexAgreement.user2email = otherEmail;
            iSexAgreement.agreementText = getString(R.string.agreement_me) + " " + giver +
                    getString(R.string.agreement_accept) + " " + receiver + ".";
            iSexAgreement.timestamp = new Date();
            // Reloads just before adding, so agreements saved since onCreate, for example by
            // another exchange, are not overwritten by an older copy.
            this.iSexData = this.dataManager.loadISexData();
            this.iSexData.agreements.add(iSexAgreement);
            this.dataManager.saveISexData(this.iSexData);
        } finally {
            socket.close();
        }

        // exchange runs on worker threads, so the toast goes to the UI thread. It is reached only
        // after a save that did not throw.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BluetoothActivity.this, R.string.bluetooth_saved, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (serverSocket != null) {
                // Closing makes the blocked accept throw, which ends the listener thread.
                serverSocket.close();
            }
        } catch (IOException e) {
            Log.e("BluetoothActivity", "Close failed", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.back) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does not just pop this screen. It starts MainActivity with fromAgreement set to
        // true, without animation, and finishes this activity.
        Intent intent = new Intent().setClass(this, MainActivity.class);
        intent.putExtra("fromAgreement", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }
}
