package no.bridadex.gobi.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64UtilsTest {

    @Test
    public void valuesArePrefixedAndEncoded() {
        assertEquals("B64-b2xhQGV4YW1wbGUubm8=", Base64Utils.encodeWithPrefix("ola@example.no"));
        assertEquals("B64-", Base64Utils.encodeWithPrefix(""));
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullIsRefused() {
        Base64Utils.encodeWithPrefix(null);
    }
}
