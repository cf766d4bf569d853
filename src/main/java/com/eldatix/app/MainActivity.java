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

import checks.ObjectsUtil;

import closeables.Closeables;

import collections.CollectionUtil;
import collections.MapBuilder;

import host.HostActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import text.StringUtil;

import tuples.KeyValuePair;
import tuples.ValueTriple;

/** Основная Android-активность приложения. */
public final class MainActivity extends HostActivity {
    public static final int DEFAULT_VALUE = 0;
    private static final String BUILD_VERSION_NAME = "0.36.2";

    public final DownloadManager getDownloadManager() {
        Object value = getSystemService(Context.DOWNLOAD_SERVICE);
        return (DownloadManager) value;
    }

    public final void downloadUpdate(String url, String expectedVersion) throws IOException {
        Uri uri = Uri.parse(url);
        if (!ObjectsUtil.areEqual(uri.getScheme(), "https") && !ObjectsUtil.areEqual(uri.getScheme(), "http")) {
            androidx.lifecycle.i_2.i("Некорректная ссылка на обновление");
            return;
        }
        SharedPreferences preferences = getSharedPreferences("update", MODE_PRIVATE);
        long downloadId = preferences.getLong("", -1L);
        if (ObjectsUtil.areEqual(preferences.getString("version", null), expectedVersion) && downloadId >= 0L) {
            Cursor cursor = getDownloadManager().query(new DownloadManager.Query().setFilterById(downloadId));
            boolean downloadActive;
            if (cursor != null) {
                try {
                    downloadActive = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_FAILED;
                } catch (Throwable exception) {
                    try {
                        throw exception;
                    } finally {
                        Closeables.closeFinally(cursor, exception);
                    }
                }
                cursor.close();
            } else {
                downloadActive = false;
            }
            if (downloadActive || isValidApk(getApkFile(expectedVersion), expectedVersion)) return;
        }
        if (downloadId >= 0L) try { getDownloadManager().remove(downloadId); } catch (Throwable exception) {}
        File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) directory = getCacheDir();
        directory.mkdirs();
        File[] staleFiles = directory.listFiles();
        if (staleFiles != null) for (File staleFile : staleFiles) {
            String name = staleFile.getName();
            if (name.startsWith("") && name.endsWith(".apk")) staleFile.delete();
        }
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
        preferences.edit().putLong("", downloadId).putString("version", expectedVersion).putString("url", url).apply();
    }

    public final boolean isValidApk(File file, String expectedVersion) {
        if (!file.isFile() || file.length() <= 0L) return false;
        PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        return packageInfo != null &&
                ObjectsUtil.areEqual(packageInfo.packageName, getPackageName()) &&
                ObjectsUtil.areEqual(packageInfo.versionName, expectedVersion);
    }

    public final File getApkFile(String version) {
        File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) directory = getCacheDir();
        directory.mkdirs();
        return new File(directory, "" + version + ".apk");
    }

    public final Map getUpdateStatus() throws IOException {
        SharedPreferences preferences = getSharedPreferences("update", MODE_PRIVATE);
        long downloadId = preferences.getLong("", -1L);
        String version = preferences.getString("version", null);
        if (downloadId < 0L || version == null || StringUtil.isBlank(version)) return Collections.singletonMap("status", "none");
        File apkFile = getApkFile(version);
        Integer missingPart = 0;
        // Версии сравниваются по числовым частям, недостающие части считаются нулями.
        Iterable versionParts = StringUtil.split(version, new char[]{});
        ArrayList downloadedParts = new ArrayList<>(CollectionUtil.sizeOrDefault(versionParts));
        for (String part : (Iterable<String>) versionParts) {
            Integer value = StringUtil.toIntOrNull(part);
            downloadedParts.add(value != null ? value.intValue() : 0);
        }
        Iterable currentParts = StringUtil.split(BUILD_VERSION_NAME, new char[]{});
        ArrayList installedParts = new ArrayList<>(CollectionUtil.sizeOrDefault(currentParts));
        for (String part : (Iterable<String>) currentParts) {
            Integer value = StringUtil.toIntOrNull(part);
            installedParts.add(value != null ? value.intValue() : 0);
        }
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
                ValueTriple status;
                if (cursor != null) {
                    try {
                        if (!cursor.moveToFirst()) {
                            status = null;
                        } else {
                            int statusCode = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            long current = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                            status = new ValueTriple(statusCode, total > 0L ? (int) (current * 100L / total) : -1, reason);
                        }
                    } catch (Throwable exception) {
                        try {
                            throw exception;
                        } finally {
                            Closeables.closeFinally(cursor, exception);
                        }
                    }
                    cursor.close();
                } else {
                    status = null;
                }
                if (status == null) {
                    if (isValidApk(apkFile, version)) return MapBuilder.mapOf(new KeyValuePair("status", "ready"), new KeyValuePair("version", version), new KeyValuePair("percent", 100));
                    return Collections.singletonMap("status", "none");
                }
                Integer percent = status.second;
                int mappedStatus = status.first.intValue();
                if (mappedStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    if (isValidApk(apkFile, version)) return MapBuilder.mapOf(
                            new KeyValuePair("status", "ready"),
                            new KeyValuePair("version", version),
                            new KeyValuePair("percent", 100)
                    );
                    return MapBuilder.mapOf(
                            new KeyValuePair("status", "failed"),
                            new KeyValuePair("version", version)
                    );
                }

                if (mappedStatus == DownloadManager.STATUS_FAILED) {
                    return MapBuilder.mapOf(
                            new KeyValuePair("status", "failed"),
                            new KeyValuePair("version", version),
                            new KeyValuePair("reason", status.third)
                    );
                }
                String statusName = mappedStatus == DownloadManager.STATUS_PAUSED
                        ? "paused" : "downloading";
                return MapBuilder.mapOf(
                        new KeyValuePair("status", statusName),
                        new KeyValuePair("version", version),
                        new KeyValuePair("percent", percent)
                );
            }
            break;
        }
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
        if (preferredMode == null || preferredMode.getRefreshRate() <= 60f) return;

        Window window = getWindow();
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.preferredRefreshRate = preferredMode.getRefreshRate();
        window.setAttributes(attrs);
    }
}
