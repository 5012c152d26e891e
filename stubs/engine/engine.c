/*
 * Stand-in for the native game engine (library TrialsGo), which is not rebuilt here.
 * Defines every native method that the Java code declares; each one reports its call to
 * engine.EngineLog (which prints "engine: name(args)" and keeps it for tests) and returns a default.
 * runNative() sleeps about 10 ms; initMSDK() hands the activity to the mobile SDK layer.
 * Generated from the Java declarations; regenerate when they change.
 */
#include <jni.h>
#include <time.h>

static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue v)
{
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", sig);
    return (*env)->CallStaticObjectMethodA(env, c, m, &v);
}

static void record(JNIEnv *env, const char *name, int argc, jobject *argv)
{
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray args = (*env)->NewObjectArray(env, argc, objectClass, NULL);
    for (int i = 0; i < argc; i++)
        (*env)->SetObjectArrayElement(env, args, i, argv[i]);
    jclass log = (*env)->FindClass(env, "engine/EngineLog");
    jmethodID m = (*env)->GetStaticMethodID(env, log, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, log, m, (*env)->NewStringUTF(env, name), args);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_friendsRetrieved(JNIEnv *env, jclass clazz, jstring userName, jstring userID)
{
    jobject argv[] = {userName, userID};
    record(env, "friendsRetrieved", 2, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_friendsQueryCompleted(JNIEnv *env, jclass clazz)
{
    record(env, "friendsQueryCompleted", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onSinaWeiboPosted(JNIEnv *env, jclass clazz, jboolean result)
{
    jobject argv[] = {box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){.z=result})};
    record(env, "onSinaWeiboPosted", 1, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_getEditableText(JNIEnv *env, jobject self, jstring text)
{
    jobject argv[] = {text};
    record(env, "getEditableText", 1, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onMessageReceived(JNIEnv *env, jobject self, jstring deepLink)
{
    jobject argv[] = {deepLink};
    record(env, "onMessageReceived", 1, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_initMSDK(JNIEnv *env, jobject self)
{
    record(env, "initMSDK", 0, NULL);
    jclass utils = (*env)->FindClass(env, "ubisoft/mobile/mobileSDK/Utils");
    jmethodID set = (*env)->GetStaticMethodID(env, utils, "SetGameActivity", "(Landroid/app/Activity;I)V");
    (*env)->CallStaticVoidMethod(env, utils, set, self, 0);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_initActiviy(JNIEnv *env, jobject self, jobject activity, jobject assetManager)
{
    jobject argv[] = {activity, assetManager};
    record(env, "initActiviy", 2, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onGameServiceLogout(JNIEnv *env, jobject self)
{
    record(env, "onGameServiceLogout", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onserviceConnected(JNIEnv *env, jobject self, jboolean status)
{
    jobject argv[] = {box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){.z=status})};
    record(env, "onserviceConnected", 1, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_googleAccountAdded(JNIEnv *env, jobject self)
{
    record(env, "googleAccountAdded", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onVideoRewardRecived(JNIEnv *env, jobject self, jint status)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=status})};
    record(env, "onVideoRewardRecived", 1, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onNativeStop(JNIEnv *env, jobject self)
{
    record(env, "onNativeStop", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onNativeRestart(JNIEnv *env, jobject self)
{
    record(env, "onNativeRestart", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onNativeResult(JNIEnv *env, jobject self, jint requestCode, jint resultCode, jobject data)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=requestCode}), box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=resultCode}), data};
    record(env, "onNativeResult", 3, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onResumeHandle(JNIEnv *env, jobject self)
{
    record(env, "onResumeHandle", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onPauseHandle(JNIEnv *env, jobject self)
{
    record(env, "onPauseHandle", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onVolumeKeyDown(JNIEnv *env, jobject self)
{
    record(env, "onVolumeKeyDown", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onVolumeKeyUp(JNIEnv *env, jobject self)
{
    record(env, "onVolumeKeyUp", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onBackKeyDown(JNIEnv *env, jobject self)
{
    record(env, "onBackKeyDown", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onBackKeyUp(JNIEnv *env, jobject self)
{
    record(env, "onBackKeyUp", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onControllerDown(JNIEnv *env, jobject self, jint buttonID)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=buttonID})};
    record(env, "onControllerDown", 1, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onControllerUp(JNIEnv *env, jobject self, jint buttonID)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=buttonID})};
    record(env, "onControllerUp", 1, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onTokenReceived(JNIEnv *env, jobject self, jstring accessToken, jstring userName)
{
    jobject argv[] = {accessToken, userName};
    record(env, "onTokenReceived", 2, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onFBAuthenticationComplete(JNIEnv *env, jobject self, jstring ticket, jstring userName, jstring userID, jstring token)
{
    jobject argv[] = {ticket, userName, userID, token};
    record(env, "onFBAuthenticationComplete", 4, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onAuthenticationComplete(JNIEnv *env, jobject self, jstring ticket, jstring userName, jstring userID, jstring token)
{
    jobject argv[] = {ticket, userName, userID, token};
    record(env, "onAuthenticationComplete", 4, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onAuthenticationFailed(JNIEnv *env, jobject self)
{
    record(env, "onAuthenticationFailed", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onLogout(JNIEnv *env, jobject self)
{
    record(env, "onLogout", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onAdColonyAdFinish(JNIEnv *env, jobject self)
{
    record(env, "onAdColonyAdFinish", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onAdColonyAdFinishRewarded(JNIEnv *env, jobject self, jboolean success, jstring rewardName, jint amount)
{
    jobject argv[] = {box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){.z=success}), rewardName, box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=amount})};
    record(env, "onAdColonyAdFinishRewarded", 3, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onNetworkConnectionChanged(JNIEnv *env, jobject self, jboolean available)
{
    jobject argv[] = {box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){.z=available})};
    record(env, "onNetworkConnectionChanged", 1, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onPaymentResult(JNIEnv *env, jclass clazz, jint status, jint itemId, jstring signature)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=status}), box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=itemId}), signature};
    record(env, "onPaymentResult", 3, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_CustomNativeActivity_onTweetPosted(JNIEnv *env, jobject self, jboolean success)
{
    jobject argv[] = {box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){.z=success})};
    record(env, "onTweetPosted", 1, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_NetworkController_loadComplete(JNIEnv *env, jclass clazz, jbyteArray data, jint length)
{
    jobject argv[] = {data, box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=length})};
    record(env, "loadComplete", 2, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_NetworkController_loadError(JNIEnv *env, jclass clazz, jint errorCode)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=errorCode})};
    record(env, "loadError", 1, argv);
}

JNIEXPORT void JNICALL Java_com_calranor_redlynx_trialsgo_SFXPlayer_runNative(JNIEnv *env, jclass clazz)
{
    static int reported = 0;
    if (!reported) {
        reported = 1;
        record(env, "runNative", 0, NULL);
    }
    struct timespec ts = {0, 10 * 1000 * 1000};
    nanosleep(&ts, NULL);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_FacebookBindings_InitEnv(JNIEnv *env, jclass clazz)
{
    record(env, "InitEnv", 0, NULL);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_FacebookBindings_FacebookCallback(JNIEnv *env, jclass clazz, jstring status, jstring accessToken, jboolean autoConnect)
{
    jobject argv[] = {status, accessToken, box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){.z=autoConnect})};
    record(env, "FacebookCallback", 3, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_FacebookBindings_GraphAPICallback(JNIEnv *env, jclass clazz, jboolean success, jstring params, jbyte requestId)
{
    jobject argv[] = {box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){.z=success}), params, box(env, "java/lang/Byte", "(B)Ljava/lang/Byte;", (jvalue){.b=requestId})};
    record(env, "GraphAPICallback", 3, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_FacebookBindings_FacebookRequestDialogCallback(JNIEnv *env, jclass clazz, jint resultCode)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=resultCode})};
    record(env, "FacebookRequestDialogCallback", 1, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_FacebookBindings_FacebookInviteCallback(JNIEnv *env, jclass clazz, jint resultCode)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=resultCode})};
    record(env, "FacebookInviteCallback", 1, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Utils_CallCppFunction(JNIEnv *env, jclass clazz, jlong p_functionPointer, jlong p_paramPointer)
{
    jobject argv[] = {box(env, "java/lang/Long", "(J)Ljava/lang/Long;", (jvalue){.j=p_functionPointer}), box(env, "java/lang/Long", "(J)Ljava/lang/Long;", (jvalue){.j=p_paramPointer})};
    record(env, "CallCppFunction", 2, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_Amazon_IabAmazonUtils_AmazonInitCallback(JNIEnv *env, jclass clazz, jstring userId)
{
    jobject argv[] = {userId};
    record(env, "AmazonInitCallback", 1, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_Amazon_IabAmazonUtils_AmazonBuyCallback(JNIEnv *env, jclass clazz, jint requestId, jint status, jobject sku)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=requestId}), box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=status}), sku};
    record(env, "AmazonBuyCallback", 3, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_Amazon_IabAmazonUtils_AmazonGetSkusCallback(JNIEnv *env, jclass clazz, jint status, jobject skus)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=status}), skus};
    record(env, "AmazonGetSkusCallback", 2, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_Amazon_IabAmazonUtils_AmazonPurchasedSkusCallback(JNIEnv *env, jclass clazz, jint status, jobject skus)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=status}), skus};
    record(env, "AmazonPurchasedSkusCallback", 2, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_GooglePlay_IabGooglePlayUtils_GooglePlayBuyCallback(JNIEnv *env, jclass clazz, jint p_requestId, jint response, jobject sku)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=p_requestId}), box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=response}), sku};
    record(env, "GooglePlayBuyCallback", 3, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_GooglePlay_IabGooglePlayUtils_GooglePlayConsumeCallback(JNIEnv *env, jclass clazz, jint p_requestId, jint response, jstring skuToken)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=p_requestId}), box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=response}), skuToken};
    record(env, "GooglePlayConsumeCallback", 3, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_GooglePlay_IabGooglePlayUtils_GooglePlayGetSkusCallback(JNIEnv *env, jclass clazz, jint response, jobject skuList)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=response}), skuList};
    record(env, "GooglePlayGetSkusCallback", 2, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_GooglePlay_IabGooglePlayUtils_GooglePlayInitCallback(JNIEnv *env, jclass clazz, jint response)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=response})};
    record(env, "GooglePlayInitCallback", 1, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_GooglePlay_IabGooglePlayUtils_GooglePlayPurchasedSkusCallback(JNIEnv *env, jclass clazz, jint response, jobject purchasedSkuList)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=response}), purchasedSkuList};
    record(env, "GooglePlayPurchasedSkusCallback", 2, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_MsdkGamesCallback_MsdkGameCircleEvent(JNIEnv *env, jobject self, jint event)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=event})};
    record(env, "MsdkGameCircleEvent", 1, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_ConnectionCallback(JNIEnv *env, jclass clazz, jint p_cback, jstring p_token)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=p_cback}), p_token};
    record(env, "ConnectionCallback", 2, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_FriendsCallback(JNIEnv *env, jclass clazz, jint p_cback, jobject p_friends)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=p_cback}), p_friends};
    record(env, "FriendsCallback", 2, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_ScoreListCallback(JNIEnv *env, jclass clazz, jint p_status, jobject scores)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=p_status}), scores};
    record(env, "ScoreListCallback", 2, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_SurroundingScoresListCallback(JNIEnv *env, jclass clazz, jint p_status, jobject scores)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=p_status}), scores};
    record(env, "SurroundingScoresListCallback", 2, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_SubmitScoreCallback(JNIEnv *env, jclass clazz, jint p_status)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=p_status})};
    record(env, "SubmitScoreCallback", 1, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_WallPostCallback(JNIEnv *env, jclass clazz, jint p_status)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=p_status})};
    record(env, "WallPostCallback", 1, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_GameAchievementsCallback(JNIEnv *env, jclass clazz, jint p_status, jobject achievements)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=p_status}), achievements};
    record(env, "GameAchievementsCallback", 2, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_UserAchievementsCallback(JNIEnv *env, jclass clazz, jint p_status, jobject achievements)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=p_status}), achievements};
    record(env, "UserAchievementsCallback", 2, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_UpdateAchievementCallback(JNIEnv *env, jclass clazz, jint p_status)
{
    jobject argv[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i=p_status})};
    record(env, "UpdateAchievementCallback", 1, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_Weibo_WeiboBindings_WeiboConnectCallback(JNIEnv *env, jclass clazz, jstring result, jstring token, jobject user)
{
    jobject argv[] = {result, token, user};
    record(env, "WeiboConnectCallback", 3, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_Weibo_WeiboBindings_WeiboAutoConnectCallback(JNIEnv *env, jclass clazz, jstring result, jobject user)
{
    jobject argv[] = {result, user};
    record(env, "WeiboAutoConnectCallback", 2, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_communication_serverPN_MsdkGcmReceiver_PushNotificationCallback(JNIEnv *env, jclass clazz, jstring pn)
{
    jobject argv[] = {pn};
    record(env, "PushNotificationCallback", 1, argv);
}

JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_communication_serverPN_MsdkAmzHandler_CallbackRegistration(JNIEnv *env, jclass clazz, jstring token)
{
    jobject argv[] = {token};
    record(env, "CallbackRegistration", 1, argv);
}
