/*
 * Pulls each living entity reported by the property snapshot that stands outside the property's
 * horizontal footprint back to the nearest block-centre position inside it. It returns whatever
 * sumLivingInProperty yields from the per-entity results, where a moved entity gives 1 and one
 * already inside gives 0.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;

/** Moves monsters found by the property scan back inside the property's horizontal bounds. */
final class MissionPropertyGuard {
    int contain(MissionObjectiveSnapshot snapshot, BlockBox property) {
        return snapshot.sumLivingInProperty(monster -> {
            if (containsHorizontal(property, monster.m_20185_(), monster.m_20189_())) { return 0; }
            // Bounds are inclusive block coordinates, so the footprint ends at max+1; with minX 10
            // and maxX 20, x=25 clamps to 20.5 and x=5 to 10.5.
            double x = clamp(monster.m_20185_(), property.minX() + 0.5D, property.maxX() + 0.5D);
            double z = clamp(monster.m_20189_(), property.minZ() + 0.5D, property.maxZ() + 0.5D);
            monster.m_21573_().m_26573_();
            monster.m_20334_(0.0D, monster.m_20184_().f_82480_, 0.0D);
            monster.m_19890_(x, monster.m_20186_(), z, monster.m_146908_(), monster.m_146909_());
            return 1;
        });
    }

    static boolean containsHorizontal(BlockBox p, double x, double z) {
        return x >= p.minX() && x < p.maxX() + 1.0D && z >= p.minZ() && z < p.maxZ() + 1.0D;
    }

    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
