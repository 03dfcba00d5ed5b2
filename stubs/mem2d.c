/*
 * Stand-in for the native MEM solver libMEM2dJClinux64.so that PrivaRex.tmem2d loads; the real
 * solver is not to be had. It fits a non-negative brightness per direction of an nx x ny grid to
 * the coherences of nb base lines, as TImage.callMEM passes them:
 *   mem2dJC(nx, ny, nb, image[nx*ny] (filled), antenna index 1 [nb], antenna index 2 [nb],
 *           coherences [2*nb] as Re/Im, point spread function [2*nx*ny*nb] as Re/Im by direction,
 *           result code [1]: 1 on success)
 * The model is coherence_b = sum over d of image_d * conj(psf_db). The fit is a projected
 * gradient descent on the squared misfit with a small entropy term, which keeps the brightness
 * positive and spread where the data do not decide. Built by the Maven build into target/stubs.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define ITERATIONS 3000

JNIEXPORT void JNICALL Java_PrivaRex_tmem2d_mem2dJC(JNIEnv *env, jclass cls, jint nx, jint ny, jint nb,
		jdoubleArray jImage, jintArray jIndex1, jintArray jIndex2, jdoubleArray jCoherence,
		jdoubleArray jPsf, jintArray jCode) {
	const int nd = nx * ny;
	jint code = -2;
	if (nd < 1 || nb < 1 || (*env)->GetArrayLength(env, jImage) < nd || (*env)->GetArrayLength(env, jCoherence) < 2 * nb
			|| (*env)->GetArrayLength(env, jPsf) < 2 * nd * nb) {
		(*env)->SetIntArrayRegion(env, jCode, 0, 1, &code);
		return;
	}
	jdouble *image = (*env)->GetDoubleArrayElements(env, jImage, NULL);
	jdouble *coh = (*env)->GetDoubleArrayElements(env, jCoherence, NULL);
	jdouble *psf = (*env)->GetDoubleArrayElements(env, jPsf, NULL);
	double *modelRe = calloc(nb, sizeof(double)), *modelIm = calloc(nb, sizeof(double)), *grad = calloc(nd, sizeof(double));
	double lipschitz = 0, total = 0;
	for (int i = 0; i < 2 * nd * nb; i++)
		lipschitz += psf[i] * psf[i];
	total = sqrt(coh[0] * coh[0] + coh[1] * coh[1]);
	if (total <= 0)
		total = 1;
	const double level = total / nd, lambda = 1e-4 * lipschitz * level, step = 1 / lipschitz;
	for (int d = 0; d < nd; d++)
		image[d] = level;
	for (int it = 0; it < ITERATIONS; it++) {
		for (int b = 0; b < nb; b++)
			modelRe[b] = modelIm[b] = 0;
		for (int d = 0; d < nd; d++)
			for (int b = 0; b < nb; b++) {
				const double *p = psf + 2 * (d * nb + b);
				modelRe[b] += image[d] * p[0];
				modelIm[b] -= image[d] * p[1];
			}
		for (int d = 0; d < nd; d++) {
			/* d/d image_d of half the squared misfit: -Re(sum over b of psf_db * residual_b) */
			double g = 0;
			for (int b = 0; b < nb; b++) {
				const double *p = psf + 2 * (d * nb + b);
				const double rRe = coh[2 * b] - modelRe[b], rIm = coh[2 * b + 1] - modelIm[b];
				g -= p[0] * rRe - p[1] * rIm;
			}
			/* entropy term: lambda * (1 + log(image_d / level)) */
			grad[d] = g + lambda * (1 + log(image[d] / level));
		}
		for (int d = 0; d < nd; d++) {
			image[d] -= step * grad[d];
			if (image[d] < 1e-12 * level)
				image[d] = 1e-12 * level;
		}
	}
	code = 1;
	free(modelRe);
	free(modelIm);
	free(grad);
	(*env)->ReleaseDoubleArrayElements(env, jPsf, psf, JNI_ABORT);
	(*env)->ReleaseDoubleArrayElements(env, jCoherence, coh, JNI_ABORT);
	(*env)->ReleaseDoubleArrayElements(env, jImage, image, 0);
	(*env)->SetIntArrayRegion(env, jCode, 0, 1, &code);
}
