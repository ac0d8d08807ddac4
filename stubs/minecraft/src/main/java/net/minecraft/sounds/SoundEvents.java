// Stand-in for net.minecraft.sounds.SoundEvents (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds the pack plays, each with its id. */
public final class SoundEvents {
    /** ui.toast.challenge_complete */
    public static final SoundEvent f_11699_ = register("ui.toast.challenge_complete");
    /** block.bell.use */
    public static final SoundEvent f_11713_ = register("block.bell.use");
    /** block.barrel.close */
    public static final SoundEvent f_11724_ = register("block.barrel.close");
    /** block.barrel.open */
    public static final SoundEvent f_11725_ = register("block.barrel.open");
    /** block.beacon.activate */
    public static final SoundEvent f_11736_ = register("block.beacon.activate");
    /** block.bamboo.step */
    public static final SoundEvent f_11744_ = register("block.bamboo.step");
    /** block.bamboo.hit */
    public static final SoundEvent f_11746_ = register("block.bamboo.hit");
    /** block.chest.close */
    public static final SoundEvent f_11747_ = register("block.chest.close");
    /** block.chest.open */
    public static final SoundEvent f_11749_ = register("block.chest.open");
    /** block.chain.break */
    public static final SoundEvent f_11937_ = register("block.chain.break");
    /** block.gravel.break */
    public static final SoundEvent f_11993_ = register("block.gravel.break");
    /** block.gravel.place */
    public static final SoundEvent f_11996_ = register("block.gravel.place");
    /** block.gravel.hit */
    public static final SoundEvent f_11997_ = register("block.gravel.hit");
    /** block.iron_trapdoor.close */
    public static final SoundEvent f_12011_ = register("block.iron_trapdoor.close");
    /** block.iron_trapdoor.open */
    public static final SoundEvent f_12012_ = register("block.iron_trapdoor.open");
    /** block.iron_door.close */
    public static final SoundEvent f_12055_ = register("block.iron_door.close");
    /** block.iron_door.open */
    public static final SoundEvent f_12056_ = register("block.iron_door.open");
    /** block.ladder.step */
    public static final SoundEvent f_12066_ = register("block.ladder.step");
    /** block.ladder.hit */
    public static final SoundEvent f_12067_ = register("block.ladder.hit");
    /** block.lever.click */
    public static final SoundEvent f_12068_ = register("block.lever.click");
    /** block.anvil.land */
    public static final SoundEvent f_12070_ = register("block.anvil.land");
    /** entity.item.pickup */
    public static final SoundEvent f_12088_ = register("entity.item.pickup");
    /** block.piston.extend */
    public static final SoundEvent f_12311_ = register("block.piston.extend");
    /** block.piston.contract */
    public static final SoundEvent f_12312_ = register("block.piston.contract");
    /** entity.player.attack.weak */
    public static final SoundEvent f_12317_ = register("entity.player.attack.weak");
    /** block.sand.place */
    public static final SoundEvent f_12334_ = register("block.sand.place");
    /** block.wool.break */
    public static final SoundEvent f_12344_ = register("block.wool.break");
    /** block.redstone_torch.burnout */
    public static final SoundEvent f_12374_ = register("block.redstone_torch.burnout");
    /** block.stone.break */
    public static final SoundEvent f_12442_ = register("block.stone.break");
    /** block.stone.place */
    public static final SoundEvent f_12443_ = register("block.stone.place");
    /** block.stone.hit */
    public static final SoundEvent f_12444_ = register("block.stone.hit");
    /** block.stone.fall */
    public static final SoundEvent f_12446_ = register("block.stone.fall");
    /** block.stone.step */
    public static final SoundEvent f_12447_ = register("block.stone.step");
    /** block.note_block.hat */
    public static final Holder<SoundEvent> f_12490_ = Holder.m_205709_(register("block.note_block.hat"));
    /** ui.button.click */
    public static final SoundEvent f_12496_ = register("ui.button.click");
    /** entity.zombie.attack_wooden_door */
    public static final SoundEvent f_12598_ = register("entity.zombie.attack_wooden_door");
    /** entity.zombie.break_wooden_door */
    public static final SoundEvent f_12599_ = register("entity.zombie.break_wooden_door");
    /** entity.zombie.attack_iron_door */
    public static final SoundEvent f_12600_ = register("entity.zombie.attack_iron_door");
    /** block.wood.break */
    public static final SoundEvent f_12601_ = register("block.wood.break");
    /** block.wooden_door.close */
    public static final SoundEvent f_12626_ = register("block.wooden_door.close");
    /** block.wooden_door.open */
    public static final SoundEvent f_12627_ = register("block.wooden_door.open");
    /** block.wooden_trapdoor.close */
    public static final SoundEvent f_12628_ = register("block.wooden_trapdoor.close");
    /** block.wooden_trapdoor.open */
    public static final SoundEvent f_12629_ = register("block.wooden_trapdoor.open");
    /** block.wood.place */
    public static final SoundEvent f_12630_ = register("block.wood.place");
    /** block.wood.step */
    public static final SoundEvent f_12634_ = register("block.wood.step");
    /** block.wool.place */
    public static final SoundEvent f_12642_ = register("block.wool.place");
    /** item.dye.use */
    public static final SoundEvent f_144133_ = register("item.dye.use");
    /** ui.loom.select_pattern */
    public static final SoundEvent f_184215_ = register("ui.loom.select_pattern");
    /** block.bamboo_wood_door.open */
    public static final SoundEvent f_243707_ = register("block.bamboo_wood_door.open");
    /** block.bamboo_wood_door.close */
    public static final SoundEvent f_244543_ = register("block.bamboo_wood_door.close");

    /**
     * Only the sounds declared above exist in this stub, and each is built and registered when the
     * class loads; the game's SoundEvents declares a far larger set, so any other sound has to be
     * added here before code can reference it.
     */
    private SoundEvents() {
    }

    /** Makes the sound and registers it under minecraft:path in the sound registry. */
    private static SoundEvent register(String path) {
        return Registry.m_122965_(BuiltInRegistries.f_256894_, "minecraft:" + path,
                SoundEvent.m_262824_(new ResourceLocation("minecraft", path)));
    }
}
