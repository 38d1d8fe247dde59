// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** WorldSavePath: a folder inside the world's save folder. */
public final class class_5218 {
    public static final class_5218 field_24188 = new class_5218("."); // ROOT

    private final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }

    public String method_27423() {
        return relativePath;
    }
}
