// Stand-in for net.minecraft.client.gui.screens.AccessibilityOnboardingScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The first-start accessibility screen. */
public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() {
        super(Component.translatable("accessibility.onboarding.screen.title"));
    }
}
