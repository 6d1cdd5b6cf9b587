// STAND-IN for the native storage client library (libjboot-<version>.so). This is not the client
// engine: it only lets the project's JNI classes run on one machine. Options live in memory, the
// log goes to a local file and through com.alibaba.jboot.JbootLogger, and data lives in local
// files under a root folder. Requests are decoded with the project's schema
// (src/main/fbs/protocol.fbs) and every call is answered at once through a JbootFuture or a
// JbootResult. Built by the Maven build into target/native-stub, never into the main jar.
#include <fcntl.h>
#include <jni.h>
#include <openssl/evp.h>
#include <sys/stat.h>
#include <unistd.h>

#include <atomic>
#include <cerrno>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <fstream>
#include <map>
#include <mutex>
#include <sstream>
#include <string>

#include "protocol_generated.h"

using namespace bigboot::protocol::type;

namespace {

// Options of the stand-in: the folder of its log file and the root folder of the data files.
const char *kLogDirOption = "jboot.stub.log.dir";
const char *kRootDirOption = "jboot.stub.root.dir";
const char *kFuture = "com/alibaba/jboot/JbootFuture";
const char *kResult = "com/alibaba/jboot/JbootResult";
// Error codes as JbootResult maps them: 25002 is FileNotFoundException, an unlisted one IOException.
const int kIoError = 1;
const int kNotFound = 25002;
enum Level { kTrace, kDebug, kInfo, kWarn, kError };

std::mutex mu;
std::map<std::string, std::string> options;
std::string confDir;
bool ready = false;
std::atomic<long> requestCounter{0};

std::string toString(JNIEnv *env, jstring s) {
  if (s == nullptr) return "";
  const char *chars = env->GetStringUTFChars(s, nullptr);
  std::string out(chars);
  env->ReleaseStringUTFChars(s, chars);
  return out;
}

// A folder option, or the temp folder when it is unset.
std::string folder(const char *key) {
  std::lock_guard<std::mutex> lock(mu);
  auto it = options.find(key);
  if (it != options.end()) return it->second;
  const char *tmp = getenv("TMPDIR");
  return tmp != nullptr && *tmp != '\0' ? tmp : "/tmp";
}

std::string logName() {
  return folder(kLogDirOption) + "/jboot-stub-" + std::to_string(getpid()) + ".log";
}

// Appends the line to the log file, and hands it to JbootLogger when its level is enabled there.
void log(JNIEnv *env, Level level, const std::string &msg) {
  static const char *names[] = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR"};
  static const char *methods[] = {"logTrace", "logDebug", "logInfo", "logWarn", "logError"};
  std::string name = logName();
  {
    std::lock_guard<std::mutex> lock(mu);
    if (FILE *f = fopen(name.c_str(), "a")) {
      fprintf(f, "%s %s\n", names[level], msg.c_str());
      fclose(f);
    }
  }
  jclass logger = env->FindClass("com/alibaba/jboot/JbootLogger");
  jint enabled = env->CallStaticIntMethod(logger, env->GetStaticMethodID(logger, "getLogLevel", "()I"));
  if (level >= enabled) {
    jstring text = env->NewStringUTF(msg.c_str());
    env->CallStaticVoidMethod(logger, env->GetStaticMethodID(logger, methods[level], "(Ljava/lang/String;)V"), text);
    env->DeleteLocalRef(text);
  }
  env->DeleteLocalRef(logger);
}

void setOption(JNIEnv *env, const std::string &key, const std::string &value) {
  {
    std::lock_guard<std::mutex> lock(mu);
    options[key] = value;
  }
  log(env, kDebug, "option " + key + "=" + value);
}

std::string trim(const std::string &s) {
  size_t begin = s.find_first_not_of(" \t\r");
  return begin == std::string::npos ? "" : s.substr(begin, s.find_last_not_of(" \t\r") - begin + 1);
}

// What a native call answers: an error code and message, or success with an optional reply.
struct Outcome {
  int code = 0;
  std::string message;
  bool hasReply = false;
  std::string reply;
};

Outcome fail(int code, const std::string &message) {
  Outcome out;
  out.code = code;
  out.message = message;
  return out;
}

Outcome reply(const std::string &bytes) {
  Outcome out;
  out.hasReply = true;
  out.reply = bytes;
  return out;
}

Outcome reply(flatbuffers::FlatBufferBuilder &fbb) {
  return reply(std::string(reinterpret_cast<const char *>(fbb.GetBufferPointer()), fbb.GetSize()));
}

// A new JbootFuture or JbootResult, completed with the outcome; a reply goes in a direct buffer.
jobject complete(JNIEnv *env, const char *className, const Outcome &out) {
  jclass cls = env->FindClass(className);
  jobject target = env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"));
  if (out.code != 0) {
    jstring msg = env->NewStringUTF(out.message.c_str());
    env->CallVoidMethod(target, env->GetMethodID(cls, "handleError", "(ILjava/lang/String;)V"), out.code, msg);
    return target;
  }
  jobject buffer = nullptr;
  if (out.hasReply) {
    jclass bufferClass = env->FindClass("java/nio/ByteBuffer");
    buffer = env->CallStaticObjectMethod(bufferClass,
        env->GetStaticMethodID(bufferClass, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), (jint) out.reply.size());
    if (!out.reply.empty()) memcpy(env->GetDirectBufferAddress(buffer), out.reply.data(), out.reply.size());
  }
  env->CallVoidMethod(target, env->GetMethodID(cls, "handleResult", "(Ljava/lang/Object;)V"), buffer);
  return target;
}

// The bytes between a direct buffer's position and limit.
bool bytesOf(JNIEnv *env, jobject buffer, std::string *out) {
  const char *base = buffer == nullptr ? nullptr : static_cast<const char *>(env->GetDirectBufferAddress(buffer));
  if (base == nullptr) return false;
  jclass cls = env->FindClass("java/nio/Buffer");
  jint position = env->CallIntMethod(buffer, env->GetMethodID(cls, "position", "()I"));
  jint limit = env->CallIntMethod(buffer, env->GetMethodID(cls, "limit", "()I"));
  out->assign(base + position, limit - position);
  return true;
}

// The request table at the start of a direct buffer, or null when it does not hold one.
template <typename T>
const T *decode(JNIEnv *env, jobject buffer) {
  auto *data = static_cast<const uint8_t *>(env->GetDirectBufferAddress(buffer));
  if (data == nullptr) return nullptr;
  flatbuffers::Verifier verifier(data, env->GetDirectBufferCapacity(buffer));
  return verifier.VerifyBuffer<T>(nullptr) ? flatbuffers::GetRoot<T>(data) : nullptr;
}

// scheme://bucket/key and plain paths alike map to a file under the root folder; "" for no path.
std::string localFile(const flatbuffers::String *requestPath) {
  if (requestPath == nullptr) return "";
  std::string path = requestPath->str();
  size_t scheme = path.find("://");
  if (scheme != std::string::npos) path = path.substr(scheme + 3);
  return folder(kRootDirOption) + "/" + path;
}

// The local file of a request's path; "" for a bad request.
template <typename T>
std::string fileOf(JNIEnv *env, jobject request) {
  const T *req = decode<T>(env, request);
  return req == nullptr ? "" : localFile(req->path());
}

Outcome malformed() {
  return fail(kIoError, "malformed request");
}

Outcome echo(JNIEnv *env, jobject request) {
  std::string bytes;
  return bytesOf(env, request, &bytes) ? reply(bytes) : fail(kIoError, "request is not a direct buffer");
}

Outcome readRange(JNIEnv *env, jobject request, jobject target) {
  const CltReaderRequest *req = decode<CltReaderRequest>(env, request);
  std::string file = req == nullptr ? "" : localFile(req->path());
  if (file.empty()) return malformed();
  char *dst = static_cast<char *>(env->GetDirectBufferAddress(target));
  if (dst == nullptr || req->length() > env->GetDirectBufferCapacity(target)) {
    return fail(kIoError, "read buffer is not direct or smaller than " + std::to_string(req->length()));
  }
  int fd = open(file.c_str(), O_RDONLY);
  if (fd < 0) return fail(errno == ENOENT ? kNotFound : kIoError, req->path()->str() + ": " + strerror(errno));
  ssize_t n = pread(fd, dst, req->length(), req->offset());
  close(fd);
  if (n != (ssize_t) req->length()) return fail(kIoError, req->path()->str() + ": read past end of file");
  return Outcome();
}

const std::string &makeParents(const std::string &file) {
  for (size_t slash = file.find('/', 1); slash != std::string::npos; slash = file.find('/', slash + 1)) {
    mkdir(file.substr(0, slash).c_str(), 0755);
  }
  return file;
}

// Writes the data buffer's bytes to the file: mode "ab" adds them, "wb" replaces the file's bytes.
Outcome store(JNIEnv *env, const std::string &file, jobject data, const char *mode) {
  if (file.empty()) return malformed();
  std::string bytes;
  if (!bytesOf(env, data, &bytes)) return fail(kIoError, "data is not a direct buffer");
  FILE *f = fopen(makeParents(file).c_str(), mode);
  if (f == nullptr) return fail(kIoError, file + ": " + strerror(errno));
  bool written = fwrite(bytes.data(), 1, bytes.size(), f) == bytes.size();
  return fclose(f) == 0 && written ? Outcome() : fail(kIoError, file + ": write failed");
}

// A reply with a new request id, the MD5 of the file's bytes as etag, and a new version id.
template <typename Create>
Outcome versionReply(const std::string &file, Create create) {
  std::ifstream in(file, std::ios::binary);
  if (!in) return fail(kNotFound, file + ": " + strerror(errno));
  std::stringstream content;
  content << in.rdbuf();
  std::string bytes = content.str();
  unsigned char md[EVP_MAX_MD_SIZE];
  unsigned int mdLength = 0;
  EVP_Digest(bytes.data(), bytes.size(), md, &mdLength, EVP_md5(), nullptr);
  std::string etag;
  char hex[3];
  for (unsigned int i = 0; i < mdLength; i++) {
    snprintf(hex, sizeof(hex), "%02x", md[i]);
    etag += hex;
  }
  long n = ++requestCounter;
  std::string requestId = "stub-" + std::to_string(getpid()) + "-" + std::to_string(n);
  flatbuffers::FlatBufferBuilder fbb;
  fbb.Finish(create(fbb, requestId.c_str(), etag.c_str(), std::to_string(n).c_str()));
  return reply(fbb);
}

Outcome flush(JNIEnv *env, jobject request) {
  return fileOf<CommonJRequest>(env, request).empty() ? malformed() : Outcome();
}

Outcome directUpload(JNIEnv *env, jobject request, jobject data) {
  std::string file = fileOf<CommonJRequest>(env, request);
  Outcome stored = store(env, file, data, "wb");
  return stored.code != 0 ? stored : versionReply(file, CreateCltOssDirectUploadResponseDirect);
}

Outcome finalizeFile(JNIEnv *env, jobject request) {
  std::string file = fileOf<CommonJRequest>(env, request);
  if (file.empty()) return malformed();
  if (FILE *f = fopen(makeParents(file).c_str(), "ab")) fclose(f);  // a file never written ends empty
  return versionReply(file, CreateCltOssWriteCloseResponseDirect);
}

Outcome flushMultipartUpload(JNIEnv *env, jobject request) {
  if (fileOf<CommonJRequest>(env, request).empty()) return malformed();
  flatbuffers::FlatBufferBuilder fbb;
  fbb.Finish(CreateCltFlushMultipartUploadReply(fbb));
  return reply(fbb);
}

}  // namespace

