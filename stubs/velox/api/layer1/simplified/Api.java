package velox.api.layer1.simplified;

/** Stand-in for the charting host's layer1 API: only the members this add-on calls. */
public interface Api {
    <T> T getSettings(Class<T> settingsClass);

    void setSettings(Object settings);

    /** Stops this instance and loads a new one of the same class. */
    void reload();
}
