/*
 * Build scaffold, not the account SDK: a compile-level copy of the class declaration of
 * src/main/java/com/seldato/client/UplayClientActivity.java, the screen that InGameSharedMethods and SeldaTo start, found by
 * javac (on the -sourcepath before src/main/java, see pom.xml) only while the real file is still left out
 * of the build. Once the account SDK's screens compile, the real file is compiled and this one is never
 * read; delete src/pending.
 */
package com.seldato.client;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class UplayClientActivity extends SherlockFragmentActivity {
}
