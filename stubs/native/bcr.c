/*
 * Stands in for libbcr.so, the native business-card recogniser behind
 * com.selnoren.scanner.engine.RecogEngine (inventory D section 10). It does no OCR: the card's
 * fields are read from the picture's JPEG comment (COM segment) lines "field:value", with the
 * field names of IEngine (name, jobtitle, company, mobile, worktel, hometel, fax, email, web,
 * address, postcode, qq, note, first_name, last_name); a picture without such lines is a failed
 * recognition (rotation -1), otherwise the card is upright (rotation 0). Progress rises while the
 * picture is read. Corners (of the bright card region), the perspective-corrected and
 * contrast-stretched card, and each field's image (a band of the card, black and white) are
 * computed from the pixels the Java side passes in.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include "otsu.h"

#define MAX_FIELDS 32
#define GRID_W 320		/* corner search grid width */
#define MIN_CONTRAST 40
#define FIELD_IMG_MAX_W 400

static const char *KEYS[] = { "name", "first_name", "last_name", "jobtitle", "company",
	"mobile", "worktel", "hometel", "fax", "email", "web", "address", "postcode", "qq", "note" };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int progress;
static int fieldCount;
static char fieldKey[MAX_FIELDS][16];
static char *fieldValue[MAX_FIELDS];
/* The latest card picture in grey: the corrected card when enhanced, else the whole photo. */
static unsigned char *card;
static int cardW, cardH;

static void clearFields(void)
{
	int i;
	for (i = 0; i < fieldCount; i++)
		free(fieldValue[i]);
	fieldCount = 0;
}

static void setCard(unsigned char *grey, int w, int h)
{
	pthread_mutex_lock(&lock);
	free(card);
	card = grey;
	cardW = w;
	cardH = h;
	pthread_mutex_unlock(&lock);
}

/* A Java String from UTF-8 bytes (NewStringUTF would want modified UTF-8). */
static jstring utf8String(JNIEnv *env, const char *s)
{
	jclass strCls = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor = (*env)->GetMethodID(env, strCls, "<init>", "([BLjava/lang/String;)V");
	jsize n = (jsize) strlen(s);
	jbyteArray bytes = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) s);
	return (jstring) (*env)->NewObject(env, strCls, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static void trim(char **s, char **e)
{
	while (*s < *e && isspace((unsigned char) **s))
		(*s)++;
	while (*e > *s && isspace((unsigned char) (*e)[-1]))
		(*e)--;
}

/* Takes the "field:value" lines of one comment. */
static void parseComment(const char *text, int len)
{
	const char *p = text, *end = text + len;
	while (p < end && fieldCount < MAX_FIELDS) {
		const char *nl = p, *colon;
		char *ks, *ke, *vs, *ve, key[16];
		unsigned k;
		while (nl < end && *nl != '\n' && *nl != '\r')
			nl++;
		colon = memchr(p, ':', nl - p);
		if (colon != NULL) {
			ks = (char *) p;
			ke = (char *) colon;
			vs = (char *) colon + 1;
			ve = (char *) nl;
			trim(&ks, &ke);
			trim(&vs, &ve);
			if (ke - ks > 0 && ke - ks < (long) sizeof(key) && ve > vs) {
				int i;
				for (i = 0; i < ke - ks; i++)
					key[i] = (char) tolower((unsigned char) ks[i]);
				key[ke - ks] = 0;
				for (k = 0; k < sizeof(KEYS) / sizeof(KEYS[0]); k++)
					if (strcmp(key, KEYS[k]) == 0) {
						char *v = malloc(ve - vs + 1);
						int n = 0;
						/* No JSON escapes reach the Java side: quotes become apostrophes, control
						 * characters are dropped. */
						for (i = 0; i < ve - vs; i++) {
							unsigned char c = (unsigned char) vs[i];
							if (c < 0x20)
								continue;
							v[n++] = c == '"' ? '\'' : (char) c;
						}
						v[n] = 0;
						strcpy(fieldKey[fieldCount], key);
						fieldValue[fieldCount++] = v;
						break;
					}
			}
		}
		p = nl + 1;
	}
}

/* Reads the COM segments of a JPEG; the rotation, or -1 when it holds no fields. */
static int recognize(const unsigned char *jpg, long len)
{
	long pos = 2;
	pthread_mutex_lock(&lock);
	clearFields();
	pthread_mutex_unlock(&lock);
	progress = 5;
	if (jpg == NULL || len < 4 || jpg[0] != 0xFF || jpg[1] != 0xD8) {
		progress = 100;
		return -1;
	}
	while (pos + 4 <= len) {
		int marker;
		long segLen;
		if (jpg[pos] != 0xFF) {
			pos++;
			continue;
		}
		marker = jpg[pos + 1];
		if (marker == 0xFF) {
			pos++;
			continue;
		}
		if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
			pos += 2;
			continue;
		}
		if (marker == 0xD9 || marker == 0xDA)	/* end, or start of the image data */
			break;
		segLen = (jpg[pos + 2] << 8) | jpg[pos + 3];
		if (segLen < 2 || pos + 2 + segLen > len)
			break;
		if (marker == 0xFE) {
			pthread_mutex_lock(&lock);
			parseComment((const char *) jpg + pos + 4, (int) segLen - 2);
			pthread_mutex_unlock(&lock);
		}
		pos += 2 + segLen;
		progress = 5 + (int) (90 * pos / len);
	}
	progress = 100;
	return fieldCount > 0 ? 0 : -1;
}

