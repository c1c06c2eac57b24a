package no.bridadex.gobi.bus;

// Event without any data.
public class EmptyMarker {
}
