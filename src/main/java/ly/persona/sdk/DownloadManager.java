package ly.persona.sdk;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.FileUtils;
import ly.persona.sdk.util.ZipUtils;

class DownloadManager {

    /**
     * A non-empty zippedUrl selects the archive path; otherwise the entry's playable files are
     * fetched one by one. Both paths write index.html from the entry's tag.
     */
    static boolean downloadEntry(CampaignResponse.CampaignEntry entry) {
        if (entry != null && !TextUtils.isEmpty(entry.zippedUrl)) {
            return downloadZippedPlayable(entry);
        } else {
            return downloadPlayableFiles(entry);
        }
    }


    private static boolean downloadZippedPlayable(final CampaignResponse.CampaignEntry entry) {
        boolean allFilesDownloaded = false;
        try {
            final String html = entry.tag;
            // The tag becomes the page body, so without a tag nothing is downloaded.
            if (TextUtils.isEmpty(html)) return allFilesDownloaded;

            final File folder = new File(FileUtils.getCampaignsDir(), entry.getFolderName());
            // Canonical paths catch a folder name such as ../other that would resolve outside the
            // campaigns directory.
            if (!isWithin(new File(FileUtils.getCampaignsDir(), ""), folder)) return allFilesDownloaded;
            if (!folder.exists()) {
                folder.mkdirs();
            }

            if (TextUtils.isEmpty(entry.zippedUrl)) return allFilesDownloaded;

            // The set starts with "true"; any failed download adds "false", so size 1 means all succeeded
            final Set<Boolean> downloads = new CopyOnWriteArraySet<>();
            downloads.add(true);

            // The two tasks here, the archive and the index page, run in parallel on this pool.
            ExecutorService service = Executors.newFixedThreadPool(3);

            service.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileDownloader downloader = new FileDownloader(entry.zippedUrl, folder);
                        boolean downloaded = downloader.downloadAndUnzip();
                        downloads.add(downloaded);
                    } catch (Throwable throwable) {
                        downloads.add(false);
                        CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "Download playable file is failed");
                    }
                }
            });

            service.execute(new Runnable() {
                @Override
                public void run() {
                    String indexHtml = "<html><body>" + html + "</body></html>";
                    // The entry's tag is overwritten with the wrapped page, and callers see the
                    // new value after this method returns.
                    entry.tag = indexHtml;

                    boolean downloaded = FileUtils.writeFile(indexHtml, folder, "index.html");
                    downloads.add(downloaded);
                }
            });

            // shutdown accepts no new tasks but lets queued ones run; awaitTermination with
            // Long.MAX_VALUE nanoseconds then waits for them without any practical time limit.
            service.shutdown();
            service.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            // Example: results true and true leave {true}, size 1, which is success; a single
            // false gives {true, false}, size 2, which is failure.
            allFilesDownloaded = downloads.size() == 1;
        } catch (Throwable throwable) {
            CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "Download playable files are failed");
        }

        return allFilesDownloaded;
    }


    /**
     * Same scheme as the zipped variant, with one task per URL in playableUrls plus the task that
     * writes the index page.
     */
    private static boolean downloadPlayableFiles(final CampaignResponse.CampaignEntry entry) {
        boolean allFilesDownloaded = false;
        try {
            final String html = entry.tag;
            if (TextUtils.isEmpty(html)) return allFilesDownloaded;

            final File folder = new File(FileUtils.getCampaignsDir(), entry.getFolderName());
            if (!isWithin(new File(FileUtils.getCampaignsDir(), ""), folder)) return allFilesDownloaded;
            if (!folder.exists()) {
                folder.mkdirs();
            }

            List<String> htmlFiles = entry.playableUrls;
            // An empty or missing file list counts as failure even when the tag is present.
            if (!CollectionUtils.isNotEmpty(htmlFiles)) return allFilesDownloaded;


            final Set<Boolean> downloads = new CopyOnWriteArraySet<>();
            downloads.add(true);

            ExecutorService service = Executors.newFixedThreadPool(3);

            for (final String urlEncoded : htmlFiles) {
                // Tasks beyond the three threads wait in the queue until a thread is free. Each
                // URL keeps its directory layout below the base URL; see downloadWithBaseUrl.
                service.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileDownloader downloader = new FileDownloader(urlEncoded, folder);
                            boolean downloaded = downloader.downloadWithBaseUrl(entry.baseUrl);
                            downloads.add(downloaded);
                        } catch (Throwable throwable) {
                            downloads.add(false);
                            CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "Download playable file is failed");
                        }
                    }
                });
            }

            service.execute(new Runnable() {
                @Override
                public void run() {
                    String indexHtml = "<html><body>" + html + "</body></html>";
                    entry.tag = indexHtml;

                    boolean downloaded = FileUtils.writeFile(indexHtml, folder, "index.html");
                    downloads.add(downloaded);
                }
            });

            service.shutdown();
            service.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            allFilesDownloaded = downloads.size() == 1;
        } catch (Throwable throwable) {
            CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "Download playable files are failed");
        }

        return allFilesDownloaded;
    }


    /**
     * Stores the video and the first end card, with its assets, in a folder named by the hash
     * under the cache directory. CampaignEntry.loadHtml later reads index.html from that folder.
     */
    static boolean downloadVideoAndEndCards(final CampaignResponse.CampaignEntry entry) {
        boolean allFilesDownloaded = false;
        if (entry == null) return false;
        try {
            final File folder = new File(FileUtils.getCacheDir(), entry.getFolderName());
            if (!isWithin(new File(FileUtils.getCacheDir(), ""), folder)) return allFilesDownloaded;
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // Without end cards the method returns false before the video is requested.
            if (!CollectionUtils.isNotEmpty(entry.endCards)) return allFilesDownloaded;

            final Set<Boolean> downloads = new CopyOnWriteArraySet<>();
            downloads.add(true);

            ExecutorService service = Executors.newFixedThreadPool(3);

            service.execute(new Runnable() {
                @Override
                public void run() {
                    boolean downloaded;
                    try {
                        // The video is saved with the hash as its file name.
                        downloaded = downloadFile(entry.videoUrl, folder, entry.getHash());
                    } catch (Throwable throwable) {
                        downloaded = false;
                        CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "Download video is failed");
                    }
                    downloads.add(downloaded);
                }
            });

            service.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        CampaignResponse.EndCard endCard = CollectionUtils.getFirst(entry.endCards);
                        // Returning here adds no result, so a null first card does not fail the
                        // whole call.
                        if (endCard == null) return;
                        String html = CampaignManager.getInstance().restClient.downloadEndCard(endCard.endUrl);
                        boolean downloaded;
                        // When the card has no assets or the page comes back empty, no result is
                        // added, so the end card does not count as a failure, but index.html is
                        // not written.
                        if (CollectionUtils.isNotEmpty(endCard.endAssets) && !TextUtils.isEmpty(html)) {

                            // The custom image is fetched first so its placeholder can point at a
                            // local file; a URL that is not http or https makes download return
                            // false without fetching anything.
                            FileDownloader downloader = new FileDownloader(entry.customImage, folder);
                            downloaded = downloader.download();
                            if (downloaded) {
                                html = html.replaceAll(Pattern.quote("{{customImage}}"), downloader.getLocalUrl());
                            }

                            for (String url : endCard.endAssets) {
                                downloader = new FileDownloader(url, folder);
                                downloaded = downloader.download();
                                if (downloaded) {
                                    html = html.replaceAll(Pattern.quote(url), downloader.getLocalUrl());
                                }
                            }

                            // Only the last asset's result decides whether index.html is written,
                            // and a failed last asset fails the end card. An earlier asset whose
                            // download failed keeps its remote URL in the page.
                            if (downloaded) {
                                downloaded = FileUtils.writeFile(html, folder, "index.html");
                            }
                            downloads.add(downloaded);
                        }
                    } catch (Throwable throwable) {
                        downloads.add(false);
                        CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "Download end cards is failed");
                    }
                }
            });

            service.shutdown();
            service.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            // The same size check as in the other methods: any false result fails the call.
            allFilesDownloaded = downloads.size() == 1;
        } catch (Throwable throwable) {
            CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "Download video is failed");
        }
        return allFilesDownloaded;
    }

    static String getRewardedPopupHtml() {
        // Fetches the rewarded popup template from the default API base URL, using the same call
        // that fetches end-card pages.
        return CampaignManager.getInstance().restClient.downloadEndCard(ApiUrls.DEFAULT.getBaseUrl() + "/rewardedPopup");
    }

    /**
     * Fills a template with one offer's fields, saves it as that offer's index.html and records
     * the page's local path on the offer. Returns false without touching disk unless
     * PopupOffer.isCached accepts the offer and html is non-empty.
     */
    static boolean downloadPopupOffer(String html, PopupOffer popupOffer) {
        boolean allFilesDownloaded = false;
        if (!PopupOffer.isCached(popupOffer)) {
            return allFilesDownloaded;
        }

        if (TextUtils.isEmpty(html)) return allFilesDownloaded;

        try {
            PopupOffer.Offer offer = popupOffer.offer;
            File folder = new File(FileUtils.getOffersDir(), offer.getId());
            if (!isWithin(new File(FileUtils.getOffersDir(), ""), folder)) return allFilesDownloaded;
            if (!folder.exists()) {
                folder.mkdirs();
            }

            for (PopupOffer.OfferField entry : offer.offers) {
                // Keys are quoted for the pattern and values for the replacement, so both are
                // literal: key title with value $5 off turns {{title}} into $5 off instead of
                // reading $5 as a group reference.
                html = html.replaceAll(Pattern.quote("{{" + entry.key + "}}"), java.util.regex.Matcher.quoteReplacement(entry.value));
            }
            allFilesDownloaded = FileUtils.writeFile(html, folder, "index.html");
            if (allFilesDownloaded) {
                String indexHtmlPath = FileUtils.getIndexPath(folder);
                // The offer gets its local page only after a successful write, so a failed write
                // leaves its previous HTML URL in place.
                offer.setHtmlUrl(indexHtmlPath);
            }
        } catch (Throwable throwable) {
            CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "Downloading Popup Offers failed");
        }
        return allFilesDownloaded;
    }

    static boolean downloadNativeEntry(final NativeResponse.NativeEntry entry) {
        boolean allFilesDownloaded = false;
        // Incomplete entries return false before any folder is created.
        if (NativeResponse.isIncomplete(entry)) return allFilesDownloaded;
        try {
            final File folder = new File(FileUtils.getNativeDir(), entry.getAdIdFromInfo());
            if (!isWithin(new File(FileUtils.getNativeDir(), ""), folder)) return allFilesDownloaded;
            if (!folder.exists()) {
                folder.mkdirs();
            }

            final Set<Boolean> downloads = new CopyOnWriteArraySet<>();
            downloads.add(true);

            ExecutorService service = Executors.newFixedThreadPool(3);

            service.execute(new Runnable() {
                @Override
                public void run() {
                    boolean downloaded;
                    try {
                        FileDownloader downloader = new FileDownloader(entry.appInfo.icon, folder);
                        downloaded = downloader.download();
                        if (downloaded) {
                            // Set only on success, so a failed icon leaves iconFilePath as it was.
                            entry.appInfo.iconFilePath = downloader.getLocalUrl();
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        downloaded = false;
                        CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "Downloading of native icon is failed");
                    }
                    downloads.add(downloaded);
                }
            });

            final NativeResponse.Creative image = entry.imageAsset;
            if (image != null && !TextUtils.isEmpty(image.url)) {
                service.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean downloaded;
                        try {
                            FileDownloader downloader = new FileDownloader(image.url, folder);
                            downloaded = downloader.download();
                            if (downloaded) {
                                image.filePath = downloader.getLocalUrl();
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            downloaded = false;
                            CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "Downloading of native image is failed");
                        }
                        downloads.add(downloaded);
                    }
                });
            }

            final NativeResponse.PrivacyPolicy policy = entry.privacyPolicy;
            if (policy != null && !TextUtils.isEmpty(policy.image)) {
                service.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean downloaded;
                        try {
                            FileDownloader downloader = new FileDownloader(policy.image, folder);
                            downloaded = downloader.download();
                            if (downloaded) {
                                policy.filePath = downloader.getLocalUrl();
                            }
                        } catch (Throwable throwable) {
                            downloaded = false;
                            CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "Downloading of privacy policy image is failed");
                        }
                        downloads.add(downloaded);
                    }
                });
            }

            final NativeResponse.Creative video = entry.videoAsset;
            if (video != null && !TextUtils.isEmpty(video.url)) {
                service.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean downloaded;
                        try {
                            FileDownloader downloader = new FileDownloader(video.url, folder);
                            downloaded = downloader.download();
                            if (downloaded) {
                                video.filePath = downloader.getLocalUrl();
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            downloaded = false;
                            CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "Downloading of native video is failed");
                        }
                        downloads.add(downloaded);
                    }
                });
            }

            service.shutdown();
            service.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            allFilesDownloaded = downloads.size() == 1;
            // preCached records the combined result; it is only assigned when no exception reached
            // the outer catch.
            entry.preCached = allFilesDownloaded;
            // Runs after preCached and the local paths are set, so it sees the final download
            // state.
            entry.updateCreativeType();

            PersonaLog.debug("DownloadManager", "allFilesDownloaded: " + allFilesDownloaded);

        } catch (Throwable throwable) {
            CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "Downloading of native ad data is failed");
        }

        return allFilesDownloaded;
    }


    /**
     * Returns false for an empty link or file name, or for a file name that would leave
     * outputFolder, such as ../x. Otherwise the result comes from RestClient2.downloadFile.
     */
    static boolean downloadFile(String link, File outputFolder, String fileName) {

        if (TextUtils.isEmpty(link) || TextUtils.isEmpty(fileName)) return false;
        try {
            if (!isWithin(outputFolder, new File(outputFolder, fileName))) return false;
            // A malformed link throws MalformedURLException here, which the catch reports and
            // turns into false.
            URL url = new URL(link);
            PersonaLog.debug("DownloadManager", "Downloading file " + link);
            return CampaignManager.getInstance().restClient.downloadFile(url, outputFolder, fileName);
        } catch (Throwable throwable) {
            CampaignManager.getInstance().restClient.reportErrorAsync(throwable, "File downloading failed");
        }
        return false;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison. A trailing
     * separator on the base keeps sibling folders out: with base /data/camp, /data/camp/a passes
     * but /data/campaign does not. The base path itself also passes.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Maps one remote URL to a file inside folder. download and downloadWithBaseUrl mirror the
     * URL's path under folder, while downloadAndUnzip saves the file directly in folder.
     * getLocalUrl reads fields set by download, so it is only meaningful after download.
     */
    private static final class FileDownloader {
        String url;
        File folder;
        String fileName;
        boolean success;
        String relativePath;

        FileDownloader(String url, File folder) {
            this.url = url;
            this.folder = folder;
        }

        boolean download() throws Throwable {
            // Only http and https URLs are fetched; anything else leaves success false and
            // relativePath unset.
            if (URLUtil.isNetworkUrl(url)) {
                URL parsedUrl = new URL(url);
                fileName = FileUtils.getFileName(url);
                String query = parsedUrl.getQuery();
                String baseUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getAuthority();
                String path = url.replace(fileName, "").replace(baseUrl, "");
                File dir = new File(folder, path);
                if (!isWithin(folder, dir)) return false;
                if (!TextUtils.isEmpty(query)) {
                    fileName = fileName.replace("?" + query, "");
                }
                success = DownloadManager.downloadFile(url, dir, fileName);
                relativePath = path + fileName;
            }
            return success;
        }

        boolean downloadWithBaseUrl(String entryBaseUrl) throws Throwable {
            // Decoding first turns percent-escapes such as %20 into plain characters before the
            // path and file name are derived, so saved names use the decoded form.
            url = URLDecoder.decode(url, "UTF-8");
            URL parsedUrl = new URL(url);
            String fileName = FileUtils.getFileName(url);
            String query = parsedUrl.getQuery();
            String baseUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getAuthority();

            if (!TextUtils.isEmpty(entryBaseUrl) && url.contains(entryBaseUrl)) {
                baseUrl = entryBaseUrl;
            }
            String path = url.replace(fileName, "").replace(baseUrl, "");
            File dir = new File(folder, path);
            if (!isWithin(folder, dir)) return false;
            if (!TextUtils.isEmpty(query)) {
                fileName = fileName.replace("?" + query, "");
            }
            success = DownloadManager.downloadFile(url, dir, fileName);
            // relativePath is not set here, unlike in download.
            return success;
        }

        /**
         * The archive is saved into folder and extracted into the same folder. An extraction error
         * is printed and reported as a failed download.
         */
        boolean downloadAndUnzip() throws Throwable {
            url = URLDecoder.decode(url, "UTF-8");
            URL parsedUrl = new URL(url);
            String fileName = FileUtils.getFileName(url);
            String query = parsedUrl.getQuery();

            // The query is removed from the name so the archive is saved, and then opened for
            // extraction, without it.
            if (!TextUtils.isEmpty(query)) {
                fileName = fileName.replace("?" + query, "");
            }

            success = DownloadManager.downloadFile(url, folder, fileName);
            if (success) {
                try {
                    File zipFile = new File(folder, fileName);
                    ZipUtils.unzip(zipFile.getAbsolutePath(), folder.getAbsolutePath());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    success = false;
                }
            }

            return success;
        }

        String getLocalUrl() {
            // folder has no trailing separator, so relativePath must start with one; the path from
            // download does, because it is what follows the host in the URL.
            return "file://" + folder + relativePath;
        }
    }
}
