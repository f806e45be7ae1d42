/*
 * Tests the PriteVio add-on end to end through the Host class, which loads it, replays
 * "price,size" trade lines in ticks, starts realtime and stacks its settings panels. Each test
 * takes settings on a free port, starts a host, and reads the levels CSV back over HTTP from
 * 127.0.0.1. Tests that need exact timing skip Host.start and call onTimestamp, onTrade,
 * onInterval and onRealtimeStart by hand. Every host goes into a shared list so its add-on is
 * stopped after the test and its port released.
 */
package pritevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pritevio.PriteVio.PriteVioSettings;
import standin.Host;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.simplified.InitialState;

class PriteVioTest {
    /**
     * First line of every non-empty CSV the add-on serves; an empty body means no levels are
     * published yet.
     */
    private static final String HEADER = "Description,Symbol,Price Level,Note,Foreground Color,Background Color,"
            + "Text Alignment,Draw Note Price Horizontal Line\n";
    /**
     * 86,400 seconds times one billion nanoseconds, used to move timestamps whole days from now.
     */
    private static final long DAY_NS = 86_400_000_000_000L;
    private final List<Host> hosts = new ArrayList<>();

    @AfterEach
    void stopAll() {
        // host.addOn holds the latest instance, so after a reload only the current server is
        // stopped here.
        for (Host h : hosts) ((PriteVio) h.addOn).stop();
    }

    // --- One test a job ---

    @Test
    void loadReadsStoredSettingsAndServesCsv() throws Exception {
        PriteVioSettings s = settings();
        s.noteLabel = "Thin";
        s.drawLine = false;
        // Tick size 0.25 turns 20000 ticks into 5000.00; with drawLine off, the last column is
        // empty.
        host(0.25, s, "20000,10").start();

        assertEquals(HEADER + "Thin,ESZ6,5000.00,Thin,#ffffff,#ff6600,Center,\n", csv(s.httpPort));
    }

    @Test
    void tradesAddTheirSizesToTheirTickLevel() throws Exception {
        PriteVioSettings s = settings();
        s.maxVolume = 50;
        host(1.0, s, "100,30", "100,30", "104,50", "108,70").start();

        // 100 holds 60, over the cap; 104 is the lowest within 5 ticks.
        assertEquals(HEADER + row("104"), csv(s.httpPort));
    }

    @Test
    void lvnIsLowestTradedLevelWithinMinDistanceOnBothSides() throws Exception {
        PriteVioSettings s = settings();
        s.minDistancePoints = 2;
        host(1.0, s, "10,5", "11,8", "12,9", "20,4", "21,4", "22,6", "27,1", "30,7", "31,9").start();

        // 10 is an end of the profile, 20 and 21 tie, and 30 has no traded level below it within
        // 2 ticks: 27 is 3 ticks away and 28 and 29 did not trade.
        assertEquals(HEADER + row("10") + row("20") + row("21") + row("27") + row("30"), csv(s.httpPort));

        // A tick size below 0.001 keeps all its decimals.
        PriteVioSettings small = settings();
        host(0.00005, small, "21691,10").start();
        // 21691 ticks times 0.00005 gives 1.08455, printed with all five decimals.
        assertEquals(HEADER + row("1.08455"), csv(small.httpPort));
    }

    @Test
    void servesLatestCsvAsTextCsv() throws Exception {
        PriteVioSettings s = settings();
        Host host = host(1.0, s, "100,10", "110,20");
        host.start();
        // A trade after realtime start changes the profile; the next onInterval call rebuilds the
        // CSV, which then lists 112 in place of 110.
        host.trade("112,5");
        ((PriteVio) host.addOn).onInterval();

        HttpResponse<String> r = get(s.httpPort);
        assertEquals("text/csv; charset=UTF-8", r.headers().firstValue("Content-Type").orElse(""));
        assertEquals(HEADER + row("100") + row("112"), r.body());
    }

