// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** PlayerAbilities. */
public class class_1656 {
    /** creativeMode. */
    public boolean field_7477;
}
