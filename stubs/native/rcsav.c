/* Stand-in for librcsav (com.obvalin.webrtc.WebrtcJNIClass), the call's audio/video engine, as a
 * plain device and renderer layer: it hands out channel numbers, keeps the registered UDP
 * transports and renderers, on each start of sending passes one packet to the transport
 * (SendPacket), as the engine does with each encoded frame, and on each camera start hands one
 * blank NV21 frame of the asked size to AVControl.camera_cap_callback, as the camera does with
 * each captured frame. Nothing is decoded. */
#include <jni.h>
#include <string.h>

#define F(name) Java_com_obvalin_webrtc_WebrtcJNIClass_##name
#define OK(name, ...) JNIEXPORT jint JNICALL F(name)(JNIEnv *env, jobject self, ##__VA_ARGS__) { return 0; }

static jobject transports[2], renderers[16];
static int channels[2];

static jint send_packet(JNIEnv *env, int audio) {
	static char packet[12] = {(char) 0x80};
	jobject t = transports[audio];
	if (!t)
		return -1;
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, t), "SendPacket", "(Ljava/nio/ByteBuffer;)I");
	(*env)->CallIntMethod(env, t, m, (*env)->NewDirectByteBuffer(env, packet, sizeof packet));
	return 0;
}

static jint keep(JNIEnv *env, jobject *slot, jobject obj) {
	if (*slot)
		(*env)->DeleteGlobalRef(env, *slot);
	*slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
	return 0;
}

JNIEXPORT jint JNICALL F(StartCamera)(JNIEnv *env, jobject self, jint id, jint w, jint h) {
	jclass c = (*env)->FindClass(env, "com/obvalin/teatalkavsdk/AVControl");
	jobject av = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "inst", "()Lcom/obvalin/teatalkavsdk/AVControl;"));
	jbyteArray frame = (*env)->NewByteArray(env, w * h * 3 / 2);
	(*env)->CallBooleanMethod(env, av, (*env)->GetMethodID(env, c, "camera_cap_callback", "([BII)Z"), frame, w, h);
	return 0;
}

JNIEXPORT jboolean JNICALL F(NativeInit)(JNIEnv *env, jobject self, jobject ctx) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL F(VoE_1Create)(JNIEnv *env, jobject self, jobject ctx) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL F(VoE_1Delete)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jobjectArray JNICALL F(GetCodecs)(JNIEnv *env, jobject self) {
	jobjectArray a = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), NULL);
	(*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, "VP8"));
	return a;
}
JNIEXPORT jobjectArray JNICALL F(VoE_1GetCodecs)(JNIEnv *env, jobject self) {
	jobjectArray a = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), NULL);
	(*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, "iLBC"));
	return a;
}
JNIEXPORT jint JNICALL F(Init)(JNIEnv *env, jobject self, jobject callback, jboolean external) { return 0; }
JNIEXPORT jint JNICALL F(VoE_1Init)(JNIEnv *env, jobject self, jboolean external) { return 0; }
JNIEXPORT jint JNICALL F(CreateChannel)(JNIEnv *env, jobject self) { return channels[0]++; }
JNIEXPORT jint JNICALL F(CreateReceiveChannel)(JNIEnv *env, jobject self, jlong codec) { return channels[0]++; }
JNIEXPORT jint JNICALL F(VoE_1CreateChannel)(JNIEnv *env, jobject self) { return channels[1]++; }
JNIEXPORT jint JNICALL F(VoE_1CreateReceiveChannel)(JNIEnv *env, jobject self, jlong codec) { return channels[1]++; }
JNIEXPORT jint JNICALL F(RegisterTransport)(JNIEnv *env, jobject self, jobject t) { return keep(env, &transports[0], t); }
JNIEXPORT jint JNICALL F(VoE_1RegisterTransport)(JNIEnv *env, jobject self, jobject t) { return keep(env, &transports[1], t); }
JNIEXPORT jint JNICALL F(StartSend)(JNIEnv *env, jobject self, jint channel) { return send_packet(env, 0); }
JNIEXPORT jint JNICALL F(VoE_1StartSend)(JNIEnv *env, jobject self, jint channel) { return send_packet(env, 1); }
JNIEXPORT jint JNICALL F(AddRemoteRenderer)(JNIEnv *env, jobject self, jint channel, jobject view) {
	return channel < 0 || channel >= 16 ? -1 : keep(env, &renderers[channel], view);
}
JNIEXPORT jint JNICALL F(RemoveRemoteRenderer)(JNIEnv *env, jobject self, jint channel) {
	return channel < 0 || channel >= 16 || !renderers[channel] ? -1 : keep(env, &renderers[channel], NULL);
}
OK(Create) OK(Terminate) OK(VoE_1Terminate) OK(DeleteChannel) OK(VoE_1DeleteChannel)
OK(DeleteReceiveChannel, jint c) OK(VoE_1DeleteReceiveChannel, jint c)
OK(GetCameraOrientation, jint id) OK(GetFractionPacketLoss) OK(SetRotation, jint frame, jint device)
OK(VoE_1SetSendCodec, jint c, jint p) OK(VoE_1SetReceiveCodec, jint c, jint p) OK(VoE_1SetSpeakerVolume, jint level)
OK(VoE_1SetLoudspeakerStatus, jboolean on) OK(VoE_1StartPlayout, jint c) OK(VoE_1StartReceive, jint c)
OK(VoE_1StopPlayout, jint c) OK(VoE_1StopSend, jint c) OK(VoE_1StopReceive, jint c) OK(VoE_1SendDtmf, jint n, jboolean out)
OK(SetReceiveCodec, jint c, jint n) OK(SetSendCodec, jint c, jint n, jint w, jint h) OK(StartReceive, jint c)
OK(StartRender, jint c) OK(StopRender, jint c) OK(StopReceive, jint c) OK(StopSend, jint c)
OK(StopCamera, jint id) OK(RecvData, jbyteArray b, jlong user, jboolean audio, jboolean rtcp)
