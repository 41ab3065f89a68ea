/*
 * Collects app log messages under five contexts, filters each by its context's configured level,
 * and sends it to Sentry, the Android console and a per-day log file, each behind its own
 * ConfigLogs flag. init must run before logging: until initData sets the initiated flag every
 * message is dropped, and initData also builds the context table, creates the file-write queue and
 * prunes old day files. File writes are queued operations that append to the current day's file,
 * writing a device header when the file is new. sendLogsThroughMail pauses that queue, zips the
 * day files after a delay and hands the archive to an email chooser through a FileProvider URI.
 */
package com.dralabex.logmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.BreadcrumbBuilder;
import io.sentry.event.EventBuilder;
import io.sentry.event.UserBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kr.pe.burt.android.lib.androidoperationqueue.AndroidOperationQueue;
import kr.pe.burt.android.lib.androidoperationqueue.Operation;

public class ImotionLogsManager {
    /**
     * Names the log folder under the storage root and appears in the mail subject and the archive
     * path.
     */
    private String app;
    /**
     * Supplies the storage paths, the package details for the file header, the FileProvider URI
     * and startActivity; set by init.
     */
    private Context context;

    private String TAG = "ImotionLogsManager";

    /**
     * Keyed by LOG_CTX.getValue(); each inner map holds the active level as an Integer under
     * kLOG_LVL_ACTIVE and a four-character banner under kLOG_IDENTIFIER.
     */
    private Map<Integer, Map<String, Object>> logsConfiguration;

    /**
     * Goes into the archive file name, the mail subject and the Sentry user; initData resets it to
     * "Anonymous User", and only a non-null id passed to appDidFinishLaunching replaces it.
     */
    private String userIdentifier;
    /**
     * Stays null unless LOGS_TO_FILE was on at init; queuePushMessage is reached only under that
     * same flag.
     */
    private AndroidOperationQueue queueLogsOperations;
    // Set while archiveLogs zips the files: logging then leaves the paused queue alone.
    private volatile boolean archivingLogs = false;

    /**
     * Numbers file lines across all contexts together; restarts at 0 on every init.
     */
    private int progressiveLogCounter;

    private final String kLOG_CONTEXT = "logContext";
    private final String kLOG_LVL_ACTIVE = "logLevelActivated";
    private final String kLOG_IDENTIFIER = "logIdentifier";

    private static ImotionLogsManager instance;

    /**
     * Set by initData and never cleared; uniqueLog drops every message while it is false.
     */
    private boolean initiated = false;

    private String logsEmailReceiver = null;

    /**
     * Singleton Pattern
     * @return
     */
    public static ImotionLogsManager getInstance(){
        // The first call creates the instance, which still has no context or configuration until
        // init runs.
        if (instance == null) {
            instance = new ImotionLogsManager();
        }
        return instance;
    }

    public void init(Context context, String app){
        this.app = app;
        this.context = context;

        this.initData();
    }

    public void init(Context context, String app, String logsEmailReceiver) {

        // An address that fails validation is ignored, keeping any earlier receiver, and init goes
        // on.
        this.setLogsEmailReceiver(logsEmailReceiver);
        this.app = app;
        this.context = context;

        this.initData();
    }

    public void setLogsEmailReceiver(String logsEmailReceiver){
        if ( !ImotionLogsUtils.isEmailValid(logsEmailReceiver) ) {
            return;
        }
        this.logsEmailReceiver = logsEmailReceiver;
    }

