/*
 * Receives the item that ItemClickListener resolved for a clicked row.
 */
package no.bridadex.gobi.gui.main.uploads;

public interface ItemConsumer<T> {

    void accept(T value);
}
