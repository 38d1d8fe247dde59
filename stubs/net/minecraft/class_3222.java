// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** ServerPlayerEntity. */
public class class_3222 extends class_1657 {
    public class_3222(class_3218 world, GameProfile profile) {
        super(world, profile);
    }
}
