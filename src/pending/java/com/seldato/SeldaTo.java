/*
 * Build scaffold, not the account SDK: a compile-level copy of the signatures of
 * src/main/java/com/seldato/SeldaTo.java that the game activity calls, found by javac (on the -sourcepath
 * before src/main/java, see pom.xml) only while the real file is still left out of the build. Once the
 * account SDK compiles, the real file is compiled and this one is never read; delete src/pending.
 */
package com.seldato;

import android.content.Context;

public class SeldaTo {
    public SeldaTo(Context context, String env, String platformCode, String gameCode, String genomeId) {
    }

    public void startUplay() {
    }
}
