/* Stand-in for the native accessory authenticity library mz_vvi, which can't be had. It holds no
 * key, so it refuses every accessory: no accessory data, and every check fails. */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL Java_com_galvozo_mz_1vvi_MzVvi__1getAccessoryData(JNIEnv *env, jclass cls, jbyteArray biome) {
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_galvozo_mz_1vvi_MzVvi__1verifyAccessoryData(JNIEnv *env, jclass cls, jbyteArray biome, jbyteArray data) {
    return JNI_FALSE;
}
