/*
 * Tests KBDRMServiceImpl end to end on Robolectric against a local ChannelServer, which serves
 * JSON files written into a temporary folder. Each test writes channel rules (kuaibao/gid.json) or
 * an update answer (adr/bundle.json), installs packages, runs a check, waits and drains the main
 * looper. It then inspects the latest dialog and the intents its buttons start. The
 * kbdrmsrv.server property sends HttpHelper's requests to the local server. The singleton is
 * disposed after each test, so the next getInstance starts fresh.
 */
package com.valbevan.service.kbdrmsrv.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import server.ChannelServer;

@RunWith(RobolectricTestRunner.class)
public class KBDRMServiceImplTest {

    /**
     * Rules for gid 7: the store app that must be installed, the app that must not be, the message
     * for each case, and the game URL.
     */
    private static final String RULES = "{\"expected\":[\"com.store\"],\"undesirable\":[\"com.cheat\"],"
            + "\"notinstallmsg\":\"install the store\",\"malwaremsg\":\"remove the cheat\",\"gameurl\":\"https://game.example/7\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back from the server address to
        // build the property.
        server = ChannelServer.start(0, folder.getRoot());
        System.setProperty("kbdrmsrv.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // A fresh, resumed activity for each test serves as the context for checks and records the
        // intents that get started.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Disposing makes the next getInstance return a new instance, so no state carries over
        // between tests.
        KBDRMServiceImpl.getInstance().dispose();
        server.stop(0);
        System.clearProperty("kbdrmsrv.server");
    }

    private void write(String name, String json) throws IOException {
        File file = new File(folder.getRoot(), name);
        // Creates the kuaibao or adr subfolder that the server looks in.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
    }

    /**
     * Builds the update answer served for bundle: code 100 and a result with force_update,
     * last_client_version and tiptxt. Force 1 is the forced case below and 2 the notify case.
     */
    private void writeUpdate(String bundle, int force, String version, String tiptxt) throws IOException {
        write("adr/" + bundle + ".json", "{\"channel_update\":{\"code\":\"100\",\"result\":{\"force_update\":\"" + force
                + "\",\"last_client_version\":\"" + version + "\",\"tiptxt\":\"" + tiptxt + "\"}}}");
    }

    private void install(String... names) {
        for (String name : names) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
    }

    /**
     * Initializes with gid 7, the value the server puts into the kuaibao file name, plus the given
     * bundle and game version.
     */
    private AlertDialog check(String bundle, String version) throws InterruptedException {
        KBDRMServiceImpl.getInstance().initialize(activity, "7", bundle, version);
        return simpleCheck();
    }

