// Stand-in for net.minecraft.client.gui.screens.worldselection.CreateWorldScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.serialization.Lifecycle;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * The new-world dialog, over the state of its choices: a button showing the world type, "Create New World" (the
 * world is made by whoever opened the dialog, after the game's check of the settings' lifecycle: a world type other
 * than the default counts as experimental) and "Cancel".
 */
public class CreateWorldScreen extends Screen {
    private final Screen lastScreen;
    private final WorldCreationUiState uiState;
    private final Consumer<WorldCreationUiState> create;

    public CreateWorldScreen(Screen lastScreen, WorldCreationContext context) {
        this(lastScreen, context, state -> { });
    }

    public CreateWorldScreen(Screen lastScreen, WorldCreationContext context, Consumer<WorldCreationUiState> create) {
        super(Component.translatable("selectWorld.create"));
        this.lastScreen = lastScreen;
        this.uiState = new WorldCreationUiState(context);
        this.create = create;
    }

    public WorldCreationUiState m_267748_() {
        return uiState;
    }

    @Override
    protected void m_7856_() {
        // Pressing the world-type button does nothing here, unlike the game's button, which cycles
        // through the world types.
        Button worldType = m_142416_(Button.m_253074_(worldTypeLabel(), button -> { })
                .m_252987_(f_96543_ / 2 - 155, 100, 310, 20).m_253136_());
        uiState.addListener(state -> worldType.m_93666_(worldTypeLabel()));
        m_142416_(Button.m_253074_(Component.translatable("selectWorld.create"), button -> onCreate())
                .m_252987_(f_96543_ / 2 - 155, f_96544_ - 28, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.translatable("gui.cancel"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 + 5, f_96544_ - 28, 150, 20).m_253136_());
    }

    private Component worldTypeLabel() {
        WorldCreationUiState.WorldTypeEntry type = uiState.m_267828_();
        String preset = type.f_267398_() == null ? "-" : type.f_267398_().m_203543_()
                .map(key -> key.location().toString()).orElse("-");
        return Component.translatable("selectWorld.mapType").append(" " + preset);
    }

    private void onCreate() {
        // The lifecycle comes from the chosen preset alone, unlike the game, which takes it from
        // the generated settings' registries and enabled features, so a non-default preset such as
        // flat stays stable there.
        boolean normal = uiState.m_267828_().f_267398_() != null
                && uiState.m_267828_().f_267398_().m_203565_(WorldPresets.f_226437_);
        WorldOpenFlows.m_269260_(f_96541_, this, normal ? Lifecycle.stable() : Lifecycle.experimental(),
                () -> create.accept(uiState), false);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(lastScreen);
    }
}
