/*
 * Stand-in for the game's own native library (not the game's code). It implements the `native`
 * methods of the Java layer; each records its call through UnityPlayer.UnitySendMessage with object
 * "Native", the method's name and its arguments joined with '&', so a run shows what reached the game.
 */
#include <jni.h>
#include <string.h>

static void record(JNIEnv *env, const char *method, const char *args) {
	jclass unity = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
	jmethodID send = (*env)->GetStaticMethodID(env, unity, "UnitySendMessage",
		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	jstring object = (*env)->NewStringUTF(env, "Native");
	jstring name = (*env)->NewStringUTF(env, method);
	jstring message = (*env)->NewStringUTF(env, args);
	(*env)->CallStaticVoidMethod(env, unity, send, object, name, message);
}

/* records the call with its string arguments (a NULL second one is left out) joined with '&' */
static void record_strings(JNIEnv *env, const char *method, jstring first, jstring second) {
	char args[4096] = "";
	jstring parts[2] = { first, second };
	for (int i = 0; i < 2 && parts[i] != NULL; i++) {
		const char *text = (*env)->GetStringUTFChars(env, parts[i], NULL);
		if (i > 0) strncat(args, "&", sizeof(args) - strlen(args) - 1);
		strncat(args, text, sizeof(args) - strlen(args) - 1);
		(*env)->ReleaseStringUTFChars(env, parts[i], text);
	}
	record(env, method, args);
}

/* platform/ActivityEvents: the game handles the back key */
JNIEXPORT jboolean JNICALL Java_com_dradavex_platform_ActivityEvents_onBackPressedEvent(JNIEnv *env, jclass cls) {
	record(env, "onBackPressedEvent", "");
	return JNI_TRUE;
}

/* amazonlogin/AmazonAuthActivity */
#define AMAZON(name) JNIEXPORT void JNICALL Java_com_dradavex_amazonlogin_AmazonAuthActivity_##name(JNIEnv *env, jclass cls) { record(env, #name, ""); }
AMAZON(OnSuccess)
AMAZON(OnError)
AMAZON(OnCancel)
AMAZON(OnTokenAuthFailed)
AMAZON(OnLogoutSuccess)
AMAZON(OnLogoutError)

JNIEXPORT void JNICALL Java_com_dradavex_amazonlogin_AmazonAuthActivity_SetProfileData(JNIEnv *env, jclass cls, jstring id, jstring name) {
	record_strings(env, "SetProfileData", id, name);
}

JNIEXPORT void JNICALL Java_com_dradavex_amazonlogin_AmazonAuthActivity_SetAuthToken(JNIEnv *env, jclass cls, jstring token) {
	record_strings(env, "SetAuthToken", token, NULL);
}

/* webview/CWebViewPluginInterface */
JNIEXPORT void JNICALL Java_com_dradavex_webview_CWebViewPluginInterface_CallFromJS(JNIEnv *env, jobject self, jstring message) {
	record_strings(env, "CallFromJS", message, NULL);
}

JNIEXPORT void JNICALL Java_com_dradavex_webview_CWebViewPluginInterface_CallOnLoaded(JNIEnv *env, jobject self, jstring message) {
	record_strings(env, "CallOnLoaded", message, NULL);
}

JNIEXPORT void JNICALL Java_com_dradavex_webview_CWebViewPluginInterface_CallOnError(JNIEnv *env, jobject self, jstring message) {
	record_strings(env, "CallOnError", message, NULL);
}

JNIEXPORT void JNICALL Java_com_dradavex_webview_CWebViewPluginInterface_CallOnShowAnimComplete(JNIEnv *env, jobject self) {
	record(env, "CallOnShowAnimComplete", "");
}

JNIEXPORT void JNICALL Java_com_dradavex_webview_CWebViewPluginInterface_CallOnCloseAnimComplete(JNIEnv *env, jobject self) {
	record(env, "CallOnCloseAnimComplete", "");
}
