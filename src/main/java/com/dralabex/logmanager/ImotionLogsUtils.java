package com.dralabex.logmanager;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Static helpers for log file names, paths, timestamps, address checks and zipping.
 */
public class ImotionLogsUtils {

    private static String TAG = "ImotionLogsUtils";

    /**
     * Write in text format the log enum string
     * @param ctx
     * @return
     */
    public static String stringLogTypeFromLogContext(ConfigLogs.LOG_CTX ctx){
        switch (ctx) {
            case CTX_GENERAL:
                return "GENERAL";
            case CTX_WEB_SERVICES:
                return "WEB_SERVICES";
            case CTX_REACT_NATIVE:
                return "REACT_NATIVE";
            case CTX_BLT_MANAGER:
                return "BLT_MANAGER";
            case CTX_PHONE:
                return "PHONE";
            default :
                // Covers any constant not listed above.
                return ctx.toString();
        }
    }

    /**
     * Write in text format the log enum string
     *
     * @param logLevel
     * @return
     */
    public static String stringFromLogLevel(ConfigLogs.LOG_LEVEL logLevel) {
        switch (logLevel) {
            case LVL_ERROR:
                return "ERR";
            case LVL_WARN:
                return "WARN";
            case LVL_REQUIRED:
                return "REQU";
            case LVL_DEBUG:
                return "DEBUG";
            case LVL_INFO:
                return "INFO";
            case LVL_VERBOSE:
                return "VERB";
            case LVL_OFF:
                return "OFF";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Return a list of fLog files names that defines an index
     * that lead to the reference to the file in the filesystem
     * @param baseDir
     * @return
     */
    public static List<Integer> fLogFileNames(File baseDir){
        // Used on the log directory after initData has checked that it exists.
        File[] files = baseDir.listFiles();
        List<Integer> numbers = new ArrayList<>();

        /// Save only the fLog extension files
        for (File file : files) {
            if (file.isFile()) {
                if ( file.getPath().endsWith(".flog") ) {
                    // Every ".flog" name must be all digits, or parseInt throws
                    // NumberFormatException. An 8-digit yyyyMMdd fits in an int.
                    numbers.add(Integer.parseInt(FilenameUtils.removeExtension(file.getName())));
                }
            }
        }

        return numbers;
    }

    public static List<String> fLogFilesPaths(String app, Context context)
    {
        File baseDir = new File(fLogBasePath(app, context));

        File[] files = baseDir.listFiles();
        List<String> logFilesList = new ArrayList<>();
        // Without file logs the folder may not exist, and then there is nothing to list.
        if (files == null) return logFilesList;

        for (File file : files) {
            if (file.isFile()) {
                if ( file.getPath().endsWith(".flog") ) {
                    logFilesList.add(file.getAbsolutePath());
                }
            }
        }

        return logFilesList;
    }

    /**
     * Delete a file by reference name
     * @param name
     * @param baseDir
     */
    public static void deleteFLogFile(int name, File baseDir)
    {
        // Rebuilds the name from the integer. yyyyMMdd with a four-digit year has no leading zero
        // to lose.
        String nameExt = String.valueOf(name)+".flog";

        File logFile = new File(baseDir, nameExt);

        if ( logFile.exists() ) {
            logFile.delete();
        }
    }

    /**
     * Name of the log file given days ago
     * @param daysInPast
     * @return
     */
    public static String fLogFileName(int daysInPast) {
        // Uses the default time zone, while fLogUTCTime stamps lines in UTC. A line's timestamp
        // can therefore show a different day from its file name.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");

        Calendar cal = Calendar.getInstance();
        // 86400000 ms is one day, and the long literal keeps the product from overflowing int. For
        // example, daysInPast 2 subtracts 172800000 ms.
        cal.setTimeInMillis(cal.getTimeInMillis() - daysInPast * 86400000L);

        Date date = cal.getTime();
        String dateString = dateFormatter.format(date);

        String fileName = dateString + ".flog";

        return fileName;
    }

    /**
     * Path for a fLog from number of days ago
     * @param daysInPast
     * @param app
     * @param context
     * @return
     */
    public static String fLogFilePath(int daysInPast, String app, Context context) {
        String baseDir = fLogBasePath(app, context);

        // The base path already ends in "/".
        return baseDir + fLogFileName(daysInPast);
    }

    /**
     * Get the string UTC timestamp for fLog
     * @return
     */
    public static String fLogUTCTime() {
        // A new formatter on each call means no SimpleDateFormat instance is shared between the
        // queue thread and callers.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd HH:mm:ss:SSS");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        return formatter.format(new Date());
    }

    /**
     * Log folder where all the logs will be saved
     * @param app
     * @param context
     * @return
     */
    public static String fLogBasePath(String app, Context context){
        File baseDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()))
        {
            baseDir = Environment
                    .getExternalStorageDirectory();
        }
        else
        {
            baseDir = context.getFilesDir().getParentFile();
        }

        // Spaces are removed and a dot is prepended. For example, app "My App" gives
        // ".../.MyApp/log/".
        return baseDir.getAbsolutePath()
                + "/." + app.trim().replace(" ","")
                + "/log/";
    }

    /**
     * FLog archive path for a particular app, user and context
     * @param app
     * @param userId
     * @param context
     * @return
     */
    public static String fLogArchivePath(String app, String userId, Context context){
        Date date = new Date();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
        // The archive has no extension. The user id is inserted as is, spaces included.
        String resultFilename = String.format("Log-%1$s-%2$s", userId, dateFormatter.format(date));

        // The base path ends in "/", so the result contains "//". java.io.File collapses it when
        // the path is used.
        String archiveFilePath = String.format("%1$s/%2$s", fLogBasePath(app, context), resultFilename);

        return archiveFilePath;
    }

    /**
     * Validate an email
     * @param email
     * @return
     */
    public static boolean isEmailValid(String email) {
        // Case-insensitive, and the last label must be 2 to 4 letters.
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

// Compressing

    private static final int BUFFER = 2048;

    /**
     * Entries are flat, named by file name only. Any exception returns false and can leave
     * outputFile partly written.
     */
    public static boolean zip(List<String> absolutePaths, String outputFile)
    {
        // The streams are closed whether the zipping ends or fails.
        try (FileOutputStream fileOut = new FileOutputStream(outputFile);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fileOut)))
        {
            byte data[] = new byte[BUFFER];

            for(String filePath : absolutePaths) {

                Log.v(TAG,String.format("Adding: %1$s",filePath));

                try (final FileInputStream fileIn = new FileInputStream(filePath);
                     BufferedInputStream origin = new BufferedInputStream(fileIn, BUFFER)) {

                    final ZipEntry ze = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
                    out.putNextEntry(ze);

                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1)
                    {
                        out.write(data, 0, count);
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream. It cannot return 0 here because buf is not
                // empty.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

}
