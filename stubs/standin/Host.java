package standin;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import velox.api.layer1.annotations.Layer1SimpleAttachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.CustomModuleAdapter;
import velox.api.layer1.simplified.CustomSettingsPanelProvider;
import velox.api.layer1.simplified.HistoricalModeListener;
import velox.api.layer1.simplified.InitialState;
import velox.api.layer1.simplified.IntervalListener;
import velox.api.layer1.simplified.TimeListener;
import velox.api.layer1.simplified.TradeDataListener;
import velox.gui.StrategyPanel;

/**
 * Stand-in for the charting host: loads an add-on class, keeps its settings in memory, replays a
 * history file, feeds realtime trades from standard input, calls onInterval on a Swing timer and
 * shows the settings panels in one window. Every call into the add-on runs on the Swing event
 * thread.
 *
 * Arguments: add-on class name, instrument alias, tick size (pips), history file. A trade line is
 * "price,size" or "price,size,nanoseconds", the price in ticks.
 */
public class Host implements Api {
    private final Class<?> type;
    private final String alias;
    private final double pips;
    private final List<String> history;
    private Object settings;
    /** The running add-on instance; reload replaces it. */
    public Object addOn;
    /** The add-on's settings panels, stacked; the window shows this. */
    public final JPanel panels = new JPanel();
    private final Timer timer = new Timer(1000, e -> ((IntervalListener) addOn).onInterval());

    public Host(Class<?> type, String alias, double pips, List<String> history) {
        if (!type.isAnnotationPresent(Layer1SimpleAttachable.class)) {
            throw new IllegalArgumentException(type.getName() + " is not @Layer1SimpleAttachable");
        }
        this.type = type;
        this.alias = alias;
        this.pips = pips;
        this.history = history;
        panels.setLayout(new BoxLayout(panels, BoxLayout.Y_AXIS));
    }

    /** Loads a new instance: initialize, history, realtime start, then its panels. */
    public void start() {
        try {
            addOn = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ((CustomModuleAdapter) addOn).initialize(alias, new InstrumentInfo(pips), this, new InitialState());
        history.forEach(this::trade);
        ((HistoricalModeListener) addOn).onRealtimeStart();
        timer.setDelay((int) (((IntervalListener) addOn).getInterval() / 1_000_000L));
        panels.removeAll();
        for (StrategyPanel p : ((CustomSettingsPanelProvider) addOn).getCustomSettingsPanels()) {
            panels.add(p);
        }
        panels.revalidate();
        panels.repaint();
    }

    /** Feeds one trade line: onTimestamp (the line's nanoseconds, else the clock), then onTrade. */
    public void trade(String line) {
        if (line.isBlank()) return;
        String[] f = line.trim().split("\\s*,\\s*");
        ((TimeListener) addOn).onTimestamp(
                f.length > 2 ? Long.parseLong(f[2]) : System.currentTimeMillis() * 1_000_000L);
        ((TradeDataListener) addOn).onTrade(Double.parseDouble(f[0]), Integer.parseInt(f[1]), new TradeInfo());
    }

    @Override
    public <T> T getSettings(Class<T> settingsClass) {
        return settingsClass.isInstance(settings) ? settingsClass.cast(settings) : null;
    }

    @Override
    public void setSettings(Object settings) {
        this.settings = settings;
    }

    @Override
    public void reload() {
        ((CustomModuleAdapter) addOn).stop();
        start();
    }

    public static void main(String[] args) throws Exception {
        Class<?> type = Class.forName(args[0]);
        Host host = new Host(type, args[1], Double.parseDouble(args[2]), Files.readAllLines(Path.of(args[3])));
        SwingUtilities.invokeAndWait(() -> {
            host.start();
            JFrame frame = new JFrame(type.getAnnotation(Layer1StrategyName.class).value() + " - " + args[1]);
            frame.add(new JScrollPane(host.panels));
            frame.setSize(new Dimension(480, 720));
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    ((CustomModuleAdapter) host.addOn).stop();
                    System.exit(0);
                }
            });
            frame.setVisible(true);
            host.timer.start();
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String trade = line;
            SwingUtilities.invokeAndWait(() -> host.trade(trade));
        }
    }
}
