package velox.api.layer1.simplified;

/** Stand-in for the charting host's layer1 API: only the members this add-on calls. */
public interface HistoricalModeListener {
    void onRealtimeStart();
}
