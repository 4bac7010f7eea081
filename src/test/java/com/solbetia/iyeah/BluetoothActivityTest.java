/*
 * Robolectric tests for BluetoothActivity that cover both directions of exchange and the case with
 * no adapter. setUp stores Ana's finished setup, turns the shadow adapter on and pairs one device
 * named Luis, so onCreate goes straight to start. The exchange helper feeds the peer's two lines
 * into a shadow socket and waits for the saved toast, which is posted only after the agreement is
 * stored. It then checks what Ana wrote and each field of the stored agreement.
 */
package com.solbetia.iyeah;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.ListView;

import com.solbetia.iyeah.model.ISexAgreement;
import com.solbetia.iyeah.utils.ISexDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

    private ISexDataManager dataManager;
    private BluetoothDevice peer;

    @Before
    public void setUp() {
        dataManager = TestSupport.setUp();
        peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(peer).setName("Luis");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter on, onCreate skips the enable request and calls start directly.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The peer Luis sends his lines; the agreement stored says who gave consent to whom. */
    private void exchange(BluetoothSocket socket, boolean toMe, String giver, String receiver) throws Exception {
        // The activity's worker thread blocks on readLine until these two lines arrive.
        shadowOf(socket).getInputStreamFeeder().write("Luis\nluis@example.com\n".getBytes("UTF-8"));
        // The toast is posted after the agreement is stored.
        TestSupport.waitFor(() -> text(R.string.bluetooth_saved).equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one, because setUp stored no agreements.
        assertEquals(1, dataManager.loadISexData().agreements.size());
        // The sink holds the bytes the activity wrote: Ana's name line, then her email line.
        BufferedReader written = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink(), "UTF-8"));
        assertEquals("Ana", written.readLine());
        assertEquals("ana@example.com", written.readLine());

        ISexAgreement agreement = dataManager.loadISexData().agreements.get(0);
        assertEquals(toMe, agreement.toMe);
        assertEquals(giver, agreement.userName);
        assertEquals(receiver, agreement.userName2);
        assertEquals("luis@example.com", agreement.user2email);
        // Expects giver and receiver swapped between the two directions, with the text built as in
        // exchange.
        assertEquals(text(R.string.agreement_me) + " " + giver + text(R.string.agreement_accept) + " " + receiver + ".",
                agreement.agreementText);
    }

    @Test
    public void givingConsent() throws Exception {
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        ListView devices = (ListView) activity.findViewById(R.id.deviceList);
        // The only paired device appears as its name at position 0.
        assertEquals("Luis", devices.getAdapter().getItem(0));

        // The click starts the connecting thread. The next line asks the same device for a socket
        // with the same UUID, which this test expects to be the socket that thread uses.
        shadowOf(devices).performItemClick(0);
        // Ana gives consent to Luis: toMe is false.
        exchange(peer.createRfcommSocketToServiceRecord(BluetoothActivity.APP_UUID), false, "Ana", "Luis");
    }

    @Test
    public void receivingConsent() throws Exception {
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        // The listener thread sets serverSocket, so the test waits until it exists before
        // connecting.
        TestSupport.waitFor(() -> activity.serverSocket != null);
        // deviceConnected hands a socket to the blocked accept. Luis gives consent to Ana: toMe is
        // true.
        exchange(shadowOf(activity.serverSocket).deviceConnected(peer), true, "Luis", "Ana");
    }

    @Test
    public void noBluetooth() {
        // Makes the default adapter null, so onCreate shows the toast and calls finish.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        assertEquals(text(R.string.bluetooth_none), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
