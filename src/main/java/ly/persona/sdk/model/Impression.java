/*
 * Holds the details of one ad impression and answers questions about it by comparing its strings,
 * ignoring case, with the constants in AdUnitType, Type and RewardMethod.
 */
package ly.persona.sdk.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

@SuppressWarnings("unused")
public final class Impression {

    private String impressionId;

    private String type;

    private String rewardMethod;

    private String adUnitType;

    private int rewardAmount;

    /**
     * Leaves every field null or zero, so every check below returns false.
     */
    public Impression() {
    }

    /**
     * impressionId is marked non-null; the other strings may be null or empty and then simply fail
     * their checks.
     */
    public Impression(@NonNull String impressionId, String type, String rewardMethod, String adUnitType,
                      int rewardAmount) {
        this.impressionId = impressionId;
        this.type = type;
        this.rewardMethod = rewardMethod;
        this.adUnitType = adUnitType;
        this.rewardAmount = rewardAmount;
    }

    /**
     * Each is* check returns false for a null or empty field before comparing, so a missing value
     * never counts as a match.
     */
    public final boolean isRewarded() {
        boolean isRewarded = false;
        if (!TextUtils.isEmpty(adUnitType)) {
            isRewarded = adUnitType.equalsIgnoreCase(AdUnitType.REWARDED);
        }
        return isRewarded;
    }

    public final boolean isRewardedVideo() {
        boolean isRewardedVideo = false;
        if (!TextUtils.isEmpty(type)) {
            isRewardedVideo = type.equalsIgnoreCase(Type.VIDEO);
        }
        return isRewardedVideo;
    }

    public final boolean isRewardedPlayable() {
        boolean isRewardedGame = false;
        if (!TextUtils.isEmpty(type)) {
            isRewardedGame = type.equalsIgnoreCase(Type.PLAYABLE);
        }
        return isRewardedGame;
    }

    public final boolean isRewardedOnClientSide() {
        boolean isRewardedOnClientSide = false;
        if (!TextUtils.isEmpty(rewardMethod)) {
            isRewardedOnClientSide = rewardMethod.equalsIgnoreCase(RewardMethod.CLIENT);
        }
        return isRewardedOnClientSide;
    }

    /**
     * Any non-zero amount, including a negative one, counts as present.
     */
    public final boolean hasRewardedAmount() {
        return rewardAmount != 0;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public String getType() {
        return type;
    }

    public String getRewardMethod() {
        return rewardMethod;
    }

    public String getAdUnitType() {
        return adUnitType;
    }

    public int getRewardedAmount() {
        return rewardAmount;
    }

    /**
     * Null strings print as 'null' inside the quotes, because string concatenation turns null into
     * that text.
     */
    @Override
    public String toString() {
        return "Impression{" +
                "impressionId='" + impressionId + '\'' +
                ", type='" + type + '\'' +
                ", rewardMethod='" + rewardMethod + '\'' +
                ", adUnitType='" + adUnitType + '\'' +
                ", rewardAmount=" + rewardAmount +
                '}';
    }
}
