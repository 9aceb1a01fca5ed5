// Stand-in for androidx.heifwriter's AvifWriter: like the HeifWriter stand-in, it writes the added
// bitmap as JPEG, since no served package encodes AVIF.
package androidx.heifwriter;

import java.io.FileDescriptor;

public class AvifWriter extends HeifWriter {
    AvifWriter(Builder builder) {
        super(builder);
    }

    public static class Builder extends HeifWriter.Builder {
        public Builder(String path, int width, int height, int inputMode) {
            super(path, width, height, inputMode);
        }

        public Builder(FileDescriptor fd, int width, int height, int inputMode) {
            super(fd, width, height, inputMode);
        }

        @Override
        public Builder setQuality(int quality) {
            super.setQuality(quality);
            return this;
        }

        @Override
        public Builder setRotation(int rotation) {
            return this;
        }

        @Override
        public AvifWriter build() {
            return new AvifWriter(this);
        }
    }
}
