// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** DamageSources: makers of the usual damage sources. */
public class class_8109 {
    /** mobAttack: a melee hit by a mob. */
    public class_1282 method_48812(class_1309 attacker) {
        return new class_1282("mob", attacker);
    }
}
