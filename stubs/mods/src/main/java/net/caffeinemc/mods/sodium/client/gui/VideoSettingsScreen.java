// Stand-in for Sodium's video settings screen (outside code that cannot be had here): the pages of its config users.
package net.caffeinemc.mods.sodium.client.gui;

import de.ixvenia.dtccore.client.compat.GraphicsOptionsPage;

import java.util.List;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The video settings: the config builder is handed to each config user (here the b7_core stand-in's page), then
 * every page shows its name and one button per option with its value; a press sets the option's next value.
 */
public class VideoSettingsScreen extends Screen {
    private final Screen parent;
    private final ConfigBuilder config = new ConfigBuilder();

    public VideoSettingsScreen(Screen parent) {
        super(Component.translatable("options.videoTitle"));
        this.parent = parent;
        // Only this one page is registered in this stub, so Sodium's own pages (general, quality,
        // performance, advanced) are missing.
        new GraphicsOptionsPage().registerConfigLate(config);
    }

    public List<OptionPageBuilder> pages() {
        return config.pages();
    }

    @Override
    protected void m_7856_() {
        int y = 32;
        for (OptionPageBuilder page : config.pages()) {
            m_142416_(Button.m_253074_(page.name(), button -> { }).m_252987_(f_96543_ / 2 - 155, y, 310, 20)
                    .m_253136_()).f_93623_ = false;
            y += 24;
            for (OptionGroupBuilder group : page.groups()) {
                for (EnumOptionBuilder<?> option : group.options()) {
                    m_142416_(Button.m_253074_(label(option), button -> {
                        next(option);
                        button.m_93666_(label(option));
                    }).m_252987_(f_96543_ / 2 - 155, y, 310, 20).m_253136_());
                    y += 24;
                }
            }
        }
    }

    private static <E extends Enum<E>> Component label(EnumOptionBuilder<E> option) {
        Component value = option.elementName(option.value());
        return Component.empty().append(option.name()).append(": ")
                .append(value != null ? value : Component.literal(option.value().name()));
    }

    private static <E extends Enum<E>> void next(EnumOptionBuilder<E> option) {
        E[] values = option.type().getEnumConstants();
        option.apply(values[(option.value().ordinal() + 1) % values.length]);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
