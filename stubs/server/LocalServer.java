// Stand-in for the app's backend (services.php): a local content server on the JDK's HTTP server.
// It answers every URL template of res/values/urls.xml (dispatch on "action") from data.json beside it,
// keeps users, statuses, preferences, devices and bookings (persisted to a state file when one is given),
// and serves generated placeholder images (/img/RRGGBB.png?w=&h=, with t= a word drawn on a control's),
// HTML pages, an RSS feed, a WAV stream and trail map tiles.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class LocalServer {
  private final HttpServer http;
  private final Map<String, Object> data;
  private final Map<String, Object> st;
  private final Path stateFile;
  private final Map<String, byte[]> userImages = new HashMap<>();
  private final LocalDate today = LocalDate.now();

  /** The port that the app's offline settings (assets/offline/settings.json, WebservicesUrl) name. */
  public static final int DEFAULT_PORT = 18080;

  public static void main(String[] a) throws IOException {
    LocalServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : DEFAULT_PORT, a.length > 1 ? a[1] : null, a.length > 2 ? a[2] : null);
    System.out.println("PORT " + s.port());
    System.out.flush();
  }

  public static LocalServer start(int port) throws IOException { return start(port, null, null); }

  /** dataFile null: system property server.data, stubs/server/data.json, data.json, or data.json on the class path. */
  public static LocalServer start(int port, String dataFile, String stateFile) throws IOException {
    return new LocalServer(port, dataFile, stateFile);
  }

  @SuppressWarnings("unchecked")
  private LocalServer(int port, String dataFile, String stateFile) throws IOException {
    data = (Map<String, Object>) Json.parse(readData(dataFile));
    this.stateFile = stateFile == null ? null : Paths.get(stateFile);
    Map<String, Object> s = null;
    if (this.stateFile != null && Files.exists(this.stateFile)) s = (Map<String, Object>) Json.parse(Files.readString(this.stateFile));
    if (s == null) { s = new LinkedHashMap<>(); s.put("users", Json.parse(Json.write(data.get("users"), null))); }
    for (String k : new String[]{"status", "prefs", "devices", "tracks"}) s.putIfAbsent(k, new LinkedHashMap<>());
    for (String k : new String[]{"bookings", "notified", "outbox"}) s.putIfAbsent(k, new ArrayList<>());
    st = s;
    http = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "local-server"); t.setDaemon(true); return t; }));
    http.start();
  }

  public int port() { return http.getAddress().getPort(); }
  public void stop() { http.stop(0); }

  private static String readData(String f) throws IOException {
    List<String> c = new ArrayList<>(Arrays.asList(f, System.getProperty("server.data"), "stubs/server/data.json", "data.json"));
    for (String p : c) if (p != null && Files.exists(Paths.get(p))) return Files.readString(Paths.get(p));
    try (InputStream in = LocalServer.class.getResourceAsStream("data.json")) {
      if (in == null) throw new FileNotFoundException("data.json");
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  // ---------------------------------------------------------------- HTTP
  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getRawPath();
      Map<String, String> q = new LinkedHashMap<>();
      form(ex.getRequestURI().getRawQuery(), q);
      byte[] body = ex.getRequestBody().readAllBytes();
      String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
      Map<String, byte[]> parts = new HashMap<>();
      if (ct.startsWith("multipart/")) multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replaceAll(";.*", "").replace("\"", ""), q, parts);
      else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), q);
      String host = ex.getRequestHeaders().getFirst("Host");
      String base = "http://" + (host != null ? host : "localhost:" + port());
      if (path.endsWith("/services.php")) {
        Object r;
        synchronized (this) { r = action(q.getOrDefault("action", ""), q, parts); }
        send(ex, 200, "application/json; charset=utf-8", Json.write(r, base).getBytes(StandardCharsets.UTF_8));
      } else if (path.startsWith("/img/")) {
        String n = path.substring(5).replace(".png", "");
        int w = num(q.get("w"), 64), h = num(q.get("h"), 64);
        send(ex, 200, "image/png", q.containsKey("t") ? png(rgb(n), w, h, q.get("t")) : png(rgb(n), w, h));
      } else if (path.startsWith("/uimg/")) {
        byte[] b = userImages.get(path.substring(6).replace(".png", ""));
        if (b == null) b = png(0x888888, 64, 64);
        send(ex, 200, "image/png", b);
      } else if (path.startsWith("/maps/")) { // tiles: <name>_x<zoom>_<row>_<col>.jpg, one colour per tile
        String[] p = path.replaceAll("\\.\\w+$", "").split("_");
        int h = Math.abs(Arrays.toString(p).hashCode());
        send(ex, 200, "image/png", png(0x406040 + (h % 64) * 0x10101, 256, 256));
      } else if (path.startsWith("/html/")) {
        Map<String, Object> pages = map(data.get("pages"));
        Object t = pages.get(path.substring(6));
        if (t == null) { send(ex, 404, "text/html", "<html><body>Not found</body></html>".getBytes()); return; }
        String html = "<html><head><title>" + path.substring(6) + "</title></head><body>" + t + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
      } else if (path.startsWith("/rss/")) {
        send(ex, 200, "application/rss+xml; charset=utf-8", rss(path.substring(5), base).getBytes(StandardCharsets.UTF_8));
      } else if (path.startsWith("/audio/")) {
        send(ex, 200, "audio/wav", wav(num(q.get("s"), 3)));
      } else send(ex, 404, "text/plain", "not found".getBytes());
    } catch (Exception e) {
      e.printStackTrace();
      send(ex, 500, "application/json", ("{\"errorCode\":500,\"description\":\"" + e.toString().replace("\"", "'") + "\"}").getBytes());
    }
  }

  private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, b.length);
    try (OutputStream o = ex.getResponseBody()) { o.write(b); }
  }

  private static void form(String s, Map<String, String> q) {
    if (s == null) return;
    for (String kv : s.split("&")) {
      if (kv.isEmpty()) continue;
      int i = kv.indexOf('=');
      q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
    }
  }

  private static String dec(String s) {
    try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
  }

  private static void multipart(byte[] b, String boundary, Map<String, String> q, Map<String, byte[]> parts) {
    byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    int i = indexOf(b, d, 0);
    while (i >= 0) {
      int start = i + d.length + 2, next = indexOf(b, d, start);
      if (next < 0) break;
      int he = indexOf(b, "\r\n\r\n".getBytes(), start);
      String head = new String(b, start, he - start, StandardCharsets.ISO_8859_1);
      byte[] v = Arrays.copyOfRange(b, he + 4, next - 2);
      String name = head.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
      if (head.contains("filename=")) parts.put(name, v);
      else q.putIfAbsent(name, new String(v, StandardCharsets.UTF_8));
      i = next;
    }
  }

  private static int indexOf(byte[] b, byte[] p, int from) {
    outer:
    for (int i = Math.max(0, from); i <= b.length - p.length; i++) {
      for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
      return i;
    }
    return -1;
  }

  // ---------------------------------------------------------------- actions
  private Object action(String a, Map<String, String> q, Map<String, byte[]> parts) {
    String uid = q.getOrDefault("userID", q.getOrDefault("user_id", ""));
    switch (a) {
      case "GetDestination": return ok(map(data.get("destination")));
      case "SettingsOnline": return ok(map(data.get("settings")));
      case "GlobalI18n": { Map<String, Object> r = ok(null); r.put("i18n_params", data.get("i18n")); return r; }
      case "GetI18nReduced": return ok1("result", i18nReduced(q.get("languageID")));
      case "DeviceRegister": return deviceRegister(q);
      case "DeviceToken": return device(q, "deviceToken", q.get("deviceToken"));
      case "DeviceStatus": return device(q, "status", q.get("status"));
      case "Login": return login(q);
      case "LoginFacebook": return loginExternal(q);
      case "Register": return register(q);
      case "UserGet": { Map<String, Object> u = user(uid); return u == null ? err(1001, "Unknown user") : profile(u); }
      case "UserSet": return userSet(uid, q);
      case "UserSetImage": return userSetImage(uid, q, parts);
      case "ChangePassword": return changePassword(uid, q);
      case "ForgotPassword": return forgotPassword(q);
      case "PreferencesGet": return ok1("result", preferences(uid));
      case "PreferencesSet": return preferencesSet(uid, q);
      case "CategoryGet": case "CategoryGetTrack": return categoryGet(a, q);
      case "OpportunityList": return opportunityList(q, items("opportunities", q, uid, false));
      case "ServiceProvidersList": return spList(q, items("providers", q, uid, false));
      case "ServiceProvidersSearchInntopia": return spList(q, lodging(q, uid));
      case "Search": return search(q, uid);
      case "OpportunityGet": { Map<String, Object> o = find("opportunities", q.get("opportunityID")); return o == null ? err(404, "Not found") : ok(opp(o, uid, false, q)); }
      case "ServiceProvidersGet": { Map<String, Object> s = find("providers", q.get("serviceProviderID")); return s == null ? err(404, "Not found") : ok(sp(s, uid, false, true, q)); }
      case "OpportunitySetStatusAddTo": return setStatus(uid, "o", "opportunities", q.get("opportunityID"), q.get("statusAddTo"));
      case "ServiceProvidersSetStatusAddTo": return setStatus(uid, "s", "providers", q.get("serviceProviderID"), q.get("statusAddTo"));
      case "ConsumeDeal": return deal(uid, q.get("opportunityID"), 2, 0);
      case "Validated": return deal(uid, q.get("opportunityID"), 0, 1);
      case "OpportunityAvailableDates": return availableDates(q);
      case "OpportunityReservationInntopia": return book(uid, q);
      case "ListHistory": return listHistory(uid, q);
      case "Favourites": return typed(favourites(uid, q), q);
      case "MyCoupons": return typed(coupons(uid, q), q);
      case "Notifications": return typed(notifications(uid, q), q);
      case "Parkings": return typed(parkings(q), q);
      case "Weather": return ok(byCategory("weather", q));
      case "SnowConditions": return ok(map(data.get("snow")));
      case "WebCams": return ok1("webcams", byCategory("webcams", q));
      case "TrailMapGet": return ok1("result", byCategory("trailmap", q));
      case "TrailMap": return trailPoints(q);
      case "BeaconsGet": return beacons(uid, q);
      case "BeaconsNotified": return beaconNotified(uid, q, "notified");
      default: return err(400, "Unknown action: " + a);
    }
  }

  private static Map<String, Object> ok(Map<String, Object> m) {
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("errorCode", 0);
    r.put("description", "");
    if (m != null) r.putAll(m);
    return r;
  }

  private static Map<String, Object> ok1(String k, Object v) { Map<String, Object> r = ok(null); r.put(k, v); return r; }

  private static Map<String, Object> err(int c, String d) {
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("errorCode", c);
    r.put("description", d);
    return r;
  }

  // ---------------------------------------------------------------- devices
  private Object deviceRegister(Map<String, String> q) {
    Map<String, Object> devs = map(st.get("devices"));
    String id = q.getOrDefault("installation_id", "");
    if (id.isEmpty() || !devs.containsKey(id)) id = "inst-" + (devs.size() + 1) + "-" + Long.toHexString(System.nanoTime() & 0xffffff);
    Map<String, Object> d = new LinkedHashMap<>();
    for (String k : new String[]{"appName", "appVersion", "deviceModel", "deviceName", "deviceVersion", "deviceCountry", "deviceLanguage", "deviceToken", "deviceType"})
      if (q.containsKey(k)) d.put(k, q.get(k));
    d.put("status", "registered");
    devs.put(id, d);
    save();
    return ok1("result", Map.of("installation_id", id));
  }

  private Object device(Map<String, String> q, String key, String value) {
    Map<String, Object> d = map(map(st.get("devices")).get(q.getOrDefault("installation_id", "")));
    if (d.isEmpty() && !map(st.get("devices")).containsKey(q.getOrDefault("installation_id", ""))) return err(404, "Unknown installation");
    d.put(key, value);
    if (q.containsKey("userID")) d.put("userID", q.get("userID"));
    d.put("updated", System.currentTimeMillis());
    save();
    return ok(null);
  }

  // ---------------------------------------------------------------- users
  private List<Object> users() { return list(st.get("users")); }

  private Map<String, Object> user(String id) {
    for (Object o : users()) if (String.valueOf(map(o).get("id")).equals(id)) return map(o);
    return null;
  }

  private Map<String, Object> userByName(String name) {
    for (Object o : users()) if (name != null && !name.isEmpty() && name.equalsIgnoreCase(str(map(o).get("username")))) return map(o);
    return null;
  }

  private Map<String, Object> profile(Map<String, Object> u) {
    Map<String, Object> r = ok(null);
    for (Map.Entry<String, Object> e : u.entrySet()) if (!e.getKey().matches("password|fbid|externalType|country")) r.put(e.getKey(), e.getValue());
    r.put("destination_name", map(data.get("destination")).get("destination_name"));
    String id = str(u.get("id"));
    int fav = 0, deals = 0;
    for (Object s : map(map(st.get("status")).get(id)).values()) {
      if (num(map(s).get("addto"), 0) == 1) fav++;
      if (map(s).containsKey("deal")) deals++;
    }
    r.put("opportunities", fav);
    r.put("tags", deals);
    return r;
  }

  private Object login(Map<String, String> q) {
    Map<String, Object> u = userByName(q.get("username"));
    if (u == null || !str(u.get("password")).equalsIgnoreCase(q.getOrDefault("password", "")))
      return err(1001, "Wrong username or password");
    return profile(u);
  }

  private Map<String, Object> newUser(String username) {
    int max = 0;
    for (Object o : users()) max = Math.max(max, num(map(o).get("id"), 0));
    Map<String, Object> u = new LinkedHashMap<>();
    u.put("id", String.valueOf(max + 1));
    u.put("username", username);
    u.put("realname", "");
    u.put("birthday", "");
    u.put("image", "{base}/img/999999.png");
    u.put("thumb", "{base}/img/999999.png?w=32&h=32");
    u.put("language_id", map(map(map(data.get("destination")).get("language")).get("default")).getOrDefault("id", "1"));
    u.put("gender", "1");
    u.put("latitude", 0.0);
    u.put("longitude", 0.0);
    for (String k : new String[]{"status", "points", "goal", "opportunities", "tags", "notifications", "shares"}) u.put(k, 0);
    users().add(u);
    return u;
  }

  private Object register(Map<String, String> q) {
    String name = q.getOrDefault("username", "");
    if (!name.contains("@") || !name.contains(".")) return err(1032, "Wrong username");
    if (userByName(name) != null) return err(1003, "User already exists");
    Map<String, Object> u = newUser(name);
    u.put("password", q.getOrDefault("password", ""));
    u.put("realname", (q.getOrDefault("firstName", "") + " " + q.getOrDefault("lastName", "")).trim());
    u.put("gender", q.getOrDefault("gender", "1"));
    u.put("country", q.getOrDefault("country", ""));
    u.put("birthday", birthday(q.get("birthday")));
    if (!q.getOrDefault("fbid", "").isEmpty()) u.put("fbid", q.get("fbid"));
    save();
    return profile(u);
  }

  private Object loginExternal(Map<String, String> q) {
    String fbid = q.getOrDefault("fbid", ""), type = q.getOrDefault("externalType", "facebook");
    if (fbid.isEmpty()) return err(1032, "Missing external id");
    Map<String, Object> u = null;
    for (Object o : users()) if (fbid.equals(map(o).get("fbid")) && type.equals(map(o).getOrDefault("externalType", type))) u = map(o);
    if (u == null) u = userByName(q.get("username"));
    if (u == null) {
      u = newUser(q.getOrDefault("username", "").isEmpty() ? fbid + "@" + type : q.get("username"));
      if (!q.getOrDefault("realname", "").isEmpty()) u.put("realname", q.get("realname"));
      if (!q.getOrDefault("gender", "").isEmpty()) u.put("gender", q.get("gender"));
      u.put("birthday", birthday(q.get("birthday")));
    }
    u.put("fbid", fbid);
    u.put("externalType", type);
    save();
    return profile(u);
  }

  /** Stores birthdays as yyyy-MM-dd; accepts dd-mm-yyyy, yyyy-mm-dd, yy/mm/dd, mm/dd/yyyy. */
  static String birthday(String b) {
    if (b == null || b.isEmpty()) return "";
    String[] p = b.split("[-/]");
    if (p.length != 3) return b;
    if (p[0].length() == 4) return p[0] + "-" + p[1] + "-" + p[2];
    if (p[2].length() == 4) return b.contains("/") ? p[2] + "-" + p[0] + "-" + p[1] : p[2] + "-" + p[1] + "-" + p[0];
    int y = Integer.parseInt(p[0]);
    return (y > LocalDate.now().getYear() % 100 ? 1900 + y : 2000 + y) + "-" + p[1] + "-" + p[2];
  }

  private Object userSet(String uid, Map<String, String> q) {
    Map<String, Object> u = user(uid);
    if (u == null) return err(1001, "Unknown user");
    if (q.containsKey("realName")) u.put("realname", q.get("realName"));
    if (!q.getOrDefault("gender", "").isEmpty()) u.put("gender", q.get("gender"));
    if (!q.getOrDefault("languageID", "").isEmpty()) u.put("language_id", q.get("languageID"));
    if (!q.getOrDefault("birthday", "").isEmpty()) u.put("birthday", birthday(q.get("birthday")));
    save();
    return profile(u);
  }

  private Object userSetImage(String uid, Map<String, String> q, Map<String, byte[]> parts) {
    Map<String, Object> u = user(q.getOrDefault("user_id", uid));
    byte[] img = parts.get("image");
    if (u == null) return err(1001, "Unknown user");
    if (img == null || img.length == 0) return err(1010, "No image");
    String id = str(u.get("id"));
    userImages.put(id, img);
    String url = "{base}/uimg/" + id + ".png?v=" + img.length;
    u.put("image", url);
    u.put("thumb", url);
    save();
    return ok1("image", url);
  }

  private Object changePassword(String uid, Map<String, String> q) {
    Map<String, Object> u = user(uid);
    if (u == null) return err(1001, "Unknown user");
    if (!str(u.get("password")).equalsIgnoreCase(q.getOrDefault("oldPassword", ""))) return err(1032, "Wrong password");
    if (q.getOrDefault("password", "").isEmpty()) return err(1033, "Empty password");
    u.put("password", q.get("password"));
    save();
    return ok(null);
  }

  private Object forgotPassword(Map<String, String> q) {
    Map<String, Object> u = userByName(q.get("email"));
    if (u == null) return err(1002, "Unknown e-mail");
    String pw = Long.toString(Math.abs(new Random().nextLong()) % 100000000L, 36);
    u.put("password", md5(pw));
    Map<String, Object> mail = new LinkedHashMap<>();
    mail.put("to", u.get("username"));
    mail.put("subject", "New password");
    mail.put("body", "Your new password: " + pw);
    list(st.get("outbox")).add(mail);
    save();
    return ok(null);
  }

  static String md5(String s) {
    try {
      StringBuilder b = new StringBuilder();
      for (byte x : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
      return b.toString();
    } catch (Exception e) { throw new RuntimeException(e); }
  }

  private List<Object> preferences(String uid) {
    Map<String, Object> mine = map(map(st.get("prefs")).get(uid));
    List<Object> out = new ArrayList<>();
    for (Object g : list(data.get("preferences"))) {
      Map<String, Object> group = new LinkedHashMap<>(map(g));
      List<Object> vals = new ArrayList<>();
      for (Object v : list(group.get("values"))) {
        Map<String, Object> item = new LinkedHashMap<>(map(v));
        if (mine.containsKey(str(item.get("key")))) item.put("value", mine.get(str(item.get("key"))));
        vals.add(item);
      }
      group.put("values", vals);
      out.add(group);
    }
    return out;
  }

  private Object preferencesSet(String uid, Map<String, String> q) {
    if (user(uid) == null) return err(1001, "Unknown user");
    Map<String, Object> prefs = map(st.get("prefs"));
    Map<String, Object> mine = new LinkedHashMap<>(map(prefs.get(uid)));
    int n = 0;
    for (Map.Entry<String, String> e : q.entrySet())
      if (e.getKey().startsWith("preference[") && e.getKey().endsWith("]")) {
        mine.put(e.getKey().substring(11, e.getKey().length() - 1), Boolean.parseBoolean(e.getValue()) || "1".equals(e.getValue()));
        n++;
      }
    prefs.put(uid, mine);
    save();
    return ok1("saved", n);
  }

  // ---------------------------------------------------------------- categories
  private Map<String, Object> category(String id) {
    for (Object o : list(data.get("categories"))) if (str(map(o).get("category_id")).equals(id)) return map(o);
    return null;
  }

  private List<Map<String, Object>> children(String id) {
    List<Map<String, Object>> r = new ArrayList<>();
    for (Object o : list(data.get("categories"))) if (str(map(o).get("parent_id")).equals(id) && !str(map(o).get("category_id")).equals(id)) r.add(map(o));
    return r;
  }

  private Set<String> subtree(String id) {
    Set<String> r = new HashSet<>();
    Deque<String> todo = new ArrayDeque<>(List.of(id));
    while (!todo.isEmpty()) {
      String c = todo.pop();
      if (r.add(c)) for (Map<String, Object> k : children(c)) todo.push(str(k.get("category_id")));
    }
    return r;
  }

  private Map<String, Object> categoryOut(Map<String, Object> c, int depth, Map<String, String> q) {
    Map<String, Object> r = new LinkedHashMap<>(map(data.get("categoryDefaults")));
    r.putAll(c);
    String id = str(c.get("category_id"));
    List<Map<String, Object>> kids = children(id);
    r.put("numSons", kids.size());
    Set<String> sub = subtree(id);
    int n = 0;
    for (Object o : list(data.get("opportunities"))) if (sub.contains(str(map(o).get("category"))) && inRange(map(o), q)) n++;
    r.put("numOpportunities", n);
    if (depth > 0 && !kids.isEmpty()) {
      List<Object> sons = new ArrayList<>();
      for (Map<String, Object> k : kids) sons.add(categoryOut(k, depth - 1, q));
      r.put("sons", sons);
    }
    return r;
  }

  private Object categoryGet(String a, Map<String, String> q) {
    String id = q.getOrDefault("categoryID", "");
    Map<String, Object> c = category(id.isEmpty() ? "0" : id);
    if (c == null) return err(404, "Unknown category");
    if (a.endsWith("Track") || q.containsKey("track")) {
      Map<String, Object> t = map(st.get("tracks"));
      t.put(str(c.get("category_id")), num(t.get(str(c.get("category_id"))), 0) + 1);
      save();
    }
    return ok1("list", List.of(categoryOut(c, "TRUE".equalsIgnoreCase(q.get("fullSync")) ? 99 : 1, q)));
  }

  private Map<String, Object> byCategory(String key, Map<String, String> q) {
    Map<String, Object> m = map(data.get(key));
    Object v = m.get(q.getOrDefault("categoryID", ""));
    return map(v != null ? v : m.get("default"));
  }

  // ---------------------------------------------------------------- items
  private Map<String, Object> find(String kind, String id) {
    for (Object o : list(data.get(kind))) if (str(map(o).get("id")).equals(id)) return map(o);
    return null;
  }

  private Map<String, Object> status(String uid, String key) {
    Map<String, Object> all = map(st.get("status"));
    if (!all.containsKey(uid)) all.put(uid, new LinkedHashMap<>());
    Map<String, Object> mine = map(all.get(uid));
    if (!mine.containsKey(key)) mine.put(key, new LinkedHashMap<>());
    return map(mine.get(key));
  }

  private Map<String, Object> peek(String uid, String key) { return map(map(map(st.get("status")).get(uid)).get(key)); }

  private LocalDate date(Map<String, Object> o, String k) { return today.plusDays(num(o.get(k), 0)); }

  private boolean inRange(Map<String, Object> o, Map<String, String> q) {
    String s = q.getOrDefault("start_date", ""), e = q.getOrDefault("end_date", "");
    if (s.length() >= 10 && date(o, "endDays").isBefore(LocalDate.parse(s.substring(0, 10)))) return false;
    return !(e.length() >= 10 && date(o, "startDays").isAfter(LocalDate.parse(e.substring(0, 10))));
  }

  private String sized(Object img, Map<String, String> q) {
    String s = str(img);
    if (q != null && s.startsWith("{base}/img/") && !s.contains("?") && num(q.get("x"), 0) > 0 && num(q.get("y"), 0) > 0)
      s += "?w=" + q.get("x") + "&h=" + q.get("y");
    return s;
  }

  private Map<String, Object> opp(Map<String, Object> o, String uid, boolean typed, Map<String, String> q) {
    Map<String, Object> r = new LinkedHashMap<>(map(data.get("opportunityDefaults")));
    r.putAll(o);
    r.remove("startDays");
    r.remove("endDays");
    r.put("type", typed ? "opportunity" : o.getOrDefault("kind", "info"));
    r.put("image", sized(o.get("image"), q));
    r.put("startDate", date(o, "startDays") + " 00:00:00");
    r.put("endDate", date(o, "endDays") + " 23:59:00");
    Map<String, Object> s = peek(uid, "o" + o.get("id"));
    r.put("status_addto", num(s.get("addto"), 0));
    r.put("status_booked", num(s.get("booked"), 0));
    r.put("status_deal", num(s.get("deal"), "deal".equals(o.get("kind")) ? 2 : 0));
    if (s.containsKey("code")) r.put("confirmation_code", s.get("code"));
    int likes = 0;
    for (Object us : map(st.get("status")).values()) if (num(map(map(us).get("o" + o.get("id"))).get("addto"), 0) == 1) likes++;
    r.put("num_like", likes);
    Map<String, Object> p = find("providers", str(o.get("provider")));
    if (p != null) {
      Map<String, Object> owner = new LinkedHashMap<>();
      owner.put("id", p.get("id"));
      owner.put("user_name", p.get("username"));
      owner.put("real_name", p.get("name"));
      for (String k : new String[]{"address", "phone", "email", "image", "qrcode", "latitude", "longitude"}) owner.put(k, p.get(k));
      r.put("owner", owner);
      Map<String, Object> prov = new LinkedHashMap<>(owner);
      prov.remove("user_name");
      r.put("providers", List.of(prov));
    }
    double price = dbl(o.get("price")), was = dbl(o.get("initial_price"));
    List<Object> pr = new ArrayList<>();
    if (was > price) pr.add(Map.of("text", money(was, r.get("currency")) + " ", "type", "strikethrough"));
    if (price > 0) pr.add(Map.of("text", money(price, r.get("currency"))));
    r.put("attributedFields", attrs(o.get("name"), pr, p == null ? "" : p.get("name"), num(o.get("discount"), 0) > 0 ? "-" + o.get("discount") + "%" : "", List.of()));
    return r;
  }

  /** The styled lines (title, price, subtitle, extra, location, promotions) that lists and details show. */
  private static Map<String, Object> attrs(Object title, List<Object> price, Object subtitle, String extra, List<Object> promotions) {
    Map<String, Object> a = new LinkedHashMap<>();
    a.put("title", List.of(Map.of("text", str(title))));
    a.put("price", price);
    a.put("subtitle", str(subtitle).isEmpty() ? List.of() : List.of(Map.of("text", str(subtitle))));
    a.put("extra", extra.isEmpty() ? List.of() : List.of(Map.of("text", extra)));
    a.put("location", List.of(Map.of("text", "", "type", "location")));
    a.put("promotions", promotions);
    return a;
  }

  private static String money(double v, Object currency) { return String.format(Locale.ROOT, v % 1 == 0 ? "%.0f %s" : "%.2f %s", v, str(currency)); }

  private Map<String, Object> sp(Map<String, Object> s, String uid, boolean typed, boolean withOpps, Map<String, String> q) {
    Map<String, Object> r = new LinkedHashMap<>(map(data.get("providerDefaults")));
    r.putAll(s);
    r.put("type", "service_provider");
    r.put("service_name", s.get("name"));
    r.put("image", sized(s.get("image"), q));
    r.put("status_addto", num(peek(uid, "s" + s.get("id")).get("addto"), 0));
    List<Object> opps = new ArrayList<>();
    for (Object o : list(data.get("opportunities"))) if (str(map(o).get("provider")).equals(str(s.get("id")))) opps.add(opp(map(o), uid, false, q));
    r.put("numOpportunities", opps.size());
    if (withOpps) r.put("opportunities", opps);
    List<Object> pr = dbl(s.get("maxPrice")) > 0 ? List.of(Map.of("text", money(dbl(s.get("minPrice")), "") + "- " + money(dbl(s.get("maxPrice")), r.get("currency")))) : List.of();
    Map<String, Object> a = attrs(s.get("name"), pr, s.get("address"), str(r.get("city")) + " · ",
        opps.isEmpty() ? List.of() : List.of(Map.of("text", "fa-tag", "type", "icon"), Map.of("text", " " + opps.size() + " offers")));
    List<Object> extra = new ArrayList<>(list(a.get("extra")));
    extra.addAll(list(a.put("location", List.of()))); // the list rows show "extra", not "location": the distance goes there
    a.put("extra", extra);
    r.put("attributedFields", a);
    return r;
  }

  private boolean inCategory(Map<String, Object> o, Set<String> cats) {
    if (cats == null) return true;
    if (cats.contains(str(o.get("category")))) return true;
    for (Object c : list(o.get("categories"))) if (cats.contains(str(c))) return true;
    return false;
  }

  /** The items of one kind in the category subtree (and date range for opportunities), as the lists send them. */
  private List<Map<String, Object>> items(String kind, Map<String, String> q, String uid, boolean typed) {
    String cat = q.getOrDefault("categoryID", "");
    Set<String> cats = cat.isEmpty() || "null".equals(cat) ? null : subtree(cat);
    List<Map<String, Object>> r = new ArrayList<>();
    for (Object x : list(data.get(kind))) {
      Map<String, Object> o = map(x);
      if (!inCategory(o, cats)) continue;
      if (kind.equals("opportunities")) { if (inRange(o, q)) r.add(opp(o, uid, typed, q)); }
      else r.add(sp(o, uid, typed, false, q));
    }
    return filter(r, q);
  }

  /** Applies the filter query of FiltersGroup (category=ID or category[ID]=1) and sort_by. */
  private List<Map<String, Object>> filter(List<Map<String, Object>> items, Map<String, String> q) {
    Set<String> sel = selected(q);
    List<Map<String, Object>> r = new ArrayList<>();
    for (Map<String, Object> o : items) if (sel.isEmpty() || inCategory(o, sel)) r.add(o);
    String by = q.getOrDefault("sort_by", "");
    if (by.equals("name")) r.sort(Comparator.comparing(o -> str(o.get("name")).toLowerCase()));
    if (by.equals("price")) r.sort(Comparator.comparingDouble(o -> dbl(o.getOrDefault("price", o.get("minPrice")))));
    if (by.equals("date")) r.sort(Comparator.comparing(o -> str(o.get("startDate"))));
    return r;
  }

  private static Set<String> selected(Map<String, String> q) {
    Set<String> sel = new LinkedHashSet<>();
    for (Map.Entry<String, String> e : q.entrySet()) {
      if (e.getKey().equals("category") && !e.getValue().isEmpty()) sel.add(e.getValue());
      if (e.getKey().startsWith("category[") && "1".equals(e.getValue())) sel.add(e.getKey().substring(9, e.getKey().length() - 1));
    }
    return sel;
  }

  private void addFilters(Map<String, Object> r, List<Map<String, Object>> items, Map<String, String> q) {
    Map<String, Object> choices = new LinkedHashMap<>();
    for (Map<String, Object> o : items) {
      List<Object> cs = o.containsKey("category") ? List.of(o.get("category")) : list(o.get("categories"));
      for (Object c : cs) { Map<String, Object> cat = category(str(c)); if (cat != null) choices.put(str(c), cat.get("name")); }
    }
    List<Object> ch = new ArrayList<>();
    for (Map.Entry<String, Object> e : choices.entrySet()) ch.add(Map.of(e.getKey(), e.getValue()));
    Map<String, Object> f = new LinkedHashMap<>();
    f.put("name", "Category");
    f.put("filter_type", "category");
    f.put("type", "multiple");
    f.put("choices", ch);
    f.put("selected_values", new ArrayList<>(selected(q)));
    Map<String, Object> g = new LinkedHashMap<>();
    g.put("filter", "flexible");
    g.put("label", "Filters");
    g.put("filters", List.of(f));
    if (ch.size() > 1 || !selected(q).isEmpty()) r.put("filters", g); // a filter only where it can narrow (or undo)
    Map<String, Object> order = new LinkedHashMap<>();
    order.put("options", List.of(Map.of("key", "name", "value", "Name"), Map.of("key", "price", "value", "Price"), Map.of("key", "date", "value", "Date")));
    order.put("selected", q.getOrDefault("sort_by", ""));
    r.put("order", order);
  }

  private Object opportunityList(Map<String, String> q, List<Map<String, Object>> items) {
    Map<String, Object> r = ok(null);
    for (int i = 0; i < items.size(); i++) r.put(String.valueOf(i), items.get(i));
    addFilters(r, items, q);
    return r;
  }

  private Object spList(Map<String, String> q, List<Map<String, Object>> items) {
    Map<String, Object> r = ok1("0", Map.of("serviceProviders", items));
    addFilters(r, items, q);
    return r;
  }

  /** Lodging search: providers that take stays (max_nights), with room for adults + children for the nights asked. */
  private List<Map<String, Object>> lodging(Map<String, String> q, String uid) {
    int people = num(q.get("adultCount"), 1) + num(q.get("childCount"), 0), nights = num(q.get("nights"), 1);
    List<Map<String, Object>> r = new ArrayList<>();
    Map<String, String> all = new HashMap<>(q);
    all.remove("categoryID"); // the booking widget's category holds no providers of its own
    for (Map<String, Object> s : items("providers", all, uid, false))
      if (s.containsKey("max_nights") && num(s.get("max_capacity"), 0) >= people && num(s.get("max_nights"), 30) >= nights) r.add(s);
    return r;
  }

  private Object search(Map<String, String> q, String uid) {
    String[] words = q.getOrDefault("searchText", "").toLowerCase().trim().split("\\s+");
    List<Map<String, Object>> r = new ArrayList<>();
    Map<String, String> all = new HashMap<>(q);
    all.remove("categoryID");
    for (String kind : new String[]{"providers", "opportunities"})
      for (Map<String, Object> o : items(kind, all, uid, true)) {
        String text = (o.get("name") + " " + o.getOrDefault("opp_description", "") + " " + o.getOrDefault("service_description", "")).toLowerCase();
        boolean hit = true;
        for (String w : words) hit &= text.contains(w);
        if (hit) r.add(o);
      }
    return typed(r, q);
  }

  private Map<String, Object> typed(List<Map<String, Object>> items, Map<String, String> q) {
    List<Object> out = new ArrayList<>();
    for (Map<String, Object> o : items) {
      Map<String, Object> t = new LinkedHashMap<>(o);
      t.put("type", o.containsKey("service_name") ? "service_provider" : "opportunity");
      out.add(t);
    }
    Map<String, Object> r = ok1("result", out);
    addFilters(r, items, q);
    return r;
  }

  private Object setStatus(String uid, String p, String kind, String id, String value) {
    if (user(uid) == null) return err(1001, "Sign in first");
    if (find(kind, id) == null) return err(404, "Not found");
    int v = num(value, 0);
    status(uid, p + id).put("addto", v);
    save();
    return ok1("status", p.equals("o") ? v + 4 : v); // the app reads an opportunity's status as 4 + statusAddTo
  }

  private Object deal(String uid, String id, int from, int to) {
    Map<String, Object> o = find("opportunities", id);
    if (user(uid) == null) return err(1001, "Sign in first");
    if (o == null || !"deal".equals(o.get("kind"))) return err(404, "No deal");
    Map<String, Object> s = status(uid, "o" + id);
    if (num(s.get("deal"), 2) != from) return err(1020, "Deal not in the right state");
    s.put("deal", to);
    if (to == 0) s.put("code", "Z" + id + "-" + uid + "-" + (1000 + new Random().nextInt(9000)));
    save();
    Map<String, Object> r = ok1("status_deal", to);
    r.put("confirmation_code", s.get("code"));
    return r;
  }

  private Object availableDates(Map<String, String> q) {
    String cat = q.getOrDefault("categoryID", "");
    Set<String> cats = cat.isEmpty() ? null : subtree(cat);
    LocalDate from = today.withDayOfMonth(1), to = today.plusMonths(3);
    String s = q.getOrDefault("start_date", ""), e = q.getOrDefault("end_date", "");
    if (s.length() >= 10 && e.length() >= 10 && !s.equals(e)) { from = LocalDate.parse(s.substring(0, 10)); to = LocalDate.parse(e.substring(0, 10)); }
    Map<String, Object> r = new LinkedHashMap<>();
    for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
      int n = 0;
      for (Object x : list(data.get("opportunities"))) {
        Map<String, Object> o = map(x);
        if (inCategory(o, cats) && !date(o, "startDays").isAfter(d) && !date(o, "endDays").isBefore(d)) n++;
      }
      if (n > 0) r.put(d.toString(), n);
    }
    return r;
  }

  static boolean luhn(String n) {
    n = n.replaceAll("[ -]", "");
    if (!n.matches("\\d{12,19}")) return false;
    int sum = 0;
    for (int i = 0; i < n.length(); i++) {
      int d = n.charAt(n.length() - 1 - i) - '0';
      if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
      sum += d;
    }
    return sum % 10 == 0;
  }

  private Object book(String uid, Map<String, String> q) {
    Map<String, Object> o = find("opportunities", q.get("opportunityID"));
    if (o == null) return err(404, "Unknown opportunity");
    if (!q.getOrDefault("email", "").contains("@")) return err(1041, "Invalid e-mail");
    if (!luhn(q.getOrDefault("creditCard", ""))) return err(1040, "Invalid credit card");
    Map<String, Object> b = new LinkedHashMap<>();
    b.put("booking_id", list(st.get("bookings")).size() + 1);
    b.put("userID", uid);
    for (String k : new String[]{"opportunityID", "categoryID", "firstName", "lastName", "address", "zip", "city", "email", "phone", "arrivalDate", "adultCount", "childCount", "nights"}) b.put(k, q.getOrDefault(k, ""));
    String cc = q.get("creditCard").replaceAll("[ -]", "");
    b.put("card", "****" + cc.substring(cc.length() - 4));
    list(st.get("bookings")).add(b);
    if (user(uid) != null) status(uid, "o" + o.get("id")).put("booked", 1);
    save();
    return ok1("booking_id", b.get("booking_id"));
  }

  private Object listHistory(String uid, Map<String, String> q) {
    int want = num(q.get("statusAddTo"), 1), i = 0;
    Map<String, Object> r = ok(null);
    for (Object x : list(data.get("opportunities")))
      if (num(peek(uid, "o" + map(x).get("id")).get("addto"), 0) == want) r.put(String.valueOf(i++), opp(map(x), uid, false, q));
    return r;
  }

  private List<Map<String, Object>> favourites(String uid, Map<String, String> q) {
    List<Map<String, Object>> r = new ArrayList<>();
    for (Object x : list(data.get("providers"))) if (num(peek(uid, "s" + map(x).get("id")).get("addto"), 0) == 1) r.add(sp(map(x), uid, true, false, q));
    for (Object x : list(data.get("opportunities"))) if (num(peek(uid, "o" + map(x).get("id")).get("addto"), 0) == 1) r.add(opp(map(x), uid, true, q));
    return r;
  }

  private List<Map<String, Object>> coupons(String uid, Map<String, String> q) {
    List<Map<String, Object>> r = new ArrayList<>();
    for (Object x : list(data.get("opportunities"))) if (num(peek(uid, "o" + map(x).get("id")).get("deal"), 2) < 2) r.add(opp(map(x), uid, true, q));
    return r;
  }

  /** The notifications of data.json (opportunities still running and providers). */
  private List<Map<String, Object>> notifications(String uid, Map<String, String> q) {
    List<Map<String, Object>> r = new ArrayList<>();
    for (Object n : list(data.get("notifications"))) {
      Map<String, Object> o = find(str(map(n).get("kind")), str(map(n).get("id")));
      if (o == null) continue;
      if (map(n).get("kind").equals("providers")) r.add(sp(o, uid, true, false, q));
      else if (!date(o, "endDays").isBefore(today)) r.add(opp(o, uid, true, q));
    }
    return r;
  }

  private List<Map<String, Object>> parkings(Map<String, String> q) {
    List<Map<String, Object>> r = new ArrayList<>();
    for (Object p : list(data.get("parkings"))) {
      Map<String, Object> t = new LinkedHashMap<>(map(p));
      t.put("service_name", t.get("name"));
      t.put("image", sized(t.get("image"), q));
      r.add(t);
    }
    return r;
  }

  private Object trailPoints(Map<String, String> q) {
    int type = num(q.get("type"), -1), i = 0;
    Map<String, Object> r = ok(null);
    for (Object p : list(data.get("trailpoints"))) if (type < 0 || num(map(p).get("type_group"), -2) == type) r.put(String.valueOf(i++), p);
    return r;
  }

  // ---------------------------------------------------------------- beacons
  private Object beacons(String uid, Map<String, String> q) {
    if (!q.getOrDefault("beaconUUID", "").isEmpty()) return beaconNotified(uid, q, "confirmed");
    return ok1("result", data.get("beacons"));
  }

  private Object beaconNotified(String uid, Map<String, String> q, String what) {
    Map<String, Object> b = null;
    for (Object x : list(data.get("beacons"))) {
      Map<String, Object> m = map(x);
      if (str(m.get("uuid")).equalsIgnoreCase(q.getOrDefault("beaconUUID", "")) && str(m.get("major")).equals(q.getOrDefault("beaconMajor", "")) && str(m.get("minor")).equals(q.getOrDefault("beaconMinor", ""))) b = m;
    }
    if (b == null) return err(404, "Unknown beacon");
    Map<String, Object> n = new LinkedHashMap<>();
    n.put("event", what);
    n.put("beacon", b.get("id"));
    n.put("userID", uid);
    n.put("installation_id", q.getOrDefault("installation_id", ""));
    n.put("time", System.currentTimeMillis());
    list(st.get("notified")).add(n);
    save();
    return ok1("result", List.of(b));
  }

  // ---------------------------------------------------------------- i18n
  /** The i18n entries ({key, values: {languageId: text}}) reduced to languageID, or to the destination's languages. */
  private List<Object> i18nReduced(String lang) {
    Set<String> ids = new HashSet<>();
    if (lang != null && !lang.isEmpty()) ids.add(lang);
    else for (Object l : map(map(data.get("destination")).get("language")).values()) ids.add(str(map(l).get("id")));
    List<Object> r = new ArrayList<>();
    for (Object row : list(data.get("i18n"))) {
      Map<String, Object> v = new LinkedHashMap<>(map(map(row).get("values")));
      v.keySet().retainAll(ids);
      if (!v.isEmpty()) r.add(Map.of("key", map(row).get("key"), "values", v));
    }
    return r;
  }

  // ---------------------------------------------------------------- media
  private String rss(String name, String base) {
    Map<String, Object> feed = map(map(data.get("rss")).get(name));
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
        .append(xml(str(feed.get("title")))).append("</title>");
    int i = 0;
    for (Object x : list(feed.get("items"))) {
      Map<String, Object> it = map(x);
      String link = str(it.get("link")).replace("{base}", base);
      b.append("<item><title>").append(xml(str(it.get("title")))).append("</title><link>").append(xml(link))
          .append("</link><description>").append(xml(str(it.get("description")))).append("</description><category>")
          .append(xml(str(it.get("category")))).append("</category><pubDate>")
          .append(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(today.minusDays(i++).atStartOfDay(java.time.ZoneOffset.UTC)))
          .append("</pubDate><guid>").append(xml(link)).append("</guid><enclosure url=\"").append(xml(str(it.get("image")).replace("{base}", base)))
          .append("\" type=\"image/png\"/></item>");
    }
    return b.append("</channel></rss>").toString();
  }

  private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

  private static int rgb(String hex) {
    try { return Integer.parseInt(hex.replaceAll("[^0-9a-fA-F]", ""), 16) & 0xffffff; } catch (Exception e) { return 0x888888; }
  }

  /** A solid-colour RGB PNG. */
  static byte[] png(int rgb, int w, int h) {
    w = Math.max(1, Math.min(w, 2048));
    h = Math.max(1, Math.min(h, 2048));
    byte[] raw = new byte[(w * 3 + 1) * h];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        int o = y * (w * 3 + 1) + 1 + x * 3;
        raw[o] = (byte) (rgb >> 16);
        raw[o + 1] = (byte) (rgb >> 8);
        raw[o + 2] = (byte) rgb;
      }
    Deflater d = new Deflater();
    d.setInput(raw);
    d.finish();
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    while (!d.finished()) z.write(buf, 0, d.deflate(buf));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
    chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
    chunk(out, "IDAT", z.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  /** A solid-colour PNG with a word on it (t=, for a control that has no word of its own), in black or white, whichever reads on the colour. */
  static byte[] png(int rgb, int w, int h, String word) throws IOException {
    w = Math.max(1, Math.min(w, 2048));
    h = Math.max(1, Math.min(h, 2048));
    java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D g = img.createGraphics();
    g.setColor(new java.awt.Color(rgb));
    g.fillRect(0, 0, w, h);
    g.setColor(((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000 > 140 ? java.awt.Color.BLACK : java.awt.Color.WHITE);
    g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    java.awt.Font f = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, Math.max(6, h * 2 / 5));
    int fit = g.getFontMetrics(f).stringWidth(word);
    if (fit > w * 9 / 10) f = f.deriveFont(f.getSize2D() * w * 9 / 10 / fit);
    g.setFont(f);
    java.awt.FontMetrics m = g.getFontMetrics();
    // on a wide button the word keeps to the left, clear of the texts that the layout sets over its middle
    g.drawString(word, w >= 3 * h ? h / 3 : (w - m.stringWidth(word)) / 2, (h - m.getHeight()) / 2 + m.getAscent());
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    javax.imageio.ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] b) {
    byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
    CRC32 c = new CRC32();
    c.update(t);
    c.update(b);
    int n = b.length;
    long v = c.getValue();
    out.writeBytes(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
    out.writeBytes(t);
    out.writeBytes(b);
    out.writeBytes(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
  }

  /** A 16-bit mono 8 kHz WAV with a 440 Hz tone. */
  static byte[] wav(int seconds) {
    int rate = 8000, n = rate * Math.max(1, Math.min(seconds, 60));
    java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
    for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 6000));
    return b.array();
  }

  // ---------------------------------------------------------------- state
  private void save() {
    if (stateFile == null) return;
    try { Files.writeString(stateFile, Json.write(st, null)); } catch (IOException e) { e.printStackTrace(); }
  }

  /** The stored state (users, status, prefs, devices, tracks, bookings, notified, outbox), for tests. */
  public synchronized Map<String, Object> state() { return st; }

  @SuppressWarnings("unchecked")
  static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

  @SuppressWarnings("unchecked")
  static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

  static String str(Object o) { return o == null ? "" : String.valueOf(o); }

  static int num(Object o, int d) {
    if (o instanceof Number) return ((Number) o).intValue();
    try { return Integer.parseInt(str(o).trim()); } catch (Exception e) { return d; }
  }

  static double dbl(Object o) {
    try { return Double.parseDouble(str(o)); } catch (Exception e) { return 0; }
  }

  /** A small JSON reader and writer: objects to LinkedHashMap, arrays to ArrayList, numbers to Long or Double. */
  static final class Json {
    private final String s;
    private int i;
    private Json(String s) { this.s = s; }

    static Object parse(String s) {
      Json j = new Json(s);
      Object v = j.val();
      if (j.ws() < s.length()) throw new IllegalArgumentException("JSON: trailing text at " + j.i);
      return v;
    }

    private int ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i; }

    private char next() { ws(); return s.charAt(i++); }

    private Object val() {
      char c = s.charAt(ws());
      if (c == '{' || c == '[') {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Object> l = new ArrayList<>();
        char end = c == '{' ? '}' : ']';
        i++;
        if (s.charAt(ws()) == end) { i++; return c == '{' ? m : l; }
        do {
          if (c == '[') { l.add(val()); continue; }
          ws();
          String k = string();
          if (next() != ':') throw new IllegalArgumentException("JSON: ':' expected at " + i);
          m.put(k, val());
        } while (next() == ',');
        if (s.charAt(i - 1) != end) throw new IllegalArgumentException("JSON: '" + end + "' expected at " + i);
        return c == '{' ? m : l;
      }
      if (c == '"') return string();
      for (Object[] w : new Object[][]{{"true", true}, {"false", false}, {"null", null}})
        if (s.startsWith((String) w[0], i)) { i += ((String) w[0]).length(); return w[1]; }
      int st = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      String n = s.substring(st, i);
      if (n.isEmpty()) throw new IllegalArgumentException("JSON: value expected at " + st);
      return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    private String string() {
      if (s.charAt(i++) != '"') throw new IllegalArgumentException("JSON: string expected at " + (i - 1));
      StringBuilder b = new StringBuilder();
      for (char c; (c = s.charAt(i++)) != '"'; ) {
        if (c != '\\') { b.append(c); continue; }
        char e = s.charAt(i++);
        int k = "nrtbf".indexOf(e);
        if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
        else b.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : e);
      }
      return b.toString();
    }

    /** base non-null: "{base}" in strings becomes the server's address. */
    static String write(Object o, String base) {
      StringBuilder b = new StringBuilder();
      write(o, b, base);
      return b.toString();
    }

    private static void write(Object o, StringBuilder b, String base) {
      if (o instanceof Map || o instanceof Collection) {
        boolean isMap = o instanceof Map, first = true;
        b.append(isMap ? '{' : '[');
        for (Object e : isMap ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
          if (!first) b.append(',');
          first = false;
          if (isMap) { write(String.valueOf(((Map.Entry<?, ?>) e).getKey()), b, base); b.append(':'); e = ((Map.Entry<?, ?>) e).getValue(); }
          write(e, b, base);
        }
        b.append(isMap ? '}' : ']');
      } else if (o instanceof String) {
        String s = base != null ? ((String) o).replace("{base}", base) : (String) o;
        b.append('"');
        for (char c : s.toCharArray()) {
          if (c == '"' || c == '\\') b.append('\\').append(c);
          else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
          else b.append(c);
        }
        b.append('"');
      } else b.append(o);
    }
  }
}
