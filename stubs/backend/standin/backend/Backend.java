/*
 * Stand-in for the ride-hailing service's backend, the server that dispatches orders to drivers.
 * It serves the REST API the driver app calls (http://api.example:8888/api/0.1/..., the profile
 * photo upload at api.app.example, uploaded pictures under /files/) and the socket.io namespace
 * /api-0.1 on port 8000 (api.service.example) that offers, assigns and cancels orders.
 * State is kept in memory and starts from stubs/backend/backend.json and tariff.json; answers are
 * built from what the app sends. A small control surface stands in for the world (SMS codes,
 * verification, order offers, cancels, driver status): the public methods below, and the same
 * under http://api.example:8888/control/... (see Rest). It listens where the hosts file
 * (-Djdk.net.hosts.file=stubs/hosts) puts those names.
 *
 * Run: mvn -B -q test-compile exec:exec (the pom runs this class in its own JVM with the hosts file).
 * Tests: Backend backend = Backend.start(); (again: same servers, start data again) ... Backend.stop();
 */
package standin.backend;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend {

    public static final int REST_PORT = 8888;
    public static final int SOCKET_PORT = 8000;
    public static final String NAMESPACE = "/api-0.1";
    /** The phone of the driver that backend.json starts registered and verified. */
    public static final String DRIVER_PHONE = "79001234567";

    static final ObjectMapper JSON = new ObjectMapper();
    private static Backend running;

    /** One driver's state. Fields are public so tests can read what the app has sent. */
    public static class Driver {
        public String phone;
        public String token;
        public String smsCode;
        public final List<Long> smsTimes = new ArrayList<>();
        public boolean verified;
        /** Registration step: 1 personal data, 2 car, 3 documents, 4 waiting for verification. */
        public int step = 1;
        /** 1 free, 2 on an order, 3 busy, 4 offline. */
        public int status = 4;
        public Map<String, Object> profile;
        public Map<String, Object> balance;
        public Map<String, Object> settings;
        public List<Object> services;
        public List<Object> history;
        public List<Object> transactions;
        public final List<Object> documents = new ArrayList<>();
        /** The order offered over the socket and not yet agreed to. */
        public Map<String, Object> offer;
        /** The order assigned to the driver (STATUS_ID 1 to 5) until paid or cancelled. */
        public Map<String, Object> current;
        /** The last "track" payload (LAT, LON, ACCURACY, SPEED, DIRECTION, COST). */
        public Map<String, Object> lastTrack;
        public String lastRate;
        /** The reason sent with the driver's last cancelOrder. */
        public String lastCancelReason;
        /** Each API method's queries as the app sent them, in order (decoded). */
        public final Map<String, List<Map<String, String>>> queries = new ConcurrentHashMap<>();
    }

    /** The form of the last "login" call, as the app sent it. */
    public volatile Map<String, String> lastLogin;

    final Map<String, Driver> drivers = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<UUID, String> sessions = new ConcurrentHashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Random random = new Random();
    Map<String, Object> data;
    Map<String, Object> tariff;
    int nextDriverId;
    int nextOrderId;
    int nextFileId;
    int nextTransactionId;

    private HttpServer http;
    private ExecutorService pool;
    private SocketIOServer io;
    private SocketIONamespace ns;

    public static void main(String[] args) throws InterruptedException {
        Backend b = start();
        System.out.println("Backend stand-in: REST on api.example:" + REST_PORT + ", socket.io " + NAMESPACE
                + " on api.service.example:" + SOCKET_PORT + "; control under http://api.example:" + REST_PORT + "/control/");
        System.out.println("Verified driver +" + DRIVER_PHONE + ", hash " + b.token(DRIVER_PHONE));
        Runtime.getRuntime().addShutdownHook(new Thread(Backend::stop));
        Thread.currentThread().join();
    }

    /** Starts the servers, or resets the running one to its start data, and returns it. */
    public static synchronized Backend start() {
        if (running == null) {
            Backend b = new Backend();
            b.reset();
            b.open();
            running = b;
        } else {
            running.reset();
        }
        return running;
    }

    /** Closes both ports. */
    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    private void open() {
        try {
            http = HttpServer.create(new InetSocketAddress("api.example", REST_PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("port " + REST_PORT, e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-rest");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", new Rest(this));
        http.start();

        Configuration config = new Configuration();
        config.setHostname("api.service.example");
        config.setPort(SOCKET_PORT);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        ns = io.addNamespace(NAMESPACE);
        ns.addConnectListener(client -> {
            String phone;
            synchronized (this) {
                phone = tokens.get(client.getHandshakeData().getSingleUrlParam("hash"));
            }
            if (phone == null) {
                client.disconnect();
                return;
            }
            sessions.put(client.getSessionId(), phone);
            client.sendEvent("authorized");
        });
        ns.addDisconnectListener(client -> sessions.remove(client.getSessionId()));
        on("track", (d, m, ack) -> d.lastTrack = m);
        on("void", (d, m, ack) -> { });
        on("order agreement", (d, m, ack) -> agree(d, intOf(m.get("ORDER_ID"))));
        on("order confirm", (d, m, ack) -> {
            if (confirm(d, intOf(m.get("ORDER_ID"))) && ack.isAckRequested()) {
                ack.sendAckData();
            }
        });
        // The order from the street was already made current by testOrder.
        on("curb order", (d, m, ack) -> { });
        io.start();
    }

    private void close() {
        http.stop(0);
        pool.shutdownNow();
        io.stop();
    }

    interface SocketHandler {
        void on(Driver driver, Map<String, Object> data, AckRequest ack);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void on(String event, SocketHandler handler) {
        ns.addEventListener(event, Map.class, (client, data, ack) -> {
            synchronized (this) {
                Driver d = drivers.get(sessions.get(client.getSessionId()));
                if (d != null) {
                    handler.on(d, data == null ? new HashMap<>() : (Map<String, Object>) data, ack);
                }
            }
        });
    }

    /** Sends an event to every socket of the driver. */
    void emit(Driver d, String event, Object... payload) {
        if (ns == null) {
            return;
        }
        for (SocketIOClient c : ns.getAllClients()) {
            if (d.phone.equals(sessions.get(c.getSessionId()))) {
                c.sendEvent(event, payload);
            }
        }
    }

    // region State

    /** Drops all state and loads the start data again; connected sockets are closed. */
    @SuppressWarnings("unchecked")
    public synchronized void reset() {
        lastLogin = null;
        data = load("backend.json");
        tariff = load("tariff.json");
        drivers.clear();
        tokens.clear();
        files.clear();
        nextDriverId = 100;
        nextOrderId = 5001;
        nextFileId = 1;
        nextTransactionId = 100;
        for (Object o : (List<Object>) data.get("drivers")) {
            Map<String, Object> seed = (Map<String, Object>) o;
            Driver d = newDriver((String) seed.get("phone"), (Map<String, Object>) seed.get("profile"));
            d.verified = Boolean.TRUE.equals(seed.get("verified"));
            d.step = intOf(seed.get("step"));
            d.status = intOf(seed.get("status"));
            login(d);
        }
        if (ns != null) {
            for (SocketIOClient c : ns.getAllClients()) {
                c.disconnect();
            }
        }
        sessions.clear();
    }

    /** A start data file: from the test classpath (the pom copies stubs/backend there), else from stubs/backend. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> load(String name) {
        try (InputStream in = Backend.class.getResourceAsStream("/" + name)) {
            return JSON.readValue(in != null ? in : new FileInputStream(new File("stubs/backend", name)), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("backend data " + name, e);
        }
    }

    Driver newDriver(String phone, Map<String, Object> profile) {
        Driver d = new Driver();
        d.phone = phone;
        d.profile = copy(profile != null ? profile : data.get("newProfile"));
        d.profile.put("PHONE", phone);
        if (d.profile.get("ID") == null) {
            d.profile.put("ID", nextDriverId++);
        }
        d.balance = copy(data.get("balance"));
        d.settings = copy(data.get("settings"));
        d.services = copy(data.get("services"));
        d.history = ago(copy(data.get("history")), "FROM_TIME");
        d.transactions = ago(copy(data.get("transactions")), "DATE");
        drivers.put(phone, d);
        return d;
    }

    /** Gives the driver a new hash; the old one stops working. */
    String login(Driver d) {
        tokens.remove(d.token);
        d.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(d.token, d.phone);
        return d.token;
    }

    void logout(Driver d) {
        tokens.remove(d.token);
        d.token = null;
        d.status = 4;
        for (SocketIOClient c : ns.getAllClients()) {
            if (d.phone.equals(sessions.get(c.getSessionId()))) {
                c.disconnect();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> ago(List<Object> list, String key) {
        long now = now();
        for (Object o : list) {
            Map<String, Object> m = (Map<String, Object>) o;
            m.put(key, now - intOf(m.remove("AGO")));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(Object o) {
        try {
            return (T) JSON.readValue(JSON.writeValueAsBytes(o), Object.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static int intOf(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return o == null ? 0 : (int) Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** A path the app puts after its photo host ("http://panel.example" + path), served by Rest. */
    public String saveFile(String prefix, byte[] bytes) {
        String name = prefix + "-" + (nextFileId++) + ".jpg";
        files.put(name, bytes);
        return ":" + REST_PORT + "/files/" + name;
    }

    // endregion

    // region Orders

    /** Driver agreed to the offered order: it becomes current (STATUS_ID 1) and is sent as "order run". */
    @SuppressWarnings("unchecked")
    void agree(Driver d, int orderId) {
        if (d.offer == null || intOf(d.offer.get("ID")) != orderId || d.current != null) {
            return;
        }
        Map<String, Object> order = d.offer;
        d.offer = null;
        Map<String, Object> aggregator = (Map<String, Object>) order.get("AGGREGATOR");
        int expires = aggregator == null ? 0 : intOf(aggregator.get("EXPIRED_RUN"));
        order.put("STATUS_ID", 1);
        order.put("TARIFF_CALCULATION", copy(tariff));
        order.put("CURRENT_TIME", now());
        order.put("EXPIRE_DATE", now() + (expires > 0 ? expires : 30));
        d.current = order;
        emit(d, "order run", order);
    }

    /** "order confirm": the driver takes the assigned order (STATUS_ID 2). True if it is theirs. */
    boolean confirm(Driver d, int orderId) {
        if (d.current == null || intOf(d.current.get("ID")) != orderId) {
            return false;
        }
        if (intOf(d.current.get("STATUS_ID")) < 2) {
            d.current.put("STATUS_ID", 2);
        }
        d.status = 2;
        return true;
    }

    /** An order from the street at the driver's last tracked place, already with the client. */
    @SuppressWarnings("unchecked")
    int streetOrder(Driver d) {
        Map<String, Object> t = d.lastTrack;
        List<Object> point = t == null ? (List<Object>) ((Map<String, Object>) data.get("offer")).get("FROM_POINT")
                : new ArrayList<>(java.util.Arrays.asList(t.get("LAT"), t.get("LON")));
        Map<String, Object> order = map("ID", nextOrderId++, "STATUS_ID", 3, "FROM_TIME", now(),
                "FROM_ADDRESS", point.get(0) + ", " + point.get(1), "FROM_POINT", point,
                "DESTINATIONS", new ArrayList<>(), "TARIFF", ((Map<String, Object>) data.get("offer")).get("TARIFF"),
                "COMMENT", "", "TARIFF_CALCULATION", copy(tariff), "CURRENT_TIME", now());
        d.current = order;
        d.status = 2;
        return intOf(order.get("ID"));
    }

    /** Moves the current order to the history with the given status ("done" or "cancelled"). */
    @SuppressWarnings("unchecked")
    void archive(Driver d, String status, double cost, String costDetail) {
        Map<String, Object> o = d.current;
        d.current = null;
        d.status = 1;
        List<Object> destinations = new ArrayList<>();
        for (Object x : (List<Object>) o.get("DESTINATIONS")) {
            Map<String, Object> dest = (Map<String, Object>) x;
            destinations.add(map("ADDRESS", dest.get("ADDRESS"), "POINT", lonLat(dest.get("POINT"))));
        }
        d.history.add(0, map("ID", o.get("ID"), "FROM_TIME", o.get("FROM_TIME"), "COST", cost,
                "TARIFF", o.get("TARIFF"), "FROM_ADDRESS", o.get("FROM_ADDRESS"),
                "FROM_POINT", lonLat(o.get("FROM_POINT")), "DESTINATIONS", destinations,
                "STATUS", copy(((Map<String, Object>) data.get("statuses")).get(status)), "COST_DETAIL", costDetail));
    }

    /** Orders carry [lat, lon]; the history screens read [lon, lat]. */
    @SuppressWarnings("unchecked")
    private static List<Object> lonLat(Object point) {
        List<Object> p = (List<Object>) point;
        List<Object> r = new ArrayList<>();
        if (p != null && p.size() == 2) {
            r.add(p.get(1));
            r.add(p.get(0));
        }
        return r;
    }

    /** orderPayment: the current order is done at the given price; 10 % commission is charged. */
    void pay(Driver d, double price, String detail) {
        int id = intOf(d.current.get("ID"));
        archive(d, "done", price, detail == null ? "{}" : detail);
        long commission = Math.round(price * 0.1);
        d.transactions.add(0, map("ID", nextTransactionId++, "DATE", now(),
                "DESCRIPTION", "Комиссия за заказ " + id, "VALUE", String.valueOf(-commission)));
        d.balance.put("BALANCE", ((Number) d.balance.get("BALANCE")).doubleValue() - commission);
        d.profile.put("ORDERS_COMPLETE", intOf(d.profile.get("ORDERS_COMPLETE")) + 1);
    }

    // endregion

    // region Control

    public synchronized Driver driver(String phone) {
        return drivers.get(digits(phone));
    }

    private Driver known(String phone) {
        Driver d = drivers.get(digits(phone));
        if (d == null) {
            throw new IllegalArgumentException("no driver with phone " + phone);
        }
        return d;
    }

    /** The SMS code last sent to the phone, or null. */
    public synchronized String smsCode(String phone) {
        Driver d = driver(phone);
        return d == null ? null : d.smsCode;
    }

    /** The driver's current hash, or null when logged out. */
    public synchronized String token(String phone) {
        Driver d = driver(phone);
        return d == null ? null : d.token;
    }

    /** Marks the driver's registration (and documents) verified. */
    @SuppressWarnings("unchecked")
    public synchronized void verify(String phone) {
        Driver d = known(phone);
        d.verified = true;
        d.step = 4;
        d.profile.put("VERIFIED", 1);
        for (Object doc : d.documents) {
            ((Map<String, Object>) doc).put("verified", true);
        }
    }

    public int offerOrder(String phone) {
        return offerOrder(phone, null);
    }

    /**
     * Offers an order to the driver ("order request"). fields override the default offer in
     * backend.json under the app's keys: FROM_ADDRESS, FROM_POINT [lat, lon], DESTINATIONS
     * [{ADDRESS, POINT}], CLIENT {NAME, PHONE, RATING, ...}, COMMENT, TARIFF, AGGREGATOR,
     * TARIFF_CALCULATION. Returns the order id.
     */
    public synchronized int offerOrder(String phone, Map<String, ?> fields) {
        Driver d = known(phone);
        Map<String, Object> order = copy(data.get("offer"));
        if (fields != null) {
            order.putAll(copy(fields));
        }
        int id = nextOrderId++;
        order.put("ID", id);
        order.put("FROM_TIME", now());
        d.offer = order;
        emit(d, "order request", order);
        return id;
    }

    /** The client or dispatcher cancels an offered or assigned order ("order cancel"). */
    public synchronized boolean cancelOrder(int orderId) {
        for (Driver d : drivers.values()) {
            if (d.offer != null && intOf(d.offer.get("ID")) == orderId) {
                d.offer = null;
            } else if (d.current != null && intOf(d.current.get("ID")) == orderId) {
                archive(d, "cancelled", 0, "{}");
            } else {
                continue;
            }
            emit(d, "order cancel", orderId);
            return true;
        }
        return false;
    }

    /** Sets the driver's status and sends "change driver status". */
    public synchronized void setStatus(String phone, int status) {
        Driver d = known(phone);
        d.status = status;
        emit(d, "change driver status", map("STATUS_ID", status));
    }

    // endregion
}
