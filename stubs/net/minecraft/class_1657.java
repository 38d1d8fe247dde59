// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;

/** PlayerEntity: profile, abilities, and the messages sent to the player (chat and action bar). */
public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1656 abilities = new class_1656();
    public final List<String> chatMessages = new ArrayList<>();
    public final List<String> actionBarMessages = new ArrayList<>();

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.PLAYER, world, 20);
        this.profile = profile;
        if (profile.getId() != null) setUuid(profile.getId());
    }

    /** getGameProfile. */
    public GameProfile method_7334() {
        return profile;
    }

    /** getAbilities. */
    public class_1656 method_31549() {
        return abilities;
    }

    /** sendMessage: to the action bar when overlay, else to chat. */
    public void method_7353(class_2561 message, boolean overlay) {
        (overlay ? actionBarMessages : chatMessages).add(message.getString());
    }
}
