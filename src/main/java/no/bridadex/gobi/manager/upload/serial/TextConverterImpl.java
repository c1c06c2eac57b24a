/*
 * Converts a string by handing it to the injected StringEncoder and returning the encoder's result
 * unchanged.
 */
package no.bridadex.gobi.manager.upload.serial;

import no.bridadex.gobi.util.encoding.StringEncoder;

public class TextConverterImpl implements TextConverter {

    private final StringEncoder encoder;

    public TextConverterImpl(StringEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public String convert(String input) {
        return encoder.encode(input);
    }
}
