/*
 * Stand-in for the Xamarin.Android runtime's JNI bridge (libmonodroid). No managed code runs:
 * mono.android.Runtime.register binds each entry of a peer's __md_methods ("n_name:signature:
 * handler[:invoker]", one a line) with RegisterNatives to a handler that returns nothing, 0 or
 * null, and the library records each registration, each binding and each call its handlers
 * receive; mono.android.Runtime.record returns that record, one line each.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HANDLERS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *bound[HANDLERS];	/* "class.n_name" of each handler in use */
static int nbound;
static char **lines;
static int nlines, capacity;

static void add (const char *line)
{
	pthread_mutex_lock (&lock);
	if (nlines == capacity) {
		capacity = capacity ? capacity * 2 : 64;
		lines = realloc (lines, capacity * sizeof *lines);
	}
	lines [nlines++] = strdup (line);
	pthread_mutex_unlock (&lock);
}

static jlong called (int i)
{
	char line [512];
	snprintf (line, sizeof line, "call %s", bound [i]);
	add (line);
	return 0;
}

/* A handler takes (env, this-or-class) and leaves any further arguments unread; its 0 serves as
 * the void, int, long and null object results of the peers' natives. */
#define H(n, k) static jlong JNICALL h##n##k (JNIEnv *env, jobject self) { return called (n * 8 + k); }
#define H8(n) H(n, 0) H(n, 1) H(n, 2) H(n, 3) H(n, 4) H(n, 5) H(n, 6) H(n, 7)
#define T8(n) h##n##0, h##n##1, h##n##2, h##n##3, h##n##4, h##n##5, h##n##6, h##n##7
H8(0) H8(1) H8(2) H8(3) H8(4) H8(5) H8(6) H8(7)
static void *handlers [HANDLERS] = { T8(0), T8(1), T8(2), T8(3), T8(4), T8(5), T8(6), T8(7) };

static char *class_name (JNIEnv *env, jclass cls)
{
	jmethodID getName = (*env)->GetMethodID (env, (*env)->FindClass (env, "java/lang/Class"), "getName", "()Ljava/lang/String;");
	jstring name = (*env)->CallObjectMethod (env, cls, getName);
	const char *chars = (*env)->GetStringUTFChars (env, name, NULL);
	char *copy = strdup (chars);
	(*env)->ReleaseStringUTFChars (env, name, chars);
	return copy;
}

JNIEXPORT void JNICALL Java_mono_android_Runtime_register (JNIEnv *env, jclass runtime, jstring managedType, jclass cls, jstring methods)
{
	const char *type = (*env)->GetStringUTFChars (env, managedType, NULL);
	const char *list = (*env)->GetStringUTFChars (env, methods, NULL);
	char *name = class_name (env, cls), *copy = strdup (list), *save = NULL, line [512];
	snprintf (line, sizeof line, "register %s as %s", name, type);
	add (line);
	for (char *entry = strtok_r (copy, "\n", &save); entry; entry = strtok_r (NULL, "\n", &save)) {
		char *sig = strchr (entry, ':'), *end = sig ? strchr (sig + 1, ':') : NULL;
		if (!end)
			continue;
		*sig++ = *end = '\0';
		pthread_mutex_lock (&lock);
		int i = nbound < HANDLERS ? nbound++ : -1;
		pthread_mutex_unlock (&lock);
		if (i < 0) {
			(*env)->ThrowNew (env, (*env)->FindClass (env, "java/lang/IllegalStateException"), "monodroid stand-in: out of handlers");
			break;
		}
		snprintf (line, sizeof line, "%s.%s", name, entry);
		bound [i] = strdup (line);
		JNINativeMethod method = { entry, sig, handlers [i] };
		if ((*env)->RegisterNatives (env, cls, &method, 1) != 0)
			break;	/* NoSuchMethodError pending */
		snprintf (line, sizeof line, "bind %s.%s%s", name, entry, sig);
		add (line);
	}
	free (copy);
	free (name);
	(*env)->ReleaseStringUTFChars (env, methods, list);
	(*env)->ReleaseStringUTFChars (env, managedType, type);
}

JNIEXPORT jobjectArray JNICALL Java_mono_android_Runtime_record (JNIEnv *env, jclass runtime)
{
	jclass string = (*env)->FindClass (env, "java/lang/String");
	pthread_mutex_lock (&lock);
	jobjectArray result = (*env)->NewObjectArray (env, nlines, string, NULL);
	for (int i = 0; i < nlines; i++)
		(*env)->SetObjectArrayElement (env, result, i, (*env)->NewStringUTF (env, lines [i]));
	pthread_mutex_unlock (&lock);
	return result;
}
