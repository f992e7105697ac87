/*
 * Parses the popup-offer endpoint's JSON into a tracking URL, an impression id and an Offer made
 * of key/value fields, on top of the base status, error and code. An offer counts as cached only
 * when it holds at least one field.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import ly.persona.sdk.util.CollectionUtils;

import org.json.JSONObject;

class PopupOffer extends ApiResponse {
	public String trackingUrl;
	public String impressionId;
	public Offer offer;

	/**
	 * Unlike ApiResponse.parse, error codes get no separate branch: the body is parsed as JSON
	 * anyway. Any parse failure, including an "offer" value that is not an object, makes the whole
	 * result null.
	 */
	static PopupOffer parsePopupOffer(RestClient.HttpResult buffer) {
		if (buffer == null || TextUtils.isEmpty(buffer.getData())) {
			return null;
		}

		try {
			final JSONObject json = new JSONObject(buffer.getData());
			final PopupOffer response = new PopupOffer();
			response.code = buffer.getCode();
			response.trackingUrl = json.optString("trackingUrl");
			response.impressionId = json.optString("impressionId");

			response.parseJson(json);
			if (json.has("offer")) {
				JSONObject offerJson = json.getJSONObject("offer");
				response.offer = Offer.fromJson(offerJson);
			}

			return response;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		return null;
	}

	public static boolean isCached(PopupOffer popupOffer) {
		return popupOffer != null && popupOffer.offer != null && CollectionUtils.isNotEmpty(popupOffer.offer.offers);
	}

	public static class Offer {
		private String uuid;
		public List<OfferField> offers;
		private String htmlUrl;

		/**
		 * The id is a fresh random UUID per instance and is never read from JSON, so each parse
		 * yields a new id.
		 */
		public Offer() {
			offers = new ArrayList<>();
			getId(); /* Generate id if it not exists */
		}

		public String getId() {
			if (TextUtils.isEmpty(uuid)) {
				uuid = UUID.randomUUID().toString(); /* If no id the set random id */
			}
			return uuid;
		}

		public String getHtmlUrl() {
			return htmlUrl;
		}

		public void setHtmlUrl(String htmlUrl) {
			this.htmlUrl = htmlUrl;
		}

		/**
		 * Every top-level key becomes one OfferField with its value read as a string, and entries
		 * with an empty key are skipped. htmlUrl is not set here.
		 */
		public static Offer fromJson(JSONObject json) throws Throwable {
			if (json == null) {
				return null;
			}

			Offer offer = new Offer();
			Iterator<String> iterator = json.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = json.getString(key);
				if (!TextUtils.isEmpty(key)) {
					offer.offers.add(new OfferField(key, value));
				}
			}
			return offer;
		}
	}

	static class OfferField {
		public String key;
		public String value;

		public OfferField(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

}
