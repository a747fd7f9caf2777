/*
 * Stores SDK settings, counters and queued event records in Android SharedPreferences files, with
 * every method opening its file by name and reading or writing it directly. Event records go in
 * one file per event kind, keyed by the millisecond timestamp at which they were added. Callers
 * add entries, read the whole file as a map, and then clear it; reward records can also be removed
 * one key at a time. Sets of reported offer ids are stored as JSON array strings, and per-endpoint
 * connection counters as JSON objects. The class keeps nothing in fields besides constant names,
 * so the stored files are the only state shared between callers.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cybeto.sdk.common.NonObfuscatable;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers never create an instance and pass a Context to each call
 * instead.
 */
@SuppressWarnings("unchecked")
public class SharedPreferencesHelper implements NonObfuscatable {

    /**
     * Preference file names passed to getSharedPreferences; each event file holds only
     * timestamp-keyed entries, so getAll on it returns exactly the queued records of that kind.
     */
    private final static String communicationConf = "bee7CommunicationConf";
    private final static String procEventConf = "bee7ProcEventConf";
    private final static String procFailData = "bee7ProcFailData";
    private final static String procEarnData = "bee7ProcEarnData";
    private final static String procSessionData = "bee7ProcSessionData";
    private static final String procPublisherSessionData = "bee7ProcPublisherSessionData";
    private static final String procConnectFailData = "bee7ProcConnectFailData";
    private static final String procConnectTryData = "bee7ProcConnectTryData";
    private static final String procConnectSuccessData = "bee7ProcConnectSuccessData";
    private static final String procConnectSwitchData = "bee7ProcConnectSwitchData";
    private static final String procReEnabledData = "bee7ProcReEnabledData";
    private static final String procWhiteListData = "bee7ProcWhiteListData";
    private static final String procNotificationData = "bee7ProcNotificationData";
    private static final String procRewardData = "bee7ProcRewardData";
    private static final String connStats = "bee7ConnStats";
    private static final String appSessionData = "bee7AppSessionData";
    /**
     * The reengage file holds two keys, the two constants that follow: the JSON array of request
     * codes and the time it was saved.
     */
    private static final String reengageNotifications = "bee7ReengageNotifications";
    private static final String reengageNotificationsData = "bee7ReengageNotificationsData";
    private static final String reengageNotificationsTs = "bee7ReengageNotificationsTs";

    /**
     * Keys inside the communicationConf file, read and written with the mode returned by
     * Utils.getMultiProcessPrefMode.
     */
    private static final String httpFallbackEnabled = "url_http_fallback_enabled";
    private static final String httpRetryIntervalTimestamp = "url_http_retry_interval_timestamp";

    /**
     * Key inside communicationConf that holds the last client service send time in wall-clock
     * milliseconds.
     */
    private static final String clientServiceEarnEventTimestamp = "url_client_service_earn_event_timestamp";
    private static final String clientServiceProcFailedTimestamp = "url_client_service_proc_failed_timestamp";

    /**
     * Keys inside communicationConf whose values are JSON array strings of ids, not native string
     * sets; see getStringSet and putStringSet.
     */
    private final static String connectedOffersReportedIds = "connected_offers_reported_ids";
    private final static String disconnectedOffersReportedIds = "disconnected_offers_reported_ids";
    private final static String videoEnabled = "video_enabled";

    /**
     * Keys inside the appSessionData file holding wall-clock milliseconds of the last session
     * start and stop.
     */
    private final static String sessionStart = "bee7SessionStart";
    private final static String sessionEnd = "bee7SessionEnd";

    /**
     * Persists the flag with commit, so the write has reached disk before the method returns.
     */
    public static void setHttpFallbackUrlEnabled(Context context, boolean setEnabled) {
        SharedPreferences preferences = context.getSharedPreferences(communicationConf, Utils.getMultiProcessPrefMode());
        preferences
                .edit()
                .putBoolean(httpFallbackEnabled, setEnabled)
                .commit();
    }

