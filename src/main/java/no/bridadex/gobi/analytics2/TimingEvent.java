/*
 * Mutable holder of a category, variable and long value, 0 until set; toString quotes both strings
 * but not the value.
 */
package no.bridadex.gobi.analytics2;

public final class TimingEvent {
    public String category;
    public String variable;
    public long value;

    @Override public String toString() {
        return "TimingEvent{" +
                "category='" + category + '\'' +
                ", variable='" + variable + '\'' +
                ", value=" + value +
                '}';
    }
}
