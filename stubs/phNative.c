/*
 * Stand-in for the ASI camera driver (libphNativeLinux64.so, loaded by phNative.java).
 * These machines have no camera: this library simulates attached cameras for the program.
 * The number of cameras is 1, or the value of the environment variable PHNATIVE_CAMERAS.
 * Each camera has a 1280x960 mono sensor; a frame is a dark background with noise and a few
 * star-like spots that turn slowly about the sensor's centre, as bright as exposure and gain make
 * them (linear gain 10^(gain/100)), clipped at the sensor's maximum.
 * Built by the Maven build (pom.xml) into target/stubs.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

#define MAX_CAMERAS 8
#define N_CONTROLS 4
#define SENSOR_W 1280
#define SENSOR_H 960

enum { RAW8 = 0, RGB24 = 1, RAW16 = 2, Y8 = 3 };
enum { SUCCESS = 0, INVALID_INDEX = 1, INVALID_CONTROL = 3, INVALID_SIZE = 8, INVALID_IMGTYPE = 9, BUFFER_TOO_SMALL = 13 };

typedef struct {
	const char *name, *description;
	int type; /* ASI_CONTROL_TYPE */
	long min, max, def;
	int autoSupported, writable;
} control_t;

static const control_t controls[N_CONTROLS] = {
	{"Gain", "Gain value", 0, 0, 300, 0, 1, 1},
	{"Exposure", "Exposure time (us)", 1, 32, 60000000, 10000, 1, 1},
	{"Temperature", "Sensor temperature (0.1 C)", 8, -500, 1000, 215, 0, 0},
	{"Flip", "Flip: 0 none, 1 horizontal, 2 vertical, 3 both", 9, 0, 3, 0, 0, 1},
};

typedef struct {
	long value[N_CONTROLS];
	int isAuto[N_CONTROLS];
	int width, height, binning, imageType;
	int capturing;
	unsigned int seed;
} camera_t;

static camera_t cameras[MAX_CAMERAS];
static int initialized = 0;

static int nCameras(void) {
	const char *s = getenv("PHNATIVE_CAMERAS");
	int n = s ? atoi(s) : 1;
	return n < 0 ? 0 : (n > MAX_CAMERAS ? MAX_CAMERAS : n);
}

static void init(void) {
	if (initialized) return;
	for (int c = 0; c < MAX_CAMERAS; c++) {
		for (int i = 0; i < N_CONTROLS; i++) cameras[c].value[i] = controls[i].def;
		cameras[c].width = SENSOR_W;
		cameras[c].height = SENSOR_H;
		cameras[c].binning = 1;
		cameras[c].imageType = RAW16;
		cameras[c].seed = 1313u + c;
	}
	initialized = 1;
}

static camera_t *camera(int c) {
	init();
	return (c >= 0 && c < nCameras()) ? &cameras[c] : NULL;
}

static int validControl(int c, int i) {
	return camera(c) != NULL && i >= 0 && i < N_CONTROLS;
}

static int setIntArray(JNIEnv *env, jintArray a, int index, int value) {
	if (a == NULL || (*env)->GetArrayLength(env, a) <= index) return BUFFER_TOO_SMALL;
	jint v = value;
	(*env)->SetIntArrayRegion(env, a, index, 1, &v);
	return SUCCESS;
}

static int bytesPerPixel(int type) {
	return type == RAW16 ? 2 : (type == RGB24 ? 3 : 1);
}

static double gaussNoise(unsigned int *seed) {
	double u1 = (rand_r(seed) + 1.0) / (RAND_MAX + 2.0), u2 = (rand_r(seed) + 1.0) / (RAND_MAX + 2.0);
	return sqrt(-2 * log(u1)) * cos(2 * M_PI * u2);
}

