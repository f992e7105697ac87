/*
 * Tracks campaign entries at two levels: a static map shared by every instance, and a per-instance
 * sparse array from which one entry at a time is chosen as current. getCurrentEntry lazily picks
 * that entry and removeCurrentEntry drops it, so the next call moves on to another. isAllowed
 * reports whether a new entry may be taken, which holds when nothing is current or the current one
 * has been shown. Both levels are keyed by CampaignEntry.getCacheKey, the hash code of the entry's
 * hash string.
 */
package ly.persona.sdk;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.util.CollectionUtils;

final class CampaignCache {

    /**
     * Static, so entries added through any instance are visible to all of them.
     */
    private static final ConcurrentHashMap<Integer, CampaignResponse.CampaignEntry> globalCache = new ConcurrentHashMap<>();
    private final SparseArray<CampaignResponse.CampaignEntry> localCache = new SparseArray<>();
    /**
     * Volatile so a value written by setCacheEnabled on one thread is seen by readers on other
     * threads.
     */
    private static volatile boolean autoCache = true;
    private CampaignResponse.CampaignEntry currentEntry = null;

    final boolean isAllowed() {
        CampaignResponse.CampaignEntry entry = getCurrentEntry();
        return entry == null || entry.isShowed();
    }

    static void setCacheEnabled(boolean autoCache) {
        CampaignCache.autoCache = autoCache;
    }

    static boolean isCacheEnabled() {
        return autoCache;
    }


    final CampaignResponse.CampaignEntry getCurrentEntry() {
        if (currentEntry == null && CollectionUtils.isNotEmpty(localCache)) {
            // SparseArray keeps its keys in ascending order, so index 0 is the entry with the
            // smallest cache key, not the first one added.
            currentEntry = localCache.valueAt(0);
        }
        return currentEntry;
    }

    final void removeCurrentEntry() {
        if (CollectionUtils.isNotEmpty(localCache)) {
            localCache.remove(currentEntry.getCacheKey());
            // Clearing currentEntry makes the next getCurrentEntry pick whichever entry now has
            // the lowest key.
            currentEntry = null;
        }
    }

    boolean isInLocalCache(CampaignResponse.CampaignEntry entry) {
        return entry != null && (localCache.get(entry.getCacheKey()) != null);
    }

    boolean isInGlobalCache(CampaignResponse.CampaignEntry entry) {
        return entry != null && globalCache.containsKey(entry.getCacheKey());
    }

    final void addToGlobalCache(CampaignResponse.CampaignEntry entry) {
        // An entry whose cache key is already present is ignored, so the first entry stored under
        // a key stays.
        if (!isInGlobalCache(entry)) {
            globalCache.put(entry.getCacheKey(), entry);
            PersonaLog.debug("CAMPAIGNS", "added Entry to global cache: " + entry.getCacheKey());
        }
    }

    final void addToLocalCache(CampaignResponse.CampaignEntry entry) {
        if (!isInLocalCache(entry)) {
            localCache.put(entry.getCacheKey(), entry);
            PersonaLog.debug("CAMPAIGNS", "added Entry to local cache: " + entry.getCacheKey());
        }
    }

    public List<String> getCampaignIds() {
        List<String> cachedCampaignIds = new ArrayList<>();
        for (int i = 0; i < localCache.size(); i++) {
            CampaignResponse.CampaignEntry entry = localCache.valueAt(i);
            // Entries with an empty campaign id are left out, so the list can be shorter than the
            // local cache.
            if (entry != null && !TextUtils.isEmpty(entry.campaignId)) {
                cachedCampaignIds.add(entry.campaignId);
            }
        }
        return cachedCampaignIds;
    }

    final void clearAll() {
        // This map is static, so clearing it here empties it for every other instance as well.
        globalCache.clear();
        localCache.clear();
        currentEntry = null;
    }
}
