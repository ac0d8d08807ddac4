// Stand-in for de.ixvenia.dtccore.client.compat.GraphicsOptionsPage (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.client.compat;

import net.caffeinemc.mods.sodium.api.config.option.OptionFlag;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The core's page in the video settings: detail level of the core's effects. */
public final class GraphicsOptionsPage {
    public enum EffectDetail { LOW, MEDIUM, HIGH }

    private static volatile EffectDetail effectDetail = EffectDetail.HIGH;

    public static EffectDetail effectDetail() {
        return effectDetail;
    }

    /** Adds the page once the video settings are built. */
    public void registerConfigLate(ConfigBuilder builder) {
        OptionGroupBuilder group = builder.createOptionGroup().addOption(
                builder.createEnumOption(Identifier.fromNamespaceAndPath("b7_core", "effect_detail"), EffectDetail.class)
                        .setName(Component.m_237113_("DTC").m_7220_(Component.m_237115_("b7_core.options.graphics.effect_detail")))
                        .setElementNameProvider(value -> Component.m_237115_("b7_core.options.graphics.effect_detail."
                                + value.name().toLowerCase(java.util.Locale.ROOT)))
                        .setDefaultValue(EffectDetail.HIGH)
                        .setBinding(value -> effectDetail = value, () -> effectDetail)
                        .setFlags(OptionFlag.REQUIRES_RENDERER_RELOAD));
        OptionPageBuilder page = builder.createOptionPage()
                .setName(Component.m_237115_("b7_core.options.graphics.page"));
        page.addOptionGroup(group);
    }
}