    /**
     * The chooser opens only after archiveLogs has zipped the logs, at least 1500 ms later. If
     * zipping fails, only a warning is logged. The queue, which initData creates only when
     * LOGS_TO_FILE is on, is paused meanwhile.
     */
    public void sendLogsThroughMail() {
        Glog(ConfigLogs.LOG_LEVEL.LVL_INFO, "sendLogsThroughMail");

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/zip");

        // Without a valid receiver the mail app opens with no recipient filled in.
        if ( logsEmailReceiver != null ) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { logsEmailReceiver });
        }

        // The subject takes userIdentifier as it is now, before the archive is made.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%1$s Android Feedback - %2$s",app,userIdentifier));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please type here your name before submit");



        this.archiveLogs(new Callback() {
            @Override
            public void run() {
                // The path is rebuilt from the current app, user and date rather than handed over
                // by archiveLogs.
                String archivePath = ImotionLogsUtils.fLogArchivePath(ImotionLogsManager.this.app, userIdentifier, ImotionLogsManager.this.context);

                File refFile = new File(archivePath);
                if (refFile.canRead()) {

                    // The authority must match a FileProvider declared by the app whose paths
                    // cover the log folder, otherwise getUriForFile throws.
                    Uri attachmentUri = FileProvider.getUriForFile(ImotionLogsManager.this.context, "com.natuzzi.fileprovider", refFile);

                    emailIntent.setAction(Intent.ACTION_SEND);

                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // NEW_TASK is needed because the stored context may be an application context
                    // rather than an Activity.
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);

                    Intent chooser = Intent.createChooser(emailIntent, "Send logs through email...");
                    chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The grant flags go on the chooser too, so the app picked from it can read
                    // the attachment URI.
                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    ImotionLogsManager.this.context.startActivity(chooser);

                } else {
                    ImotionLogsManager.this.Glog(ConfigLogs.LOG_LEVEL.LVL_WARN, "Cannot read the archived file");
                }
            }
        });
    }

    public boolean isInitiated() {
        return initiated;
    }

    private void initData(){
        // Set first, and the table built before the PHONElog call below, so that call passes
        // uniqueLog's checks and finds its context entry.
        initiated = true;
        progressiveLogCounter = 0;

        this.userIdentifier = "Anonymous User";

        this.logsConfiguration = this.initLogsConfig();

        if ( ConfigLogs.LOGS_TO_FILE ) {
            // The queue exists only when LOGS_TO_FILE is on. archiveLogs pauses it only if it exists.
            queueLogsOperations = new AndroidOperationQueue("LogsToFS");
            // The queue already exists here, so a failed mkdirs can still be queued as a log
            // message.
            File baseDir = new File(ImotionLogsUtils.fLogBasePath(this.app, this.context));

            // Pruning runs only when the folder already existed.
            if (!baseDir.exists())
            {
                if ( !baseDir.mkdirs() ) {
                    PHONElog(ConfigLogs.LOG_LEVEL.LVL_ERROR, "Log Directory not created");
                }
            } else {
                // Day file names are parsed as yyyyMMdd integers, so numeric order is date order.
                List<Integer> logFileNames = ImotionLogsUtils.fLogFileNames(baseDir);

                // At most 7 day files are kept: with 9 files, the descending sort puts the two
                // oldest dates last and they are deleted.
                if ( logFileNames.size() > 7 ) {
                    // Delete the older logs: names are dates, newest first, keep the first 7
                    Collections.sort(logFileNames, Collections.reverseOrder());

                    Log.d(TAG,"FLog files present: "+logFileNames.size());

                    int counter = 0;
                    for (Integer integer : logFileNames) {
                        // counter + 1 is the 1-based rank in newest-first order; ranks above 7 are
                        // removed.
                        if ( counter + 1 > 7 ) {
                            ImotionLogsUtils.deleteFLogFile(integer, baseDir);
                        } else {
                            Log.d(TAG, "Keeped file: "+integer);
                        }
                        counter++;
                    }
                }
            }
        }

    }

    /**
     * All five banners are four characters wide, so file and console lines line up after the
     * banner.
     */
    private Map<Integer, Map<String, Object>> initLogsConfig() {
        Map<Integer, Map<String, Object>> logsConfiguration = new HashMap<>();

        addConfig(logsConfiguration, ConfigLogs.LOG_CTX.CTX_GENERAL, ConfigLogs.LVL_CTX_GENERAL, "   G");
        addConfig(logsConfiguration, ConfigLogs.LOG_CTX.CTX_WEB_SERVICES, ConfigLogs.LVL_CTX_WEB_SERVICES, "  WS");
        addConfig(logsConfiguration, ConfigLogs.LOG_CTX.CTX_BLT_MANAGER, ConfigLogs.LVL_CTX_BLT_MANAGER, "BTMN");
        addConfig(logsConfiguration, ConfigLogs.LOG_CTX.CTX_PHONE, ConfigLogs.LVL_CTX_PHONE, "PHNE");
        addConfig(logsConfiguration, ConfigLogs.LOG_CTX.CTX_REACT_NATIVE, ConfigLogs.LVL_CTX_REACT_NATIVE, " RCT");

        return logsConfiguration;
    }

    /**
     * Register the active level and identifier for a given LOG_CTX
     *
     * @param logsConfiguration
     * @param context
     * @param level
     * @param idString
     */
    private void addConfig(Map<Integer, Map<String, Object>> logsConfiguration, ConfigLogs.LOG_CTX context, ConfigLogs.LOG_LEVEL level, String idString ) {
        Integer ctxValue = context.getValue();
        Integer lvlValue = level.getValue();

        Map<String, Object> config = new HashMap<>();

        config.put(this.kLOG_LVL_ACTIVE, lvlValue);
        config.put(this.kLOG_IDENTIFIER, idString);

        logsConfiguration.put(ctxValue, config);
    }

    /**
     * Removes every file whose name starts with Log; archives are named Log-<user>-<date>, while
     * day files are date numbers ending in .flog, so only archives match.
     */
    private void cleanTempLogsArchive(Context context){
        File baseDir = new File(ImotionLogsUtils.fLogBasePath(this.app, context));
        File[] files = baseDir.listFiles();

        for (File file : files){
            if ( file.getName().startsWith("Log") ) {
                file.delete();
            }
        }
    }

    /**
     * Synchronized on the instance, as uniqueLog is, so no message is counted or queued while this
     * setup runs.
     */
    private synchronized void archiveLogs(final Callback callback) {
        final String fLogArchivePath = ImotionLogsUtils.fLogArchivePath(this.app, this.userIdentifier, this.context);
        // An archive already written for this user and day is deleted before it is written again.
        this.unlinkFileIfExists(fLogArchivePath);

        // The list of day files is taken now; the files are read 1500 ms later.
        final List<String> logsPaths = ImotionLogsUtils.fLogFilesPaths(this.app, this.context);

        // The flag is raised before the queue stops, so queuePushMessage does not restart it
        // during the wait.
        archivingLogs = true;
        if (queueLogsOperations != null) queueLogsOperations.stop();
        // new Handler() uses the calling thread's Looper, so this must be called on a thread that
        // has one; the zipping and the callback run on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The queue is stopped while the logs are zipped
                boolean result = ImotionLogsUtils.zip(logsPaths, fLogArchivePath);
                // The queue restarts whether zipping succeeded or not, and runs the writes held
                // back meanwhile.
                archivingLogs = false;
                if (queueLogsOperations != null) queueLogsOperations.start();

                // The archive has no .flog extension, so it is never among the files it zips.
                if ( !result ) {
                    ImotionLogsManager.this.Glog(ConfigLogs.LOG_LEVEL.LVL_WARN, "Tried to zip file logs but failed");
                } else {
                    callback.run();
                }

            }
        }, 1500);


    }

    /**
     * Reports through Glog, so these notes reach the day file like any other message at their
     * level.
     */
    private void unlinkFileIfExists(String filePath){
        File refFile = new File(filePath);
        if ( refFile.exists() ) {
            // Delete it
            if (refFile.delete()) {
                this.Glog(ConfigLogs.LOG_LEVEL.LVL_REQUIRED, String.format("Erased file: %1$s",filePath));
            } else {
                this.Glog(ConfigLogs.LOG_LEVEL.LVL_WARN, String.format("Tried to erase file: %1$s BUT an error occurred",filePath));
            }
        }
    }

    /**
     * App did finish launching
     * @param userIdentifier
     */
    public void appDidFinishLaunching(String userIdentifier) {
        // Needs init first, since the Sentry client is built from the stored context.
        this.sentrySetup();
        this.sentrySetUserID(userIdentifier, null);
    }