JNIEXPORT jboolean JNICALL Java_com_selnoren_scanner_engine_RecogEngine_init(JNIEnv *env,
		jobject thiz, jint recW, jint recH, jint vGap, jint hGap, jstring dataPath)
{
	progress = 0;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_selnoren_scanner_engine_RecogEngine_release(JNIEnv *env,
		jobject thiz)
{
	pthread_mutex_lock(&lock);
	clearFields();
	pthread_mutex_unlock(&lock);
	setCard(NULL, 0, 0);
	progress = 0;
}

JNIEXPORT jint JNICALL Java_com_selnoren_scanner_engine_RecogEngine_recognizeByJpg(JNIEnv *env,
		jobject thiz, jbyteArray jpeg)
{
	jbyte *b;
	int r;
	if (jpeg == NULL)
		return recognize(NULL, 0);
	b = (*env)->GetByteArrayElements(env, jpeg, NULL);
	r = recognize((const unsigned char *) b, (*env)->GetArrayLength(env, jpeg));
	(*env)->ReleaseByteArrayElements(env, jpeg, b, JNI_ABORT);
	return r;
}

JNIEXPORT jint JNICALL Java_com_selnoren_scanner_engine_RecogEngine_recognizeByPath(JNIEnv *env,
		jobject thiz, jstring path)
{
	const char *p;
	FILE *f;
	unsigned char *buf = NULL;
	long len = 0;
	int r;
	if (path == NULL)
		return recognize(NULL, 0);
	p = (*env)->GetStringUTFChars(env, path, NULL);
	f = fopen(p, "rb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (f != NULL) {
		fseek(f, 0, SEEK_END);
		len = ftell(f);
		fseek(f, 0, SEEK_SET);
		buf = malloc(len > 0 ? len : 1);
		if (len <= 0 || fread(buf, 1, len, f) != (size_t) len)
			len = 0;
		fclose(f);
	}
	r = recognize(buf, len);
	free(buf);
	return r;
}

JNIEXPORT jint JNICALL Java_com_selnoren_scanner_engine_RecogEngine_getProgress(JNIEnv *env,
		jobject thiz)
{
	return progress;
}

JNIEXPORT jstring JNICALL Java_com_selnoren_scanner_engine_RecogEngine_getResult(JNIEnv *env,
		jobject thiz)
{
	size_t size = 32;
	char *json;
	int i, j;
	jstring s;
	pthread_mutex_lock(&lock);
	if (fieldCount == 0) {
		pthread_mutex_unlock(&lock);
		return NULL;
	}
	for (i = 0; i < fieldCount; i++)
		size += strlen(fieldValue[i]) + 48;
	json = malloc(size);
	strcpy(json, "{\"RESULT\":[");
	for (i = 0; i < fieldCount; i++) {
		char key[16];
		for (j = 0; fieldKey[i][j]; j++)
			key[j] = (char) toupper((unsigned char) fieldKey[i][j]);
		key[j] = 0;
		sprintf(json + strlen(json), "%s{\"FIELD\":\"%s\",\"VALUE\":\"%s\"}", i ? "," : "", key,
				fieldValue[i]);
	}
	strcat(json, "]}");
	pthread_mutex_unlock(&lock);
	s = utf8String(env, json);
	free(json);
	return s;
}

JNIEXPORT jobject JNICALL Java_com_selnoren_scanner_engine_RecogEngine_getEnhancedImg(
		JNIEnv *env, jobject thiz)
{
	return NULL;
}

/* B,G,R bytes (low, middle, high byte of the ARGB int) to grey. */
static unsigned char *toGrey(const unsigned char *bgr, int w, int h)
{
	unsigned char *g = malloc((size_t) w * h);
	long i;
	for (i = 0; i < (long) w * h; i++)
		g[i] = (unsigned char) ((bgr[3 * i] * 114 + bgr[3 * i + 1] * 587 + bgr[3 * i + 2] * 299) / 1000);
	return g;
}

JNIEXPORT jstring JNICALL Java_com_selnoren_scanner_engine_RecogEngine_getCorners(JNIEnv *env,
		jobject thiz, jbyteArray arr, jint w, jint h)
{
	int gw, gh, x, y, lo, hi, th, c;
	long hist[256], count = 0, best[4][3];
	unsigned char *grey, *grid;
	jbyte *b;
	char out[256];

	if (arr == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, arr) < (jsize) w * h * 3)
		return NULL;
	b = (*env)->GetByteArrayElements(env, arr, NULL);
	grey = toGrey((const unsigned char *) b, w, h);
	(*env)->ReleaseByteArrayElements(env, arr, b, JNI_ABORT);

	gw = w < GRID_W ? w : GRID_W;
	gh = (int) ((long) h * gw / w);
	if (gh <= 0)
		gh = 1;
	grid = malloc((size_t) gw * gh);
	memset(hist, 0, sizeof(hist));
	for (y = 0; y < gh; y++)
		for (x = 0; x < gw; x++) {
			int x0 = (int) ((long) x * w / gw), x1 = (int) ((long) (x + 1) * w / gw);
			int y0 = (int) ((long) y * h / gh), y1 = (int) ((long) (y + 1) * h / gh), xx, yy;
			long s = 0, n = 0;
			for (yy = y0; yy < y1; yy++)
				for (xx = x0; xx < x1; xx++, n++)
					s += grey[(long) yy * w + xx];
			grid[y * gw + x] = (unsigned char) (n ? s / n : grey[(long) y0 * w + x0]);
			hist[grid[y * gw + x]]++;
		}
	setCard(grey, w, h);

	th = otsu(hist, (long) gw * gh, &lo, &hi);
	for (c = 0; c < 4; c++)
		best[c][0] = -1000000;
	if (hi - lo >= MIN_CONTRAST)
		for (y = 0; y < gh; y++)
			for (x = 0; x < gw; x++) {
				long s[4];
				if (grid[y * gw + x] <= th)
					continue;
				count++;
				s[0] = -x - y;
				s[1] = x - y;
				s[2] = x + y;
				s[3] = y - x;
				for (c = 0; c < 4; c++)
					if (s[c] > best[c][0]) {
						best[c][0] = s[c];
						best[c][1] = x;
						best[c][2] = y;
					}
			}
	free(grid);
	if (count * 50 < (long) gw * gh)
		return NULL;
	/* Grid cells back to bitmap pixels; right and bottom corners take the far cell edge. */
	snprintf(out, sizeof(out),
			"{\"img_coords\":[{\"x\":%ld,\"y\":%ld},{\"x\":%ld,\"y\":%ld},{\"x\":%ld,\"y\":%ld},{\"x\":%ld,\"y\":%ld}]}",
			best[0][1] * w / gw, best[0][2] * h / gh,
			(best[1][1] + 1) * w / gw, best[1][2] * h / gh,
			(best[2][1] + 1) * w / gw, (best[2][2] + 1) * h / gh,
			best[3][1] * w / gw, (best[3][2] + 1) * h / gh);
	return (*env)->NewStringUTF(env, out);
}

