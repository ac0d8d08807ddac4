// Stand-in for net.minecraft.world.entity.Mob (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** A mob: a target, a navigation that walks straight to its goal, persistence and a no-AI flag. */
public abstract class Mob extends LivingEntity {
    /** Forge's flag: a listener of the finalize-spawn event cancelled this mob's spawn. */
    private boolean spawnCancelled;

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }

    public void setSpawnCancelled(boolean cancel) {
        this.spawnCancelled = cancel;
    }
    private final PathNavigation navigation;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
    }

    /** getNavigation */
    public PathNavigation m_21573_() {
        return navigation;
    }

    /** getTarget */
    public LivingEntity m_5448_() {
        return target;
    }

    /** setTarget */
    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    /** setPersistenceRequired */
    public void m_21530_() {
        this.persistenceRequired = true;
    }

    /** isPersistenceRequired */
    public boolean m_21532_() {
        return persistenceRequired;
    }

    /** setNoAi */
    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    /** isNoAi */
    public boolean m_21525_() {
        return noAi;
    }

    /**
     * checkMobSpawnRules: from a spawner anywhere, else on a block whose top is sturdy and that does not glow
     * brightly (14 and up)
     */
    public static boolean m_217057_(EntityType<? extends Mob> type, net.minecraft.world.level.LevelAccessor level,
            MobSpawnType reason, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        net.minecraft.core.BlockPos below = pos.m_7495_();
        net.minecraft.world.level.block.state.BlockState ground = level.m_8055_(below);
        // Tests only a sturdy top and light below 14, unlike Minecraft, where each block's own
        // spawn rule decides and leaves or glass refuse every mob.
        return reason == MobSpawnType.SPAWNER || ground.m_60783_(level, below, net.minecraft.core.Direction.UP)
                && ground.m_60791_() < 14;
    }

    /** getMaxSpawnClusterSize */
    public int m_5792_() {
        return 4;
    }

    /** finalizeSpawn: the group data passes through */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            SpawnGroupData groupData, CompoundTag tag) {
        // Only passes the group data through, unlike Minecraft's finalizeSpawn, which also varies
        // the follow range and picks left-handedness at random.
        return groupData;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!noAi) {
            navigation.m_7638_();
        }
    }
}
