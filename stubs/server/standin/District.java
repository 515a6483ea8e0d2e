package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The district behind the server stand-in: the seed data (seed.json), the state that writes
 * change (sessions, read and deleted messages and alerts, triggers, devices, contact addresses,
 * passwords, pictures, tips) and the answer to every call. Seed strings of the form "@N" or
 * "@N HH:mm" are dates N days from today (UTC), at that time or at the time of loading. Seed keys
 * starting with "_" are the server's own and are never sent.
 */
public class District {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String ANONYMOUS_TOKEN = "YOUR_DEFAULT_AUTH_TOKEN";
    static final String FACEBOOK_TOKEN = "FACEBOOK_STANDIN_TOKEN";
    static final String GOOGLE_DEVICE_TOKEN = "GOOGLE_STANDIN_TOKEN";   // a Google account's token on the device
    static final int SESSION_HOURS = 24;

    private final Path staticDir;
    private final Map<String, Object> seed;
    private final Map<String, Object> district;

    private final Map<String, Object[]> sessions = new HashMap<>();        // token: account id, expiry
    private final Set<String> googleCodes = new HashSet<>();
    private final Set<String> googleTokens = new HashSet<>(Set.of(GOOGLE_DEVICE_TOKEN));
    private final Map<String, Set<Long>> state = new HashMap<>();          // "<what>-<account id>": ids
    private final Map<Long, Map<String, Map<String, Object>>> triggers = new HashMap<>();
    private final Map<String, Long> devices = new HashMap<>();             // device token: account id
    private final Map<String, Set<Long>> subscriptions = new HashMap<>();  // device token: followed orgs
    private final Map<String, byte[]> uploads = new HashMap<>();
    final List<Map<String, Object>> tips = new ArrayList<>();
    private long nextID = 1000;

    District(Path seedFile, Path staticDir) throws IOException {
        this.staticDir = staticDir;
        seed = map(dates(Json.parse(Files.readString(seedFile))));
        district = map(seed.get("district"));
    }

    /* ---------------------------------------------------------------------------------------
            Dispatch
       --------------------------------------------------------------------------------------- */

