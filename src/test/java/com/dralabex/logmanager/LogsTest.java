/*
 * Robolectric tests of the logging path: level filtering for JS and native contexts, the daily
 * file's header and line counter, pruning of old files at start, zipping the logs into a mail
 * intent, and remote error events. Each test starts the app and logs through the JS module or
 * ImotionLogsManager. It then reads today's file or the printed output.
 */
package com.dralabex.logmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evvarex.AppTestBase;
import com.evvarex.R;
import com.evvarex.host.PhoneHost;
import com.evvarex.host.SentryStandIn;
import com.evvarex.util.Constants;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public class LogsTest extends AppTestBase {

    private File todayLog() {
        // Day offset 0 picks today's file.
        return new File(ImotionLogsUtils.fLogFilePath(0, Constants.APP_NAME, app));
    }

    private String todayLogOnceItHas(String text) throws Exception {
        // waitFor gives up silently after about five seconds, so the read after it can still lack
        // the text, and the assertions then fail.
        waitFor(() -> readToday().contains(text));
        return readToday();
    }

    private String readToday() {
        try {
            // A missing file reads as an empty string, so early polls do not throw.
            return todayLog().exists() ? Files.readString(todayLog().toPath()) : "";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String userId() {
        return prefs().getString(app.getString(R.string.user_uuid_key), "");
    }

    @Test
    public void jsLogLevelsAreShiftedByOneAndFilteredByTheReactNativeContext() throws Exception {
        startApp();
        // JS levels are one below the native ones: 0 becomes LVL_ERROR, shown as <ERR>.
        js("log 0 boom");
        // 4 becomes LVL_DEBUG (5), above the React Native threshold LVL_INFO (4), so it is
        // dropped; 3 becomes LVL_INFO and passes.
        js("log 4 hidden debug");
        // -1 becomes LVL_OFF, which must never be written even though 0 is below the threshold.
        js("log -1 never off");
        js("log 3 shown info");
        // Waits for the last line logged, then checks that the earlier ones were written or left
        // out.
        String text = todayLogOnceItHas("shown info");
        assertTrue(text.contains(" RCT| <ERR>boom\n"));
        assertFalse(text.contains("hidden debug"));
        assertFalse(text.contains("never off"));
    }

    @Test
    public void eachContextKeepsItsOwnLevel() throws Exception {
        startApp();
        // The phone context stops at LVL_INFO, while the manager context lets LVL_DEBUG through.
        ImotionLogsManager.getInstance().PHONElog(ConfigLogs.LOG_LEVEL.LVL_DEBUG, "phone debug");
        ImotionLogsManager.getInstance().BTMlog(ConfigLogs.LOG_LEVEL.LVL_DEBUG, "manager debug");
        ImotionLogsManager.getInstance().PHONElog(ConfigLogs.LOG_LEVEL.LVL_WARN, "phone warn");
        String text = todayLogOnceItHas("phone warn");
        assertTrue(text.contains("BTMN| manager debug"));
        assertTrue(text.contains("PHNE| <WARN>phone warn"));
        assertFalse(text.contains("phone debug"));
    }

    @Test
    public void theDailyFileStartsWithTheDeviceHeaderAndCountsItsLines() throws Exception {
        startApp();
        js("log 0 boom");
        String text = todayLogOnceItHas("boom");
        assertTrue(text.startsWith("\n---------------------- Current Device Details"));
        assertTrue(text.contains("\nApp Version     :1.0"));
        // The pattern expects the header's dashes, then a six-digit date, a time with
        // milliseconds, line counter [1], the general context tag and the onCreate marker.
        assertTrue(Pattern.compile("-\n\\d{6} \\d\\d:\\d\\d:\\d\\d:\\d{3} \\[1\\]   G\\| ------> onCreate\n").matcher(text).find());
        Matcher boom = Pattern.compile("\\[(\\d+)\\] RCT\\| <ERR>boom").matcher(text);
        assertTrue(boom.find());
        // The header and onCreate lines come first, so the boom line's counter is above 1.
        assertTrue(Integer.parseInt(boom.group(1)) > 1);
    }

    @Test
    public void onlyTheNewestSevenFilesStayAtInit() throws Exception {
        File dir = new File(ImotionLogsUtils.fLogBasePath(Constants.APP_NAME, app));
        assertTrue(dir.mkdirs());
        // Ten empty files named for consecutive days of one month.
        for (int day = 10; day <= 19; day++) assertTrue(new File(dir, "202601" + day + ".flog").createNewFile());
        startApp();
        List<Integer> kept = ImotionLogsUtils.fLogFileNames(dir);
        // Dividing by 100 drops the day digits, so only the files made here remain, not the one
        // startApp writes for today.
        kept.removeIf(name -> name / 100 != 202601);
        Collections.sort(kept);
        // The three files with the lowest names are deleted and the seven highest stay.
        assertEquals(List.of(20260113, 20260114, 20260115, 20260116, 20260117, 20260118, 20260119), kept);
    }

    @Test
    public void logsAreZippedAndOfferedByMailThroughTheFileProvider() throws Exception {
        startApp();
        js("log 0 boom");
        todayLogOnceItHas("boom");
        PhoneHost.callFromJs(module(), "sendFileLogsToServer");
        // Logged while the archive waits for its turn: written after the zip, not during it.
        PhoneHost.callFromJs(module(), "log 3 while zipping");
        // A real pause, then two seconds of main-looper time, let the archive finish and the mail
        // chooser start.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a SEND intent addressed to LOGS_EMAIL_RECEIVER; its stream is a file
        // provider content URI named with the user id.
        assertTrue(PhoneHost.describe(chooser).contains("android.intent.action.CHOOSER android.intent.extra.INTENT={android.intent.action.SEND "
                + "android.intent.extra.EMAIL=[" + Constants.LOGS_EMAIL_RECEIVER + "] "
                + "android.intent.extra.STREAM=content://com.natuzzi.fileprovider/logs/Log-" + userId() + "-"));
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Both the read and the write grant must be set on the SEND intent.
        assertEquals(grants, send.getFlags() & grants);

        try (ZipFile zip = new ZipFile(ImotionLogsUtils.fLogArchivePath(Constants.APP_NAME, userId(), app))) {
            // The archive holds exactly one entry: today's log.
            assertArrayEquals(new Object[]{todayLog().getName()},
                    zip.stream().map(entry -> entry.getName()).toArray());
            String archived = new String(zip.getInputStream(zip.getEntry(todayLog().getName())).readAllBytes());
            assertTrue(archived.contains("boom"));
            // The line logged during zipping is absent from the archive, but it reaches the file
            // afterwards.
            assertFalse(archived.contains("while zipping"));
        }
        assertTrue(todayLogOnceItHas("while zipping").contains("while zipping"));
    }

    @Test
    public void errorsBecomeSentryEventsWithTheUserAndEarlierBreadcrumbs() throws Exception {
        SentryStandIn.start();
        startApp();
        js("log 3 before the error");
        js("log 0 boom");
        // A logged error becomes an error event whose message keeps the <ERR> prefix and carries
        // the stored user id.
        String event = "sentry event error message=<ERR>boom user=" + userId();
        waitFor(() -> output().contains(event));
        // The breadcrumb list must contain the earlier info line, ending at a comma or at the
        // closing bracket.
        assertTrue(Pattern.compile(Pattern.quote(event) + " breadcrumbs=\\[.*before the error[,\\]]").matcher(output()).find());

        // trackCrash sends the exception message as an error event with the same user.
        ImotionLogsManager.getInstance().trackCrash(new IllegalStateException("crashed"));
        waitFor(() -> output().contains("sentry event error message=crashed user=" + userId()));
        assertTrue(output().contains("sentry event error message=crashed user=" + userId()));
    }
}
