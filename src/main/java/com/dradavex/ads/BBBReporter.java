/*
 * Builds named JSON reports of events and sends the finished ones as metric events, with reporters
 * shared per name in a static registry. A caller opens a report with createReport, appends events
 * with addEvent, and closes it with finalizeReport. Closing moves the report to a finished list
 * and flushes it at once. A flush passes each finished report to BBBAds.sendMetricEvent with the
 * reporter's type and key, or discards them when BBBMediator reports no data consent. onCreate
 * empties the registry, and onStop flushes every reporter still registered.
 */
package com.dradavex.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBBReporter
{
    /**
     * type and key are passed to BBBAds.sendMetricEvent for every report this reporter flushes.
     */
    private String  name;
    private String  type;
    private String  key;

    /**
     * Reports keyed by report name; a report stays here from createReport until finalizeReport, or
     * until addEvent forces finalization.
     */
    private ConcurrentHashMap<String, JSONObject> openReports = null;
    /**
     * Reports waiting to be sent, in the order they were finalized; the list is emptied by each
     * flush, whether sent or discarded.
     */
    private List<JSONObject>                       finishedReports = null;

    /**
     * One reporter per name, shared by all threads; getReporter fills it and onCreate empties it.
     */
    private static ConcurrentHashMap<String, BBBReporter> reporters_ = new ConcurrentHashMap<>();

    private static final String LOG_TAG = "BBBReporter";
    public BBBReporter(String name)
    {
        BBBLogger.log(2, LOG_TAG, "Create reporter: " + name);
        this.name = name;

        // The name "LoisLane" selects the news type and key, and every other name gets the ad
        // ones. A null name throws NullPointerException here.
        if(name.equals("LoisLane")) {
            type = "news_report_v2";
            key = "news_data";
        } else {
            type = "ad_report_v2";
            key = "ad_data";
        }

        openReports = new ConcurrentHashMap<>();
        finishedReports = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Returns the registered reporter for the name, or creates and registers one. Later calls with
     * the same name therefore share that reporter's open and finished reports.
     */
    public static BBBReporter getReporter(String name) {
        if(reporters_.containsKey(name)) {
            BBBLogger.log(3, LOG_TAG, "Found reporter: " + name);
            return reporters_.get(name);
        } else {
            // A reporter registered meanwhile by another thread wins, so none is replaced.
            BBBReporter newReporter = new BBBReporter(name);
            BBBReporter registered = reporters_.putIfAbsent(name, newReporter);
            return registered != null ? registered : newReporter;
        }
    }

    /**
     * Flushes only reporters in the registry, so a reporter held after onCreate cleared it is not
     * reached.
     */
    public static void flushAllEvents()
    {
        BBBLogger.log(3, LOG_TAG, "Flushing all events");
        for(BBBReporter reporter : reporters_.values()) {
            if(reporter == null) {
                continue;
            }
            reporter.flushEventCache();
        }
    }

    /**
     * The flag is read only in createReport, so it marks reports created after this call and
     * leaves already open reports unchanged.
     */
    public static void setIsTestUser(boolean isTesting) {
        BBBLogger.log(3, LOG_TAG, "Setting as test user: " + isTesting);
        isTestUser = isTesting;
    }

    private static boolean isTestUser = false;

    /**
     * Replaces the type chosen by the constructor from the reporter name.
     */
    public void setType(String type) {
        this.type = type;
    }
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Opens an empty report unless one with this name is already open, in which case the call does
     * nothing and the events gathered so far are kept.
     */
    public void createReport(String reportName) {
        BBBLogger.log(2, LOG_TAG, name + ": createReport: " + reportName);

        JSONObject report = findReport(reportName);
        if(report == null) {
            report = new JSONObject();
            try {
                report.put("name",        reportName);
                report.put("mediationid", BBBMediator.mediationID);
                report.put("events",      new JSONArray());
                if(isTestUser) {
                    report.put("tester", true);
                }
                // The report is registered only after all fields were put, so a JSONException
                // leaves no half-built report open.
                openReports.put(reportName, report);

                BBBLogger.log(4, LOG_TAG, "Report created with data: " + report.toString());
            }
            catch (JSONException excpt) {
                BBBLogger.log(2, LOG_TAG, "something happened while trying to create a report: " + excpt.toString());
            }
        }
    }

    /**
     * Builds one event object and appends it to the open report. The event holds "event" and
     * "code", and then every key of the network event's data is copied in, so a data key named
     * "event" or "code" overwrites those values. If no report with this name is open, report is
     * null and the NullPointerException is caught below, so the event is dropped with a log line.
     */
    public void addEvent(String reportName, String eventName, BBBNetworkEvent networkEvent) {
        BBBLogger.log(3, LOG_TAG, "addEvent: " + eventName + " to report: " + reportName);

        JSONObject report = findReport(reportName);
        try {
            JSONObject event = new JSONObject();
            if(    eventName   != null
                && !eventName.isEmpty())
            {
                event.put("event", eventName);
            }

            if(networkEvent != null) {
                event.put("code", networkEvent.getCode());
                JSONObject additionalData = networkEvent.getData();
                for(Iterator<String> iter = additionalData.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    Object value = additionalData.get(key);
                    event.put(key, value);
                }
            }

            JSONArray events = report.getJSONArray("events");
            events.put(event);

            BBBLogger.log(4, LOG_TAG, "Network event added with data: " + event.toString());

            //Force a report to be sent if there are a lot of events in it
            if(events.length() >= 50) {
                BBBLogger.log(3, LOG_TAG, "Force report to finalize due to size: " + events.length());
                finalizeReport(reportName);
            }
        }
        catch(Exception excpt) {
            BBBLogger.log(2, LOG_TAG, "failed to add network event: " + excpt.toString());
        }
    }

    /**
     * True from createReport until the report is finalized, either directly or by addEvent at 50
     * events.
     */
    public boolean hasOpenReport(String reportName) {
        boolean hasReport = findReport(reportName) != null;

        BBBLogger.log(3, LOG_TAG, name + " Has open report?: " + hasReport);
        return hasReport;
    }

    /**
     * Moves the open report to the finished list and flushes at once. That flush also sends any
     * reports finished earlier that are still waiting.
     */
    public void finalizeReport(String reportName) {
        BBBLogger.log(3, LOG_TAG, name + ": finalizeReport: " + reportName);

        JSONObject report = findReport(reportName);
        if(report == null) {
            BBBLogger.log(2, LOG_TAG, "No report with name: " + reportName + " found");
            return;
        }

        try {
            BBBLogger.log(3, LOG_TAG, "size of open reports: " + openReports.size());
            openReports.remove(reportName);
            BBBLogger.log(3, LOG_TAG, "size of open reports after finalize: " + openReports.size());
            finishedReports.add(report);

            flushEventCache();
        }
        catch (Exception excpt) {
            BBBLogger.log(2, LOG_TAG, "failed trying to finalize a report: " + excpt.toString());
        }
    }

    public void flushEventCache()
    {
        // Without consent, finished reports are discarded rather than kept for a later flush; open
        // reports are left untouched.
        if( ! BBBMediator.checkForDataConsent()) {
            BBBLogger.log(2, LOG_TAG, name + "Mediatior does not have data consent, reports cannot be sent. Flushing all Reporter data.");
            finishedReports.clear();
            return;
        }

        if( finishedReports != null && finishedReports.size() == 0 ) {
            BBBLogger.log(3, LOG_TAG, "not flushing " + name + " because it contains no reports");
            return;
        }

        BBBLogger.log(3, LOG_TAG, name + ": flushing event cache, size: " + finishedReports.size());
        // Every report is sent with the reporter's current type and key. A setType or setKey call
        // therefore also applies to reports that finished earlier.
        // Sent and cleared under the list's lock, so a report finished meanwhile by another thread
        // waits for the next flush instead of being cleared unsent.
        synchronized (finishedReports) {
            for(JSONObject report : finishedReports) {
                String jsonData = report.toString();

                BBBAds.sendMetricEvent(type, key, jsonData);
            }

            finishedReports.clear();
        }
    }

    /**
     * Returns null for a null name or for a name with no open report, so callers can treat null as
     * "not open".
     */
    private JSONObject findReport(String reportName) {
        if( openReports == null || reportName == null) {
            return null;
        }

        if( ! openReports.containsKey(reportName)) {
            return null;
        }

        JSONObject ret = null;

        try {
            ret = openReports.get(reportName);
            BBBLogger.log(3, LOG_TAG, "Report Found with name: " + reportName);
        }
        catch(NullPointerException excpt) {
            BBBLogger.log(3, LOG_TAG, "these are not the reports you are looking for: " + excpt.toString());
        }

        return ret;
    }

    /**
     * Later getReporter calls then create fresh reporters with no reports.
     */
    public static void onCreate()
    {
        BBBLogger.log(3, LOG_TAG, "onCreate");
        reporters_.clear();
    }

    /**
     * Open reports are not finalized here; only reports already finished are sent.
     */
    public static void onStop()
    {
        BBBLogger.log(3, LOG_TAG, "onStop");
        flushAllEvents();   
    }
}
