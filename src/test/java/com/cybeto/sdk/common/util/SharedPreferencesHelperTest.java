/*
 * Robolectric tests for SharedPreferencesHelper, each run against the test application's context.
 * Each test assumes it starts with no saved preferences, writes through the helper's setters and
 * checks what its getters return. Some tests write raw values straight into the helper's
 * preference files, "bee7CommunicationConf", "bee7ConnStats" and "bee7ReengageNotifications", to
 * show what a read does with stored text that is not JSON. Saved times are checked by taking clock
 * readings just before and just after the call and requiring the stored value to fall between
 * them.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHelperTest {

    /**
     * One application context is shared by every helper call and by prefs() in a test, so values
     * the test plants are the same ones the helper reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens a preferences file by name without going through the helper, so a test can write
     * unparsable values or inspect the raw stored text.
     */
    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Both bounds are inclusive, because a fast call can read the clock in the same millisecond as
     * the outer readings; a failure shows all three values, for example "100 <= 99 <= 105".
     */
    private static void assertWithin(long before, long value, long after) {
        assertTrue(before + " <= " + value + " <= " + after, before <= value && value <= after);
    }

    @Test
    public void httpFallbackSwitchIsFalseUntilSet() {
        // With nothing saved, the switch reads as false.
        assertFalse(SharedPreferencesHelper.isHttpFallbackUrlEnabled(context));
        SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, true);
        assertTrue(SharedPreferencesHelper.isHttpFallbackUrlEnabled(context));
        SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, false);
        assertFalse(SharedPreferencesHelper.isHttpFallbackUrlEnabled(context));
    }

    @Test
    public void httpRetryTimestampIsTheTimeOfTheSave() {
        // With nothing saved the timestamp is 0; after the save it must lie between the two
        // surrounding clock readings, which shows it is the wall-clock time of the save.
        assertEquals(0, SharedPreferencesHelper.getDefaultHttpRetryIntervalTimestamp(context));
        long before = System.currentTimeMillis();
        SharedPreferencesHelper.saveDefaultHttpRetryIntervalTimestamp(context);
        assertWithin(before, SharedPreferencesHelper.getDefaultHttpRetryIntervalTimestamp(context), System.currentTimeMillis());
    }

    @Test
    public void reportedOfferIdsAreKeptOncePerList() throws Exception {
        assertEquals("none", SharedPreferencesHelper.getConnectedOfferReportedId(context, "a", "none"));
        // Saving "a" twice must still leave a single entry in the stored JSON array, which the
        // length check on the raw preference confirms.
        SharedPreferencesHelper.saveConnectedOfferReportedId(context, "a");
        SharedPreferencesHelper.saveConnectedOfferReportedId(context, "a");
        SharedPreferencesHelper.saveDisconnectedOfferReportedId(context, "b");

        assertEquals("a", SharedPreferencesHelper.getConnectedOfferReportedId(context, "a", "none"));
        // The connected and disconnected lists are kept apart: an id saved in one is not found in
        // the other, and the caller's default comes back instead.
        assertEquals("none", SharedPreferencesHelper.getDisconnectedOfferReportedId(context, "a", "none"));
        assertEquals("b", SharedPreferencesHelper.getDisconnectedOfferReportedId(context, "b", "none"));
        assertEquals("none", SharedPreferencesHelper.getConnectedOfferReportedId(context, "b", "none"));
        assertEquals(1, new JSONArray(prefs("bee7CommunicationConf").getString("connected_offers_reported_ids", null)).length());
    }

    @Test
    public void reportedOfferIdsThatAreNotAJsonArrayGiveTheDefaultAndAreRemoved() {
        // The raw value is not a JSON array; the log is cleared afterwards so that only the log
        // entries made by the read below are counted.
        prefs("bee7CommunicationConf").edit().putString("connected_offers_reported_ids", "not json").commit();
        ShadowLog.clear();

        // A bad stored list gives the default, removes the key, and writes exactly one error-level
        // log entry under the tag "SharedPreferencesHelper" whose message is "Exception getting
        // string set: " followed by the exception's message.
        assertEquals("none", SharedPreferencesHelper.getConnectedOfferReportedId(context, "a", "none"));
        assertFalse(prefs("bee7CommunicationConf").contains("connected_offers_reported_ids"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SharedPreferencesHelper");
        assertEquals(1, logs.size());
        ShadowLog.LogItem item = logs.get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("Exception getting string set: " + item.throwable.getMessage(), item.msg);
    }

    @Test
    public void videoSwitchIsFalseUntilSet() {
        assertFalse(SharedPreferencesHelper.isVideoDisabled(context));
        SharedPreferencesHelper.setVideoDisabled(context, true);
        assertTrue(SharedPreferencesHelper.isVideoDisabled(context));
        SharedPreferencesHelper.setVideoDisabled(context, false);
        assertFalse(SharedPreferencesHelper.isVideoDisabled(context));
    }

    /**
     * Holds one queue's add, read and clear calls, so that all eleven event queues can be run
     * through the same loops below.
     */
    private static final class Queue {
        final BiConsumer<Context, String> add;
        final Function<Context, Map<String, ?>> get;
        final Consumer<Context> clear;

        Queue(BiConsumer<Context, String> add, Function<Context, Map<String, ?>> get, Consumer<Context> clear) {
            this.add = add;
            this.get = get;
            this.clear = clear;
        }
    }

    @Test
    public void procQueuesKeepEveryEventByTimestampAndClearOnlyTheirOwn() throws Exception {
        // Index 8 adapts the queue whose add method takes a boolean: "first8" is stored as true
        // and "second8" as false.
        List<Queue> queues = Arrays.asList(
                new Queue(SharedPreferencesHelper::addProcFailEvent, SharedPreferencesHelper::getProcFailEventData, SharedPreferencesHelper::clearProcFailEventData),
                new Queue(SharedPreferencesHelper::addProcEarnData, SharedPreferencesHelper::getProcEarnEventData, SharedPreferencesHelper::clearProcEarnEventData),
                new Queue(SharedPreferencesHelper::addProcSessionEventData, SharedPreferencesHelper::getProcSessionEventData, SharedPreferencesHelper::clearProcSessionEventData),
                new Queue(SharedPreferencesHelper::addProcPublisherSessionEvent, SharedPreferencesHelper::getProcPublisherSessionEventData, SharedPreferencesHelper::clearProcPublisherSessionEventData),
                new Queue(SharedPreferencesHelper::addProcConnectFailData, SharedPreferencesHelper::getProcConnectFailData, SharedPreferencesHelper::clearProcConnectFailData),
                new Queue(SharedPreferencesHelper::addProcConnectTryData, SharedPreferencesHelper::getProcConnectTryData, SharedPreferencesHelper::clearProcConnectTryData),
                new Queue(SharedPreferencesHelper::addProcConnectSuccessData, SharedPreferencesHelper::getProcConnectSuccessData, SharedPreferencesHelper::clearProcConnectSuccessData),
                new Queue(SharedPreferencesHelper::addProcConnectSwitchData, SharedPreferencesHelper::getProcConnectSwitchData, SharedPreferencesHelper::clearProcConnectSwitchData),
                new Queue((c, e) -> SharedPreferencesHelper.addProcReEnabledData(c, e.startsWith("first")), SharedPreferencesHelper::getProcReEnabledData, SharedPreferencesHelper::clearProcReEnabledData),
                new Queue(SharedPreferencesHelper::addProcWhiteListData, SharedPreferencesHelper::getProcWhiteListData, SharedPreferencesHelper::clearProcWhiteListData),
                new Queue(SharedPreferencesHelper::addProcNotificationEventData, SharedPreferencesHelper::getProcNotificationEventData, SharedPreferencesHelper::clearProcNotificationEventData));

        long before = System.currentTimeMillis();
        for (int i = 0; i < queues.size(); i++) {
            queues.get(i).add.accept(context, "first" + i);
            // The two-millisecond pauses give the two events of a queue different timestamp keys;
            // a second event stored under an existing key replaces the first, as the reward test
            // shows for caller-given keys.
            Thread.sleep(2);
            queues.get(i).add.accept(context, "second" + i);
            Thread.sleep(2);
        }
        long after = System.currentTimeMillis();

        for (int i = 0; i < queues.size(); i++) {
            Map<String, ?> events = queues.get(i).get.apply(context);
            for (String key : events.keySet()) {
                // Every key must be a millisecond timestamp taken while the events were being
                // added.
                assertWithin(before, Long.parseLong(key), after);
            }
            // The re-enabled queue stores Booleans.
            List<?> expected = i == 8 ? Arrays.asList(true, false) : Arrays.asList("first" + i, "second" + i);
            // The values are compared as sets because the order of the returned map's entries is
            // not part of the check.
            assertEquals(new HashSet<Object>(expected), new HashSet<Object>(events.values()));
        }

        // Queues are cleared one at a time; each must become empty while the next one still holds
        // its events, which shows that a clear touches only its own queue.
        for (int i = 0; i < queues.size(); i++) {
            queues.get(i).clear.accept(context);
            assertTrue(queues.get(i).get.apply(context).isEmpty());
            if (i + 1 < queues.size()) {
                assertFalse(queues.get(i + 1).get.apply(context).isEmpty());
            }
        }
    }

    @Test
    public void procFailEventStoresNothingWithoutContextOrText() {
        // A null context, null text, empty text and whitespace-only text each store nothing.
        SharedPreferencesHelper.addProcFailEvent(null, "event");
        SharedPreferencesHelper.addProcFailEvent(context, null);
        SharedPreferencesHelper.addProcFailEvent(context, "");
        SharedPreferencesHelper.addProcFailEvent(context, " \t\n");
        assertTrue(SharedPreferencesHelper.getProcFailEventData(context).isEmpty());
    }

    @Test
    public void rewardQueueIsKeyedByTheCallersTimestamp() {
        // Keys are the timestamps the caller passes, not the clock: "c" at 6 replaces "b" at 6, so
        // two entries remain.
        SharedPreferencesHelper.addProcRewardData(context, "a", 5);
        SharedPreferencesHelper.addProcRewardData(context, "b", 6);
        SharedPreferencesHelper.addProcRewardData(context, "c", 6);
        Map<String, Object> expected = new HashMap<>();
        expected.put("5", "a");
        expected.put("6", "c");
        assertEquals(expected, SharedPreferencesHelper.getProcRewardData(context));

        // Removal takes the key in its string form.
        SharedPreferencesHelper.removeProcRewardData(context, "5");
        expected.remove("5");
        assertEquals(expected, SharedPreferencesHelper.getProcRewardData(context));
    }

    @Test
    public void rewardQueueIsClearedOnlyPastAThousandEntries() {
        // The first clear empties the queue so the count starts from zero; with exactly 1000
        // entries the clear keeps them all, and only after the 1001st entry does the clear empty
        // the queue.
        SharedPreferencesHelper.clearProcRewardData(context);
        for (int ts = 1; ts <= 1000; ts++) {
            SharedPreferencesHelper.addProcRewardData(context, "e", ts);
        }
        SharedPreferencesHelper.clearProcRewardData(context);
        assertEquals(1000, SharedPreferencesHelper.getProcRewardData(context).size());

        SharedPreferencesHelper.addProcRewardData(context, "e", 1001);
        SharedPreferencesHelper.clearProcRewardData(context);
        assertTrue(SharedPreferencesHelper.getProcRewardData(context).isEmpty());
    }

    @Test
    public void eventSeqNumIsTheSavedNumberElseTheCurrentTime() {
        long before = System.currentTimeMillis();
        // With nothing saved, the sequence number is the current wall-clock time; once 42 is
        // saved, 42 is returned.
        assertWithin(before, SharedPreferencesHelper.getProcEventSeqNum(context), System.currentTimeMillis());
        SharedPreferencesHelper.saveProcEventSeqNum(context, 42);
        assertEquals(42, SharedPreferencesHelper.getProcEventSeqNum(context));
    }

    @Test
    public void eventSeqNumWithoutContextSkipsTheSaveAndGivesTheCurrentTime() {
        // A save with a null context is skipped, so 42 stays stored; a read with a null context
        // returns the current time instead of the stored number.
        SharedPreferencesHelper.saveProcEventSeqNum(context, 42);
        SharedPreferencesHelper.saveProcEventSeqNum(null, 7);
        assertEquals(42, SharedPreferencesHelper.getProcEventSeqNum(context));
        long before = System.currentTimeMillis();
        assertWithin(before, SharedPreferencesHelper.getProcEventSeqNum(null), System.currentTimeMillis());
    }

    @Test
    public void clientServiceSendTimeIsTheTimeOfTheSave() {
        assertEquals(0, SharedPreferencesHelper.getClientServiceSendEventTimestamp(context));
        long before = System.currentTimeMillis();
        SharedPreferencesHelper.saveClientServiceSendEventTimestamp(context);
        assertWithin(before, SharedPreferencesHelper.getClientServiceSendEventTimestamp(context), System.currentTimeMillis());
    }

    /**
     * Finds the stat object whose "uri" field matches, and fails the test with the full array if
     * there is none.
     */
    private static JSONObject statOf(JSONArray stats, String uri) throws Exception {
        for (int i = 0; i < stats.length(); i++) {
            if (uri.equals(stats.getJSONObject(i).getString("uri"))) {
                return stats.getJSONObject(i);
            }
        }
        throw new AssertionError("no stat for " + uri + " in " + stats);
    }

    private static void assertCounts(JSONObject stat, int connected, int timeout, int failed) throws Exception {
        assertEquals(connected, stat.getInt("connected"));
        assertEquals(timeout, stat.getInt("timeout"));
        assertEquals(failed, stat.getInt("failed"));
    }

    @Test
    public void connStatsCountEachHostAndPath() throws Exception {
        SharedPreferencesHelper.saveConnStat(context, new URI("https://h/a"), true, false);
        SharedPreferencesHelper.saveConnStat(context, new URI("https://h/a"), true, false);
        SharedPreferencesHelper.saveConnStat(context, new URI("https://h/b"), false, true);

        JSONArray stats = SharedPreferencesHelper.getConnStats(context);
        assertEquals(2, stats.length());
        assertCounts(statOf(stats, "h//a"), 2, 0, 0);
        assertCounts(statOf(stats, "h//b"), 0, 1, 0);
    }

    @Test
    public void connStatsGrowOneCounterAndRestartFromUnreadableValues() throws Exception {
        URI uri = new URI("https://h/c");
        // The first flag wins: (true, true) counts as connected and (false, false) as failed,
        // giving 1, 0, 1.
        SharedPreferencesHelper.saveConnStat(context, uri, true, true);
        SharedPreferencesHelper.saveConnStat(context, uri, false, false);
        assertCounts(statOf(SharedPreferencesHelper.getConnStats(context), "h//c"), 1, 0, 1);

        // After an unparsable value is stored for the key, the next save starts again from zero,
        // so the earlier counts of 1, 0, 1 are replaced by 0, 1, 0.
        prefs("bee7ConnStats").edit().putString("h//c", "not json").commit();
        SharedPreferencesHelper.saveConnStat(context, uri, false, true);
        assertCounts(statOf(SharedPreferencesHelper.getConnStats(context), "h//c"), 0, 1, 0);

        // A null URI records nothing, so "h//c" remains the only stat.
        SharedPreferencesHelper.saveConnStat(context, null, true, false);
        assertEquals(1, SharedPreferencesHelper.getConnStats(context).length());
    }

    @Test
    public void sessionTimesAreTheTimesOfTheirSaves() throws Exception {
        // Both times are 0 until saved, and saving the start leaves the stop at 0. The pause keeps
        // the stop's clock window after the start's window.
        assertEquals(0, SharedPreferencesHelper.getSessionStartTimestamp(context));
        assertEquals(0, SharedPreferencesHelper.getSessionStopTimestamp(context));
        long before = System.currentTimeMillis();
        SharedPreferencesHelper.saveSessionStartTimestamp(context);
        long started = System.currentTimeMillis();
        assertEquals(0, SharedPreferencesHelper.getSessionStopTimestamp(context));
        Thread.sleep(2);
        long stopping = System.currentTimeMillis();
        SharedPreferencesHelper.saveSessionStopTimestamp(context);
        long after = System.currentTimeMillis();
        assertWithin(before, SharedPreferencesHelper.getSessionStartTimestamp(context), started);
        assertWithin(stopping, SharedPreferencesHelper.getSessionStopTimestamp(context), after);
    }

    @Test
    public void alarmRequestCodesAreSavedWithTheTimeSinceBoot() throws Exception {
        // The save time is measured with SystemClock.elapsedRealtime, the time since boot, so the
        // bounds use the same clock rather than wall-clock time.
        long before = SystemClock.elapsedRealtime();
        assertTrue(SharedPreferencesHelper.savePendingIntentAlarmsRequestCodes(context, new JSONArray("[3,4]")));
        long saved = SharedPreferencesHelper.getPendingIntentAlarmsRequestTs(context);
        assertWithin(before, saved, SystemClock.elapsedRealtime());
        assertEquals("[3,4]", SharedPreferencesHelper.getPendingIntentAlarmsRequestCodes(context).toString());

        // Clearing returns true and removes the codes, but the time of the earlier save stays as
        // it was.
        assertTrue(SharedPreferencesHelper.clearPendingIntentAlarmsRequestCodes(context));
        assertNull(SharedPreferencesHelper.getPendingIntentAlarmsRequestCodes(context));
        assertEquals(saved, SharedPreferencesHelper.getPendingIntentAlarmsRequestTs(context));
    }

    @Test
    public void alarmRequestCodesThatAreNullMissingOrNotJsonReadAsNull() {
        // Saving null returns false and stores no time, so the timestamp stays 0 and the codes
        // read as null.
        assertFalse(SharedPreferencesHelper.savePendingIntentAlarmsRequestCodes(context, null));
        assertEquals(0, SharedPreferencesHelper.getPendingIntentAlarmsRequestTs(context));
        assertNull(SharedPreferencesHelper.getPendingIntentAlarmsRequestCodes(context));

        // Stored text that is not JSON also reads as null.
        prefs("bee7ReengageNotifications").edit()
                .putString("bee7ReengageNotificationsData", "not json").commit();
        assertNull(SharedPreferencesHelper.getPendingIntentAlarmsRequestCodes(context));
    }
}
