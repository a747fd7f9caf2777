package com.cybeto.sdk.common.util;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

/**
 * The README's example: the SDK's preference store used as a caller does, with Robolectric as the
 * Android host. It prints what comes back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHelperExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        SharedPreferencesHelper.addProcFailEvent(context, "{\"error\":\"timeout\"}");
        Thread.sleep(5); // events of the same millisecond share a key
        SharedPreferencesHelper.addProcFailEvent(context, "{\"error\":\"refused\"}");
        SharedPreferencesHelper.addProcFailEvent(context, ""); // refused: no text
        System.out.println("proc fail events: " + SharedPreferencesHelper.getProcFailEventData(context));

        SharedPreferencesHelper.saveConnStat(context, new URI("https://api.example.com/v1/events"), true, false);
        SharedPreferencesHelper.saveConnStat(context, new URI("https://api.example.com/v1/events"), false, true);
        SharedPreferencesHelper.saveConnStat(context, new URI("https://cdn.example.com/offers"), false, false);
        System.out.println("conn stats: " + SharedPreferencesHelper.getConnStats(context));

        SharedPreferencesHelper.savePendingIntentAlarmsRequestCodes(context, new JSONArray("[1001,1002]"));
        System.out.println("alarm request codes: " + SharedPreferencesHelper.getPendingIntentAlarmsRequestCodes(context));
    }
}
