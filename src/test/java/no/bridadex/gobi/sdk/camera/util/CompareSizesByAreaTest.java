package no.bridadex.gobi.sdk.camera.util;

import static org.junit.Assert.assertEquals;

import android.util.Size;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompareSizesByAreaTest {

    @Test
    public void sizesSortByAreaEvenWhereTheAreaOverflowsAnInt() {
        Size wide = new Size(1920, 1080);
        Size square = new Size(1200, 1200);
        Size huge = new Size(50000, 50000);
        List<Size> sizes = Arrays.asList(huge, square, wide);
        sizes.sort(new CompareSizesByArea());
        assertEquals(Arrays.asList(square, wide, huge), sizes);
        assertEquals(0, new CompareSizesByArea().compare(new Size(4, 9), new Size(6, 6)));
    }
}
