/*
 * Builds a per-price volume profile from trade callbacks for the current session, finds price
 * levels whose volume is not above any other traded level within a set distance on both sides, and
 * serves them as CSV rows over an embedded HTTP server. Trades arrive through onTrade into the
 * volumeProfile map, onTimestamp tracks data time, and onInterval periodically turns the map into
 * the latestCsv string, which handleRequest returns to HTTP clients. initialize must run first: it
 * loads persisted settings, computes the session window and starts the server, and stop shuts the
 * server down. A settings panel edits the same fields, and its Save button persists them, restarts
 * the server if the address or port changed, clears the profile and reloads.
 */
package pritevio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1SimpleAttachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.settings.StrategySettingsVersion;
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
 * Low Volume Node Marker
 *
 * Identifies local minima in the volume profile using a bidirectional
 * neighbor search within a configurable point distance on each side.
 * Serves each LVN as a Cloud Notes CSV row via a built-in HTTP server.
 */
@Layer1SimpleAttachable
@Layer1StrategyName("Low Volume Node Marker")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class PriteVio
        implements CustomModuleAdapter, TradeDataListener, TimeListener,
        IntervalListener, HistoricalModeListener, CustomSettingsPanelProvider {

    /**
     * Session hours and minutes are read in this zone, so session boundaries follow US Eastern
     * daylight-saving changes.
     */
    private static final ZoneId ET_ZONE = ZoneId.of("America/New_York");
    /**
     * Preset values equal the item positions in the session combo box, so the selected index is
     * stored directly as sessionPreset.
     */
    private static final int PRESET_GLOBEX = 0;
    private static final int PRESET_RTH = 1;
    private static final int PRESET_CUSTOM = 2;
    /**
     * Column order here must match the field order that csvRow writes.
     */
    private static final String CLOUD_NOTES_HEADER =
            "Description,Symbol,Price Level,Note,Foreground Color,Background Color,"
                    + "Text Alignment,Draw Note Price Horizontal Line";

    // Settings
    private int sessionPreset = PRESET_GLOBEX;
    /**
     * Hour 0-23 in Eastern time, also used directly as the hour combo box index.
     */
    private int sessionStartHour = 18;
    /**
     * The panel offers only 0, 15, 30 or 45; any other loaded value leaves the minute combo on its
     * first item.
     */
    private int sessionStartMinute = 0;
    private boolean autoReset = true;
    /**
     * Turned into a tick count in buildCsv by dividing by pips.
     */
    private int minDistancePoints = 5;  // Min distance from neighbor in points (not ticks)
    private int maxVolume = 0;          // Max volume threshold (0 = disabled)
    /**
     * Not editable in the panel; it is only carried through load and save.
     */
    private int updateIntervalMs = 1000;
    private int httpPort = 8003;
    private String httpAddress = "127.0.0.1";
    private String noteLabel = "LVN";
    private String fgColor = "#ffffff";
    private String bgColor = "#ff6600";
    /**
     * When set, the last CSV column holds TRUE; otherwise that column is left empty.
     */
    private boolean drawLine = true;

    // UI
    private JComboBox<String> presetCombo, hourCombo, minuteCombo;
    private JCheckBox autoResetCheckbox;
    private JSpinner minDistanceSpinner, maxVolumeSpinner;
    private JTextField addressField, portField, labelField;
    private JButton fgBtn, bgBtn;
    private JCheckBox drawLineCheckbox;

    /**
     * Set in initialize; applySettings relies on it to persist settings and reload.
     */
    private Api api;
    private String alias;
    /**
     * Price increment per level; trade prices arrive in level units, and formatPrice multiplies by
     * this to get a display price.
     */
    private double pips;
    /**
     * Set once at realtime start; before that, intervals neither reset the profile nor rebuild the
     * CSV.
     */
    private boolean isRealtime = false;
    /**
     * Data time of the latest event in nanoseconds, 0 until the first onTimestamp call.
     */
    private long currentTimestampNs;
    /**
     * Epoch nanoseconds built from millisecond precision, so they compare directly with
     * currentTimestampNs.
     */
    private long sessionStartNs;
    private long sessionEndNs;
    /**
     * Maps rounded price level to summed trade size; a concurrent map because trade callbacks add
     * to it while interval, realtime-start and panel code copy or clear it.
     */
    private final Map<Integer, Long> volumeProfile = new ConcurrentHashMap<>();
    private HttpServer httpServer;
    /**
     * Volatile so the HTTP handler sees each fully built CSV string; it stays empty until the
     * first build.
     */
    private volatile String latestCsv = "";

    /**
     * Public fields mirror the settings fields and are copied one by one in initialize and
     * applySettings, so a new setting must be added in all three places.
     */
    @StrategySettingsVersion(currentVersion = 1, compatibleVersions = {})
    public static class PriteVioSettings {
        public int sessionPreset = PRESET_GLOBEX;
        public int sessionStartHour = 18;
        public int sessionStartMinute = 0;
        public boolean autoReset = true;
        public int minDistancePoints = 5;
        public int maxVolume = 0;
        public int updateIntervalMs = 1000;
        public int httpPort = 8003;
        public String httpAddress = "127.0.0.1";
        public String noteLabel = "LVN";
        public String fgColor = "#ffffff";
        public String bgColor = "#ff6600";
        public boolean drawLine = true;
    }

    @Override
    public void initialize(String alias, InstrumentInfo info, Api api, InitialState initialState) {
        this.alias = alias;
        this.pips = info.pips;
        this.api = api;

        try {
            // Any failure while reading stored settings keeps the field defaults and is only
            // logged.
            PriteVioSettings s = api.getSettings(PriteVioSettings.class);
            if (s != null) {
                this.sessionPreset = s.sessionPreset;
                this.sessionStartHour = s.sessionStartHour;
                this.sessionStartMinute = s.sessionStartMinute;
                this.autoReset = s.autoReset;
                this.minDistancePoints = s.minDistancePoints;
                this.maxVolume = s.maxVolume;
                this.updateIntervalMs = s.updateIntervalMs;
                this.httpPort = s.httpPort;
                this.httpAddress = s.httpAddress;
                this.noteLabel = s.noteLabel;
                this.fgColor = s.fgColor;
                this.bgColor = s.bgColor;
                this.drawLine = s.drawLine;
            }
        } catch (Exception e) {
            System.out.println("[Low Volume Node Marker] Using default settings.");
        }

        // Runs after settings are loaded so the window and server use the stored start time,
        // address and port.
        computeSessionBoundaries();
        startHttpServer();

        System.out.println("[Low Volume Node Marker] Init: " + alias + " | "
                + sessionStartHour + ":" + String.format("%02d", sessionStartMinute) + " ET | "
                + "http://" + httpAddress + ":" + httpPort + "/lvn_levels.csv");
    }

    @Override
    public void stop() {
        // Only the server is released; the profile and CSV stay in memory.
        stopHttpServer();
    }

    @Override
    public void onRealtimeStart() {
        isRealtime = true;
        System.out.println("[Low Volume Node Marker] Realtime | " + volumeProfile.size() + " levels");
        // Publishes the profile built from historical data once, because onInterval rebuilds only
        // after isRealtime is set.
        buildCsv();
    }

    // --- HTTP Server ---

    private void startHttpServer() {
        try {
            // Backlog 0 selects the system default. If the port is out of range or the bind fails,
            // it is only logged and httpServer stays null, which stopHttpServer tolerates.
            httpServer = HttpServer.create(new InetSocketAddress(httpAddress, httpPort), 0);
            // Only this path is handled; requests for other paths get the server's default
            // not-found response.
            httpServer.createContext("/lvn_levels.csv", this::handleRequest);
            // A null executor uses the server's default, which runs handlers on the server's own
            // dispatch thread.
            httpServer.setExecutor(null);
            httpServer.start();
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("[Low Volume Node Marker] HTTP failed: " + e.getMessage());
        }
    }

    /**
     * Nulls the reference so a repeated call, or a call after a failed start, does nothing; a
     * delay of 0 closes without waiting for open exchanges.
     */
    private void stopHttpServer() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
    }

    private void handleRequest(HttpExchange ex) throws IOException {
        // Reads the volatile field once so the byte count and body come from the same snapshot.
        byte[] r = latestCsv.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/csv; charset=UTF-8");
        // For an empty CSV the length is 0, which HttpServer treats as chunked encoding; closing
        // the stream then ends an empty body.
        ex.sendResponseHeaders(200, r.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r);
        }
    }

    // --- Data Collection ---

    @Override
    public void onTimestamp(long nanoseconds) {
        currentTimestampNs = nanoseconds;
    }

    @Override
    public void onTrade(double price, int size, TradeInfo tradeInfo) {
        // Drops trades timestamped before the current session start; while no timestamp has
        // arrived yet (0), every trade is counted.
        if (currentTimestampNs > 0 && currentTimestampNs < sessionStartNs) return;
        // Rounds to the nearest whole level, so nearby fractional prices share a key, and merge
        // adds the size to any existing total.
        int priceLevel = (int) Math.round(price);
        volumeProfile.merge(priceLevel, (long) size, Long::sum);
    }

    @Override
    public long getInterval() {
        // Interval in nanoseconds: the default 1000 ms gives 1,000,000,000.
        return updateIntervalMs * 1_000_000L;
    }

    @Override
    public void onInterval() {
        // Reset depends on data time passing sessionEndNs and happens only in realtime, so
        // historical replay across a boundary keeps accumulating.
        if (autoReset && isRealtime && currentTimestampNs > sessionEndNs) {
            performAutoReset();
        }
        if (isRealtime) buildCsv();
    }

    private void performAutoReset() {
        // Clears the profile and published CSV before moving the window forward, so the next
        // interval starts a fresh session.
        volumeProfile.clear();
        latestCsv = "";
        computeSessionBoundaries();
        System.out.println("[Low Volume Node Marker] Auto-reset -- new session.");
    }

    private void computeSessionBoundaries() {
        // Uses the wall clock, not data time, so the window starts at the latest session start at
        // or before now. Example: at 10:00 ET with start 18:00, today's 18:00 is after now, so
        // start becomes yesterday 18:00 and end today 18:00.
        ZonedDateTime now = ZonedDateTime.now(ET_ZONE);
        ZonedDateTime start = now.withHour(sessionStartHour).withMinute(sessionStartMinute)
                .withSecond(0).withNano(0);
        if (start.isAfter(now)) start = start.minusDays(1);
        // End is exactly one calendar day after start, so on a daylight-saving change day the
        // window is 23 or 25 hours.
        sessionStartNs = start.toInstant().toEpochMilli() * 1_000_000L;
        sessionEndNs = start.plusDays(1).toInstant().toEpochMilli() * 1_000_000L;
    }

    // --- LVN Calculation ---

    /**
     * Find local minima using bidirectional neighbor search within
     * minDistancePoints on each side. A volume node is an LVN only if
     * it is the lowest in the local range around it and (optionally)
     * not above the maxVolume threshold.
     */
    private void buildCsv() {
        // An empty profile gives an empty response with no header line.
        if (volumeProfile.isEmpty()) { latestCsv = ""; return; }

        // Convert point distance to ticks for comparison against volume profile
        int minDistTicks = Math.max(1, (int) Math.round(minDistancePoints / pips));

        // Sort ticks in a TreeMap for neighbor lookup
        TreeMap<Integer, Long> sorted = new TreeMap<>(volumeProfile);

        // Find local minima with bidirectional neighbor search
        List<int[]> nodes = new ArrayList<>();
        // The TreeMap copy gives ascending level order and a fixed snapshot while trades keep
        // arriving.
        for (Map.Entry<Integer, Long> entry : sorted.entrySet()) {
            int tick = entry.getKey();
            long vol = entry.getValue();

            // With a cap set, levels above it are never marked but still serve as neighbors for
            // other levels.
            if (maxVolume > 0 && vol > maxVolume) continue;

            // Check neighbors: all ticks within minDistTicks on both sides
            boolean isMin = true;
            // The bounds are the nearest existing keys inside tick ± minDistTicks, and only levels
            // that traded are compared. Example: pips 0.25 and 5 points give 20 ticks; for tick
            // 100 with keys 75, 90, 100, 125, the range is 90..100 and only 90 is checked.
            Integer from = sorted.ceilingKey(tick - minDistTicks);
            Integer to = sorted.floorKey(tick + minDistTicks);
            if (from == null) from = sorted.firstKey();
            if (to == null) to = sorted.lastKey();

            for (Map.Entry<Integer, Long> nb : sorted.subMap(from, true, to, true).entrySet()) {
                if (nb.getKey() == tick) continue;
                // Only a strictly lower neighbor disqualifies, so equal-volume neighbors can both
                // be marked, and a level with no neighbor in range always qualifies.
                if (nb.getValue() < vol) { isMin = false; break; }
            }

            // Only the level is used in the output rows; the volume is kept alongside it.
            if (isMin) nodes.add(new int[]{tick, (int) vol});
        }
        // Keeps rows in ascending price order.
        nodes.sort((a, b) -> Integer.compare(a[0], b[0]));

        StringBuilder sb = new StringBuilder();
        // Once the profile has data the header is always written, even when no level qualifies.
        sb.append(CLOUD_NOTES_HEADER).append("\n");
        String dl = drawLine ? "TRUE" : "";
        for (int[] n : nodes) {
            // The label fills both the description and note columns.
            sb.append(csvRow(noteLabel, alias, formatPrice(n[0]), noteLabel, fgColor, bgColor, dl));
        }
        latestCsv = sb.toString();
    }

    private String csvRow(String desc, String sym, String price,
                          String note, String fg, String bg, String dl) {
        // Writes one line in header column order, with text alignment fixed to Center.
        return desc + "," + sym + "," + price + "," + note + ","
                + fg + "," + bg + ",Center," + dl + "\n";
    }

    /**
     * Decimal places come from pips. Example: pips 0.25 gives "0.25", two decimals, so level 18000
     * prints 4500.00; pips 1 gives "1.0", stripped to "1.", zero decimals.
     */
    private String formatPrice(int priceLevel) {
        double price = priceLevel * pips;
        String ps = BigDecimal.valueOf(pips).toPlainString();
        int dec = 0;
        if (ps.contains(".")) {
            ps = ps.replaceAll("0+$", "");
            dec = ps.length() - ps.indexOf('.') - 1;
        }
        return String.format("%." + dec + "f", price);
    }

    // --- Settings UI ---

    @Override
    public StrategyPanel[] getCustomSettingsPanels() {
        // Session panel
        StrategyPanel p1 = new StrategyPanel("Session");
        // Each panel gets a fresh constraint object from gbc, and gridx/gridy are set before every
        // add to place the label and control in two columns.
        p1.setLayout(new GridBagLayout());
        GridBagConstraints g = gbc();
        g.gridx = 0; g.gridy = 0; p1.add(new JLabel("Session Type:"), g);
        presetCombo = new JComboBox<>(new String[]{"Globex (18:00)", "RTH (09:30)", "Custom"});
        presetCombo.setSelectedIndex(sessionPreset);
        presetCombo.addActionListener(e -> onPresetChanged());
        g.gridx = 1; p1.add(presetCombo, g);
        g.gridx = 0; g.gridy = 1; p1.add(new JLabel("Start Hour (ET):"), g);
        String[] hrs = new String[24];
        for (int i = 0; i < 24; i++) hrs[i] = String.format("%02d:00", i);
        hourCombo = new JComboBox<>(hrs); hourCombo.setSelectedIndex(sessionStartHour);
        // Hour and minute are editable only under the custom preset; the other presets force their
        // times in onPresetChanged.
        hourCombo.setEnabled(sessionPreset == PRESET_CUSTOM); g.gridx = 1; p1.add(hourCombo, g);
        g.gridx = 0; g.gridy = 2; p1.add(new JLabel("Start Minute:"), g);
        minuteCombo = new JComboBox<>(new String[]{"00", "15", "30", "45"});
        // Selects the item whose number equals the stored minute.
        for (int i = 0; i < 4; i++)
            if (Integer.parseInt(minuteCombo.getItemAt(i)) == sessionStartMinute)
                minuteCombo.setSelectedIndex(i);
        minuteCombo.setEnabled(sessionPreset == PRESET_CUSTOM); g.gridx = 1; p1.add(minuteCombo, g);
        g.gridx = 0; g.gridy = 3; p1.add(new JLabel("Auto-Reset:"), g);
        autoResetCheckbox = new JCheckBox("", autoReset); g.gridx = 1; p1.add(autoResetCheckbox, g);
        // The note spans both columns; gridwidth stays 2 for the rest of this panel.
        g.gridx = 0; g.gridy = 4; g.gridwidth = 2;
        JLabel sn = new JLabel("<html>Profile resets at session boundary. LVNs build<br>from cumulative volume at each price level.</html>");
        sn.setForeground(Color.GRAY); p1.add(sn, g);

        // Filters panel
        StrategyPanel p2 = new StrategyPanel("Filters");
        p2.setLayout(new GridBagLayout());
        g = gbc();
        g.gridx = 0; g.gridy = 0; p2.add(new JLabel("Min Distance (pts):"), g);
        // Limited to 1-200 points in steps of 1.
        minDistanceSpinner = new JSpinner(new SpinnerNumberModel(minDistancePoints, 1, 200, 1));
        g.gridx = 1; p2.add(minDistanceSpinner, g);
        g.gridx = 0; g.gridy = 1; p2.add(new JLabel("Max Volume:"), g);
        // 0 to 1,000,000 in steps of 100; 0 disables the cap.
        maxVolumeSpinner = new JSpinner(new SpinnerNumberModel(maxVolume, 0, 1000000, 100));
        g.gridx = 1; p2.add(maxVolumeSpinner, g);
        g.gridx = 0; g.gridy = 2; g.gridwidth = 2;
        JLabel fn = new JLabel("<html>Min Distance: a level must be the lowest volume<br>within X points on both sides to qualify as LVN.<br>Max Volume: ignore levels above this (0=no cap).</html>");
        fn.setForeground(Color.GRAY); p2.add(fn, g);

        // HTTP panel
        StrategyPanel p3 = new StrategyPanel("Cloud Notes Server");
        p3.setLayout(new GridBagLayout());
        g = gbc();
        g.gridx = 0; g.gridy = 0; p3.add(new JLabel("Address:"), g);
        // Address and port edits take effect only when Save is pressed.
        addressField = new JTextField(httpAddress, 15);
        g.gridx = 1; p3.add(addressField, g);

        g.gridx = 0; g.gridy = 1; p3.add(new JLabel("Port:"), g);
        portField = new JTextField(String.valueOf(httpPort), 6);
        g.gridx = 1; p3.add(portField, g);

        g.gridx = 0; g.gridy = 2; g.gridwidth = 2;
        p3.add(new JLabel("URL (copy this into Cloud Notes):"), g);
        g.gridy = 3;
        // The URL is built from the values at panel creation and is not refreshed while the fields
        // are edited.
        JTextField uf = new JTextField("http://" + httpAddress + ":" + httpPort + "/lvn_levels.csv");
        uf.setEditable(false); uf.setForeground(Color.CYAN); p3.add(uf, g);

        g.gridy = 4;
        JLabel cn = new JLabel("<html>Cloud Notes polls at ~1 min intervals.<br>Paste the URL above into Cloud Notes settings.</html>");
        cn.setForeground(Color.GRAY); p3.add(cn, g);

        // Appearance panel
        StrategyPanel p4 = new StrategyPanel("Appearance");
        p4.setLayout(new GridBagLayout());
        g = gbc();
        g.gridx = 0; g.gridy = 0; p4.add(new JLabel("Label:"), g);
        labelField = new JTextField(noteLabel, 20);
        // The label field spans two columns and stretches; the next line restores width and weight
        // for the remaining rows.
        g.gridx = 1; g.gridwidth = 2; g.fill = GridBagConstraints.HORIZONTAL; g.weightx = 1.0;
        p4.add(labelField, g);
        g.gridwidth = 1; g.weightx = 0; g.gridx = 0; g.gridy = 1;
        p4.add(new JLabel("Text Color:"), g);
        fgBtn = colorBtn(fgColor); g.gridx = 1; p4.add(fgBtn, g);
        g.gridx = 0; g.gridy = 2; p4.add(new JLabel("BG Color:"), g);
        bgBtn = colorBtn(bgColor); g.gridx = 1; p4.add(bgBtn, g);
        g.gridx = 0; g.gridy = 3; p4.add(new JLabel("Draw Line:"), g);
        drawLineCheckbox = new JCheckBox("", drawLine); g.gridx = 1; p4.add(drawLineCheckbox, g);
        g.gridx = 0; g.gridy = 4; g.gridwidth = 3;
        JLabel an = new JLabel("<html>Each LVN gets a Cloud Note with the label above.<br>Draw Line adds a horizontal line at the price.</html>");
        an.setForeground(Color.GRAY); p4.add(an, g);

        // Apply panel
        StrategyPanel p5 = new StrategyPanel("Apply");
        p5.setLayout(new GridBagLayout());
        g = gbc();
        JButton ab = new JButton("Save Settings");
        // Save runs applySettings, which reads every control built here.
        ab.addActionListener(e -> applySettings());
        p5.add(ab, g);

        // About panel
        StrategyPanel p6 = new StrategyPanel("About");
        p6.setLayout(new GridBagLayout());
        // This panel centers single items across two columns and right/left-aligns label-value
        // pairs.
        g = gbc(); g.gridx = 0; g.gridy = 0; g.gridwidth = 2; g.anchor = GridBagConstraints.CENTER;
        g.insets = new Insets(2, 5, 2, 5);
        JLabel tl = new JLabel("Low Volume Node Marker");
        tl.setFont(tl.getFont().deriveFont(Font.BOLD, 14f));
        tl.setForeground(Color.CYAN);
        p6.add(tl, g); g.gridy = 1;
        JLabel vl = new JLabel("Version 1.0.0");
        vl.setForeground(Color.GRAY); p6.add(vl, g); g.gridy = 2;
        g.insets = new Insets(8, 5, 2, 5); p6.add(new JLabel("Free tool by Example Tools"), g); g.gridy = 3;
        g.gridwidth = 1; g.insets = new Insets(2, 5, 2, 5);
        g.anchor = GridBagConstraints.EAST; p6.add(new JLabel("Website:"), g);
        g.gridx = 1; g.anchor = GridBagConstraints.WEST;
        JTextField wf = new JTextField("tools.example"); wf.setEditable(false);
        wf.setForeground(Color.CYAN); wf.setBorder(null); wf.setOpaque(false); p6.add(wf, g); g.gridx = 0; g.gridy = 4;
        g.anchor = GridBagConstraints.EAST; p6.add(new JLabel("Email:"), g);
        g.gridx = 1; g.anchor = GridBagConstraints.WEST;
        JTextField ef = new JTextField("contact@tools.example"); ef.setEditable(false);
        ef.setForeground(Color.CYAN); ef.setBorder(null); ef.setOpaque(false); p6.add(ef, g); g.gridx = 0; g.gridy = 5;
        g.gridwidth = 2; g.anchor = GridBagConstraints.CENTER;
        g.insets = new Insets(10, 5, 2, 5);
        JLabel disc = new JLabel("<html><center>Free tool. Use at own risk. No support provided.<br>Bookmap support will not assist with this addon.</center></html>");
        disc.setForeground(Color.ORANGE);
        disc.setFont(disc.getFont().deriveFont(10f)); p6.add(disc, g); g.gridy = 6;
        g.insets = new Insets(6, 5, 2, 5);
        JLabel clbl = new JLabel("\u00a9 2026 Example Tools. All rights reserved.");
        clbl.setForeground(Color.GRAY); clbl.setFont(clbl.getFont().deriveFont(10f));
        p6.add(clbl, g);

        return new StrategyPanel[]{p1, p2, p3, p4, p5, p6};
    }

    /**
     * Shared defaults; callers mutate the returned object, so each panel asks for a new one.
     */
    private GridBagConstraints gbc() {
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(3, 5, 3, 5);
        g.anchor = GridBagConstraints.WEST;
        g.fill = GridBagConstraints.HORIZONTAL;
        return g;
    }

    /**
     * The button shows the color as its background; the chooser updates the background and
     * tooltip, and applySettings reads the background back.
     */
    private JButton colorBtn(String hex) {
        JButton b = new JButton();
        b.setPreferredSize(new Dimension(45, 22));
        b.setBackground(hexToColor(hex));
        b.setOpaque(true); b.setBorderPainted(true); b.setToolTipText(hex);
        b.addActionListener(e -> {
            // Cancelling returns null, leaving the color unchanged.
            Color c = JColorChooser.showDialog(b, "Choose Color", b.getBackground());
            if (c != null) { b.setBackground(c); b.setToolTipText(colorToHex(c)); }
        });
        return b;
    }

    private void onPresetChanged() {
        int sel = presetCombo.getSelectedIndex();
        if (sel == PRESET_GLOBEX) {
            // Globex forces hour index 18 and minute index 0 ("00"); RTH below forces hour 9 and
            // minute index 2 ("30").
            hourCombo.setSelectedIndex(18); minuteCombo.setSelectedIndex(0);
            hourCombo.setEnabled(false); minuteCombo.setEnabled(false);
        } else if (sel == PRESET_RTH) {
            hourCombo.setSelectedIndex(9); minuteCombo.setSelectedIndex(2);
            hourCombo.setEnabled(false); minuteCombo.setEnabled(false);
        } else {
            // Custom keeps whatever hour and minute are currently selected.
            hourCombo.setEnabled(true); minuteCombo.setEnabled(true);
        }
    }

    private void applySettings() {
        sessionPreset = presetCombo.getSelectedIndex();
        // The hour combo's index equals the hour.
        sessionStartHour = hourCombo.getSelectedIndex();
        sessionStartMinute = Integer.parseInt((String) minuteCombo.getSelectedItem());
        autoReset = autoResetCheckbox.isSelected();
        // The number model returns Integer values, which unbox here.
        minDistancePoints = (int) minDistanceSpinner.getValue();
        maxVolume = (int) maxVolumeSpinner.getValue();
        noteLabel = labelField.getText().trim();
        fgColor = colorToHex(fgBtn.getBackground());
        bgColor = colorToHex(bgBtn.getBackground());
        drawLine = drawLineCheckbox.isSelected();

        String na = addressField.getText().trim();
        try {
            // A non-numeric port skips the whole network change, including a new address, while
            // the other settings are still saved.
            int np = Integer.parseInt(portField.getText().trim());
            // Restarts only on a change; if the new bind fails, no server runs but the new address
            // and port are still stored.
            if (np != httpPort || !na.equals(httpAddress)) {
                httpPort = np; httpAddress = na; stopHttpServer(); startHttpServer();
            }
        } catch (NumberFormatException e) {}

        PriteVioSettings s = new PriteVioSettings();
        s.sessionPreset = sessionPreset;
        s.sessionStartHour = sessionStartHour;
        s.sessionStartMinute = sessionStartMinute;
        s.autoReset = autoReset;
        s.minDistancePoints = minDistancePoints;
        s.maxVolume = maxVolume;
        s.updateIntervalMs = updateIntervalMs;
        s.httpPort = httpPort;
        s.httpAddress = httpAddress;
        s.noteLabel = noteLabel;
        s.fgColor = fgColor;
        s.bgColor = bgColor;
        s.drawLine = drawLine;
        // Persists the current field values, including updateIntervalMs unchanged.
        api.setSettings(s);

        // Clears the accumulated volume and recomputes the window from the new start time before
        // reloading.
        volumeProfile.clear();
        latestCsv = "";
        computeSessionBoundaries();
        System.out.println("[Low Volume Node Marker] Applied: "
                + (sessionPreset == PRESET_GLOBEX ? "Globex" : sessionPreset == PRESET_RTH ? "RTH" : "Custom")
                + " " + sessionStartHour + ":" + String.format("%02d", sessionStartMinute) + " ET");
        api.reload();
    }

    /**
     * Falls back to green for any string Color.decode rejects, including null.
     */
    private static Color hexToColor(String hex) {
        try { return Color.decode(hex); } catch (Exception e) { return Color.GREEN; }
    }

    /**
     * Writes uppercase #RRGGBB and drops the alpha channel.
     */
    private static String colorToHex(Color c) {
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }
}
