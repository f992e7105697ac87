/*
 * Builds and runs the SDK's backend calls, mostly through a shared pattern. Each request method
 * creates an ApiRequest against the configured base URL, tags it, sends it through one lazily
 * created RestClient and parses the result into the matching response type. requestInitialization
 * stores the session token, which later requests send as a Bearer header; calls made before it
 * carry no Authorization. Responses with a code of 300 or more go through reportResponseError, and
 * thrown exceptions through reportErrorAsync; when online, both end in a POST to /logError queued
 * via AsyncUtils. Methods return null or false instead of throwing.
 */
package ly.persona.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import ly.persona.sdk.util.AppUtils;
import ly.persona.sdk.util.AsyncUtils;
import ly.persona.sdk.model.UrlMap;

final class RestClient2 {
    /**
     * Supplies the base URL for requests built here; downloadEndCard and downloadFile use the full
     * URL they are given instead.
     */
    private UrlConfig urlConfig = ApiUrls.DEFAULT;

    /**
     * Created on first use by getNetworkClient and then reused, so all calls share one client.
     */
    private RestClient networkClient;

    /**
     * Set only by requestInitialization; it stays null until then and is replaced, possibly by
     * null, on each later initialization that parses.
     */
    private String sessionToken = null;

    protected RestClient2() {
    }

    final RestClient getNetworkClient() {
        if (networkClient == null) {
            networkClient = new RestClient();
        }
        return networkClient;
    }

    /**
     * Sends the init body with initHeaders, so no token is attached. Exceptions here are only
     * logged locally and not posted to /logError, unlike the other requests. A null result means
     * InitializationResponse could not build a response from the reply.
     */
    InitializationResponse requestInitialization() {
        InitializationResponse initialization = null;
        try {
            ApiRequest request = new ApiRequest("POST", "/init");
            request.setBaseUrl(urlConfig.getBaseUrl());
            request.initHeaders();
            request.setJsonBody(InitializationResponse.buildRequestBody());
            request.setTag("INIT");
            RestClient.HttpResult buffer = getNetworkClient().execute(request);

            initialization = InitializationResponse.parseResponse(buffer);
            if (initialization != null) {
                sessionToken = initialization.token;
            }

            reportResponseError(initialization, request);
        } catch (Throwable e) {
            PersonaLog.logException("RestClient", e);
        }
        return initialization;
    }

    @Nullable
    NativeResponse requestNative(final String placementId, int numOfCampaigns, String adType, List<String> cachedCampaignIds) {
        NativeResponse nativeResponse = null;
        try {
            String connectionTypeStr = AppUtils.getConnectionType();
            BaseCampaignRequest requestParams = new NativeResponse.NativeCampaignRequest(connectionTypeStr, placementId, numOfCampaigns, adType, cachedCampaignIds);
            ApiRequest request = new ApiRequest("GET", "/sdk/native");
            request.setBaseUrl(urlConfig.getBaseUrl());
            request.buildHeaders(sessionToken);
            request.setTag("NATIVE");
            request.setUrlParams(requestParams.buildParams());
            RestClient.HttpResult buffer = getNetworkClient().execute(request);

            nativeResponse = NativeResponse.parseResponse(buffer);
            reportResponseError(nativeResponse, request);
        } catch (Throwable e) {
            reportErrorAsync(e, "Request of get native failed");
        }
        return nativeResponse;
    }

    @Nullable
    CampaignResponse requestCampaigns(String placementId, int numOfCampaigns, List<String> cachedCampaignIds) {
        CampaignResponse campaign = null;
        try {
            String connectionTypeStr = AppUtils.getConnectionType();
            BaseCampaignRequest requestParams = new BaseCampaignRequest(connectionTypeStr, placementId, numOfCampaigns, cachedCampaignIds);
            ApiRequest request = new ApiRequest("GET", "/campaigns");
            request.setBaseUrl(urlConfig.getBaseUrl());
            request.buildHeaders(sessionToken);
            request.setTag("CAMPAIGNS");
            request.setUrlParams(requestParams.buildParams());
            RestClient.HttpResult buffer = getNetworkClient().execute(request);

            campaign = CampaignResponse.fromBuffer(buffer);
            reportResponseError(campaign, request);
        } catch (Throwable throwable) {
            reportErrorAsync(throwable, "Request of get campaign failed");
        }
        return campaign;
    }

