/* Stand-in for libMediaFilter + libjnimediafilter (cn.lanrabex.social.library.Utils.ColorfilteInterface):
 * effects keep their options but pass frames through unchanged; ColorConvert turns an NV21 frame
 * into I420 and returns its length. */
#include <jni.h>
#include <string.h>

#define CF(name) Java_cn_lanrabex_social_library_Utils_ColorfilteInterface_##name

static int handles;

JNIEXPORT jint JNICALL CF(EffectInit)(JNIEnv *env, jobject self, jint w, jint h) {
	return ++handles;
}

JNIEXPORT jint JNICALL CF(EffectSetOptions)(JNIEnv *env, jobject self, jint handle, jint option, jobject value) {
	return 0;
}

JNIEXPORT jint JNICALL CF(EffectEncode)(JNIEnv *env, jobject self, jint handle, jbyteArray buffer, jint len) {
	return len;
}

JNIEXPORT void JNICALL CF(EffectClose)(JNIEnv *env, jobject self, jint handle) {}

JNIEXPORT jint JNICALL CF(ColorConvert)(JNIEnv *env, jobject self, jbyteArray in, jint inFormat, jbyteArray out,
		jint outFormat, jint w, jint h, jint lineBytes) {
	int ysize = w * h, total = ysize * 3 / 2, i;
	if ((*env)->GetArrayLength(env, in) < total || (*env)->GetArrayLength(env, out) < total)
		return 0;
	jbyte *src = (*env)->GetByteArrayElements(env, in, NULL), *dst = (*env)->GetByteArrayElements(env, out, NULL);
	memcpy(dst, src, ysize);
	for (i = 0; i < ysize / 4; i++) {
		dst[ysize + i] = src[ysize + 2 * i + 1];
		dst[ysize + ysize / 4 + i] = src[ysize + 2 * i];
	}
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, dst, 0);
	return total;
}