/*
 * Writes in place, from byte 0, the card inside quad (top-left, top-right, bottom-right,
 * bottom-left) warped onto w x (w*3/5) pixels and contrast-stretched, as B,G,R bytes.
 */
JNIEXPORT void JNICALL Java_com_selnoren_scanner_engine_RecogEngine_getEhanceImg(JNIEnv *env,
		jobject thiz, jbyteArray arr, jint w, jint h, jfloatArray quadArr)
{
	int H = w * 3 / 5, x, y, c;
	float q[8];
	double dx1, dx2, dx3, dy1, dy2, dy3, a, bb, cc, d, e, f, g = 0, hh = 0, den;
	unsigned char *src, *dst, *grey;
	long hist[256], total, acc;
	int lo, hi;
	jbyte *b;

	if (arr == NULL || quadArr == NULL || w <= 0 || h <= 0 || H <= 0
			|| (*env)->GetArrayLength(env, quadArr) < 8
			|| (*env)->GetArrayLength(env, arr) < (jsize) w * h * 3
			|| (*env)->GetArrayLength(env, arr) < (jsize) w * H * 3)
		return;
	(*env)->GetFloatArrayRegion(env, quadArr, 0, 8, q);

	/* Projective map of the unit square onto the quad (Heckbert). */
	dx1 = q[2] - q[4]; dx2 = q[6] - q[4]; dx3 = q[0] - q[2] + q[4] - q[6];
	dy1 = q[3] - q[5]; dy2 = q[7] - q[5]; dy3 = q[1] - q[3] + q[5] - q[7];
	den = dx1 * dy2 - dx2 * dy1;
	if ((dx3 != 0 || dy3 != 0) && den != 0) {
		g = (dx3 * dy2 - dx2 * dy3) / den;
		hh = (dx1 * dy3 - dx3 * dy1) / den;
	}
	a = q[2] - q[0] + g * q[2]; bb = q[6] - q[0] + hh * q[6]; cc = q[0];
	d = q[3] - q[1] + g * q[3]; e = q[7] - q[1] + hh * q[7]; f = q[1];

	b = (*env)->GetByteArrayElements(env, arr, NULL);
	src = malloc((size_t) w * h * 3);
	memcpy(src, b, (size_t) w * h * 3);
	dst = (unsigned char *) b;
	memset(hist, 0, sizeof(hist));
	for (y = 0; y < H; y++)
		for (x = 0; x < w; x++) {
			double u = (x + 0.5) / w, v = (y + 0.5) / H, z = g * u + hh * v + 1;
			double sx = (a * u + bb * v + cc) / z - 0.5, sy = (d * u + e * v + f) / z - 0.5;
			int x0 = (int) sx, y0 = (int) sy;
			double fx = sx - x0, fy = sy - y0;
			unsigned char *o = dst + 3 * ((long) y * w + x);
			if (sx < 0) { x0 = 0; fx = 0; }
			if (sy < 0) { y0 = 0; fy = 0; }
			if (x0 >= w - 1) { x0 = w - 1; fx = 0; }
			if (y0 >= h - 1) { y0 = h - 1; fy = 0; }
			for (c = 0; c < 3; c++) {
				const unsigned char *p = src + 3 * ((long) y0 * w + x0) + c;
				double top = p[0] + (fx > 0 ? (p[3] - p[0]) * fx : 0);
				double bot = top;
				if (fy > 0) {
					const unsigned char *p2 = p + 3L * w;
					bot = p2[0] + (fx > 0 ? (p2[3] - p2[0]) * fx : 0);
				}
				o[c] = (unsigned char) (top + (bot - top) * fy + 0.5);
			}
			hist[(o[0] * 114 + o[1] * 587 + o[2] * 299) / 1000]++;
		}
	free(src);

	/* Stretch the 2nd..98th percentile of brightness to the full range. */
	total = (long) w * H;
	for (lo = 0, acc = 0; lo < 255 && (acc += hist[lo]) < total / 50; lo++)
		;
	for (hi = 255, acc = 0; hi > 0 && (acc += hist[hi]) < total / 50; hi--)
		;
	if (hi > lo)
		for (x = 0; x < w * H * 3; x++) {
			int v = (dst[x] - lo) * 255 / (hi - lo);
			dst[x] = (unsigned char) (v < 0 ? 0 : v > 255 ? 255 : v);
		}
	grey = toGrey(dst, w, H);
	(*env)->ReleaseByteArrayElements(env, arr, b, 0);
	setCard(grey, w, H);
}

