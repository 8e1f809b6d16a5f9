/*
 * Stand-in for the native I/O library "wlntio" that weblogic.socket.NTSocketMuxer loads: on
 * Windows it posts reads to an I/O completion port. This Linux version does the same work over
 * epoll: initiateIO arms one read of a socket (EPOLLONESHOT); getNextSocket waits until a socket
 * is readable, reads what is there into the socket's record and reports it. A pending read whose
 * socket was closed is reported as failed, as a completion port does. The Maven build makes
 * target/native/libwlntio.so of it.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/epoll.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define BUFSIZE 8192
#define NAME(f) Java_weblogic_socket_NTSocketMuxer_##f

/* FREE: no record; IDLE: no read posted; PENDING: a read posted; CLOSED: posted on a closed fd */
enum { FREE, IDLE, PENDING, CLOSED };

typedef struct {
  int fd, state, len, gen, added;
  dev_t dev;
  ino_t ino;
  char buf[BUFSIZE];
} record;

static record *recs;
static int nrecs, used, live, closed, verbose, epfd = -1;
static time_t lastScan;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jfieldID implID, fdID, dataFdID, dataBytesID;
static jmethodID isClosedID, getFileDescriptorID;

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
  jclass c = (*env)->FindClass(env, cls);
  if (c) (*env)->ThrowNew(env, c, msg);
}

/* A handle is the record's index (1..n) and, above it, the record's generation. */
static jint handle(record *r) {
  return (r->gen << 16) | (int) (r - recs + 1);
}

static record *get(jint h) {
  int i = h & 0xffff;
  record *r = i >= 1 && i <= nrecs ? &recs[i - 1] : NULL;
  return r && r->state != FREE && r->gen == (h >> 16) ? r : NULL;
}

/* Whether the record's fd still names the socket it was made for. */
static int same(record *r) {
  struct stat st;
  return fstat(r->fd, &st) == 0 && st.st_dev == r->dev && st.st_ino == r->ino;
}

static void release(record *r) {
  if (r->state == CLOSED) closed--;
  r->state = FREE;
  r->gen = (r->gen + 1) & 0x7fff;
  live--;
  if (verbose) fprintf(stderr, "wlntio: freed record %d of fd %d, %d live\n", (int) (r - recs + 1), r->fd, live);
}

static int arm(record *r) {
  struct epoll_event ev;
  ev.events = EPOLLIN | EPOLLRDHUP | EPOLLONESHOT;
  ev.data.u64 = (uint32_t) handle(r);
  if (epoll_ctl(epfd, r->added ? EPOLL_CTL_MOD : EPOLL_CTL_ADD, r->fd, &ev) != 0
      && epoll_ctl(epfd, r->added ? EPOLL_CTL_ADD : EPOLL_CTL_MOD, r->fd, &ev) != 0) return 0;
  return r->added = 1;
}

JNIEXPORT void JNICALL NAME(initializeIOPort)(JNIEnv *env, jclass cls, jint n) {
  jclass s = (*env)->FindClass(env, "java/net/Socket");
  jclass i = (*env)->FindClass(env, "java/net/SocketImpl");
  jclass f = (*env)->FindClass(env, "java/io/FileDescriptor");
  if (!s || !i || !f) return;
  implID = (*env)->GetFieldID(env, s, "impl", "Ljava/net/SocketImpl;");
  isClosedID = (*env)->GetMethodID(env, s, "isClosed", "()Z");
  getFileDescriptorID = (*env)->GetMethodID(env, i, "getFileDescriptor", "()Ljava/io/FileDescriptor;");
  fdID = (*env)->GetFieldID(env, f, "fd", "I");
  if (!implID || !isClosedID || !getFileDescriptorID || !fdID) return;
  if (epfd >= 0) return;
  nrecs = n > 0xffff ? 0xffff : n;
  recs = calloc(nrecs, sizeof(record));
  epfd = recs ? epoll_create1(EPOLL_CLOEXEC) : -1;
  if (epfd < 0) throwNew(env, "java/io/IOException", "cannot create the I/O port");
}

JNIEXPORT jint JNICALL NAME(getFD)(JNIEnv *env, jclass cls, jobject s, jboolean subtract) {
  jint fd = -1;
  if (s && !(*env)->CallBooleanMethod(env, s, isClosedID) && !(*env)->ExceptionCheck(env)) {
    jobject impl = (*env)->GetObjectField(env, s, implID);
    jobject fdo = impl ? (*env)->CallObjectMethod(env, impl, getFileDescriptorID) : NULL;
    if (fdo && !(*env)->ExceptionCheck(env)) fd = (*env)->GetIntField(env, fdo, fdID);
  }
  (*env)->ExceptionClear(env);
  return fd < 0 ? -1 : subtract ? fd - 1 : fd;
}