    @Test
    void autoResetClearsProfileOnlyInRealtime() throws Exception {
        PriteVioSettings s = settings();
        PriteVio p = initialized(host(1.0, s));
        // The first trade is stamped three days ahead of the clock; it is published at realtime
        // start.
        p.onTimestamp(nowNs() + 3 * DAY_NS);
        p.onTrade(100, 5, new TradeInfo());
        p.onInterval();
        p.onRealtimeStart();
        assertEquals(HEADER + row("100"), csv(s.httpPort));

        // The next onInterval after realtime start is expected to empty the profile, so the body
        // becomes "".
        p.onInterval();
        assertEquals("", csv(s.httpPort));

        // A trade stamped now lands in a fresh profile that holds only 200.
        p.onTimestamp(nowNs());
        p.onTrade(200, 5, new TradeInfo());
        p.onInterval();
        assertEquals(HEADER + row("200"), csv(s.httpPort));
    }

    @Test
    void settingsPanelsShowValuesAndSessionTypeSetsStartTime() throws Exception {
        PriteVioSettings s = settings();
        Host host = host(1.0, s);
        host.start();

        List<String> titles = new ArrayList<>();
        for (Component c : host.panels.getComponents()) titles.add(((TitledBorder) ((JComponent) c).getBorder()).getTitle());
        assertEquals(List.of("Session", "Filters", "Cloud Notes Server", "Appearance", "Apply", "About"), titles);
        // The second text field, in depth-first order, holds the HTTP port.
        assertEquals(String.valueOf(s.httpPort), find(host, JTextField.class).get(1).getText());

        List<JComboBox> combos = find(host, JComboBox.class);
        // Combo boxes come out in panel order: session preset, then start hour, then start minute.
        JComboBox<?> preset = combos.get(0), hour = combos.get(1), minute = combos.get(2);
        preset.setSelectedIndex(1);
        // Preset 1 fills in 09:00 and 30 and locks both boxes, while preset 2 unlocks them.
        assertEquals(List.of("09:00", "30", false, false),
                List.of(hour.getSelectedItem(), minute.getSelectedItem(), hour.isEnabled(), minute.isEnabled()));
        preset.setSelectedIndex(2);
        assertTrue(hour.isEnabled() && minute.isEnabled());
        preset.setSelectedIndex(0);
        assertEquals(List.of("18:00", "00", false, false),
                List.of(hour.getSelectedItem(), minute.getSelectedItem(), hour.isEnabled(), minute.isEnabled()));
    }

    @Test
    void saveSettingsStoresMovesServerAndReloads() throws Exception {
        PriteVioSettings s = settings();
        Host host = host(1.0, s, "100,10");
        host.start();
        Object first = host.addOn;
        // A second free port, so saving must move the server off the first one.
        int newPort = freePort();
        find(host, JComboBox.class).get(0).setSelectedIndex(1);
        List<JTextField> fields = find(host, JTextField.class);
        fields.get(1).setText(String.valueOf(newPort));
        fields.get(3).setText("Thin");
        saveButton(host).doClick();

        // Save triggers Api.reload, which stops this instance and starts a new one.
        assertNotSame(first, host.addOn);
        PriteVioSettings stored = host.getSettings(PriteVioSettings.class);
        assertEquals(List.of(newPort, 1, 9, 30),
                List.of(stored.httpPort, stored.sessionPreset, stored.sessionStartHour, stored.sessionStartMinute));
        assertEquals(HEADER + "Thin,ESZ6,100,Thin,#FFFFFF,#FF6600,Center,TRUE\n", csv(newPort));
        // Nothing listens on the first port any more once the server has moved.
        assertThrows(ConnectException.class, () -> get(s.httpPort));
    }

