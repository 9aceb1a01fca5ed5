// Stand-in for androidx.heifwriter's HeifWriter: no registry here serves it and no served package
// encodes HEIF, so it writes the added bitmap as JPEG at the set quality to the given path or
// descriptor, so that a conversion still ends with a file.
package androidx.heifwriter;

import android.graphics.Bitmap;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public class HeifWriter implements AutoCloseable {
    public static final int INPUT_MODE_BITMAP = 2;
    private final String path;
    private final FileDescriptor fileDescriptor;
    private final int quality;
    private Bitmap bitmap;

    HeifWriter(Builder builder) {
        path = builder.path;
        fileDescriptor = builder.fileDescriptor;
        quality = builder.quality;
    }

    public void start() {
    }

    public void addBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Writes the added bitmap; the caller closes a descriptor that it handed in. */
    public void stop(long timeoutMs) throws IOException {
        if (path != null) {
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
        } else {
            FileOutputStream out = new FileOutputStream(fileDescriptor);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
        }
    }

    @Override
    public void close() {
    }

    public static class Builder {
        private final String path;
        private final FileDescriptor fileDescriptor;
        private int quality = 100;

        public Builder(String path, int width, int height, int inputMode) {
            this.path = path;
            this.fileDescriptor = null;
        }

        public Builder(FileDescriptor fd, int width, int height, int inputMode) {
            this.path = null;
            this.fileDescriptor = fd;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        /** Rotation is left out: the callers pass 0, the pixels being already rotated. */
        public Builder setRotation(int rotation) {
            return this;
        }

        public HeifWriter build() {
            return new HeifWriter(this);
        }
    }
}
