// Stand-in for net.minecraft.world.item.Items (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The vanilla items the pack names, each under its id. */
public final class Items {
    /** glass_bottle: the remainder of a honey bottle */
    public static final Item f_42590_ = register("glass_bottle", new Item(new Item.Properties()));
    /** sand */
    public static final Item f_41830_ = register("sand", new Item(new Item.Properties()));
    /** gravel */
    public static final Item f_41832_ = register("gravel", new Item(new Item.Properties()));
    /** green_wool */
    public static final Item f_41936_ = register("green_wool", new Item(new Item.Properties()));
    /** glass */
    public static final Item f_41904_ = register("glass", new Item(new Item.Properties()));
    /** bricks */
    public static final Item f_41995_ = register("bricks", new Item(new Item.Properties()));
    /** chest */
    public static final Item f_42009_ = register("chest", new Item(new Item.Properties()));
    /** green_carpet */
    public static final Item f_42143_ = register("green_carpet", new Item(new Item.Properties()));
    /** stick */
    public static final Item f_42398_ = register("stick", new Item(new Item.Properties()));
    /** diamond */
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    /** iron_ingot */
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    /** gold_ingot */
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    /** iron_shovel */
    public static final Item f_42426_ = register("iron_shovel", new Item(new Item.Properties().durability(250)));
    /** shears */
    public static final Item f_42574_ = register("shears", new Item(new Item.Properties().durability(238)));
    /** cobblestone */
    public static final Item f_42594_ = register("cobblestone", new Item(new Item.Properties()));
    /** potion */
    public static final Item f_42589_ = register("potion", new Item(new Item.Properties().stacksTo(1)));
    /** emerald */
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    /** oak_planks */
    public static final Item f_42647_ = register("oak_planks", new Item(new Item.Properties()));
    /** firework_rocket */
    public static final Item f_42688_ = register("firework_rocket", new Item(new Item.Properties()));
    /** honey_bottle */
    public static final Item f_42787_ = register("honey_bottle", new Item(new Item.Properties().stacksTo(16).craftRemainder(f_42590_)));
    /** raw_iron */
    public static final Item f_151049_ = register("raw_iron", new Item(new Item.Properties()));
    /** bread, cooked_beef, golden_apple, iron_pickaxe, iron_sword, leather_chestplate: goods the trader catalog names */
    public static final Item f_42406_ = register("bread", new Item(new Item.Properties()));
    public static final Item f_42580_ = register("cooked_beef", new Item(new Item.Properties()));
    public static final Item f_42436_ = register("golden_apple", new Item(new Item.Properties()));
    public static final Item f_42385_ = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));
    public static final Item f_42383_ = register("iron_sword", new Item(new Item.Properties().durability(250)));
    public static final Item f_42408_ = register("leather_chestplate", new Item(new Item.Properties().durability(80)));
    /** leather_helmet: a helmet for the head slot (b7_leistung's head lamp fixes to a worn helmet) */
    public static final Item f_42407_ = register("leather_helmet", new Item(new Item.Properties().durability(55)));
    /** apple, rotten_flesh, paper, stone_axe, wheat_seeds, coal: goods the loot catalog names */
    public static final Item f_42410_ = register("apple", new Item(new Item.Properties()));
    public static final Item f_42583_ = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    public static final Item f_42428_ = register("stone_axe", new Item(new Item.Properties().durability(131)));
    public static final Item f_42404_ = register("wheat_seeds", new Item(new Item.Properties()));
    public static final Item f_42413_ = register("coal", new Item(new Item.Properties()));
    /** the raw meats and fish and what a campfire cooks them into (cooked_beef above) */
    public static final Item f_42579_ = register("beef", new Item(new Item.Properties()));
    /**
     * These raw and cooked meats and fish carry no food properties here, so they cannot be eaten
     * as the game's can.
     */
    public static final Item f_42485_ = register("porkchop", new Item(new Item.Properties()));
    public static final Item f_42486_ = register("cooked_porkchop", new Item(new Item.Properties()));
    public static final Item f_42581_ = register("chicken", new Item(new Item.Properties()));
    public static final Item f_42582_ = register("cooked_chicken", new Item(new Item.Properties()));
    public static final Item f_42658_ = register("mutton", new Item(new Item.Properties()));
    public static final Item f_42659_ = register("cooked_mutton", new Item(new Item.Properties()));
    public static final Item f_42697_ = register("rabbit", new Item(new Item.Properties()));
    public static final Item f_42698_ = register("cooked_rabbit", new Item(new Item.Properties()));
    public static final Item f_42526_ = register("cod", new Item(new Item.Properties()));
    public static final Item f_42530_ = register("cooked_cod", new Item(new Item.Properties()));
    public static final Item f_42527_ = register("salmon", new Item(new Item.Properties()));
    public static final Item f_42531_ = register("cooked_salmon", new Item(new Item.Properties()));

    private Items() {
    }

    /** Registers the item under minecraft:path in the item registry. */
    private static Item register(String path, Item item) {
        // Every item here is a plain Item, unlike the game: block items such as sand, glass or
        // chest place no block, tools and the sword neither mine faster nor deal extra damage, and
        // foods such as bread, apple or the honey bottle carry no food properties.
        return Registry.m_122965_(BuiltInRegistries.f_257033_, "minecraft:" + path, item);
    }
}
