// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** Text: a chat text; getString() gives the plain string. */
public interface class_2561 {
    String getString();

    /** literal. */
    static class_5250 method_43470(String s) {
        return new class_5250(s);
    }
}
