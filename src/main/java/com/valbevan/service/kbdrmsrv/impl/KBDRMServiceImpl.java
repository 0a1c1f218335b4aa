/*
 * Runs a startup check for an Android game that queries two HTTP endpoints, turns each JSON reply
 * into a response object, and may show a dialog that sends the user elsewhere and then quits the
 * app. initialize must run first, because simpleCheck returns early until isInitialized is set.
 * simpleCheck clears the shared state and schedules both requests on timers. Each success callback
 * stores its parsed result in a shared field and calls fastCheck, whose shown flags limit each
 * check to one install dialog and one update dialog. A button that leaves the app calls quitApp,
 * which makes every later fastCheck call return at once.
 */
package com.valbevan.service.kbdrmsrv.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.moogle.gwjniutils.gwcoreutils.apk.GWApkUtils;
import com.moogle.gwjniutils.gwcoreutils.ui.MaterialDialog;
import com.valbevan.service.kbdrmsrv.KBDRMService;
import com.valbevan.service.kbdrmsrv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Process-wide singleton whose fields carry the configuration from initialize and the latest
 * parsed replies between the network callbacks and fastCheck.
 */
public class KBDRMServiceImpl {

    /**
     * Codes compared against the numeric "code" string in the update server's channel_update
     * object, parsed by tryParseInteger. Of these, only RESP_CODE_OK is read in this class.
     */
    public static final int RESP_CODE_OK = 100;
    public static final int RESP_CODE_ERROR_TOKENERR = 98;
    public static final int RESP_CODE_ERROR_QUERY = 97;
    public static final int RESP_CODE_ERROR_QUERY_NOT_FOUND = 96;
    public static final int RESP_CODE_ERROR_PARAMS = 99;
    /**
     * Values of the parsed force_update field. fastCheck acts only on 1 and 2, so -1, 0 or any
     * other number shows no update dialog.
     */
    public static final int CHANNEL_DISABLE_UPDATE = -1;
    public static final int CHANNEL_FORCE_UPDATE = 1;
    public static final int CHANNEL_NOTIFY_UPDATE_ONLY = 2;

    /**
     * Created lazily by getInstance and reset by dispose, so the next getInstance call after
     * dispose builds a fresh instance with default fields.
     */
    private static KBDRMServiceImpl mInstance = null;
    /**
     * Defaults used when initialize has not run or gets empty input. m_VersionId is the local
     * version that checkVersionUpdate compares against the server's last_client_version.
     */
    private String m_GameId = "0", m_BundleName = "", m_VersionId = "1.0";
    /**
     * isQuitRequested is never reset in this class, so once quitApp runs, fastCheck stays disabled
     * for the life of this instance. The two shown flags are reset by each simpleCheck.
     */
    private boolean isInitialized = false, isQuitRequested = false, installDialogShown = false, updateDialogShown = false;
    /**
     * Written by the network callbacks and read by fastCheck. Null means that reply has not
     * arrived yet, or simpleCheck has just cleared it.
     */
    private RespInstallAppData m_RespInstallAppData;
    private RespChannelUpdate m_RespChannelUpdate;

    public static KBDRMServiceImpl getInstance() {
        if (mInstance == null) {
            mInstance = new KBDRMServiceImpl();
        }
        return mInstance;
    }

