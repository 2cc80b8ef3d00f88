/*
 * Stand-in for the SDK's native Utils library (PayloadInfo, DataBarInfo). upceToGtin14,
 * parseGs1String and assembleGs1String are real: standard UPC-E expansion, and GS1 element
 * strings read and written with a small table of common application identifiers (AIs).
 * getPayloadInfo reads a private product encoding from a watermark ID; that encoding is not
 * available, so it returns null (no payload info).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GS '\035'	/* FNC1 separator in an unbracketed element string */

/* AIs that start with prefix and are ailen digits long; fixed = value length, 0 = variable up to max */
static const struct ai {
	const char *prefix;
	int ailen, fixed, max, numeric;
	const char *title;
} ais [] = {
	{ "00", 2, 18, 18, 1, "SSCC" },
	{ "01", 2, 14, 14, 1, "GTIN" },
	{ "02", 2, 14, 14, 1, "CONTENT" },
	{ "10", 2, 0, 20, 0, "BATCH/LOT" },
	{ "11", 2, 6, 6, 1, "PROD DATE" },
	{ "12", 2, 6, 6, 1, "DUE DATE" },
	{ "13", 2, 6, 6, 1, "PACK DATE" },
	{ "15", 2, 6, 6, 1, "BEST BEFORE or BEST BY" },
	{ "16", 2, 6, 6, 1, "SELL BY" },
	{ "17", 2, 6, 6, 1, "USE BY OR EXPIRY" },
	{ "20", 2, 2, 2, 1, "VARIANT" },
	{ "21", 2, 0, 20, 0, "SERIAL" },
	{ "22", 2, 0, 20, 0, "CPV" },
	{ "30", 2, 0, 8, 1, "VAR. COUNT" },
	{ "310", 4, 6, 6, 1, "NET WEIGHT (kg)" },
	{ "320", 4, 6, 6, 1, "NET WEIGHT (lb)" },
	{ "37", 2, 0, 8, 1, "COUNT" },
	{ "392", 4, 0, 15, 1, "PRICE" },
	{ "393", 4, 0, 18, 1, "PRICE" },
	{ "400", 3, 0, 30, 0, "ORDER NUMBER" },
	{ "410", 3, 13, 13, 1, "SHIP TO LOC" },
	{ "414", 3, 13, 13, 1, "LOC No." },
	{ "420", 3, 0, 20, 0, "SHIP TO POST" },
	{ "422", 3, 3, 3, 1, "ORIGIN" },
	{ "8020", 4, 0, 25, 0, "REF No." },
	{ "9", 2, 0, 90, 0, "INTERNAL" },	/* 90-99 */
};

static int digits (const char *s, int n)
{
	for (int i = 0; i < n; i++)
		if (s [i] < '0' || s [i] > '9')
			return 0;
	return 1;
}

/* the table entry for the AI at s; with ailen > 0 the AI must be exactly that long */
static const struct ai *find_ai (const char *s, int ailen)
{
	for (size_t i = 0; i < sizeof ais / sizeof *ais; i++) {
		const struct ai *a = &ais [i];
		if (!strncmp (s, a->prefix, strlen (a->prefix)) && (int) strnlen (s, a->ailen) == a->ailen
				&& digits (s, a->ailen) && (ailen == 0 || ailen == a->ailen))
			return a;
	}
	return NULL;
}

/* appends n bytes of s to the JSON text in *out as a quoted string */
static void put_json (char **out, size_t *len, size_t *cap, const char *s, size_t n)
{
	if (*len + n * 6 + 3 > *cap) {
		*cap = (*len + n * 6 + 3) * 2;
		*out = realloc (*out, *cap);
	}
	char *o = *out + *len;
	*o++ = '"';
	for (size_t i = 0; i < n; i++) {
		unsigned char c = s [i];
		if (c == '"' || c == '\\')
			*o++ = '\\', *o++ = c;
		else if (c < 0x20)
			o += sprintf (o, "\\u%04x", c);
		else
			*o++ = c;
	}
	*o++ = '"';
	*o = 0;
	*len = o - *out;
}