JNIEXPORT jint JNICALL NAME(allocNativeRecord)(JNIEnv *env, jclass cls, jint fd) {
  struct stat st;
  record *r = NULL;
  int i;
  jint h = 0;
  if (fstat(fd, &st) != 0) return 0;
  pthread_mutex_lock(&lock);
  /* a record of the same fd number belongs to a socket closed since: its fd names this one now */
  for (i = 0; i < used; i++) {
    if (recs[i].state != FREE && recs[i].fd == fd) release(&recs[i]);
    if (recs[i].state == FREE && !r) r = &recs[i];
  }
  if (!r && used < nrecs) r = &recs[used++];
  if (r) {
    r->fd = fd;
    r->dev = st.st_dev;
    r->ino = st.st_ino;
    r->state = IDLE;
    r->len = r->added = 0;
    live++;
    h = handle(r);
    if (verbose) fprintf(stderr, "wlntio: allocated record %d for fd %d, %d live\n", h & 0xffff, fd, live);
  }
  pthread_mutex_unlock(&lock);
  return h;
}

JNIEXPORT void JNICALL NAME(registerSockInIoPort)(JNIEnv *env, jclass cls, jint h) {
  pthread_mutex_lock(&lock);
  record *r = get(h);
  int ok = r && same(r);
  pthread_mutex_unlock(&lock);
  if (!ok) throwNew(env, "java/io/IOException", "not an open socket");
}

JNIEXPORT void JNICALL NAME(initiateIO)(JNIEnv *env, jclass cls, jint h) {
  pthread_mutex_lock(&lock);
  record *r = get(h);
  int ok = r && same(r);
  if (ok) {
    r->state = PENDING;
    ok = arm(r);
    if (!ok) r->state = IDLE;
  }
  pthread_mutex_unlock(&lock);
  if (!ok) throwNew(env, "java/io/IOException", "cannot read from a closed socket");
}

JNIEXPORT jboolean JNICALL NAME(getNextSocket)(JNIEnv *env, jclass cls, jobject data) {
  struct epoll_event ev;
  record *r;
  int i;
  if (!dataFdID) {
    jclass c = (*env)->GetObjectClass(env, data);
    dataBytesID = (*env)->GetFieldID(env, c, "numBytes", "I");
    dataFdID = (*env)->GetFieldID(env, c, "fd", "I");
  }
  for (;;) {
    pthread_mutex_lock(&lock);
    /* once a second: a pending read whose socket was closed fails, as a completion port has it */
    if (time(NULL) != lastScan) {
      lastScan = time(NULL);
      for (i = 0; i < used; i++) {
        if (recs[i].state == PENDING && !same(&recs[i])) {
          recs[i].state = CLOSED;
          closed++;
        }
      }
    }
    for (i = 0; closed && i < used; i++) {
      if (recs[i].state == CLOSED) {
        recs[i].state = IDLE;
        closed--;
        (*env)->SetIntField(env, data, dataFdID, recs[i].fd);
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
      }
    }
    pthread_mutex_unlock(&lock);
    if (epoll_wait(epfd, &ev, 1, 1000) != 1) continue;
    pthread_mutex_lock(&lock);
    r = get((jint) ev.data.u64);
    if (r && r->state == PENDING) {
      ssize_t n = recv(r->fd, r->buf, BUFSIZE, MSG_DONTWAIT);
      if (n >= 0 || (errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR)) {
        r->state = IDLE;
        r->len = n > 0 ? n : 0;
        (*env)->SetIntField(env, data, dataFdID, r->fd);
        (*env)->SetIntField(env, data, dataBytesID, r->len);
        pthread_mutex_unlock(&lock);
        return n >= 0;
      }
      arm(r);
    }
    pthread_mutex_unlock(&lock);
  }
}

JNIEXPORT void JNICALL NAME(memcpy)(JNIEnv *env, jclass cls, jbyteArray dst, jint dstOff, jint len,
                                   jint h, jint srcOff) {
  pthread_mutex_lock(&lock);
  record *r = get(h);
  if (r && srcOff >= 0 && len >= 0 && srcOff + len <= r->len) {
    (*env)->SetByteArrayRegion(env, dst, dstOff, len, (jbyte *) r->buf + srcOff);
  } else {
    throwNew(env, "java/lang/IndexOutOfBoundsException", "beyond the bytes read");
  }
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL NAME(deleteIoStructure)(JNIEnv *env, jclass cls, jint h) {
  pthread_mutex_lock(&lock);
  record *r = get(h);
  if (r) {
    /* a reused fd number is another socket's */
    if (r->added && same(r)) epoll_ctl(epfd, EPOLL_CTL_DEL, r->fd, NULL);
    release(r);
  }
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL NAME(getCPUCount)(JNIEnv *env, jclass cls) {
  return (jint) sysconf(_SC_NPROCESSORS_ONLN);
}

JNIEXPORT void JNICALL NAME(setVerboseMallocs)(JNIEnv *env, jclass cls, jboolean on) {
  verbose = on;
}

JNIEXPORT jstring JNICALL NAME(getBuildTime)(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, __DATE__ " " __TIME__);
}