/* Fills buf with a frame of the camera's format; returns the byte count or -1 if it doesn't fit. */
static long fillFrame(camera_t *cam, jbyte *buf, long len, jint *ints, long nInts) {
	const int w = cam->width, h = cam->height, bpp = bytesPerPixel(cam->imageType);
	const long need = (long) w * h * bpp;
	if (len < need) return -1;
	const double seconds = cam->value[1] * 1e-6, gain = pow(10, 0.01 * cam->value[0]);
	/* signal rates in units of the 16-bit range per second */
	const double background = 1500 * seconds * gain, starPeak = 60000 * seconds * gain;
	struct timeval tv;
	gettimeofday(&tv, NULL);
	const double angle = 2 * M_PI * fmod(tv.tv_sec + tv.tv_usec * 1e-6, 86164.1) / 86164.1;
	static const double starR[] = {0.05, 0.2, 0.3, 0.4}, starA[] = {0.3, 1.9, 3.5, 5.0}, starS[] = {1, 0.8, 0.5, 0.3};
	double sx[4], sy[4];
	for (int s = 0; s < 4; s++) {
		sx[s] = w / 2.0 + starR[s] * h * cos(starA[s] + angle);
		sy[s] = h / 2.0 + starR[s] * h * sin(starA[s] + angle);
	}
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			double v = background + 200 + 30 * gaussNoise(&cam->seed);
			for (int s = 0; s < 4; s++) {
				double dx = x - sx[s], dy = y - sy[s], r2 = dx * dx + dy * dy;
				if (r2 < 100) v += starPeak * starS[s] * exp(-r2 / 4.5);
			}
			if (v < 0) v = 0;
			if (v > 65535) v = 65535;
			const long p = (long) y * w + x, i = p * bpp;
			const int v16 = (int) v, v8 = v16 >> 8;
			switch (cam->imageType) {
			case RAW16: buf[i] = (jbyte) (v16 & 0xFF); buf[i + 1] = (jbyte) (v16 >> 8); break;
			case RGB24: buf[i] = buf[i + 1] = buf[i + 2] = (jbyte) v8; break;
			default: buf[i] = (jbyte) v8;
			}
			if (ints != NULL && p < nInts) ints[p] = cam->imageType == RAW16 ? v16 : v8;
		}
	return need;
}

