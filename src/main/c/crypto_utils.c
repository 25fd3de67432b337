/*
 * Native part of at.drei.cloud.util.CryptoUtils.
 *
 * The app's own key is not part of this source: getKey returns no key (null), so CryptoUtils
 * loads but the OAuth client id and secret in the string resources stay unreadable. The stand-in
 * sign-in of stubs/server needs neither.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_at_drei_cloud_util_CryptoUtils_getKey(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    return NULL;
}
