package velox.api.layer1.simplified;

import velox.api.layer1.data.TradeInfo;

/** Stand-in for the charting host's layer1 API: only the members this add-on calls. */
public interface TradeDataListener {
    void onTrade(double price, int size, TradeInfo tradeInfo);
}
