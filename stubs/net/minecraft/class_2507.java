// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** NbtIo: writes and reads a compound to a file, in a type-tagged binary form of the stand-in's own (exact round trip). */
public final class class_2507 {
    /**
     * Tag numbers match the game's NBT ids, but compounds start with an entry count instead of
     * ending in an end tag, and each list element carries its own tag.
     */
    private static final byte BYTE = 1, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, STRING = 8, LIST = 9, COMPOUND = 10, INTS = 11;

    private class_2507() {
    }

    /** write. */
    public static void method_10630(class_2487 nbt, Path path) throws IOException {
        // Missing parent folders are created here; the game's write opens the file without
        // creating them.
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        try (OutputStream os = Files.newOutputStream(path); DataOutputStream out = new DataOutputStream(os)) {
            writeCompound(out, nbt);
        }
    }

    /** read: null when the file does not exist. */
    public static class_2487 method_10633(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        try (InputStream is = Files.newInputStream(path); DataInputStream in = new DataInputStream(is)) {
            return readCompound(in);
        }
    }

    private static void writeCompound(DataOutputStream out, class_2487 c) throws IOException {
        out.writeInt(c.entries.size());
        for (Map.Entry<String, Object> e : c.entries.entrySet()) {
            writeString(out, e.getKey());
            writeValue(out, e.getValue());
        }
    }

    private static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v instanceof Byte b) { out.writeByte(BYTE); out.writeByte(b); }
        else if (v instanceof Integer i) { out.writeByte(INT); out.writeInt(i); }
        else if (v instanceof Long l) { out.writeByte(LONG); out.writeLong(l); }
        else if (v instanceof Float f) { out.writeByte(FLOAT); out.writeFloat(f); }
        else if (v instanceof Double d) { out.writeByte(DOUBLE); out.writeDouble(d); }
        else if (v instanceof String s) { out.writeByte(STRING); writeString(out, s); }
        else if (v instanceof int[] a) {
            out.writeByte(INTS);
            out.writeInt(a.length);
            for (int i : a) out.writeInt(i);
        } else if (v instanceof class_2499 l) {
            out.writeByte(LIST);
            out.writeInt(l.size());
            for (class_2520 e : l) writeValue(out, e);
        } else if (v instanceof class_2487 c) { out.writeByte(COMPOUND); writeCompound(out, c); }
        else throw new IOException("Unknown NBT value " + v);
    }

    private static class_2487 readCompound(DataInputStream in) throws IOException {
        class_2487 c = new class_2487();
        for (int n = in.readInt(); n > 0; n--) {
            String key = readString(in);
            c.entries.put(key, readValue(in));
        }
        return c;
    }

    private static Object readValue(DataInputStream in) throws IOException {
        byte type = in.readByte();
        switch (type) {
            case BYTE: return in.readByte();
            case INT: return in.readInt();
            case LONG: return in.readLong();
            case FLOAT: return in.readFloat();
            case DOUBLE: return in.readDouble();
            case STRING: return readString(in);
            case INTS: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return a;
            }
            case LIST: {
                class_2499 l = new class_2499();
                for (int n = in.readInt(); n > 0; n--) l.add((class_2520) readValue(in));
                return l;
            }
            case COMPOUND: return readCompound(in);
            default: throw new IOException("Bad NBT type " + type);
        }
    }

    /**
     * Strings take a four-byte length and standard UTF-8, where the game writes a two-byte length
     * and modified UTF-8.
     */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
