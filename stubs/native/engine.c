/*
 * Stand-in for the native game engine (liblua.so, libutil.so, libgameclient4_4.so), which can't
 * be had here: every native method of com.prirotor.lib.Natives only writes one line with its name
 * and arguments to stderr, and to the file named by ENGINE_LOG when that is set, so that tests can
 * read what the engine was told. Nothing is drawn.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void say(const char *fmt, ...)
{
	va_list ap;
	const char *path = getenv("ENGINE_LOG");
	FILE *f;

	va_start(ap, fmt);
	vfprintf(stderr, fmt, ap);
	va_end(ap);
	fputc('\n', stderr);
	fflush(stderr);
	if (path != NULL && (f = fopen(path, "a")) != NULL) {
		va_start(ap, fmt);
		vfprintf(f, fmt, ap);
		va_end(ap);
		fputc('\n', f);
		fclose(f);
	}
}

static void say_str(JNIEnv *env, const char *name, jstring s)
{
	const char *text = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;

	say("%s(%s)", name, text != NULL ? text : "null");
	if (text != NULL)
		(*env)->ReleaseStringUTFChars(env, s, text);
}

static const char *obj_name(jobject o, const char *name)
{
	return o != NULL ? name : "null";
}

#define NATIVE(name) JNIEXPORT void JNICALL Java_com_prirotor_lib_Natives_##name

NATIVE(NativeAlixPayResult)(JNIEnv *env, jclass cls, jstring result)
{
	say_str(env, "NativeAlixPayResult", result);
}

NATIVE(NativeInit)(JNIEnv *env, jclass cls, jobject c, jint w, jint h)
{
	say("NativeInit(%s, %d, %d)", obj_name(c, "canvas"), (int) w, (int) h);
}

NATIVE(NativeSetAppInfo)(JNIEnv *env, jclass cls, jstring path, jstring sd)
{
	const char *p = path != NULL ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	const char *s = sd != NULL ? (*env)->GetStringUTFChars(env, sd, NULL) : NULL;

	say("NativeSetAppInfo(%s, %s)", p != NULL ? p : "null", s != NULL ? s : "null");
	if (p != NULL)
		(*env)->ReleaseStringUTFChars(env, path, p);
	if (s != NULL)
		(*env)->ReleaseStringUTFChars(env, sd, s);
}

NATIVE(NativeTouch)(JNIEnv *env, jclass cls, jint action, jint finger, jint x, jint y)
{
	say("NativeTouch(%d, %d, %d, %d)", (int) action, (int) finger, (int) x, (int) y);
}

NATIVE(NativeKeyDown)(JNIEnv *env, jclass cls, jint keycode, jint scancode)
{
	say("NativeKeyDown(%d, %d)", (int) keycode, (int) scancode);
}

NATIVE(NativeKeyUp)(JNIEnv *env, jclass cls, jint keycode, jint scancode)
{
	say("NativeKeyUp(%d, %d)", (int) keycode, (int) scancode);
}

NATIVE(NativeQuit)(JNIEnv *env, jclass cls)
{
	say("NativeQuit()");
}

NATIVE(NativeOnClientPaused)(JNIEnv *env, jclass cls)
{
	say("NativeOnClientPaused()");
}

NATIVE(NativeOnClientResumed)(JNIEnv *env, jclass cls, jlong mseconds)
{
	say("NativeOnClientResumed(%lld)", (long long) mseconds);
}

NATIVE(NativeUpdateSDKInfo)(JNIEnv *env, jclass cls, jstring result)
{
	say_str(env, "NativeUpdateSDKInfo", result);
}

NATIVE(NativeResumeAudios)(JNIEnv *env, jclass cls)
{
	say("NativeResumeAudios()");
}

NATIVE(NativePauseAudios)(JNIEnv *env, jclass cls)
{
	say("NativePauseAudios()");
}

NATIVE(NativeRender)(JNIEnv *env, jclass cls)
{
	say("NativeRender()");
}

NATIVE(NativeSetMills)(JNIEnv *env, jclass cls, jlong mills)
{
	say("NativeSetMills(%lld)", (long long) mills);
}

NATIVE(NativeInitBuffImage)(JNIEnv *env, jclass cls, jobject c)
{
	say("NativeInitBuffImage(%s)", obj_name(c, "canvas"));
}

NATIVE(NativeUpdateClientCanvas)(JNIEnv *env, jclass cls, jobject c, jobject bit)
{
	say("NativeUpdateClientCanvas(%s, %s)", obj_name(c, "canvas"), obj_name(bit, "paint"));
}

NATIVE(setVersionName)(JNIEnv *env, jclass cls, jstring name)
{
	say_str(env, "setVersionName", name);
}

NATIVE(NativeSetInputString)(JNIEnv *env, jclass cls, jstring msg)
{
	say_str(env, "NativeSetInputString", msg);
}
