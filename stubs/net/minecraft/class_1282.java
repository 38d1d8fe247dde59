// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** DamageSource: the kind of damage ("mob", "player", "generic", "fall", ...) and who dealt it. */
public class class_1282 {
    private final String name;
    private final class_1297 attacker;

    public class_1282(String name, class_1297 attacker) {
        this.name = name;
        this.attacker = attacker;
    }

    public class_1282(String name) {
        this(name, null);
    }

    /** getName. */
    public String method_5525() {
        return name;
    }

    /** getAttacker, or null. */
    public class_1297 method_5529() {
        return attacker;
    }
}