    // Both answers are in 2 s after simpleCheck; the dialogs are then on the main looper.
    private AlertDialog simpleCheck() throws InterruptedException {
        KBDRMServiceImpl.getInstance().simpleCheck(activity);
        // The 3.5 s sleep leaves margin over those 2 s. getLatestAlertDialog gives null when no
        // dialog was shown.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent click(AlertDialog dialog, int which) {
        // The click's work runs on the main looper, so it is idled before the started intent is
        // read; null means nothing was started.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notInstalledDialogShowsOnceOpensGameUrlAndQuits() throws Exception {
        // com.store is not installed, so the not-installed message shows.
        write("kuaibao/7.json", RULES);
        AlertDialog dialog = check("game.bundle", "1.0");
        assertEquals("install the store", shadowOf(dialog).getMessage().toString());
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        // A fastCheck while the dialog is up must not show another one: the count stays at 1.
        KBDRMServiceImpl.getInstance().fastCheck(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("https://game.example/7", click(dialog, DialogInterface.BUTTON_NEGATIVE).getData().toString());
        // The kill is expected only after a delay, so the test waits before checking
        // ShadowProcess.
        Thread.sleep(2500);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void expectedAndUndesirableAppGiveMalwareDialog() throws Exception {
        write("kuaibao/7.json", RULES);
        // Having the expected app does not help when the undesirable one is installed too.
        install("com.store", "com.cheat");
        assertEquals("remove the cheat", shadowOf(check("game.bundle", "1.0")).getMessage().toString());
    }

    @Test
    public void expectedAppAloneGivesNoDialog() throws Exception {
        write("kuaibao/7.json", RULES);
        install("com.store");
        assertNull(check("game.bundle", "1.0"));
    }

    @Test
    public void forcedUpdateDialogOpensGamePage() throws Exception {
        // Parts compare as numbers, so 1.9 is older than 1.10 and the forced dialog shows its
        // tiptxt.
        writeUpdate("game.bundle", 1, "1.10", "get 1.10");
        AlertDialog dialog = check("game.bundle", "1.9");
        assertEquals("get 1.10", shadowOf(dialog).getMessage().toString());
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // No store app is installed, so opening the game page falls back to the website.
        assertEquals("https://m.3839.com", click(dialog, DialogInterface.BUTTON_NEGATIVE).getData().toString());
    }

    @Test
    public void notifyUpdateDialogDismissOnlyCloses() throws Exception {
        // An empty tiptxt gives the default message. Force 2 offers Update and Later, and Later
        // only dismisses without starting anything.
        writeUpdate("game.bundle", 2, "1.1", "");
        AlertDialog dialog = check("game.bundle", "1.0");
        assertEquals("A new version of the game is out. Please update it.", shadowOf(dialog).getMessage().toString());
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNull(click(dialog, DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sameVersionGivesNoDialog() throws Exception {
        // 1.0 and 1.0.0 compare equal, so no update dialog shows.
        writeUpdate("game.bundle", 1, "1.0.0", "");
        assertNull(check("game.bundle", "1.0"));
    }

    @Test
    public void initializeFallsBackToAppPackageAndVersionName() throws Exception {
        // Empty bundle and version make initialize fall back to the app's package name and its
        // versionName 0.9. The server's 0.95 is newer, so the dialog shows.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "0.9";
        writeUpdate(activity.getPackageName(), 1, "0.95", "get 0.95");
        AlertDialog dialog = check("", "");
        assertEquals("get 0.95", shadowOf(dialog).getMessage().toString());
        // After dispose a new instance checks against 0.9, equal to the app. No dialog is added,
        // so the latest is still the first one.
        KBDRMServiceImpl.getInstance().dispose();
        writeUpdate(activity.getPackageName(), 1, "0.9", "get 0.9");
        assertSame(dialog, check("", ""));
    }

    @Test
    public void launchAppDetailOpensStoreAppElseWebsite() {
        // Without com.xmcy.hykb the website opens; once it is installed, the hykb link carrying
        // the game id is used.
        KBDRMServiceImpl.getInstance().launchAppDetail(activity, "42");
        assertEquals("https://m.3839.com", shadowOf(activity).getNextStartedActivity().getData().toString());
        install("com.xmcy.hykb");
        KBDRMServiceImpl.getInstance().launchAppDetail(activity, "42");
        assertEquals("hykb://openTopic?type=gamedetail&gameId=42", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void disposeGivesNewInstanceThatAsksNoServerUntilInitialized() throws Exception {
        // Rules exist for gid 0, yet a fresh, never-initialized instance shows no dialog.
        write("kuaibao/0.json", RULES);
        KBDRMServiceImpl old = KBDRMServiceImpl.getInstance();
        old.dispose();
        assertNotSame(old, KBDRMServiceImpl.getInstance());
        assertNull(simpleCheck());
    }

    @Test
    public void noNetworkOrServerErrorGivesNoDialog() throws Exception {
        // With no rules file the server answers 404, and no dialog shows. Then rules are present
        // but there is no active network, and still no dialog shows.
        assertNull(check("game.bundle", "1.0"));
        write("kuaibao/7.json", RULES);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(check("game.bundle", "1.0"));
    }
}
