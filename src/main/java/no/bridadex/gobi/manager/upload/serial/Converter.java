package no.bridadex.gobi.manager.upload.serial;

public interface Converter<I, O> {

    O convert(I input);
}
