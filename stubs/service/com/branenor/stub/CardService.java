// Stands in for the card service at https://rest.cardservice.example/api that the app talks to: a small in-memory replacement for the tests and the start.
package com.branenor.stub;

import com.branenor.div.Functions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card service on 127.0.0.1 (a free port). Everything lives in memory; every request runs under
 * one lock. API calls are under /api; the card pages, widget edit pages and files are under the base.
 */
public class CardService {

    /** The countries the service knows: id, name, ISO code. */
    private static final Object[][] COUNTRIES = {
            {1, "Denmark", "DK"}, {2, "Germany", "DE"}, {3, "Norway", "NO"},
            {4, "Sweden", "SE"}, {5, "United Kingdom", "GB"}, {6, "United States", "US"}};

    /** The widgets a card can hold: name, description, short description. */
    private static final String[][] CATALOGUE = {
            {"twitter", "Shows your latest tweets on the card", "Twitter feed"},
            {"youtube", "Shows a YouTube video on the card", "Video"},
            {"linkedin", "Links your LinkedIn profile", "LinkedIn profile"},
            {"facebook", "Links your Facebook page", "Facebook page"},
            {"sharedoc", "Lets the receiver download a document", "Document"}};

    private static final Set<String> PLAIN = Set.of(
            "POST /users/authorize", "POST /clients", "GET /version", "GET /users/signup", "POST /users");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;

    private boolean signupOpen = true;
    private String version = "1.0";
    private int nextId = 1;
    private final List<User> users = new ArrayList<>();
    private final Set<String> signupTokens = new HashSet<>();
    private final Map<String, User> authTokens = new HashMap<>();
    private final Map<String, ClientReg> clients = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    public static class User {
        public int id;
        public String firstname, lastname, email, password, picture, regid;
        public final List<Card> cards = new ArrayList<>();
        public final List<Contact> contacts = new ArrayList<>();
    }

    public static class Card {
        public int id;
        public String uid, cardType, cardGroup;
        public String name = "", email = "", mobile = "", direct = "", www = "", position = "", companyname = "", notes = "";
        public boolean active;
        public final Address address = new Address();
        public final List<CardWidget> widgets = new ArrayList<>();
    }

    public static class Address {
        public int id, countryId = -1;
        public String countryName = "", city = "", state = "", address1 = "", address2 = "", postal = "";
    }

    public static class CardWidget {
        public int id, sort;
        public String name;
        /** Becomes true once the widget's edit page has been saved. */
        public boolean ok;
        /** A widget that a company placed on its card: sent with type "company". */
        public boolean company;
    }

    /** name, mail, phone and companyname are null when not known. */
    public static class Contact {
        public int id;
        public String name, mail, phone, companyname;
        public Date createdAt = new Date();
        public final List<Note> notes = new ArrayList<>();
    }

    public static class Note {
        public int id;
        public String text;
        public Date createdAt = new Date();
    }

    private static class ClientReg {
        String id;
        User user;
        String token;
    }

