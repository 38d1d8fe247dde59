// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** MutableText: a literal text that keeps the formattings applied to it. */
public class class_5250 implements class_2561 {
    private final String text;
    private final List<class_124> formattings = new ArrayList<>();

    class_5250(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    /** formatted: adds the formatting in place and returns this text. */
    public class_5250 method_27692(class_124 f) {
        formattings.add(f);
        return this;
    }

    @Override
    public String toString() {
        return text;
    }
}
