// Fills a gap of the host (Robolectric), not of the app: there android.system.Os.dup returns null,
// so ExifInterface(FileDescriptor) throws NullPointerException. This dup opens the descriptor's
// file again through /proc/self/fd, which gives a second descriptor of the same file.
package com.brirofen.imageconverter.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxWithDup extends ShadowLinux {
    @Implementation
    protected FileDescriptor dup(FileDescriptor fd) throws ErrnoException {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return new FileInputStream("/proc/self/fd/" + field.getInt(fd)).getFD();
        } catch (ReflectiveOperationException | IOException e) {
            throw new ErrnoException("dup", OsConstants.EBADF);
        }
    }
}