// Modules

    //Sentry
    private void sentrySetup() {
        if ( ConfigLogs.LOGS_TO_REMOTE ) {
            Sentry.init(ConfigLogs.SENTRY_DSN_ACTIVE, new AndroidSentryClientFactory(this.context));
        }
    }

    private void sentrySetUserID(String userId, String email) {
        // A null id keeps the current identifier, which is still sent to Sentry below.
        if (userId != null){
            this.userIdentifier = userId;
        }

        if ( ConfigLogs.LOGS_TO_REMOTE ) {
            UserBuilder userBuilder = new UserBuilder();

            userBuilder.setId(this.userIdentifier);
            Sentry.getContext().setUser(userBuilder.build());
        }
    }

    private void sentryLog(ConfigLogs.LOG_CTX ctx, ConfigLogs.LOG_LEVEL level, String msg)
    {
        if (!ConfigLogs.LOGS_TO_REMOTE) return;

        String category = this.logsConfiguration.get(ctx.getValue()).get(this.kLOG_IDENTIFIER).toString();

        // Only ERROR becomes a Sentry event; other levels become breadcrumbs, categorised by the
        // context banner, that Sentry attaches to later events. msg already carries the <ERR> or
        // <WARN> prefix from uniqueLog.
        if ( level == ConfigLogs.LOG_LEVEL.LVL_ERROR )
        {
            EventBuilder eventBuilder = new EventBuilder();
            eventBuilder.withLevel( ConfigLogs.logLevelToSentryLevel(level) );
            eventBuilder.withMessage(msg);
            eventBuilder.withTimestamp(new Date());

            // Captured as a builder, so Sentry adds the context: the user and the breadcrumbs.
            Sentry.capture(eventBuilder);
        }
        else
        {
            BreadcrumbBuilder breadcrumbBuilder = new BreadcrumbBuilder();

            breadcrumbBuilder.setLevel(ConfigLogs.logLevelToBreadcrumbLevel(level));

            breadcrumbBuilder.setCategory(category);
            breadcrumbBuilder.setTimestamp(new Date());
            breadcrumbBuilder.setMessage(msg);

            Sentry.getContext().recordBreadcrumb(breadcrumbBuilder.build());
        }

    }

