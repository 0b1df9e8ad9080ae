/* Stand-in for libconvert (com.renrelor.video.jniinterface.VideoConvert): register/unregister do
 * nothing; crop "file://src" -> "file://dest" copies the clip unchanged (no square crop here). */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_renrelor_video_jniinterface_VideoConvert_register(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL Java_com_renrelor_video_jniinterface_VideoConvert_unregister(JNIEnv *env, jclass c) {}

static const char *path_of(const char *url) {
	return strncmp(url, "file://", 7) ? url : url + 7;
}

JNIEXPORT void JNICALL Java_com_renrelor_video_jniinterface_VideoConvert_crop(JNIEnv *env, jobject self,
		jstring orig, jstring dest, jboolean saveJpg) {
	if (!orig || !dest)
		return;
	const char *o = (*env)->GetStringUTFChars(env, orig, NULL), *d = (*env)->GetStringUTFChars(env, dest, NULL);
	FILE *in = fopen(path_of(o), "rb"), *out = in ? fopen(path_of(d), "wb") : NULL;
	char buf[8192];
	size_t n;
	if (out) {
		while ((n = fread(buf, 1, sizeof buf, in)) > 0)
			fwrite(buf, 1, n, out);
		fclose(out);
	}
	if (in)
		fclose(in);
	(*env)->ReleaseStringUTFChars(env, orig, o);
	(*env)->ReleaseStringUTFChars(env, dest, d);
}
