// A stand-in for the game's server, which cannot be had. This is NOT the real server: it is a small
// HTTP server on this machine (loopback only) that answers every call the app makes with the JSON
// shapes that the app's parser (QkGaeJsonHelper) and screens read. Users, games, rounds, messages,
// friends and blocked users live in memory; the questions come from questions.json beside this
// class; a bot opponent plays its half of each round. Purchases, promotion codes and premium gifts
// are always refused (a gift's player is looked up first), as nothing here can verify a receipt.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in game server. Start it with {@link #start(int, String)} on the port of the app's
 * server_url setting and the app's hmac_secret; {@link #stop()} ends it.
 */
public class StandInServer {

    private static final String SESSION_COOKIE = "qk_session";
    private static final int N_ROUNDS = 6;
    private static final int N_QUESTIONS = 3;
    private static final int N_CATEGORIES = 3;
    private static final int STARTING_COINS = 100;

    /** What the server saw of the last request that reached it. */
    public static class Recorded {
        public String path;
        public final Map<String, String> headers = new HashMap<>();
        public Map<String, String> params;
        public String signedText;
        public boolean hmacValid;
    }

    private static class UserRec {
        long id;
        String name;
        String email;
        String password;
        String facebookId;
        String avatar;
        String tagLine;
        String tvToken;
        long coins = STARTING_COINS;
        int written;
        final Set<Long> friends = new LinkedHashSet<>();
        final Set<Long> blocked = new LinkedHashSet<>();
    }

    private static class QuestionRec {
        long id;
        int catId;
        String catName;
        String text;
        String[] alternatives;
    }

    private static class GameRec {
        long id;
        final long[] players = new long[2];
        int state;
        int mode;
        boolean random;
        long givenUpBy;
        long lastMove = System.currentTimeMillis();
        final List<QuestionRec> questions = new ArrayList<>();
        final String[] answers = {"", ""};
        final String[] types = {"", ""};
        final String[] lifelines = {null, null};
        final boolean[] imageDisabled = new boolean[2];
        String catChoices = "";
    }

    private final HttpServer mServer;
    private final String mHmacSecret;
    private final Random mRandom = new Random();
    private final List<QuestionRec[]> mCategories = new ArrayList<>();
    private final Map<Long, UserRec> mUsers = new LinkedHashMap<>();
    private final Map<Long, GameRec> mGames = new LinkedHashMap<>();
    private final List<JSONObject> mMessages = new ArrayList<>();
    private final Map<String, Long> mSessions = new HashMap<>();
    private final long mBotId;
    private long mNextId = 1;
    private Recorded mLastRequest;
    private boolean mAskForLicenceCheck;
    private int mAdFrequency;
    private String mCornerAction = System.getProperty("standin.action");
    private String mCornerUrl = System.getProperty("standin.corner_url");
    private String mCornerImageUrl = System.getProperty("standin.corner_image_url");

