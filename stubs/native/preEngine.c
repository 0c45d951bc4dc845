/*
 * Stands in for libpreEngine.so, the native preview engine behind
 * com.selnoren.scanner.engine.PreviewEngine (inventory D section 10). It does no card
 * recognition: it finds the bright region of the NV21 preview frame (the card) and reports its
 * four corners, top-left, top-right, bottom-right, bottom-left, in the 320-wide preview space
 * the Java side expects (height round(h * 320 / w), as EngineMessager computes it), followed by
 * DARK when the frame is dark. A frame without a bright region gives {} (or DARK alone).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "otsu.h"

#define PRE_W 320
#define DARK_MEAN 50	/* mean luminance below this marks a dark frame */
#define MIN_CONTRAST 40	/* Otsu classes closer than this: no region */

JNIEXPORT jboolean JNICALL Java_com_selnoren_scanner_engine_PreviewEngine_init(JNIEnv *env,
		jobject thiz, jint preW, jint preH, jint vGap, jint hGap)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_selnoren_scanner_engine_PreviewEngine_release(JNIEnv *env,
		jobject thiz)
{
}

JNIEXPORT jstring JNICALL Java_com_selnoren_scanner_engine_PreviewEngine_analysePreviewImg(
		JNIEnv *env, jobject thiz, jbyteArray data, jint w, jint h)
{
	int pw = PRE_W, ph, x, y, lo, hi, th, dark;
	long hist[256], count = 0, sum = 0;
	unsigned char *small;
	jbyte *yuv;
	char out[256];
	long best[4][3];	/* per corner: score, x, y */

	if (data == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < (jsize) w * h)
		return NULL;
	ph = (int) ((double) h * PRE_W / w + 0.5);
	if (ph <= 0)
		return NULL;
	small = malloc((size_t) pw * ph);
	yuv = (*env)->GetByteArrayElements(env, data, NULL);
	memset(hist, 0, sizeof(hist));
	/* Box-average the Y plane down to pw x ph. */
	for (y = 0; y < ph; y++) {
		int y0 = (int) ((long) y * h / ph), y1 = (int) ((long) (y + 1) * h / ph);
		if (y1 <= y0)
			y1 = y0 + 1;
		for (x = 0; x < pw; x++) {
			int x0 = (int) ((long) x * w / pw), x1 = (int) ((long) (x + 1) * w / pw), yy, xx;
			long s = 0, n = 0;
			if (x1 <= x0)
				x1 = x0 + 1;
			for (yy = y0; yy < y1 && yy < h; yy++)
				for (xx = x0; xx < x1 && xx < w; xx++, n++)
					s += (unsigned char) yuv[(long) yy * w + xx];
			small[y * pw + x] = (unsigned char) (n ? s / n : 0);
			hist[small[y * pw + x]]++;
			sum += small[y * pw + x];
		}
	}
	(*env)->ReleaseByteArrayElements(env, data, yuv, JNI_ABORT);

	dark = sum / ((long) pw * ph) < DARK_MEAN;
	th = otsu(hist, (long) pw * ph, &lo, &hi);
	for (x = 0; x < 4; x++)
		best[x][0] = -1000000;
	if (hi - lo >= MIN_CONTRAST) {
		for (y = 0; y < ph; y++)
			for (x = 0; x < pw; x++) {
				long s[4];
				int c;
				if (small[y * pw + x] <= th)
					continue;
				count++;
				s[0] = -x - y;		/* top-left */
				s[1] = x - y;		/* top-right */
				s[2] = x + y;		/* bottom-right */
				s[3] = y - x;		/* bottom-left */
				for (c = 0; c < 4; c++)
					if (s[c] > best[c][0]) {
						best[c][0] = s[c];
						best[c][1] = x;
						best[c][2] = y;
					}
			}
	}
	free(small);
	/* A region must cover at least 2% of the frame. */
	if (count * 50 < (long) pw * ph)
		return (*env)->NewStringUTF(env, dark ? "DARK" : "{}");
	snprintf(out, sizeof(out),
			"{\"img_coords\":[{\"x\":%ld,\"y\":%ld},{\"x\":%ld,\"y\":%ld},{\"x\":%ld,\"y\":%ld},{\"x\":%ld,\"y\":%ld}]}%s",
			best[0][1], best[0][2], best[1][1] + 1, best[1][2], best[2][1] + 1, best[2][2] + 1,
			best[3][1], best[3][2] + 1, dark ? "DARK" : "");
	return (*env)->NewStringUTF(env, out);
}
