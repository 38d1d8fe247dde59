// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** ServerChunkManager: only the packet sending; sent packets are kept in {@code packets}. */
public class class_3215 {
    public final List<class_2596> packets = new ArrayList<>();

    /** sendToOtherNearbyPlayers. */
    public void method_18754(class_1297 entity, class_2596 packet) {
        packets.add(packet);
    }
}
