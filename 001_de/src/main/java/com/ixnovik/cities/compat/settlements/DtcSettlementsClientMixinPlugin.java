/*
 * Decides, for a Mixin configuration, whether the one progress-overlay mixin may be applied to the
 * Settlements client registration class. The decision comes from inspecting the target's bytecode
 * for the expected renderer method. `onLoad` and `acceptTargets` refuse any other package or
 * target. `shouldApplyMixin` reads the target class and, if it is unreadable or lacks the exact
 * method, logs a warning and skips the mixin instead of failing. `preApply` repeats the method
 * check on the class node actually being transformed and throws if it no longer fits. `postApply`
 * logs that the overlay is disabled.
 */
package com.ixnovik.cities.compat.settlements;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

public final class DtcSettlementsClientMixinPlugin implements IMixinConfigPlugin {
    static final String MIXIN_PACKAGE = "com.ixnovik.cities.compat.settlements.mixin";
    static final String TARGET =
            "de.quavero.settlements.runtime.client.RuntimeClientRegistration";
    static final String MIXIN =
            MIXIN_PACKAGE + ".DtcSettlementsProgressOverlayMixin";
    static final String METHOD = "renderNewWorldProgress";
    static final String DESCRIPTOR =
            "(Lnet/minecraftforge/client/event/ScreenEvent$Render$Post;)V";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Supplies the target class node. The public constructor reads it through the active Mixin
     * service's bytecode provider, while the package-private one accepts any `TargetBytecode`.
     */
    private final TargetBytecode bytecode;

    public DtcSettlementsClientMixinPlugin() {
        this(className -> readTarget(MixinService.getService().getBytecodeProvider(), className));
    }

    DtcSettlementsClientMixinPlugin(TargetBytecode bytecode) {
        this.bytecode = bytecode;
    }

    @Override
    public void onLoad(String mixinPackage) {
        if (!MIXIN_PACKAGE.equals(mixinPackage)) {
            throw new IllegalStateException(
                    "Unexpected DTC client compatibility package: " + mixinPackage);
        }
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    /**
     * Every failure to load the target, including linkage errors, becomes a logged warning and a
     * `false` result. A missing or changed Settlements renderer therefore disables only this
     * adapter.
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        requireExpectedPair(targetClassName, mixinClassName);
        try {
            if (supportsRenderer(bytecode.read(targetClassName))) {
                return true;
            }
            LOGGER.warn("DTC client overlay adapter skipped: unsupported Settlements progress renderer ABI");
        } catch (ClassNotFoundException | IOException | RuntimeException | LinkageError error) {
            LOGGER.warn("DTC client overlay adapter skipped: Settlements renderer bytes unavailable ({})",
                    error.getClass().getSimpleName());
        }
        return false;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        // Any target other than `TARGET` makes loading fail; an empty set passes.
        if (!Set.of(TARGET).containsAll(myTargets)) {
            throw new IllegalStateException(
                    "Unexpected DTC client compatibility targets: " + myTargets);
        }
    }

    @Override
    public List<String> getMixins() {
        // Returns null, so no mixins are added beyond those named in the configuration.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
        requireExpectedPair(targetClassName, mixinClassName);
        // Re-checks the node that will really be modified, since it may differ from the one read
        // in `shouldApplyMixin`.
        if (!supportsRenderer(targetClass)) {
            throw new IllegalStateException(
                    "Settlements progress renderer ABI changed before application");
        }
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
        requireExpectedPair(targetClassName, mixinClassName);
        LOGGER.info("DTC client compatibility: legacy Settlements new-world progress overlay disabled; "
                + "vanilla loading screen and other HUD renderers unchanged");
    }

    static ClassNode readTarget(IClassBytecodeProvider provider, String className)
            throws ClassNotFoundException, IOException {
        return provider.getClassNode(className);
    }

    /**
     * The class name is compared in internal slash form. Exactly one method must match the name
     * and descriptor, be both public and static, and be neither abstract nor native; zero or
     * several matches give false.
     */
    static boolean supportsRenderer(ClassNode targetClass) {
        if (targetClass == null
                || !TARGET.replace('.', '/').equals(targetClass.name)) {
            return false;
        }
        return targetClass.methods.stream()
                .filter(method -> METHOD.equals(method.name)
                        && DESCRIPTOR.equals(method.desc)
                        && (method.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC))
                                == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)
                        && (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0)
                .count() == 1;
    }

    /**
     * Guards all three callbacks, so the plugin never acts on any target and mixin pair except
     * `TARGET` with `MIXIN`.
     */
    private static void requireExpectedPair(String targetClassName, String mixinClassName) {
        if (!TARGET.equals(targetClassName) || !MIXIN.equals(mixinClassName)) {
            throw new IllegalStateException(
                    "Unexpected DTC client compatibility mapping: "
                            + targetClassName + " / " + mixinClassName);
        }
    }

    @FunctionalInterface
    interface TargetBytecode {
        ClassNode read(String className) throws ClassNotFoundException, IOException;
    }
}
