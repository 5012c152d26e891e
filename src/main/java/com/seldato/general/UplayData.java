/*
 * Holds shared configuration and session state in one enum constant: environment mode, game codes,
 * service URLs chosen by environment, and locale strings taken from the system configuration. init
 * stores the codes, saves them to the "UPLAY" preferences file, then runs refreshUrls and
 * setLocale. restoreState reads the same keys back and runs those two steps again; getInstance,
 * setContext and setCurrentActivity call it, so the state is rebuilt after a process restart.
 * Other code reads and writes the public fields directly; the win list loader, for example, sets
 * accountBalance. Static helpers turn the screen layout size into phone, tablet and density tags.
 */
package com.seldato.general;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.seldato.client.profile.ProfileData;
import com.seldato.tools.LogUplay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * INSTANCE is the only constant, so every caller shares one set of mutable fields.
 */
public enum UplayData implements Serializable {

    INSTANCE;

    // Screen Sizes
    public static final int UNDEFINED = 0;
    /**
     * These values equal the platform's Configuration.SCREENLAYOUT_SIZE_SMALL through XLARGE
     * constants (1 to 4), so getScreenSize can return the masked layout value as it is.
     */
    public static final int SMALL = 1;
    public static final int NORMAL = 2;
    public static final int LARGE = 3;
    public static final int XLARGE = 4;

    /**
     * Indexed by getScreenSize, so it needs five entries in UNDEFINED-to-XLARGE order; index 0
     * (UNDEFINED) and index 2 (NORMAL) give the same label.
     */
    public static final String[] SCREEN_SIZE_TAG = new String[]{"highdpi", "mediumdpi", "highdpi", "extrahighdpi", "extraextrahighdpi"};
    public static final String ANDROID_PLATFORM_CODE = "ANDROID";
    public static final String ANDROID_PHONE_TAG = "AndroidPhone";
    public static final String ANDROID_TABLET_TAG = "AndroidTablet";

    // Context
    private Context context;
    /**
     * Used as a fallback source of the application context and by isActivityFinishing.
     */
    private Activity currentActivity;

    // State
    public String environmentMode;
    public String pCode;
    public String gCode;
    public String gameGenomeId;
    public String deviceLanguage;
    public String deviceLanguage2;
    public String deviceCountry;
    public String deviceLocale;
    public String uplayOrientation;
    public String clientChannel = "UX_IPhone";

    // URLS
    public String generalServiceUrl;
    public String externalServiceUrl;

    public String friendsServiceUrl;
    public String messageServiceUrl;
    public String publicSignupServiceUrl;
    public String publicOnlineUserService;
    public String iconImageUrlString;
    public String loginWebUrl;
    public String allowedPlatformsUrlString;
    public String privateUrlString;
    public String creditsUrlString;
    public String rewardUrlString;
    public String avatarUrlString;
    public ArrayList<ProfileData.GameOwned> games;
    public String accountBalance;
    public ArrayList<HashMap<String, Object>> actions;

    public String currentAction;
    public ArrayList<HashMap<String, Object>> friends;
    public ArrayList<HashMap<String, Object>> rewards;

    public String ubiServicesUrl;
    public String ubiServicesVersion = "v2";
    public String ticketId;

    public boolean isWelcome;
    public String uplayWinServices;
    public String uplayGenomeId = "YOUR_GENOME_ID";

    public String URL_ADS;
    public String URL_ADS_EXTERNAL;
    public String URL_MOBILE_CONFIG;

    public boolean mIsProfileChanged;

    public String uplayModule = "";

    /**
     * Passes on the current loggable flag, so this overload leaves the logging setting as it is.
     */
    public void init(Context context, String environmentMode, String gameGenomeId, String pcode, String gcode) {
        init(context, environmentMode, gameGenomeId, pcode, gcode, LogUplay.isLoggable());
    }

    public void init(Context context, String environmentMode, String gameGenomeId, String pcode, String gcode, boolean isLoggable) {

        this.context = context;
        this.environmentMode = environmentMode;
        this.gameGenomeId = gameGenomeId;
        this.pCode = pcode;
        this.gCode = gcode;

        LogUplay.setLoggableFlag(isLoggable);

        // Save in shared preferences
        if (context != null && this.environmentMode != null) {
            // The keys written here are the ones restoreState reads back. Nothing is saved when
            // the context or the mode is null, but the fields are still set in memory.
            SharedPreferences preferences = this.context.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("uplay_environment_mode", this.environmentMode);
            editor.putString("uplay_genome_id", this.gameGenomeId);
            editor.putString("uplay_plaform_code", this.pCode);
            editor.putString("uplay_game_code", this.gCode);

            // commit writes at once, so a later restoreState in a new process finds these values.
            editor.commit();
        }

        // environmentMode must be non-null here, because isUAT calls equals on it.
        this.refreshUrls();
        this.setLocale();
    }

