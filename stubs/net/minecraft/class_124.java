// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** Formatting: the chat colours the mod uses, each with its § code. */
public enum class_124 {
    field_1077('2'), // DARK_GREEN
    field_1065('6'), // GOLD
    field_1080('7'), // GRAY
    field_1060('a'), // GREEN
    field_1075('b'), // AQUA
    field_1061('c'), // RED
    field_1054('e'), // YELLOW
    field_1068('f'); // WHITE

    private final char code;

    class_124(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
