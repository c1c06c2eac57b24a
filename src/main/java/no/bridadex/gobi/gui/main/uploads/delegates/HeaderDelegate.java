/*
 * Supplies title rows with an optional subtitle for the uploads list; the header layout resource
 * is also the view type. createHeaderItem wraps the texts in a HeaderData item, and bindViewHolder
 * copies them into the two TextViews looked up once in createViewHolder, hiding the subtitle when
 * it is empty.
 */
package no.bridadex.gobi.gui.main.uploads.delegates;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.main.uploads.ListItem;
import no.bridadex.gobi.gui.main.uploads.UploadsAdapter;

public class HeaderDelegate extends UploadsAdapter.ViewTypeDelegate {

    public HeaderDelegate() {
        super(R.layout.list_item_my_uploads_header);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(getViewType(), parent, false);
        final TextView titleView = view.findViewById(R.id.textView_list_item_my_uploads_header);
        final TextView subtitleView = view.findViewById(R.id.textView_list_item_my_uploads_subheader);

        return new HeaderViewHolder(view, titleView, subtitleView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ListItem listItem, Context context) {
        // The casts assume the adapter pairs this view type only with HeaderItem rows and
        // HeaderViewHolder holders; anything else throws ClassCastException.
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        HeaderItem item = (HeaderItem) listItem;
        headerViewHolder.titleView.setText(item.value.title);
        headerViewHolder.subtitleView.setText(item.value.subtitle);

        // An empty subtitle is set to GONE so a title-only header takes no extra height; the
        // subtitle must not be null, since length() is called on it.
        headerViewHolder.subtitleView.setVisibility(item.value.subtitle.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public static ListItem createHeaderItem(String title, String subTitle) {
        return new HeaderItem(R.layout.list_item_my_uploads_header, new HeaderData(title, subTitle));
    }

    public static ListItem createHeaderItem(String title) {
        // Passes an empty string rather than null so bindViewHolder hides the subtitle.
        return createHeaderItem(title, "");
    }

    public static class HeaderData {
        public String title;
        public String subtitle;

        public HeaderData(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    private static final class HeaderViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView subtitleView;

        HeaderViewHolder(View itemView, TextView titleView, TextView subtitleView) {
            super(itemView);
            this.titleView = titleView;
            this.subtitleView = subtitleView;
        }
    }

    private static final class HeaderItem extends ListItem<HeaderData> {
        public HeaderItem(int viewType, HeaderData value) {
            super(viewType, value);
        }

        @Override
        public long getItemId() {
            // HeaderData does not override hashCode, so each header item's id comes from its
            // object identity, not from its texts.
            return value.hashCode();
        }
    }
}