    @Test
    void stopClosesServer() throws Exception {
        PriteVioSettings s = settings();
        Host host = host(1.0, s);
        host.start();
        ((PriteVio) host.addOn).stop();

        assertThrows(ConnectException.class, () -> get(s.httpPort));
    }

    // --- Rules the jobs rest on ---

    @Test
    void portThatIsNotNumberKeepsOldAddressAndPort() throws Exception {
        PriteVioSettings s = settings();
        Host host = host(1.0, s, "100,10");
        host.start();
        List<JTextField> fields = find(host, JTextField.class);
        fields.get(0).setText("localhost");
        fields.get(1).setText("80x");
        saveButton(host).doClick();

        PriteVioSettings stored = host.getSettings(PriteVioSettings.class);
        // One bad field rejects the whole address change: both the typed address and the "80x"
        // port are dropped.
        assertEquals(List.of("127.0.0.1", s.httpPort), List.of(stored.httpAddress, stored.httpPort));
        assertEquals(HEADER + "LVN,ESZ6,100,LVN,#FFFFFF,#FF6600,Center,TRUE\n", csv(s.httpPort));
    }

    @Test
    void tradeBeforeSessionStartIsLeftOutAndCsvIsEmptyBeforeRealtime() throws Exception {
        PriteVioSettings s = settings();
        PriteVio p = initialized(host(1.0, s));
        // No timestamp has been given yet, so this trade counts and later shows as 100.
        p.onTrade(100, 5, new TradeInfo());
        p.onTimestamp(nowNs() - 2 * DAY_NS);
        // This trade is stamped two days back, before the session start, so 90 never appears.
        p.onTrade(90, 1, new TradeInfo());
        p.onInterval();
        // Before realtime starts, onInterval still publishes nothing.
        assertEquals("", csv(s.httpPort));

        p.onRealtimeStart();
        assertEquals(HEADER + row("100"), csv(s.httpPort));
    }

    // --- Helpers ---

    private Host host(double pips, PriteVioSettings s, String... history) {
        // The history lines are replayed only when start() is called, not here.
        Host host = new Host(PriteVio.class, "ESZ6", pips, List.of(history));
        host.setSettings(s);
        hosts.add(host);
        return host;
    }

    /** Loads the add-on without a history replay or realtime start. */
    private static PriteVio initialized(Host host) {
        // Tick size 1.0 keeps prices equal to their tick counts; setting host.addOn lets stopAll
        // stop this instance too.
        PriteVio p = new PriteVio();
        p.initialize("ESZ6", new InstrumentInfo(1.0), host, new InitialState());
        host.addOn = p;
        return p;
    }

    private static PriteVioSettings settings() throws IOException {
        PriteVioSettings s = new PriteVioSettings();
        s.httpPort = freePort();
        return s;
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system choose a free port, which is released when the socket closes so
        // the add-on can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static long nowNs() {
        // Milliseconds times one million, the same clock Host.trade uses when a line carries no
        // timestamp.
        return System.currentTimeMillis() * 1_000_000L;
    }

    private static String row(String price) {
        return "LVN,ESZ6," + price + ",LVN,#ffffff,#ff6600,Center,TRUE\n";
    }

    private static HttpResponse<String> get(int port) throws Exception {
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/lvn_levels.csv")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String csv(int port) throws Exception {
        return get(port).body();
    }

    private static JButton saveButton(Host host) {
        // get() throws if no button has this label.
        return find(host, JButton.class).stream().filter(b -> "Save Settings".equals(b.getText())).findFirst().get();
    }

    private static <T> List<T> find(Host host, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(host.panels, type, found);
        return found;
    }

    private static <T> void collect(Container parent, Class<T> type, List<T> found) {
        for (Component c : parent.getComponents()) {
            // Only the exact class matches, so subclasses are skipped; the depth-first walk fixes
            // the index order the tests rely on.
            if (c.getClass() == type) found.add(type.cast(c));
            if (c instanceof Container) collect((Container) c, type, found);
        }
    }
}
