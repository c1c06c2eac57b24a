/*
 * Holds one int index in a package-visible, non-final field, read by getIndex.
 */
package no.bridadex.gobi.storage;

public class Position2 {

    int index;

    public Position2(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
