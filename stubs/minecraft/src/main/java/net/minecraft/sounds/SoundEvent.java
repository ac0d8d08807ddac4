// Stand-in for net.minecraft.sounds.SoundEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.sounds;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;

/** A sound, known by its id. */
public final class SoundEvent {
    /** DIRECT_CODEC: the sound as its id */
    public static final Codec<SoundEvent> f_263124_ = ResourceLocation.f_135803_.xmap(SoundEvent::m_262824_,
            SoundEvent::m_11660_);

    /**
     * Only the id is kept; the game's SoundEvent also holds a hearing range and a getter for it.
     */
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** createVariableRangeEvent */
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    /** getLocation */
    public ResourceLocation m_11660_() {
        return location;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SoundEvent sound && sound.location.equals(location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
