/*
 * UninstallService 的本地部分：监视应用目录，目录被删除（应用被卸载）时回调一次 UninstallService.callback()。
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/inotify.h>

static JavaVM *jvm;
static jclass serviceClass;

static void *watch(void *arg)
{
	int fd = (int) (intptr_t) arg;
	char buf[4096];
	int gone = 0;
	while (!gone) {
		ssize_t len = read(fd, buf, sizeof(buf));
		if (len <= 0) {
			break;
		}
		for (char *p = buf; p < buf + len; p += sizeof(struct inotify_event) + ((struct inotify_event *) p)->len) {
			struct inotify_event *event = (struct inotify_event *) p;
			if (event->mask & (IN_DELETE_SELF | IN_MOVE_SELF | IN_IGNORED)) {
				gone = 1;
			}
		}
	}
	close(fd);
	if (gone) {
		JNIEnv *env;
		if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) == JNI_OK) {
			jmethodID callback = (*env)->GetStaticMethodID(env, serviceClass, "callback", "()V");
			if (callback != NULL) {
				(*env)->CallStaticVoidMethod(env, serviceClass, callback);
			}
			(*jvm)->DetachCurrentThread(jvm);
		}
	}
	return NULL;
}

JNIEXPORT void JNICALL Java_cn_mividor_extension_service_UninstallService_init(JNIEnv *env, jobject thiz, jstring path)
{
	pthread_t thread;
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	/* 返回前就开始监视，之后的删除不会漏掉 */
	int fd = inotify_init();
	if (fd >= 0 && inotify_add_watch(fd, chars, IN_DELETE_SELF | IN_MOVE_SELF) < 0) {
		close(fd);
		fd = -1;
	}
	(*env)->ReleaseStringUTFChars(env, path, chars);
	if (fd < 0) {
		return;
	}
	(*env)->GetJavaVM(env, &jvm);
	if (serviceClass == NULL) {
		serviceClass = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
	}
	if (pthread_create(&thread, NULL, watch, (void *) (intptr_t) fd) == 0) {
		pthread_detach(thread);
	} else {
		close(fd);
	}
}
