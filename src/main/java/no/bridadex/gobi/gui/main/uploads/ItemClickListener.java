/*
 * Turns a click on a RecyclerView row into a consumer call with that row's item, fetched from the
 * provider at click time so a moved row still yields its current item.
 */
package no.bridadex.gobi.gui.main.uploads;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import timber.log.Timber;

public class ItemClickListener<T> implements View.OnClickListener {

    protected final RecyclerView.ViewHolder viewHolder;
    protected ItemConsumer<T> consumer;
    protected ItemProvider<T> provider;

    public ItemClickListener(RecyclerView.ViewHolder viewHolder, ItemConsumer<T> consumer, ItemProvider<T> provider) {
        this.viewHolder = viewHolder;
        this.consumer = consumer;
        this.provider = provider;
    }

    @Override
    public void onClick(View v) {
        int position = viewHolder.getAdapterPosition();
        // -1 means the holder has no adapter position, for example while it is being removed, so
        // the click is dropped.
        if (position != -1) {
            T value = provider.getItemAt(position);

            try {
                consumer.accept(value);
            } catch (ClassCastException cce) {
                Timber.e(cce, "Failed to cast %s for ViewHolder %s", value, viewHolder.getClass().getName());
            }
        }
    }

    /**
     * Provides value of specified type T
     */
    public interface ItemProvider<T> {

        T getItemAt(int position);
    }
}