    public void restoreState(Context context) {

        this.context = context;

        // Restore from shared preferences
        if (this.context != null) {
            SharedPreferences preferences = this.context.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
            // A missing key gives "", which isUAT treats as production and which is non-null, so
            // getInstance will not restore again.
            this.environmentMode = preferences.getString("uplay_environment_mode", "");
            this.gameGenomeId = preferences.getString("uplay_genome_id", "");
            this.pCode = preferences.getString("uplay_plaform_code", "");
            this.gCode = preferences.getString("uplay_game_code", "");
            this.refreshUrls();
            this.setLocale();
        }
    }

    public static UplayData getInstance(Context context) {

        // Restores only while environmentMode is still null, meaning neither init nor restoreState
        // with a context has run in this process.
        if (INSTANCE.environmentMode == null) {
            INSTANCE.restoreState(context);
        }

        return INSTANCE;
    }

    public void refreshUrls() {

        // Both branches assign every URL field, so switching modes leaves no URL from the other
        // environment.
        if (this.isUAT()) {
            generalServiceUrl = "https://uat-portal.example/UplayServices/UplayFacade/ProfileServicesFacadeRESTXML.svc/REST/XML/";
            externalServiceUrl = "http://uat-portal.example/UplayServices/ExternalServices/ClientServices.svc/REST/XML/";
            friendsServiceUrl = "http://uat-friends.example/friendsservice.svc/REST/";
            messageServiceUrl = "https://uat-messaging.example/MessagingService.svc/";
            publicSignupServiceUrl = "http://uat-signup.example/PublicSignupService.svc/REST/";
            publicOnlineUserService = "http://uat-signup.example/PublicOnlineUserService.svc/REST/";
            iconImageUrlString = "http://static.example/private/UAT/u/Uplay";
            loginWebUrl = "http://uat-secure.example/Mobile/";
            creditsUrlString = "http://static.example/private/UAT/u/Uplay/Mobile/iOS/credits.html";
            rewardUrlString = "http://static.example/private/UAT/";
            avatarUrlString = "http://avatars.example/_uat";
            allowedPlatformsUrlString = "http://static.example/private/UAT/u/Uplay/Mobile/iOS/MobileAllowedPlatformsUAT.xml";
            privateUrlString = "http://static.example/private/UAT/u/Uplay/Mobile/iOS/";
            ubiServicesUrl = "https://uat-api.example/";
            uplayWinServices = "https://uat-portal-ext.example/UplayServices/WinServices/GameClientServices.svc/REST/JSON/";

            URL_ADS = "http://static.example/private/UAT/u/Uplay/Mobile/Ads/AdsConfig_2.txt";
            URL_ADS_EXTERNAL = "http://uat-portal.example/UplayServices/ExternalServices/ClientServices.svc/REST/XML/";

            URL_MOBILE_CONFIG = "http://static.example/private/UAT/u/Uplay/Mobile/iOS/MobileConfig.txt";

        } else {
            generalServiceUrl = "https://secure.example/UplayServices/UplayFacade/ProfileServicesFacadeRESTXML.svc/REST/XML/";
            externalServiceUrl = "http://ws-portal.example/UplayServices/ExternalServices/ClientServices.svc/REST/XML/";
            friendsServiceUrl = "https://friends.example/friendsservice.svc/REST/";
            messageServiceUrl = "https://messaging.example/MessagingService.svc/";
            publicSignupServiceUrl = "https://signup.example/PublicSignupService.svc/REST/";
            publicOnlineUserService = "https://signup.example/PublicOnlineUserService.svc/REST/";
            iconImageUrlString = "http://cdn.example/u/Uplay";
            loginWebUrl = "https://secure.example/register/Mobile/";
            creditsUrlString = "http://cdn.example/u/Uplay/Mobile/iOS/credits.html";
            rewardUrlString = "https://cdn.example/";
            avatarUrlString = "http://avatars.example";
            allowedPlatformsUrlString = "http://cdn.example/u/Uplay/Mobile/iOS/MobileAllowedPlatforms.xml";
            privateUrlString = "https://static.example/u/Uplay/Mobile/iOS/";
            ubiServicesUrl = "https://api.example/";
            uplayWinServices = "https://ws-portal-ext.example/UplayServices/WinServices/GameClientServices.svc/REST/JSON/";

            URL_ADS = "http://cdn.example/u/Uplay/Mobile/Ads/AdsConfig_2.txt";
            URL_ADS_EXTERNAL = "http://ws-portal.example/UplayServices/ExternalServices/ClientServices.svc/REST/XML/";

            URL_MOBILE_CONFIG = "http://cdn.example/u/Uplay/Mobile/iOS/MobileConfig.txt";
        }

    }