    @Nullable
    ApiResponse postImpressionStarted(String impressionId) {
        if (TextUtils.isEmpty(impressionId)) {
            return null;
        }

        ApiResponse response = null;
        try {
            ApiRequest request = new ApiRequest("POST", "/impressions/%s", impressionId);
            request.setBaseUrl(urlConfig.getBaseUrl());
            request.buildHeaders(sessionToken);
            request.setTag("IMPRESSIONS_STARTED");
            RestClient.HttpResult buffer = getNetworkClient().execute(request);

            response = ApiResponse.parse(buffer);
            reportResponseError(response, request);
        } catch (Throwable e) {
            reportErrorAsync(e, "Post of impression started failed");
        }
        return response;
    }

    @Nullable
    ApiResponse postImpressionClick(String impressionId, UrlMap<String, Object> additionalUrlParams) {
        return postImpressionClickForCampaign(null, impressionId, additionalUrlParams);
    }

    @Nullable
    ApiResponse postImpressionClickForCampaign(String campaignId, String impressionId, UrlMap<String, Object> additionalUrlParams) {
        if (TextUtils.isEmpty(impressionId)) {
            return null;
        }

        ApiResponse response = null;
        try {
            ApiRequest request = new ApiRequest("POST", "/impressions/%s/click", impressionId);
            request.setBaseUrl(urlConfig.getBaseUrl());
            request.buildHeaders(sessionToken);
            if (!TextUtils.isEmpty(campaignId)) {
                UrlMap<String, Object> paramsMap = AdResponse.Tracking.campaignParams(campaignId);
                additionalUrlParams.putAll(paramsMap);
            }
            /* Append additional URL params here */
            request.setUrlParams(additionalUrlParams);
            request.setTag("IMPRESSIONS_CLICK");
            RestClient.HttpResult buffer = getNetworkClient().execute(request);

            response = ApiResponse.parse(buffer);
            reportResponseError(response, request);
        } catch (Throwable e) {
            reportErrorAsync(e, "Post of impression click failed");
        }
        return response;
    }

    @Nullable
    ApiResponse postImpressionFinished(String impressionId) {
        if (TextUtils.isEmpty(impressionId)) {
            return null;
        }

        ApiResponse response = null;
        try {
            ApiRequest request = new ApiRequest("POST", "/impressions/%s/finished", impressionId);
            request.setBaseUrl(urlConfig.getBaseUrl());
            request.buildHeaders(sessionToken);
            request.setTag("IMPRESSIONS_FINISHED");
            RestClient.HttpResult buffer = getNetworkClient().execute(request);

            response = ApiResponse.parse(buffer);
            reportResponseError(response, request);
        } catch (Throwable e) {
            reportErrorAsync(e, "Post of impression finished failed");
        }
        return response;
    }

    /**
     * Boolean.valueOf is true only for a body equal to "true" ignoring case: "TRUE" gives true,
     * while "1", an error body or null gives false. A null result from the client throws, is
     * reported, and also yields false.
     */
    boolean checkCanView(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return false;
        }

