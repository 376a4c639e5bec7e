package unnamed;

// SKELETON: to be replaced
class TextBuffer {
    TextBuffer() { }
    TextBuffer(int capacity) { }
    TextBuffer(char[] chars, int n) { }
    void append(String s) { }
    void setLength(int n) { }
    int length() { return 0; }
    char charAt(int i) { return 0; }
    void setCharAt(int i, char c) { }
    void copyFrom(TextBuffer t) { }
    void setValue(int v) { }
    TextBuffer withParts(TextBuffer[] parts) { return this; }
}
