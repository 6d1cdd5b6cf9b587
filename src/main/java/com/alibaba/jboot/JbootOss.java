/*
 * Declares native object storage operations on a native-backed object. Each operation takes an
 * encoded request in a direct buffer and returns a JbootResult or throws IOException,
 * synchronously rather than through a future.
 */
package com.alibaba.jboot;

import com.alibaba.jboot.jni.NativeClass;

import java.io.IOException;
import java.nio.ByteBuffer;

public class JbootOss extends NativeClass {

    public native JbootResult initUploadObject(ByteBuffer content) throws IOException;

    public native JbootResult listMultipartUploads(ByteBuffer content) throws IOException;

    /**
     * The only call with a second buffer, which carries the part's data separately from the
     * encoded request.
     */
    public native JbootResult uploadPart(ByteBuffer content, ByteBuffer buffer) throws IOException;

    public native JbootResult uploadPartCopy(ByteBuffer content) throws IOException;

    public native JbootResult completeUploadObject(ByteBuffer content) throws IOException;

    public native JbootResult abortUploadObject(ByteBuffer content) throws IOException;

    public native JbootResult deleteObject(ByteBuffer content) throws IOException;

    public native JbootResult deleteObjects(ByteBuffer content) throws IOException;

    public native JbootResult headObject(ByteBuffer content) throws IOException;

    public native JbootResult getObjectMeta(ByteBuffer content) throws IOException;

    public native JbootResult copyObject(ByteBuffer content) throws IOException;

    public native JbootResult listObjects(ByteBuffer content) throws IOException;

    public native JbootResult uploadFile(ByteBuffer content) throws IOException;

    @Override
    protected native void destroy();

}