// Public Log interface

    public void Glog(ConfigLogs.LOG_LEVEL level, String msg)
    {
        // Each public log method only fixes the context; filtering and output happen in uniqueLog.
        this.uniqueLog(ConfigLogs.LOG_CTX.CTX_GENERAL, level, msg);
    }

    public void WSlog(ConfigLogs.LOG_LEVEL level, String msg)
    {
        this.uniqueLog(ConfigLogs.LOG_CTX.CTX_WEB_SERVICES, level, msg);
    }

    public void BTMlog(ConfigLogs.LOG_LEVEL level, String msg)
    {
        this.uniqueLog(ConfigLogs.LOG_CTX.CTX_BLT_MANAGER, level, msg);
    }

    public void PHONElog(ConfigLogs.LOG_LEVEL level, String msg)
    {
        this.uniqueLog(ConfigLogs.LOG_CTX.CTX_PHONE, level, msg);
    }

    public void RNlog(ConfigLogs.LOG_LEVEL level, String msg)
    {
        this.uniqueLog(ConfigLogs.LOG_CTX.CTX_REACT_NATIVE, level, msg);
    }

    public void trackCrash(Exception e)
    {
        // The stack trace goes through Glog, so it is logged only if the GENERAL level lets ERROR
        // through, and with LOGS_TO_REMOTE on it also reaches Sentry there as a message event.
        if ( ConfigLogs.LOGS_TO_FILE )
        {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            String stacktrace = writer.toString();

            this.Glog(ConfigLogs.LOG_LEVEL.LVL_ERROR, stacktrace);
        }

        // The exception itself is captured separately from any message event sent above.
        if ( ConfigLogs.LOGS_TO_REMOTE )
        {
            //Sentry track
            Sentry.capture(e);
        }

        // Printed to standard error whatever the flags.
        e.printStackTrace();
    }

    /**
     * Synchronized so the counter order and queue order match: line [n] is queued before line
     * [n+1].
     */
    private synchronized void uniqueLog(ConfigLogs.LOG_CTX context, ConfigLogs.LOG_LEVEL level, String msg)
    {
        if ( this.isInitiated() == false ) return;

        int versusLevel = (int) this.logsConfiguration.get(context.getValue()).get(this.kLOG_LVL_ACTIVE);

        // A message passes when its level value is at most the value configured for its context.
        if ( level.getValue() <= versusLevel )
        {
            switch (level) {
                case LVL_ERROR :
                    msg = "<ERR>" + msg;
                    break;
                case LVL_WARN :
                    msg = "<WARN>" + msg;
                    break;
                // A message at LVL_OFF is dropped even when it passes the filter.
                case LVL_OFF :
                    return;
            }

            if ( ConfigLogs.LOGS_TO_REMOTE )
            {
                this.sentryLog(context, level, msg);
            }

            String moduleBanner = (String) this.logsConfiguration.get(context.getValue()).get(this.kLOG_IDENTIFIER);

            // For example a WEB_SERVICES error "timeout" becomes "  WS| <ERR>timeout".
            String decoratedMsg = moduleBanner+"| "+msg;

            if ( ConfigLogs.LOGS_TO_CONSOLE )
            {
                // Only ERROR uses Log.e; every other level goes to Log.d.
                if ( level == ConfigLogs.LOG_LEVEL.LVL_ERROR ) {
                    Log.e(TAG, decoratedMsg);
                } else {
                    Log.d(TAG, decoratedMsg);
                }
            }

            if ( ConfigLogs.LOGS_TO_FILE )
            {
                // Pre-incremented, so the first line after init reads [1].
                String msgGlobalCounter = "["+ ++this.progressiveLogCounter + "]" + decoratedMsg;
                // The UTC timestamp is taken here, when the message is logged, not when the queued
                // write runs.
                String fLogMsg = ImotionLogsUtils.fLogUTCTime() + " " + msgGlobalCounter;
                // The first line of each run gets a leading newline, setting it apart from an
                // earlier run in the same day file.
                if ( this.progressiveLogCounter == 1)
                {
                    fLogMsg = "\n"+fLogMsg;
                }

                queuePushMessage(context, level, fLogMsg);

            }
        }
    }

    private String stringInfoAboutLogLevels(){
        // Reads the ConfigLogs level constants directly, the same values initLogsConfig stored in
        // the table.
        return "{ PHONE: "+ConfigLogs.LVL_CTX_PHONE.toString() + ", WEB_SERVICES: " + ConfigLogs.LVL_CTX_WEB_SERVICES.toString() + ", BLT_MANAGER: " + ConfigLogs.LVL_CTX_BLT_MANAGER.toString() + ", GENERAL: " + ConfigLogs.LVL_CTX_GENERAL.toString() + ", REACT_NATIVE: " + ConfigLogs.LVL_CTX_REACT_NATIVE.toString() + " }";
    }

    /**
     * Output to a buffer a header with device, app and log level details
     * @param bw
     */
    private void writeDevInfoHeaderLog(BufferedWriter bw) {
        // Called from the queued write only when that write created the day file, so each day file
        // starts with one header.
        try {
            bw.append("\n---------------------- Current Device Details ----------------------");

            bw.append("\nModel           :" + Build.MODEL);
            bw.append("\nManufacturer    :" + Build.MANUFACTURER);

            bw.append("\nAndroid         :" + Build.VERSION.RELEASE);
            bw.append("\nAndroid SDK     :" + Build.VERSION.SDK_INT);

            PackageManager packageManager = this.context.getPackageManager();
            // If the package lookup fails the header shows App Version Error and Build Version 0.
            String versionName = "Error";
            int versionCode = 0;
            try {
                versionName = packageManager.getPackageInfo(this.context.getPackageName(), 0).versionName;
                versionCode = packageManager.getPackageInfo(this.context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Sentry.capture(e);
            }

            bw.append("\nBuild Version   :" + versionCode);
            bw.append("\nApp Version     :" + versionName);

            bw.append("\nTimeZone        :" + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
            bw.append("\nLocale          :" + this.context.getResources().getConfiguration().locale);

            bw.append("\nLogLevels       :" + this.stringInfoAboutLogLevels());
            bw.append("\n\n----------------- Current Device FLogs (time GMT+0) ----------------");

        } catch (IOException e) {
            e.printStackTrace();
            Sentry.capture(e);
        }
    }

    /**
     * Run by archiveLogs after a successful zip, on the thread that called archiveLogs.
     */
    interface Callback {
        void run();
    }

// fLog system to file

    /**
     * Push a single log message to the logs file
     * @param level
     * @param msg
     */
    private void queuePushMessage(final ConfigLogs.LOG_CTX ctx, final ConfigLogs.LOG_LEVEL level, final String msg) {

        Operation queueOperation = new Operation() {
            @Override
            public void run(AndroidOperationQueue queue, Bundle options) {
                // The day file is chosen when the operation runs, from the manager's stored
                // context.
                String fLogPath = ImotionLogsUtils.fLogFilePath(0, ImotionLogsManager.this.app, context);

                File f = new File(fLogPath);

                boolean fileExists;

                boolean isNewFile = false;

                //check if file exists and create if not
                if (f.exists()) {
                    fileExists = true;
                } else {
                    try {
                        // createNewFile returning false leaves fileExists false and the message is
                        // dropped, as on an IOException.
                        fileExists = f.createNewFile();
                        isNewFile = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        fileExists = false;
                        Sentry.capture(e);
                    }
                }

                if ( fileExists ) {
                    //save the log message
                    try (BufferedWriter bw = new BufferedWriter(new FileWriter(f, true))) {

                        if ( isNewFile ) {
                            writeDevInfoHeaderLog(bw);
                        }

                        // The FileWriter is opened in append mode, so earlier lines stay;
                        // try-with-resources closes it after the flush.
                        bw.append(msg);
                        bw.newLine();

                        bw.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Sentry.capture(e);
                    }
                }

            }
        };
        queueLogsOperations.addOperation(queueOperation);
        // start is called after every add, so the queue runs what is queued, except while
        // archiveLogs keeps it paused; it starts the queue again itself.
        if (!archivingLogs) queueLogsOperations.start();

    }
}
