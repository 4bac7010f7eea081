/*
 * Shared helpers for the Robolectric tests. setUp overwrites stored data with Ana's finished setup
 * plus any given agreements and returns the manager. agreement builds an agreement whose direction
 * decides who gave consent. waitFor polls a condition while running the main looper, because
 * worker threads post their toasts and UI changes there.
 */
package com.solbetia.iyeah;

import android.content.Context;

import com.solbetia.iyeah.model.ISexAgreement;
import com.solbetia.iyeah.model.ISexData;
import com.solbetia.iyeah.utils.ISexDataManager;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stored data of a user who has finished the first-run setup, and waiting for background work. */
class TestSupport {

    static ISexDataManager setUp(ISexAgreement... agreements) {
        Context context = RuntimeEnvironment.getApplication();
        ISexDataManager dataManager = new ISexDataManager(context);
        ISexData data = new ISexData();
        data.setup = true;
        data.userName = "Ana";
        data.userEmail = "ana@example.com";
        for (ISexAgreement agreement : agreements) {
            data.agreements.add(agreement);
        }
        // Replaces whatever an earlier step stored.
        dataManager.saveISexData(data);
        return dataManager;
    }

    static ISexAgreement agreement(boolean toMe, String text, long time) {
        ISexAgreement agreement = new ISexAgreement();
        agreement.toMe = toMe;
        // toMe true means Luis gave consent to Ana; false means Ana gave it to Luis.
        agreement.userName = toMe ? "Luis" : "Ana";
        agreement.userName2 = toMe ? "Ana" : "Luis";
        agreement.agreementText = text;
        agreement.timestamp = new Date(time);
        return agreement;
    }

    /** Background threads post to the main looper, so it is idled while waiting. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Tries up to 200 times at 50 ms, about 10 s in all.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more, so a timeout fails the test with an AssertionError.
        assertTrue(done.call());
    }
}
