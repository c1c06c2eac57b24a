package no.bridadex.gobi.api.model.facebook;

/**
 * The picture User holds; no caller reads into it.
 */
public class Picture {
}
