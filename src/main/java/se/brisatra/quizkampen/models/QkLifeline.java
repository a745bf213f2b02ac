package se.brisatra.quizkampen.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A lifeline used on a question: its type (1 = 50/50, 3 = guard) and the server indices of the
 * alternatives that it guarded or removed.
 */
public class QkLifeline {
    public int type;
    public ArrayList<Integer> guarded = new ArrayList<>();
    public ArrayList<Integer> removed = new ArrayList<>();

    public QkLifeline(int type) {
        this.type = type;
    }

    /**
     * {"type": 1, "guarded": [..], "removed": [..]}, the form the server and the database keep.
     */
    public JSONObject toServerFormat() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("guarded", new JSONArray(guarded));
            json.put("removed", new JSONArray(removed));
        } catch (JSONException ignored) {
            // only numbers are put
        }
        return json;
    }

    public static QkLifeline fromServerFormat(JSONObject json) {
        QkLifeline lifeline = new QkLifeline(json.optInt("type"));
        JSONArray guarded = json.optJSONArray("guarded");
        JSONArray removed = json.optJSONArray("removed");
        for (int i = 0; guarded != null && i < guarded.length(); i++) {
            lifeline.guarded.add(guarded.optInt(i));
        }
        for (int i = 0; removed != null && i < removed.length(); i++) {
            lifeline.removed.add(removed.optInt(i));
        }
        return lifeline;
    }
}
