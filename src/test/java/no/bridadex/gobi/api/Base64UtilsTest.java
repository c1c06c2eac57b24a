/*
 * Checks that encodeWithPrefix rejects a null argument with IllegalArgumentException.
 */
package no.bridadex.gobi.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64UtilsTest {

    @Test(expected = IllegalArgumentException.class)
    public void nullIsRefused() {
        Base64Utils.encodeWithPrefix(null);
    }
}
