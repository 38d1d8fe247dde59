// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** ItemPickupAnimationS2CPacket: shows an item entity flying to its collector. */
public class class_2775 implements class_2596 {
    public final int itemEntityId;
    public final int collectorEntityId;
    public final int count;

    public class_2775(int itemEntityId, int collectorEntityId, int count) {
        this.itemEntityId = itemEntityId;
        this.collectorEntityId = collectorEntityId;
        this.count = count;
    }
}
