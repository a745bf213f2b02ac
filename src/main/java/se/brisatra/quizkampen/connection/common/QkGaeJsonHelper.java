package se.brisatra.quizkampen.connection.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkStats;

/**
 * Reads the server's JSON answers into the app's models.
 */
public class QkGaeJsonHelper {

    /**
     * {"correct": 40, "wrong1": 30, "wrong2": 20, "wrong3": 10}; null when there are no stats.
     */
    public static QkStats questionStatsFromJSON(String statsJson) {
        if (statsJson == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(statsJson);
            QkStats stats = new QkStats();
            stats.correctAnswerPercent = json.getInt("correct");
            stats.wrong1AnswerPercent = json.getInt("wrong1");
            stats.wrong2AnswerPercent = json.getInt("wrong2");
            stats.wrong3AnswerPercent = json.getInt("wrong3");
            return stats;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The inverse of QkQuestion.AnswerExplanation.getJSONBytes.
     */
    public static QkQuestion.AnswerExplanation explanationFromJson(JSONObject json) throws JSONException {
        JSONArray images = json.optJSONArray("images");
        JSONArray videos = json.optJSONArray("videos");
        String[] imageLinks = new String[images == null ? 0 : images.length()];
        String[] youtubeIds = new String[videos == null ? 0 : videos.length()];
        for (int i = 0; i < imageLinks.length; i++) {
            imageLinks[i] = images.getJSONObject(i).getString("url");
        }
        for (int i = 0; i < youtubeIds.length; i++) {
            youtubeIds[i] = videos.getJSONObject(i).getString("youtube_id");
        }
        return new QkQuestion.AnswerExplanation(json.isNull("text") ? null : json.getString("text"), imageLinks, youtubeIds);
    }
}
