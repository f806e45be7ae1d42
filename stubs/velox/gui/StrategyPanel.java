package velox.gui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** Stand-in for the charting host's layer1 API: only the members this add-on calls. */
public class StrategyPanel extends JPanel {
    public StrategyPanel(String title) {
        setBorder(BorderFactory.createTitledBorder(title));
    }
}
