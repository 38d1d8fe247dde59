// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.List;
import java.util.UUID;

/** EntityView: finds entities and players. */
public interface class_1924 {
    /** getOtherEntities: every entity but the one given whose box meets the box. */
    List<class_1297> method_8335(class_1297 except, class_238 box);

    /** getPlayers. */
    List<? extends class_1657> method_18456();

    /** getClosestPlayer within maxDistance (negative: any distance), or null. */
    default class_1657 method_18460(class_1297 entity, double maxDistance) {
        class_1657 best = null;
        double bestSq = Double.MAX_VALUE;
        for (class_1657 p : method_18456()) {
            if (p.method_7325() || p.method_31481()) continue;
            double sq = p.method_5858(entity);
            if ((maxDistance < 0 || sq < maxDistance * maxDistance) && sq < bestSq) {
                best = p;
                bestSq = sq;
            }
        }
        return best;
    }

    /** getPlayerByUuid, or null. */
    default class_1657 method_18470(UUID uuid) {
        for (class_1657 p : method_18456()) {
            if (p.method_5667().equals(uuid)) return p;
        }
        return null;
    }
}