    /**
     * Returns false until setHttpFallbackUrlEnabled has stored true.
     */
    public static boolean isHttpFallbackUrlEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(communicationConf, Utils.getMultiProcessPrefMode());
        return preferences
                .getBoolean(httpFallbackEnabled, false);
    }

    /**
     * Records the current wall-clock time in milliseconds; it is overwritten on each call, so only
     * the latest save is kept.
     */
    public static void saveDefaultHttpRetryIntervalTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(communicationConf, Utils.getMultiProcessPrefMode());
        preferences
                .edit()
                .putLong(httpRetryIntervalTimestamp, System.currentTimeMillis())
                .commit();
    }

    /**
     * Returns 0 when no timestamp was ever saved, so a caller that subtracts it from the current
     * time gets the full epoch offset and treats the interval as long elapsed.
     */
    public static long getDefaultHttpRetryIntervalTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(communicationConf, Utils.getMultiProcessPrefMode());
        return preferences
                .getLong(httpRetryIntervalTimestamp, 0);
    }

    /**
     * Returns id when it is in the stored connected set and defValue otherwise, so passing null as
     * defValue lets a caller test membership with a null check.
     */
    public static String getConnectedOfferReportedId(Context context, String id, String defValue) {
        SharedPreferences preferences = context.getSharedPreferences(communicationConf, Context.MODE_PRIVATE);
        Set<String> idsSet = getStringSet(preferences, connectedOffersReportedIds, new HashSet<String>());
        if (!idsSet.contains(id)) {
            return defValue;
        }
        return id;
    }

    /**
     * Same lookup as getConnectedOfferReportedId but against the disconnected set.
     */
    public static String getDisconnectedOfferReportedId(Context context, String id, String defValue) {
        SharedPreferences preferences = context.getSharedPreferences(communicationConf, Context.MODE_PRIVATE);
        Set<String> idsSet = getStringSet(preferences, disconnectedOffersReportedIds, new HashSet<String>());
        if (!idsSet.contains(id)) {
            return defValue;
        }
        return id;
    }

    /**
     * Reads the whole set, adds the id and writes the whole set back as one JSON array; an id that
     * is already present causes no write at all.
     */
    public static void saveConnectedOfferReportedId(Context context, String id) {
        SharedPreferences preferences = context.getSharedPreferences(communicationConf, Context.MODE_PRIVATE);
        Set<String> idsSet = getStringSet(preferences, connectedOffersReportedIds, new HashSet<String>());
        if (!idsSet.contains(id)) {
            idsSet.add(id);
            putStringSet(preferences.edit(), connectedOffersReportedIds, idsSet);
        }
    }

    /**
     * Same read-add-write cycle as saveConnectedOfferReportedId, applied to the disconnected set.
     */
    public static void saveDisconnectedOfferReportedId(Context context, String id) {
        SharedPreferences preferences = context.getSharedPreferences(communicationConf, Context.MODE_PRIVATE);
        Set<String> idsSet = getStringSet(preferences, disconnectedOffersReportedIds, new HashSet<String>());
        if (!idsSet.contains(id)) {
            idsSet.add(id);
            putStringSet(preferences.edit(), disconnectedOffersReportedIds, idsSet);
        }
    }

    /**
     * Decodes a JSON array string into a new HashSet, so callers may add to the result without
     * touching the stored value until they write it back.
     */
    private static Set<String> getStringSet(SharedPreferences preferences, String key, Set<String> defaultValue) {
        String set = preferences.getString(key, null);
        try {
            // A stored value such as ["a","b","a"] yields the set {a, b}, because HashSet drops
            // the duplicate.
            JSONArray array = new JSONArray(set);
            Set<String> values = new HashSet<String>();
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
            // The parsed set replaces the default only after every element has been read, so a
            // failure partway through returns the caller's default instead of a partial set.
            defaultValue = values;
        } catch (Exception e) {
            Logger.error("SharedPreferencesHelper", e, "Exception getting string set: {0}", e.getMessage());
            // On any parse error the stored value is removed, so the next read starts from the
            // default rather than failing on the same data again.
            preferences.edit().remove(key).apply();
        }
        return defaultValue;
    }

    /**
     * Encodes the values as a JSON array string; apply updates the in-memory preferences at once
     * and writes to disk asynchronously.
     */
    private static void putStringSet(SharedPreferences.Editor editor, String key, Collection<String> values) {
        if (values == null) {
            // A null collection deletes the key, after which getStringSet returns the caller's
            // default.
            editor.remove(key).apply();
        } else {
            editor.putString(key, new JSONArray(values).toString()).apply();
        }
    }

    /**
     * Reads the boolean stored by setVideoDisabled under the same key and returns false when
     * nothing has been stored.
     */
    public static boolean isVideoDisabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(communicationConf, Context.MODE_PRIVATE);
        return preferences.getBoolean(videoEnabled, false);
    }

    /**
     * Writes the caller's value under the same key that isVideoDisabled reads.
     */
    public static void setVideoDisabled(Context context, boolean videoDisabled) {
        SharedPreferences preferences = context.getSharedPreferences(communicationConf, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(videoEnabled, videoDisabled).commit();
    }

    /**
     * Does nothing when the context is null or Utils.hasText rejects the event.
     */
    public static void addProcFailEvent(Context context, String event) {
        if (context != null) {
            if (Utils.hasText(event)) {
                // The decimal form of the current millisecond is the entry key, so a second event
                // added in the same millisecond replaces the first.
                long ts = System.currentTimeMillis();
                SharedPreferences preferences = context.getSharedPreferences(procFailData, Context.MODE_PRIVATE);
                preferences
                        .edit()
                        .putString(String.valueOf(ts), event)
                        .commit();
            }
        }
    }

    /**
     * Returns every stored entry as a map from millisecond timestamp string to event string; an
     * empty file gives an empty map.
     */
    public static Map<String, ?> getProcFailEventData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procFailData, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Removes all entries in one committed edit, so an event added between getProcFailEventData
     * and this call is removed without having been read.
     */
    public static void clearProcFailEventData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procFailData, Context.MODE_PRIVATE);
        preferences.edit()
                .clear()
                .commit();
    }

    /**
     * Same timestamp-keyed append as addProcFailEvent, but with no null or empty checks: a null
     * context throws, and a null event is stored under the key.
     */
    public static void addProcEarnData(Context context, String event) {
        long ts = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences(procEarnData, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putString(String.valueOf(ts), event)
                .commit();
    }

    /**
     * Returns all queued earn entries keyed by timestamp string.
     */
    public static Map<String, ?> getProcEarnEventData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procEarnData, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Empties the earn queue synchronously.
     */
    public static void clearProcEarnEventData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procEarnData, Context.MODE_PRIVATE);
        preferences.edit()
                .clear()
                .commit();
    }

    /**
     * Appends a session event keyed by the current millisecond; the keys have the same
     * same-millisecond collision as the other event queues.
     */
    public static void addProcSessionEventData(Context context, String event) {
        long ts = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences(procSessionData, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putString(String.valueOf(ts), event)
                .commit();
    }

    /**
     * Returns all queued session entries keyed by timestamp string.
     */
    public static Map<String, ?> getProcSessionEventData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procSessionData, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Empties the session queue synchronously.
     */
    public static void clearProcSessionEventData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procSessionData, Context.MODE_PRIVATE);
        preferences.edit()
                .clear()
                .commit();
    }

    /**
     * Stores the sequence number only when a context is given; a null context makes the call a
     * no-op.
     */
    public static void saveProcEventSeqNum(Context context, long seqNum) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(procEventConf, Context.MODE_PRIVATE);
            preferences
                    .edit()
                    .putLong("seqNum", seqNum)
                    .commit();
        }
    }

    /**
     * Appends a publisher session event keyed by the current millisecond.
     */
    public static void addProcPublisherSessionEvent(Context context, String event) {
        long ts = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences(procPublisherSessionData, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putString(String.valueOf(ts), event)
                .commit();
    }

    /**
     * Returns all queued publisher session entries keyed by timestamp string.
     */
    public static Map<String, ?> getProcPublisherSessionEventData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procPublisherSessionData, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Empties the publisher session queue synchronously.
     */
    public static void clearProcPublisherSessionEventData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procPublisherSessionData, Context.MODE_PRIVATE);
        preferences.edit()
                .clear()
                .commit();
    }

    /**
     * Returns the stored sequence number; when none is stored or the context is null, it returns
     * the current wall-clock milliseconds instead.
     */
    public static long getProcEventSeqNum(Context context) {
        // Computed before the context check so that it serves as the result for a null context and
        // as the default for getLong.
        long seqNum = System.currentTimeMillis();
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(procEventConf, Context.MODE_PRIVATE);
            seqNum = preferences.getLong("seqNum", seqNum);
        }

        return seqNum;
    }

    /**
     * Returns 0 until saveClientServiceSendEventTimestamp has run once.
     */
    public static long getClientServiceSendEventTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(communicationConf, Context.MODE_PRIVATE);
        return preferences.getLong(clientServiceEarnEventTimestamp, 0);
    }

    /**
     * Stores the current wall-clock milliseconds, overwriting the previous value.
     */
    public static void saveClientServiceSendEventTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(communicationConf, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putLong(clientServiceEarnEventTimestamp, System.currentTimeMillis())
                .commit();
    }

    /**
     * Appends a connect-failure record keyed by the current millisecond.
     */
    public static void addProcConnectFailData(Context context, String event) {
        long ts = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences(procConnectFailData, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putString(String.valueOf(ts), event)
                .commit();
    }

    /**
     * Returns all queued connect-failure records keyed by timestamp string.
     */
    public static Map<String, ?> getProcConnectFailData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procConnectFailData, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Empties the connect-failure queue synchronously.
     */
    public static void clearProcConnectFailData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procConnectFailData, Context.MODE_PRIVATE);
        preferences.edit()
                .clear()
                .commit();
    }

    /**
     * Appends a connect-attempt record keyed by the current millisecond.
     */
    public static void addProcConnectTryData(Context context, String event) {
        long ts = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences(procConnectTryData, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putString(String.valueOf(ts), event)
                .commit();
    }

    /**
     * Returns all queued connect-attempt records keyed by timestamp string.
     */
    public static Map<String, ?> getProcConnectTryData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procConnectTryData, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Empties the connect-attempt queue synchronously.
     */
    public static void clearProcConnectTryData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procConnectTryData, Context.MODE_PRIVATE);
        preferences.edit()
                .clear()
                .commit();
    }

    /**
     * Appends a connect-success record keyed by the current millisecond.
     */
    public static void addProcConnectSuccessData(Context context, String event) {
        long ts = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences(procConnectSuccessData, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putString(String.valueOf(ts), event)
                .commit();
    }

    /**
     * Returns all queued connect-success records keyed by timestamp string.
     */
    public static Map<String, ?> getProcConnectSuccessData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procConnectSuccessData, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Empties the connect-success queue synchronously.
     */
    public static void clearProcConnectSuccessData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procConnectSuccessData, Context.MODE_PRIVATE);
        preferences.edit()
                .clear()
                .commit();
    }

    /**
     * Appends a connect-switch record keyed by the current millisecond.
     */
    public static void addProcConnectSwitchData(Context context, String event) {
        long ts = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences(procConnectSwitchData, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putString(String.valueOf(ts), event)
                .commit();
    }

    /**
     * Returns all queued connect-switch records keyed by timestamp string.
     */
    public static Map<String, ?> getProcConnectSwitchData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procConnectSwitchData, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Empties the connect-switch queue synchronously.
     */
    public static void clearProcConnectSwitchData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procConnectSwitchData, Context.MODE_PRIVATE);
        preferences.edit()
                .clear()
                .commit();
    }

    /**
     * Unlike the other queues, each entry here is a boolean, so the map values read back by
     * getProcReEnabledData are Boolean rather than String.
     */
    public static void addProcReEnabledData(Context context, boolean event) {
        long ts = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences(procReEnabledData, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putBoolean(String.valueOf(ts), event)
                .commit();
    }

    /**
     * Returns the timestamp-keyed boolean entries.
     */
    public static Map<String, ?> getProcReEnabledData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procReEnabledData, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Empties the re-enabled queue synchronously.
     */
    public static void clearProcReEnabledData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procReEnabledData, Context.MODE_PRIVATE);
        preferences.edit()
                .clear()
                .commit();
    }

    /**
     * Appends a white-list record keyed by the current millisecond.
     */
    public static void addProcWhiteListData(Context context, String event) {
        long ts = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences(procWhiteListData, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putString(String.valueOf(ts), event)
                .commit();
    }

    /**
     * Returns all queued white-list records keyed by timestamp string.
     */
    public static Map<String, ?> getProcWhiteListData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procWhiteListData, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Empties the white-list queue synchronously.
     */
    public static void clearProcWhiteListData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procWhiteListData, Context.MODE_PRIVATE);
        preferences.edit()
                .clear()
                .commit();
    }

    /**
     * Appends a notification record keyed by the current millisecond.
     */
    public static void addProcNotificationEventData(Context context, String event) {
        long ts = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences(procNotificationData, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putString(String.valueOf(ts), event)
                .commit();
    }

    /**
     * Returns all queued notification records keyed by timestamp string.
     */
    public static Map<String, ?> getProcNotificationEventData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procNotificationData, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Empties the notification queue synchronously.
     */
    public static void clearProcNotificationEventData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procNotificationData, Context.MODE_PRIVATE);
        preferences.edit()
                .clear()
                .commit();
    }


    /**
     * The caller supplies the timestamp, and the same value in decimal form is the key that
     * removeProcRewardData later needs.
     */
    public static void addProcRewardData(Context context, String event, long ts) {
        SharedPreferences preferences = context.getSharedPreferences(procRewardData, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putString(String.valueOf(ts), event)
                .commit();
    }

    /**
     * Returns all stored reward records keyed by the caller-supplied timestamp strings.
     */
    public static Map<String, ?> getProcRewardData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procRewardData, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Deletes one reward record; the key must be String.valueOf of the timestamp passed to
     * addProcRewardData, and an unknown key changes nothing.
     */
    public static void removeProcRewardData(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(procRewardData, Context.MODE_PRIVATE);
        preferences.edit()
                .remove(key)
                .commit();
    }

    /**
     * Acts as a size cap rather than an unconditional clear: the reward file is wiped only when it
     * holds more than 1000 entries.
     */
    public static void clearProcRewardData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(procRewardData, Context.MODE_PRIVATE);
        Map<String, ?> map = preferences.getAll();
        // With exactly 1000 entries the method returns and keeps them all; with 1001 every entry
        // is removed, and the file is not trimmed to a smaller size.
        if (map == null || map.isEmpty() || map.size() <= 1000) {
            return;
        }
        preferences.edit()
                .clear()
                .commit();
    }

    /**
     * Keeps three running counters per endpoint and increments exactly one of them on each call; a
     * null uri records nothing.
     */
    public static void saveConnStat(Context context, URI uri, boolean connected, boolean timeout) {
        if (uri != null) {
            // The key joins host and path with a slash, and getPath keeps its leading slash, so a
            // URI with host h and path /a/b gives the key h//a/b.
            String key = uri.getHost() + "/" + uri.getPath();
            JSONObject jsonObj = null;
            // Existing counters are loaded only when the key is present; stored text that is not
            // valid JSON leaves jsonObj null, which resets all counters to zero.
            if (context.getSharedPreferences(connStats, Utils.getMultiProcessPrefMode()).contains(key)) {
                try {
                    jsonObj = new JSONObject(context.getSharedPreferences(connStats, Utils.getMultiProcessPrefMode()).getString(key, ""));
                } catch (JSONException e) {
                    // create new JSONObject
                }
            }
            // Covers both a first call for this endpoint and unreadable stored data.
            if (jsonObj == null) {
                jsonObj = new JSONObject();
            }
            int connectedCount = jsonObj.optInt("connected", 0);
            int timeoutCount = jsonObj.optInt("timeout", 0);
            int failedCount = jsonObj.optInt("failed", 0);
            try {
                // Connected takes precedence over timeout: with both flags true only the connected
                // count rises, and with both false the failed count rises.
                if (connected) {
                    connectedCount++;
                } else if (timeout) {
                    timeoutCount++;
                } else {
                    failedCount++;
                }
                // For example, stored counts connected 2, timeout 0 and failed 1, followed by a
                // call with connected false and timeout true, give connected 2, timeout 1 and
                // failed 1.
                jsonObj.put("connected", connectedCount);
                jsonObj.put("timeout", timeoutCount);
                jsonObj.put("failed", failedCount);
                // Saved with apply, so the new counts are visible in memory at once while the disk
                // write finishes in the background.
                context.getSharedPreferences(connStats, Utils.getMultiProcessPrefMode()).edit().putString(key, jsonObj.toString()).apply();
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * Builds one JSON object per stored endpoint, each holding its three counters plus a uri field
     * set to the stored key.
     */
    public static JSONArray getConnStats(Context context) {
        JSONArray connStatsArray = new JSONArray();
        Map<String, ?> connStatsMap = context.getSharedPreferences(connStats, Utils.getMultiProcessPrefMode()).getAll();
        if (connStatsMap != null) {
            for (Map.Entry<String, ?> entry : connStatsMap.entrySet()) {
                try {
                    // The cast assumes every value in the connStats file is a string, as
                    // saveConnStat writes it; entries whose text fails to parse are skipped.
                    JSONObject jsonObj = new JSONObject((String) entry.getValue());
                    // Adds the host/path key that saveConnStat built, so the output array
                    // identifies each endpoint.
                    jsonObj.put("uri", entry.getKey());
                    connStatsArray.put(jsonObj);
                } catch (JSONException ignore) {

                }
            }
        }
        return connStatsArray;
    }

    /**
     * Returns 0 until saveSessionStopTimestamp has run.
     */
    public static long getSessionStopTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(appSessionData, Context.MODE_PRIVATE);
        return preferences.getLong(sessionEnd, 0);
    }

    /**
     * Stores the current wall-clock milliseconds as the session stop time.
     */
    public static void saveSessionStopTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(appSessionData, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putLong(sessionEnd, System.currentTimeMillis())
                .commit();
    }

    /**
     * Stores the current wall-clock milliseconds as the session start time.
     */
    public static void saveSessionStartTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(appSessionData, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putLong(sessionStart, System.currentTimeMillis())
                .commit();
    }

    /**
     * Returns 0 until saveSessionStartTimestamp has run.
     */
    public static long getSessionStartTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(appSessionData, Context.MODE_PRIVATE);
        return preferences.getLong(sessionStart, 0);
    }

    /**
     * Returns the stored array of request codes, or null when nothing is stored, the value is
     * empty, or it cannot be parsed.
     */
    public static JSONArray getPendingIntentAlarmsRequestCodes(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(reengageNotifications, Utils.getMultiProcessPrefMode());
        String codesData = preferences.getString(reengageNotificationsData, null);
        // TextUtils.isEmpty treats both a missing value and an empty string as absent, so the
        // parser is never given either.
        if (!TextUtils.isEmpty(codesData)) {
            try {
                return new JSONArray(codesData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Callers need a null check, because every missing or failing case reaches this return
        // rather than an empty array.
        return null;
    }

    /**
     * Removes only the request-code array and leaves the saved timestamp in place; returns the
     * result of commit.
     */
    public static boolean clearPendingIntentAlarmsRequestCodes(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(reengageNotifications, Utils.getMultiProcessPrefMode());
        return preferences.edit().remove(reengageNotificationsData).commit();
    }

    /**
     * Returns false without writing anything when the array is null; otherwise the result reflects
     * the second commit only.
     */
    public static boolean savePendingIntentAlarmsRequestCodes(Context context, JSONArray jsonArray) {
        boolean success = false;
        if (jsonArray != null) {
            SharedPreferences preferences = context.getSharedPreferences(reengageNotifications, Utils.getMultiProcessPrefMode());
            // The timestamp is time since boot from SystemClock.elapsedRealtime, not wall-clock
            // time, so it can be compared only with elapsedRealtime readings from the same boot.
            preferences.edit()
                    .putLong(reengageNotificationsTs, SystemClock.elapsedRealtime())
                    .commit();
            // The file is opened a second time, and the data is written in a separate commit, so
            // the timestamp can be saved even when the data write fails.
            preferences = context.getSharedPreferences(reengageNotifications, Utils.getMultiProcessPrefMode());
            success = preferences.edit().putString(reengageNotificationsData, jsonArray.toString()).commit();
        }
        return success;
    }

    /**
     * Returns the since-boot milliseconds saved with the last request codes, or 0 if none were
     * ever saved.
     */
    public static long getPendingIntentAlarmsRequestTs(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(reengageNotifications, Utils.getMultiProcessPrefMode());
        return preferences.getLong(reengageNotificationsTs, 0L);
    }

}
