/*
 * Stand-in for the device's memory-mapped reads of an APK while its signature is checked
 * (android.util.apk.MemoryMappedFileDataSource, which needs Android's own DirectByteBuffer): a
 * Robolectric shadow that reads the same bytes from the file, so getPackageArchiveInfo verifies
 * a real APK's v2/v3 signature and reports its signers. Enabled by robolectric.properties.
 */
package org.quavara.app;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public final class ShadowMemoryMappedFileDataSource {
    private FileDescriptor fd;
    private long position, size;

    @Implementation
    protected void __constructor__(FileDescriptor fd, long position, long size) {
        this.fd = fd; this.position = position; this.size = size;
    }

    @Implementation protected long size() { return size; }

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int length)
            throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        // The channel is left open: closing it would close the verifier's descriptor.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buffer.hasRemaining())
            if (channel.read(buffer, position + offset + buffer.position()) < 0) throw new IOException("APK ended early");
        buffer.flip();
        Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, buffer);
    }
}
