/*
 * Stand-in for Google+'s People API (not served by any registry): the signed-in player's profile (the
 * device's Google account) and the people in the player's circles, from the data file that PlayGamesRecord
 * reads (stubs/standin/games/people.json, or -Dstandin.people).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.PlayGamesRecord;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

public class People {
    public interface LoadPeopleResult extends Result {
        String getNextPageToken();

        List<Person> getPersonBuffer();
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        PlayGamesRecord.checkConnected(client);
        Player player = PlayGamesRecord.player(client.getContext());
        return player == null ? null : new Person(player.getPlayerId(), player.getDisplayName());
    }

    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        PlayGamesRecord.checkConnected(client);
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            public Status getStatus() {
                return new Status(0);
            }

            // The page token passed to loadVisible is ignored and no next token is ever given
            // here, so every person comes in one page; Google+ pages its people through these
            // tokens.
            public String getNextPageToken() {
                return null;
            }

            public List<Person> getPersonBuffer() {
                List<Person> people = new ArrayList<Person>();
                JSONArray all = PlayGamesRecord.data("standin.people", "stubs/standin/games/people.json");
                for (int i = 0; i < all.length(); i++)
                    people.add(new Person(all.optJSONObject(i).optString("id"), all.optJSONObject(i).optString("displayName")));
                return people;
            }
        });
    }
}