static jstring str(JNIEnv *env, const char *s) {
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jint JNICALL Java_phNative_detectCameras(JNIEnv *env, jclass cls) {
	return nCameras();
}

JNIEXPORT jint JNICALL Java_phNative_getMaxControls(JNIEnv *env, jclass cls, jint c) {
	return camera(c) ? N_CONTROLS : 0;
}

JNIEXPORT jint JNICALL Java_phNative_getControlType(JNIEnv *env, jclass cls, jint c, jint i) {
	return validControl(c, i) ? controls[i].type : -INVALID_CONTROL;
}

JNIEXPORT jstring JNICALL Java_phNative_getControlName(JNIEnv *env, jclass cls, jint c, jint i) {
	return str(env, validControl(c, i) ? controls[i].name : "ERROR: invalid control");
}

JNIEXPORT jstring JNICALL Java_phNative_getControlDescription(JNIEnv *env, jclass cls, jint c, jint i) {
	return str(env, validControl(c, i) ? controls[i].description : "ERROR: invalid control");
}

JNIEXPORT jstring JNICALL Java_phNative_getControlValues(JNIEnv *env, jclass cls, jint c, jint i) {
	char s[256];
	if (!validControl(c, i)) return str(env, "ERROR: invalid control");
	snprintf(s, sizeof s, "value = %ld, min = %ld, max = %ld, default = %ld, auto = %s", cameras[c].value[i],
			controls[i].min, controls[i].max, controls[i].def, cameras[c].isAuto[i] ? "true" : "false");
	return str(env, s);
}

JNIEXPORT jstring JNICALL Java_phNative_getCameraInfoText(JNIEnv *env, jclass cls, jint c) {
	char s[256];
	camera_t *cam = camera(c);
	if (cam == NULL) return str(env, "ERROR: no camera");
	snprintf(s, sizeof s, "Simulated ASI camera #%d\nSensor %dx%d, mono, 16 bit\nROI %dx%d, binning %d, image type %d",
			c, SENSOR_W, SENSOR_H, cam->width, cam->height, cam->binning, cam->imageType);
	return str(env, s);
}

JNIEXPORT jint JNICALL Java_phNative_getControlValue(JNIEnv *env, jclass cls, jint c, jint i, jintArray value, jbooleanArray isAuto) {
	if (!validControl(c, i)) return INVALID_CONTROL;
	if (isAuto != NULL && (*env)->GetArrayLength(env, isAuto) > 0) {
		jboolean b = (jboolean) cameras[c].isAuto[i];
		(*env)->SetBooleanArrayRegion(env, isAuto, 0, 1, &b);
	}
	return setIntArray(env, value, 0, (int) cameras[c].value[i]);
}

JNIEXPORT jint JNICALL Java_phNative_getControlValueMin(JNIEnv *env, jclass cls, jint c, jint i, jintArray v) {
	return validControl(c, i) ? setIntArray(env, v, 0, (int) controls[i].min) : INVALID_CONTROL;
}

JNIEXPORT jint JNICALL Java_phNative_getControlValueMax(JNIEnv *env, jclass cls, jint c, jint i, jintArray v) {
	return validControl(c, i) ? setIntArray(env, v, 0, (int) controls[i].max) : INVALID_CONTROL;
}

JNIEXPORT jint JNICALL Java_phNative_getControlValueDefault(JNIEnv *env, jclass cls, jint c, jint i, jintArray v) {
	return validControl(c, i) ? setIntArray(env, v, 0, (int) controls[i].def) : INVALID_CONTROL;
}

JNIEXPORT jboolean JNICALL Java_phNative_setControlValue(JNIEnv *env, jclass cls, jint c, jint i, jlong value, jboolean isAuto) {
	if (!validControl(c, i) || !controls[i].writable || value < controls[i].min || value > controls[i].max) return JNI_FALSE;
	cameras[c].value[i] = value;
	cameras[c].isAuto[i] = isAuto && controls[i].autoSupported;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_phNative_isAvailableControl(JNIEnv *env, jclass cls, jint c, jint i) {
	return validControl(c, i) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_phNative_isAutoSupportedControl(JNIEnv *env, jclass cls, jint c, jint i) {
	return validControl(c, i) && controls[i].autoSupported ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_phNative_isAutoSetControl(JNIEnv *env, jclass cls, jint c, jint i) {
	return validControl(c, i) && cameras[c].isAuto[i] ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_phNative_isWritableControl(JNIEnv *env, jclass cls, jint c, jint i) {
	return validControl(c, i) && controls[i].writable ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_phNative_getCameraModel(JNIEnv *env, jclass cls, jint c) {
	return str(env, camera(c) ? "ASI-Simulated" : "ERROR: no camera");
}

/* returns the camera's ID (its index) or the negated error code */
JNIEXPORT jint JNICALL Java_phNative_openCamera(JNIEnv *env, jclass cls, jint c) {
	return camera(c) ? c : -INVALID_INDEX;
}

/* sets whether camera c captures; INVALID_INDEX for no such camera */
static jint setCapturing(jint c, int capturing) {
	camera_t *cam = camera(c);
	if (cam == NULL) return INVALID_INDEX;
	cam->capturing = capturing;
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_phNative_closeCamera(JNIEnv *env, jclass cls, jint c) {
	return setCapturing(c, 0);
}

JNIEXPORT jboolean JNICALL Java_phNative_isColorCamera(JNIEnv *env, jclass cls, jint c) {
	return JNI_FALSE;
}

/* 0..3: RG, BG, GR, GB; a mono camera answers RG */
JNIEXPORT jint JNICALL Java_phNative_getColorBayer(JNIEnv *env, jclass cls, jint c) {
	return 0;
}

JNIEXPORT jstring JNICALL Java_phNative_getColorBayerName(JNIEnv *env, jclass cls, jint n) {
	static const char *names[] = {"RG", "BG", "GR", "GB"};
	return str(env, n >= 0 && n < 4 ? names[n] : "ERROR: invalid bayer");
}

JNIEXPORT jfloat JNICALL Java_phNative_getSensorTemperature(JNIEnv *env, jclass cls, jint c) {
	return camera(c) ? cameras[c].value[2] * 0.1f : -273.15f;
}

static jint frameInto(JNIEnv *env, jint c, jbyteArray data, jint len, jintArray ints) {
	camera_t *cam = camera(c);
	if (cam == NULL) return INVALID_INDEX;
	if (data == NULL || (*env)->GetArrayLength(env, data) < len) return BUFFER_TOO_SMALL;
	jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
	jint *pInts = ints == NULL ? NULL : (*env)->GetIntArrayElements(env, ints, NULL);
	long n = fillFrame(cam, buf, len, pInts, ints == NULL ? 0 : (*env)->GetArrayLength(env, ints));
	if (pInts != NULL) (*env)->ReleaseIntArrayElements(env, ints, pInts, 0);
	(*env)->ReleaseByteArrayElements(env, data, buf, 0);
	return n < 0 ? BUFFER_TOO_SMALL : SUCCESS;
}

JNIEXPORT jboolean JNICALL Java_phNative_captureFrame(JNIEnv *env, jclass cls, jint c, jbyteArray data, jint len) {
	return frameInto(env, c, data, len, NULL) == SUCCESS ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_phNative_getMaxWidthROI(JNIEnv *env, jclass cls, jint c, jintArray a) {
	return camera(c) ? setIntArray(env, a, 0, SENSOR_W) : INVALID_INDEX;
}

JNIEXPORT jint JNICALL Java_phNative_getMaxHeightROI(JNIEnv *env, jclass cls, jint c, jintArray a) {
	return camera(c) ? setIntArray(env, a, 0, SENSOR_H) : INVALID_INDEX;
}

JNIEXPORT jstring JNICALL Java_phNative_getOptionsBinning(JNIEnv *env, jclass cls, jint c) {
	return str(env, camera(c) ? "1\n2" : "ERROR: no camera");
}

JNIEXPORT jstring JNICALL Java_phNative_getOptionsImageType(JNIEnv *env, jclass cls, jint c) {
	return str(env, camera(c) ? "RAW8 = 0\nRGB24 = 1\nRAW16 = 2\nY8 = 3" : "ERROR: no camera");
}

/* size = {width, height}, format = {binning, imageType} */
JNIEXPORT jint JNICALL Java_phNative_getFormatROI(JNIEnv *env, jclass cls, jint c, jintArray size, jintArray format) {
	camera_t *cam = camera(c);
	if (cam == NULL) return INVALID_INDEX;
	int r = setIntArray(env, size, 0, cam->width);
	if (r == SUCCESS) r = setIntArray(env, size, 1, cam->height);
	if (r == SUCCESS) r = setIntArray(env, format, 0, cam->binning);
	if (r == SUCCESS) r = setIntArray(env, format, 1, cam->imageType);
	return r;
}

JNIEXPORT jint JNICALL Java_phNative_setFormatROI(JNIEnv *env, jclass cls, jint c, jint width, jint height, jint binning, jint type) {
	camera_t *cam = camera(c);
	if (cam == NULL) return INVALID_INDEX;
	if (binning != 1 && binning != 2) return INVALID_SIZE;
	if (width < 1 || height < 1 || width * binning > SENSOR_W || height * binning > SENSOR_H) return INVALID_SIZE;
	if (type < RAW8 || type > Y8) return INVALID_IMGTYPE;
	cam->width = width;
	cam->height = height;
	cam->binning = binning;
	cam->imageType = type;
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_phNative_startCapture(JNIEnv *env, jclass cls, jint c) {
	return setCapturing(c, 1);
}

JNIEXPORT jint JNICALL Java_phNative_stopCapture(JNIEnv *env, jclass cls, jint c) {
	return setCapturing(c, 0);
}

/* called as getVideoData(cameraIndex, cameraID, frame, frameLength, int per pixel, isDebug) */
JNIEXPORT jint JNICALL Java_phNative_getVideoData(JNIEnv *env, jclass cls, jint c, jint id, jbyteArray data, jint len, jintArray ints, jboolean debug) {
	return frameInto(env, id, data, len, ints);
}
