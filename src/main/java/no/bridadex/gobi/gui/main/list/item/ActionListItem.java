/*
 * Describes a fixed action row whose list item type and layout both come from its ActionType;
 * every such row sits in the actions section.
 */
package no.bridadex.gobi.gui.main.list.item;

import android.support.annotation.LayoutRes;

import no.bridadex.gobi.R;

public class ActionListItem extends ListItem {

    public enum ActionType {
        /**
         * These item type numbers match TYPE_CREATE_STORY and TYPE_ADMINISTRATE_STORIES in
         * ListItem.
         */
        CREATE_STORY(2, R.layout.list_item_create_story),
        ADMINISTRATE(3, R.layout.list_item_main_list_administrate_stories);


        public final int layoutRes;
        public final int itemType;

        ActionType(int itemType, @LayoutRes int layoutRes) {
            this.itemType = itemType;
            this.layoutRes = layoutRes;
        }
    }

    private final ActionType type2;

    public ActionListItem(ActionType type) {
        super(type.itemType, SECTION_ACTIONS);
        type2 = type;
    }

}