#define JNI(ret, cls, name) extern "C" JNIEXPORT ret JNICALL Java_com_alibaba_jboot_##cls##_##name
// A call with a request buffer, or a request and a second argument, answered through `kind`.
#define CALL(kind, cls, name, body) \
  JNI(jobject, cls, name)(JNIEnv * env, jobject, jobject request) { return complete(env, kind, body); }
#define CALL2(kind, cls, name, body) \
  JNI(jobject, cls, name)(JNIEnv * env, jobject, jobject request, jobject data) { return complete(env, kind, body); }
#define ECHO(kind, cls, name) CALL(kind, cls, name, echo(env, request))
#define ECHO2(kind, cls, name) CALL2(kind, cls, name, echo(env, request))
#define DESTROY(cls) \
  JNI(void, cls, destroy)(JNIEnv * env, jobject) { log(env, kDebug, #cls " destroyed"); }
#define READER(cls) CALL2(kFuture, cls, read, readRange(env, request, data)) DESTROY(cls)
#define WRITER(cls)                                                                           \
  CALL2(kFuture, cls, writeInternal, store(env, fileOf<CommonJRequest>(env, request), data, "ab")) \
  CALL2(kFuture, cls, writeDirect, store(env, fileOf<CltWriterCacheRequest>(env, request), data, "ab")) \
  CALL(kFuture, cls, flushInternal, flush(env, request))                      \
  CALL(kFuture, cls, finalizeInternal, finalizeFile(env, request))                            \
  CALL(kFuture, cls, flushMultipartUploadInternal, flushMultipartUpload(env, request))        \
  CALL2(kFuture, cls, directUpload, directUpload(env, request, data))                         \
  DESTROY(cls)

// JbootNative
JNI(void, JbootNative, initNative)(JNIEnv *env, jobject) {
  std::string name = logName();
  {
    std::lock_guard<std::mutex> lock(mu);
    ready = true;
    if (FILE *f = fopen(name.c_str(), "w")) fclose(f);  // a log left by an earlier process of this pid
  }
  log(env, kInfo, "libjboot stand-in initialized, pid " + std::to_string(getpid()));
}

JNI(jstring, JbootNative, checkLibjbootState)(JNIEnv *env, jobject) {
  std::lock_guard<std::mutex> lock(mu);
  return ready ? nullptr : env->NewStringUTF("libjboot stand-in is not initialized");
}

JNI(void, JbootNative, destroy)(JNIEnv *env, jobject) {
  {
    std::lock_guard<std::mutex> lock(mu);
    ready = false;
  }
  log(env, kInfo, "libjboot stand-in destroyed");
}

JNI(void, JbootNative, initNativeClass)(JNIEnv *env, jobject, jstring className) {
  log(env, kInfo, "initialized class " + toString(env, className));
}

JNI(jstring, JbootNative, getLogName)(JNIEnv *env, jobject) {
  return env->NewStringUTF(logName().c_str());
}

JNI(void, JbootNative, setConfDir)(JNIEnv *env, jobject, jstring dir) {
  std::lock_guard<std::mutex> lock(mu);
  confDir = toString(env, dir);
}

JNI(void, JbootNative, setOption)(JNIEnv *env, jobject, jstring key, jstring value) {
  setOption(env, toString(env, key), toString(env, value));
}

// Reads key=value lines; a relative path is found in the folder given to setConfDir.
JNI(void, JbootNative, loadConfig)(JNIEnv *env, jobject, jstring confPath) {
  std::string path = toString(env, confPath);
  {
    std::lock_guard<std::mutex> lock(mu);
    if (!path.empty() && path[0] != '/' && !confDir.empty()) path = confDir + "/" + path;
  }
  std::ifstream in(path);
  if (!in) {
    log(env, kError, "cannot read config " + path);
    return;
  }
  std::string line;
  while (std::getline(in, line)) {
    size_t eq = line.find('=');
    if (eq != std::string::npos && trim(line)[0] != '#') setOption(env, trim(line.substr(0, eq)), trim(line.substr(eq + 1)));
  }
  log(env, kInfo, "loaded config " + path);
}

// JbootS3 and JbootCache: their static init, run once by JbootNative.initOnceNativeClass.
JNI(void, JbootS3, init)(JNIEnv *env, jclass) { log(env, kInfo, "initialized class JbootS3"); }
JNI(void, JbootCache, init)(JNIEnv *env, jclass) { log(env, kInfo, "initialized class JbootCache"); }
DESTROY(JbootCache)
DESTROY(JbootS3Writer)

READER(JbootHdfsReader)
READER(JbootJfsReader)
READER(JbootOssReader)
READER(JbootS3Reader)
WRITER(JbootHdfsWriter)
WRITER(JbootJfsWriter)
WRITER(JbootOssWriter)

// JbootOss, JbootS3, OssAdmin and S3Admin: their requests are encoded by the project's callers, so
// each call answers with the bytes of the request it was given.
ECHO(kResult, JbootOss, initUploadObject)
ECHO(kResult, JbootOss, listMultipartUploads)
ECHO2(kResult, JbootOss, uploadPart)
ECHO(kResult, JbootOss, uploadPartCopy)
ECHO(kResult, JbootOss, completeUploadObject)
ECHO(kResult, JbootOss, abortUploadObject)
ECHO(kResult, JbootOss, deleteObject)
ECHO(kResult, JbootOss, deleteObjects)
ECHO(kResult, JbootOss, headObject)
ECHO(kResult, JbootOss, getObjectMeta)
ECHO(kResult, JbootOss, copyObject)
ECHO(kResult, JbootOss, listObjects)
ECHO(kResult, JbootOss, uploadFile)
DESTROY(JbootOss)

ECHO2(kFuture, JbootS3, readObject)
ECHO2(kFuture, JbootS3, putObject)
ECHO(kFuture, JbootS3, initUploadObject)
ECHO2(kFuture, JbootS3, uploadPart)
ECHO(kFuture, JbootS3, copyPart)
ECHO(kFuture, JbootS3, completeUploadObject)
ECHO(kFuture, JbootS3, listMultipartUpload)
ECHO(kFuture, JbootS3, abortUploadObject)
ECHO(kFuture, JbootS3, mkdir)
ECHO(kFuture, JbootS3, rename)
ECHO(kFuture, JbootS3, renameNamespace)
ECHO(kFuture, JbootS3, delete)
ECHO(kFuture, JbootS3, getStatus)
ECHO2(kFuture, JbootS3, create)
ECHO2(kFuture, JbootS3, open)
ECHO(kFuture, JbootS3, list)
ECHO(kFuture, JbootS3, getFileBlockLocations)
ECHO(kFuture, JbootS3, checkPermission)
ECHO(kFuture, JbootS3, cache)
ECHO(kFuture, JbootS3, uncache)
ECHO(kFuture, JbootS3, archive)
ECHO(kFuture, JbootS3, unarchive)
ECHO(kFuture, JbootS3, checkProgress)
ECHO(kFuture, JbootS3, getContentSummary)
ECHO(kFuture, JbootS3, getFileChecksum)
ECHO(kFuture, JbootS3, getFileChecksum2)
ECHO(kFuture, JbootS3, atomicCache)
ECHO(kFuture, JbootS3, archiveDir)
ECHO(kFuture, JbootS3, restoreDir)
ECHO(kFuture, JbootS3, unarchiveDir)
JNI(jobject, JbootS3, destroyCache)(JNIEnv *env, jobject) { return complete(env, kFuture, reply("")); }
DESTROY(JbootS3)

ECHO(kFuture, OssAdmin, archive)
ECHO(kFuture, OssAdmin, keyCreate)
ECHO(kFuture, OssAdmin, keyList)
ECHO(kFuture, OssAdmin, keyRoll)
ECHO(kFuture, OssAdmin, reportSummary)
ECHO(kFuture, OssAdmin, recover)
DESTROY(OssAdmin)

ECHO(kFuture, S3Admin, archive)
ECHO(kFuture, S3Admin, metaDiff)
ECHO(kFuture, S3Admin, metaSync)
ECHO(kFuture, S3Admin, keyCreate)
ECHO(kFuture, S3Admin, keyList)
ECHO(kFuture, S3Admin, keyRoll)
ECHO(kFuture, S3Admin, reportSummary)
DESTROY(S3Admin)
