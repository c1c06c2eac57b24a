/*
 * Shows pending join requests as rows with a name and accept and deny buttons. createRequest wraps
 * a request string in a RequestEntry typed with the same layout id this delegate registers.
 * createViewHolder inflates that layout and keeps the three views. bindViewHolder fills in the
 * name and sends each button press, with its entry, to the StoryActionListener given at
 * construction.
 */
package no.bridadex.gobi.gui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import no.bridadex.gobi.R;
import no.bridadex.gobi.model.IdentifiedValue;
import no.bridadex.gobi.view.CustomFontTextView;

/**
 * Delegates creation and binding of group request view types.
 *
 */
public class GroupRequestItem extends ListItemDelegate {

    /**
     * Called from the click handlers set in bindViewHolder, once for each press of accept or deny.
     */
    private StorySectionController.StoryActionListener listener;

    public GroupRequestItem(StorySectionController.StoryActionListener listener){
        super(R.layout.list_item_manage_group_users_request);
        this.listener = listener;
    }

    public static RequestEntry createRequest(String request) {
        return new RequestEntry(R.layout.list_item_manage_group_users_request, request);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.list_item_manage_group_users_request, parent, false);
        CustomFontTextView nameView = (CustomFontTextView) v.findViewById(R.id.textView_list_item_manage_group_request_members_name);
        ImageButton acceptButton = (ImageButton) v.findViewById(R.id.imageButton_list_item_manage_group_users_request_accept);
        ImageButton denyButton = (ImageButton) v.findViewById(R.id.imageButton_list_item_manage_group_users_request_deny);

        return new RequestViewHolder(v, nameView, acceptButton, denyButton);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, IdentifiedValue item, Context context) {

        // The casts assume a holder from createViewHolder and an entry from createRequest; any
        // other item type throws ClassCastException.
        final RequestViewHolder holders = (RequestViewHolder) holder;
        final RequestEntry entry = (RequestEntry) item;

        holders.nameView.setText(entry.value.toString());

        // Listeners are replaced on every bind, so a recycled row reports the entry it shows now,
        // not the one it showed before.
        holders.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onUserAccepted(entry);
            }
        });

        holders.denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onUserRejected(entry);
            }
        });

    }

    public static class RequestEntry extends IdentifiedValue<String> {

        public RequestEntry(int layoutType, String value) {
            super(layoutType, value);
        }

        /**
         * Taken from the request string, so two requests with equal text give the same value.
         */
        @Override
        public long getTimestamp() {
            return value.hashCode();
        }
    }

    /**
     * Keeps the looked-up views so that binding does not search the layout again.
     */
    public static class RequestViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView nameView;
        ImageButton acceptButton;
        ImageButton denyButton;

        public RequestViewHolder(View itemView, CustomFontTextView nameView, ImageButton acceptButton, ImageButton denyButton) {
            super(itemView);
            this.nameView = nameView;
            this.acceptButton = acceptButton;
            this.denyButton = denyButton;

        }
    }
}
