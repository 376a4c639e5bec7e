package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Reads class-path resources whole. */
final class ResourceLoader {
    /** The resource's bytes, or fallback when there is none or it cannot be read. */
    static byte[] load(String name, byte[] fallback) {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) {
            return fallback;
        }
        try {
            // available() is not reliable on every phone, so read until the end.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return fallback;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
