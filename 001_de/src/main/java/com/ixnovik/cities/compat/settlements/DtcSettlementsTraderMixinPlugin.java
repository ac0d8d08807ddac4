/*
 * A Mixin config plugin that allows DtcSettlementsCapitalMissionRadarMixin onto TraderRadarService
 * only when the target has exactly one concrete snapshot method making exactly one call to the
 * chain query. shouldApplyMixin reads the target bytes through the injected TargetBytecode and
 * checks them with supportsRadar. preApply checks again against the class node actually being
 * transformed and throws if it no longer fits. postApply raises the static applied flag, which
 * enabled() reports so that the trader provider binds only after the mixin is in place.
 */
package com.ixnovik.cities.compat.settlements;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

/**
 * Applies the capital mission radar mixin only when the Settlements radar still calls the expected
 * trader-chain query from its snapshot method. The cities' trader provider is bound (see
 * {@link SettlementsTraderIntegration}) only once that mixin has really been applied, so the
 * provider never runs without the radar fallback that consumes its planned chain.
 */
public final class DtcSettlementsTraderMixinPlugin implements IMixinConfigPlugin {
    static final String MIXIN_PACKAGE = "com.ixnovik.cities.compat.settlements.mixin";
    static final String TARGET = "de.quavero.settlements.runtime.mission.TraderRadarService";
    static final String MIXIN = MIXIN_PACKAGE + ".DtcSettlementsCapitalMissionRadarMixin";
    static final String METHOD = "snapshot";
    /**
     * The exact JVM descriptor of snapshot(ServerPlayer, MissionObjectiveSnapshot) returning
     * SnapshotContent; an overload with other types does not count.
     */
    static final String DESCRIPTOR = "(Lnet/minecraft/server/level/ServerPlayer;"
            + "Lde/quavero/settlements/runtime/mission/MissionObjectiveSnapshot;)"
            + "Lde/quavero/settlements/runtime/mission/TraderRadarService$SnapshotContent;";
    /**
     * Written with slashes because it is compared with ASM's internal owner names.
     */
    static final String CALL_OWNER = "de/quavero/settlements/runtime/index/SettlementIndexSavedData";
    static final String CALL_NAME = "macroPlanTraderChain";
    static final String CALL_DESCRIPTOR = "()Ljava/util/Optional;";

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Raised after the radar mixin was applied to its target; never lowered in one JVM. */
    private static volatile boolean applied;

    /**
     * The source of the target's class node; tests can pass their own reader through the
     * package-private constructor.
     */
    private final TargetBytecode bytecode;

    public DtcSettlementsTraderMixinPlugin() {
        // By default the class node comes from the running Mixin service's bytecode provider.
        this(className -> readTarget(MixinService.getService().getBytecodeProvider(), className));
    }

    DtcSettlementsTraderMixinPlugin(TargetBytecode bytecode) {
        this.bytecode = bytecode;
    }

    /** True once the radar fallback is in place; read reflectively before the provider binds. */
    public static boolean enabled() {
        return applied;
    }

    @Override
    public void onLoad(String mixinPackage) {
        // Loading this plugin for any other mixin package fails at once.
        if (!MIXIN_PACKAGE.equals(mixinPackage)) {
            throw new IllegalStateException("Unexpected DTC trader compatibility package: " + mixinPackage);
        }
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null means no refmap is used.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Other mixin names are refused before any bytes are read.
        if (!MIXIN.equals(mixinClassName)) {
            // Other mixins of the package belong to other configs.
            return false;
        }
        // Past the name check, the target must be TARGET, or the mapping throws.
        requireExpectedPair(targetClassName, mixinClassName);
        try {
            if (supportsRadar(bytecode.read(targetClassName))) {
                return true;
            }
            LOGGER.warn("DTC trader radar adapter skipped: unsupported Settlements radar ABI; "
                    + "the cities' trader provider stays unbound");
        } catch (ClassNotFoundException | IOException | RuntimeException | LinkageError error) {
            LOGGER.warn("DTC trader radar adapter skipped: Settlements radar bytes unavailable ({})",
                    error.getClass().getSimpleName());
        }
        return false;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        // myTargets must be a subset of TARGET, so an empty set also passes.
        if (!Set.of(TARGET).containsAll(myTargets)) {
            throw new IllegalStateException("Unexpected DTC trader compatibility targets: " + myTargets);
        }
    }

    @Override
    public List<String> getMixins() {
        // Null means the plugin adds no mixins beyond the config's own.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
        requireExpectedPair(targetClassName, mixinClassName);
        // Checking the node handed in guards against a class that differs from the bytes read in
        // shouldApplyMixin.
        if (!supportsRadar(targetClass)) {
            throw new IllegalStateException("Settlements trader radar ABI changed before application");
        }
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
        requireExpectedPair(targetClassName, mixinClassName);
        // Set only here, so enabled() stays false when the mixin was skipped or preApply threw.
        applied = true;
        LOGGER.info("DTC trader compatibility: Settlements mission radar falls back to the planned capital trader chain");
    }

    static ClassNode readTarget(IClassBytecodeProvider provider, String className)
            throws ClassNotFoundException, IOException {
        return provider.getClassNode(className);
    }

    /** Exactly one concrete snapshot method that calls the chain query exactly once. */
    static boolean supportsRadar(ClassNode targetClass) {
        // ASM stores class names with slashes, so the dotted target name is converted before
        // comparing.
        if (targetClass == null || !TARGET.replace('.', '/').equals(targetClass.name)) {
            return false;
        }
        // Abstract and native methods have no instructions to scan, so they are left out.
        List<MethodNode> snapshots = targetClass.methods.stream()
                .filter(method -> METHOD.equals(method.name) && DESCRIPTOR.equals(method.desc)
                        && (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0)
                .toList();
        // No match, or more than one, refuses the target.
        if (snapshots.size() != 1) {
            return false;
        }
        int calls = 0;
        for (AbstractInsnNode instruction : snapshots.get(0).instructions) {
            // Only INVOKEVIRTUAL on the exact owner, name and descriptor counts, so a call found
            // twice also makes the check fail.
            if (instruction instanceof MethodInsnNode call
                    && call.getOpcode() == Opcodes.INVOKEVIRTUAL
                    && CALL_OWNER.equals(call.owner) && CALL_NAME.equals(call.name)
                    && CALL_DESCRIPTOR.equals(call.desc)) {
                calls++;
            }
        }
        return calls == 1;
    }

    private static void requireExpectedPair(String targetClassName, String mixinClassName) {
        if (!TARGET.equals(targetClassName) || !MIXIN.equals(mixinClassName)) {
            throw new IllegalStateException("Unexpected DTC trader compatibility mapping: "
                    + targetClassName + " / " + mixinClassName);
        }
    }

    @FunctionalInterface
    interface TargetBytecode {
        /**
         * May throw checked lookup errors, which shouldApplyMixin turns into a skipped mixin.
         */
        ClassNode read(String className) throws ClassNotFoundException, IOException;
    }
}
