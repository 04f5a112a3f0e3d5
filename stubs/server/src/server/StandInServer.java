// Stand-in for the app's REST server (http://203.0.113.10:3000/v1/), which is not here. It keeps
// users, talks, comments, topics, polls, votes, likes, follows and notifications in memory, starts
// from a seed file and computes every answer from that state. It listens on 127.0.0.1 only.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    /** A refused call: its code goes out with no data. */
    private static class Refused extends Exception {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    private final HttpServer http;
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> talks = new ArrayList<>();
    private final List<JSONObject> talkComments = new ArrayList<>();
    private final List<JSONObject> topics = new ArrayList<>();
    private final List<JSONObject> topicComments = new ArrayList<>();
    private final List<JSONObject> polls = new ArrayList<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    // relations, as "a:b" keys
    private final Set<String> follows = new LinkedHashSet<>();
    private final Set<String> talkLikes = new LinkedHashSet<>();
    private final Set<String> responseLikes = new LinkedHashSet<>();
    private final Map<String, String> topicStatus = new HashMap<>();
    private final Map<String, String> votes = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private int nextId = 1000;

    /** Starts on 127.0.0.1:port (0: any free port) with the state of the seed file. */
    public StandInServer(String seedFile, int port) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        addAll(users, seed.getJSONArray("users"));
        addAll(talks, seed.getJSONArray("talks"));
        addAll(talkComments, seed.getJSONArray("talk_comments"));
        addAll(topics, seed.getJSONArray("topics"));
        addAll(topicComments, seed.getJSONArray("topic_comments"));
        addAll(polls, seed.getJSONArray("polls"));
        for (JSONArray pair : pairs(seed, "follows")) follows.add(pair.getInt(0) + ":" + pair.getInt(1));
        for (JSONArray pair : pairs(seed, "talk_likes")) talkLikes.add(pair.getInt(0) + ":" + pair.getInt(1));
        for (JSONArray pair : pairs(seed, "response_likes")) responseLikes.add(pair.getInt(0) + ":" + pair.getInt(1));
        for (JSONArray row : pairs(seed, "topic_status")) topicStatus.put(row.getInt(0) + ":" + row.getInt(1), row.getString(2));
        for (JSONArray row : pairs(seed, "votes")) votes.put(row.getInt(0) + ":" + row.getInt(1), row.getString(2));
        for (JSONArray pair : pairs(seed, "profile_likes")) notify(3, pair.getInt(1), pair.getInt(0), 0);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/v1/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
    }

    private static List<JSONArray> pairs(JSONObject seed, String name) throws JSONException {
        List<JSONArray> list = new ArrayList<>();
        JSONArray array = seed.getJSONArray(name);
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONArray(i));
        return list;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        byte[] picture = pictures.get(path);
        if (picture != null) {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            send(exchange, picture);
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JSONObject body = new JSONObject();
            if ("POST".equals(exchange.getRequestMethod())) {
                body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v1/";
            answer.put("code", 200).put("data", answer(path, query, body, base));
        } catch (Refused refused) {
            answer = new JSONObject();
            put(answer, "code", refused.code);
        } catch (JSONException | NumberFormatException e) {
            answer = new JSONObject();
            put(answer, "code", 400);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object answer(String path, Map<String, String> q, JSONObject body, String base) throws Refused, JSONException {
        switch (path) {
            case "user":
                return userJson(user(number(q, "user_id")), base);
            case "login":
                for (JSONObject user : users) {
                    if (user.getString("email").equals(body.optString("email"))
                            && user.getString("password").equals(body.optString("password"))) {
                        return userJson(user, base);
                    }
                }
                throw new Refused(401);
            case "uploadProfilePic": {
                JSONObject user = user(body.getInt("user_id"));
                String picturePath = "pictures/user_" + user.getInt("user_id") + "_" + (nextId++) + ".jpg";
                pictures.put(picturePath, Base64.getMimeDecoder().decode(body.getString("image_data")));
                user.put("profile_pic", picturePath);
                return new JSONObject().put("profile_pic", picturePath);
            }
            case "talks":
                return talks(number(q, "user_id"), q.containsKey("city") ? q.get("city") : "", base);
            case "likeDislikeTopic": {
                int userId = user(body.getInt("user_id")).getInt("user_id");
                int topicId = find(topics, "topic_id", body.getInt("topic_id")).getInt("topic_id");
                String status = body.getString("status");
                if (status.equals("none")) {
                    topicStatus.remove(userId + ":" + topicId);
                } else if (status.equals("like") || status.equals("dislike")) {
                    topicStatus.put(userId + ":" + topicId, status);
                } else {
                    throw new Refused(400);
                }
                return new JSONObject();
            }
            case "likeTalk":
            case "unlikeTalk": {
                int userId = user(body.getInt("user_id")).getInt("user_id");
                JSONObject talk = find(talks, "talk_id", body.getInt("talk_id"));
                String key = userId + ":" + talk.getInt("talk_id");
                if (path.equals("unlikeTalk")) {
                    talkLikes.remove(key);
                } else if (talkLikes.add(key)) {
                    notify(2, talk.getInt("user_id"), userId, talk.getInt("talk_id"));
                }
                return new JSONObject();
            }
            case "followUser":
            case "unfollowUser": {
                int me = user(body.getInt("my_user_id")).getInt("user_id");
                int other = user(body.getInt("user_id")).getInt("user_id");
                if (me == other) throw new Refused(400);
                if (path.equals("unfollowUser")) {
                    follows.remove(me + ":" + other);
                } else if (follows.add(me + ":" + other)) {
                    notify(1, other, me, 0);
                }
                return new JSONObject();
            }
            case "talk_likes":
                return usersWho(talkLikes, find(talks, "talk_id", number(q, "talk_id")).getInt("talk_id"), number(q, "my_user_id"), base);
            case "responseLikes":
                return usersWho(responseLikes, find(topicComments, "comment_id", number(q, "comment_id")).getInt("comment_id"), number(q, "my_user_id"), base);
            case "pollvote_users":
                return usersWho(votes.keySet(), find(polls, "poll_id", number(q, "poll_id")).getInt("poll_id"), number(q, "user_id"), base);
            case "polls":
                return polls(number(q, "user_id"));
            case "poll": {
                int userId = user(body.getInt("user_id")).getInt("user_id");
                JSONObject poll = find(polls, "poll_id", body.getInt("poll_id"));
                String choice = body.getString("poll_value");
                String key = userId + ":" + poll.getInt("poll_id");
                if (votes.containsKey(key) || !strings(poll.getJSONArray("poll_choices")).contains(choice)) {
                    throw new Refused(400);
                }
                votes.put(key, choice);
                return new JSONObject();
            }
            case "mytalks":
                return myTalks(user(number(q, "user_id")).getInt("user_id"), base);
            case "talk": {
                JSONObject talk = find(talks, "talk_id", number(q, "talk_id"));
                JSONArray comments = new JSONArray();
                for (JSONObject comment : talkComments) {
                    if (comment.getInt("talk_id") == talk.getInt("talk_id")) comments.put(commentJson(comment, base));
                }
                return new JSONObject().put("talk", withAuthor(talk, base, "talk_id", "user_id", "subject", "secondary_subject"))
                        .put("comments", comments);
            }
            case "talkComment": {
                int userId = user(body.getInt("user_id")).getInt("user_id");
                int talkId = find(talks, "talk_id", body.getInt("talk_id")).getInt("talk_id");
                JSONObject comment = new JSONObject().put("talk_comment_id", nextId++).put("talk_id", talkId)
                        .put("user_id", userId).put("comment", text(body, "comment")).put("created_at", now());
                talkComments.add(comment);
                return commentJson(comment, base);
            }
            case "topic": {
                int topicId = find(topics, "topic_id", number(q, "topic_id")).getInt("topic_id");
                JSONArray responses = new JSONArray();
                for (JSONObject response : topicComments) {
                    if (response.getInt("topic_id") == topicId) responses.put(responseJson(response, base));
                }
                return responses;
            }
            case "topicComment": {
                int userId = user(body.getInt("user_id")).getInt("user_id");
                int topicId = find(topics, "topic_id", body.getInt("topic_id")).getInt("topic_id");
                JSONObject response = new JSONObject().put("comment_id", nextId++).put("topic_id", topicId)
                        .put("user_id", userId).put("comment", text(body, "comment")).put("created_at", now());
                topicComments.add(response);
                return responseJson(response, base);
            }
            case "notifications": {
                int userId = user(number(q, "user_id")).getInt("user_id");
                JSONArray list = new JSONArray();
                for (int i = notifications.size() - 1; i >= 0; i--) {
                    JSONObject n = notifications.get(i);
                    if (n.getInt("to") != userId) continue;
                    JSONObject talk = n.getInt("talk_id") == 0 ? new JSONObject() : find(talks, "talk_id", n.getInt("talk_id"));
                    JSONObject from = user(n.getInt("from"));
                    list.put(new JSONObject().put("notification_type", n.getInt("type")).put("user_id", from.getInt("user_id"))
                            .put("name", from.getString("name")).put("profile_pic", picture(from, base))
                            .put("subject", talk.optString("subject", "null")).put("talk_id", n.getInt("talk_id")));
                }
                return list;
            }
            default:
                throw new Refused(404);
        }
    }

    private JSONObject talks(int userId, String city, String base) throws JSONException, Refused {
        JSONObject topic = null;
        for (JSONObject t : topics) {
            if (topic == null || t.getLong("created_at") >= topic.getLong("created_at")) topic = t;
        }
        if (topic == null) throw new Refused(404);
        int likes = 0, dislikes = 0;
        for (Map.Entry<String, String> status : topicStatus.entrySet()) {
            if (second(status.getKey()) != topic.getInt("topic_id")) continue;
            if (status.getValue().equals("like")) likes++;
            else dislikes++;
        }
        Object status = topicStatus.get(userId + ":" + topic.getInt("topic_id"));
        JSONObject poll = new JSONObject().put("topic_id", topic.getInt("topic_id")).put("title", topic.getString("title"))
                .put("subject", topic.getString("subject")).put("like_count", likes).put("dislike_count", dislikes)
                .put("status", status == null ? JSONObject.NULL : status).put("topic_image", image(topic, "topic_image", base));

        List<JSONObject> inCity = new ArrayList<>();
        for (JSONObject talk : talks) {
            if (city.isEmpty() || talk.getString("cities").toLowerCase().contains(city.toLowerCase())) inCity.add(talk);
        }
        List<JSONObject> hot = new ArrayList<>(inCity);
        hot.sort((a, b) -> responses(b) - responses(a));
        List<JSONObject> recent = new ArrayList<>(inCity);
        recent.sort((a, b) -> Long.compare(b.optLong("created_at"), a.optLong("created_at")));
        JSONArray hotJson = new JSONArray(), recentJson = new JSONArray();
        for (JSONObject talk : hot) {
            hotJson.put(withAuthor(talk, base, "talk_id", "subject", "cities", "secondary_subject").put("responses", responses(talk)));
        }
        for (JSONObject talk : recent) {
            JSONObject author = user(talk.getInt("user_id"));
            int likeCount = 0;
            for (String like : talkLikes) if (second(like) == talk.getInt("talk_id")) likeCount++;
            recentJson.put(withAuthor(talk, base, "talk_id", "user_id", "subject", "secondary_subject")
                    .put("follow_count", followers(author)).put("topics_count", talksBy(author))
                    .put("follow", follows.contains(userId + ":" + author.getInt("user_id")) ? 1 : 0)
                    .put("liked", talkLikes.contains(userId + ":" + talk.getInt("talk_id")) ? 1 : 0)
                    .put("like_count", likeCount).put("responses", responses(talk)));
        }
        return new JSONObject().put("poll", poll).put("hot", hotJson).put("recent", recentJson);
    }

    private JSONArray polls(int userId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject poll : polls) {
            int pollId = poll.getInt("poll_id");
            JSONArray counts = new JSONArray();
            int total = 0;
            for (String choice : strings(poll.getJSONArray("poll_choices"))) {
                int count = 0;
                for (Map.Entry<String, String> vote : votes.entrySet()) {
                    if (second(vote.getKey()) == pollId && vote.getValue().equals(choice)) count++;
                }
                total += count;
                counts.put(new JSONObject().put("poll_choice", choice).put("count", count));
            }
            list.put(new JSONObject().put("poll_id", pollId).put("poll_question", poll.getString("poll_question"))
                    .put("poll_color", poll.getString("poll_color")).put("vote_count", total)
                    .put("poll_choices", poll.getJSONArray("poll_choices")).put("votes_count", counts)
                    .put("voted", votes.containsKey(userId + ":" + pollId) ? 1 : 0));
        }
        return list;
    }

    private JSONArray myTalks(int userId, String base) throws JSONException, Refused {
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject talk : talks) {
            long last = talk.getInt("user_id") == userId ? talk.getLong("created_at") : -1;
            for (JSONObject comment : talkComments) {
                if (comment.getInt("talk_id") == talk.getInt("talk_id") && comment.getInt("user_id") == userId) {
                    last = Math.max(last, comment.getLong("created_at"));
                }
            }
            if (last < 0) continue;
            records.add(withAuthor(talk, base, "talk_id", "user_id", "subject", "secondary_subject")
                    .put("record_type", talk.getInt("user_id") == userId ? 1 : 2).put("at", last));
        }
        records.sort((a, b) -> Long.compare(b.optLong("at"), a.optLong("at")));
        JSONArray list = new JSONArray();
        for (JSONObject record : records) {
            record.remove("at");
            list.put(record);
        }
        return list;
    }

    private JSONArray usersWho(Set<String> keys, int thingId, int askingUserId, String base) throws JSONException, Refused {
        JSONArray list = new JSONArray();
        for (String key : keys) {
            if (second(key) != thingId) continue;
            JSONObject user = user(Integer.parseInt(key.substring(0, key.indexOf(':'))));
            list.put(new JSONObject().put("user_id", user.getInt("user_id")).put("name", user.getString("name"))
                    .put("profile_pic", picture(user, base)).put("follow_count", followers(user))
                    .put("topics_count", talksBy(user))
                    .put("follow", follows.contains(askingUserId + ":" + user.getInt("user_id")) ? 1 : 0));
        }
        return list;
    }

    private JSONObject userJson(JSONObject user, String base) throws JSONException {
        int count = 0;
        for (JSONObject n : notifications) if (n.getInt("to") == user.getInt("user_id")) count++;
        return new JSONObject().put("user_id", user.getInt("user_id")).put("name", user.getString("name"))
                .put("profile_pic", picture(user, base)).put("noti_count", count).put("created_at", user.getLong("created_at"))
                .put("follow_count", followers(user)).put("topics_count", talksBy(user));
    }

    /** The named fields of a talk, with its author's name and picture and the talk's image. */
    private JSONObject withAuthor(JSONObject talk, String base, String... fields) throws JSONException, Refused {
        JSONObject author = user(talk.getInt("user_id"));
        JSONObject json = new JSONObject();
        for (String field : fields) json.put(field, talk.get(field));
        return json.put("name", author.getString("name")).put("profile_pic", picture(author, base))
                .put("talk_image", image(talk, "talk_image", base));
    }

    private JSONObject commentJson(JSONObject comment, String base) throws JSONException, Refused {
        JSONObject user = user(comment.getInt("user_id"));
        return new JSONObject(comment.toString()).put("name", user.getString("name")).put("profile_pic", picture(user, base));
    }

    private JSONObject responseJson(JSONObject response, String base) throws JSONException, Refused {
        int likes = 0;
        for (String like : responseLikes) if (second(like) == response.getInt("comment_id")) likes++;
        return commentJson(response, base).put("like_count", likes);
    }

    private void notify(int type, int to, int from, int talkId) throws JSONException {
        notifications.add(new JSONObject().put("type", type).put("to", to).put("from", from).put("talk_id", talkId));
    }

    private int followers(JSONObject user) throws JSONException {
        int count = 0;
        for (String follow : follows) if (second(follow) == user.getInt("user_id")) count++;
        return count;
    }

    private int talksBy(JSONObject user) throws JSONException {
        int count = 0;
        for (JSONObject talk : talks) if (talk.getInt("user_id") == user.getInt("user_id")) count++;
        return count;
    }

    private int responses(JSONObject talk) {
        int count = 0;
        for (JSONObject comment : talkComments) if (comment.optInt("talk_id") == talk.optInt("talk_id")) count++;
        return count;
    }

    private static String picture(JSONObject user, String base) {
        return image(user, "profile_pic", base);
    }

    /** An absolute URL for a stored picture path, or the string "null" when there is none. */
    private static String image(JSONObject thing, String field, String base) {
        String path = thing.optString(field, "null");
        return path.equals("null") ? "null" : base + path;
    }

    private JSONObject user(int userId) throws Refused {
        return find(users, "user_id", userId);
    }

    private static JSONObject find(List<JSONObject> list, String idField, int id) throws Refused {
        for (JSONObject item : list) if (item.optInt(idField) == id) return item;
        throw new Refused(404);
    }

    private static int second(String key) {
        return Integer.parseInt(key.substring(key.indexOf(':') + 1));
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    private static String text(JSONObject body, String field) throws JSONException, Refused {
        String text = body.getString(field).trim();
        if (text.isEmpty()) throw new Refused(400);
        return text;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int number(Map<String, String> query, String name) throws Refused {
        String value = query.get(name);
        if (value == null) throw new Refused(400);
        return Integer.parseInt(value);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void put(JSONObject json, String name, int value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
