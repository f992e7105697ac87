/*
 * Runs an hourly repeating alarm that retries campaign pre-caching for every rewarded and
 * interstitial placement after a caching run fails. startTimer arms the alarm when caching is
 * enabled and no timer is running. Each delivery with the alarm action pre-caches the placements
 * until the delivery count passes five, and then cancels the alarm. The state sits in static
 * fields, so it is shared by every receiver instance in the process.
 */
package ly.persona.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import ly.persona.sdk.model.AdUnitType;
import ly.persona.sdk.util.CollectionUtils;

public final class CampaignAlarmReceiver extends BroadcastReceiver {

    /**
     * Set when the alarm is armed and cleared when it is cancelled; it stops startTimer from
     * arming a second alarm.
     */
    private static boolean timerRunning;
    /**
     * Counts alarm deliveries and is only ever incremented, so once it passes 5 every later
     * delivery cancels the alarm.
     */
    private static int requestCount;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equalsIgnoreCase("CAMPAIGN_ALARM_ACTION")) {
            PersonaLog.verbose("CampaignAlarmReceiver", "onReceive()");

            // With the count at 0 through 5, six deliveries pre-cache; the seventh sees 6 and
            // cancels instead.
            if (requestCount > 5) {
                cancelTimer();
            } else {
                preCacheCampaigns();
            }
            requestCount++;
            PersonaLog.verbose("CampaignAlarmReceiver", "countOfRequests: " + requestCount);
        }
    }

    private static void startAlarm(Context context, long timeToTrigger, long timeToRepeat) {
        timerRunning = true;
        // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
        getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, timeToTrigger, timeToRepeat, getAlarmPendingIntent(context));
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static void cancelAlarm(Context context) {
        timerRunning = false;
        AlarmManager alarmManager = getAlarmManager(context);
        alarmManager.cancel(getAlarmPendingIntent(context));
    }

    private static PendingIntent getAlarmPendingIntent(Context context) {
        Intent intent = new Intent(context, CampaignAlarmReceiver.class);
        intent.setAction("CAMPAIGN_ALARM_ACTION");
        // The same component, action and request code with FLAG_UPDATE_CURRENT give a matching
        // PendingIntent each time, so cancelAlarm finds the alarm that startAlarm set.
        return PendingIntent.getBroadcast(context, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void preCacheCampaigns() {
        if (CampaignCache.isCacheEnabled()) {
            try {
                List<InitializationResponse.Placement> placements = CampaignManager.getInstance().getPlacements();
                if (CollectionUtils.isNotEmpty(placements)) {
                    for (InitializationResponse.Placement placement : placements) {
                        switch (placement.type) {
                            case AdUnitType.REWARDED:
                            case AdUnitType.INTERSTITIAL:
                                CampaignAd ad = CampaignAd.get(placement.id);
                                // Only placements whose cache accepts more campaigns are loaded,
                                // one campaign each.
                                if (ad.CACHE.isAllowed()) {
                                    ad.load();
                                }
                                PersonaLog.verbose("CampaignAlarmReceiver", "preCache() placement.id: " + placement.id);
                                break;
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure is reported to the server asynchronously and not passed on, so the
                // receiver does not throw.
                CampaignManager.getInstance().restClient.reportErrorAsync(e, "Can't run a pre-cache campaign with a timer");
            }
        }
    }

    /**
     * Synchronised together with the timerRunning check, so two concurrent calls cannot arm two
     * alarms; a false argument does nothing.
     */
    static synchronized void startTimer(boolean alarm) {
        PersonaLog.verbose("CampaignAlarmReceiver", "start(): " + alarm);
        if (alarm) {
            try {
                if (CampaignCache.isCacheEnabled() && !timerRunning) {
                    Context context = getAppContext();
                    // The first trigger is set to the current time, then it repeats every hour.
                    startAlarm(context, System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR);
                    PersonaLog.verbose("CampaignAlarmReceiver", "timerStarted");
                }
            } catch (Throwable e) {
                CampaignManager.getInstance().restClient.reportErrorAsync(e, "Can't start CampaignAlarmReceiver");
            }
        }
    }

    static void cancelTimer() {
        try {
            Context context = getAppContext();
            cancelAlarm(context);
        } catch (Throwable e) {
            CampaignManager.getInstance().restClient.reportErrorAsync(e, "Can't cancel CampaignAlarmReceiver");
        }
    }

    private static Context getAppContext() {
        // The application context is used, so the alarm and its PendingIntent are not tied to any
        // single activity.
        return Personaly.getContext().getApplicationContext();
    }

}