    protected StandInServer(int port, String hmacSecret) throws IOException {
        mHmacSecret = hmacSecret;
        loadQuestions();
        mBotId = addUser("Quizbot", null, null, null);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /**
     * Starts a server on 127.0.0.1.
     *
     * @param port       0 for any free port
     * @param hmacSecret the key that the app signs its requests with
     */
    public static StandInServer start(int port, String hmacSecret) throws IOException {
        return listen(new StandInServer(port, hmacSecret));
    }

    /** Opens a server, of this class or a variant of it, to requests. */
    protected static <T extends StandInServer> T listen(T server) {
        ((StandInServer) server).mServer.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    // -- Seeding and inspection, for tests and the device launcher

    public long botId() {
        return mBotId;
    }

    public synchronized long addUser(String name, String email, String password, String facebookId) {
        UserRec u = new UserRec();
        u.id = mNextId++;
        u.name = name;
        u.email = email;
        u.password = password;
        u.facebookId = facebookId;
        mUsers.put(u.id, u);
        return u.id;
    }

    /**
     * A game that the first user starts and plays first; an invitation (state 0) to a human
     * opponent unless accepted.
     */
    public synchronized long startGame(long userId, long opponentId, int mode, boolean accepted) {
        GameRec g = newGame(userId, opponentId, mode, false);
        g.state = accepted ? 1 : g.state;
        return g.id;
    }

    /** The game as the user sees it, in the answer's JSON. */
    public synchronized JSONObject game(long gameId, long userId) throws JSONException {
        return gameJson(mGames.get(gameId), userId, true);
    }

    public synchronized Recorded lastRequest() {
        return mLastRequest;
    }

    /** The next answer asks the app to check its licence again (google_play_verification). */
    public synchronized void askForLicenceCheck() {
        mAskForLicenceCheck = true;
    }

    /** The settings sent from now on ask for an ad after every round (splash and lifeline ads). */
    public synchronized void adsEveryRound() {
        mAdFrequency = 1;
    }

    // -- HTTP

    private synchronized void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Recorded r = record(exchange);
            mLastRequest = r;
            JSONObject answer;
            if (!r.hmacValid) {
                status = 401;
                answer = popup("Not signed", "The request's signature does not check out.");
            } else {
                answer = answer(r.path, r.params, sessionUser(exchange), exchange);
            }
            if (answer == null) {
                status = 404;
                answer = popup("Unknown call", r.path);
            } else if (mAskForLicenceCheck) {
                mAskForLicenceCheck = false;
                answer.put("google_play_verification", true);
            }
            body = answer.toString();
        } catch (JSONException | RuntimeException e) {
            status = 500;
            body = "{\"popup_title\":\"Server error\",\"popup_mess\":" + JSONObject.quote(String.valueOf(e)) + ",\"skip\":true}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Recorded record(HttpExchange exchange) throws IOException {
        Recorded r = new Recorded();
        r.path = exchange.getRequestURI().getPath().substring(1);
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            r.headers.put(e.getKey().toLowerCase(Locale.ENGLISH), e.getValue().get(0));
        }
        String contentType = r.headers.get("content-type");
        String form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                ? new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8) : "";
        r.params = contentType != null && contentType.startsWith("multipart/form-data")
                ? parseMultipart(contentType, readAll(exchange.getRequestBody())) : parseForm(form);
        r.params.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
        String url = "http://" + r.headers.get("host") + exchange.getRequestURI().toString();
        r.signedText = url + r.headers.get("clientdate");
        String hmac = r.headers.get("hmac");
        r.hmacValid = hmac != null && hmac.equals(sign(r.signedText, mHmacSecret));
        return r;
    }

    /**
     * The request signature as the app makes it: the text without the characters outside the
     * agreed set, scrambled by halves (divisions 2, 3 and 5), HMAC-SHA256 with the shared secret,
     * Base64.
     */
    public static String sign(String text, String secret) {
        String s = text.replaceAll("[^-abefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPRSTUXYZ012346789 ,.()]", "");
        for (int n : new int[]{2, 3, 5}) {
            s = scramble(s, n, 0);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(s.getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String scramble(String s, int division, int depth) {
        int split = s.length() / division;
        if (split == 0) {
            return s;
        }
        String first = scramble(s.substring(0, split), division, depth + 1);
        String last = scramble(s.substring(split), division, depth + 1);
        return (depth + 1) % 2 == 0 ? last + first : first + last;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private UserRec sessionUser(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        for (int i = 0; cookies != null && i < cookies.size(); i++) {
            for (String cookie : cookies.get(i).split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && mSessions.containsKey(kv[1])) {
                    return mUsers.get(mSessions.get(kv[1]));
                }
            }
        }
        return null;
    }

    private JSONObject logIn(UserRec u, HttpExchange exchange) throws JSONException {
        String token = UUID.randomUUID().toString();
        mSessions.put(token, u.id);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
        return userRequest(u);
    }

    // -- The calls

    private JSONObject answer(String path, Map<String, String> p, UserRec me, HttpExchange exchange) throws JSONException {
        switch (path) {
            case "users/create":
                if (isEmpty(p.get("name")) || findUser("name", p.get("name")) != null) {
                    return popup("Choose another name", "That name is taken or empty.");
                }
                UserRec created = mUsers.get(addUser(p.get("name"), p.get("email"), p.get("pwd"), emptyToNull(p.get("fid"))));
                return logIn(created, exchange);
            case "users/login":
                UserRec u = p.containsKey("email") ? findUser("email", p.get("email")) : findUser("name", p.get("name"));
                if (u == null || ((u.password == null || !u.password.equals(p.get("pwd")))
                        && !(u.email != null && mPinSent.contains(u.email) && PIN.equals(p.get("pwd"))))) {
                    return popup("Wrong name or password", "Check your name and password and try again.");
                }
                return logIn(u, exchange);
            case "users/login_facebook_user":
                UserRec fb = isEmpty(p.get("token")) ? null : findUser("facebook_id", p.get("facebook_id"));
                return fb == null ? new JSONObject().put("FACEBOOK_FIRST_LOGIN", true) : logIn(fb, exchange);
            case "users/request_pin_email":
                UserRec pinUser = findUser("email", p.get("email"));
                if (pinUser == null) {
                    return popup("Unknown e-mail", "No player has that e-mail address.");
                }
                mPinSent.add(pinUser.email);
                return new JSONObject().put("pin_sent", true);
            case "users/forgot_pwd":
                return new JSONObject().put("mail_sent", true);
            case "web/categories":
                JSONArray categories = new JSONArray();
                for (QuestionRec[] category : mCategories) {
                    categories.put(new JSONObject().put("id", category[0].catId).put("name", category[0].catName));
                }
                return new JSONObject().put("categories", categories);
            default:
                break;
        }
        if (me == null) {
            return path.startsWith("users/current_user_games") ? new JSONObject().put("access", false)
                    : popup("Not logged in", "Please log in again.");
        }
        if (path.startsWith("users/current_user_games")) {
            return userRequest(me);
        }
        if (path.matches("games(_[a-z]+)?")) {
            GameRec g = myGame(me, p.get("game_id"));
            return g == null ? popup("No such game", "The game is gone.") : new JSONObject().put("game", gameJson(g, me.id, true));
        }
        switch (path) {
            case "tv/create_tv_user":
                me.tvToken = UUID.randomUUID().toString();
                return userRequest(me);
            case "games/create_game":
                UserRec opponent = mUsers.get(parseId(p.get("opponent_id")));
                if (opponent == null || opponent.blocked.contains(me.id) || me.blocked.contains(opponent.id)) {
                    return popup("Cannot start a game", "That player cannot be challenged.");
                }
                return gameAnswer(newGame(me.id, opponent.id, parseInt(p.get("mode")), false), me);
            case "games/start_random_game":
                return gameAnswer(newGame(me.id, mBotId, parseInt(p.get("mode")), true), me);
            case "games/start_bot_game":
                return gameAnswer(newGame(me.id, mBotId, 0, false), me);
            case "games/upload_round_answers":
                return uploadRound(me, p);
            case "games/accept":
                GameRec invite = myGame(me, p.get("game_id"));
                if (invite == null || invite.state != 0 || invite.players[1] != me.id) {
                    return popup("No invitation", "The invitation is gone.");
                }
                invite.state = "1".equals(p.get("accept")) ? 1 : -1;
                invite.lastMove = System.currentTimeMillis();
                return gameAnswer(invite, me);
            case "games/give_up":
                GameRec given = myGame(me, p.get("game_id"));
                if (given == null) {
                    return popup("No such game", "The game is gone.");
                }
                given.state = -2;
                given.givenUpBy = me.id;
                return gameAnswer(given, me).put("popup", new JSONObject().put("popup_title", "You gave up")
                        .put("popup_mess", "The game is over."));
            case "games/short_games":
                JSONArray games = new JSONArray();
                for (String id : p.containsKey("gids") ? p.get("gids").split(",") : new String[0]) {
                    GameRec g = myGame(me, id);
                    if (g != null) {
                        games.put(gameJson(g, me.id, false));
                    }
                }
                return new JSONObject().put("games", games).put("coins", coinsJson(me));
            case "games/send_message":
                GameRec chat = myGame(me, p.get("game_id"));
                if (chat == null || isEmpty(p.get("text"))) {
                    return popup("Message not sent", "There is no such game or no text.");
                }
                return new JSONObject().put("message", addMessage(chat.id, me.id, p.get("text")));
            case "games/messages":
                return new JSONObject().put("messages", messagesJson(me));
            case "users/find_user":
                UserRec found = findUser("name", p.get("opponent_name"));
                return found == null ? popup("Not found", "No player has that name.") : new JSONObject().put("user", userJson(found));
            case "users/find_suggested_opponents":
                JSONArray suggested = new JSONArray();
                for (UserRec other : mUsers.values()) {
                    if (other.id != me.id && !me.blocked.contains(other.id)) {
                        suggested.put(userJson(other));
                    }
                }
                return new JSONObject().put("users", suggested);
            case "users/find_users_facebook":
                JSONArray fbUsers = new JSONArray();
                for (String fid : String.valueOf(p.get("fids")).split(",")) {
                    UserRec f = findUser("facebook_id", fid);
                    if (f != null) {
                        fbUsers.put(userJson(f));
                    }
                }
                return new JSONObject().put("users", fbUsers);
            case "users/add_friend":
            case "users/remove_friend":
                return relation(me.friends, path.endsWith("add_friend"), p.get("friend_id"), "friends");
            case "users/add_blocked":
            case "users/remove_blocked":
                return relation(me.blocked, path.endsWith("add_blocked"), p.get("blocked_id"), "blocked");
            case "users/update_user":
                if (!isEmpty(p.get("name")) && !p.get("name").equals(me.name) && findUser("name", p.get("name")) != null) {
                    return popup("Choose another name", "That name is taken.");
                }
                me.name = isEmpty(p.get("name")) ? me.name : p.get("name");
                me.email = isEmpty(p.get("email")) ? me.email : p.get("email");
                me.password = isEmpty(p.get("pwd")) ? me.password : p.get("pwd");
                me.facebookId = isEmpty(p.get("fid")) ? me.facebookId : p.get("fid");
                me.tagLine = p.containsKey("tagline") ? p.get("tagline") : me.tagLine;
                return new JSONObject().put("user", userJson(me));
            case "users/update_avatar":
                me.avatar = p.get("avatar_code");
                return new JSONObject().put("user", userJson(me));
            case "users/remove_facebook_connection":
                me.facebookId = null;
                return new JSONObject().put("user", userJson(me));
            case "web/write_question":
                me.written++;
                return writeQuestion(me, p);
            case "crowdquestions/cancel_submitted_question":
                return cancelQuestion(me, p.get("q_id"));
            case "users/add_device_token_android":
            case "web/report_question":
            case "crowdquestions/vote":
                return new JSONObject().put("ok", true);
            case "users/promo_code":
                return popup("Promotion code", "This code is not valid.");
            case "users/can_give_premium":
                if (mUsers.get(parseId(p.get("user_id"))) == null) {
                    return popup("Cannot give premium", "That player cannot be given premium.");
                }
                return new JSONObject().put("ok", true);
            case "users/give_premium":
            case "users/add_coins_android":
                return popup("Purchase not verified", "The purchase could not be verified.");
            case "users/top_list_rating":
                return topList("rating", 0);
            case "users/top_list_rating_lifelines":
                return topList("rating", 1);
            case "users/top_list_writers":
                return topList("n_questions", -1);
            case "stats/my_stats":
                return new JSONObject().put("stats", answerStats(me));
            case "stats/my_game_stats":
                return new JSONObject().put("stats", stats(me));
            case "users/enterprise_settings":
                // A made-up company: its links' token, and no logo of its own.
                return new JSONObject().put("settings", new JSONObject().put("url_token", "standin-company"));
            case "crowdquestions/questions":
                return questionsToRate(me);
            case "crowdquestions/my_unrated_questions":
                return new JSONObject().put("questions", new JSONArray(written(me)));
            case "crowdquestions/my_crowd_approved_questions":
            case "crowdquestions/my_editor_approved_questions":
            case "crowdquestions/my_declined_questions":
                return new JSONObject().put("questions", new JSONArray());
            case "crowdquestions/complaint_types":
                return new JSONObject().put("complaint_types", new JSONArray()
                        .put(new JSONObject().put("id", 1).put("text", "The answer is wrong"))
                        .put(new JSONObject().put("id", 2).put("text", "Spelling"))
                        .put(new JSONObject().put("id", 3).put("text", "Offensive")));
            default:
                return null;
        }
    }

    private JSONObject relation(Set<Long> set, boolean add, String id, String key) throws JSONException {
        Long otherId = parseId(id);
        if (!mUsers.containsKey(otherId)) {
            return popup("Not found", "No such player.");
        }
        if (add) {
            set.add(otherId);
        } else {
            set.remove(otherId);
        }
        JSONArray users = new JSONArray();
        for (Long userId : set) {
            users.put(userJson(mUsers.get(userId)));
        }
        return new JSONObject().put(key, users);
    }

    /**
     * The player's answers so far replace those kept, if they continue them and it is the
     * player's turn; then the bot plays if it is next.
     */
    private JSONObject uploadRound(UserRec me, Map<String, String> p) throws JSONException {
        GameRec g = myGame(me, p.get("game_id"));
        if (g == null) {
            return popup("No such game", "The game is gone.");
        }
        int i = g.players[0] == me.id ? 0 : 1;
        String answers = String.valueOf(p.get("answers"));
        String choices = p.containsKey("cat_choice") ? p.get("cat_choice") : g.catChoices;
        boolean valid = isTurn(g, i) && answers.startsWith(g.answers[i]) && choices.startsWith(g.catChoices)
                && choices.length() <= N_ROUNDS && answers.length() <= choices.length() * N_QUESTIONS
                && choices.matches("[0-" + (N_CATEGORIES - 1) + "]*") && answers.matches("[0-9]*");
        for (int r = g.catChoices.length(); valid && r < choices.length(); r++) {
            valid = r % 2 == i && answers.length() >= r * N_QUESTIONS;
        }
        if (!valid) {
            return popup("Round not saved", "The answers do not fit the game.");
        }
        g.answers[i] = answers;
        g.types[i] = String.valueOf(p.get("question_types"));
        g.lifelines[i] = p.get("lifelines");
        g.imageDisabled[i] = "true".equals(p.get("is_image_question_disabled"));
        g.catChoices = choices;
        g.lastMove = System.currentTimeMillis();
        botMoves(g);
        updateFinished(g);
        return gameAnswer(g, me);
    }

    private void botMoves(GameRec g) {
        int bot = g.players[1] == mBotId ? 1 : g.players[0] == mBotId ? 0 : -1;
        while (bot >= 0 && isTurn(g, bot)) {
            if (g.answers[bot].length() < g.catChoices.length() * N_QUESTIONS) {
                g.answers[bot] += mRandom.nextInt(10) < 6 ? 0 : 1 + mRandom.nextInt(3);
                g.types[bot] += "0";
            } else {
                g.catChoices += mRandom.nextInt(N_CATEGORIES);
            }
        }
        updateFinished(g);
    }

    /**
     * A player's turn: there are questions of a chosen category left to answer, or both have
     * answered all chosen ones and the player chooses the next category (the first player the odd
     * rounds, the second the even ones).
     */
    private static boolean isTurn(GameRec g, int i) {
        if (g.state != 1) {
            return false;
        }
        int chosen = g.catChoices.length() * N_QUESTIONS;
        int mine = g.answers[i].length();
        int others = g.answers[1 - i].length();
        return mine < chosen
                || (mine == chosen && others == chosen && g.catChoices.length() < N_ROUNDS && g.catChoices.length() % 2 == i);
    }

    private static void updateFinished(GameRec g) {
        int all = N_ROUNDS * N_QUESTIONS;
        if (g.state == 1 && g.answers[0].length() == all && g.answers[1].length() == all) {
            g.state = 2;
        }
    }

    private GameRec newGame(long userId, long opponentId, int mode, boolean random) {
        GameRec g = new GameRec();
        g.id = mNextId++;
        g.players[0] = userId;
        g.players[1] = opponentId;
        g.mode = mode;
        g.random = random;
        g.state = opponentId == mBotId ? 1 : 0;
        for (int r = 0; r < N_ROUNDS; r++) {
            List<QuestionRec[]> categories = new ArrayList<>(mCategories);
            for (int s = 0; s < N_CATEGORIES; s++) {
                QuestionRec[] category = categories.remove(mRandom.nextInt(categories.size()));
                for (int q = 0; q < N_QUESTIONS; q++) {
                    g.questions.add(category[q % category.length]);
                }
            }
        }
        mGames.put(g.id, g);
        return g;
    }

    private GameRec myGame(UserRec me, String id) {
        GameRec g = mGames.get(parseId(id));
        return g != null && (g.players[0] == me.id || g.players[1] == me.id) ? g : null;
    }

    private static long other(GameRec g, long userId) {
        return g.players[0] == userId ? g.players[1] : g.players[0];
    }

    private UserRec findUser(String field, String value) {
        for (UserRec u : mUsers.values()) {
            String v = field.equals("name") ? u.name : field.equals("email") ? u.email : u.facebookId;
            if (value != null && value.equalsIgnoreCase(v)) {
                return u;
            }
        }
        return null;
    }

    // -- The answers' JSON (see QkGaeJsonHelper)

    private JSONObject userRequest(UserRec me) throws JSONException {
        JSONArray games = new JSONArray();
        for (GameRec g : mGames.values()) {
            if (g.players[0] == me.id || g.players[1] == me.id) {
                games.put(gameJson(g, me.id, true));
            }
        }
        JSONObject settings = new JSONObject()
                .put("refresh_frequency", 10000)
                .put("auto_full_refresh_freq", 10 * 60 * 1000)
                .put("splash_frequency", mAdFrequency)
                .put("feo_seconds", 0)
                .put("give_up_point_loss", 10)
                .put("using_lifeline_mode", true)
                .put("lifeline_ad_frequency", mAdFrequency)
                .put("starting_coins", STARTING_COINS)
                .put("image_question_retries", 2)
                .put("fb_analytics_enabled", false)
                .put("cqm_enabled", true)
                .put("review_popup_enabled", false)
                .put("wiq_enabled", true)
                .put("promo_code_enabled", true)
                .put("price", "$2.99")
                .put("action", nullable(mCornerAction))
                .put("corner_url", nullable(mCornerUrl))
                .put("corner_image_url", nullable(mCornerImageUrl));
        return new JSONObject().put("user", userJson(me)).put("settings", settings).put("games", games)
                .put("coins", coinsJson(me)).put("show_fb_popup", false).put("messages", messagesJson(me));
    }

    private JSONObject gameAnswer(GameRec g, UserRec me) throws JSONException {
        return new JSONObject().put("game", gameJson(g, me.id, true)).put("coins", coinsJson(me));
    }

    private JSONObject gameJson(GameRec g, long userId, boolean withQuestions) throws JSONException {
        int i = g.players[0] == userId ? 0 : 1;
        boolean lifelines = g.mode == 1;
        JSONObject json = new JSONObject()
                .put("id", g.id)
                .put("opponent", userJson(mUsers.get(g.players[1 - i])))
                .put("your_turn", g.state == 0 ? i == 1 : isTurn(g, i))
                .put("state", g.state)
                .put("n_rounds", N_ROUNDS)
                .put("n_questions", N_QUESTIONS)
                .put("n_categories", N_CATEGORIES)
                .put("points", 0)
                .put("is_random", g.random)
                .put("elapsed_min", (System.currentTimeMillis() - g.lastMove) / 60000)
                .put("you_gave_up", g.givenUpBy == userId)
                .put("mode", g.mode)
                .put("my_answers", g.answers[i])
                .put("opponent_answers", g.answers[1 - i])
                .put("my_question_types", g.types[i])
                .put("opponent_question_types", g.types[1 - i])
                .put("cat_choices", g.catChoices)
                .put("my_lifelines", g.lifelines[i] == null ? JSONObject.NULL : new JSONArray(g.lifelines[i]))
                .put("opponent_lifelines", g.lifelines[1 - i] == null ? JSONObject.NULL : new JSONArray(g.lifelines[1 - i]))
                .put("my_free_lifelines", lifelines ? "1,3" : JSONObject.NULL)
                .put("opponent_free_lifelines", lifelines ? "1,3" : JSONObject.NULL)
                .put("is_image_question_disabled", g.imageDisabled[i]);
        if (withQuestions) {
            JSONArray questions = new JSONArray();
            for (QuestionRec q : g.questions) {
                questions.put(new JSONObject().put("id", q.id).put("question", q.text).put("correct", q.alternatives[0])
                        .put("wrong1", q.alternatives[1]).put("wrong2", q.alternatives[2]).put("wrong3", q.alternatives[3])
                        .put("cat_id", q.catId).put("cat_name", q.catName).put("timestamp", "2016-01-01 00:00:00")
                        .put("stats", questionStats(q.id)));
            }
            json.put("questions", questions);
        }
        return json;
    }

    private static JSONObject userJson(UserRec u) throws JSONException {
        return new JSONObject().put("id", u.id).put("name", u.name).put("email", nullable(u.email))
                .put("avatar_code", nullable(u.avatar)).put("tag_line", nullable(u.tagLine))
                .put("facebook_id", nullable(u.facebookId)).put("tv_token", nullable(u.tvToken))
                .put("question_contributor", false);
    }

    private static JSONObject coinsJson(UserRec u) throws JSONException {
        return new JSONObject().put("coins", u.coins).put("coins_to_generate", 0).put("next_coin_generation", 0);
    }

    /** The user's finished games: played, won, tied and lost (a given-up game is lost by its giver). */
    private JSONObject stats(UserRec me) throws JSONException {
        int played = 0;
        int won = 0;
        int tied = 0;
        for (GameRec g : mGames.values()) {
            int i = g.players[0] == me.id ? 0 : g.players[1] == me.id ? 1 : -1;
            if (i >= 0 && (g.state == 2 || g.state == 5 || g.state == -2)) {
                played++;
                int result = result(g, i);
                won += result > 0 ? 1 : 0;
                tied += result == 0 ? 1 : 0;
            }
        }
        return new JSONObject().put("games_played", played).put("games_won", won).put("games_tied", tied)
                .put("games_lost", played - won - tied);
    }

    private static int correct(String answers) {
        return answers.length() - answers.replace("0", "").length();
    }

    /** An error answer: the app shows the popup and skips its success handling. */
    private static JSONObject popup(String title, String message) throws JSONException {
        return new JSONObject().put("popup_title", title).put("popup_mess", message).put("skip", true);
    }

    private static Object nullable(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String emptyToNull(String s) {
        return isEmpty(s) ? null : s;
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int parseInt(String s) {
        return (int) Math.max(0, parseId(s));
    }

    private void loadQuestions() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("questions.json");
        if (in == null) {
            throw new IOException("questions.json is missing");
        }
        try {
            JSONArray categories = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
            for (int c = 0; c < categories.length(); c++) {
                JSONObject category = categories.getJSONObject(c);
                JSONArray questions = category.getJSONArray("questions");
                QuestionRec[] recs = new QuestionRec[questions.length()];
                for (int q = 0; q < recs.length; q++) {
                    JSONObject question = questions.getJSONObject(q);
                    QuestionRec rec = new QuestionRec();
                    rec.id = 1000 + c * 100 + q;
                    rec.catId = category.getInt("cat_id");
                    rec.catName = category.getString("cat_name");
                    rec.text = question.getString("q");
                    rec.alternatives = new String[4];
                    for (int a = 0; a < 4; a++) {
                        rec.alternatives[a] = question.getJSONArray("a").getString(a);
                    }
                    recs[q] = rec;
                }
                mCategories.add(recs);
            }
        } catch (JSONException e) {
            throw new IOException("questions.json cannot be read", e);
        } finally {
            in.close();
        }
    }

    // -- Statistics and top lists (stats/*, users/top_list_*)

    /**
     * Plays the game to its end, for tests and the launcher's seeds: the player who started it
     * answers every question right, the other picks the alternatives in turn (0, 1, 2, 3, 0, ...),
     * so the starter wins by 18 to 5; the categories are chosen in turn too.
     */
    public synchronized void finishGame(long gameId) {
        GameRec g = mGames.get(gameId);
        g.state = 1;
        while (g.state == 1) {
            for (int i = 0; i < 2; i++) {
                while (isTurn(g, i)) {
                    if (g.answers[i].length() < g.catChoices.length() * N_QUESTIONS) {
                        g.answers[i] += i == 0 ? 0 : g.answers[i].length() % 4;
                        g.types[i] += "0";
                    } else {
                        g.catChoices += g.catChoices.length() % N_CATEGORIES;
                    }
                }
            }
            updateFinished(g);
        }
        g.lastMove = System.currentTimeMillis();
    }

    /** 1 when player i won the finished game, 0 for a tie, -1 for a loss. */
    private static int result(GameRec g, int i) {
        if (g.state == 5 || g.state == -2) {
            return g.givenUpBy == g.players[i] ? -1 : 1;
        }
        return Integer.signum(correct(g.answers[i]) - correct(g.answers[1 - i]));
    }

    /**
     * A user's rating in a game mode: 10 for each finished game won in it; mode -1 counts the
     * questions that the user has written instead.
     */
    private int score(UserRec u, int mode) {
        if (mode < 0) {
            return u.written;
        }
        int score = 0;
        for (GameRec g : mGames.values()) {
            int i = g.players[0] == u.id ? 0 : g.players[1] == u.id ? 1 : -1;
            if (i >= 0 && g.mode == mode && (g.state == 2 || g.state == 5 || g.state == -2) && result(g, i) > 0) {
                score += 10;
            }
        }
        return score;
    }

    /** {"users": [user with its score under key, ...]}, the highest score first. */
    private JSONObject topList(String key, int mode) throws JSONException {
        List<UserRec> users = new ArrayList<>(mUsers.values());
        final Map<Long, Integer> scores = new HashMap<>();
        for (UserRec u : users) {
            scores.put(u.id, score(u, mode));
        }
        users.sort(new java.util.Comparator<UserRec>() {
            @Override
            public int compare(UserRec a, UserRec b) {
                return Integer.compare(scores.get(b.id), scores.get(a.id));
            }
        });
        JSONArray top = new JSONArray();
        for (UserRec u : users) {
            top.put(userJson(u).put(key, scores.get(u.id)));
        }
        return new JSONObject().put("users", top);
    }

    /**
     * The user's answers in all games: {"rating", "rating_lifelines", "n_answers",
     * "correct_percent"}.
     */
    private JSONObject answerStats(UserRec me) throws JSONException {
        int answered = 0;
        int correct = 0;
        for (GameRec g : mGames.values()) {
            int i = g.players[0] == me.id ? 0 : g.players[1] == me.id ? 1 : -1;
            if (i >= 0) {
                answered += g.answers[i].length();
                correct += correct(g.answers[i]);
            }
        }
        return new JSONObject().put("rating", score(me, 0)).put("rating_lifelines", score(me, 1))
                .put("n_answers", answered).put("correct_percent", answered == 0 ? 0 : correct * 100 / answered);
    }

    /**
     * How all players answered a question, in percent of its answers: {"correct", "wrong1",
     * "wrong2", "wrong3"}; null while nobody has answered it.
     */
    private Object questionStats(long questionId) throws JSONException {
        int[] counts = new int[4];
        int all = 0;
        for (GameRec g : mGames.values()) {
            for (String answers : g.answers) {
                // Answer j is question j % N_QUESTIONS of the category chosen in round j / N_QUESTIONS.
                for (int j = 0; j < answers.length() && j / N_QUESTIONS < g.catChoices.length(); j++) {
                    int round = j / N_QUESTIONS;
                    int category = g.catChoices.charAt(round) - '0';
                    int a = answers.charAt(j) - '0';
                    if (g.questions.get((round * N_CATEGORIES + category) * N_QUESTIONS + j % N_QUESTIONS).id == questionId
                            && a < 4) {
                        counts[a]++;
                        all++;
                    }
                }
            }
        }
        if (all == 0) {
            return JSONObject.NULL;
        }
        return new JSONObject().put("correct", counts[0] * 100 / all).put("wrong1", counts[1] * 100 / all)
                .put("wrong2", counts[2] * 100 / all).put("wrong3", counts[3] * 100 / all);
    }

    // -- The question workshop: the questions that players wrote, waiting for ratings

    private final Map<Long, List<JSONObject>> mWritten = new HashMap<>();

    private List<JSONObject> written(UserRec me) {
        if (!mWritten.containsKey(me.id)) {
            mWritten.put(me.id, new ArrayList<JSONObject>());
        }
        return mWritten.get(me.id);
    }

    /**
     * Keeps a written question: {"id", "question", "correct", "wrong1", "wrong2", "wrong3",
     * "cat_id", "question_type", "image_type", "image"} (the image's size as the request gave it).
     */
    private JSONObject writeQuestion(UserRec me, Map<String, String> p) throws JSONException {
        if (isEmpty(p.get("question")) || isEmpty(p.get("correct"))) {
            return popup("Question missing", "Write the question and its answers.");
        }
        JSONObject question = new JSONObject().put("id", mNextId++);
        for (String key : new String[] {"question", "correct", "wrong1", "wrong2", "wrong3", "cat_id", "question_type",
                "image_type", "image"}) {
            question.putOpt(key, p.get(key));
        }
        written(me).add(question);
        return new JSONObject().put("ok", true);
    }

    private JSONObject cancelQuestion(UserRec me, String id) throws JSONException {
        for (JSONObject question : written(me)) {
            if (String.valueOf(question.getLong("id")).equals(id)) {
                written(me).remove(question);
                return new JSONObject().put("ok", true);
            }
        }
        return popup("Not found", "No such question.");
    }

    /**
     * The other players' waiting questions, then the first question of each category as a crowd
     * question.
     */
    private JSONObject questionsToRate(UserRec me) throws JSONException {
        JSONArray questions = new JSONArray();
        for (Map.Entry<Long, List<JSONObject>> e : mWritten.entrySet()) {
            for (int i = 0; e.getKey() != me.id && i < e.getValue().size(); i++) {
                questions.put(e.getValue().get(i));
            }
        }
        for (QuestionRec[] category : mCategories) {
            QuestionRec q = category[0];
            questions.put(new JSONObject().put("id", q.id).put("question", q.text).put("correct", q.alternatives[0])
                    .put("wrong1", q.alternatives[1]).put("wrong2", q.alternatives[2]).put("wrong3", q.alternatives[3])
                    .put("cat_name", q.catName));
        }
        return new JSONObject().put("questions", questions);
    }

    /**
     * The parts of a multipart/form-data body by name; a file part gives its size ("123 bytes").
     */
    private static Map<String, String> parseMultipart(String contentType, byte[] body) {
        Map<String, String> params = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (end < 0 || nameAt < 0 || nameAt > end) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(end + 4, part.length() - 2);
            params.put(name, part.substring(0, end).contains("filename=") ? value.length() + " bytes"
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return params;
    }

    // -- The enterprise PIN and another app's session

    /** The PIN that the stand-in "sends" to every address that asks: it sends no e-mail. */
    public static final String PIN = "1234";

    private final Set<String> mPinSent = new LinkedHashSet<>();

    /**
     * Logs the user in as another app on the phone (the lite app) did.
     *
     * @return the session cookie's name and value, "name=value"
     */
    public synchronized String openSession(long userId) {
        String token = UUID.randomUUID().toString();
        mSessions.put(token, userId);
        return SESSION_COOKIE + "=" + token;
    }

    /** The player gives the game up, as games/give_up does. */
    public synchronized void giveUp(long gameId, long userId) {
        GameRec g = mGames.get(gameId);
        g.state = -2;
        g.givenUpBy = userId;
    }

    /**
     * The settings' corner or TV action and corner link and image that the user requests send
     * from now on (by default the system properties standin.action, standin.corner_url and
     * standin.corner_image_url); null for none.
     */
    public synchronized void setCorner(String action, String cornerUrl, String cornerImageUrl) {
        mCornerAction = action;
        mCornerUrl = cornerUrl;
        mCornerImageUrl = cornerImageUrl;
    }

    /**
     * The messages that the user sent or received, oldest first; user requests carry them too.
     */
    private JSONArray messagesJson(UserRec me) throws JSONException {
        JSONArray messages = new JSONArray();
        for (JSONObject m : mMessages) {
            if (m.getLong("from_id") == me.id || m.getLong("to_id") == me.id) {
                messages.put(m);
            }
        }
        return messages;
    }

    /** A chat message from one player of the game to the other; returns it in the answer's JSON. */
    public synchronized JSONObject addMessage(long gameId, long fromId, String text) throws JSONException {
        JSONObject message = new JSONObject().put("id", mNextId++).put("game_id", gameId).put("from_id", fromId)
                .put("to_id", other(mGames.get(gameId), fromId)).put("text", text)
                .put("sent_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
        mMessages.add(message);
        return message;
    }
}
