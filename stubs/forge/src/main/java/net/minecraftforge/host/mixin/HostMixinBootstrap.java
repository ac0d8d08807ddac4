// Part of the stand-in host (Forge's launcher): names the host's Mixin service to Mixin's service loader.
package net.minecraftforge.host.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Mixin's bootstrap entry for the host's service ({@link HostMixinService}); nothing to prepare. */
public class HostMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return HostMixinService.NAME;
    }

    @Override
    public String getServiceClassName() {
        return HostMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
