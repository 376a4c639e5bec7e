package unnamed;

// SKELETON: to be replaced
class ResourceLoader {
    static byte[] load(String name, byte[] fallback) { return null; }
}
