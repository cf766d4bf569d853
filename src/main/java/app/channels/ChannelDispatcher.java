/*
 * Routes incoming method calls to one of three handlers, chosen by the kind given at construction,
 * and casts owner to the object that handler needs. Kind 2 starts and stops a background
 * connection service using a BackgroundState's preferences and context. Kind 3 queues storage
 * calls on an executor. Any other kind serves update, settings and version calls for a
 * MainActivity. onMessage uses a different path: it treats owner as a nested dispatcher whose own
 * owner is a ReplyCallback, and forwards whether a key event was handled.
 */
package app.channels;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.collection.CollectionUtil;
import app.files.PathStrategy;
import app.input.ReplyCallback;
import app.lang.ObjectsUtil;
import app.plugin.MessageHandler;
import app.plugin.MethodCall;
import app.plugin.MethodCallHandler;
import app.plugin.MethodResult;
import app.result.Failure;
import app.result.Pair;
import app.result.ResultUtils;
import app.result.Unit;
import app.storage.BackgroundState;
import app.storage.FileBackedStore;
import app.storage.task.StorageTask;
import app.text.StringUtil;
import app.util.MapBuilder;

import com.eldatix.app.ConnectionService;
import com.eldatix.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/** Handles method calls for several channels, selected by {@code kind}, and key event replies. */
public final class ChannelDispatcher implements MethodCallHandler, MessageHandler {

  /**
   * Selects the branch in onMethodCall: 2 and 3 pick the background and storage handlers, and any
   * other value picks the MainActivity handler; onMessage does not read it.
   */
  public final int kind;
  /**
   * Its runtime type must match kind, because each branch casts it without checking; a mismatch
   * throws ClassCastException.
   */
  public final Object owner;

