package velox.api.layer1.data;

/** Stand-in for the charting host's layer1 API: only the members this add-on calls. */
public class InstrumentInfo {
    /** The tick size: a price in ticks times pips is the price. */
    public final double pips;

    public InstrumentInfo(double pips) {
        this.pips = pips;
    }
}
