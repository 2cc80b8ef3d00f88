/*
 * Stand-in for the SDK's native AudioWatermark library (AudioNative). No audio watermark decoder
 * is available, so this reads no watermark: it reports a payload only where one received buffer
 * carries it in plain text, the ASCII bytes "WM:" followed by a CPM path (printable ASCII, no
 * spaces, quotes or backslashes, under 1024 bytes) and a NUL byte. It then calls
 * parseResultString("[{\"detect\":1,\"cpm_path\":\"<path>\"}]") on the AudioNative kept from
 * nativeInitialize. Idle and reset change nothing: no state is kept between buffers.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PATH 1024

struct session { jobject reader; };

JNIEXPORT jlong JNICALL
Java_com_talbemex_dms_internal_readers_audioreader_AudioNative_nativeInitialize (JNIEnv *env, jobject self)
{
	struct session *s = calloc (1, sizeof *s);
	s->reader = (*env)->NewGlobalRef (env, self);
	return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_audioreader_AudioNative_nativeDeinitialize (JNIEnv *env, jobject self, jlong handle)
{
	struct session *s = (struct session *) (intptr_t) handle;
	if (!s)
		return;
	(*env)->DeleteGlobalRef (env, s->reader);
	free (s);
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_audioreader_AudioNative_nativeReceiveData (JNIEnv *env, jobject self, jlong handle,
		jobject buffer, jint size)
{
	struct session *s = (struct session *) (intptr_t) handle;
	const char *data = buffer ? (*env)->GetDirectBufferAddress (env, buffer) : NULL;
	jlong capacity = buffer ? (*env)->GetDirectBufferCapacity (env, buffer) : 0;
	if (!s || !data)
		return;
	if (size > capacity)
		size = capacity;
	for (jint i = 0; i + 3 < size; i++) {
		if (memcmp (data + i, "WM:", 3))
			continue;
		const char *path = data + i + 3, *end = memchr (path, 0, size - i - 3 < MAX_PATH ? size - i - 3 : MAX_PATH);
		int n = end ? end - path : 0, plain = n > 0;
		for (int k = 0; k < n; k++)
			plain &= path [k] > 0x20 && path [k] < 0x7f && path [k] != '"' && path [k] != '\\';
		if (!plain)
			continue;
		char json [MAX_PATH + 40];
		snprintf (json, sizeof json, "[{\"detect\":1,\"cpm_path\":\"%.*s\"}]", n, path);
		jclass cls = (*env)->GetObjectClass (env, s->reader);
		jmethodID parse = (*env)->GetMethodID (env, cls, "parseResultString", "(Ljava/lang/String;)V");
		jstring text = (*env)->NewStringUTF (env, json);
		(*env)->CallVoidMethod (env, s->reader, parse, text);
		(*env)->DeleteLocalRef (env, text);
		(*env)->DeleteLocalRef (env, cls);
		return;
	}
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_audioreader_AudioNative_nativeSetIdle (JNIEnv *env, jobject self, jlong handle, jint idle)
{
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_audioreader_AudioNative_nativeReset (JNIEnv *env, jobject self, jlong handle)
{
}