    /** An error reply: [{"message":...}] with the status code. */
    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private CardService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(pool);
        server.createContext("/", this::handle);

        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++)
                img.setRGB(x, y, 0x2a7ab0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        files.put("widget.png", png.toByteArray());
    }

    /** Starts the service and points the app at it (System properties branenor.api and branenor.netcheck). */
    public static CardService start() {
        try {
            CardService s = new CardService();
            s.server.start();
            System.setProperty("branenor.api", s.base + "/api");
            System.setProperty("branenor.netcheck", s.base + "/check");
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdown();
    }

    /** http://127.0.0.1:PORT */
    public String url() {
        return base;
    }

    public synchronized void setSignupOpen(boolean open) {
        signupOpen = open;
    }

    public synchronized void setVersion(String version) {
        this.version = version;
    }

    /** Creates a user with one private card, as a sign-up does; returns the user's id. */
    public synchronized int createUser(String firstname, String lastname, String email, String password) {
        return newUser(firstname, lastname, email, password).id;
    }

    /** Registers a client for the user, as a log-in does; returns {clientid, clienttoken}. */
    public synchronized String[] newClient(String email) {
        ClientReg c = newClient(user(email));
        return new String[]{c.id, c.token};
    }

    public synchronized User user(String email) {
        for (User u : users)
            if (u.email.equalsIgnoreCase(email))
                return u;
        return null;
    }

    public synchronized List<Card> cardsOf(String email) {
        return new ArrayList<>(user(email).cards);
    }

    public synchronized List<Contact> contactsOf(String email) {
        return new ArrayList<>(user(email).contacts);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        List<String[]> pairs = parse(ex.getRequestURI().getRawQuery());
        pairs.addAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            synchronized (this) {
                if (path.startsWith("/api/")) {
                    body = api(method, path.substring(4), pairs).toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/check")) {
                    type = "text/plain";
                    body = "ok".getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                    body = files.get(path.substring(7));
                    type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(body));
                    if (type == null)
                        type = "application/octet-stream";
                } else {
                    type = "text/html; charset=utf-8";
                    body = page(method, path).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Fail f) {
            code = f.code;
            type = "application/json; charset=utf-8";
            body = error(f.getMessage());
        } catch (NumberFormatException e) {
            code = 400;
            type = "application/json; charset=utf-8";
            body = error("Bad number");
        } catch (JSONException e) {
            code = 500;
            type = "application/json; charset=utf-8";
            body = error("Server error");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** name=value pairs in the order sent, decoded. */
    private static List<String[]> parse(String raw) {
        List<String[]> pairs = new ArrayList<>();
        if (raw == null)
            return pairs;
        for (String part : raw.split("&")) {
            if (part.isEmpty())
                continue;
            String[] nv = part.split("=", 2);
            pairs.add(new String[]{URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
                    nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : ""});
        }
        return pairs;
    }

    private static String param(List<String[]> pairs, String name) {
        for (String[] p : pairs)
            if (p[0].equals(name))
                return p[1];
        return "";
    }

    /** The user of a signed request: the pairs but "signature", joined raw, plus the client's token, hashed. */
    private User signedUser(List<String[]> pairs) {
        StringJoiner signed = new StringJoiner("&");
        String signature = null;
        for (String[] p : pairs) {
            if (p[0].equals("signature"))
                signature = p[1];
            else
                signed.add(p[0] + "=" + p[1]);
        }
        ClientReg c = clients.get(param(pairs, "clientid"));
        if (c == null || !Functions.stringToHash(signed + c.token).equals(signature))
            throw new Fail(401, "Unknown client or wrong signature");
        return c.user;
    }

    // ---- API (path after /api) ----

    private JSONArray api(String method, String path, List<String[]> p) throws JSONException {
        String route = method + " " + path;
        User u = PLAIN.contains(route) ? null : signedUser(p);
        switch (route) {
            // users and clients
            case "POST /users/authorize": {
                User found = user(param(p, "email"));
                if (found == null || !found.password.equals(param(p, "password")))
                    throw new Fail(401, "Wrong e-mail or password");
                String token = random();
                authTokens.put(token, found);
                return arr(obj("token", token));
            }
            case "POST /clients": {
                User found = authTokens.get(param(p, "token"));
                if (found == null)
                    throw new Fail(401, "Unknown token");
                ClientReg c = newClient(found);
                return arr(obj("clientid", c.id, "clienttoken", c.token));
            }
            case "PUT /users/regid":
                u.regid = param(p, "regid");
                return new JSONArray();
            case "GET /version":
                return arr(obj("version", version));
            case "GET /users":
                return arr(userJson(u));
            case "PUT /users":
                u.firstname = param(p, "firstname");
                u.lastname = param(p, "lastname");
                return arr(userJson(u));
            case "POST /users/picture": {
                String name = "picture-" + u.id + "-" + (nextId++);
                files.put(name, Base64.getDecoder().decode(param(p, "picture")));
                u.picture = base + "/files/" + name;
                return arr(userJson(u));
            }
            case "GET /users/signup": {
                if (!signupOpen)
                    throw new Fail(420, "Sign-up is closed at the moment");
                String token = random();
                signupTokens.add(token);
                return arr(obj("token", token));
            }
            case "POST /users": {
                if (!signupOpen)
                    throw new Fail(420, "Sign-up is closed at the moment");
                if (!signupTokens.remove(param(p, "signuptoken")))
                    throw new Fail(400, "Invalid sign-up token");
                String email = param(p, "email");
                if (param(p, "firstname").isEmpty() || param(p, "lastname").isEmpty() || email.isEmpty() || param(p, "password").isEmpty())
                    throw new Fail(400, "Please fill in every field");
                if (user(email) != null)
                    throw new Fail(400, "This e-mail is already in use");
                return arr(userJson(newUser(param(p, "firstname"), param(p, "lastname"), email, param(p, "password"))));
            }

            // cards
            case "GET /businesscards": {
                if (!param(p, "bcid").isEmpty())
                    return arr(cardJson(u, card(u, param(p, "bcid"))));
                JSONArray all = new JSONArray();
                for (Card c : u.cards)
                    all.put(cardJson(u, c));
                return all;
            }
            case "POST /businesscards": {
                Card c = newCard(u, "PrivateCard", "Personal");
                return arr(cardJson(u, c));
            }
            case "PUT /businesscards": {
                Card c = card(u, param(p, "bcid"));
                c.name = param(p, "cardname");
                c.email = param(p, "email");
                c.mobile = param(p, "mobile");
                c.direct = param(p, "direct");
                c.www = param(p, "www");
                c.position = param(p, "position");
                c.companyname = param(p, "companyname");
                c.notes = param(p, "notes");
                return arr(cardJson(u, c));
            }
            case "DELETE /businesscards":
                u.cards.remove(card(u, param(p, "bcid")));
                return new JSONArray();
            case "PUT /businesscards.json": {
                Card active = card(u, param(p, "bcid"));
                for (Card c : u.cards)
                    c.active = c == active;
                return new JSONArray();
            }
            case "PUT /businesscards/address": {
                Card c = card(u, param(p, "bc_id"));
                Address a = c.address;
                if (a.id != Integer.parseInt(param(p, "address_id")))
                    throw new Fail(404, "No such address on the card");
                a.countryId = Integer.parseInt(param(p, "country"));
                a.countryName = "";
                for (Object[] country : COUNTRIES)
                    if ((Integer) country[0] == a.countryId)
                        a.countryName = (String) country[1];
                a.city = param(p, "city");
                a.state = param(p, "state");
                a.address1 = param(p, "address");
                a.address2 = param(p, "address2");
                a.postal = param(p, "postalcode");
                return arr(addressJson(a));
            }
            case "GET /businesscards/view":
                return arr(obj("url", base + "/cards/" + card(u, param(p, "bcid")).uid));
            case "GET /businesscards/countries.json": {
                JSONArray all = new JSONArray();
                for (Object[] country : COUNTRIES)
                    all.put(obj("id", country[0], "name", country[1], "isoname", country[2]));
                return all;
            }

            // widgets
            case "GET /businesscards/widgets.json": {
                Card c = card(u, param(p, "bcid"));
                JSONArray addable = new JSONArray();
                for (String[] w : CATALOGUE)
                    if (widgetNamed(c, w[0]) == null)
                        addable.put(obj("name", w[0], "description", w[1], "shortdescription", w[2],
                                "pictureurl", base + "/files/widget.png", "screenshoturl", base + "/files/widget.png"));
                return arr(obj("addable", addable));
            }
            case "POST /businesscards/widget.json": {
                Card c = card(u, param(p, "bcid"));
                String name = param(p, "widgetname");
                if (catalogue(name) == null || widgetNamed(c, name) != null)
                    throw new Fail(400, "This widget can't be added to the card");
                CardWidget w = new CardWidget();
                w.id = nextId++;
                w.name = name;
                for (CardWidget other : c.widgets)
                    w.sort = Math.max(w.sort, other.sort);
                w.sort++;
                c.widgets.add(w);
                return arr(widgetJson(w));
            }
            case "DELETE /businesscards/widget.json": {
                Card c = card(u, param(p, "bcid"));
                if (!c.widgets.remove(widget(c, param(p, "widgetid"))))
                    throw new Fail(404, "No such widget on the card");
                return new JSONArray();
            }
            case "PUT /businesscards/widgets/sort.json": {
                Card c = card(u, param(p, "bcid"));
                String order = param(p, "sortorder").replaceAll("[\\[\\] ]", "");
                String[] ids = order.isEmpty() ? new String[0] : order.split(",");
                List<CardWidget> sorted = new ArrayList<>();
                for (String id : ids) {
                    CardWidget w = widget(c, id);
                    if (w == null || sorted.contains(w))
                        throw new Fail(400, "The order must hold each widget of the card once");
                    sorted.add(w);
                }
                if (sorted.size() != c.widgets.size())
                    throw new Fail(400, "The order must hold each widget of the card once");
                for (int i = 0; i < sorted.size(); i++)
                    sorted.get(i).sort = i + 1;
                return new JSONArray();
            }

            // sharing
            case "POST /businesscards/share": {
                Card c = card(u, param(p, "bcid"));
                String type = param(p, "sharetype");
                String email = param(p, "email"), phone = param(p, "phonenumber");
                if (!(type.equals("email") && !email.isEmpty()) && !(type.equals("sms") && !phone.isEmpty()))
                    throw new Fail(400, "Give an e-mail address or a phone number to share to");
                Contact to = null;
                for (Contact k : u.contacts)
                    if (type.equals("email") ? email.equalsIgnoreCase(k.mail) : phone.equals(k.phone))
                        to = k;
                if (to == null) {
                    to = new Contact();
                    to.id = nextId++;
                    if (type.equals("email"))
                        to.mail = email;
                    else
                        to.phone = phone;
                    u.contacts.add(to);
                }
                if (!param(p, "name").isEmpty())
                    to.name = param(p, "name");
                if (!param(p, "companyname").isEmpty())
                    to.companyname = param(p, "companyname");
                if (!param(p, "note").isEmpty())
                    newNote(to, param(p, "note"));
                JSONObject reply = obj("url", base + "/cards/" + c.uid, "type", type);
                if (type.equals("sms"))
                    reply.put("storeddata", arr(obj("type", "phonenumber", "value", phone), obj("type", "name", "value", param(p, "name"))));
                return arr(reply);
            }

            // contacts and notes
            case "GET /contacts": {
                JSONArray all = new JSONArray();
                for (Contact k : u.contacts)
                    all.put(contactJson(k));
                return all;
            }
            case "PUT /contacts": {
                Contact k = contact(u, param(p, "contactid"));
                k.name = orNull(param(p, "name"));
                k.companyname = orNull(param(p, "companyname"));
                k.mail = orNull(param(p, "email"));
                k.phone = orNull(param(p, "phone"));
                return arr(contactJson(k));
            }
            case "DELETE /contacts":
                u.contacts.remove(contact(u, param(p, "contactid")));
                return new JSONArray();
            case "GET /contacts/notes": {
                JSONArray all = new JSONArray();
                for (Note n : contact(u, param(p, "contactid")).notes)
                    all.put(noteJson(n));
                return all;
            }
            case "POST /contacts/notes":
                return arr(noteJson(newNote(contact(u, param(p, "contactid")), param(p, "text"))));
            case "PUT /contacts/notes": {
                Contact k = contact(u, param(p, "contactid"));
                for (Note n : k.notes)
                    if (("" + n.id).equals(param(p, "noteid"))) {
                        n.text = param(p, "text");
                        return arr(noteJson(n));
                    }
                throw new Fail(404, "No such note");
            }
            default:
                throw new Fail(404, "No such call: " + route);
        }
    }

    // ---- pages under the base ----

    private String page(String method, String path) {
        if (path.startsWith("/cards/")) {
            for (User u : users)
                for (Card c : u.cards)
                    if (path.equals("/cards/" + c.uid))
                        return "<html><body><h1>" + esc(c.name) + "</h1><p>" + esc(c.position) + " " + esc(c.companyname)
                                + "</p><p>" + esc(c.email) + "</p><p>" + esc(c.mobile) + " " + esc(c.direct) + "</p><p>"
                                + esc(c.www) + "</p><p>" + esc(c.notes) + "</p></body></html>";
        } else if (path.startsWith("/widgets/edit/")) {
            for (User u : users)
                for (Card c : u.cards)
                    for (CardWidget w : c.widgets)
                        if (path.equals("/widgets/edit/" + w.id)) {
                            if (method.equals("POST"))
                                w.ok = true;
                            return "<html><body><h1>" + esc(w.name) + "</h1>" + (w.ok ? "<p>Saved</p>" : "")
                                    + "<form method=\"post\" action=\"" + path + "\"><input type=\"submit\" value=\"Save\"></form></body></html>";
                        }
        }
        throw new Fail(404, "Not found");
    }

    // ---- the work ----

    private User newUser(String firstname, String lastname, String email, String password) {
        User u = new User();
        u.id = nextId++;
        u.firstname = firstname;
        u.lastname = lastname;
        u.email = email;
        u.password = password;
        users.add(u);
        Card c = newCard(u, "PrivateCard", "Personal");
        c.name = firstname + " " + lastname;
        c.email = email;
        c.active = true;
        return u;
    }

    private ClientReg newClient(User u) {
        ClientReg c = new ClientReg();
        c.user = u;
        c.id = "" + (nextId++);
        c.token = random();
        clients.put(c.id, c);
        return c;
    }

    private Card newCard(User u, String cardType, String cardGroup) {
        Card c = new Card();
        c.id = nextId++;
        c.uid = random().substring(0, 12);
        c.cardType = cardType;
        c.cardGroup = cardGroup;
        c.address.id = nextId++;
        u.cards.add(c);
        return c;
    }

    private Note newNote(Contact k, String text) {
        Note n = new Note();
        n.id = nextId++;
        n.text = text;
        k.notes.add(n);
        return n;
    }

    private static Card card(User u, String bcid) {
        for (Card c : u.cards)
            if (("" + c.id).equals(bcid))
                return c;
        throw new Fail(404, "No such card");
    }

    private static CardWidget widget(Card c, String id) {
        for (CardWidget w : c.widgets)
            if (("" + w.id).equals(id))
                return w;
        return null;
    }

    private static CardWidget widgetNamed(Card c, String name) {
        for (CardWidget w : c.widgets)
            if (w.name.equals(name))
                return w;
        return null;
    }

    private static String[] catalogue(String name) {
        for (String[] w : CATALOGUE)
            if (w[0].equals(name))
                return w;
        return null;
    }

    private static Contact contact(User u, String id) {
        for (Contact k : u.contacts)
            if (("" + k.id).equals(id))
                return k;
        throw new Fail(404, "No such contact");
    }

    // ---- JSON in the shapes the app reads ----

    private JSONObject userJson(User u) throws JSONException {
        return obj("id", u.id, "firstname", u.firstname, "lastname", u.lastname, "email", u.email, "picture", u.picture);
    }

    private JSONObject cardJson(User u, Card c) throws JSONException {
        JSONArray widgets = new JSONArray();
        for (CardWidget w : c.widgets)
            widgets.put(widgetJson(w));
        return obj("id", c.id, "tagid", u.id, "carduid", c.uid, "cardname", c.name, "active", c.active,
                "companyname", c.companyname, "mobile", c.mobile, "direct", c.direct, "email", c.email, "www", c.www,
                "position", c.position, "notes", c.notes, "cardType", c.cardType, "cardGroup", c.cardGroup,
                "adresses", arr(addressJson(c.address)), "cardwidgets", widgets);
    }

    private static JSONObject addressJson(Address a) throws JSONException {
        return obj("id", a.id, "address1", a.address1, "address2", a.address2, "state", a.state, "postal", a.postal,
                "city", a.city, "countryId", a.countryId, "countryName", a.countryName);
    }

    private JSONObject widgetJson(CardWidget w) throws JSONException {
        String[] info = catalogue(w.name);
        JSONObject o = obj("id", w.id, "name", w.name, "description", info[1], "shortdescription", info[2],
                "pictureurl", base + "/files/widget.png", "editurl", base + "/widgets/edit/" + w.id, "isOk", w.ok, "sort", w.sort);
        return w.company ? o.put("type", "company") : o;
    }

    /** name, mail, phone and companyname are strings holding JSON; verified means the e-mail belongs to a user here. */
    private JSONObject contactJson(Contact k) throws JSONException {
        return obj("id", k.id,
                "name", k.name == null ? null : obj("fullname", k.name).toString(),
                "mail", k.mail == null ? null : obj("emailaddress", k.mail).toString(),
                "phone", k.phone == null ? null : obj("phoneNumber", k.phone).toString(),
                "companyname", k.companyname == null ? null : obj("name", k.companyname).toString(),
                "createdAt", obj("date", utc(k.createdAt)),
                "verified", k.mail != null && user(k.mail) != null);
    }

    private static JSONObject noteJson(Note n) throws JSONException {
        return obj("id", n.id, "text", n.text, "createdAt", obj("date", utc(n.createdAt)), "archived", false);
    }

    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
        return o;
    }

    private static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        for (Object item : items)
            a.put(item);
        return a;
    }

    private static byte[] error(String message) {
        return ("[{\"message\":" + JSONObject.quote(message) + "}]").getBytes(StandardCharsets.UTF_8);
    }

    private static String utc(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return date == null ? "" : f.format(date);
    }

    private static String orNull(String s) {
        return s.isEmpty() ? null : s;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
