package no.bridadex.gobi.util.sticker;

import android.content.Context;
import android.graphics.Typeface;

import java.util.LinkedHashMap;

import net.jcip.annotations.NotThreadSafe;
import timber.log.Timber;

/**
 * Singleton manager to load fonts
 */
@NotThreadSafe
public enum  FontManager {
    /**
     * A single shared cache that is not thread-safe, so calls need to stay on one thread or be
     * synchronized.
     */
    INSTANCE;


    // Standard web-font collection.
    public final static String GILL_SANS_LIGHT = "gill-sans.light.ttf";
    public final static String GILL_SANS_REGULAR = "gill-sans.regular.ttf";
    public final static String GILL_SANS_SEMIBOLD = "gill-sans.semibold.ttf";
    public final static String OPEN_SANS_LIGHT = "open-sans.light.ttf";
    public final static String OPEN_SANS_REGULAR = "open-sans.regular.ttf";
    public final static String OPEN_SANS_SEMIBOLD = "open-sans.semibold.ttf";
    public final static String HELVETICA_NEUE_LIGHT = "helvetica-neue.light.ttf";
    public final static String HELVETICA_NEUE_REGULAR = "helvetica-neue.regular.ttf";
    public final static String HELVETICA_NEUE_MEDIUM = "helvetica-neue.medium.ttf";
    public final static String HELVETICA_NEUE_BOLD = "helvetica-neue.bold.ttf";

    // Proxima Nova
    public final static String PROXIMA_NOVA_SOFT_REGULAR = "proximanovasoft-regular.otf";
    public final static String PROXIMA_NOVA_SOFT_MEDIUM = "proximanovasoft-medium.otf";
    public final static String PROXIMA_NOVA_SOFT_SEMIBOLD = "proximanovasoft-semibold.otf";
    public final static String PROXIMA_NOVA_THIN = "proximanova-thin.otf";

    // Defaults
    public final static String DEFAULT_REGULAR = PROXIMA_NOVA_SOFT_REGULAR;
    /**
     * The defaults alias the Proxima Nova names; changing one changes every caller using the
     * default.
     */
    public final static String DEFAULT_LIGHT = PROXIMA_NOVA_THIN;
    public final static String DEFAULT_SEMIBOLD = PROXIMA_NOVA_SOFT_SEMIBOLD;
    public final static String DEFAULT_MEDIUM = PROXIMA_NOVA_SOFT_MEDIUM;

    public final static String BROADWAY = "broadway.ttf";

    // Used for big text
    public final static String[] BIGTEXT_FONTS = new String[]{
            PROXIMA_NOVA_SOFT_REGULAR,
            "house-movements-sign.otf",
            "code-light.otf",
            "baron-neue.otf",
            "didot.regular.ttf",
            "cylburn.ttf",
            BROADWAY,
            "helvetica-ce.regular.ttf",
            "quicksand-bold.otf",
            "riesling.ttf"
    };


    // Store all loaded fonts.
    private final LinkedHashMap<String, Typeface> typefaceCache;

    // Create a FontManager with an empty cache.
    FontManager() {
        // Starts small and grows; entries are never evicted, so each loaded font stays cached.
        this.typefaceCache = new LinkedHashMap<String, Typeface>(2);
    }


    /**
     * Load a single font from a custom asset.
     * @param context Any context will do.
     * @param path Font asset path
     * @return Typeface, do remember that this might be NULL as well
     */
    public Typeface getTypeface(Context context, String path) {
        // Cache hit!
        if(typefaceCache.containsKey(path)) {
            // Only successful loads are stored, so a failing path hits the assets again on every
            // call.
            return typefaceCache.get(path);
        }

        try {
            final Typeface typeface = Typeface.createFromAsset(context.getAssets(), path);
            // Cache it
            typefaceCache.put(path, typeface);
            return typeface;
        } catch (Exception e) {
            // A failed load is logged and falls through to return null; callers must handle null.
            Timber.e(e, "Invalid font supplied: %s", path);
        }

        Timber.e("No typeface found for %s", path);
        return null;
    }

}
