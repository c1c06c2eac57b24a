package no.bridadex.gobi.gui.adapter;

import android.support.v7.widget.GridLayoutManager;

import no.bridadex.gobi.model.IdentifiedValue;

public class StorySpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    //This class handle which views span the entire width of the view in the recyclerview

    private StoryAdapter adapter;

    public StorySpanSizeLookup(StoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {

        // Image rows take one column, every other row spans the whole width

        IdentifiedValue item = adapter.getItem(position);
        if (item instanceof MyUploadsViewType.MyUploadRow ||  item instanceof PendingImagesViewType.PendingImageRow ){
            return 1;
        }
        // Returning 2 fills the whole row only while the grid has two columns; image rows return 1
        // so two of them share a row.
        return 2;
    }


}
