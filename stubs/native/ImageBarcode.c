/*
 * Stand-in for the SDK's native ImageBarcode library (ReaderBarcode): barcodes are decoded for
 * real by zbar. A session enables the zbar types of the symbology bits in its mask, reads the
 * crop of a YUV420 (luma plane) or ARGB8888 (bytes R,G,B,A) frame as grey, also tries the
 * inverted image every iRate-th frame (every frame for 0) when inverted reading is on and the
 * plain one gave nothing, and answers the JSON that ReadResults parses:
 * {"locations":[{"points":[[x,y] top-left, top-right, bottom-left, bottom-right]}],
 *  "barcodes":[{"code":"<hex of the UTF-8 text>","decoder":"zbar","type":<symbology bit>}],
 *  "perfdata":[{"operation":0 plain / 1 inverted,"time":ms,"success":symbols}],"frame":n},
 * points relative to the crop.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <zbar.h>

/* BaseReader.ImageSymbology bits and the zbar type each one reads */
static const struct { int bit; zbar_symbol_type_t type; } types [] = {
	{ 0x10, ZBAR_UPCA }, { 0x20, ZBAR_UPCE }, { 0x40, ZBAR_EAN13 }, { 0x80, ZBAR_EAN8 },
	{ 0x100, ZBAR_CODE39 }, { 0x200, ZBAR_CODE128 }, { 0x400, ZBAR_DATABAR },
	{ 0x800, ZBAR_DATABAR_EXP }, { 0x10000, ZBAR_QRCODE },
	{ 0x80000, ZBAR_I25 }, { 0x100000, ZBAR_I25 },	/* ITF: 14 digits = ITF_GTIN_14, else ITF_Variable */
	{ 0x10, ZBAR_EAN13 },	/* zbar reads UPC-A only with its EAN-13 decoder on */
};
#define ITF_GTIN_14 0x80000
#define ITF_VARIABLE 0x100000

struct session {
	pthread_mutex_t lock;
	zbar_image_scanner_t *scanner;
	int mask, rate, inverted;
	unsigned frames;
	unsigned char *grey;
	size_t size;
};

struct text { char *s; size_t len, cap; };

static void append (struct text *t, const char *format, ...)
{
	va_list args;
	va_start (args, format);
	int n = vsnprintf (NULL, 0, format, args);
	va_end (args);
	if (t->len + n + 1 > t->cap) {
		t->cap = (t->len + n + 1) * 2;
		t->s = realloc (t->s, t->cap);
	}
	va_start (args, format);
	vsnprintf (t->s + t->len, n + 1, format, args);
	va_end (args);
	t->len += n;
}

