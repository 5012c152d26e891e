/*
 * Part of the Google Play Games stand-in (not served by any registry): the game's achievements as set up
 * for it (stubs/standin/games/achievements.json, or -Dstandin.achievements), the people in the player's
 * circles (stubs/standin/games/people.json, or -Dstandin.people), and what the game sent the
 * service on this device (achievements unlocked or their steps, each leaderboard's best score), from which
 * the loads answer. The player is the device's Google account. The games service is not rebuilt.
 */
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayGamesRecord {
    private static final Set<String> unlocked = new HashSet<String>();
    private static final Map<String, Integer> steps = new HashMap<String, Integer>();
    private static final Map<String, Long> bestScores = new HashMap<String, Long>();

    private PlayGamesRecord() {
    }

    /** Calls need a connected client, as the service's do. */
    public static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    /** The device's Google account name, or null. */
    public static String accountName(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length == 0 ? null : accounts[0].name;
    }

    public static Player player(Context context) {
        String account = accountName(context);
        if (account == null)
            return null;
        return new Player("g" + Integer.toHexString(account.hashCode()), account.substring(0, account.indexOf('@') < 0 ? account.length() : account.indexOf('@')));
    }

    /** A data file of the stand-in: the path in the system property, else the given one. */
    public static JSONArray data(String property, String defaultPath) {
        try {
            String path = System.getProperty(property, defaultPath);
            return new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(property + ": " + e, e);
        }
    }

    /** The game's achievements with this player's state. */
    public static synchronized List<Achievement> achievements() {
        List<Achievement> out = new ArrayList<Achievement>();
        JSONArray all = data("standin.achievements", "stubs/standin/games/achievements.json");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.optJSONObject(i);
            String id = a.optString("id");
            int type = a.optInt("type");
            int total = a.optInt("totalSteps");
            int current = steps.containsKey(id) ? steps.get(id) : 0;
            boolean done = type == Achievement.TYPE_STANDARD ? unlocked.contains(id) : current >= total;
            out.add(new Achievement(id, a.optString("name"), a.optString("description"), type,
                    done ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED, current, total));
        }
        return out;
    }

    private static Achievement find(String id) {
        for (Achievement a : achievements())
            if (a.getAchievementId().equals(id))
                return a;
        return null;
    }

    public static synchronized void unlock(String id) {
        Achievement a = find(id);
        if (a != null && a.getType() == Achievement.TYPE_STANDARD)
            unlocked.add(id);
    }

    /** Steps only go up and stop at the total, as the service keeps them. */
    public static synchronized void setSteps(String id, int numSteps) {
        Achievement a = find(id);
        if (a != null && a.getType() == Achievement.TYPE_INCREMENTAL)
            steps.put(id, Math.min(a.getTotalSteps(), Math.max(a.getCurrentSteps(), numSteps)));
    }

    /** A higher score replaces the kept best. */
    public static synchronized void submitScore(String leaderboardId, long score) {
        Long best = bestScores.get(leaderboardId);
        if (best == null || score > best)
            bestScores.put(leaderboardId, score);
    }

    public static synchronized Long bestScore(String leaderboardId) {
        return bestScores.get(leaderboardId);
    }
}