static void put_raw (char **out, size_t *len, size_t *cap, const char *s)
{
	size_t n = strlen (s);
	if (*len + n + 1 > *cap) {
		*cap = (*len + n + 1) * 2;
		*out = realloc (*out, *cap);
	}
	memcpy (*out + *len, s, n + 1);
	*len += n;
}

/*
 * "(01)09501101530008(17)251231(10)AB1" or the same unbracketed, with GS after each variable-length
 * value that is not last, into {"AI_List":[{"AI":..,"Description":..,"Value":..}]}; NULL when an AI
 * is unknown or a value breaks its AI's length or digit rule.
 */
static char *parse_gs1 (const char *p)
{
	size_t len = 0, cap = 64;
	char *out = malloc (cap);
	int bracketed = *p == '(', count = 0;
	put_raw (&out, &len, &cap, "{\"AI_List\":[");
	while (*p) {
		const struct ai *a;
		const char *ai = p;
		size_t n;
		if (*p == GS) {
			p++;
			continue;
		}
		if (bracketed) {
			const char *close = strchr (p, ')');
			if (*p != '(' || !close || !(a = find_ai (p + 1, close - p - 1)))
				goto fail;
			ai = p + 1;
			p = close + 1;
			n = strcspn (p, "(");
		} else {
			if (!(a = find_ai (p, 0)))
				goto fail;
			p += a->ailen;
			n = a->fixed ? strnlen (p, a->fixed) : strcspn (p, "\035");
		}
		if (n == 0 || (int) n > a->max || (a->fixed && (int) n != a->fixed) || memchr (p, GS, n)
				|| (a->numeric && !digits (p, n)))
			goto fail;
		put_raw (&out, &len, &cap, count++ ? ",{\"AI\":" : "{\"AI\":");
		put_json (&out, &len, &cap, ai, a->ailen);
		put_raw (&out, &len, &cap, ",\"Description\":");
		put_json (&out, &len, &cap, a->title, strlen (a->title));
		put_raw (&out, &len, &cap, ",\"Value\":");
		put_json (&out, &len, &cap, p, n);
		put_raw (&out, &len, &cap, "}");
		p += n;
	}
	put_raw (&out, &len, &cap, "]}");
	return out;
fail:
	free (out);
	return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_talbemex_dms_internal_payload_DataBarInfo_parseGs1String (JNIEnv *env, jclass cls, jstring gs1)
{
	if (!gs1)
		return NULL;
	const char *s = (*env)->GetStringUTFChars (env, gs1, NULL);
	char *json = parse_gs1 (s);
	(*env)->ReleaseStringUTFChars (env, gs1, s);
	jstring result = json ? (*env)->NewStringUTF (env, json) : NULL;
	free (json);
	return result;
}

/* formatted: "(AI)value..."; else "AIvalue..." with GS after each variable-length value but the last */
JNIEXPORT jstring JNICALL
Java_com_talbemex_dms_internal_payload_DataBarInfo_assembleGs1String (JNIEnv *env, jclass cls, jobject list, jboolean formatted)
{
	jclass listClass = (*env)->FindClass (env, "java/util/List");
	jclass infoClass = (*env)->FindClass (env, "com/talbemex/dms/internal/payload/DataBarInfo");
	jmethodID size = (*env)->GetMethodID (env, listClass, "size", "()I");
	jmethodID get = (*env)->GetMethodID (env, listClass, "get", "(I)Ljava/lang/Object;");
	jfieldID aiField = (*env)->GetFieldID (env, infoClass, "AI", "Ljava/lang/String;");
	jfieldID valueField = (*env)->GetFieldID (env, infoClass, "Value", "Ljava/lang/String;");
	size_t len = 0, cap = 64;
	char *out = malloc (cap);
	out [0] = 0;
	jint count = (*env)->CallIntMethod (env, list, size);
	for (jint i = 0; i < count && !(*env)->ExceptionCheck (env); i++) {
		jobject info = (*env)->CallObjectMethod (env, list, get, i);
		if ((*env)->ExceptionCheck (env))
			break;
		jstring ai = (*env)->GetObjectField (env, info, aiField);
		jstring value = (*env)->GetObjectField (env, info, valueField);
		const char *a = ai ? (*env)->GetStringUTFChars (env, ai, NULL) : "";
		const char *v = value ? (*env)->GetStringUTFChars (env, value, NULL) : "";
		const struct ai *entry = find_ai (a, strlen (a));
		put_raw (&out, &len, &cap, formatted ? "(" : "");
		put_raw (&out, &len, &cap, a);
		put_raw (&out, &len, &cap, formatted ? ")" : "");
		put_raw (&out, &len, &cap, v);
		if (!formatted && i + 1 < count && (!entry || !entry->fixed))
			put_raw (&out, &len, &cap, "\035");
		if (ai)
			(*env)->ReleaseStringUTFChars (env, ai, a);
		if (value)
			(*env)->ReleaseStringUTFChars (env, value, v);
		(*env)->DeleteLocalRef (env, info);
		(*env)->DeleteLocalRef (env, ai);
		(*env)->DeleteLocalRef (env, value);
	}
	jstring result = (*env)->ExceptionCheck (env) ? NULL : (*env)->NewStringUTF (env, out);
	free (out);
	return result;
}

/*
 * UPC-E (number system 0 or 1, six digits, check digit; shorter values are zero-padded and longer
 * ones may carry leading zeros, as in "00000001234565") to the 14-digit GTIN of its UPC-A
 * expansion, e.g. 01234565 -> 00012345000065; NULL when it is not a valid UPC-E.
 */
JNIEXPORT jstring JNICALL
Java_com_talbemex_dms_internal_payload_PayloadInfo_upceToGtin14 (JNIEnv *env, jclass cls, jstring upce)
{
	if (!upce)
		return NULL;
	const char *s = (*env)->GetStringUTFChars (env, upce, NULL);
	size_t n = strlen (s);
	char e [9] = "00000000", gtin [15];
	int ok = n > 0 && digits (s, n);
	for (size_t i = 0; ok && i + 8 < n; i++)
		ok = s [i] == '0';
	if (ok && n > 8)
		memcpy (e, s + n - 8, 8);
	else if (ok)
		memcpy (e + 8 - n, s, n);
	(*env)->ReleaseStringUTFChars (env, upce, s);
	if (!ok || e [0] > '1')
		return NULL;
	/* number system, manufacturer and product digits by the last of the six digits */
	const char *d = e + 1;
	switch (d [5]) {
	case '0': case '1': case '2':
		snprintf (gtin, sizeof gtin, "00%c%c%c%c0000%c%c%c", e [0], d [0], d [1], d [5], d [2], d [3], d [4]);
		break;
	case '3':
		snprintf (gtin, sizeof gtin, "00%c%c%c%c00000%c%c", e [0], d [0], d [1], d [2], d [3], d [4]);
		break;
	case '4':
		snprintf (gtin, sizeof gtin, "00%c%c%c%c%c00000%c", e [0], d [0], d [1], d [2], d [3], d [4]);
		break;
	default:
		snprintf (gtin, sizeof gtin, "00%c%c%c%c%c%c0000%c", e [0], d [0], d [1], d [2], d [3], d [4], d [5]);
	}
	/* GTIN check digit: weights 3,1,3,... from the right of the 13 data digits */
	int sum = 0;
	for (int i = 0; i < 13; i++)
		sum += (gtin [i] - '0') * (i % 2 ? 1 : 3);
	int check = (10 - sum % 10) % 10;
	if (check != e [7] - '0')
		return NULL;
	gtin [13] = '0' + check;
	gtin [14] = 0;
	return (*env)->NewStringUTF (env, gtin);
}

JNIEXPORT jstring JNICALL
Java_com_talbemex_dms_internal_payload_PayloadInfo_getPayloadInfo (JNIEnv *env, jclass cls, jstring watermarkId)
{
	return NULL;
}
