/*
 * Static helpers that send analytics to FlurryAgent: event-name constants, session start and stop,
 * user id, timed and plain events, errors and location reports. config turns on uncaught-exception
 * capture and sets the user id from Preferences, falling back to the stored unique identifier.
 * Timed events begin with onEventStart and end with onEventEnd under the same name; the
 * resource-id overloads build that name as "Loaded <text> View", the same pattern the view-access
 * constants use. onStart and onStop bracket a session for a given Context.
 */
package com.zenrino.vinny.util;

import android.content.Context;
import android.location.Location;

import com.flurry.android.FlurryAgent;
import com.zenrino.vinny.model.Preferences;

import java.util.HashMap;
import java.util.Map;

public class FlurryUtil {

    public static final String _RefreshDataForVIN = "Refresh Data for VIN";

    // VIN Scanning Events
    public static final String _VINScanned = "VIN Scanned";

    public static final String _VINScanResolvedWithSuccessLocally = "VIN Scan Resolved with Success Locally";
    public static final String _VINScanResolvedWithInvalidVinFailureLocally = "VIN Scan Resolved with Invalid Vin Failure Locally";
    public static final String _VINScanResolvedWithFailureLocally = "VIN Scan Resolved with Failure Locally";
    public static final String _VINScanResolvedWithSuccessFromRemote = "VIN Scan Resolved with Success from Remote";
    public static final String _VINScanResolvedWithAmbiguousVinFromRemote = "VIN Scan Resolved with Ambiguous Vin from Remote";
    public static final String _VINScanResolvedWithInvalidVinFailureFromRemote = "VIN Scan Resolved with Invalid Vin Failure from Remote";
    public static final String _VINScanResolvedWithFailureFromRemote = "VIN Scan Resolved with Failure from Remote";

    // Vehicle Details Events
    public static final String _VehicleDetailsViewAccessed = "Loaded Vehicle Details View";
    public static final String _VehicleSpecificationsViewAccessed = "Loaded Vehicle Specifications View";
    public static final String _VehicleAdjustmentsViewAccessed = "Loaded Vehicle Adjustments View";

    public static final String _RetailBookValuesViewAccessed = "Loaded Retail Book Values View";
    public static final String _InsuranceQuotesViewAccessed = "Loaded Insurance Quotes View";

    public static final String _PaymentCalculatorViewAccessed = "Loaded Payment Calculator View";

    public static final String _PaymentScheduleViewAccessed = "Loaded Payment Schedule View";

    /**
     * Private: only onSelfOwnedChanged logs these two, choosing one by its boolean.
     */
    private static final String _UnsetMyVehicleOccured = "Unset My Vehicle Occured";
    private static final String _SetMyVehicleOccured = "Set My Vehicle Occured";

    public static final String _DeleteVehicleServerRequest = "Delete Vehicle Request";
    public static final String _DeleteVehicleServerRequestResolvedWithSuccessFromRemote = "Delete Vehicle Request Resolved with Success from Remote";
    public static final String _DeleteVehicleServerRequestResolvedWithFailureFromRemote = "Delete Vehicle Request Resolved with Failure from Remote";

    /**
     * Private: logged only by adjustmentsDone.
     */
    private static final String _VehicleAdjustmentOccured = "Vehicle Adjustment Occured";

    public static final String _DeviceLocationLogRequest = "Log Device Location Request";

    // Car Details Events
    public static final String _UploadCarDetails = "Upload Car Details";
    public static final String _UploadCarDetailsFailedDuringSend = "Upload Car Details Failed During Send";

    public static final String _VINDecoderRequest = "VIN Decoder Request";

    // Device Settings Synchronization Events
    public static final String _DeviceSettingsSendRequest = "Send Device Setting Request";
    public static final String _DeviceSettingsSendRequestResolvedWithSuccessFromRemote = "Send Device Setting Request Resolved with Success from Remote";
    public static final String _DeviceSettingsSendRequestResolvedWithFailureFromRemote = "Send Device Setting Request Resolved with Failure from Remote";


    public static final String _DeviceSettingsSyncRequest = "Sync Device Settings Request";
    public static final String _DeviceSettingsSyncRequestResolvedWithSuccessFromRemote = "Sync Device Settings Request Resolved with Success from Remote";
    public static final String _DeviceSettingsSyncRequestResolvedWithFailureFromRemote = "Sync Device Settings Request Resolved with Failure from Remote";

