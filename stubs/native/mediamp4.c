/* Stand-in for libMedia + libmediamp4 (cn.lanrabex.social.library.Utils.SaveFlvAndMP4Interface): no
 * encoder; it writes a plain MP4 with the frames as they come (raw 4:2:0 video, 'raw ') and the
 * sound as 16-bit PCM ('sowt'), one sample per call, timed by the ticks in ms. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MP4(name) Java_cn_lanrabex_social_library_Utils_SaveFlvAndMP4Interface_##name

typedef struct { unsigned *offset, *size; long long *tick; int count, cap; } Track;
typedef struct { FILE *f; int rate, w, h, audioRate, channels; unsigned pos; Track t[2]; } Writer;
typedef struct { unsigned char *b; int len, cap, stack[16], depth; } Buf;

static Writer *writers[16];

static void put(Buf *o, const void *p, int n) {
	if (o->len + n > o->cap) o->b = realloc(o->b, o->cap = (o->len + n) * 2 + 256);
	memcpy(o->b + o->len, p, n);
	o->len += n;
}
static void u32(Buf *o, unsigned v) { unsigned char c[4] = { v >> 24, v >> 16, v >> 8, v }; put(o, c, 4); }
static void u16(Buf *o, unsigned v) { unsigned char c[2] = { v >> 8, v }; put(o, c, 2); }
static void zero(Buf *o, int n) { while (n--) put(o, "", 1); }
static void open_box(Buf *o, const char *type) { o->stack[o->depth++] = o->len; u32(o, 0); put(o, type, 4); }
static void close_box(Buf *o) {
	int s = o->stack[--o->depth], n = o->len - s;
	o->b[s] = n >> 24; o->b[s + 1] = n >> 16; o->b[s + 2] = n >> 8; o->b[s + 3] = n;
}
static void matrix(Buf *o) { u32(o, 0x10000); zero(o, 12); u32(o, 0x10000); zero(o, 12); u32(o, 0x40000000); }

static unsigned delta(Writer *wr, int k, int i) {
	Track *t = &wr->t[k];
	if (k == 1) return t->size[i] / (wr->channels * 2);
	return i + 1 < t->count ? (unsigned) (t->tick[i + 1] - t->tick[i]) : 1000 / (wr->rate > 0 ? wr->rate : 15);
}

static void trak(Buf *o, Writer *wr, int k, unsigned *ms) {
	Track *t = &wr->t[k];
	unsigned scale = k ? wr->audioRate : 1000, dur = 0;
	int i;
	for (i = 0; i < t->count; i++) dur += delta(wr, k, i);
	*ms = scale ? (unsigned) ((unsigned long long) dur * 1000 / scale) : 0;
	open_box(o, "trak");
	open_box(o, "tkhd"); u32(o, 3); zero(o, 8); u32(o, k + 1); zero(o, 4); u32(o, *ms); zero(o, 12);
	u16(o, k ? 0x100 : 0); zero(o, 2); matrix(o); u32(o, k ? 0 : wr->w << 16); u32(o, k ? 0 : wr->h << 16); close_box(o);
	open_box(o, "mdia");
	open_box(o, "mdhd"); zero(o, 12); u32(o, scale); u32(o, dur); u16(o, 0x55c4); zero(o, 2); close_box(o);
	open_box(o, "hdlr"); zero(o, 8); put(o, k ? "soun" : "vide", 4); zero(o, 13); close_box(o);
	open_box(o, "minf");
	if (k) { open_box(o, "smhd"); zero(o, 8); } else { open_box(o, "vmhd"); u32(o, 1); zero(o, 8); }
	close_box(o);
	open_box(o, "dinf"); open_box(o, "dref"); zero(o, 4); u32(o, 1); open_box(o, "url "); u32(o, 1);
	close_box(o); close_box(o); close_box(o);
	open_box(o, "stbl");
	open_box(o, "stsd"); zero(o, 4); u32(o, 1);
	if (k) {
		open_box(o, "sowt"); zero(o, 6); u16(o, 1); zero(o, 8); u16(o, wr->channels); u16(o, 16); zero(o, 4);
		u32(o, (unsigned) wr->audioRate << 16);
	} else {
		open_box(o, "raw "); zero(o, 6); u16(o, 1); zero(o, 16); u16(o, wr->w); u16(o, wr->h);
		u32(o, 0x480000); u32(o, 0x480000); zero(o, 4); u16(o, 1); zero(o, 32); u16(o, 24); u16(o, 0xffff);
	}
	close_box(o); close_box(o);
	open_box(o, "stts"); zero(o, 4); u32(o, t->count);
	for (i = 0; i < t->count; i++) { u32(o, 1); u32(o, delta(wr, k, i)); }
	close_box(o);
	open_box(o, "stsc"); zero(o, 4); u32(o, 1); u32(o, 1); u32(o, 1); u32(o, 1); close_box(o);
	open_box(o, "stsz"); zero(o, 8); u32(o, t->count);
	for (i = 0; i < t->count; i++) u32(o, t->size[i]);
	close_box(o);
	open_box(o, "stco"); zero(o, 4); u32(o, t->count);
	for (i = 0; i < t->count; i++) u32(o, t->offset[i]);
	close_box(o);
	close_box(o); close_box(o); close_box(o); close_box(o);
}

JNIEXPORT jint JNICALL MP4(Mp4Init)(JNIEnv *env, jobject self, jstring path, jint videoRate, jint w, jint h,
		jint audioRate, jint audioBit, jint audioChannel) {
	int i;
	for (i = 0; i < 16 && writers[i]; i++);
	if (i == 16 || !path) return 0;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, "wb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!f) return 0;
	Writer *wr = calloc(1, sizeof *wr);
	Buf o = { 0 };
	open_box(&o, "ftyp"); put(&o, "isom", 4); u32(&o, 0x200); put(&o, "isommp41", 8); close_box(&o);
	u32(&o, 0); put(&o, "mdat", 4);
	fwrite(o.b, 1, o.len, f);
	free(o.b);
	*wr = (Writer) { f, videoRate, w, h, audioRate, audioChannel > 0 ? audioChannel : 1, 32 };
	writers[i] = wr;
	return i + 1;
}

static void append(JNIEnv *env, jint handle, int k, jbyteArray data, jint len, jlong tick) {
	Writer *wr = handle > 0 && handle <= 16 ? writers[handle - 1] : NULL;
	if (!wr || len <= 0) return;
	Track *t = &wr->t[k];
	if (t->count == t->cap) {
		t->cap = t->cap * 2 + 64;
		t->offset = realloc(t->offset, t->cap * sizeof *t->offset);
		t->size = realloc(t->size, t->cap * sizeof *t->size);
		t->tick = realloc(t->tick, t->cap * sizeof *t->tick);
	}
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	fwrite(b, 1, len, wr->f);
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	t->offset[t->count] = wr->pos; t->size[t->count] = len; t->tick[t->count++] = tick;
	wr->pos += len;
}

JNIEXPORT void JNICALL MP4(Mp4AppendVideo)(JNIEnv *env, jobject self, jint handle, jbyteArray v, jint len, jlong tick) {
	append(env, handle, 0, v, len, tick);
}

JNIEXPORT void JNICALL MP4(Mp4AppendAudio)(JNIEnv *env, jobject self, jint handle, jbyteArray a, jint len, jlong tick) {
	append(env, handle, 1, a, len, tick);
}

JNIEXPORT void JNICALL MP4(Mp4Close)(JNIEnv *env, jobject self, jint handle) {
	Writer *wr = handle > 0 && handle <= 16 ? writers[handle - 1] : NULL;
	if (!wr) return;
	Buf o = { 0 };
	unsigned ms[2] = { 0, 0 }, k;
	u32(&o, wr->pos - 24);
	fseek(wr->f, 24, SEEK_SET);
	fwrite(o.b, 1, 4, wr->f);
	o.len = 0;
	open_box(&o, "moov");
	open_box(&o, "mvhd"); zero(&o, 12); u32(&o, 1000);
	int durationAt = o.len;
	u32(&o, 0); u32(&o, 0x10000); u16(&o, 0x100); zero(&o, 10); matrix(&o); zero(&o, 24); u32(&o, 3); close_box(&o);
	for (k = 0; k < 2; k++)
		if (wr->t[k].count) trak(&o, wr, k, &ms[k]);
	close_box(&o);
	k = ms[0] > ms[1] ? ms[0] : ms[1];
	o.b[durationAt] = k >> 24; o.b[durationAt + 1] = k >> 16; o.b[durationAt + 2] = k >> 8; o.b[durationAt + 3] = k;
	fseek(wr->f, 0, SEEK_END);
	fwrite(o.b, 1, o.len, wr->f);
	fclose(wr->f);
	free(o.b);
	for (k = 0; k < 2; k++) { free(wr->t[k].offset); free(wr->t[k].size); free(wr->t[k].tick); }
	free(wr);
	writers[handle - 1] = NULL;
}
