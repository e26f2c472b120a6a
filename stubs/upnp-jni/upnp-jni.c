/*
 * Stand-in for the native "upnp-jni" library that com.calvabex.upnpserver.UPnPServer loads (a UPnP
 * media server and renderer control point, not in the tree). It implements the service's native
 * methods plainly: the share starts and stops and takes the containers' file lists, and the control
 * point finds no renderer (no discovery leaves this machine), so its commands fail with -1.
 */
#include <jni.h>

static int sharing = 0;

JNIEXPORT jint JNICALL Java_com_calvabex_upnpserver_UPnPServer_startMediaShare(JNIEnv *env, jobject self,
        jstring ifname, jstring serverName, jstring logPath, jboolean enableLog)
{
    sharing = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_calvabex_upnpserver_UPnPServer_stopMediaShare(JNIEnv *env, jobject self)
{
    sharing = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_calvabex_upnpserver_UPnPServer_setInterfaceAddresses(JNIEnv *env, jobject self,
        jstring ip, jstring mac)
{
    return 0;
}

/* Returns the number of files handed over, -1 when the share is not running. */
JNIEXPORT jint JNICALL Java_com_calvabex_upnpserver_UPnPServer_AddFileListToContainer(JNIEnv *env, jobject self,
        jstring container, jobjectArray paths, jobjectArray titles)
{
    if (!sharing || container == NULL)
        return -1;
    return paths ? (*env)->GetArrayLength(env, paths) : 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_calvabex_upnpserver_UPnPServer_ControlPointGetDeviceList(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->FindClass(env, "com/calvabex/upnpserver/MediaDevice");
    if (cls == NULL)
        return NULL;
    return (*env)->NewObjectArray(env, 0, cls, NULL);
}

JNIEXPORT jint JNICALL Java_com_calvabex_upnpserver_UPnPServer_ControlPointPlayFile(JNIEnv *env, jobject self,
        jobject renderer, jstring container, jstring file)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_calvabex_upnpserver_UPnPServer_ControlPointSetMediaToDevice(JNIEnv *env, jobject self,
        jobject renderer, jstring container, jstring file)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_calvabex_upnpserver_UPnPServer_ControlPointSendPauseCmd(JNIEnv *env, jobject self, jobject renderer)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_calvabex_upnpserver_UPnPServer_ControlPointSendPlayCmd(JNIEnv *env, jobject self, jobject renderer)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_calvabex_upnpserver_UPnPServer_ControlPointSendStopCmd(JNIEnv *env, jobject self, jobject renderer)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_calvabex_upnpserver_UPnPServer_ControlPointSendVolumeCmd(JNIEnv *env, jobject self,
        jobject renderer, jint volume)
{
    return -1;
}