        boolean canView = false;
        try {
            ApiRequest request = new ApiRequest("GET", "/canView/%s", placementId);
            request.setBaseUrl(urlConfig.getBaseUrl());
            request.buildHeaders(sessionToken);
            request.setTag("CAN_VIEW");
            RestClient.HttpResult buffer = getNetworkClient().execute(request);

            canView = Boolean.valueOf(buffer.getData());
        } catch (Throwable e) {
            reportErrorAsync(e, "Check CanView of campaign failed");
        }
        return canView;
    }

    /**
     * Same as checkCanView against /canReward; BaseAdController passes its ad id here.
     */
    boolean checkCanReward(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return false;
        }

        boolean canReward = false;
        try {
            ApiRequest request = new ApiRequest("GET", "/canReward/%s", placementId);
            request.setBaseUrl(urlConfig.getBaseUrl());
            request.buildHeaders(sessionToken);
            request.setTag("CAN_REWARD");
            RestClient.HttpResult buffer = getNetworkClient().execute(request);
            canReward = Boolean.valueOf(buffer.getData());
        } catch (Throwable e) {
            reportErrorAsync(e, "Check CanReward of campaign failed");
        }
        return canReward;
    }

    @Nullable
    PopupOffer requestPopupOffers(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return null;
        }

        PopupOffer popupOffer = null;
        try {
            ApiRequest request = new ApiRequest("GET", "/offers/%s", placementId);
            request.setBaseUrl(urlConfig.getBaseUrl());
            request.buildHeaders(sessionToken);
            request.setTag("POPUP_OFFERS");
            RestClient.HttpResult buffer = getNetworkClient().execute(request);

            popupOffer = PopupOffer.parsePopupOffer(buffer);
            reportResponseError(popupOffer, request);
        } catch (Throwable e) {
            reportErrorAsync(e, "Download Popup Offers failed");
        }
        return popupOffer;
    }

    @Nullable
    AdResponse requestAppWall(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return null;
        }

        AdResponse appWall = null;
        try {
            ApiRequest request = new ApiRequest("GET", "/appWall/");
            request.setBaseUrl(urlConfig.getBaseUrl());
            request.buildHeaders(sessionToken);
            request.setTag("APP_WALL");
            request.setUrlParams(AdResponse.placementParams(placementId));
            RestClient.HttpResult buffer = getNetworkClient().execute(request);

            appWall = AdResponse.fromBuffer(buffer);
            reportResponseError(appWall, request);
        } catch (Throwable e) {
            reportErrorAsync(e, "Download App Wall failed");
        }
        return appWall;
    }

    @Nullable
    public String downloadEndCard(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String html = null;
        try {
            ApiRequest request = new ApiRequest();
            request.setBaseUrl("");
            request.setUrl(url);
            request.buildHeaders(sessionToken);
            request.setTag("END_CARD");

            RestClient.HttpResult buffer = getNetworkClient().execute(request);
            html = buffer.getData();
            if (RestClient.HttpResult.isError(buffer)) {
                final ApiResponse response = ApiResponse.fromError(buffer);
                reportResponseError(response, request);
            }
        } catch (Throwable e) {
            reportErrorAsync(e, "HTML downloading is failed");
        }
        return html;
    }

    /**
     * Downloads url into cacheFolder/destinationFileName, resuming a partial file with a Range
     * request. Returns true on completion or when the file on disk is at least as long as the
     * server's Content-Length. Returns false on a folder failure, an unexpected status, an
     * interruption or any exception.
     */
    boolean downloadFile(URL url, File cacheFolder, String destinationFileName) {
        InputStream in = null;
        FileOutputStream fos = null;
        boolean result = true;

        PersonaLog.debug("Starting file downloading...");
        try {
            // mkdirs can return false when the folder appeared in the meantime, so only a folder
            // that is still missing aborts.
            if (!cacheFolder.exists()) {
                PersonaLog.debug("check folder");
                boolean folderCreated = cacheFolder.mkdirs();
                if (!folderCreated) {
                    PersonaLog.debug("Can't create cache directory. File: " + cacheFolder + "\nexists: " + cacheFolder.exists());
                    if (!cacheFolder.exists()) {
                        return false;
                    }
                }
            }

            HttpURLConnection connection = getNetworkClient().createConnection(url);
            long downloadedSize = 0;
            File fileDestination = new File(cacheFolder, destinationFileName);
            if (fileDestination.exists()) {
                downloadedSize = fileDestination.length();
                long totalDownloadSize = connection.getContentLength();
                PersonaLog.debug("Downloaded: " + downloadedSize + "    Size: " + totalDownloadSize);
                // getContentLength returns -1 when the length is unknown, so any existing file
                // then counts as complete. With 500 bytes on disk and a length of 1000, the
                // download resumes with "bytes=500-"; with 1000 or more on disk it returns at
                // once.
                if (downloadedSize >= totalDownloadSize) {
                    PersonaLog.debug("Wiping file");
                    connection.disconnect();
                    return true; /* Already cached */
                }

                try {
                    // Reading the length connected the first connection, so the range goes on a
                    // new one.
                    connection.disconnect();
                    connection = getNetworkClient().createConnection(url);
                    connection.setRequestProperty("Range", "bytes=" + fileDestination.length() + "-");
                    PersonaLog.debug("Resuming from :" + fileDestination.length());
                } catch (Throwable e) {
                    fileDestination.delete();
                }
            }

            int responseCode = connection.getResponseCode();
            // Only 200 and 206 proceed. Any other code of 300 or more is reported with the URL as
            // base url.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                String errorMessage = "Server returned HTTP " + responseCode + " " + connection.getResponseMessage();
                PersonaLog.debug(errorMessage);

                ApiResponse apiResponse = new ApiResponse("error", connection.getResponseMessage(), responseCode);
                ApiRequest apiRequest = new ApiRequest();
                apiRequest.setBaseUrl(url.toString());
                reportResponseError(apiResponse, apiRequest);

                connection.disconnect();
                return false;
            }

            float totalSize = downloadedSize + connection.getContentLength();
            PersonaLog.debug("Total Length" + totalSize);
            connection.connect();

            in = connection.getInputStream();
            // A resumed file is opened in append mode so new bytes follow the existing ones; a
            // fresh download starts an empty file.
            if (downloadedSize == 0) {
                fos = new FileOutputStream(fileDestination);
            } else {
                fos = new FileOutputStream(fileDestination, true);
            }

            byte data[] = new byte[8192];
            int x = 0;
            // Copies in 8 KB chunks until read returns -1. Thread.interrupted clears the interrupt
            // flag as it checks it; the loop then stops with false, and the partial file stays on
            // disk for a later resume.
            while ((x = in.read(data)) >= 0) {
                if (Thread.interrupted()) {
                    result = false;
                    PersonaLog.warn("Caching interrupted.");
                    break;
                }

                fos.write(data, 0, x);
                downloadedSize += x;
            }

            in.close();
            fos.close();

            connection.disconnect();
            PersonaLog.debug("Downloading finished: " + fileDestination.getPath());
        } catch (Throwable e) {
            result = false;
            reportErrorAsync(e, "Caching file is failed");
        }
        return result;
    }

    /**
     * Returns false for a null context or when there is no active, connected network.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        if (context != null) {
            final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            connected = activeNetwork != null && activeNetwork.isConnected();
        }
        return connected;
    }

    /**
     * Only codes of 300 and above are reported; null responses are ignored.
     */
    private final void reportResponseError(ApiResponse response, ApiRequest request) {
        if (ApiResponse.isError(response)) {
            reportResponseErrorAsync(response, request);
        }
    }

    /**
     * Does nothing if either argument is null; otherwise the send is wrapped in a task and handed
     * to AsyncUtils.execute.
     */
    public void reportResponseErrorAsync(final ApiResponse responseError, final ApiRequest requestError) {
        if (responseError == null || requestError == null) {
            return;
        }

        AsyncUtils.execute(new AsyncUtils.Task("postErrorAsync", 0, "") {
            @Override
            public void run() {
                sendResponseError(responseError, requestError);
            }
        });
    }

    public void reportErrorAsync(final Throwable throwable, final String description) {
        if (throwable == null) {
            return;
        }

        AsyncUtils.execute(new AsyncUtils.Task("postErrorAsync", 0, "") {
            @Override
            public void run() {
                logError(throwable, description);
            }
        });
    }

    /**
     * Failures while sending are only logged locally and never passed to reportErrorAsync, so a
     * failing /logError call cannot trigger another report. Nothing is sent while offline.
     */
    private void sendResponseError(ApiResponse responseError, ApiRequest requestError) {
        if (responseError == null || requestError == null) {
            return;
        }

        try {
            final boolean isConnected = isNetworkConnected(Personaly.getContext());
            if (isConnected) {
                ApiRequest request = buildLogErrorRequest();
                request.setJsonBody(ErrorReporter.buildBackendErrorReport(responseError, requestError));
                getNetworkClient().execute(request);
            }
        } catch (Throwable e) {
            PersonaLog.logException("RestClient", e);
        }
    }

    /**
     * Always logs the throwable locally first; the backend report follows only when online.
     */
    private void logError(Throwable throwable, String description) {
        if (throwable == null) {
            return;
        }

        PersonaLog.logException("RestClient", throwable);
        try {
            boolean isConnected = isNetworkConnected(Personaly.getContext());
            if (isConnected) {
                ApiRequest request = buildLogErrorRequest();
                request.setJsonBody(ErrorReporter.buildErrorReport(throwable, description));
                getNetworkClient().execute(request);
            }
        } catch (Throwable e) {
            PersonaLog.logException("RestClient", e);
        }
    }

    /**
     * Reads the current session token, so reports sent before initialization carry no
     * Authorization header.
     */
    private ApiRequest buildLogErrorRequest() {
        ApiRequest request = new ApiRequest("POST", "/logError");
        request.setBaseUrl(urlConfig.getBaseUrl());
        request.buildHeaders(sessionToken);
        request.setTag("LOG_ERROR");
        return request;
    }

}