    void serve(Req r, boolean tls) throws IOException {
        try {
            Object result;
            synchronized (this) {
                result = tls ? secure(r) : r.path.startsWith("/api/v1/") ? api(r, r.path.substring(7)) : file(r.path);
            }
            if (result instanceof Reply)
                r.send(((Reply) result).status, ((Reply) result).type, ((Reply) result).body);
            else if (result instanceof String)
                r.send(200, "text/html; charset=utf-8", ((String) result).getBytes(StandardCharsets.UTF_8));
            else
                r.send(200, "application/json; charset=utf-8", Json.write(result).getBytes(StandardCharsets.UTF_8));
        } catch (Fail f) {
            if (f.authenticate)
                r.ex.getResponseHeaders().set("WWW-Authenticate", "Token realm=\"district\"");
            r.send(f.status, "application/json", Json.write(obj("error", f.getMessage())).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            r.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** api.service.example (district search) and accounts.google.com (OAuth2), over TLS. */
    private Object secure(Req r) {
        String where = r.host() + r.path;
        if (where.equals("api.service.example/api/v1/schools/search"))
            return schoolSearch(r);
        // Google's endpoint first has the user sign in and consent and checks the client and
        // redirect; here any request gets a fresh single-use code at once, shown in the page
        // title.
        if (where.equals("accounts.google.com/o/oauth2/auth")) {
            String code = "4/" + UUID.randomUUID();
            googleCodes.add(code);
            return "<html><head><title>Success code=" + code + "</title></head><body>Signed in. Code: " + code + "</body></html>";
        }
        // Unlike Google, no client id, secret or redirect URI is checked; only the grant type and
        // a code issued above, which is spent here.
        if (where.equals("accounts.google.com/o/oauth2/token") && r.method.equals("POST")) {
            if (!"authorization_code".equals(r.param("grant_type")) || !googleCodes.remove(r.param("code")))
                return new Reply(400, "application/json", Json.write(obj("error", "invalid_grant")).getBytes(StandardCharsets.UTF_8));
            String token = "ya29." + UUID.randomUUID();
            // Tokens stay accepted for good, though Google's stop working after the expires_in
            // seconds.
            googleTokens.add(token);
            return obj("access_token", token, "token_type", "Bearer", "expires_in", 3600);
        }
        throw new Fail(404, "Not found");
    }

    /** Calls under /api/v1; numeric path segments are the ids a and b. */
    private Object api(Req r, String path) {
        StringBuilder template = new StringBuilder();
        List<Long> ids = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (segment.matches("\\d+")) {
                ids.add(Long.parseLong(segment));
                template.append("/{}");
            } else if (!segment.isEmpty()) {
                template.append('/').append(segment);
            }
        }
        long a = ids.isEmpty() ? 0 : ids.get(0), b = ids.size() < 2 ? 0 : ids.get(1);
        switch (r.method + " " + template) {
            case "GET /user": return user(r);
            case "POST /facebookAuthentication": return thirdPartyLogin("FACEBOOK", FACEBOOK_TOKEN.equals(r.param("accessToken")));
            case "POST /googleAuthentication": return thirdPartyLogin("GOOGLE", googleTokens.contains(r.param("accessToken")));
            case "GET /organizations/info": return organizationInfo(r);
            case "GET /organizations": return organizations(r);
            case "GET /organizations/search/map": return organizationsAt(r);
            case "GET /apiDeprecated": return obj("deprecated", num(r.param("build")) < num(district.get("minimumBuild")));
            case "GET /community/app/home": return home(r);
            case "GET /community/app/topStories": return topStories(ids(r.param("feedIDs")));
            case "POST /community/stream": return stream(r);
            case "GET /feeds": return feeds(r);
            case "GET /feeds/organizationIDs": return orgIDs(where("feeds", f -> num(f.get("mashID")) == num(r.param("mashID"))), "organizationID");
            case "GET /feeds/validity": return valid("feeds", "feedID", r);
            case "GET /feeds/entries/ids": return feedEntryIDs(r);
            case "GET /feeds/entries": return feedEntries(r);
            case "GET /calendars": return calendars(r);
            case "GET /calendars/validity": return valid("calendars", "calendarID", r);
            case "GET /calendars/events": return calendarEvents(r);
            case "GET /calendars/organizationIDs": return orgIDs(where("calendars", c -> is(c, "type", "NATIVE") && is(c, "category", r.param("category"))), "organizationID");
            case "GET /calendars/tracks/{}/events": return trackEvents(a);
            case "GET /community/media": return media(r);
            case "GET /community/media/sources": return obj("sources", where("mediaSources", s -> num(s.get("organizationID")) == num(r.param("organizationID"))));
            case "GET /community/media/sources/organizationIDs": return obj("organizationIDs", orgIDs(list("mediaSources"), "organizationID"));
            case "GET /customLinks": return links(r);
            case "GET /customLinks/organizationIDs": return orgIDs(where("links", l -> is(l, "type", r.param("type"))), "orgID");
            case "GET /customLinks/validity": return valid("links", "customLinkID", r);
            case "GET /inbox": return inbox(r);
            case "GET /inbox/{}": return fullMessage(visibleMessage(r, a), viewer(r));
            case "GET /inbox/{}/audio":
            case "GET /messages/{}/audio": return audio(visibleMessage(r, a));
            case "DELETE /inbox/{}": return mark("hidden", me(r), visibleMessage(r, a).get("messageID"), Reply.NO_CONTENT);
            case "PUT /inbox/{}/markAsRead": return mark("read", me(r), visibleMessage(r, a).get("messageID"), obj());
            case "GET /alerts": return alerts(r);
            case "PUT /alerts": return markAlerts(r, "viewed", obj());
            case "DELETE /alerts": return markAlerts(r, "deleted", Reply.NO_CONTENT);
            case "GET /alerts/triggers": return alertTriggers(viewer(r));
            case "PUT /alerts/triggers": return putAlertTrigger(r);
            case "DELETE /alerts/triggers": subscriptions.remove(str(r.param("token"))); return Reply.NO_CONTENT;
            case "POST /deviceToken": devices.put(str(r.param("token")), accountID(viewer(r))); return obj();
            case "PUT /deviceToken": devices.put(str(r.param("token")), r.flag("userLogout") ? 0L : accountID(viewer(r))); return obj();
            case "DELETE /deviceToken": devices.remove(str(r.param("token"))); return Reply.NO_CONTENT;
            case "GET /accounts": return accounts(r);
            case "GET /accounts/search": return obj("accounts", accountRows(staffIn(ids(str(r.param("orgIDs")).replaceAll("[\\[\\]]", "")), ids(r.param("roleIDs")), null)));
            case "GET /accounts/superintendent/bio": return str(district.get("superBio"));
            case "GET /accounts/{}": return account(r, a);
            case "PUT /accounts/{}": return changePassword(r, a);
            case "GET /accounts/{}/classes": return obj("classes", studentData(r, a, "_classes"));
            case "GET /accounts/{}/classes/{}": return accountClass(r, a, b);
            case "GET /accounts/{}/assignments": return assignments(r, a);
            case "GET /accounts/{}/attendance": return obj("attendance", filter(studentData(r, a, "_attendance"), "classID", r.param("classID")));
            case "GET /accounts/{}/library": return obj("books", filter(studentData(r, a, "_library"), "organizationID", r.param("organizationID")));
            case "POST /accounts/{}/deliveryAddresses": return saveAddress(r, a, new LinkedHashMap<>());
            case "PUT /accounts/{}/deliveryAddresses/{}": return saveAddress(r, a, address(r, a, b));
            case "DELETE /accounts/{}/deliveryAddresses/{}": addresses(self(r, a)).remove(address(r, a, b)); return Reply.NO_CONTENT;
            case "PUT /accounts/{}/profilePicture": return putPicture(r, a);
            case "DELETE /accounts/{}/profilePicture": ownOrRelative(r, a).put("profilePicUrl", ""); return Reply.NO_CONTENT;
            case "GET /directories/{}": return directory(a);
            case "GET /business/type": return businessTypes();
            case "GET /business": return obj("businesses", where("businesses", x -> num(x.get("businessTypeID")) == num(r.param("businessTypeID"))));
            case "GET /business/tag": return businessTags(num(r.param("businessTypeID")));
            case "GET /business/search": return businessSearch(r);
            case "GET /business/{}": return found(byID("businesses", "businessID", a));
            case "POST /tipline/entries": return tip(r);
            case "GET /translation/languages": return list("languages");
            default: throw new Fail(404, "No such call: " + r.method + " " + path);
        }
    }

    /** Static files from the static folder, and uploaded pictures. */
    private Object file(String path) {
        byte[] bytes = uploads.get(path);
        Path p = staticDir.resolve(path.replaceFirst("^/static/", "")).normalize();
        try {
            if (bytes == null && path.startsWith("/static/") && p.startsWith(staticDir.normalize()) && Files.isRegularFile(p))
                bytes = Files.readAllBytes(p);
        } catch (IOException e) {
            throw new Fail(500, e.toString());
        }
        if (bytes == null)
            throw new Fail(404, "Not found");
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".pdf") ? "application/pdf"
                : path.endsWith(".wav") ? "audio/wav" : path.endsWith(".html") ? "text/html" : "application/octet-stream";
        return new Reply(200, type, bytes);
    }

    /* ---------------------------------------------------------------------------------------
            Sessions and login
       --------------------------------------------------------------------------------------- */

    /** The logged-in account, or null for anonymous calls (default, missing or dead token). */
    private Map<String, Object> viewer(Req r) {
        Object[] session = sessions.get(str(r.header("AUTH_TOKEN")));
        if (session == null || LocalDateTime.now().isAfter((LocalDateTime) session[1]))
            return null;
        return byID("accounts", "accountID", (Long) session[0]);
    }

    /** The logged-in account for calls that need a login: 401, with WWW-Authenticate for a dead session. */
    private Map<String, Object> me(Req r) {
        Map<String, Object> me = viewer(r);
        if (me == null) {
            String token = str(r.header("AUTH_TOKEN"));
            sessions.remove(token);
            throw new Fail(401, "Login required", !token.isEmpty() && !token.equals(ANONYMOUS_TOKEN));
        }
        return me;
    }

    private String newSession(Map<String, Object> account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Object[]{accountID(account), LocalDateTime.now().plusHours(SESSION_HOURS)});
        return token;
    }

    /** Basic-auth login (a session token when asked with token=1), or the user of the session. */
    private Object user(Req r) {
        String authorization = str(r.header("Authorization"));
        if (!authorization.startsWith("Basic "))
            return userInfo(me(r), r.header("AUTH_TOKEN"));
        String[] login = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        Map<String, Object> account = find(list("accounts"), x -> str(x.get("_loginID")).equalsIgnoreCase(login[0]) && login.length == 2 && login[1].equals(x.get("_password")));
        if (account == null)
            throw new Fail(401, "Wrong login ID or password");
        return userInfo(account, r.flag("token") ? newSession(account) : null);
    }

    private Map<String, Object> userInfo(Map<String, Object> account, String token) {
        return obj("token", token, "accountID", account.get("accountID"), "loginID", account.get("_loginID"), "name", account.get("name"),
                "roleTypes", account.get("_roleTypes"), "organizationIDs", orgIDs(account),
                "permissions", account.get("_permissions"), "canLoginToCommunityApp", !Boolean.FALSE.equals(account.get("_canLogin")));
    }

    /** Facebook or Google login: every account linked to the provider, each with its own session. */
    private Object thirdPartyLogin(String provider, boolean tokenKnown) {
        if (!tokenKnown)
            return obj("ERROR", "The " + provider.toLowerCase() + " sign-in could not be verified.");
        List<Object> accounts = new ArrayList<>();
        for (Map<String, Object> a : where("accounts", x -> list(x, "_thirdParty").contains(provider))) {
            List<Object> orgNames = new ArrayList<>();
            for (long orgID : orgIDs(a))
                orgNames.add(byID("organizations", "organizationID", orgID).get("name"));
            accounts.add(obj("token", newSession(a), "myID", a.get("_loginID"), "name", a.get("name"),
                    "roleType", list(a, "_roleTypes").get(0), "orgNames", orgNames));
        }
        if (accounts.isEmpty())
            return obj("ERROR", "No account is linked to this sign-in.");
        return obj("SUCCESS", accounts);
    }

