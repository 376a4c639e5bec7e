package unnamed;

/** A growable char buffer the texts are built and drawn from. */
class TextBuffer {
    private char[] buf;
    private int len;

    TextBuffer() {
        this(16);
    }

    TextBuffer(int capacity) {
        buf = new char[capacity < 1 ? 1 : capacity];
    }

    TextBuffer(char[] chars, int n) {
        this(n);
        System.arraycopy(chars, 0, buf, 0, n);
        len = n;
    }

    private void ensure(int n) {
        if (n > buf.length) {
            char[] b = new char[n * 2];
            System.arraycopy(buf, 0, b, 0, len);
            buf = b;
        }
    }

    void append(String s) {
        if (s != null) {
            int n = s.length();
            ensure(len + n);
            s.getChars(0, n, buf, len);
            len += n;
        }
    }

    /** Growing fills the new places with spaces. */
    void setLength(int n) {
        ensure(n);
        for (int i = len; i < n; i++) {
            buf[i] = ' ';
        }
        len = n;
    }

    int length() {
        return len;
    }

    /** A space past the end, so short names read safely. */
    char charAt(int i) {
        return i < len ? buf[i] : ' ';
    }

    void setCharAt(int i, char c) {
        if (i >= len) {
            setLength(i + 1);
        }
        buf[i] = c;
    }

    void copyFrom(TextBuffer t) {
        len = 0;
        append(t.buf, 0, t.len);
    }

    void setValue(int v) {
        len = 0;
        append(Integer.toString(v));
    }

    /** Replaces each %k (k a digit) by parts[k] when that part is not null; other % stay. */
    TextBuffer withParts(TextBuffer[] parts) {
        char[] src = buf;
        int n = len;
        buf = new char[n + 16];
        len = 0;
        for (int i = 0; i < n; i++) {
            int k = i + 1 < n ? src[i + 1] - '0' : -1;
            TextBuffer p;
            if (src[i] == '%' && k >= 0 && k <= 9 && k < parts.length && (p = parts[k]) != null) {
                append(p.buf, 0, p.len);
                i++;
            } else {
                append(src, i, 1);
            }
        }
        return this;
    }

    private void append(char[] chars, int from, int n) {
        ensure(len + n);
        System.arraycopy(chars, from, buf, len, n);
        len += n;
    }

    public String toString() {
        return new String(buf, 0, len);
    }
}
