/*
 * Stand-in for the SDK's native ImageWatermark library (ReaderTalbemex). No image watermark
 * decoder is available, so this reads no watermark: it reports a payload only where the first
 * plane of a frame carries one in plain text, the ASCII bytes "WM:" followed by a CPM path
 * (printable ASCII, no spaces, under 1024 bytes) and a NUL byte. It then returns one
 * NativeTalbemexResult: that path, not private, centre and fine location at the marker's pixel,
 * coarse scale 1, fine scale 1.0, rotation 0, decoder name "stand-in"; otherwise none. Options,
 * key, strength and image region are accepted and unused.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PATH 1024

struct session { jint mask; };

JNIEXPORT jlong JNICALL
Java_com_talbemex_dms_internal_readers_imagereader_ReaderTalbemex_nativeInitialize (JNIEnv *env, jobject self,
		jint mask, jint strength, jstring options, jbyteArray key)
{
	struct session *s = calloc (1, sizeof *s);
	s->mask = mask;
	return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_imagereader_ReaderTalbemex_nativeUninitialize (JNIEnv *env, jobject self, jlong id)
{
	free ((struct session *) (intptr_t) id);
}

JNIEXPORT jboolean JNICALL
Java_com_talbemex_dms_internal_readers_imagereader_ReaderTalbemex_nativeSetImageRegion (JNIEnv *env, jobject self, jlong id,
		jfloat x1, jfloat y1, jfloat x2, jfloat y2)
{
	return id != 0;
}

static void set_int (JNIEnv *env, jclass cls, jobject o, const char *name, jint value)
{
	(*env)->SetIntField (env, o, (*env)->GetFieldID (env, cls, name, "I"), value);
}

/*
 * Looks for the marker in the buffer's bytes; rowBytes and pixelBytes turn its offset into a pixel.
 * Returns an array of one result, or null.
 */
static jobjectArray read_marker (JNIEnv *env, jlong id, jobject buffer, jint rowBytes, jint pixelBytes)
{
	const char *data = buffer ? (*env)->GetDirectBufferAddress (env, buffer) : NULL;
	jlong size = buffer ? (*env)->GetDirectBufferCapacity (env, buffer) : 0;
	if (!id || !data || rowBytes <= 0 || pixelBytes <= 0)
		return NULL;
	for (jlong i = 0; i + 3 < size; i++) {
		if (memcmp (data + i, "WM:", 3))
			continue;
		const char *path = data + i + 3, *end = memchr (path, 0, size - i - 3 < MAX_PATH ? size - i - 3 : MAX_PATH);
		char text [MAX_PATH];
		int n = end ? end - path : 0, printable = n > 0;
		for (int k = 0; k < n; k++)
			printable &= path [k] > 0x20 && path [k] < 0x7f;
		if (!printable)
			continue;
		memcpy (text, path, n);
		text [n] = 0;
		jclass cls = (*env)->FindClass (env, "com/talbemex/dms/internal/readers/NativeTalbemexResult");
		if (!cls)
			return NULL;
		jobject result = (*env)->NewObject (env, cls, (*env)->GetMethodID (env, cls, "<init>", "()V"));
		jint x = (jint) (i % rowBytes) / pixelBytes, y = (jint) (i / rowBytes);
		(*env)->SetObjectField (env, result, (*env)->GetFieldID (env, cls, "mPayloadPath", "Ljava/lang/String;"),
				(*env)->NewStringUTF (env, text));
		(*env)->SetObjectField (env, result, (*env)->GetFieldID (env, cls, "mDecoderName", "Ljava/lang/String;"),
				(*env)->NewStringUTF (env, "stand-in"));
		(*env)->SetDoubleField (env, result, (*env)->GetFieldID (env, cls, "mFineScale", "D"), 1.0);
		(*env)->SetDoubleField (env, result, (*env)->GetFieldID (env, cls, "mRotation", "D"), 0.0);
		set_int (env, cls, result, "mIsPrivate", 0);
		set_int (env, cls, result, "mCoarseScale", 1);
		set_int (env, cls, result, "mCenterX", x);
		set_int (env, cls, result, "mCenterY", y);
		set_int (env, cls, result, "mFineLocationX", x);
		set_int (env, cls, result, "mFineLocationY", y);
		if ((*env)->ExceptionCheck (env))
			return NULL;
		return (*env)->NewObjectArray (env, 1, cls, result);
	}
	return NULL;
}

/* format 4 (ARGB8888) has 4 bytes a pixel; the others read here start with one byte a pixel */
JNIEXPORT jobjectArray JNICALL
Java_com_talbemex_dms_internal_readers_imagereader_ReaderTalbemex_nativeReadImage (JNIEnv *env, jobject self, jlong id,
		jint format, jobject buffer, jint width, jint height, jint rowBytes, jint count)
{
	return read_marker (env, id, buffer, rowBytes, format == 4 ? 4 : 1);
}

JNIEXPORT jobjectArray JNICALL
Java_com_talbemex_dms_internal_readers_imagereader_ReaderTalbemex_nativeReadImagePlanar (JNIEnv *env, jobject self, jlong id,
		jint format, jobject luma, jobject cb, jobject cr, jint width, jint height, jint rowStrideLuma, jint pixelStrideLuma,
		jint rowStrideCb, jint pixelStrideCb, jint rowStrideCr, jint pixelStrideCr, jint count)
{
	return read_marker (env, id, luma, rowStrideLuma, pixelStrideLuma);
}

/* raw sensor frames: 16 bits a pixel, rows of width pixels */
JNIEXPORT jobjectArray JNICALL
Java_com_talbemex_dms_internal_readers_imagereader_ReaderTalbemex_nativeReadImageRaw (JNIEnv *env, jobject self, jlong id,
		jobject buffer, jint width, jint height, jint count, jfloatArray colorCorrectionMatrix, jfloatArray colorChannelGains)
{
	return read_marker (env, id, buffer, width * 2, 2);
}
