/*
 * Applies one custom font to tab labels. The typeface is fetched from FontManager at construction.
 * Each addTab override first lets the superclass add the tab, then walks that tab's view and sets
 * the font on its direct TextView children.
 */
package no.bridadex.gobi.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import no.bridadex.gobi.util.sticker.FontManager;

/**
 * A {@link TabLayout} whose tab labels use a custom font.
 */
public class CustomFontTabLayout extends TabLayout {
    private Typeface typeface;

    public CustomFontTabLayout(Context context) {
        super(context);
        loadTypeface();
    }

    public CustomFontTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTypeface();
    }

    public CustomFontTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTypeface();
    }

    private void loadTypeface() {
        typeface = FontManager.INSTANCE.getTypeface(getContext(), "proximanovasoft-regular.otf");
    }


    @Override
    public void addTab(Tab tab, boolean setSelected) {
        super.addTab(tab, setSelected);
        // Runs after super.addTab because setTabLayoutFont looks up the tab's view by the tab's
        // position among the strip's children.
        setTabLayoutFont(tab);
    }

    @Override
    public void addTab(Tab tab) {
        super.addTab(tab);
        setTabLayoutFont(tab);
    }

    /**
     * Applies the custom {@link Typeface} to each {@link android.widget.TextView} of the given tab.
     *
     * @param tab The tab of the layout.
     */
    private void setTabLayoutFont(Tab tab) {
        // Assumes the TabLayout's first child is the strip holding one view per tab, indexed by
        // tab position. Only direct TextView children of that view are changed; nested text views
        // keep their font.
        ViewGroup vg = (ViewGroup) this.getChildAt(0);
        ViewGroup vgTab = (ViewGroup) vg.getChildAt(tab.getPosition());
        int tabChildCount = vgTab.getChildCount();
        for (int i = 0; i < tabChildCount; i++) {
            View tabViewChild = vgTab.getChildAt(i);
            if (tabViewChild instanceof TextView) {
                ((TextView) tabViewChild).setTypeface(
                        FontManager.INSTANCE.getTypeface(getContext(), "proximanovasoft-regular.otf"));
            }
        }
    }

}