    /**
     * Only null triggers the fallback; any non-null user id is passed to FlurryAgent as is.
     */
    public static void config() {
        FlurryAgent.setCaptureUncaughtExceptions(true);
        String uid = Preferences.getInstance().getUserId();

        // Fall back to the device identifier when no user id is set
        if (uid == null)
            uid = Preferences.getInstance().getUniqueIdentifier();

        FlurryAgent.setUserId(uid);
    }

    /**
     * Each onStart is paired with an onStop on the same Context to end that session.
     */
    public static void onStart(Context cxt) {
        FlurryAgent.onStartSession(cxt, "YOUR_FLURRY_API_KEY");
    }

    public static void onStop(Context cxt) {
        FlurryAgent.onEndSession(cxt);
    }

    /**
     * A string resource reading "Payment Calculator" yields "Loaded Payment Calculator View",
     * equal to _PaymentCalculatorViewAccessed, so either form starts the same timed event.
     */
    public static void onEventStart(Context cxt, int id) {
        onEventStart(String.format("Loaded %s View", cxt.getString(id)), null);
    }

    public static void onEventStart(String action) {
        onEventStart(action, null);
    }

    /**
     * The true flag makes the event timed; with null params the overload without a map is used.
     */
    public static void onEventStart(String action, Map<String,String> param) {
        if (param != null)
            FlurryAgent.logEvent(action, param, true);
        else
            FlurryAgent.logEvent(action, true);
    }

    public static void onEventEnd(Context cxt, int id) {
        onEventEnd(String.format("Loaded %s View", cxt.getString(id)), null);
    }

    public static void onEventEnd(String action) {
        onEventEnd(action, null);
    }

    /**
     * Ends the timed event whose name matches exactly the one given to onEventStart; params, when
     * present, are sent with the end call.
     */
    public static void onEventEnd(String action, Map<String,String> param) {
        if (param != null)
            FlurryAgent.endTimedEvent(action, param);
        else
            FlurryAgent.endTimedEvent(action);
    }
    public static void logPageView() {
        FlurryAgent.onPageView();
    }
    /**
     * Logs the set or unset event with the vin as its only parameter.
     */
    public static void onSelfOwnedChanged(boolean selfOwnedOn, String vin) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("vin", vin);
        FlurryAgent.logEvent(selfOwnedOn ? _SetMyVehicleOccured : _UnsetMyVehicleOccured, params);
    }
    /**
     * Same shape as onSelfOwnedChanged, but sent through onEvent.
     */
    public static void adjustmentsDone(String vin) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("vin", vin);
        FlurryUtil.onEvent(_VehicleAdjustmentOccured, params);
    }
    /**
     * Passes a null map straight to logEvent instead of choosing the map-less overload as
     * onEvent(action, null) does.
     */
    public static void onEvent(String action) {
        FlurryAgent.logEvent(action, null);
    }
    public static void onEvent(String action, Map<String,String> param){
        if (param != null)
        FlurryAgent.logEvent(action, param);
        else
            FlurryAgent.logEvent(action);
    }
    /**
     * Replaces the user id chosen in config.
     */
    public static void setId(String id) {
        FlurryAgent.setUserId(id);
    }

    public static void logError(String logTag, String errorMessage, Throwable error) {
        FlurryAgent.onError(logTag, errorMessage, error);
    }

    /**
     * Sends a "Location" event with latitude, longitude and accuracy as text; without a location
     * the same three keys are sent holding placeholder text, so every report has the same keys.
     */
    public static void reportLocation(Location value) {
        Map<String, String> event = new HashMap<String, String>();

        if (value != null) {
            event.put("latitude", Double.toString(value.getLatitude()));
            event.put("longitude", Double.toString(value.getLongitude()));
            // Accuracy is a float widened to double before conversion, so 12.5 becomes "12.5".
            event.put("accuracy", Double.toString(value.getAccuracy()));
        } else {
            event.put("latitude", "not availiable");
            event.put("longitude", "not availiable");
            event.put("accuracy", "not availiable");
        }

        FlurryAgent.onEvent("Location", event);
    }
}
