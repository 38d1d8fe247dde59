// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;

/** ServerPlayerEntity. */
public class class_3222 extends class_1657 {
    public class_3222(class_3218 world, GameProfile profile) {
        super(world, profile);
    }

    /** The player right-clicks an entity: Fabric's UseEntityCallback decides what comes of it. */
    public class_1269 interact(class_1297 entity, class_1268 hand) {
        return UseEntityCallback.EVENT.invoker().interact(this, method_37908(), hand, entity, new class_3966(entity));
    }
}
