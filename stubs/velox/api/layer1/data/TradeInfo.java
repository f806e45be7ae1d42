package velox.api.layer1.data;

/** Stand-in for the charting host's layer1 API: only the members this add-on calls. */
public class TradeInfo {
}