static long now_ms (void)
{
	struct timespec ts;
	clock_gettime (CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000;
}

/* the symbology bit of a decoded symbol, 0 when the session's mask does not ask for it */
static int symbology (struct session *s, const zbar_symbol_t *symbol)
{
	zbar_symbol_type_t type = zbar_symbol_get_type (symbol);
	if (type == ZBAR_I25)
		return (zbar_symbol_get_data_length (symbol) == 14 ? ITF_GTIN_14 : ITF_VARIABLE) & s->mask;
	for (size_t i = 0; i < sizeof types / sizeof *types; i++)
		if (types [i].type == type)
			return types [i].bit & s->mask;
	return 0;
}

/* scans the grey crop; adds what it finds to locations and barcodes, returns the count */
static int scan (struct session *s, int width, int height, struct text *locations, struct text *barcodes)
{
	int found = 0;
	zbar_image_t *image = zbar_image_create ();
	zbar_image_set_format (image, zbar_fourcc ('Y', '8', '0', '0'));
	zbar_image_set_size (image, width, height);
	zbar_image_set_data (image, s->grey, (unsigned long) width * height, NULL);
	zbar_scan_image (s->scanner, image);
	for (const zbar_symbol_t *symbol = zbar_image_first_symbol (image); symbol; symbol = zbar_symbol_next (symbol)) {
		int bit = symbology (s, symbol);
		unsigned n = zbar_symbol_get_loc_size (symbol), length = zbar_symbol_get_data_length (symbol);
		const unsigned char *data = (const unsigned char *) zbar_symbol_get_data (symbol);
		if (!bit)
			continue;
		append (barcodes, "%s{\"code\":\"", barcodes->len ? "," : "");
		found++;
		for (unsigned i = 0; i < length; i++)
			append (barcodes, "%02x", data [i]);
		append (barcodes, "\",\"decoder\":\"zbar\",\"type\":%d}", bit);
		if (n == 0)
			continue;
		/* zbar gives a polygon (a scan line's ends for 1D codes): report its bounding box */
		int x0 = width, y0 = height, x1 = 0, y1 = 0;
		for (unsigned i = 0; i < n; i++) {
			int x = zbar_symbol_get_loc_x (symbol, i), y = zbar_symbol_get_loc_y (symbol, i);
			x0 = x < x0 ? x : x0, x1 = x > x1 ? x : x1;
			y0 = y < y0 ? y : y0, y1 = y > y1 ? y : y1;
		}
		append (locations, "%s{\"points\":[[%d,%d],[%d,%d],[%d,%d],[%d,%d]]}", locations->len ? "," : "",
				x0, y0, x1, y0, x0, y1, x1, y1);
	}
	zbar_image_destroy (image);
	return found;
}

JNIEXPORT jlong JNICALL
Java_com_talbemex_dms_internal_readers_barcodereader_ReaderBarcode_nativeInitialize (JNIEnv *env, jobject self, jint mask)
{
	struct session *s = calloc (1, sizeof *s);
	pthread_mutex_init (&s->lock, NULL);
	s->mask = mask;
	s->scanner = zbar_image_scanner_create ();
	zbar_image_scanner_set_config (s->scanner, ZBAR_NONE, ZBAR_CFG_ENABLE, 0);
	for (size_t i = 0; i < sizeof types / sizeof *types; i++)
		if (mask & types [i].bit)
			zbar_image_scanner_set_config (s->scanner, types [i].type, ZBAR_CFG_ENABLE, 1);
	return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_barcodereader_ReaderBarcode_nativeUninitialize (JNIEnv *env, jobject self, jlong id)
{
	struct session *s = (struct session *) (intptr_t) id;
	if (!s)
		return;
	zbar_image_scanner_destroy (s->scanner);
	pthread_mutex_destroy (&s->lock);
	free (s->grey);
	free (s);
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_barcodereader_ReaderBarcode_nativeSetOptions (JNIEnv *env, jobject self, jlong id, jint rate, jboolean inverted)
{
	struct session *s = (struct session *) (intptr_t) id;
	if (!s)
		return;
	pthread_mutex_lock (&s->lock);
	s->rate = rate;
	s->inverted = inverted;
	pthread_mutex_unlock (&s->lock);
}

/* format 1 (YUV420) and 5 (YUV420P): the buffer starts with the luma plane; 4 (ARGB8888): R,G,B,A bytes */
JNIEXPORT jstring JNICALL
Java_com_talbemex_dms_internal_readers_barcodereader_ReaderBarcode_nativeReadImage (JNIEnv *env, jobject self, jlong id, jobject data,
		jint width, jint height, jint rowBytes, jint cropX, jint cropY, jint cropWidth, jint cropHeight, jint format, jint frame)
{
	struct session *s = (struct session *) (intptr_t) id;
	const unsigned char *pixels = data ? (*env)->GetDirectBufferAddress (env, data) : NULL;
	jlong capacity = data ? (*env)->GetDirectBufferCapacity (env, data) : 0;
	int bytes = format == 4 ? 4 : 1;
	int x0 = cropX > 0 ? cropX : 0, y0 = cropY > 0 ? cropY : 0;
	int x1 = cropX + cropWidth < width ? cropX + cropWidth : width;
	int y1 = cropY + cropHeight < height ? cropY + cropHeight : height;
	int w = x1 - x0, h = y1 - y0;
	if (!s || !pixels || (format != 1 && format != 4 && format != 5) || w <= 0 || h <= 0
			|| (jlong) (y1 - 1) * rowBytes + (jlong) x1 * bytes > capacity)
		return NULL;

	pthread_mutex_lock (&s->lock);
	if (s->size < (size_t) w * h)
		s->grey = realloc (s->grey, s->size = (size_t) w * h);
	for (int y = 0; y < h; y++) {
		const unsigned char *row = pixels + (size_t) (y0 + y) * rowBytes + (size_t) x0 * bytes;
		unsigned char *out = s->grey + (size_t) y * w;
		if (bytes == 1)
			memcpy (out, row, w);
		else
			for (int x = 0; x < w; x++, row += 4)
				out [x] = (77 * row [0] + 150 * row [1] + 29 * row [2]) >> 8;
	}

	struct text locations = { 0 }, barcodes = { 0 }, perf = { 0 };
	append (&locations, "%s", "");
	append (&barcodes, "%s", "");
	long start = now_ms ();
	int found = scan (s, w, h, &locations, &barcodes);
	append (&perf, "{\"operation\":0,\"time\":%ld,\"success\":%d}", now_ms () - start, found);
	s->frames++;
	if (!found && s->inverted && (s->rate <= 0 || s->frames % s->rate == 0)) {
		for (size_t i = 0; i < (size_t) w * h; i++)
			s->grey [i] = 255 - s->grey [i];
		start = now_ms ();
		found = scan (s, w, h, &locations, &barcodes);
		append (&perf, ",{\"operation\":1,\"time\":%ld,\"success\":%d}", now_ms () - start, found);
	}
	pthread_mutex_unlock (&s->lock);

	struct text json = { 0 };
	append (&json, "{\"locations\":[%s],\"barcodes\":[%s],\"perfdata\":[%s],\"frame\":%d}",
			locations.s, barcodes.s, perf.s, frame);
	jstring result = (*env)->NewStringUTF (env, json.s);
	free (locations.s);
	free (barcodes.s);
	free (perf.s);
	free (json.s);
	return result;
}