    /* ---------------------------------------------------------------------------------------
            District search and organizations
       --------------------------------------------------------------------------------------- */

    /** The seed's district, then the other districts the search knows (otherDistricts: name, host, place, info). */
    private List<Map<String, Object>> districts() {
        List<Map<String, Object>> all = new ArrayList<>(List.of(district));
        all.addAll(list("otherDistricts"));
        return all;
    }

    private Object schoolSearch(Req r) {
        String query = r.param("searchString");
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> d : districts()) {
            boolean match = query != null
                    ? !query.isBlank() && str(d.get("name")).toLowerCase().contains(query.trim().toLowerCase())
                    : km(d, Double.parseDouble(r.param("latitude")), Double.parseDouble(r.param("longitude"))) <= num(d.get("searchRadiusKm"));
            if (match)
                found.add(obj("name", d.get("name"), "virtualHost", d.get("virtualHost")));
        }
        return found;
    }

    /** The public info of the district at the called host; another district's info names its own login options. */
    private Object organizationInfo(Req r) {
        Map<String, Object> d = find(districts(), x -> r.host().equals(x.get("virtualHost")));
        if (d != null && d != district)
            return with(map(d.get("info")), "orgName", d.get("name"));
        Map<String, Object> info = copy(map(district.get("info")));
        List<Object> options = new ArrayList<>();
        if (find(list("accounts"), x -> list(x, "_thirdParty").contains("FACEBOOK")) != null)
            options.add("Facebook");
        if (find(list("accounts"), x -> list(x, "_thirdParty").contains("GOOGLE")) != null)
            options.add("Google");
        info.put("thirdPartyLoginOptions", options);
        info.put("orgName", district.get("name"));
        return info;
    }

    private Object organizations(Req r) {
        if (r.flag("loginOrg"))
            return byID("organizations", "organizationID", num(district.get("loginOrgID")));
        return list("organizations");
    }

    /** The organizations whose area (a circle of _radiusKm) holds the point, grouped by type. */
    private Object organizationsAt(Req r) {
        double lat = Double.parseDouble(r.param("latitude")), lng = Double.parseDouble(r.param("longitude"));
        Map<String, Object> byType = new LinkedHashMap<>();
        for (Map<String, Object> o : list("organizations"))
            if (km(o, lat, lng) <= ((Number) o.getOrDefault("_radiusKm", 0)).doubleValue())
                maps(byType.computeIfAbsent(str(o.get("type")), k -> new ArrayList<>())).add(obj("id", o.get("organizationID")));
        return obj("organizations", byType);
    }

    /* ---------------------------------------------------------------------------------------
            Home screen
       --------------------------------------------------------------------------------------- */

    private Object home(Req r) {
        Map<String, Object> me = viewer(r);
        long loginOrg = num(district.get("loginOrgID"));
        Set<Long> orgs = new HashSet<>(List.of(loginOrg));
        if (me != null)
            orgs.addAll(orgIDs(me));
        Map<String, Object> home = copy(map(district.get("home")));
        home.put("loginOrgID", loginOrg);

        List<Object> buttons = new ArrayList<>();
        for (Map<String, Object> button : list("buttons")) {
            String type = str(button.get("type"));
            if (type.equals("LOGIN") && me != null || (type.equals("MYACCOUNT") || type.equals("ACCOUNT")) && me == null)
                continue;
            if (type.equals("ACCOUNT")) {
                for (Map<String, Object> relative : relatives(me))
                    buttons.add(with(button, "accountID", relative.get("accountID"), "title", relative.get("name")));
            } else {
                buttons.add(type.equals("MYACCOUNT") ? with(button, "accountID", me.get("accountID")) : button);
            }
        }
        home.put("buttons", buttons);
        if (me != null)
            home.put("accountInfo", with(accountOut(me, me), "canConfigureAlerts", !alertTypesFor(me).isEmpty()));

        List<Map<String, Object>> feeds = where("feeds", f -> is(f, "type", "RSS") && orgs.contains(num(f.get("organizationID"))));
        home.put("feeds", feeds);
        Set<Long> newsFeeds = new HashSet<>();
        for (Map<String, Object> f : feeds)
            if (num(f.get("mashID")) == 1)
                newsFeeds.add(num(f.get("feedID")));
        home.put("latestNewsFeedEntries", topStories(newsFeeds));
        home.put("superHasBio", !str(district.get("superBio")).isEmpty());
        home.put("superHasFeeds", !where("feeds", f -> num(f.get("mashID")) == 3).isEmpty());
        for (String service : new String[]{"Facebook", "Twitter", "YouTube"}) {
            List<Map<String, Object>> social = where("feeds", f -> is(f, "type", service));
            home.put("hasMultiple" + service + "Feeds", social.size() > 1);
            if (!social.isEmpty())
                home.put("default" + service + "Feed", first(social, f -> num(f.get("organizationID")) == loginOrg));
        }
        home.put("hasSportsFeeds", !where("feeds", f -> num(f.get("mashID")) == 2).isEmpty());
        for (String[] kind : new String[][]{{"SPORTSCORE", "SportsScoreLink"}, {"SPORTWEBSITE", "SportsWebSite"}}) {
            List<Map<String, Object>> links = where("links", l -> is(l, "type", kind[0]));
            home.put("has" + kind[1], !links.isEmpty());
            home.put("hasMultiple" + kind[1] + "s", links.size() > 1);
            if (!links.isEmpty())
                home.put("default" + kind[1], first(links, l -> num(l.get("orgID")) == loginOrg));
        }
        home.put("tipLineCategories", seed.get("tipCategories"));
        for (String suffix : new String[]{"", "_CAFETERIA"}) {
            String category = suffix.isEmpty() ? "DEFAULT" : "CAFETERIA";
            List<Map<String, Object>> natives = where("calendars", c -> is(c, "type", "NATIVE") && is(c, "category", category));
            List<Map<String, Object>> webs = where("calendars", c -> is(c, "type", "WEB") && is(c, "category", category));
            home.put("hasNativeCals" + suffix, !natives.isEmpty());
            home.put("hasWebCals" + suffix, !webs.isEmpty());
            home.put("hasMultipleWebCals" + suffix, webs.size() > 1);
            if (!webs.isEmpty())
                home.put("defaultWebCalendar" + suffix, webs.get(0));
            natives.removeIf(c -> !orgs.contains(num(c.get("organizationID"))));
            home.put("calendars" + suffix, natives);
        }
        home.put("mediaSources", where("mediaSources", s -> orgs.contains(num(s.get("organizationID")))));
        List<Object> tracks = new ArrayList<>();
        for (Map<String, Object> track : list("tracks"))
            tracks.add(with(track, "eventCount", where("events", e -> list(e, "_tracks").contains(track.get("id"))).size()));
        home.put("calendarTracks", tracks);
        home.put("singleBusinessTypeID", list("businessTypes").size() == 1 ? list("businessTypes").get(0).get("businessTypeID") : 0);
        Map<String, Object> directories = new LinkedHashMap<>();
        for (Map<String, Object> d : list("directories")) {
            List<Long> dirOrgs = directoryOrgIDs(d);
            directories.put(str(d.get("directoryID")), obj("hasMultipleOrgs", dirOrgs.size() > 1, "type", d.get("type"), "orgID", dirOrgs.isEmpty() ? 0 : dirOrgs.get(0)));
        }
        home.put("directoryInfo", directories);
        home.put("lastRequestDateTime", LocalDateTime.now(ZoneOffset.UTC).format(DATE));
        return home;
    }

    /* ---------------------------------------------------------------------------------------
            Stream
       --------------------------------------------------------------------------------------- */

    /** The followed sources merged by time, with org statuses; cached items that are gone come back as invalid. */
    private Object stream(Req r) {
        Map<String, Object> me = viewer(r);
        Set<Long> feedIDs = ids(r.param("feedIDs")), calendarIDs = ids(r.param("calendarIDs")),
                sourceIDs = ids(r.param("mediaSourceIDs")), orgIDs = ids(r.param("organizationIDs"));
        List<Object> order = new ArrayList<>();
        Map<String, Object> out = obj("status", new ArrayList<>(), "order", order);
        for (String group : new String[]{"feedEntries", "media", "calendarEvents", "messages", "alerts", "calendars", "mediaSources"})
            out.put(group, new LinkedHashMap<>());

        for (Map<String, Object> e : newest(entriesOf(feedIDs), "dateTime", 20))
            add(out, "feedEntries", e.get("feedEntryID"), e.get("dateTime"), entryOut(e, true));
        for (Map<String, Object> m : newest(where("media", x -> sourceIDs.contains(num(x.get("sourceID")))), "created", 20)) {
            add(out, "media", m.get("id"), m.get("created"), mediaOut(m));
            map(out.get("mediaSources")).put(str(m.get("sourceID")), byID("mediaSources", "sourceID", num(m.get("sourceID"))));
        }
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        for (Map<String, Object> e : list("events")) {
            LocalDateTime start = time(e.get("startDateTime"));
            if (calendarIDs.contains(num(e.get("calendarID"))) && start.isAfter(now.minusDays(1)) && start.isBefore(now.plusDays(30))) {
                add(out, "calendarEvents", e.get("eventInstanceID"), e.get("startDateTime"), eventOut(e));
                map(out.get("calendars")).put(str(e.get("calendarID")), byID("calendars", "calendarID", num(e.get("calendarID"))));
            }
        }
        List<Map<String, Object>> messages = visibleMessages(me, orgIDs);
        for (Map<String, Object> m : messages)
            add(out, "messages", m.get("messageID"), m.get("date"), messageOut(m, me));
        if (me != null)
            for (Map<String, Object> alert : myAlerts(me))
                if (!"CafeteriaBalance".equals(alert.get("alertType"))) // the stream shows academic alerts; the balance stays in the inbox
                    add(out, "alerts", alert.get("id"), alert.get("creationDateTime"), alert);
        for (Map<String, Object> o : list("organizations"))
            if (orgIDs.contains(num(o.get("organizationID"))) && !str(o.get("statusName")).isEmpty())
                maps(out.get("status")).add(obj("statusStartTime", o.get("statusStartTime"), "orgID", o.get("organizationID"), "orgName", o.get("name"),
                        "orgPicThumbnailUrl", o.get("thumbnail"), "statusName", o.get("statusName"),
                        "statusDescription", o.get("statusDescription"), "directoryID", o.get("directoryID")));

        Map<String, Object> cached = r.param("cachedItems") == null ? obj() : map(Json.parse(r.param("cachedItems")));
        Set<Long> visible = new HashSet<>();
        for (Map<String, Object> m : messages)
            visible.add(num(m.get("messageID")));
        List<Object> invalidMessages = new ArrayList<>(), invalidEntries = new ArrayList<>();
        Set<Object> ignoredSources = new LinkedHashSet<>();
        for (Object key : list(cached, "messages"))
            if (!visible.contains(num(key)))
                invalidMessages.add(num(key));
        for (Object key : list(cached, "feedEntries"))
            if (byID("feedEntries", "feedEntryID", num(key)) == null)
                invalidEntries.add(num(key));
        for (Object key : list(cached, "media")) {
            Map<String, Object> m = byID("media", "id", num(key));
            if (m != null && !sourceIDs.contains(num(m.get("sourceID"))))
                ignoredSources.add(m.get("sourceID"));
        }
        out.put("invalidMessageIDs", invalidMessages);
        out.put("invalidFeedEntryIDs", invalidEntries);
        out.put("ignoredMediaFeeds", obj("unselected", new ArrayList<>(ignoredSources)));
        return out;
    }

    private static void add(Map<String, Object> stream, String group, Object key, Object time, Map<String, Object> detail) {
        maps(stream.get("order")).add(obj("group", group, "key", str(key), "time", time));
        map(stream.get(group)).put(str(key), detail);
    }

    /* ---------------------------------------------------------------------------------------
            Feeds and entries
       --------------------------------------------------------------------------------------- */

    private Object feeds(Req r) {
        return where("feeds", f -> (r.param("type") == null || is(f, "type", r.param("type")))
                && (r.param("organizationID") == null || num(f.get("organizationID")) == num(r.param("organizationID")))
                && (r.param("mashID") == null || num(f.get("mashID")) == num(r.param("mashID"))));
    }

    /** Entries of the feeds within the district's maximum age. */
    private List<Map<String, Object>> entriesOf(Set<Long> feedIDs) {
        String maxAge = str(district.get("maxAge"));
        int days = maxAge.equals("day") ? 1 : maxAge.equals("week") ? 7 : maxAge.equals("month") ? 31 : 366;
        LocalDateTime oldest = LocalDateTime.now(ZoneOffset.UTC).minusDays(days);
        return where("feedEntries", e -> feedIDs.contains(num(e.get("feedID"))) && time(e.get("dateTime")).isAfter(oldest));
    }

    private List<Object> topStories(Set<Long> feedIDs) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : newest(entriesOf(feedIDs), "dateTime", 5))
            out.add(entryOut(e, true));
        return out;
    }

    private Object feedEntryIDs(Req r) {
        long mash = num(r.param("mashID"));
        Set<Long> feedIDs = ids(r.param("feedIDs"));
        feedIDs.removeIf(f -> byID("feeds", "feedID", f) == null || num(byID("feeds", "feedID", f).get("mashID")) != mash);
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> e : newest(entriesOf(feedIDs), "dateTime", 1000))
            ids.add(e.get("feedEntryID"));
        return obj("feedEntryIDs", ids, "maxAge", district.get("maxAge"));
    }

    /** One entry (feedEntryID), or those of an {id: modified} map that are new or changed. */
    private Object feedEntries(Req r) {
        if (r.param("feedEntryID") != null)
            return entryOut(found(byID("feedEntries", "feedEntryID", num(r.param("feedEntryID")))), r.flag("includeSummary"));
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Object> known : map(Json.parse(str(r.param("entries")))).entrySet()) {
            Map<String, Object> e = byID("feedEntries", "feedEntryID", num(known.getKey()));
            if (e != null && !e.get("lastModified").equals(known.getValue()))
                out.add(entryOut(e, true));
        }
        return out;
    }

    private Map<String, Object> entryOut(Map<String, Object> e, boolean summary) {
        Map<String, Object> feed = byID("feeds", "feedID", num(e.get("feedID")));
        Map<String, Object> org = byID("organizations", "organizationID", num(feed.get("organizationID")));
        Map<String, Object> out = with(e, "organizationID", org.get("organizationID"), "mashID", feed.get("mashID"), "feedType", feed.get("type"),
                "orgName", org.get("name"), "orgThumbnailUrl", org.get("thumbnail"));
        if (!summary)
            out.remove("summary");
        return out;
    }

    /* ---------------------------------------------------------------------------------------
            Calendars
       --------------------------------------------------------------------------------------- */

    private Object calendars(Req r) {
        return where("calendars", c -> is(c, "type", r.param("type"))
                && (r.param("organizationID") == null || num(c.get("organizationID")) == num(r.param("organizationID"))));
    }

    /** Events of the calendars overlapping the months, and per calendar the ids of all of them. */
    private Object calendarEvents(Req r) {
        List<LocalDateTime> months = new ArrayList<>();
        for (String month : str(r.param("months")).split(","))
            if (!month.isBlank())
                months.add(time(month.trim()));
        Map<String, Object> idsByCalendar = new LinkedHashMap<>(), events = new LinkedHashMap<>();
        for (long calendarID : ids(r.param("calendarIDs"))) {
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> e : where("events", x -> num(x.get("calendarID")) == calendarID)) {
                LocalDateTime start = time(e.get("startDateTime")), end = time(e.get("endDateTime"));
                if (months.stream().anyMatch(m -> start.isBefore(m.plusMonths(1)) && end.isAfter(m))) {
                    ids.add(e.get("eventInstanceID"));
                    events.put(str(e.get("eventInstanceID")), eventOut(e));
                }
            }
            idsByCalendar.put(String.valueOf(calendarID), ids);
        }
        return obj("eventInstanceIDs", idsByCalendar, "events", events);
    }

    private Object trackEvents(long trackID) {
        found(byID("tracks", "id", trackID));
        Map<String, Object> calendars = new LinkedHashMap<>();
        List<Object> events = new ArrayList<>();
        for (Map<String, Object> e : where("events", x -> list(x, "_tracks").contains(trackID))) {
            events.add(eventOut(e));
            calendars.put(str(e.get("calendarID")), byID("calendars", "calendarID", num(e.get("calendarID"))));
        }
        return obj("calendars", calendars, "calendarEvents", events);
    }

    private Map<String, Object> eventOut(Map<String, Object> e) {
        Map<String, Object> calendar = byID("calendars", "calendarID", num(e.get("calendarID")));
        Map<String, Object> org = byID("organizations", "organizationID", num(calendar.get("organizationID")));
        return with(e, "organizationID", org.get("organizationID"), "calendarName", calendar.get("name"), "orgName", org.get("name"),
                "orgThumbnailUrl", org.get("thumbnail"));
    }

    /* ---------------------------------------------------------------------------------------
            Media and links
       --------------------------------------------------------------------------------------- */

    private Object media(Req r) {
        Set<Long> sources = ids(r.param("sourceIDs"));
        int limit = (int) Math.max(1, num(r.param("limit"))), page = (int) num(r.param("page"));
        List<Map<String, Object>> all = newest(where("media", m -> sources.contains(num(m.get("sourceID")))), "created", 1000);
        List<Object> order = new ArrayList<>();
        Map<String, Object> media = new LinkedHashMap<>();
        for (Map<String, Object> m : all.subList(Math.min(all.size(), page * limit), Math.min(all.size(), (page + 1) * limit))) {
            order.add(str(m.get("id")));
            media.put(str(m.get("id")), mediaOut(m));
        }
        return obj("order", order, "media", media, "maxAge", district.get("maxAge"), "hasMoreMatches", all.size() > (page + 1) * limit);
    }

    private Map<String, Object> mediaOut(Map<String, Object> m) {
        Map<String, Object> source = byID("mediaSources", "sourceID", num(m.get("sourceID")));
        Map<String, Object> org = byID("organizations", "organizationID", num(source.get("organizationID")));
        return with(m, "organizationID", org.get("organizationID"), "sourceType", source.get("type"), "groupName", source.get("name"),
                "combinedDescription", str(m.get("title")).isEmpty() ? m.get("description") : m.get("title") + " - " + str(m.get("description")),
                "orgName", org.get("name"), "orgThumbnail", org.get("thumbnail"), "orgThumbnailUrl", org.get("thumbnail"));
    }

    private Object links(Req r) {
        return where("links", l -> is(l, "type", r.param("type"))
                && (r.param("organizationID") == null || num(l.get("orgID")) == num(r.param("organizationID"))));
    }

    /* ---------------------------------------------------------------------------------------
            Inbox
       --------------------------------------------------------------------------------------- */

    /** Public messages (key "anonymous") of the organizations, and the user's own messages, less those the user deleted. */
    private List<Map<String, Object>> visibleMessages(Map<String, Object> me, Set<Long> orgIDs) {
        List<Map<String, Object>> out = newest(where("messages", m -> m.containsKey("anonymous")
                ? orgIDs.contains(num(m.get("organizationID")))
                : me != null && list(m, "_recipients").contains(accountID(me))), "date", 1000);
        out.removeIf(m -> me != null && marked("hidden", me).contains(num(m.get("messageID"))));
        return out;
    }

    private Object inbox(Req r) {
        Map<String, Object> me = viewer(r);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : visibleMessages(me, ids(r.param("organizationIDs"))))
            out.add(messageOut(m, me));
        return out;
    }

    /** A public message, or one of the user's own (a call that needs the login). */
    private Map<String, Object> visibleMessage(Req r, long messageID) {
        Map<String, Object> m = found(byID("messages", "messageID", messageID));
        if (!m.containsKey("anonymous") && !list(m, "_recipients").contains(accountID(me(r))))
            throw new Fail(404, "Not found");
        return m;
    }

    private Map<String, Object> messageOut(Map<String, Object> m, Map<String, Object> me) {
        Map<String, Object> org = byID("organizations", "organizationID", num(m.get("organizationID")));
        List<Object> attachments = new ArrayList<>();
        for (Map<String, Object> a : maps(m.get("attachments")))
            attachments.add(with(a, "size", staticFile(str(a.get("url"))).toFile().length()));
        return with(m, "new", me != null && marked("read", me).contains(num(m.get("messageID"))) ? 0 : 1,
                "hasAttachment", !attachments.isEmpty(), "attachments", attachments, "raw", m.get("plaintext"),
                "organizationName", org.get("name"), "orgThumbnailUrl", org.get("thumbnail"));
    }

    /** One message in full: one listed without its plain text gets it from its HTML. */
    private Map<String, Object> fullMessage(Map<String, Object> m, Map<String, Object> me) {
        Map<String, Object> out = messageOut(m, me);
        if (str(out.get("plaintext")).isEmpty())
            out.put("plaintext", str(m.get("message")).replaceAll("<[^>]*>", ""));
        return out;
    }

    private Object audio(Map<String, Object> m) {
        if (m.get("_audio") == null)
            throw new Fail(404, "No audio");
        return file(str(m.get("_audio")));
    }

    /* ---------------------------------------------------------------------------------------
            Alerts and triggers
       --------------------------------------------------------------------------------------- */

    /** Alerts of the user and the user's relatives, less those the user deleted. */
    private List<Map<String, Object>> myAlerts(Map<String, Object> me) {
        Set<Long> students = new HashSet<>(List.of(accountID(me)));
        for (Map<String, Object> relative : relatives(me))
            students.add(accountID(relative));
        return newest(where("alerts", x -> students.contains(num(x.get("studentAccountID"))) && !marked("deleted", me).contains(id(x))), "creationDateTime", 1000);
    }

    private Object alerts(Req r) {
        Map<String, Object> me = me(r);
        String only = r.param("alertType");
        List<Map<String, Object>> mine = myAlerts(me);
        Map<String, Object> byType = new LinkedHashMap<>();
        List<Object> details = new ArrayList<>();
        for (Map<String, Object> type : list("alertTypes")) {
            String name = str(type.get("alertType"));
            List<Map<String, Object>> ofType = new ArrayList<>(mine);
            ofType.removeIf(x -> !is(x, "alertType", name));
            if (only != null ? !name.equals(only) : ofType.isEmpty())
                continue;
            byType.put(name, ofType);
            details.add(obj("alertType", name, "description", type.get("description"),
                    "unviewedCount", ofType.stream().filter(x -> !marked("viewed", me).contains(id(x))).count(),
                    "cafeteriaLink", type.get("cafeteriaLink")));
        }
        return obj("alerts", byType, "alertDetail", details);
    }

    private Object markAlerts(Req r, String what, Object answer) {
        Map<String, Object> me = me(r);
        for (Map<String, Object> alert : myAlerts(me))
            if (is(alert, "alertType", r.param("alertType")))
                marked(what, me).add(id(alert));
        return answer;
    }

    /** Alert types an account may set: those without roles for everyone, the others for their roles. */
    private List<Map<String, Object>> alertTypesFor(Map<String, Object> account) {
        return where("alertTypes", t -> account != null && list(t, "_roles").stream().anyMatch(list(account, "_roleTypes")::contains));
    }

    private Object alertTriggers(Map<String, Object> me) {
        List<Map<String, Object>> types = where("alertTypes", t -> list(t, "_roles").isEmpty());
        types.addAll(alertTypesFor(me));
        List<Object> out = new ArrayList<>();
        Map<String, Map<String, Object>> mine = me == null ? Map.of() : triggers.getOrDefault(accountID(me), Map.of());
        for (Map<String, Object> type : types) {
            Map<String, Object> trigger = obj("alertType", type.get("alertType"), "shortDescription", type.get("shortDescription"), "mobile", type.get("mobile"));
            if (type.containsKey("threshold"))
                trigger.put("threshold", type.get("threshold"));
            trigger.putAll(mine.getOrDefault(str(type.get("alertType")), Map.of()));
            out.add(trigger);
        }
        return out;
    }

    /** A user's trigger (alertType), or this device's subscription to organizations (token, organizationIDs, enabled). */
    private Object putAlertTrigger(Req r) {
        if (r.param("alertType") != null) {
            Map<String, Object> setting = obj("mobile", r.flag("mobile"));
            if (r.param("threshold") != null)
                setting.put("threshold", r.param("threshold"));
            triggers.computeIfAbsent(accountID(me(r)), k -> new HashMap<>()).put(r.param("alertType"), setting);
        } else {
            Set<Long> followed = subscriptions.computeIfAbsent(str(r.param("token")), k -> new HashSet<>());
            if (r.flag("enabled"))
                followed.addAll(ids(r.param("organizationIDs")));
            else
                followed.removeAll(ids(r.param("organizationIDs")));
        }
        return obj();
    }

    /* ---------------------------------------------------------------------------------------
            Accounts and directories
       --------------------------------------------------------------------------------------- */

    /** An account as its owner, a relative or (directoryView) anyone sees it; its events are those it is a contact of. */
    private Map<String, Object> accountOut(Map<String, Object> a, Map<String, Object> me) {
        List<Object> orgs = new ArrayList<>(), relationships = new ArrayList<>(), sections = new ArrayList<>(), events = new ArrayList<>();
        Map<String, Object> calendars = new LinkedHashMap<>();
        for (long orgID : orgIDs(a)) {
            Map<String, Object> org = byID("organizations", "organizationID", orgID);
            orgs.add(obj("id", orgID, "name", org.get("name"), "phoneNumber", org.get("phoneNumber")));
        }
        for (Map<String, Object> e : list("events"))
            if (maps(e.get("accounts")).stream().anyMatch(x -> num(x.get("accountID")) == accountID(a))) {
                events.add(eventOut(e));
                calendars.put(str(e.get("calendarID")), byID("calendars", "calendarID", num(e.get("calendarID"))));
            }
        Map<String, Object> out = with(a, "organizations", orgs, "calendarEvents", events, "calendars", calendars);
        if (me != a)
            out.remove("deliveryAddresses");
        if (me == null)
            return out;
        for (Map<String, Object> rel : maps(a.get("_relatives"))) {
            Map<String, Object> relative = byID("accounts", "accountID", num(rel.get("id")));
            relationships.add(obj("type", rel.get("type"), "relativeAccountID", relative.get("accountID"), "relativeName", relative.get("name"),
                    "thumbnail", relative.get("profilePicUrl"), "viewable", true));
        }
        for (Object c : list(a, "_classes"))
            sections.add(obj("name", map(c).get("name")));
        out.put("relationships", relationships);
        out.put("sections", sections);
        return out;
    }

    private Object account(Req r, long accountID) {
        Map<String, Object> a = found(byID("accounts", "accountID", accountID));
        if (r.flag("directoryView")) {
            if (!list(a, "_roleTypes").contains("STAFF"))
                throw new Fail(404, "Not found");
            return accountOut(a, null);
        }
        Map<String, Object> me = me(r);
        if (a != me && !relatives(me).contains(a)) {
            // Others see a staff member as the directory does.
            if (!list(a, "_roleTypes").contains("STAFF"))
                throw new Fail(403, "Not allowed");
            return accountOut(a, null);
        }
        return accountOut(a, me);
    }

    /** The user's own account, for calls that change it. */
    private Map<String, Object> self(Req r, long accountID) {
        Map<String, Object> me = me(r);
        if (accountID(me) != accountID)
            throw new Fail(403, "Not allowed");
        return me;
    }

    private Object changePassword(Req r, long accountID) {
        Map<String, Object> me = self(r, accountID);
        if (!str(r.param("currentPassword")).equals(me.get("_password")) || str(r.param("password")).isEmpty())
            throw new Fail(400, "The current password is wrong.");
        me.put("_password", r.param("password"));
        return obj("success", true);
    }

    private Map<String, Object> address(Req r, long accountID, long addressID) {
        return found(find(addresses(self(r, accountID)), d -> num(d.get("deliveryAddressID")) == addressID));
    }

    private static List<Map<String, Object>> addresses(Map<String, Object> account) {
        return maps(account.computeIfAbsent("deliveryAddresses", k -> new ArrayList<>()));
    }

    /** Creates or changes a contact address from the form the app sends for its type. */
    private Object saveAddress(Req r, long accountID, Map<String, Object> d) {
        List<Map<String, Object>> addresses = addresses(self(r, accountID));
        if (d.isEmpty()) {
            d.putAll(obj("deliveryAddressID", nextID++, "order", addresses.size() + 1, "enabled", true, "removeAllowed", true));
            addresses.add(d);
        }
        String type = r.param("phoneNumber") != null ? "PHONE" : r.param("emailAddress") != null ? "EMAIL" : "ADDRESS";
        d.put("type", type);
        for (String key : type.equals("PHONE") ? List.of("phoneNumber", "location") : type.equals("EMAIL") ? List.of("emailAddress")
                : List.of("addressLine1", "addressLine2", "city", "state", "postCode"))
            d.put(key, r.param(key));
        return d;
    }

    private Object putPicture(Req r, long accountID) {
        Map<String, Object> a = ownOrRelative(r, accountID);
        byte[] picture = r.files.get("profilePicture");
        if (picture == null)
            throw new Fail(400, "No picture");
        String url = "/static/uploads/profile-" + accountID + "-" + nextID++ + ".png";
        uploads.put(url, picture);
        a.put("profilePicUrl", url);
        return obj("profilePicURL", url);
    }

    /** The user's own account or a relative's, which the user may read and whose picture the user may change. */
    private Map<String, Object> ownOrRelative(Req r, long accountID) {
        Map<String, Object> a = found(byID("accounts", "accountID", accountID));
        Map<String, Object> me = me(r);
        if (a != me && !relatives(me).contains(a))
            throw new Fail(403, "Not allowed");
        return a;
    }

    private List<Object> studentData(Req r, long accountID, String key) {
        return list(ownOrRelative(r, accountID), key);
    }

    private Object accountClass(Req r, long accountID, long classID) {
        Map<String, Object> c = found(find(maps(studentData(r, accountID, "_classes")), x -> id(x) == classID));
        return obj("class", c, "assignments", filter(studentData(r, accountID, "_assignments"), "classID", String.valueOf(classID)));
    }

    private Object assignments(Req r, long accountID) {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        List<Object> out = filter(studentData(r, accountID, "_assignments"), "classID", r.param("classID"));
        out.removeIf(x -> r.flag("upcoming") && time(map(x).get("dueDate")).isBefore(now) || r.flag("missing") && !Boolean.TRUE.equals(map(x).get("missing")));
        return obj("assignments", out);
    }

    /** Staff directory search: one directory (directoryID), or all staff (roleType); by role, name or title. */
    private Object accounts(Req r) {
        if (r.param("searchString") == null)
            return accountRows(staffIn(Set.of(num(r.param("organizationID"))), ids(r.param("roleIDs")), null));
        Map<String, Object> dir = r.param("directoryID") == null ? null : found(byID("directories", "directoryID", num(r.param("directoryID"))));
        List<Map<String, Object>> staff = staffIn(dir == null ? null : new HashSet<>(directoryOrgIDs(dir)), Set.of(), r.param("searchString"));
        if (dir == null)
            return obj("accounts", accountRows(staff));
        List<Object> groups = new ArrayList<>();
        for (Map<String, Object> role : list("roles")) {
            List<Map<String, Object>> inRole = new ArrayList<>(staff);
            inRole.removeIf(x -> num(x.get("_roleID")) != id(role));
            if (!inRole.isEmpty())
                groups.add(obj("roleName", role.get("name"), "accounts", accountRows(inRole.subList(0, Math.min(10, inRole.size())))));
            if (inRole.size() > 10)
                groups.add(obj("roleName", "hasMoreMatches"));
        }
        return groups;
    }

    private List<Map<String, Object>> staffIn(Set<Long> orgIDs, Set<Long> roleIDs, String search) {
        return where("accounts", a -> list(a, "_roleTypes").contains("STAFF")
                && (orgIDs == null || orgIDs.stream().anyMatch(orgIDs(a)::contains))
                && (roleIDs.isEmpty() || roleIDs.contains(num(a.get("_roleID"))))
                && (search == null || (str(a.get("name")) + " " + str(a.get("title"))).toLowerCase().contains(search.toLowerCase())));
    }

    private List<Object> accountRows(List<Map<String, Object>> accounts) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> a : accounts) {
            Map<String, Object> org = byID("organizations", "organizationID", orgIDs(a).get(0));
            rows.add(obj("accountID", a.get("accountID"), "sortName", a.get("_sortName"), "name", a.get("name"), "title", a.get("title"),
                    "orgName", org.get("name"), "thumbnail", a.get("profilePicUrl")));
        }
        return rows;
    }

    private List<Long> directoryOrgIDs(Map<String, Object> d) {
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> group : maps(d.get("orgGroups")))
            for (Object id : list(group, "organizationIDs"))
                ids.add(num(id));
        return ids;
    }

    /** A directory with, for each of its organizations, the staff role groups and the VIPs. */
    private Object directory(long directoryID) {
        Map<String, Object> d = found(byID("directories", "directoryID", directoryID));
        Map<String, Object> orgs = new LinkedHashMap<>();
        for (long orgID : directoryOrgIDs(d)) {
            List<Map<String, Object>> staff = staffIn(Set.of(orgID), Set.of(), null);
            List<Object> roleGroups = new ArrayList<>(), vips = new ArrayList<>();
            for (Map<String, Object> role : list("roles"))
                if (staff.stream().anyMatch(a -> num(a.get("_roleID")) == id(role)))
                    roleGroups.add(obj("name", role.get("name"), "roleIDs", str(role.get("id"))));
            for (Map<String, Object> a : staff)
                if (Boolean.TRUE.equals(a.get("_vip")))
                    vips.add(obj("accountID", a.get("accountID"), "name", a.get("name"), "title", a.get("title"), "thumbnail", a.get("profilePicUrl")));
            orgs.put(String.valueOf(orgID), obj("roleGroups", roleGroups, "vips", vips));
        }
        return with(d, "organizations", orgs);
    }

    /* ---------------------------------------------------------------------------------------
            Businesses and tips
       --------------------------------------------------------------------------------------- */

    private Object businessTypes() {
        Map<String, Object> names = new LinkedHashMap<>();
        List<Object> order = new ArrayList<>();
        for (Map<String, Object> t : list("businessTypes")) {
            names.put(str(t.get("businessTypeID")), t.get("name"));
            order.add(t.get("businessTypeID"));
        }
        return obj("businessTypeDict", names, "businessTypeOrder", order);
    }

    private Object businessTags(long typeID) {
        Set<Object> tags = new LinkedHashSet<>();
        for (Map<String, Object> b : where("businesses", x -> num(x.get("businessTypeID")) == typeID))
            tags.addAll(list(b, "tags"));
        List<Object> out = new ArrayList<>();
        for (Object tag : tags)
            out.add(obj("name", tag));
        return out;
    }

    /** Categories (a type's tags) and businesses whose name (or tag) holds the words; one business a page, so the seed's few page. */
    private Object businessSearch(Req r) {
        String q = str(r.param("searchString")).trim().toLowerCase();
        int page = (int) num(r.param("page"));
        List<Object> categories = new ArrayList<>(), found = new ArrayList<>();
        for (Map<String, Object> b : list("businesses")) {
            Object typeName = byID("businessTypes", "businessTypeID", num(b.get("businessTypeID"))).get("name");
            for (Object tag : list(b, "tags")) {
                Object category = obj("businessTypeID", b.get("businessTypeID"), "businessTypeName", typeName, "name", tag);
                if (page == 0 && str(tag).toLowerCase().contains(q) && !categories.contains(category))
                    categories.add(category);
            }
            if ((str(b.get("name")) + " " + list(b, "tags")).toLowerCase().contains(q)) {
                found.add(obj("id", b.get("businessID"), "businessTypeID", b.get("businessTypeID"), "businessTypeName", typeName,
                        "name", b.get("name"), "addressLine1", b.get("addressLine1"), "imageURL", b.get("imageURL")));
            }
        }
        return obj("categories", categories, "businesses", found.subList(Math.min(found.size(), page), Math.min(found.size(), page + 1)),
                "hasMoreMatches", found.size() > page + 1);
    }

    private Object tip(Req r) {
        if (str(r.param("text")).isBlank() || byID("organizations", "organizationID", num(r.param("organizationID"))) == null)
            throw new Fail(400, "A tip needs a text and an organization");
        Map<String, Object> tip = new LinkedHashMap<>(r.params);
        tip.put("photo", r.files.get("photo"));
        tips.add(tip);
        return obj("receiptMessage", String.format(str(district.get("tipReceipt")), tips.size()));
    }

    /* ---------------------------------------------------------------------------------------
            Helpers
       --------------------------------------------------------------------------------------- */

    private List<Long> orgIDs(Map<String, Object> account) {
        List<Long> ids = new ArrayList<>();
        for (Object id : list(account, "_orgIDs"))
            ids.add(num(id));
        return ids;
    }

    private List<Map<String, Object>> relatives(Map<String, Object> account) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> rel : maps(account.get("_relatives")))
            out.add(byID("accounts", "accountID", num(rel.get("id"))));
        return out;
    }

    /** The ids one user has marked (read, hidden, viewed, deleted). */
    private Set<Long> marked(String what, Map<String, Object> account) {
        return state.computeIfAbsent(what + "-" + accountID(account), k -> new HashSet<>());
    }

    private Object mark(String what, Map<String, Object> account, Object id, Object answer) {
        marked(what, account).add(num(id));
        return answer;
    }

    private Object valid(String list, String key, Req r) {
        List<Object> out = new ArrayList<>();
        for (long id : ids(r.param("ids")))
            if (byID(list, key, id) != null)
                out.add(id);
        return out;
    }

    private static List<Object> orgIDs(List<Map<String, Object>> items, String key) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> item : items)
            ids.add(num(item.get(key)));
        return new ArrayList<>(ids);
    }

    private static List<Object> filter(List<Object> items, String key, String value) {
        List<Object> out = new ArrayList<>(items);
        if (value != null)
            out.removeIf(x -> num(map(x).get(key)) != num(value));
        return out;
    }

    private Path staticFile(String url) {
        return staticDir.resolve(url.replaceFirst("^/static/", ""));
    }

    private static double km(Map<String, Object> place, double lat, double lng) {
        double lat1 = Math.toRadians(((Number) place.get("latitude")).doubleValue()), lat2 = Math.toRadians(lat);
        double dLng = Math.toRadians(lng - ((Number) place.get("longitude")).doubleValue());
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private static List<Map<String, Object>> newest(List<Map<String, Object>> items, String dateKey, int limit) {
        items.sort(Comparator.comparing((Map<String, Object> x) -> str(x.get(dateKey))).reversed());
        return new ArrayList<>(items.subList(0, Math.min(limit, items.size())));
    }

    private List<Map<String, Object>> list(String name) {
        return maps(seed.get(name));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? new ArrayList<>() : (List<Object>) v;
    }

    private List<Map<String, Object>> where(String list, Predicate<Map<String, Object>> test) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> item : list(list))
            if (test.test(item))
                out.add(item);
        return out;
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, Predicate<Map<String, Object>> test) {
        for (Map<String, Object> item : items)
            if (test.test(item))
                return item;
        return null;
    }

    private static Map<String, Object> first(List<Map<String, Object>> items, Predicate<Map<String, Object>> preferred) {
        Map<String, Object> best = find(items, preferred);
        return best != null ? best : items.get(0);
    }

    private Map<String, Object> byID(String list, String key, long id) {
        return find(list(list), x -> num(x.get(key)) == id);
    }

    private static <T> T found(T item) {
        if (item == null)
            throw new Fail(404, "Not found");
        return item;
    }

    private static boolean is(Map<String, Object> m, String key, String value) {
        return str(m.get(key)).equalsIgnoreCase(str(value));
    }

    private static long id(Map<String, Object> m) {
        return num(m.get("id"));
    }

    private static long accountID(Map<String, Object> account) {
        return account == null ? 0 : num(account.get("accountID"));
    }

    private static Set<Long> ids(String csv) {
        Set<Long> ids = new LinkedHashSet<>();
        for (String s : str(csv).split(","))
            if (s.trim().matches("-?\\d+"))
                ids.add(Long.parseLong(s.trim()));
        return ids;
    }

    static long num(Object o) {
        if (o instanceof Number)
            return ((Number) o).longValue();
        String s = str(o).trim();
        return s.matches("-?\\d+") ? Long.parseLong(s) : 0;
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static LocalDateTime time(Object date) {
        return LocalDateTime.parse(str(date), DATE);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Object o) {
        return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, Object> copy(Map<String, Object> m) {
        return new LinkedHashMap<>(m);
    }

    private static Map<String, Object> with(Map<String, Object> m, Object... keysAndValues) {
        Map<String, Object> out = copy(m);
        out.putAll(obj(keysAndValues));
        return out;
    }

    private static final Pattern RELATIVE_DATE = Pattern.compile("@([+-]?\\d+)(?: (\\d\\d):(\\d\\d))?");

    /** Turns the seed's relative dates into dates, in place. */
    @SuppressWarnings("unchecked")
    private static Object dates(Object v) {
        if (v instanceof Map)
            map(v).replaceAll((k, x) -> dates(x));
        else if (v instanceof List)
            ((List<Object>) v).replaceAll(District::dates);
        else if (v instanceof String) {
            Matcher m = RELATIVE_DATE.matcher((String) v);
            if (m.matches()) {
                LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(Long.parseLong(m.group(1)));
                LocalTime at = m.group(2) == null ? LocalTime.now(ZoneOffset.UTC).withNano(0)
                        : LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
                return day.atTime(at).format(DATE);
            }
        }
        return v;
    }

    /** An answer other than 200 with JSON or HTML. */
    static final class Reply {
        static final Reply NO_CONTENT = new Reply(204, null, null);
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** A failed call: its status, and for a dead session the WWW-Authenticate header. */
    static final class Fail extends RuntimeException {
        final int status;
        final boolean authenticate;

        Fail(int status, String message) {
            this(status, message, false);
        }

        Fail(int status, String message, boolean authenticate) {
            super(message);
            this.status = status;
            this.authenticate = authenticate;
        }
    }
}