  public ChannelDispatcher(int kind, Object owner) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public void onMethodCall(MethodCall methodCall, MethodResult methodResult) throws IOException {
    switch (kind) {
      case 2:
        {
          // The BackgroundState carries the SharedPreferences and the Context in its prefs and
          // context fields, cast here; its snapshot() supplies the map returned by the
          // state-changing calls.
          BackgroundState state = (BackgroundState) this.owner;
          String method = methodCall.method;
          SharedPreferences prefs = (SharedPreferences) state.prefs;
          Context context = (Context) state.context;
          // Any exception in these branches, including a failed preference commit, becomes a
          // background_connection_failed error whose message is only the exception's simple class
          // name, such as IllegalStateException.
          try {
            switch (method) {
              case "setActive":
                {
                  // The service starts only when the active argument is exactly Boolean.TRUE and
                  // the stored enabled flag, which reads as true if never written, is set; a
                  // missing or non-boolean argument stops it.
                  if (ObjectsUtil.equals(methodCall.argument("active"), Boolean.TRUE)
                      && prefs.getBoolean("enabled", true)) {
                    context.startForegroundService(new Intent(context, ConnectionService.class));
                  } else {
                    context.stopService(new Intent(context, ConnectionService.class));
                  }
                  Map<String, Object> snapshot = state.snapshot();
                  methodResult.success(snapshot);
                  return;
                }
              case "openBatterySettings":
                {
                  Intent intent =
                      new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                  intent.addFlags(268435456);
                  context.startActivity(intent);
                  Boolean bool = Boolean.TRUE;
                  methodResult.success(bool);
                  return;
                }
              case "setEnabled":
                {
                  Object argument = methodCall.argument("enabled");
                  // Anything other than Boolean.TRUE, including a missing argument, disables.
                  boolean z = ObjectsUtil.equals(argument, Boolean.TRUE);
                  SharedPreferences.Editor edit = prefs.edit();
                  SharedPreferences.Editor putBoolean = edit.putBoolean("enabled", z);
                  // commit writes synchronously, so false means the flag was not persisted; the
                  // throw sends control to the catch, which replies with an error instead of a
                  // snapshot.
                  if (!putBoolean.commit()) {
                    throw new IllegalStateException("Check failed.");
                  }
                  // Disabling stops the service at once, but enabling does not start it; that
                  // waits for a later setActive call with active true.
                  if (!z) {
                    context.stopService(new Intent(context, ConnectionService.class));
                  }
                  Map<String, Object> snapshot = state.snapshot();
                  methodResult.success(snapshot);
                  return;
                }
              case "getState":
                {
                  Map<String, Object> snapshot = state.snapshot();
                  methodResult.success(snapshot);
                  return;
                }
              default:
                break;
            }
            // Reached only for unknown method names, since each known case returns before this.
            methodResult.notImplemented();
          } catch (Exception e) {
            String simpleName = e.getClass().getSimpleName();
            methodResult.error("background_connection_failed",
                simpleName, null);
          }
          return;
        }
      case 3:
        {
          FileBackedStore store = (FileBackedStore) this.owner;
          String method = methodCall.method;
          // Only these six storage method names are accepted; any other name gets notImplemented
          // without touching the executor.
          if (!CollectionUtil
                   .asSet(new String[] { "readIndex", "listKeys", "readKey", "readAll", "write",
                       "writeIfAbsent" })
                   .contains(method)) {
            methodResult.notImplemented();
            return;
          }
          ((ExecutorService) store.secondary).execute(
              new StorageTask(store, methodCall, (ResultCallback) methodResult, 0));
          return;
        }
      default:
        {
          MainActivity mainActivity = (MainActivity) this.owner;
          String method = methodCall.method;
          switch (method) {
            case "installUpdate":
              {
                // The downloaded version name comes from the "update" preferences; with no stored
                // version, or an APK that fails isValidApk, the reply is started false and
                // permissionRequired false.
                String string = mainActivity.getSharedPreferences("update", 0).getString("version", null);
                Map of2;
                if (string == null) {
                  Pair[] pairArr =
                      { new Pair("started", Boolean.FALSE), new Pair("permissionRequired", Boolean.FALSE) };
                  of2 = MapBuilder.of(pairArr);
                } else {
                  File apkFile = mainActivity.getApkFile(string);
                  if (!mainActivity.isValidApk(
                          apkFile, string)) {
                    Pair[] pairArr =
                        { new Pair("started", Boolean.FALSE), new Pair("permissionRequired", Boolean.FALSE) };
                    of2 = MapBuilder.of(pairArr);
                  } else if (!mainActivity.getPackageManager().canRequestPackageInstalls()) {
                    Intent request =
                        new Intent(
                            "android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName()));
                    mainActivity.startActivity(request);
                    Boolean bool2 = Boolean.FALSE;
                    Pair[] pairArr =
                        { new Pair("started", bool2), new Pair("permissionRequired", Boolean.TRUE) };
                    of2 = MapBuilder.of(pairArr);
                  } else {
                    PathStrategy pathStrategy = FileProvider.c(
                        mainActivity, mainActivity.getPackageName() + ".fileprovider", 0);
                    try {
                      // The canonical path resolves symlinks and ".." segments, so the prefix test
                      // below compares real locations.
                      String canonicalPath = apkFile.getCanonicalPath();
                      // Pick the longest configured root that contains the APK.
                      Iterator it = pathStrategy.roots.entrySet().iterator();
                      Map.Entry root = null;
                      while (it.hasNext()) {
                        Map.Entry currentRoot = (Map.Entry) it.next();
                        String path = ((File) currentRoot.getValue()).getPath();
                        // A root matches only if the path starts with the root plus "/"; a root
                        // /data/files therefore does not match /data/files2/app.apk.
                        if (!FileProvider.a(canonicalPath).startsWith(
                                FileProvider.a(path).concat("/"))) {
                          currentRoot = null;
                        }
                        // Ties keep the root found first, because only a strictly longer path
                        // replaces the current choice.
                        if (currentRoot != null
                            && (root == null
                                   || path.length() > ((File) root.getValue()).getPath().length())) {
                          root = currentRoot;
                        }
                      }
                      if (root == null) {
                        androidx.lifecycle.i_2.i("Failed to find configured root that contains " + canonicalPath);
                        return;
                      }
                      String path = ((File) root.getValue()).getPath();
                      // The root and its separator are cut off: root /data/files with path
                      // /data/files/u/app.apk leaves u/app.apk; for a root already ending in "/",
                      // only the root's length is cut.
                      String substring = path.endsWith("/") ? canonicalPath.substring(path.length()) : canonicalPath.substring(path.length() + 1);
                      // The root name and the relative path are encoded separately, and "/" is
                      // kept in the latter so subfolders stay path segments: root key updates and
                      // u/app.apk give updates/u/app.apk.
                      String encode = Uri.encode((String) root.getKey()) + '/' + Uri.encode(substring, "/");
                      Uri.Builder builder = new Uri.Builder();
                      builder.scheme("content");
                      builder.authority(pathStrategy.authority);
                      builder.encodedPath(encode);
                      Uri build = builder.build();
                      // A VIEW intent with the package-archive MIME type passes the content URI to
                      // the system installer; the reply then reports started true.
                      Intent intent2 = new Intent("android.intent.action.VIEW");
                      intent2.setDataAndType(build, "application/vnd.android.package-archive");
                      intent2.addFlags(1);
                      intent2.addFlags(268435456);
                      mainActivity.startActivity(intent2);
                      Boolean boolTrue = Boolean.TRUE;
                      Pair[] pairArr =
                          { new Pair("started", boolTrue), new Pair("permissionRequired", Boolean.FALSE) };
                      of2 = MapBuilder.of(pairArr);
                    } catch (IOException e2) {
                      androidx.lifecycle.i_2.p(apkFile, "Failed to resolve canonical path for ");
                      return;
                    }
                  }
                }
                methodResult.success(of2);
                return;
              }
            case "getUpdateState":
              {
                Map status = mainActivity.getUpdateStatus();
                methodResult.success(status);
                return;
              }
            case "getAutoUpdate":
              {
                // The automatic-update flag reads as true when it was never stored.
                Boolean bool = Boolean.valueOf(mainActivity.getSharedPreferences("update", 0).getBoolean("automatic", true));
                methodResult.success(bool);
                return;
              }
            case "setAutoUpdate":
              {
                Boolean enabled = (Boolean) methodCall.argument("enabled");
                // A missing enabled argument counts as true; apply() writes in the background, and
                // the reply echoes the value written.
                boolean z = enabled != null ? enabled.booleanValue() : true;
                SharedPreferences update = mainActivity.getSharedPreferences("update", 0);
                update.edit().putBoolean("automatic", z).apply();
                methodResult.success(Boolean.valueOf(z));
                return;
              }
            case "openNotificationSettings":
              {
                Object failure;
                // The attempt is recorded as Unit or as a Failure wrapping the throwable, which
                // exceptionOrNull then extracts, so exactly one of success true or settings_failed
                // is sent.
                try {
                  Intent intent3 = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                  intent3.putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName());
                  mainActivity.startActivity(intent3);
                  failure = Unit.INSTANCE;
                } catch (Throwable th) {
                  failure = new Failure(th);
                }
                if (!(failure instanceof Failure)) {
                  Boolean bool = Boolean.TRUE;
                  methodResult.success(bool);
                }
                Throwable e3 = ResultUtils.exceptionOrNull(failure);
                if (e3 != null) {
                  String message = e3.getMessage();
                  methodResult.error("settings_failed", message, null);
                }
                return;
              }
            case "getAppVersion":
              methodResult.success("0.36.2");
              return;
            case "startDownload":
              {
                String url = (String) methodCall.argument("url");
                String version = (String) methodCall.argument("version");
                // Both url and version must be non-null and non-blank; otherwise invalid_update is
                // sent and no download starts.
                if (url == null || StringUtil.isBlank(url) || version == null
                    || StringUtil.isBlank(version)) {
                  methodResult.error("invalid_update", "Missing update URL or version", null);
                } else {
                  Object downloadResult;
                  try {
                    mainActivity.downloadUpdate(url, version);
                    downloadResult = Unit.INSTANCE;
                  } catch (Throwable th) {
                    downloadResult = new Failure(th);
                  }
                  // If downloadUpdate returns, the reply is the current update status map; if it
                  // throws, its message is sent as download_failed.
                  if (!(downloadResult instanceof Failure)) {
                    Map status = mainActivity.getUpdateStatus();
                    methodResult.success(status);
                  }
                  Throwable e3 = ResultUtils.exceptionOrNull(downloadResult);
                  if (e3 != null) {
                    String errMsg = e3.getMessage();
                    methodResult.error("download_failed", errMsg, null);
                  }
                }
                return;
              }
            default:
              break;
          }
          methodResult.notImplemented();
          return;
        }
    }
  }

  @Override
  public void onMessage(Object obj) {
    // Here owner is another dispatcher, and that dispatcher's owner is the ReplyCallback that
    // receives the answer.
    ChannelDispatcher dispatcher = (ChannelDispatcher) this.owner;
    // Stays false for a null message, or when handled is missing or not a boolean and getBoolean
    // throws JSONException.
    boolean z = false;
    if (obj != null) {
      try {
        JSONObject jSONObject = (JSONObject) obj;
        z = jSONObject.getBoolean("handled");
      } catch (JSONException e) {
        Log.e("KeyEventChannel",
            "Unable to unpack JSON message: " + e);
      }
    }
    ((ReplyCallback) dispatcher.owner).reply(z);
  }
}
