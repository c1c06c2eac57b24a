/*
 * Closing row of type TYPE_TAIL for whichever section is given.
 */
package no.bridadex.gobi.gui.main.list.item;

public class FooterListItem extends ListItem {

    public FooterListItem(int section) {
        super(TYPE_TAIL, section);
    }

}
