// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** ParticleEffect: a particle to spawn. */
public interface class_2394 {
    /** getType. */
    class_2396<?> method_10295();
}
