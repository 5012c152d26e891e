/*
 * Build scaffold, not the account SDK: a compile-level copy of the signatures of
 * src/main/java/com/seldato/InGameSharedMethods.java that the game activity calls, found by javac (on the
 * -sourcepath before src/main/java, see pom.xml) only while the real file is still left out of the build.
 * Once the account SDK compiles, the real file is compiled and this one is never read; delete src/pending.
 */
package com.seldato;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class InGameSharedMethods {
    public interface InGameResponse {
        public void onResult(Object obj);
    }

    public static void setGameAppDelegate(Context ctx, String gameCode, String gamePlatform, String genomeId, String environment) {
    }

    public static void setContext(Context ctx) {
    }

    public static void startLoginMethods() {
    }

    public static void forceUplayLogout() {
    }

    public static ArrayList<HashMap<String, Object>> getFriends(final InGameResponse callback) {
        return null;
    }

    public static String getTicket() {
        return "";
    }

    public static String getUserGUID() {
        return "";
    }

    public static String getUserName() {
        return "";
    }

    public static String getUserToken() {
        return "";
    }

    public static String getFbAccessToken() {
        return "";
    }
}
