/*
 * Hosts the app's main activity and manages self-update downloads of the app's own APK through the
 * system DownloadManager. downloadUpdate enqueues a download unless a matching one is still live
 * or has already produced a valid APK, and it records the id, version and URL in the private
 * "update" preferences. getUpdateStatus reads that record back, compares the recorded version with
 * the installed one, and reports a status map; when the recorded version is not newer it clears
 * the record. getApkFile and isValidApk fix where the APK lives and check that it belongs to this
 * package at the expected version. onCreate also asks for the display's highest refresh rate when
 * it is above 60 Hz.
 */
package com.eldatix.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import host.HostActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/** Основная Android-активность приложения. */
public final class MainActivity extends HostActivity {
    public static final int DEFAULT_VALUE = 0;
    /**
     * The installed version name, compared part by part with the recorded download's version in
     * getUpdateStatus.
     */
    private static final String BUILD_VERSION_NAME = BuildConfig.VERSION_NAME;

    /**
     * Looked up from the system on each call; no instance is cached.
     */
    public final DownloadManager getDownloadManager() {
        return (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Any scheme other than http or https throws IllegalArgumentException before any preference or
     * file is touched.
     */
    public final void downloadUpdate(String url, String expectedVersion) throws IOException {
        Uri uri = Uri.parse(url);
        if (!Objects.equals(uri.getScheme(), "https") && !Objects.equals(uri.getScheme(), "http")) {
            throw new IllegalArgumentException("Некорректная ссылка на обновление");
        }
        SharedPreferences preferences = getSharedPreferences("update", MODE_PRIVATE);
        // A negative value means no download has been recorded.
        long downloadId = preferences.getLong("", -1L);
        if (Objects.equals(preferences.getString("version", null), expectedVersion) && downloadId >= 0L) {
            Cursor cursor = getDownloadManager().query(new DownloadManager.Query().setFilterById(downloadId));
            boolean downloadActive;
            if (cursor != null) {
                try {
                    // Any status other than failed counts as active, including pending, running,
                    // paused and successful; a missing row counts as not active.
                    downloadActive = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_FAILED;
                } catch (Throwable exception) {
                    // Closes the cursor with the original exception attached, then rethrows it;
                    // the success path closes the cursor below.
                    try {
                        throw exception;
                    } finally {
                        CloseableKt.closeFinally(cursor, exception);
                    }
                }
                cursor.close();
            } else {
                downloadActive = false;
            }
            // Example: the same version is recorded and its download succeeded, so downloadActive
            // is true and nothing is downloaded again.
            if (downloadActive || isValidApk(getApkFile(expectedVersion), expectedVersion)) return;
        }
        // Errors while removing the old download are ignored so the new request still goes ahead.
        if (downloadId >= 0L) try { getDownloadManager().remove(downloadId); } catch (Throwable exception) {}
        // Same directory choice as getApkFile, so both refer to the same location.
        File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) directory = getCacheDir();
        directory.mkdirs();
        File[] staleFiles = directory.listFiles();
        // listFiles returns null if the directory cannot be listed, and then nothing is deleted.
        if (staleFiles != null) for (File staleFile : staleFiles) {
            String name = staleFile.getName();
            if (name.startsWith("") && name.endsWith(".apk")) staleFile.delete();
        }
        // The file name ends with the version plus ".apk", the same name getApkFile builds, so
        // isValidApk and getUpdateStatus can find it; metered and roaming networks are allowed.
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle("" + expectedVersion)
                .setDescription("")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setDestinationInExternalFilesDir(
                        this,
                        Environment.DIRECTORY_DOWNLOADS,
                        "" + expectedVersion + ".apk"
                );
        downloadId = getDownloadManager().enqueue(request);
        // This record is what getUpdateStatus later reads; apply writes it asynchronously.
        preferences.edit().putLong("", downloadId).putString("version", expectedVersion).putString("url", url).apply();
    }

    /**
     * Accepts only a non-empty regular file that parses as a package archive with this app's
     * package name and versionName equal to expectedVersion; a file that cannot be parsed gives
     * false.
     */
    public final boolean isValidApk(File file, String expectedVersion) {
        if (!file.isFile() || file.length() <= 0L) return false;
        PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        return packageInfo != null &&
                Objects.equals(packageInfo.packageName, getPackageName()) &&
                Objects.equals(packageInfo.versionName, expectedVersion);
    }

    /**
     * Creates the directory if needed but not the file, so the returned file may not exist.
     */
    public final File getApkFile(String version) {
        File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) directory = getCacheDir();
        directory.mkdirs();
        return new File(directory, "" + version + ".apk");
    }

