package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings: one JSON object kept in SharedPreferences. The login answer, the products
 * and the cached listings share it, so saving merges the given keys into what is stored.
 */
public class SettingsStore {

    public JSONObject getSessionData() throws JSONException {
        return new JSONObject(preferences().getString("session", "{}"));
    }

    public void saveSessionData(JSONObject data) throws JSONException {
        JSONObject stored = getSessionData();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            stored.put(key, data.get(key));
        }
        preferences().edit().putString("session", stored.toString()).commit();
    }

    private SharedPreferences preferences() {
        return AppBase.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
