// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** BlockPos: an immutable block position, packed to a long with the game's bit layout (x 26, z 26, y 12 bits). */
public class class_2338 extends class_2382 {
    private static final int BITS_XZ = 26;
    private static final int BITS_Y = 12;
    private static final long MASK_XZ = (1L << BITS_XZ) - 1;
    private static final long MASK_Y = (1L << BITS_Y) - 1;
    private static final int SHIFT_Z = BITS_Y;
    private static final int SHIFT_X = BITS_Y + BITS_XZ;

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** ofFloored. */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** asLong. */
    public long method_10063() {
        return (x & MASK_XZ) << SHIFT_X | (y & MASK_Y) | (z & MASK_XZ) << SHIFT_Z;
    }

    /** fromLong. */
    public static class_2338 method_10092(long packed) {
        int x = (int) (packed >> SHIFT_X);
        int y = (int) (packed << (64 - BITS_Y) >> (64 - BITS_Y));
        int z = (int) (packed << (64 - SHIFT_X) >> (64 - BITS_XZ));
        return new class_2338(x, y, z);
    }

    /** add. */
    public class_2338 method_10069(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new class_2338(x + dx, y + dy, z + dz);
    }

    /** offset(Direction). */
    public class_2338 method_10093(class_2350 d) {
        return new class_2338(x + d.method_10148(), y + d.method_10164(), z + d.method_10165());
    }

    /** up. */
    public class_2338 method_10084() { return method_10086(1); }

    /** up(n). */
    public class_2338 method_10086(int n) { return new class_2338(x, y + n, z); }

    /** down. */
    public class_2338 method_10074() { return method_10087(1); }

    /** down(n). */
    public class_2338 method_10087(int n) { return new class_2338(x, y - n, z); }

    /** north (-z). */
    public class_2338 method_10095() { return new class_2338(x, y, z - 1); }

    /** south (+z). */
    public class_2338 method_10072() { return new class_2338(x, y, z + 1); }

    /** east (+x). */
    public class_2338 method_10078() { return new class_2338(x + 1, y, z); }

    /** west (-x). */
    public class_2338 method_10067() { return new class_2338(x - 1, y, z); }

    /** toImmutable. */
    public class_2338 method_10062() { return this; }

    /** BlockPos.Mutable: a position changed in place with set(). */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        /** set. */
        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public class_2338 method_10069(int dx, int dy, int dz) {
            return new class_2338(x + dx, y + dy, z + dz);
        }

        @Override
        public class_2338 method_10062() {
            return new class_2338(x, y, z);
        }
    }
}