    /**
     * Returns "status" as none, downloading, paused, ready or failed, with "version" plus
     * "percent" or "reason" where known. Only a recorded version newer than the installed one is
     * reported on.
     */
    public final Map getUpdateStatus() throws IOException {
        SharedPreferences preferences = getSharedPreferences("update", MODE_PRIVATE);
        long downloadId = preferences.getLong("", -1L);
        String version = preferences.getString("version", null);
        if (downloadId < 0L || version == null || StringsKt.isBlank(version)) return Collections.singletonMap("status", "none");
        File apkFile = getApkFile(version);
        Integer missingPart = 0;
        // Версии сравниваются по числовым частям, недостающие части считаются нулями.
        Iterable versionParts = StringsKt.split(version, new char[]{}, false, 0);
        ArrayList downloadedParts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(versionParts, 10));
        for (String part : (Iterable<String>) versionParts) {
            Integer value = StringsKt.toIntOrNull(part);
            downloadedParts.add(value != null ? value.intValue() : 0);
        }
        Iterable currentParts = StringsKt.split(BUILD_VERSION_NAME, new char[]{}, false, 0);
        ArrayList installedParts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(currentParts, 10));
        for (String part : (Iterable<String>) currentParts) {
            Integer value = StringsKt.toIntOrNull(part);
            installedParts.add(value != null ? value.intValue() : 0);
        }
        // Example: recorded parts [2, 1] against installed [2, 0, 5]. Index 0 is equal, and at
        // index 1 the value 1 is greater than 0, so the download is newer; a part missing from
        // either list reads as 0.
        int size = Math.max(downloadedParts.size(), installedParts.size());
        int index = 0;
        while (index < size) {
            int downloaded = ((Number) (index < downloadedParts.size() ? downloadedParts.get(index) : missingPart)).intValue();
            int installed = ((Number) (index < installedParts.size() ? installedParts.get(index) : missingPart)).intValue();
            if (downloaded == installed) {
                index++;
                continue;
            }
            if (downloaded > installed) {
                Cursor cursor = getDownloadManager().query(new DownloadManager.Query().setFilterById(downloadId));
                Triple<Integer, Integer, Integer> status;
                if (cursor != null) {
                    try {
                        if (!cursor.moveToFirst()) {
                            status = null;
                        } else {
                            int statusCode = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            long current = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                            // Percent is bytes so far times 100 divided by the total, or -1 when
                            // the total is unknown; for example 3000 of 12000 bytes gives 25.
                            status = new Triple<>(statusCode, total > 0L ? (int) (current * 100L / total) : -1, reason);
                        }
                    } catch (Throwable exception) {
                        try {
                            throw exception;
                        } finally {
                            CloseableKt.closeFinally(cursor, exception);
                        }
                    }
                    cursor.close();
                } else {
                    status = null;
                }
                // When DownloadManager has no row for the id, only a valid APK already on disk can
                // still make the update ready.
                if (status == null) {
                    if (isValidApk(apkFile, version)) return MapsKt.mapOf(new Pair("status", "ready"), new Pair("version", version), new Pair("percent", 100));
                    return Collections.singletonMap("status", "none");
                }
                Integer percent = status.getSecond();
                int mappedStatus = status.getFirst().intValue();
                // A successful download whose APK fails the package or version check is reported
                // as failed, with no reason.
                if (mappedStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    if (isValidApk(apkFile, version)) return MapsKt.mapOf(
                            new Pair("status", "ready"),
                            new Pair("version", version),
                            new Pair("percent", 100)
                    );
                    return MapsKt.mapOf(
                            new Pair("status", "failed"),
                            new Pair("version", version)
                    );
                }

                // The reason is DownloadManager's COLUMN_REASON value for the failed download.
                if (mappedStatus == DownloadManager.STATUS_FAILED) {
                    return MapsKt.mapOf(
                            new Pair("status", "failed"),
                            new Pair("version", version),
                            new Pair("reason", status.getThird())
                    );
                }
                // Any status other than paused, such as pending or running, is reported as
                // downloading.
                String statusName = mappedStatus == DownloadManager.STATUS_PAUSED
                        ? "paused" : "downloading";
                return MapsKt.mapOf(
                        new Pair("status", statusName),
                        new Pair("version", version),
                        new Pair("percent", percent)
                );
            }
            // Reached when the recorded version is older than the installed one; an equal version
            // reaches the same cleanup once the loop ends.
            break;
        }
        // Clears a version that is not newer: removal errors are ignored, then the APK file and
        // all three record keys are deleted.
        try { getDownloadManager().remove(downloadId); } catch (Throwable ignored) {}
        apkFile.delete();
        preferences.edit().remove("").remove("version").remove("url").apply();
        return Collections.singletonMap("status", "none");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Предпочитаем максимальную поддерживаемую частоту обновления экрана, если она выше 60 Гц.
        Display.Mode[] supportedModes = getWindowManager().getDefaultDisplay().getSupportedModes();
        Display.Mode preferredMode;
        // Only a strictly higher rate replaces the current choice, so on ties the first mode found
        // is kept.
        if (supportedModes.length == 0) {
            preferredMode = null;
        } else {
            preferredMode = supportedModes[0];
            float refreshRate = preferredMode.getRefreshRate();
            for (int index = 1; index < supportedModes.length; index++) {
                Display.Mode mode = supportedModes[index];
                float modeRefreshRate = mode.getRefreshRate();
                if (Float.compare(refreshRate, modeRefreshRate) < 0) {
                    preferredMode = mode;
                    refreshRate = modeRefreshRate;
                }
            }
        }
        // With no modes, or a best rate of 60 Hz or less, the window keeps its default.
        if (preferredMode == null || preferredMode.getRefreshRate() <= 60f) return;

        Window window = getWindow();
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // preferredRefreshRate is only a hint, and the system may still choose another rate.
        attrs.preferredRefreshRate = preferredMode.getRefreshRate();
        window.setAttributes(attrs);
    }
}
