/*
 * Builds an in-app test overlay for ad placements by inflating layouts, looked up by name, into
 * the activity's root decor view. Only one screen is shown at a time; it is held in the static
 * grid field. Each create...GUI method removes the current grid, inflates a new one on the UI
 * thread and wires its buttons to switch screens or to call DestroyUI. textLog points at a text
 * view only on the settings and placement inspect screens, so appendToLog writes lines only while
 * one of them is open; it is called both by those screens and by the public ad-event callbacks.
 * createUIOverlay starts test mode, and DestroyUI ends it and clears the views so the next start
 * builds everything again.
 */
package com.dradavex.ads;

import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BBBAdTest {
    private static final String LOG_TAG = "BBBAdTest";
    /**
     * Buttons per row in the placement and log-level grids; with 1, i % gridWidth is 0 for every
     * i, so each button gets its own row.
     */
    private static final int gridWidth = 1;
    /**
     * Most characters getCensoredKey keeps visible at each end of a key.
     */
    private static final int uncensoredKeyDigits = 4; //warning >= 1
    private static LinearLayout grid;
    /**
     * Resolved lazily from the activity's decor view root and cleared by DestroyUI, so a new
     * overlay attaches to whichever activity is current when it is built.
     */
    private static ViewGroup parentView;
    /**
     * Non-null only while a screen with a log text view is shown; appendToLog drops messages while
     * it is null.
     */
    private static TextView textLog;
    private static List<PlacementButton> placementButtons = new ArrayList<>();
    private static List<TestPlacementInfo> testPlacements = new ArrayList<>();
    private static List<LogButton> logButtons = new ArrayList<>();
    /**
     * Placement shown on the inspect screen; its load and show buttons read this field at click
     * time, not when they are wired.
     */
    private static TestPlacementInfo currentPlacement = null;
    private static boolean testModeActive = false;
    private static String lastLogMessage = "";

    public static void createUIOverlay(List<TestPlacementInfo> testPlacements) {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "Create UI Overlay");

        // The list is stored even when the overlay already exists, so a repeat call still changes
        // the buttons built the next time the placement screen opens.
        BBBAdTest.testPlacements = testPlacements;
        if (BBBAdTest.testPlacements == null) {
            BBBAdTest.testPlacements = new ArrayList<>();
        }

        if (grid != null) {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "the ui was already made and was not destroyed");
            return;
        }
        createMainGUI();
        // Set right after the main screen's inflation is posted, so isActive can report true
        // before the views exist.
        testModeActive = true;
    }

    public static boolean isActive() {
        return testModeActive;
    }

    private static void createMainGUI() {
        BBBLogger.log(Log.INFO, LOG_TAG, "Creating Main GUI");
        // The old screen is removed before the new one is posted, so only one overlay screen is
        // attached to parentView at a time.
        if (grid != null) {
            parentView.removeView(grid);
        }

        if (parentView == null) {
            parentView = (ViewGroup)BBBAds.getActivity().getWindow().getDecorView().getRootView();
        }

        // The main screen has no log view, so clearing textLog makes appendToLog drop messages
        // until a log screen opens.
        currentPlacement = null;
        textLog = null;

        BBBAds.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inflated with attachToRoot false so it takes layout params from parentView; it
                // is added explicitly at the end of the runnable, once its buttons are wired.
                grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestmain", "layout"), parentView, false);
                Button showPlacementsButton = grid.findViewById(getResId("ad_test_show","id"));
                showPlacementsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createPlacementSelectGUI();
                    }
                });
                Button logsButton = grid.findViewById(getResId("ad_test_logs","id"));
                logsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createLogSelectGUI();
                    }
                });
                Button infoButton = grid.findViewById(getResId("ad_test_settings","id"));
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createSettingsGUI();
                    }
                });
                Button deleteButton = grid.findViewById(getResId("ad_test_delete","id"));
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DestroyUI();
                    }
                });
                parentView.addView(grid);
            }
        });
    }

    /**
     * Shows one button per logger level plus back and close buttons, and resets the placement and
     * log view like the other list screens.
     */
    private static void createLogSelectGUI() {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "create Log select GUI");
        if (grid != null) {
            parentView.removeView(grid);
        }

        currentPlacement = null;
        textLog = null;

        BBBAds.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestlogselect", "layout"), parentView, false);

                Button backButton = grid.findViewById(getResId("ad_test_hide","id"));
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createMainGUI();
                    }
                });
                Button deleteButton = grid.findViewById(getResId("ad_test_delete","id"));
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DestroyUI();
                    }
                });
                // Weight 1 makes rows share the wrapper's space equally.
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

                LinearLayout wrapper = grid.findViewById(getResId("ad_test_log_level_grid", "id"));
                LinearLayout linearLayout = new LinearLayout(BBBAds.getContext());
                linearLayout.setGravity(Gravity.CENTER);
                // Creates buttons for levels 1 to 5; each LogButton sets its level and returns to
                // the main screen.
                for (int i = 1 ; i <= 5; i++) {
                    int index = i % gridWidth;
                    if (index == 0) {
                        linearLayout = new LinearLayout(BBBAds.getContext());
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        linearLayout.setLayoutParams(params);
                        linearLayout.setGravity(Gravity.CENTER);
                    }

                    Button button = (Button) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestplacementbutton", "layout"), parentView, false);

                    logButtons.add(new LogButton(button, i));
                    linearLayout.addView(button);
                    // With gridWidth 1 each single-button row is attached here, so the wrapper
                    // ends up with five rows.
                    if (index == 0 || i == 5) {
                        wrapper.addView(linearLayout);
                    }
                }
                parentView.addView(grid);
            }
        });
    }

    private static void createSettingsGUI() {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "Create Info GUI");
        // Here the old screen is removed inside the runnable, on the UI thread, just before its
        // replacement is inflated.
        BBBAds.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (grid != null) {
                    parentView.removeView(grid);
                }

                grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestsettings", "layout"), parentView, false);

                Button backButton = grid.findViewById(getResId("ad_test_hide","id"));
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createMainGUI();
                    }
                });
                Button deleteButton = grid.findViewById(getResId("ad_test_delete","id"));
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DestroyUI();
                    }
                });

                textLog = grid.findViewById(getResId("ad_text_log", "id"));

                parentView.addView(grid);
            }
        });

        // These lines are appended after the inflation runnable is handed to runOnUiThread. From
        // the UI thread that runnable runs at once; otherwise the appends queue behind it. Either
        // way textLog is already set when they are written.
        appendToLog("---------------------------- CURRENT SETTINGS ----------------------------");
        appendToLog("USER ID: " + BBBMediator.getUserId());
        appendToLog("PLATFORM NAME: " + BBBMediator.platformName);
        appendToLog("MEDIATION ID: " + BBBMediator.mediationID);
        appendToLog("DATA CONSENT: " + BBBMediator.hasDataConsent);
        appendToLog("CHILD DIRECTED: " + BBBMediator.isChildDirected());
        appendToLog("USER AGE: " + BBBMediator.userAge);
        appendToLog("DEVICE PARAMS: " + BBBMediator.deviceParams);
        appendToLog("---------------------------------------------------------------------------");
    }

    private static void createPlacementSelectGUI() {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "Create Placement Select GUI");
        if (grid != null) {
            parentView.removeView(grid);
        }
        currentPlacement = null;
        textLog = null;

        BBBAds.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestplacements", "layout"), parentView, false);

                Button backButton = grid.findViewById(getResId("ad_test_hide","id"));
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createMainGUI();
                    }
                });
                // Declared final so the click listener below can relabel the same button.
                final Button dataButton = grid.findViewById(getResId("ad_test_toggle_data_consent", "id"));
                if (BBBMediator.hasDataConsent) {
                    dataButton.setText("Revoke Consent");
                } else {
                    dataButton.setText("Grant Consent");
                }
                dataButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The label is read again from hasDataConsent after the toggle, so it
                        // always names the action the next click will take.
                        toggleDataConsent();
                        if (BBBMediator.hasDataConsent) {
                            dataButton.setText("Revoke Consent");
                        } else {
                            dataButton.setText("Grant Consent");
                        }
                    }
                });
                Button deleteButton = grid.findViewById(getResId("ad_test_delete","id"));
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DestroyUI();
                    }
                });
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

                LinearLayout wrapper = grid.findViewById(getResId("ad_test_placement_grid", "id"));
                LinearLayout linearLayout = new LinearLayout(BBBAds.getContext());
                linearLayout.setGravity(Gravity.CENTER);
                // For an empty placement list no rows are added, and the screen shows only its
                // fixed back, consent and close buttons.
                for (int i = 0 ; i < testPlacements.size(); i++) {
                    int index = i % gridWidth;
                    if (index == 0) {
                        linearLayout = new LinearLayout(BBBAds.getContext());
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        linearLayout.setLayoutParams(params);
                        linearLayout.setGravity(Gravity.CENTER);
                    }

                    Button button = (Button) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestplacementbutton", "layout"), parentView, false);

                    // PlacementButton labels the button with the placement name and opens the
                    // inspect screen for that placement on click.
                    placementButtons.add(new PlacementButton(button, testPlacements.get(i)));
                    linearLayout.addView(button);
                    if (index == 0 || i == testPlacements.size() -1) {
                        wrapper.addView(linearLayout);
                    }
                }
                parentView.addView(grid);
            }
        });
    }

    /**
     * Unlike the list screens, this one keeps textLog pointing at its new view, so load and show
     * responses and ad events appear there.
     */
    private static void createPlacementInspectGUI(TestPlacementInfo placement) {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "Create Placement Inspect GUI");

        // Set before the runnable so both the networks line below and the button listeners see the
        // chosen placement.
        currentPlacement = placement;
        BBBAds.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (grid != null) {
                    parentView.removeView(grid);
                }

                grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestplacementinspect", "layout"), parentView, false);

                Button backButton = grid.findViewById(getResId("ad_test_back","id"));
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createPlacementSelectGUI();
                    }
                });
                Button loadButton = grid.findViewById(getResId("ad_test_load","id"));
                loadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appendToLog("Requested: Load placement");
                        BBBMediator.loadPlacement(currentPlacement.name, "");
                    }
                });
                Button showButton = grid.findViewById(getResId("ad_test_show","id"));
                showButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appendToLog("Requested: Show placement");
                        // The two show buttons differ only in the third argument: true here, false
                        // for the show-without-preload button.
                        BBBMediator.showPlacement(currentPlacement.name, "", true, false);
                    }
                });
                Button showNoPreloadButton = grid.findViewById(getResId("ad_test_show_nopreload","id"));
                showNoPreloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appendToLog("Requested: Show placement w/o preload ");
                        BBBMediator.showPlacement(currentPlacement.name, "", false, false);
                    }
                });
                TextView titleText = grid.findViewById(getResId("ad_placement_title", "id"));
                titleText.setText(currentPlacement.name);
                textLog = grid.findViewById(getResId("ad_text_log", "id"));
                parentView.addView(grid);
            }
        });
        // Appended after the inflation is posted, so the line lands in the new textLog for the
        // same reason as on the settings screen.
        if (currentPlacement != null) {
            appendToLog("Networks = " + getNetworkListString(currentPlacement));
        }
    }

    public static void DestroyUI() {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "Destroy UI");
        // All clearing happens on the UI thread, after any screen inflation already queued there.
        BBBAds.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (grid != null) {
                    parentView.removeView(grid);
                }
                textLog = null;
                grid = null;
                testModeActive = false;
                // Cleared so that the next createMainGUI resolves the root view again.
                parentView = null;
            }
        });
    }

    private static void appendToLog(final String message) {
        // Records the message at call time; the text view itself is updated later on the UI
        // thread.
        lastLogMessage = message;
        BBBAds.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each runnable writes its own message; a later call may have replaced lastLogMessage.
                String line = (message == null) ? "null message" : message;

                if (textLog != null) {
                    // The whole text is rebuilt with the new line at the end, so the log only
                    // grows until the screen is replaced.
                    textLog.setText(textLog.getText() + line + "\n");
                }
            }
        });
    }

    /**
     * Reads hasDataConsent at call time and passes its opposite to
     * BBBMediator.giveDataTrackingConsent.
     */
    private static void toggleDataConsent() {
        if (BBBMediator.hasDataConsent) {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "Revoking Data Consent");
            BBBMediator.giveDataTrackingConsent(false);
        } else {
            BBBLogger.log(Log.DEBUG, LOG_TAG, "Granting Data Consent");
            BBBMediator.giveDataTrackingConsent(true);
        }
    }

    private static void printDisplayLogToDebug() {
        // Works only on the main thread, because it reads the text view, and only when both a log
        // view and a placement are present. It copies the on-screen log to logcat between a header
        // line and a footer line.
        if (textLog != null && currentPlacement != null && Looper.myLooper() == Looper.getMainLooper()) {
            Log.d(LOG_TAG, "------------------------------------------ Start of log for Placement : " + currentPlacement.name + " ----------------------------------------");
            Log.d(LOG_TAG,"Networks = " + getNetworkListString(currentPlacement));
            Log.d(LOG_TAG, textLog.getText() + "");
            Log.d(LOG_TAG, "------------------------------------------ End of log for Placement : " + currentPlacement.name + " ----------------------------------------");
        }
    }

    /**
     * Tries 4 kept characters per end down to 1, using the first count that leaves at least one
     * dash. For example, the 12-character "abcdefghijkl" gives "abcd----ijkl". For "abcde", 4 and
     * 3 fail (5 > 8, 5 > 6) and 2 gives "ab-de". Keys of 2 characters or fewer are returned
     * unchanged, and null becomes "null".
     */
    private static String getCensoredKey(String key) {
        if (key == null) {
            return "null";
        }

        for (int digits = uncensoredKeyDigits; digits >= 1; digits--) {
            if (key.length() > digits * 2) {
                String censored = "";
                for (int i = 0; i < key.length() - digits * 2; i++) {
                    censored += "-";
                }
                if (key.length() > digits * 2) {
                    return key.substring(0, digits) + censored + key.substring(key.length() - digits, key.length());
                }
            }
        }
        return key;
    }

    private static String getNetworkListString(TestPlacementInfo placementInfo) {
        String networkList = "";
        // Joins the names with ", " and no trailing separator: ["A", "B"] gives "A, B", and an
        // empty list gives "".
        for (int i = 0; i < placementInfo.networks.size(); i ++) {
            networkList = networkList + placementInfo.networks.get(i);
            if (i != placementInfo.networks.size() - 1) {
                networkList = networkList + ", ";
            }
        }
        BBBLogger.log(Log.INFO, LOG_TAG, "Network List String: " + networkList);
        return networkList;
    }

    private static int getResId(String resName, String resType) {
        // Looks the resource up by name in the activity's package at run time; getIdentifier
        // returns 0 when no resource of that name and type exists.
        return BBBAds.getActivity().getResources().getIdentifier(resName, resType, BBBAds.getActivity().getPackageName());
    }

    // Append ad events to the on-screen test log.
    public static void adapterName(String adapterName) {
        // Each callback posts one line, which appears only if a screen with a log view is open at
        // that moment.
        appendToLog("Adapter = " + adapterName);
    }

    public static void loadSucceeded(String network, String placementName) {
        appendToLog("Response : Load succeeded on network = " + network);
    }

    public static void loadFailed(String network) {
        appendToLog("Response : Load failed on network = " + network);
    }
    public static void showSucceeded(String network) {
        appendToLog("Response : Show succeed on network = " + network);
    }

    public static void showFailed(String network) {
        appendToLog("Response : Show failed on network = " + network);
    }

    public static void adWasClicked(String network) {
        appendToLog("Response : Ad clicked on network = " + network);
    }

    public static void adDismissed(String network) {
        appendToLog("Response : Ad dismissed = " + network);
    }

    public static void allNetworksFailed(String placementName) {
        appendToLog("Response : All networks failed " + placementName);
    }

    public static void logLevelChange(String logName) {
        appendToLog("Logger : Log Level Changed to: " + logName);
    }

    /**
     * Ties one grid button to a placement: the button is labelled with the placement name, and a
     * click opens the inspect screen for it.
     */
    private static class PlacementButton {
        private TestPlacementInfo placement;

        public PlacementButton(Button button, final TestPlacementInfo placement) {
            this.placement = placement;
            button.setText(this.placement.name);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createPlacementInspectGUI(PlacementButton.this.placement);
                }
            });
        }
    }

    private static class LogButton {
        private int logLevel;

        /**
         * The level is 1 to 5, as supplied by createLogSelectGUI; a click sets BBBLogger to it and
         * rebuilds the main screen, replacing the level grid.
         */
        public LogButton(Button button, final int level) {
            logLevel = level;
            button.setText("Level " + level);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BBBLogger.setLevel(logLevel);
                    createMainGUI();
                }
            });
        }
    }

    /**
     * Placement entry given to createUIOverlay: name is used as the button label, the inspect
     * title and the argument to load and show; networks is joined into one line for display.
     */
    public static class TestPlacementInfo {
        public String name;
        public ArrayList<String> networks;

        public TestPlacementInfo(String name, ArrayList<String> networks) {
            this.name = name;
            this.networks = networks;
        }
    }
}
