/* Part of the native engine stand-ins (stubs/native, README): shared by bcr.c and preEngine.c. */

/* Otsu threshold of a 256-bin histogram; *lo and *hi get the two class means. */
static int otsu(const long *hist, long total, int *lo, int *hi)
{
	double sum = 0, sumB = 0, best = -1;
	long wB = 0;
	int t, th = 0;
	for (t = 0; t < 256; t++)
		sum += (double) t * hist[t];
	*lo = *hi = 0;
	for (t = 0; t < 256; t++) {
		long wF;
		double mB, mF, between;
		wB += hist[t];
		if (wB == 0)
			continue;
		wF = total - wB;
		if (wF == 0)
			break;
		sumB += (double) t * hist[t];
		mB = sumB / wB;
		mF = (sum - sumB) / wF;
		between = (double) wB * wF * (mB - mF) * (mB - mF);
		if (between > best) {
			best = between;
			th = t;
			*lo = (int) mB;
			*hi = (int) mF;
		}
	}
	return th;
}
