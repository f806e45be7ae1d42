package velox.api.layer1.simplified;

import velox.api.layer1.data.InstrumentInfo;

/** Stand-in for the charting host's layer1 API: only the members this add-on calls. */
public interface CustomModuleAdapter {
    void initialize(String alias, InstrumentInfo info, Api api, InitialState initialState);

    void stop();
}