/* One image per recognised field: band i of the card, in black (text) and white (0xFF). */
JNIEXPORT jobjectArray JNICALL Java_com_selnoren_scanner_engine_RecogEngine_getRefeRawImg(
		JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->FindClass(env, "com/selnoren/scanner/util/Ref_Img_Data");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(II[B)V");
	jobjectArray result;
	int n, i;

	pthread_mutex_lock(&lock);
	n = fieldCount;
	result = (*env)->NewObjectArray(env, n, cls, NULL);
	for (i = 0; card != NULL && i < n; i++) {
		int y0 = (int) ((long) cardH * i / n), y1 = (int) ((long) cardH * (i + 1) / n);
		int bh = y1 - y0, ow = cardW < FIELD_IMG_MAX_W ? cardW : FIELD_IMG_MAX_W;
		int oh = (int) ((long) bh * ow / cardW), x, y, lo, hi, th;
		long hist[256];
		unsigned char *img;
		jbyteArray data;
		if (bh <= 0)
			continue;
		if (oh <= 0)
			oh = 1;
		memset(hist, 0, sizeof(hist));
		for (y = y0; y < y1; y++)
			for (x = 0; x < cardW; x++)
				hist[card[(long) y * cardW + x]]++;
		th = otsu(hist, (long) bh * cardW, &lo, &hi);
		if (hi - lo < MIN_CONTRAST)
			th = -1;	/* a plain band is all background */
		img = malloc((size_t) ow * oh);
		for (y = 0; y < oh; y++) {
			int sy = y0 + (int) ((long) y * bh / oh);
			for (x = 0; x < ow; x++) {
				int sx = (int) ((long) x * cardW / ow);
				/* rows are stored bottom-up */
				img[(long) (oh - 1 - y) * ow + x] = card[(long) sy * cardW + sx] > th ? 0xFF : 0x00;
			}
		}
		data = (*env)->NewByteArray(env, ow * oh);
		(*env)->SetByteArrayRegion(env, data, 0, ow * oh, (const jbyte *) img);
		free(img);
		(*env)->SetObjectArrayElement(env, result, i,
				(*env)->NewObject(env, cls, ctor, ow, oh, data));
	}
	pthread_mutex_unlock(&lock);
	return result;
}