    /**
     * Stores the identifiers used by both requests. It silently does nothing for a null, finishing
     * or destroyed activity, and then isInitialized stays false and simpleCheck will not run.
     */
    public void initialize(Activity activity, String gameId, String bundleName, String versionCode) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
        m_GameId = gameId;
        m_BundleName = bundleName;
        // An empty bundleName falls back to the host app's own package name, which becomes the "b"
        // query parameter of the version request.
        if (TextUtils.isEmpty(bundleName)) {
            m_BundleName = activity.getPackageName();
        }
        // An empty versionCode is read from the installed package instead. If that lookup throws,
        // m_VersionId keeps its previous value, which is "1.0" on a new instance.
        if (TextUtils.isEmpty(versionCode)) {
            try {
                m_VersionId = KBDRMService.getVersionCode(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            m_VersionId = versionCode;
        }

        Log.w("KBDRM", String.format("[Current Version] %s", m_VersionId));
        Log.w("KBDRM", String.format("[Current BundleId] %s", m_BundleName));
        Log.w("KBDRM", String.format("[Current GameId] %s", m_GameId));

        isInitialized = true;
    }

    /**
     * Drops the cached replies and clears the singleton reference. Timers already scheduled by
     * simpleCheck can still run afterwards and write into this detached instance.
     */
    public void dispose() {
        m_RespInstallAppData = null;
        m_RespChannelUpdate = null;

        mInstance = null;
    }

    /**
     * Starts one round of checks. The install query fires after 500 ms and the version query after
     * 2000 ms, each on its own Timer. Whichever reply arrives triggers fastCheck, so either dialog
     * can appear first.
     */
    public void simpleCheck(final Activity activity) {

        // The network check runs before the null check on activity, so HttpHelper receives the
        // activity even when it is null.
        if (!HttpHelper.IsNetworkConnected(activity) || !isInitialized) {
            Log.e("KBDRM", "[Error]App IsNetworkConnected = false");
            return;
        }
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
        // Clears the flags and replies of any earlier round so the new replies can show dialogs
        // again. quitApp's isQuitRequested is deliberately left untouched.
        installDialogShown = false;
        updateDialogShown = false;
        m_RespInstallAppData = null;
        m_RespChannelUpdate = null;

        startCoroutine(new TimerTask() {
            @Override
            public void run() {
                // Check Install Package
                Map<String, String> args1 = new HashMap<String, String>();
                args1.put("gid", m_GameId);
                // The only parameter is the game id. The reply body arrives in the "result" entry
                // of the callback map. A failure leaves m_RespInstallAppData null, so fastCheck
                // skips the install dialog.
                HttpHelper.getUrlRequest("https://huodong3.3839.com/qudao/kuaibao/api.php", args1, new INetworkEventCallback() {
                    @Override
                    public void OnSuccess(Map<String, String> args) {
                        String result = args.get("result");
                        m_RespInstallAppData = checkDRM(activity, result);
                        fastCheck(activity);
                    }

                    @Override
                    public void OnFail(Map<String, String> args) {
                    }
                });
            }
        }, 500);

        startCoroutine(new TimerTask() {
            @Override
            public void run() {
                // Check Version
                Map<String, String> args2 = new HashMap<String, String>();
                args2.put("p", "android");
                args2.put("b", m_BundleName);
                args2.put("f", "json");
                HttpHelper.getUrlRequest("https://www.update-server.example/adr/", args2, new INetworkEventCallback() {
                    @Override
                    public void OnSuccess(Map<String, String> args) {
                        String result = args.get("result");
                        // Same flow as the install query. A failed request leaves
                        // m_RespChannelUpdate null and no update dialog appears.
                        m_RespChannelUpdate = checkVersionUpdate(activity, result);
                        fastCheck(activity);
                    }

                    @Override
                    public void OnFail(Map<String, String> args) {
                    }
                });
            }
        }, 2000);
    }

    /**
     * Called once per arriving reply and can be called again safely. It examines whichever replies
     * are present and queues any needed dialog onto the UI thread.
     */
    public void fastCheck(final Activity activity) {

        // Once a leave-the-app button has started the delayed quit, no new dialog is queued.
        if (isQuitRequested) return;
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
        // installDialogShown is set before the UI runnable is posted, so a second fastCheck call
        // from the other reply cannot queue a duplicate dialog.
        if (!installDialogShown && m_RespInstallAppData != null) {
            if (m_RespInstallAppData.status == Status.NotInstallError) {
                installDialogShown = true;

                // Copied into a final local for use in the click listener. If the install reply
                // parsed as a JSON object, this is whatever optString returned for "gameurl",
                // which is an empty string when the key is missing.
                final String openUrl = m_RespInstallAppData.gameurl;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String pTitle = activity.getString(R.string.kbdrmsrv_title);
                        String pDesc;
                        // Server-supplied text wins. An empty or missing notinstallmsg falls back
                        // to the bundled string resource.
                        if (!TextUtils.isEmpty(m_RespInstallAppData.notinstallmsg)) {
                            pDesc = m_RespInstallAppData.notinstallmsg;
                        } else {
                            pDesc = activity.getString(R.string.kbdrmsrv_kb_desc);
                        }
                        final String pBtn = activity.getString(R.string.kbdrmsrv_kb_btn);

                        final MaterialDialog dialog = new MaterialDialog(activity);
                        dialog
                                .setTitle(pTitle)
                                .setMessage(pDesc)
                                .setNegativeButton(pBtn, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        openUrl(activity, openUrl);
                                        quitApp();
                                    }
                                });

                        // The dialog has only the leave-and-quit button and cannot be closed by
                        // tapping outside, so the user must follow the link.
                        dialog.setCanceledOnTouchOutside(false);
                        // The activity may have started finishing between posting this runnable
                        // and running it, so this check is repeated on the UI thread before show.
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                });
            } else if (m_RespInstallAppData.status == Status.UnExpected) {
                // Same pattern as the not-installed case, but it is triggered when a listed
                // undesirable package is found, and it uses malwaremsg as the server text.
                installDialogShown = true;

                final String openUrl = m_RespInstallAppData.gameurl;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String pTitle = activity.getString(R.string.kbdrmsrv_title);
                        String pDesc;
                        if (!TextUtils.isEmpty(m_RespInstallAppData.malwaremsg)) {
                            pDesc = m_RespInstallAppData.malwaremsg;
                        } else {
                            pDesc = activity.getString(R.string.kbdrmsrv_kb_desc);
                        }
                        final String pBtn = activity.getString(R.string.kbdrmsrv_kb_btn);

                        final MaterialDialog dialog = new MaterialDialog(activity);
                        dialog
                                .setTitle(pTitle)
                                .setMessage(pDesc)
                                .setNegativeButton(pBtn, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        openUrl(activity, openUrl);
                                        quitApp();
                                    }
                                });

                        dialog.setCanceledOnTouchOutside(false);
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                });
            }
        }

        // Update dialogs need the parsed force_update and an outdate of true. For example,
        // force_update 1 with last_client_version "2.0" against a local "1.0" shows the forced
        // dialog, provided FVersion ranks "2.0" higher.
        if (!updateDialogShown && m_RespChannelUpdate != null) {
            if (m_RespChannelUpdate.force_update == CHANNEL_FORCE_UPDATE && m_RespChannelUpdate.outdate) {
                // Set here, before posting, for the same duplicate-suppression reason as
                // installDialogShown.
                updateDialogShown = true;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String pTitle = activity.getString(R.string.kbdrmsrv_title);
                        String pDesc;
                        if (!TextUtils.isEmpty(m_RespChannelUpdate.tiptxt)) {
                            pDesc = m_RespChannelUpdate.tiptxt;
                        }
                        else {
                            pDesc = activity.getString(R.string.kbdrmsrv_update_desc);
                        }
                        final String pBtn = activity.getString(R.string.kbdrmsrv_update_btn);

                        final MaterialDialog dialog = new MaterialDialog(activity);
                        dialog
                                .setTitle(pTitle)
                                .setMessage(pDesc)
                                .setNegativeButton(pBtn, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        // Opens the game's store page by its id through
                                        // launchAppDetail, not through the download_url sent by
                                        // the server.
                                        launchAppDetail(activity, m_GameId);
                                        quitApp();
                                    }
                                });

                        dialog.setCanceledOnTouchOutside(false);
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                });
            } else if (m_RespChannelUpdate.force_update == CHANNEL_NOTIFY_UPDATE_ONLY && m_RespChannelUpdate.outdate) {
                // Notify-only case: it offers an update button that leaves the app and a dismiss
                // button that only closes the dialog and lets the app continue.
                updateDialogShown = true;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String pTitle = activity.getString(R.string.kbdrmsrv_title);
                        String pDesc;
                        if (!TextUtils.isEmpty(m_RespChannelUpdate.tiptxt)) {
                            pDesc = m_RespChannelUpdate.tiptxt;
                        }
                        else {
                            pDesc = activity.getString(R.string.kbdrmsrv_update_desc);
                        }
                        final String pBtn = activity.getString(R.string.kbdrmsrv_update_btn);
                        final String nBtn = activity.getString(R.string.kbdrmsrv_dismiss_btn);

                        final MaterialDialog dialog = new MaterialDialog(activity);
                        dialog
                                .setTitle(pTitle)
                                .setMessage(pDesc)
                                .setPositiveButton(pBtn, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        launchAppDetail(activity, m_GameId);
                                        quitApp();
                                    }
                                })
                                .setNegativeButton(nBtn, new View.OnClickListener() {
                                    // Dismissing does not call quitApp, so isQuitRequested stays
                                    // false and a later simpleCheck round can show this dialog
                                    // again.
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });

                        dialog.setCanceledOnTouchOutside(false);
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Fires a generic view intent for the URL. startActivity throws ActivityNotFoundException if
     * no installed app can handle the URI, such as an empty string.
     */
    private void openUrl(Activity activity, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
    }

    /**
     * The guard makes repeated clicks harmless, because only the first one schedules the quit. The
     * two-second delay gives the activity started just before it time to come up.
     */
    private void quitApp() {
        if (isQuitRequested) {
            return;
        }
        isQuitRequested = true;
        startCoroutine(new TimerTask() {
            @Override
            public void run() {
                GWApkUtils.execApplicationQuit();
            }
        }, 2000);
    }

    /**
     * Runs the task once after delay milliseconds on a new Timer. The Timer is not kept, so the
     * task cannot be cancelled from here.
     */
    private static void startCoroutine(TimerTask task, int delay) {

        Timer timer = new Timer();
        timer.schedule(task, delay);
    }

    /**
     * Builds the install verdict from a JSON object holding "expected" and "undesirable" package
     * name arrays. A reply that is not an object leaves both lists empty, which ends as
     * NotInstallError.
     */
    private RespInstallAppData checkDRM(Activity activity, String config) {
        Log.w("KBDRM", config);
        RespInstallAppData resp = new RespInstallAppData();
        // This value only survives if a JSONException cuts the try block short. Otherwise the
        // branch at the end always overwrites it.
        resp.status = Status.Success;
        try {
            ArrayList<String> expected = new ArrayList<String>();
            ArrayList<String> undesirable = new ArrayList<String>();

            Object json = new JSONTokener(config).nextValue();
            if (json instanceof JSONObject) {
                // The text is parsed a second time as an object. nextValue above only served to
                // check the top-level type.
                JSONObject jsobj = new JSONObject(config);

                JSONArray expectedArray = jsobj.optJSONArray("expected");
                if (expectedArray != null) {
                    for (int i = 0; i < expectedArray.length(); i++) {
                        String packageName = expectedArray.optString(i);
                        if (!TextUtils.isEmpty(packageName)) expected.add(packageName);
                    }
                }

                JSONArray undesirableArray = jsobj.optJSONArray("undesirable");
                if (undesirableArray != null) {
                    for (int i = 0; i < undesirableArray.length(); i++) {
                        String packageName = undesirableArray.optString(i);
                        if (!TextUtils.isEmpty(packageName)) undesirable.add(packageName);
                    }
                }

                // optString returns an empty string for absent keys. So on any object reply these
                // fields become empty rather than null, and gameurl loses its field default.
                resp.malwaremsg = jsobj.optString("malwaremsg");
                resp.notinstallmsg = jsobj.optString("notinstallmsg");
                resp.gameurl = jsobj.optString("gameurl");

                resp.expected = expected.toArray(new String[0]);
                resp.undesirable = undesirable.toArray(new String[0]);
            }

            boolean exp = false, evil = false;

            // A package counts when GWApkUtils.isAppOnDevice reports it. The first expected
            // package found ends the scan, and undesirable packages are checked only after one
            // expected package is present.
            if (expected.size() > 0) {
                for (String packageName : expected) {
                    if (GWApkUtils.isAppOnDevice(activity, packageName)) {
                        exp = true;
                        Log.w("KBDRM", "[Check]App " + packageName + "is on device.");
                        break;
                    }
                }

                if (exp && undesirable.size() > 0) {
                    for (String packageName : undesirable) {
                        if (GWApkUtils.isAppOnDevice(activity, packageName)) {
                            evil = true;
                            Log.e("KBDRM", "[Error]App " + packageName + "is on device.");
                            break;
                        }
                    }
                }
            }

            // Worked cases: expected ["a"] with "a" absent gives NotInstallError. With "a" present
            // and undesirable ["b"] installed, the result is UnExpected. With "a" present and no
            // undesirable package found, the result is Success.
            if (!exp) {
                resp.status = Status.NotInstallError;
            } else if (evil) {
                resp.status = Status.UnExpected;
            } else {
                resp.status = Status.Success;
            }

        } catch (JSONException ex) {
        }
        return resp;
    }

    /**
     * Reads the channel_update section of the version reply. A reply without that object gets code
     * CHANNEL_DISABLE_UPDATE and keeps force_update at 0 and outdate false, so fastCheck shows
     * nothing for it.
     */
    private RespChannelUpdate checkVersionUpdate(Activity activity, String config) {
        Log.w("KBDRM", config);
        RespChannelUpdate resp = new RespChannelUpdate();
        // Only kept when the reply is not a JSON object, or when parsing throws before the code is
        // set.
        resp.code = RESP_CODE_OK;
        try {
            Object json = new JSONTokener(config).nextValue();
            if (json instanceof JSONObject) {
                JSONObject jsobj = new JSONObject(config);
                JSONObject channel_updateObj = jsobj.optJSONObject("channel_update");
                if (channel_updateObj == null) {
                    resp.code = CHANNEL_DISABLE_UPDATE;
                } else {
                    String code = channel_updateObj.optString("code");
                    JSONObject result = channel_updateObj.optJSONObject("result");
                    // A non-numeric or missing code gives -1, so the result fields below keep
                    // their defaults.
                    resp.code = tryParseInteger(code, CHANNEL_DISABLE_UPDATE);
                    // These defaults apply unless the code is 100 and a result object exists.
                    // force_update "0" then parses to 0, which fastCheck ignores.
                    String msg = "", force_update = "0", last_client_version = "1.0", download_url = "", tiptxt = "";
                    if (result != null && resp.code == RESP_CODE_OK) {
                        msg = result.optString("msg");
                        force_update = result.optString("force_update");
                        last_client_version = result.optString("last_client_version");
                        download_url = result.optString("download_url");
                        tiptxt = result.optString("tiptxt");
                    }
                    resp.msg = msg;
                    // For example, "1" gives CHANNEL_FORCE_UPDATE, "2" gives notify-only, and a
                    // missing value gives "" and then -1.
                    resp.force_update = tryParseInteger(force_update, CHANNEL_DISABLE_UPDATE);
                    resp.last_client_version = last_client_version;
                    resp.download_url = download_url;
                    resp.tiptxt = tiptxt;

                    // outdate holds whatever FVersion's isLargeThan returns for the server version
                    // against m_VersionId.
                    FVersion lastVersionCode = new FVersion(resp.last_client_version);
                    if (lastVersionCode.isLargeThan(m_VersionId)) {
                        resp.outdate = true;
                    } else {
                        resp.outdate = false;
                    }
                }
            }
        } catch (JSONException ex) {
        }
        return resp;
    }

    /**
     * Opens the game's detail page in a specific installed client app through its custom URI
     * scheme, or falls back to a fixed mobile website when that package is missing.
     */
    public void launchAppDetail(final Activity activity, String gameId) {
        boolean isHykbInstalled = GWApkUtils.isAppOnDevice(activity, "com.xmcy.hykb");
        if (isHykbInstalled) {
            // gameId is concatenated into the query string as it is, without URL encoding.
            final Uri uri = Uri.parse("hykb://openTopic?type=gamedetail&gameId=" + gameId);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK starts the target in its own task. The intent is started on the UI
                    // thread through runOnUiThread.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            });

        } else {
            // The fallback URL does not include the game id. It goes through openUrl on the
            // calling thread, unlike the branch above.
            openUrl(activity, "https://m.3839.com");
        }
    }

    /**
     * None is only the field default and WebError is not assigned anywhere in this class. checkDRM
     * produces only Success, UnExpected or NotInstallError.
     */
    public enum Status {
        None,
        Success,
        UnExpected,
        WebError,
        NotInstallError,
    }

    /**
     * Inner (non-static) class, so each instance holds a reference to the enclosing singleton. The
     * expected and undesirable arrays stay null when the reply was not a JSON object.
     */
    public class RespInstallAppData {
        public Status status = Status.None;
        public String[] expected, undesirable;
        public String malwaremsg, notinstallmsg;
        public String gameurl = "https://www.3839.com/";
    }

    /**
     * code and force_update default to 0 for an int field. outdate stays false unless a
     * channel_update object was present and the server version compared higher.
     */
    public class RespChannelUpdate {
        public int code, force_update;
        public String msg, last_client_version, download_url, tiptxt;
        public boolean outdate = false;
    }

    /**
     * Returns fallback for any parse failure, including null, empty or non-numeric text and values
     * outside the int range. For example, ("97", -1) gives 97 and ("1.0", -1) gives -1.
     */
    private static int tryParseInteger(String t, int fallback) {
        int r = fallback;
        try {
            r = Integer.parseInt(t);
        } catch (Exception ex) {
            // ignore
        }
        return r;
    }
}
