/*
 * Stand-in for the Catwalk app's own server, which can't be had (see CatwalkServer).
 * This is its in-memory store, seeded from stubs/server/seed.json: users and their tokens,
 * GOMC walks and TIMS runs, pictures and likes, gift takings and the claim forms. Every method
 * is synchronized; the list getters hand out copies, so tests can read what was recorded.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class ServerStore {

    /** The seed, relative to the working directory (the project root) */
    public static final String SEED_FILE = "stubs/server/seed.json";
    /** Pictures per page of /picture/gallery and /picture/my */
    public static final int PAGE_SIZE = 12;
    /** Pictures answered by /picture/latest */
    public static final int LATEST_COUNT = 10;

    /** Walk states, the app's StateConstants */
    public static final int WALKING = 1;
    public static final int PAUSED = 2;
    public static final int FINISHED = 3;

    /** Walk targets: a GOMC walk, a TIMS run, a Winter Duel walk (only given up) */
    public static final String GOMC = "gomc";
    public static final String TIMS = "tims";
    public static final String WINTER_DUEL = "wd";

    /** A refused request: HTTP status and message */
    public static class Failure extends RuntimeException {
        public final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static class User {
        public String _id;
        public String fb_id;
        public String first_name;
        public String last_name;
        public int gender;
        public String email;
        public String locale;
        public String birth_date = "";
        public String hometown;
        public String registration_id;
        public String created_date;
        public String updated_date;
    }

    /** A GOMC walk or a TIMS run; coordinates are "lng,lat,lng,lat,..." for runs, as the app sends them for walks */
    public static class Walk {
        public String _id;
        public String _user;
        public String target;
        public int state;
        public double distance;
        public long duration;
        public long total_elapsed_time;
        public String coordinates = "";
        public String created_date;
        public String updated_date;
    }

    /** A picture; those with an owner (_user) are the gallery, the others are plain images (links, gifts) */
    public static class Picture {
        public String _id;
        public String _user;
        public String description;
        public String contentType;
        public String filename;
        public String uploadDate;
        public transient byte[] bytes;
        public final transient Set<String> likes = new LinkedHashSet<>();
    }

    /** A claim form: type "gift" (location_id, product_id) or "walk_gift" */
    public static class Claim {
        public String type;
        public String _user;
        public String location_id;
        public String product_id;
        public JsonObject user_data;
        public String created_date;
    }

    private final Gson gson = new Gson();
    private final JsonObject constants;
    private final JsonObject terms;
    private final JsonObject links;
    private final JsonObject tims;
    private final JsonArray giftLocations;
    private final JsonArray stores;
    private final List<User> users = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Walk> walks = new ArrayList<>();
    private final List<Picture> pictures = new ArrayList<>();
    private final Map<String, String> takenGifts = new HashMap<>();
    private final List<Claim> claims = new ArrayList<>();
    private long idCounter;

    public ServerStore(String seedPath) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
        constants = seed.getAsJsonObject("constants");
        terms = seed.getAsJsonObject("terms");
        links = seed.getAsJsonObject("links");
        tims = seed.getAsJsonObject("tims");
        giftLocations = seed.getAsJsonArray("gift_locations");
        stores = seed.getAsJsonArray("stores");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            users.add(gson.fromJson(e, User.class));
        }
        for (JsonElement e : seed.getAsJsonArray("pictures")) {
            JsonObject o = e.getAsJsonObject();
            Picture p = new Picture();
            p._id = str(o, "_id");
            p._user = str(o, "_user");
            p.description = str(o, "description");
            p.contentType = str(o, "content_type");
            p.bytes = Base64.getDecoder().decode(str(o, "base64"));
            p.filename = p._id + ".png";
            p.uploadDate = o.has("uploadDate") ? str(o, "uploadDate") : now();
            if (o.has("likes")) {
                for (JsonElement like : o.getAsJsonArray("likes")) {
                    p.likes.add(like.getAsString());
                }
            }
            pictures.add(p);
        }
    }

    // ---- observers for tests

    public synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    public synchronized User userByFbId(String fbId) {
        for (User u : users) {
            if (u.fb_id != null && u.fb_id.equals(fbId)) return u;
        }
        return null;
    }

    public synchronized List<Walk> walks() {
        return new ArrayList<>(walks);
    }

    public synchronized Walk walk(String id) {
        for (Walk w : walks) {
            if (w._id.equals(id)) return w;
        }
        return null;
    }

    public synchronized List<Picture> pictures() {
        return new ArrayList<>(pictures);
    }

    public synchronized List<Claim> claims() {
        return new ArrayList<>(claims);
    }

    /** Gift id to the id of the user who took it (validated or claimed) */
    public synchronized Map<String, String> takenGifts() {
        return new HashMap<>(takenGifts);
    }

    // ---- users and tokens

    /** The user the token was issued to, or null */
    public synchronized User userForToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : user(id);
    }

    private User user(String id) {
        for (User u : users) {
            if (u._id.equals(id)) return u;
        }
        return null;
    }

    /** Creates or updates the user keyed by fb_id, issues a token: {"status","token","user"} */
    public synchronized JsonObject login(JsonObject body) {
        String fbId = str(body, "fb_id");
        if (fbId == null || fbId.isEmpty()) throw new Failure(400, "fb_id is required");
        User u = userByFbId(fbId);
        if (u == null) {
            u = new User();
            u._id = newId();
            u.fb_id = fbId;
            u.created_date = now();
            users.add(u);
        }
        u.first_name = strOr(body, "first_name", u.first_name);
        u.last_name = strOr(body, "last_name", u.last_name);
        if (body.has("gender")) u.gender = body.get("gender").getAsInt();
        u.email = strOr(body, "email", u.email);
        u.locale = strOr(body, "locale", u.locale);
        u.birth_date = strOr(body, "birth_date", u.birth_date);
        u.hometown = strOr(body, "hometown", u.hometown);
        u.registration_id = strOr(body, "registration_id", u.registration_id);
        u.updated_date = now();

        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u._id);

        JsonObject answer = success();
        answer.addProperty("token", token);
        answer.add("user", userJson(u));
        return answer;
    }

    private JsonObject userJson(User u) {
        JsonObject o = gson.toJsonTree(u).getAsJsonObject();
        o.remove("registration_id");
        o.addProperty("status", 1);
        o.addProperty("in_winners_list", false);
        o.addProperty("address", u.hometown == null ? "" : u.hometown);
        int times = 0;
        double meters = 0;
        for (Walk w : walks) {
            if (w._user.equals(u._id) && TIMS.equals(w.target) && w.state == FINISHED) {
                times++;
                meters += w.distance;
            }
        }
        JsonObject run = new JsonObject();
        run.addProperty("times", times);
        run.addProperty("distance", meters / 1000);
        JsonObject trainInfo = new JsonObject();
        trainInfo.add("run", run);
        o.add("train_info", trainInfo);
        JsonArray walkGifts = new JsonArray();
        for (Claim c : claims) {
            if ("walk_gift".equals(c.type) && c._user.equals(u._id)) {
                JsonObject g = new JsonObject();
                g.addProperty("gift_sent", c.created_date);
                walkGifts.add(g);
            }
        }
        o.add("walk_gifts", walkGifts);
        return o;
    }

    // ---- GOMC walks

    public synchronized JsonObject createWalk(User u) {
        Walk w = new Walk();
        w._id = newId();
        w._user = u._id;
        w.target = GOMC;
        w.state = PAUSED;
        w.created_date = now();
        w.updated_date = w.created_date;
        walks.add(w);
        return walkAnswer("created", w);
    }

    /** Body keys: state, distance (m), duration (s), total_elapsed_time (s), coordinates */
    public synchronized JsonObject saveWalk(User u, String walkId, JsonObject body) {
        Walk w = walk(walkId);
        if (w == null || !w._user.equals(u._id) || TIMS.equals(w.target)) throw new Failure(404, "No such walk");
        if (body.has("state")) w.state = body.get("state").getAsInt();
        if (body.has("distance")) w.distance = body.get("distance").getAsDouble();
        if (body.has("duration")) w.duration = body.get("duration").getAsLong();
        if (body.has("total_elapsed_time")) w.total_elapsed_time = body.get("total_elapsed_time").getAsLong();
        w.coordinates = strOr(body, "coordinates", w.coordinates);
        w.updated_date = now();
        return walkAnswer("updated", w);
    }

    /** The user's newest unfinished walk (not a TIMS run): {"data":{"walk":...}}, or {"data":{}} */
    public synchronized JsonObject currentWalk(User u) {
        Walk current = null;
        for (Walk w : walks) {
            if (w._user.equals(u._id) && !TIMS.equals(w.target) && w.state != FINISHED) current = w;
        }
        JsonObject data = new JsonObject();
        if (current != null) data.add("walk", gson.toJsonTree(current));
        return success(data);
    }

    /** Finished GOMC walks, newest first, with their totals */
    public synchronized JsonObject walkHistory(User u) {
        List<Walk> finished = new ArrayList<>();
        for (Walk w : walks) {
            if (w._user.equals(u._id) && GOMC.equals(w.target) && w.state == FINISHED) finished.add(0, w);
        }
        Collections.sort(finished, new Comparator<Walk>() {
            @Override
            public int compare(Walk a, Walk b) {
                return b.updated_date.compareTo(a.updated_date);
            }
        });
        JsonArray history = new JsonArray();
        double meters = 0;
        long seconds = 0;
        for (Walk w : finished) {
            JsonObject item = new JsonObject();
            item.addProperty("_id", w._id);
            item.addProperty("distance", w.distance);
            item.addProperty("duration", w.duration);
            item.addProperty("created_date", w.created_date);
            item.addProperty("updated_date", w.updated_date);
            history.add(item);
            meters += w.distance;
            seconds += w.duration;
        }
        JsonObject total = new JsonObject();
        total.addProperty("distance", meters);
        total.addProperty("duration", seconds);
        total.addProperty("count", finished.size());
        JsonObject data = new JsonObject();
        data.add("total", total);
        data.add("history", history);
        return success(data);
    }

    private JsonObject walkAnswer(String title, Walk w) {
        JsonObject data = new JsonObject();
        data.add("walk", gson.toJsonTree(w));
        JsonObject answer = success();
        answer.addProperty("title", title);
        answer.add("data", data);
        return answer;
    }

    // ---- TIMS runs

    private Walk openRun(User u) {
        Walk open = null;
        for (Walk w : walks) {
            if (w._user.equals(u._id) && TIMS.equals(w.target) && w.state != FINISHED) open = w;
        }
        return open;
    }

    private double finishedRunsDistance(User u) {
        double meters = 0;
        for (Walk w : walks) {
            if (w._user.equals(u._id) && TIMS.equals(w.target) && w.state == FINISHED) meters += w.distance;
        }
        return meters;
    }

    /** Body keys: duration (s), distance (m), state (1 running, 2 paused), lat and lng (optional) */
    public synchronized JsonObject syncRun(User u, JsonObject body) {
        Walk run = openRun(u);
        if (run == null) {
            run = new Walk();
            run._id = newId();
            run._user = u._id;
            run.target = TIMS;
            run.created_date = now();
            walks.add(run);
        }
        if (body.has("duration")) run.duration = body.get("duration").getAsLong();
        if (body.has("distance")) run.distance = body.get("distance").getAsDouble();
        run.state = body.has("state") ? body.get("state").getAsInt() : WALKING;
        if (body.has("lat") && body.has("lng")) {
            String point = body.get("lng").getAsDouble() + "," + body.get("lat").getAsDouble();
            run.coordinates = run.coordinates.isEmpty() ? point : run.coordinates + "," + point;
        }
        run.updated_date = now();
        JsonObject data = new JsonObject();
        data.add("walk", gson.toJsonTree(run));
        return success(data);
    }

    /** Finishes the open run: the features whose unlock distance the new total passed, and the run */
    public synchronized JsonObject finishRun(User u) {
        Walk run = openRun(u);
        if (run == null) throw new Failure(404, "No running walk");
        double before = finishedRunsDistance(u);
        run.state = FINISHED;
        run.updated_date = now();
        double after = before + run.distance;
        double[] unlockMeters = doubles(tims.getAsJsonArray("unlock_distance_m"));
        JsonArray unlocked = new JsonArray();
        for (JsonElement e : tims.getAsJsonArray("features")) {
            JsonObject f = e.getAsJsonObject();
            double at = unlockMeters[f.get("level").getAsInt()];
            if (before < at && at <= after) {
                JsonObject feature = new JsonObject();
                feature.addProperty("fileName", str(f, "fileName"));
                feature.addProperty("featureName", str(f, "featureName"));
                unlocked.add(feature);
            }
        }
        JsonObject data = new JsonObject();
        data.add("unlockedFeatures", unlocked);
        data.add("walk", gson.toJsonTree(run));
        return success(data);
    }

    /** Unlocked feature counts by category and the total distance of the finished runs */
    public synchronized JsonObject runStats(User u) {
        double total = finishedRunsDistance(u);
        double[] unlockMeters = doubles(tims.getAsJsonArray("unlock_distance_m"));
        Map<String, Integer> counts = new HashMap<>();
        for (String category : new String[]{"backgrounds", "colors", "effects", "graphics"}) {
            counts.put(category, 0);
        }
        for (JsonElement e : tims.getAsJsonArray("features")) {
            JsonObject f = e.getAsJsonObject();
            if (unlockMeters[f.get("level").getAsInt()] <= total) {
                String category = str(f, "category");
                counts.put(category, counts.get(category) + 1);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("unlockedBackgroundsCount", counts.get("backgrounds"));
        data.addProperty("unlockedColorsCount", counts.get("colors"));
        data.addProperty("unlockedEffectsCount", counts.get("effects"));
        data.addProperty("unlockedGraphicsCount", counts.get("graphics"));
        data.addProperty("totalWalkDistance", total);
        return success(data);
    }

    public synchronized JsonObject runCount(User u) {
        int count = 0;
        for (Walk w : walks) {
            if (w._user.equals(u._id) && TIMS.equals(w.target) && w.state == FINISHED) count++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("walkCount", count);
        return success(data);
    }

    /** Finished runs, newest first: {"data":[walk...]} */
    public synchronized JsonObject runHistory(User u) {
        JsonArray data = new JsonArray();
        for (int i = walks.size() - 1; i >= 0; i--) {
            Walk w = walks.get(i);
            if (w._user.equals(u._id) && TIMS.equals(w.target) && w.state == FINISHED) data.add(gson.toJsonTree(w));
        }
        return success(data);
    }

    /** The flat unlock document: distances in mi and m and the feature count of each of the 7 levels */
    public synchronized JsonObject unlockDistances() {
        JsonArray meters = tims.getAsJsonArray("unlock_distance_m");
        int[] perLevel = new int[meters.size()];
        for (JsonElement e : tims.getAsJsonArray("features")) {
            perLevel[e.getAsJsonObject().get("level").getAsInt()]++;
        }
        JsonArray counts = new JsonArray();
        for (int c : perLevel) {
            counts.add(c);
        }
        JsonObject answer = new JsonObject();
        answer.add("tights_design_unlock_distance_mi", tims.getAsJsonArray("unlock_distance_mi").deepCopy());
        answer.add("tights_design_unlock_distance_m", meters.deepCopy());
        answer.add("tights_design_unlock_feature_counts", counts);
        return answer;
    }

    /** Gives up the Winter Duel: the user's unfinished "wd" walks are finished */
    public synchronized JsonObject giveUp(User u) {
        for (Walk w : walks) {
            if (w._user.equals(u._id) && WINTER_DUEL.equals(w.target) && w.state != FINISHED) {
                w.state = FINISHED;
                w.updated_date = now();
            }
        }
        return success();
    }

    // ---- gifts

    /**
     * Locations with the gifts left: a gift is left while nobody took it, and stays listed for the
     * user who validated it until that user claims it. Locations with no gift left are not listed.
     */
    public synchronized JsonObject giftLocations(User viewer) {
        JsonArray out = new JsonArray();
        for (JsonElement e : giftLocations) {
            JsonObject location = e.getAsJsonObject().deepCopy();
            JsonArray left = new JsonArray();
            for (JsonElement g : e.getAsJsonObject().getAsJsonArray("gifts")) {
                String giftId = str(g.getAsJsonObject().getAsJsonObject("gift"), "_id");
                String taker = takenGifts.get(giftId);
                if (taker == null || (viewer != null && taker.equals(viewer._id) && !claimed(giftId))) {
                    left.add(g.deepCopy());
                }
            }
            if (left.size() > 0) {
                location.add("gifts", left);
                out.add(location);
            }
        }
        return success(out);
    }

    /** Takes the gift for the user; a gift can be validated once, a taken one is refused with 409 */
    public synchronized JsonObject validateGift(User u, String giftId, String locationId) {
        findGift(locationId, giftId);
        if (takenGifts.containsKey(giftId)) throw new Failure(409, "Gift already taken");
        takenGifts.put(giftId, u._id);
        JsonObject data = new JsonObject();
        data.addProperty("gift_id", giftId);
        data.addProperty("location_id", locationId);
        return success(data);
    }

    /** Records the claim form {"user_data":{"email","name"},"product_id"}; refused if another user took the gift or it was claimed */
    public synchronized JsonObject claimGift(User u, String locationId, JsonObject body) {
        String giftId = str(body, "product_id");
        if (giftId == null || !body.has("user_data")) throw new Failure(400, "product_id and user_data are required");
        findGift(locationId, giftId);
        String taker = takenGifts.get(giftId);
        if ((taker != null && !taker.equals(u._id)) || claimed(giftId)) throw new Failure(409, "Gift already taken");
        takenGifts.put(giftId, u._id);
        Claim c = claim("gift", u, body);
        c.location_id = locationId;
        c.product_id = giftId;
        return claimAnswer(c);
    }

    /** Records the walk-gift form {"user_data":{"email","name"}} */
    public synchronized JsonObject walkGift(User u, JsonObject body) {
        if (!body.has("user_data")) throw new Failure(400, "user_data is required");
        return claimAnswer(claim("walk_gift", u, body));
    }

    private Claim claim(String type, User u, JsonObject body) {
        Claim c = new Claim();
        c.type = type;
        c._user = u._id;
        c.user_data = body.getAsJsonObject("user_data").deepCopy();
        c.created_date = now();
        claims.add(c);
        return c;
    }

    private JsonObject claimAnswer(Claim c) {
        return success(gson.toJsonTree(c));
    }

    private boolean claimed(String giftId) {
        for (Claim c : claims) {
            if (giftId.equals(c.product_id)) return true;
        }
        return false;
    }

    private JsonObject findGift(String locationId, String giftId) {
        for (JsonElement e : giftLocations) {
            JsonObject location = e.getAsJsonObject();
            if (!str(location, "_id").equals(locationId)) continue;
            for (JsonElement g : location.getAsJsonArray("gifts")) {
                JsonObject gift = g.getAsJsonObject().getAsJsonObject("gift");
                if (str(gift, "_id").equals(giftId)) return gift;
            }
        }
        throw new Failure(404, "No such gift at this location");
    }

    // ---- stores

    /** All stores, nearest first */
    public synchronized JsonObject nearbyStores(final double lat, final double lng) {
        List<JsonObject> list = storeList();
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(distance(lat, lng, a), distance(lat, lng, b));
            }
        });
        return storesAnswer(list);
    }

    /** Stores whose name, city or postcode contains the text (any case), by name */
    public synchronized JsonObject searchStores(String text) {
        String q = text.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : storeList()) {
            for (String key : new String[]{"name", "city", "postcode"}) {
                String value = str(s, key);
                if (value != null && value.toLowerCase(Locale.ROOT).contains(q)) {
                    found.add(s);
                    break;
                }
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return str(a, "name").compareToIgnoreCase(str(b, "name"));
            }
        });
        return storesAnswer(found);
    }

    private List<JsonObject> storeList() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : stores) {
            list.add(e.getAsJsonObject().deepCopy());
        }
        return list;
    }

    private JsonObject storesAnswer(List<JsonObject> list) {
        JsonArray data = new JsonArray();
        for (JsonObject s : list) {
            data.add(s);
        }
        return success(data);
    }

    /** Great-circle distance in metres from (lat,lng) to the store */
    private static double distance(double lat, double lng, JsonObject store) {
        double lat2 = store.get("latitude").getAsDouble();
        double lng2 = store.get("longitude").getAsDouble();
        double dLat = Math.toRadians(lat2 - lat);
        double dLng = Math.toRadians(lng2 - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- documents

    public synchronized JsonObject links() {
        return success(links.deepCopy());
    }

    /** The flat constants object */
    public synchronized JsonObject constants() {
        return constants.deepCopy();
    }

    /** {"tc","eula"} */
    public synchronized JsonObject terms() {
        return terms.deepCopy();
    }

    // ---- pictures

    public synchronized Picture picture(String id) {
        for (Picture p : pictures) {
            if (p._id.equals(id)) return p;
        }
        return null;
    }

    /** Stores an uploaded picture for the user and answers it as the app's LatestImageData */
    public synchronized JsonObject addPicture(User u, String description, byte[] bytes, String contentType, String filename) {
        Picture p = new Picture();
        p._id = newId();
        p._user = u._id;
        p.description = description == null ? "" : description;
        p.bytes = bytes;
        p.contentType = contentType;
        p.filename = filename;
        p.uploadDate = now();
        pictures.add(p);
        return pictureJson(p, u);
    }

    /** which: "latest" (the newest few), "gallery" or "my" (pages of PAGE_SIZE from 1), newest first */
    public synchronized JsonObject pictureList(User viewer, String which, int page) {
        List<Picture> list = new ArrayList<>();
        for (Picture p : pictures) {
            if (p._user != null && (!"my".equals(which) || p._user.equals(viewer._id))) list.add(0, p);
        }
        Collections.sort(list, new Comparator<Picture>() {
            @Override
            public int compare(Picture a, Picture b) {
                return b.uploadDate.compareTo(a.uploadDate);
            }
        });
        int from = "latest".equals(which) ? 0 : (Math.max(page, 1) - 1) * PAGE_SIZE;
        int to = Math.min(list.size(), from + ("latest".equals(which) ? LATEST_COUNT : PAGE_SIZE));
        JsonArray data = new JsonArray();
        for (int i = from; i < to; i++) {
            data.add(pictureJson(list.get(i), viewer));
        }
        return success(data);
    }

    /** Likes (one per user) or unlikes a gallery picture and answers the picture */
    public synchronized JsonObject like(User u, String id, boolean like) {
        Picture p = galleryPicture(id);
        if (like) {
            p.likes.add(u._id);
        } else {
            p.likes.remove(u._id);
        }
        return pictureJson(p, u);
    }

    /** {"data":[picture]}, as the like notification opens it */
    public synchronized JsonObject catwalk(User u, String id) {
        JsonArray data = new JsonArray();
        data.add(pictureJson(galleryPicture(id), u));
        return success(data);
    }

    private Picture galleryPicture(String id) {
        Picture p = picture(id);
        if (p == null || p._user == null) throw new Failure(404, "No such picture");
        return p;
    }

    private JsonObject pictureJson(Picture p, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", p._id);
        o.addProperty("contentType", p.contentType);
        o.addProperty("filename", p.filename);
        o.addProperty("length", p.bytes.length);
        o.addProperty("md5", md5(p.bytes));
        o.addProperty("uploadDate", p.uploadDate);
        o.addProperty("user_liked", viewer != null && p.likes.contains(viewer._id) ? "1" : "0");
        JsonObject metadata = new JsonObject();
        metadata.addProperty("description", p.description);
        metadata.addProperty("likes_count", String.valueOf(p.likes.size()));
        User owner = user(p._user);
        if (owner != null) {
            JsonObject ownerJson = new JsonObject();
            ownerJson.addProperty("_id", owner._id);
            ownerJson.addProperty("first_name", owner.first_name);
            ownerJson.addProperty("last_name", owner.last_name);
            metadata.add("_user", ownerJson);
        }
        o.add("metadata", metadata);
        return o;
    }

    // ---- helpers

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        return o;
    }

    /** {"status":"success","data":data} */
    private static JsonObject success(JsonElement data) {
        JsonObject o = success();
        o.add("data", data);
        return o;
    }

    private String newId() {
        idCounter++;
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, idCounter);
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String strOr(JsonObject o, String key, String otherwise) {
        String value = str(o, key);
        return value == null ? otherwise : value;
    }

    private static double[] doubles(JsonArray array) {
        double[] values = new double[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsDouble();
        }
        return values;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
