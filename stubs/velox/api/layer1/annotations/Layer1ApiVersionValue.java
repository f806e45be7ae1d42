package velox.api.layer1.annotations;

/** Stand-in for the charting host's layer1 API: only the members this add-on calls. */
public enum Layer1ApiVersionValue {
    VERSION2
}
