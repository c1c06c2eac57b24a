package no.bridadex.gobi.sdk.camera.link;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.FragmentManager;

import timber.log.Timber;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.sdk.R;

/**
 * Handler for suggesting a popup when a link is encountered.
 */
public class LinkPopupHandler {

    private static final Pattern URL_PATTERN = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
            + "(([\\w\\-]+\\.)+([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    protected final Context context;
    protected final FragmentManager fragmentManager;
    protected boolean  popupOpen   = false;
    /**
     * Maps each URL to the time the user cancelled its dialog. Only the negative button writes to
     * it, and entries are never removed.
     */
    protected Map<String, Date>recentLinks = new HashMap<>(0);

    public LinkPopupHandler(final Context context, final FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    public void setPopupOpen(final boolean open) {
        popupOpen = open;
    }

    public void handleLink(final String message) {
        showQrDialog(message);
    }

    protected void showQrDialog(final String message) {
        if (!popupOpen) {
            final String url = extractLink(message);

            // If a URL was cancelled at time t, it is skipped until t plus 15 seconds and offered
            // again after that.
            if(recentLinks.containsKey(url)) {
                Date lastShown = recentLinks.get(url);

                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(lastShown);
                calendar.add(Calendar.SECOND, 15);

                if (GregorianCalendar.getInstance().before(calendar)) {
                    Timber.i("Link \"%s\" was recently shown. Aborting", url);

                    return;
                }
            }
            // An empty string from extractLink, meaning no link was found, fails this check and is
            // only logged.
            if (url.startsWith("https://bnc")) {
                // This is set before showing, so links that arrive while the dialog is up are
                // ignored until the result listener clears it.
                popupOpen = true;
                new MessageDialogFragment.Builder()
                        .setTitleRes(R.string.camera_dialog_open_QR_dialog_title)
                        .setMessageRes(R.string.camera_dialog_open_QR_dialog_message)
                        .setPositiveButton(R.string.camera_dialog_QR_open, new MessageDialogFragment.ClickListener() {
                            @Override
                            public void onClick(final MessageDialogFragment dialog, final int which) {
                                openInBrowser(url);
                                dialog.dismissAllowingStateLoss();
                            }
                        })
                        .setResultListener(new MessageDialogFragment.ResultListener() {
                            @Override
                            public void onResult(MessageDialogFragment dialog, boolean positive, boolean negative) {
                                popupOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.gobisdk_dialog_cancel, new MessageDialogFragment.ClickListener() {

                            @Override
                            public void onClick(MessageDialogFragment dialog, int which) {
                                // Only cancelling starts the 15-second suppression; opening the
                                // link records nothing.
                                recentLinks.put(url, new Date());
                                dialog.dismissAllowingStateLoss();
                            }
                        })
                        .build().show(this.fragmentManager, "dialog_UnfollowStory");
            } else {
                Timber.d("Link does not match bnc domain");
            }
        } else {
            Timber.d("QRpopup is already open. Not showing for %s", message);
        }
    }

    private String extractLink(final String text) {
        final Matcher matcher = URL_PATTERN.matcher(text);
        String urlStr = "";

        // Each match overwrites urlStr, so the last link in the text wins. The empty string is
        // returned when nothing matches.
        while (matcher.find()) {
            final int matchStart = matcher.start(1);
            final int matchEnd = matcher.end();
            urlStr = text.substring(matchStart, matchEnd);
        }

        return urlStr;
    }

    protected void openInBrowser(final String url) {
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setStartAnimations(context, R.anim.gobicore_dialog_enter, android.R.anim.fade_out);
        builder.setExitAnimations(context, android.R.anim.fade_in, R.anim.gobicore_dialog_exit);
        builder.setShowTitle(true);

        final CustomTabsIntent customTabsIntent = builder.build();

        // Tell the browser which app opened the link
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            final String referringPackage = "2//" + context.getPackageName();
            Uri referringUri = Uri.parse(referringPackage);
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, referringUri);
        }

        Uri outUri = Uri.parse(url);
        
        if (outUri.getScheme() == null) {
            outUri = outUri.buildUpon().scheme("http").build();
        }
        customTabsIntent.launchUrl(context, outUri);
    }
}