    public void setLocale() {
        // Locale
        deviceLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        deviceCountry = Resources.getSystem().getConfiguration().locale.getCountry();
        deviceLanguage = deviceLanguage.trim();
        if (deviceLanguage == null) {
            deviceLanguage = "en";
        }
        deviceLanguage2 = deviceLanguage.toLowerCase();
        // Longer codes are cut to two letters, so "fil" becomes "fi".
        if (deviceLanguage2.length() > 2) {
            deviceLanguage2 = deviceLanguage2.substring(0, 2);
        }

        // Both Norwegian codes are folded into "nb", so they take the single branch below.
        if (deviceLanguage2.equals("no") || deviceLanguage2.equals("nn"))
            deviceLanguage2 = "nb";

        // The country here comes from the language, not the system country; for example "da" gives
        // deviceLocale "da-DA". Any other language keeps the system country, so "fr" with "FR"
        // gives "fr-FR".
        if (deviceLanguage2.startsWith("da"))
            deviceCountry = "DA";
        else if (deviceLanguage2.startsWith("nb")) {
            deviceLanguage = "nb-NO";
            deviceCountry = "NO";
        } else if (deviceLanguage2.startsWith("nl"))
            deviceCountry = "NL";
        else if (deviceLanguage2.startsWith("sv"))
            deviceCountry = "SE";
        else if (deviceLanguage2.startsWith("it"))
            deviceCountry = "IT";

        deviceLocale = deviceLanguage2 + "-" + deviceCountry;
    }

    /**
     * Each getter runs setLocale first, so it reflects the current system locale rather than the
     * value stored at init.
     */
    public String getDeviceCountry() {
        setLocale();
        return deviceCountry;
    }

    public String getDeviceLanguage() {
        setLocale();
        return deviceLanguage;
    }

    public String getDeviceLanguage2() {
        setLocale();
        return deviceLanguage2;
    }

    public void setUplayModule(String value) {
        uplayModule = value;
    }

    /**
     * Falls back to the activity's application context only when no context has been stored.
     */
    public Context getContext() {
        if (context == null) {
            if (currentActivity != null)
                return currentActivity.getApplicationContext();
        }
        return context;
    }

    /**
     * Each call reloads the mode, codes, URLs and locale from preferences, replacing values in
     * memory. Only an Activity context is also recorded as the current activity.
     */
    public void setContext(Context context) {
        this.context = context;
        this.restoreState(context);
        
        if (context instanceof Activity)
            this.currentActivity = (Activity) context;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Returns true when no activity has been recorded, so callers treat a missing activity the
     * same as a finishing one.
     */
    public boolean isActivityFinishing() {
        if (currentActivity == null || currentActivity.isFinishing()) {
            return true;
        }
        return false;
    }

    /**
     * Also reloads state from preferences. Passing null sets context to null as well, because
     * restoreState assigns it before its null check.
     */
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
        this.restoreState(currentActivity);
    }

    /**
     * The match is exact and case-sensitive: only "UAT" selects the test URLs, and anything else,
     * including "", selects production.
     */
    public boolean isUAT() {
        if (this.environmentMode.equals("UAT"))
            return true;
        else return false;
    }

    // Helper Methods

    public static int getScreenSize() {
        // UNDEFINED (0) is returned when no context has been set yet, which the helpers below
        // count as a phone.
        int screenSize = UNDEFINED;

        if (UplayData.INSTANCE != null && UplayData.INSTANCE.context != null) {

            int screenLayout = UplayData.INSTANCE.context.getResources().getConfiguration().screenLayout;
            // The mask keeps only the size bits; for example, a large-screen layout leaves 3,
            // which is returned as LARGE.
            screenLayout = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            // Any size outside 1 to 4 becomes UNDEFINED, which keeps the result a valid index into
            // SCREEN_SIZE_TAG.
            if (SMALL <= screenLayout && screenLayout <= XLARGE)
                screenSize = screenLayout;
            else
                screenSize = UNDEFINED;
        }
        return screenSize;
    }

    public static boolean isLargeScreen() {
        // LARGE and XLARGE count as large; SMALL, NORMAL and UNDEFINED do not.
        return getScreenSize() >= LARGE;
    }

    /**
     * A tablet is defined only by screen size, so a large-screen device of any kind counts as a
     * tablet.
     */
    public static boolean isTablet() {
        return isLargeScreen();
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    public static String getAndroidTag() {
        return isPhone() ? ANDROID_PHONE_TAG : ANDROID_TABLET_TAG;
    }

    public static String getScreenSizeTag() {
        // getScreenSize returns only 0 to 4, so this index always falls within the five-entry
        // array.
        return SCREEN_SIZE_TAG[UplayData.getScreenSize()];
    }
}
