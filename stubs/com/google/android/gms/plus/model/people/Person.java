/*
 * Stand-in for Google+'s Person (not served by any registry): a profile.
 */
package com.google.android.gms.plus.model.people;

public class Person {
    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String id;
    private final String displayName;

    public Person(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getNickname() {
        return displayName;
    }

    public String getUrl() {
        return "https://plus.google.com/" + id;
    }

    /** Not set for this profile. */
    public String getBirthday() {
        return null;
    }

    public int getGender() {
        // Always 2, which Google+ names Gender.OTHER; the real profile reports its own gender.
        return 2;
    }

    public String getLanguage() {
        return null;
    }

    public int getPlusOneCount() {
        return 0;
    }

    public Image getImage() {
        return null;
    }
}
