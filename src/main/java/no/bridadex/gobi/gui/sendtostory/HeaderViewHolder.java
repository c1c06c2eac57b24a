/*
 * Shows a section header row in the send-to-story list, choosing its title text and its colored
 * background from the item's section number.
 */
package no.bridadex.gobi.gui.sendtostory;

import android.view.View;

import no.bridadex.gobi.R;
import no.bridadex.gobi.view.CustomFontTextView;

final class HeaderViewHolder extends SendImageViewHolder {

    private final CustomFontTextView titleView;

    public HeaderViewHolder(View view, CustomFontTextView titleView) {
        super(view);
        this.titleView = titleView;
    }

    @Override
    public void bind(SendImageItem item) {
        int textRes, drawableRes;
        // Numbers match those setStories assigns: 0 recommended, 1 private, 2 open. Any other
        // section falls back to the open style.
        switch (item.section) {
            case 0:
                drawableRes = R.drawable.background_rounded_side_edges_recommended_blue;
                textRes = R.string.list_header_send_image_recommended;
                break;
            case 1:
                drawableRes = R.drawable.background_rounded_side_edges_private_red;
                textRes = R.string.list_header_send_image_private;
                break;
            default:
                drawableRes = R.drawable.background_rounded_side_edges_open_green;
                textRes = R.string.list_header_send_image_open;
        }
        titleView.setText(textRes);
        titleView.setBackgroundResource(drawableRes);
    }
}
