/*
 * Row of share buttons for an article. The constructor scans installed packages once for four
 * supported apps. bind wires a generic chooser button and reveals one button per supported app
 * that is installed. Share text is built from the current article at click time, and each click is
 * logged with an analytics label. App buttons send the text straight to their package, and Twitter
 * gets a tweet web-intent URL opened in its app.
 */
package com.obtazo.nemo.forum.view.reply;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.util.Optional;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleShareToolbarViewHolder extends RecyclerView.ViewHolder {
    private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    private static final String LINE_PACKAGE_NAME = "jp.naver.line.android";
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";

    /**
     * Maps a package name to its analytics label; a package with no entry is logged under its raw
     * name.
     */
    private static final Map<String, String> shareAppMap;

    static {
        Map<String, String> map = new HashMap<String, String>() {{
            put(TWITTER_PACKAGE_NAME, "nemo_twitter");
            put(LINE_PACKAGE_NAME, "nemo_line");
            put(FACEBOOK_PACKAGE_NAME, "nemo_facebook");
            put(WHATSAPP_PACKAGE_NAME, "nemo_whatsapp");
        }};
        shareAppMap = Collections.unmodifiableMap(map);
    }

    private final ImageButton shareButton;

    /**
     * The package names searched for during the install scan.
     */
    private final List<String> appNames = new ArrayList<>(Arrays.asList(LINE_PACKAGE_NAME, FACEBOOK_PACKAGE_NAME, TWITTER_PACKAGE_NAME, WHATSAPP_PACKAGE_NAME));
    /**
     * Keyed and valued by the same package name; a key's presence means the app is installed.
     */
    private final Map<String,String> installedApp = new HashMap<>();
    private Article article;

    public ArticleShareToolbarViewHolder(View itemView) {
        super(itemView);
        shareButton = (ImageButton) itemView.findViewById(R.id.share_btn_more);

        initInstalledApps();
    }

    public void bind(Article article) {
        // Replaced on every bind, and this lambda captures the article passed in.
        shareButton.setOnClickListener(view -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shareIntent.putExtra(Intent.EXTRA_TEXT, NemoManagers.forumDaemon.getShareTextForArticle(shareButton.getContext(), article));
            shareButton.getContext().startActivity(Intent.createChooser(shareIntent, shareButton.getContext().getString(R.string.share)));
            // The chooser path logs no app label, since the target app is not known here.
            AnalyticsServices.getInstance().shareArticle(null);
        });

        // App button listeners read this field when clicked, so a recycled holder shares the newly
        // bound article.
        this.article = article;
        // Buttons are only ever made visible here, and the installed set is fixed after
        // construction, so every bind of this holder shows the same buttons.
        initApplicationButtons();
    }

    private void initInstalledApps() {
        List<ApplicationInfo> m_appList = itemView.getContext().getPackageManager().getInstalledApplications(0);

        // Loop through the installed packages and record the supported share apps among them;
        // stop early once all of them have been found
        for (ApplicationInfo ai : m_appList) {
            // Package names are lowercased and then matched exactly against the supported list.
            String packageName = ai.packageName.toLowerCase();

            for (String appName : appNames) {
                if (packageName.equals(appName)) {
                    installedApp.put(appName, packageName);
                }
            }

            // Stops the scan early once all four supported apps have been found.
            if (appNames.size() == installedApp.size()) {
                break;
            }
        }
    }

    private void initApplicationButtons() {
        initAppWithPackageName(LINE_PACKAGE_NAME, R.id.share_btn_line);
        initAppWithPackageName(WHATSAPP_PACKAGE_NAME, R.id.share_btn_whatsapp);
        initAppWithPackageName(FACEBOOK_PACKAGE_NAME, R.id.share_btn_facebook);
        initTwitter();
    }

    private void initAppWithPackageName(String appName, int btnViewId) {
        Optional<String> applicationPackageName = findApplicationPackageName(appName);
        if (applicationPackageName.isPresent()) {
            ImageButton lineBtn = (ImageButton) itemView.findViewById(btnViewId);
            lineBtn.setVisibility(View.VISIBLE);
            lineBtn.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(applicationPackageName.get());
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, NemoManagers.forumDaemon.getShareTextForArticle(view.getContext(), article));
                // For "com.whatsapp" this logs "nemo_whatsapp".
                AnalyticsServices.getInstance().shareArticle(shareAppMap.containsKey(applicationPackageName.get()) ? shareAppMap.get(applicationPackageName.get()) : applicationPackageName.get());
                view.getContext().startActivity(intent);
            });
        }
    }

    private Optional<String> findApplicationPackageName(String appPackageName) {
        return Optional.fromNullable(installedApp.get(appPackageName));
    }

    private void initTwitter() {
        Optional<String> applicationPackageName = findApplicationPackageName(TWITTER_PACKAGE_NAME);
        if (applicationPackageName.isPresent()) {
            ImageButton twitterBtn = (ImageButton) itemView.findViewById(R.id.share_btn_twitter);
            twitterBtn.setVisibility(View.VISIBLE);
            twitterBtn.setOnClickListener(view -> {
                // The share text is URL-encoded so it fits in the query string of the tweet URL.
                String shareText = URLEncoder.encode(NemoManagers.forumDaemon.getShareTextForArticle(view.getContext(), article));
                String url = "";
                String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s", shareText, url);
                AnalyticsServices.getInstance().shareArticle(shareAppMap.containsKey(applicationPackageName.get()) ? shareAppMap.get(applicationPackageName.get()) : applicationPackageName.get());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));

                // Setting the package makes only the Twitter app handle the URL.
                intent.setPackage(applicationPackageName.get());
                itemView.getContext().startActivity(intent);
            });
        }
    }
}
