/*
 * Turns ad lifecycle events (impression start, click and finish) into listener callbacks and
 * background beacons sent through the shared CampaignManager client. Each report method does
 * nothing unless isReady() is true. Beacon work runs in AsyncUtils tasks, skips the backend call
 * when offline or when the impression id is empty, and routes any exception to onFailed as an
 * internal error. Finishing an impression also asks the backend whether the user may be rewarded,
 * and the empty hook methods let subclasses react to each stage.
 */
package ly.persona.sdk;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresPermission;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import ly.persona.sdk.util.AsyncUtils;
import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.model.UrlMap;

abstract class BaseAdController<T, L extends AdListener> extends AdController<T, L> {

	void reportImpressionStarted(final String impressionId) {
		if (!isReady()) {
			return;
		}

		/* Handle event just if ad started */
		logTest("Advertise is showing");

		// Unlike the click path, onAdShowed runs on the caller's thread instead of being posted to
		// the main looper.
		AdListener listener = getListener();
		if (listener != null) {
			listener.onAdShowed();
		}

		/* Send the information to backend */
		postOnStart(impressionId);
	}

	void reportAdClicked(final String impressionId) {
		reportAdClicked(null, impressionId);
	}

	void reportAdClicked(final String campaignId, final String impressionId) {
		if (!isReady()) {
			return;
		}

		/* Handle event just if ad started */
		logTest("User has clicked on the link");

		// The listener callback is posted to the main looper so it runs on the UI thread whatever
		// thread reported the click. The beacon below is queued independently of it.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					AdListener listener = getListener();
					if (listener != null) {
						listener.onAdClicked();
					}
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}
		});

		/* Send the information to backend */
		postOnClick(campaignId, impressionId);
	}

	void reportImpressionFinished(final String impressionId) {
		if (!isReady()) {
			return;
		}

		logTest("Advertise is finished");

		/* Send the information to backend */
		postOnFinish(impressionId);
	}

	/**
	 * Returns null here; subclasses can override it to supply an id.
	 */
	String getImpressionId() {
		return null;
	}

	protected void justRewardUser() {
	}

	/**
	 * The reward callback is posted to the main looper and runs only when a listener is set.
	 * onActivityRewarded runs at once on the current thread, so it can fire before justRewardUser.
	 */
	private void grantReward() {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					AdListener listener = getListener();
					if (listener != null) {
						justRewardUser();
					}
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}
		});

		onActivityRewarded();
	}

	/**
	 * This is a beacon that is fired when the impression is initialized.
	 */
	@RequiresPermission(Manifest.permission.INTERNET)
	@VisibleForTesting
	protected void postOnStart(final String impressionId) {
		AsyncUtils.execute(new AsyncUtils.Task("IMPRESSIONS_STARTED", 0, "") {
			@Override
			public void run() {
				try {
					if (RestClient2.isNetworkConnected(Personaly.getContext())) {
						if (!TextUtils.isEmpty(impressionId)) {
							CampaignManager.getInstance().restClient.postImpressionStarted(impressionId);
							// Reached only when the beacon call returns without throwing; its
							// response is not checked.
							postOnStartPerformed();
						}
					}
				} catch (Throwable e) {
					BaseAdController.this.onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, e));
				}
			}
		});
	}

	void postOnStartPerformed() {

	}

	/**
	 * This is a beacon that is fired when the user clicks on the ad
	 */
	@RequiresPermission(Manifest.permission.INTERNET)
	@VisibleForTesting
	protected void postOnClick(final String campaignId, final String impressionId) {
		AsyncUtils.execute(new AsyncUtils.Task("IMPRESSIONS_CLICK", 0, "") {
			@Override
			public void run() {
				try {
					if (RestClient2.isNetworkConnected(Personaly.getContext())) {
						if (!TextUtils.isEmpty(impressionId)) {

							final UrlMap<String, Object> urlMap = getUrlParameters();

							/* Append additional data to given URL */
							ApiResponse response = null;
							if (TextUtils.isEmpty(campaignId)) {
								response = CampaignManager.getInstance().restClient.postImpressionClick(impressionId, urlMap);
							} else {
								response = CampaignManager.getInstance().restClient.postImpressionClickForCampaign(campaignId, impressionId, urlMap);
							}
						}
					}
				} catch (Throwable e) {
					BaseAdController.this.onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, e));
				}
				// Sits outside the try, so onActivityClicked runs after every click task: offline,
				// with an empty id, or after a failure.
				onActivityClicked();
			}
		});
	}

	/**
	 * This is a beacon that is fired when the impression has ended.
	 */
	@RequiresPermission(Manifest.permission.INTERNET)
	@VisibleForTesting
	protected void postOnFinish(final String impressionId) {
		AsyncUtils.execute(new AsyncUtils.Task("CAN_REWARD", 0, "") {
			@Override
			public void run() {
				try {
					if (RestClient2.isNetworkConnected(Personaly.getContext())) {
						if (!TextUtils.isEmpty(impressionId)) {
							CampaignManager.getInstance().restClient.postImpressionFinished(impressionId);
							// The reward check uses getAdId(), not the impression id, and runs
							// only after the finish beacon returns. grantReward is called only
							// when the backend answers true.
							boolean canReward = CampaignManager.getInstance().restClient.checkCanReward(getAdId());
							if (canReward) {
								grantReward();
							}
						}
					}
				} catch (Throwable e) {
					BaseAdController.this.onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, e));
				}
			}
		});
	}

	void onActivityStarted() {
	}

	void onActivityClicked() {
	}

	void onActivityRewarded() {
	}

	void onActivityFinished() {
	}
}
