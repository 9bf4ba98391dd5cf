/*
 * The REST half of the backend stand-in (see Backend): the driver app's /api/0.1/ methods, the
 * pictures it uploaded under /files/, and the control surface under /control/.
 * Every /api/0.1/ method but login needs the driver's hash as the "hash" query parameter (a form
 * field is accepted too); a wrong or missing hash answers 403 {"error":"hash is invalid"}.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.backend.Backend.Driver;

import static standin.backend.Backend.digits;
import static standin.backend.Backend.intOf;
import static standin.backend.Backend.map;
import static standin.backend.Backend.now;

class Rest implements HttpHandler {

    private static final String API = "/api/0.1/";
    private static final String NO_ORDER = "driver has no current order";
    private static final String ACTIVE_ORDER = "Driver has active order";
    private static final int SMS_PER_10_MIN = 3;

    private final Backend b;

    Rest(Backend backend) {
        b = backend;
    }

    /** One request: its status and JSON body are set by the route. */
    private static class Call {
        String method;
        String name;
        Map<String, String> query;
        Map<String, String> form = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        byte[] body;
        int code = 200;

        String param(String key) {
            String v = form.get(key);
            return v != null ? v : query.get(key);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] file = b.files.get(path.substring("/files/".length()));
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                reply(ex, file == null ? 404 : 200, file == null ? new byte[0] : file);
                return;
            }
            Call c = new Call();
            c.method = ex.getRequestMethod();
            c.query = parse(ex.getRequestURI().getRawQuery());
            c.body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                c.form = parse(new String(c.body, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/")) {
                c.parts = multipart(type, c.body);
            }
            Object answer;
            synchronized (b) {
                if (path.startsWith(API)) {
                    c.name = path.substring(API.length());
                    answer = api(c);
                } else if (path.startsWith("/control/")) {
                    c.name = path.substring("/control/".length());
                    answer = control(c);
                } else {
                    c.code = 404;
                    answer = map("error", "not found");
                }
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            reply(ex, c.code, Backend.JSON.writeValueAsBytes(answer));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, Backend.JSON.writeValueAsBytes(map("error", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static Map<String, Object> ok(Object result) {
        return map("result", result);
    }

    private static Map<String, Object> error(Call c, int code, String error) {
        c.code = code;
        return map("error", error);
    }

    // region API

    @SuppressWarnings("unchecked")
    private Object api(Call c) {
        if (c.name.equals("login")) {
            return login(c);
        }
        String hash = c.param("hash");
        Driver d = hash == null ? null : b.drivers.get(b.tokens.get(hash));
        if (d == null) {
            return error(c, 403, "hash is invalid");
        }
        d.queries.computeIfAbsent(c.name, k -> new CopyOnWriteArrayList<>()).add(c.query);
        boolean get = c.method.equals("GET");
        switch (c.name) {
            case "register":
                return register(d, c);
            case "verified":
                return ok(map("isVerified", d.verified, "step", d.step));
            case "profile":
                d.profile.put("STATUS_ID", d.status);
                return ok(d.profile);
            case "settings":
                if (!get) {
                    if (c.form.containsKey("TAXIMETER_RADIUS")) {
                        d.settings.put("TAXIMETER_RADIUS", intOf(c.form.get("TAXIMETER_RADIUS")));
                    }
                    if (c.form.containsKey("ROBOT")) {
                        d.settings.put("ROBOT", truth(c.form.get("ROBOT")));
                    }
                }
                return ok(d.settings);
            case "transactions":
                return page(d.transactions, "DATE", c);
            case "orders":
                return ok(page(d.history, "FROM_TIME", c));
            case "balance":
                return ok(d.balance);
            case "driverStatus":
                if (!get && c.form.containsKey("STATUS_ID")) {
                    d.status = intOf(c.form.get("STATUS_ID"));
                }
                return ok(map("STATUS_ID", d.status));
            case "updatePushtoken":
                return ok("success");
            case "clientRate":
                d.lastRate = c.form.get("RATE");
                return ok("success");
            case "cancelOrder":
                if (d.current == null) {
                    return map("error", NO_ORDER);
                }
                d.lastCancelReason = c.form.get("cancelComment");
                b.archive(d, "cancelled", 0, "{}");
                return ok("success");
            case "orderStatus":
                if (d.current == null) {
                    return map("error", NO_ORDER);
                }
                d.current.put("STATUS_ID", intOf(c.form.get("STATUS_ID")));
                d.status = 2;
                return ok(map("STATUS_ID", d.current.get("STATUS_ID"), "TIME", now()));
            case "orderPayment":
                if (d.current == null) {
                    return map("error", NO_ORDER);
                }
                b.pay(d, Double.parseDouble(c.form.get("finalPrice")), c.form.get("detalization"));
                return ok("success");
            case "services":
                if (!get) {
                    syncServices(d, c.form);
                }
                return ok(d.services);
            case "regions":
                return ok(b.data.get("regions"));
            case "colors":
                return ok(b.data.get("colors"));
            case "carBrands":
                return ok(b.data.get("brands"));
            case "countryDocuments":
                return ok(b.data.get("documents"));
            case "documents":
                return get ? ok(d.documents) : upload(d, c);
            case "currentOrder":
                if (d.current != null) {
                    d.current.put("CURRENT_TIME", now());
                }
                return map("currentOrder", d.current);
            case "cancelReasons":
                return ok(map("cancelReasons", b.data.get("cancelReasons")));
            case "logout":
                if (d.current != null && intOf(d.current.get("STATUS_ID")) < 5) {
                    return map("error", ACTIVE_ORDER);
                }
                b.logout(d);
                return ok("success");
            case "testOrder":
                if (d.current != null) {
                    return map("error", ACTIVE_ORDER);
                }
                return map("orderId", b.streetOrder(d));
            case "profilePhoto": {
                byte[] image = c.parts.get("image");
                if (image == null) {
                    return error(c, 400, "image is required");
                }
                String url = b.saveFile("photo", image);
                d.profile.put("PHOTO", url);
                return ok(map("thumb", url, "filename", url));
            }
            default:
                if (c.name.startsWith("carBrands/")) {
                    Object models = ((Map<String, Object>) b.data.get("models")).get(c.name.substring(10));
                    return ok(models != null ? models : new ArrayList<>());
                }
                if (c.name.startsWith("orders/")) {
                    for (Object o : d.history) {
                        if (String.valueOf(((Map<String, Object>) o).get("ID")).equals(c.name.substring(7))) {
                            return ok(o);
                        }
                    }
                    return error(c, 404, "order not found");
                }
                return error(c, 404, "unknown method " + c.name);
        }
    }

    /** Without SMS: send a code ("sms tried to send", or "sms already sent" past 3 in 10 min). With SMS: log in. */
    private Object login(Call c) {
        b.lastLogin = c.form;
        String phone = digits(c.form.get("PHONE"));
        if (phone.isEmpty()) {
            return error(c, 400, "phone is required");
        }
        Driver d = b.drivers.get(phone);
        if (!c.form.containsKey("SMS")) {
            if (d == null) {
                d = b.newDriver(phone, null);
            }
            long now = now();
            d.smsTimes.removeIf(t -> now - t > 600);
            if (d.smsTimes.size() >= SMS_PER_10_MIN) {
                return ok("sms already sent");
            }
            d.smsTimes.add(now);
            d.smsCode = String.valueOf(1000 + b.random.nextInt(9000));
            System.out.println("[backend] SMS code for +" + phone + ": " + d.smsCode);
            return ok("sms tried to send");
        }
        if (d == null || d.smsCode == null || !d.smsCode.equals(c.form.get("SMS"))) {
            return error(c, 400, "invalid sms code");
        }
        return ok(map("hash", b.login(d), "driverId", d.profile.get("ID"), "step", d.step,
                "isNewDriver", d.step == 1 && d.profile.get("FIRST_NAME") == null, "isVerified", d.verified));
    }

    /** Registration step 1 (LAST_NAME, FIRST_NAME, EMAIL, REGION_ID) or step 2 (NUMBER, BRAND_ID, MODEL_ID, CAR_COLOR_ID). */
    @SuppressWarnings("unchecked")
    private Object register(Driver d, Call c) {
        Map<String, String> f = c.form;
        Map<String, Object> p = d.profile;
        if (f.containsKey("NUMBER")) {
            int brand = intOf(f.get("BRAND_ID"));
            int model = intOf(f.get("MODEL_ID"));
            int color = intOf(f.get("CAR_COLOR_ID"));
            List<Object> models = (List<Object>) ((Map<String, Object>) b.data.get("models")).get(String.valueOf(brand));
            int carId = intOf(p.get("ID"));
            p.put("CAR_ID", carId);
            p.put("CAR", map("ID", carId, "NUMBER", f.get("NUMBER"), "STATUS", 1, "COMPANY_ID", 1,
                    "CAR_COLOR_ID", color, "BRAND_ID", brand, "MODEL_ID", model,
                    "BRAND", find(b.data.get("brands"), brand, "BRAND"), "MODEL", find(models, model, "MODEL"),
                    "CAR_COLOR", find(b.data.get("colors"), color, "NAME")));
            d.step = Math.max(d.step, 3);
        } else {
            p.put("LAST_NAME", f.get("LAST_NAME"));
            p.put("FIRST_NAME", f.get("FIRST_NAME"));
            p.put("EMAIL", f.get("EMAIL"));
            int region = intOf(f.get("REGION_ID"));
            p.put("REGION_ID", region);
            for (Object country : (List<Object>) b.data.get("regions")) {
                for (Object regions : ((Map<String, Object>) country).values()) {
                    String name = find(regions, region, "NAME");
                    if (name != null) {
                        p.put("REGION", map("ID", region, "NAME", name));
                    }
                }
            }
            d.step = Math.max(d.step, 2);
        }
        return ok("success");
    }

    /** documentType (a countryDocuments ID) and doc (the picture). Step 4 once every shown document is in. */
    @SuppressWarnings("unchecked")
    private Object upload(Driver d, Call c) {
        byte[] type = c.parts.get("documentType");
        byte[] doc = c.parts.get("doc");
        String name = type == null ? null
                : find(b.data.get("documents"), intOf(new String(type, StandardCharsets.UTF_8)), "NAME");
        if (name == null || doc == null) {
            return error(c, 400, "documentType and doc are required");
        }
        String url = b.saveFile("doc", doc);
        d.documents.removeIf(o -> name.equals(((Map<String, Object>) o).get("documentType")));
        d.documents.add(map("url", url, "documentType", name, "verified", false));
        boolean all = true;
        for (Object o : (List<Object>) b.data.get("documents")) {
            Map<String, Object> m = (Map<String, Object>) o;
            all &= Boolean.TRUE.equals(m.get("HIDE")) || d.documents.stream()
                    .anyMatch(u -> m.get("NAME").equals(((Map<String, Object>) u).get("documentType")));
        }
        if (all && d.step < 4) {
            d.step = 4;
        }
        return ok(map("thumb", url));
    }

    /** services[n][KEY]=value: a number for a list service, true/false for a flag. */
    @SuppressWarnings("unchecked")
    private static void syncServices(Driver d, Map<String, String> form) {
        Pattern key = Pattern.compile("services\\[\\d+]\\[(.+)]");
        for (Map.Entry<String, String> e : form.entrySet()) {
            Matcher m = key.matcher(e.getKey());
            if (!m.matches()) {
                continue;
            }
            for (Object o : d.services) {
                Map<String, Object> service = (Map<String, Object>) o;
                Object old = service.get(m.group(1));
                if (old instanceof Map) {
                    ((Map<String, Object>) old).put("value", intOf(e.getValue()));
                } else if (old != null) {
                    service.put(m.group(1), truth(e.getValue()));
                }
            }
        }
    }

    /** Newest first, within from/to ("yyyy-MM-dd HH:mm:ss"), then offset and limit. */
    @SuppressWarnings("unchecked")
    private static List<Object> page(List<Object> list, String timeKey, Call c) {
        long from = time(c.query.get("from"), Long.MIN_VALUE);
        long to = time(c.query.get("to"), Long.MAX_VALUE);
        List<Object> in = new ArrayList<>();
        for (Object o : list) {
            long t = ((Number) ((Map<String, Object>) o).get(timeKey)).longValue();
            if (t >= from && t <= to) {
                in.add(o);
            }
        }
        in.sort((x, y) -> Long.compare(((Number) ((Map<String, Object>) y).get(timeKey)).longValue(),
                ((Number) ((Map<String, Object>) x).get(timeKey)).longValue()));
        int offset = Math.min(in.size(), Math.max(0, intOf(c.query.get("offset"))));
        int limit = c.query.containsKey("limit") ? intOf(c.query.get("limit")) : in.size();
        return new ArrayList<>(in.subList(offset, Math.min(in.size(), offset + Math.max(0, limit))));
    }

    /** Seconds. */
    private static long time(String value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime() / 1000;
        } catch (ParseException e) {
            return fallback;
        }
    }

    @SuppressWarnings("unchecked")
    private static String find(Object list, int id, String key) {
        if (list instanceof List) {
            for (Object o : (List<Object>) list) {
                Map<String, Object> m = (Map<String, Object>) o;
                if (intOf(m.get("ID")) == id) {
                    return (String) m.get(key);
                }
            }
        }
        return null;
    }

    private static boolean truth(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    // endregion

    // region Control

    /**
     * sms, token, driver, verify, offer (optional JSON body: the fields), status (&status=n) take
     * ?phone= (default: the start driver); cancel takes ?order=; reset takes nothing.
     */
    @SuppressWarnings("unchecked")
    private Object control(Call c) throws IOException {
        String phone = c.query.containsKey("phone") ? c.query.get("phone") : Backend.DRIVER_PHONE;
        if (!c.name.equals("reset") && !c.name.equals("cancel") && b.driver(phone) == null) {
            return error(c, 404, "no driver with phone " + phone);
        }
        switch (c.name) {
            case "sms":
                return ok(b.smsCode(phone));
            case "token":
                return ok(b.token(phone));
            case "driver":
                return ok(b.driver(phone));
            case "verify":
                b.verify(phone);
                return ok("success");
            case "offer":
                Map<String, Object> fields = c.body.length == 0 ? null : Backend.JSON.readValue(c.body, Map.class);
                return ok(map("orderId", b.offerOrder(phone, fields)));
            case "cancel":
                return ok(b.cancelOrder(intOf(c.query.get("order"))));
            case "status":
                b.setStatus(phone, intOf(c.query.get("status")));
                return ok("success");
            case "reset":
                b.reset();
                return ok("success");
            default:
                return error(c, 404, "unknown control " + c.name);
        }
    }

    // endregion

    // region Parsing

    private static Map<String, String> parse(String encoded) {
        Map<String, String> m = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return m;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Part name to bytes. Lenient about the spacing of Content-Disposition, as the app writes it by hand. */
    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!bm.find()) {
            return parts;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : text.split(Pattern.quote("--" + bm.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            Matcher nm = name.matcher(part.substring(0, head));
            if (nm.find()) {
                String value = part.substring(head + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                parts.put(nm.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // endregion
}
