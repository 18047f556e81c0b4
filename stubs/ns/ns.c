/*
 * Stand-in for the native library NS behind com.dramedex.spamrep.ns (JNI). The maker's keys
 * can't be had, so:
 *   i() is the application-authentication licence check and refuses every blob;
 *   d() returns its input unchanged (no decryption key);
 *   s() returns a digest of its input (64-bit FNV-1a, big-endian);
 *   n() has nothing to set up.
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT void JNICALL Java_com_dramedex_spamrep_ns_n(JNIEnv *env, jobject self)
{
}

JNIEXPORT jboolean JNICALL Java_com_dramedex_spamrep_ns_i(JNIEnv *env, jobject self, jbyteArray in)
{
    return JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_dramedex_spamrep_ns_d(JNIEnv *env, jobject self, jbyteArray in)
{
    if (in == NULL)
        return NULL;
    jsize len = (*env)->GetArrayLength(env, in);
    jbyteArray out = (*env)->NewByteArray(env, len);
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, len, data);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_dramedex_spamrep_ns_s(JNIEnv *env, jobject self, jbyteArray in)
{
    if (in == NULL)
        return NULL;
    jsize len = (*env)->GetArrayLength(env, in);
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    uint64_t hash = 0xcbf29ce484222325ULL;
    for (jsize i = 0; i < len; i++) {
        hash ^= (uint8_t) data[i];
        hash *= 0x100000001b3ULL;
    }
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    jbyte digest[8];
    for (int i = 0; i < 8; i++)
        digest[i] = (jbyte) (hash >> (56 - 8 * i));
    jbyteArray out = (*env)->NewByteArray(env, 8);
    (*env)->SetByteArrayRegion(env, out, 0, 8, digest);
    return out;
}
