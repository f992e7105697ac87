/*
 * Reads device and app facts on demand through static methods and keeps no state between calls.
 * Each value comes from JVM defaults, the file system, or an Android system service reached
 * through the given Context. The install and update times share one package lookup, whose
 * name-not-found failure propagates as a checked Exception. The battery methods read the sticky
 * battery broadcast and map missing data to -1 or the unknown state.
 */
package ly.persona.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ly.persona.sdk.model.BatteryState;

/**
 * Device facts sent with initialization.
 */
public final class PersonaUtils {

    private PersonaUtils() {
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getCarrier(Context context) {
        // A null telephony service yields an empty string rather than an operator name.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    /**
     * Free bytes on the data partition.
     */
    public static long getDiskFreeSize() {
        // StatFs reads the file system holding the data directory, so the result reflects app
        // storage rather than external storage.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getAvailableBytes();
    }

    /**
     * True when an su binary is on one of the usual paths.
     */
    public static boolean isRooted() {
        // Only existence is tested, and the first path found returns true without checking the
        // rest.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public static int getVolumeLevel(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return manager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static boolean isSoundEnabled(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Percent from 0 to 100, or -1 when unknown.
     */
    public static int getBatteryLevel(Context context) {
        // A null receiver registers nothing and just returns the sticky battery intent, or null
        // when none has been broadcast.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer math: level 45 on scale 50 gives 90, and level 1 on scale 3 gives 33 because the
        // fraction is truncated. A zero scale returns -1 instead of dividing.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    public static String getBatteryState(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Any status not listed, including the -1 used for a missing intent or extra, maps to the
        // unknown state.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return BatteryState.CHARGING;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return BatteryState.DISCHARGING;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return BatteryState.NOT_CHARGING;
            case BatteryManager.BATTERY_STATUS_FULL:
                return BatteryState.FULL;
            default:
                return BatteryState.UNKNOWN;
        }
    }

    public static long getFirstInstallTime(Context context) throws Exception {
        return getPackageInfo(context).firstInstallTime;
    }

    public static long getLastUpdateTime(Context context) throws Exception {
        return getPackageInfo(context).lastUpdateTime;
    }

    private static PackageInfo getPackageInfo(Context context) throws Exception {
        // Flags 0 asks for basic package info only, which already carries the install and update
        // times.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static List<String> getInstalledPackages(Context context) {
        List<String> packages = new ArrayList<>();
        // Only each application's package name is kept, in the order the package manager returns
        // them.
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            packages.add(info.packageName);
        }
        return packages;
    }

    public static String getCurrentDate() {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        // Locale.US keeps the digits ASCII, while the default time zone still applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
