/*
 * Rearranges furniture and decoration blocks in catalog buildings built from NBT structure
 * templates, and records where those buildings were placed. anwenden merges a building's template
 * parts into one position-keyed map, overlays per-template TSV corrections, and runs ordnen. The
 * passes in ordnen read and write through a Zugriff view that layers pending changes over the
 * original blocks. The changes go back into each part's local map, and the block-entity NBT of
 * moved blocks is parked in INHALT so nachDeko can attach it during structure processing.
 * nachSchreiben writes the corrections into the world chunk by chunk, and register appends placed
 * parts to a per-world TSV file.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.ixnovik.cities.catalog.Catalog211Remap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.LevelResource;

/** Ordnet Möbel in platzierten Katalog-Gebäuden: Ausrichtung, Wandbezug, Korrekturen und Gebäuderegister. */
public final class B7MoebelOrdnung {
    /**
     * Read once when the class loads. The feature is on unless the system property
     * b7.moebelordnung is exactly "false", so a missing property means on, and changing the
     * property later has no effect. ordnen, nachDeko, nachSchreiben and anwenden all consult this
     * flag.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.moebelordnung"));
    /**
     * Fixed order: north, east, south, west. The loops that stop at the first matching direction
     * (the R5 wall search, the hanger and television wall searches, the cabinet turn) therefore
     * prefer north, then east, and so on.
     */
    private static final Direction[] H = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * These patterns are applied with find() to the id without its namespace, so they match
     * anywhere inside it: "dark_oak_chair" is a seat through "chair". The lookbehind keeps
     * "workbench" out, while "bench_wood" still matches.
     */
    static final Pattern SITZ = Pattern.compile("(sofa|chair|stool|hocker|stuhl|sessel|armchair|(?<!work)bench|sitzbank|couch)");
    /**
     * istTisch needs a hit here and no hit in KEIN_TISCH. For example, "oak_desk" counts as a
     * table through "desk".
     */
    static final Pattern TISCH = Pattern.compile("(table|tisch|desk|stammtisch|can_zhuo)");
    /**
     * Vetoes table names. "lamp_table" matches TISCH through "table" but is excluded here through
     * "lamp"; names with "bedside" are excluded the same way.
     */
    static final Pattern KEIN_TISCH = Pattern.compile("(night|bedside|cutting|tennis|billard|pool|lamp)");
    /**
     * Names of kitchen-row blocks. istZeile uses it for the sandwiched-seat check, for the
     * exception in the blocked-cabinet test, and for the hanging-cabinet lift in regeln3.
     */
    static final Pattern ZEILE = Pattern.compile("(kitchen|counter|theke|sink|stove|oven|herd|spuele|cabinetry|coffee_bar|cake_display|fryer|sauce_bar)");
    /**
     * Wall furniture for R2 and R4. "kitchen_cabinetry" and "kitchen_sink" match through
     * "cabinet", "kitchen" and "sink".
     */
    static final Pattern WANDMOEBEL = Pattern.compile("(cabinet|shelf|regal|fridge|wardrobe|schrank|kitchen|stove|oven|sink|drawer|bookcase|dresser|kommode|locker|washing|spind)");
    /**
     * Tall pieces that need a wall or furniture behind them (R3). Names that also match GONDEL are
     * left out of that test.
     */
    static final Pattern HOCH = Pattern.compile("(storage_cabinet|tall|hochschrank|fridge|kuehlschrank|wardrobe|kleiderschrank|bookcase|bookshelf|cupboard|locker|spind)");
    /**
     * Freestanding shelving such as "store_shelf" or "vending_machine". A match here keeps a piece
     * out of the tall-furniture rule and out of the blocked-cabinet turn in regeln3.
     */
    static final Pattern GONDEL = Pattern.compile("(store_shelf|pharmacy_shelf|utility_shelf|metal_shelf|regal_lager|regal_markt|fach_|gondel|rack|vending|automat)");
    /**
     * Objects without a meaningful front. The "(?<!ca)" lookbehind keeps "cabinet" from matching
     * "bin", while "indoorgarbagebin" still does. A match removes a name from the seat set and
     * from wall-furniture scanning.
     */
    static final Pattern OHNEFRONT = Pattern.compile("(fallen|trash|bag|sack|muell|(?<!ca)bin|pallet|drum|barrel|carton|crate|box|kiste|lamp|sign|poster|litter|debris|blood|food|bottle|paper|broken|scrap|rubble)");

    /** Front zeigt entgegen der facing-Richtung. */
    static final Set<String> FRONT_GEGEN = Set.of(
        "b7_furniture:television", "b7_decor:bed", "b7_decor:indoorgarbagebin", "b7_decor:ironsheetstaircase_1", "b7_decor:lamp_panel_wired", "b7_decor:medical_bed", "b7_decor:monitor", "b7_decor:shelf_2", "b7_decor:stretcher", "b7_decor:trashbag_2", "b7_furniture:acacia_drawer", "b7_furniture:birch_chair", "b7_furniture:birch_desk", "b7_furniture:birch_drawer", "b7_furniture:birch_kitchen_cabinetry", "b7_furniture:birch_kitchen_drawer", "b7_furniture:birch_kitchen_sink", "b7_furniture:birch_storage_cabinet", "b7_furniture:black_kitchen_drawer", "b7_furniture:black_kitchen_storage_cabinet", "b7_furniture:black_sofa", "b7_furniture:blue_kitchen_cabinetry", "b7_furniture:blue_kitchen_storage_cabinet", "b7_furniture:blue_sofa", "b7_furniture:brown_sofa", "b7_furniture:computer", "b7_furniture:dark_freezer", "b7_furniture:dark_fridge", "b7_furniture:dark_oak_chair", "b7_furniture:dark_oak_desk", "b7_furniture:dark_oak_drawer", "b7_furniture:dark_oak_kitchen_cabinetry", "b7_furniture:dark_oak_kitchen_sink", "b7_furniture:dark_range_hood", "b7_furniture:dark_stove", "b7_furniture:gray_kitchen_cabinetry", "b7_furniture:gray_kitchen_drawer", "b7_furniture:gray_kitchen_sink", "b7_furniture:gray_sofa", "b7_furniture:green_sofa", "b7_furniture:jungle_drawer", "b7_furniture:jungle_kitchen_cabinetry", "b7_furniture:jungle_kitchen_sink", "b7_furniture:light_freezer", "b7_furniture:light_fridge", "b7_furniture:light_gray_kitchen_sink", "b7_furniture:light_gray_sofa", "b7_furniture:light_microwave", "b7_furniture:light_range_hood", "b7_furniture:light_stove", "b7_furniture:oak_basin", "b7_furniture:oak_chair", "b7_furniture:oak_desk", "b7_furniture:oak_drawer", "b7_furniture:oak_kitchen_cabinetry", "b7_furniture:oak_kitchen_drawer", "b7_furniture:oak_kitchen_sink", "b7_furniture:oak_kitchen_storage_cabinet", "b7_furniture:oak_storage_cabinet", "b7_furniture:oak_toilet", "b7_furniture:red_sofa", "b7_furniture:spruce_chair", "b7_furniture:spruce_drawer", "b7_furniture:spruce_kitchen_cabinetry", "b7_furniture:spruce_kitchen_sink", "b7_furniture:spruce_storage_cabinet", "b7_furniture:white_basin", "b7_furniture:white_cooler", "b7_furniture:white_kitchen_cabinetry", "b7_furniture:white_kitchen_drawer", "b7_furniture:white_kitchen_sink", "b7_furniture:white_kitchen_storage_cabinet", "b7_furniture:white_sofa", "b7_furniture:white_toilet", "b7_furniture:workbench", "b7_ruins:bed_wood__r90", "b7_ruins:filing_cabinet__r180", "b7_ruins:mattress", "b7_ruins:sleeping_bag");

    /** Front zeigt in die facing-Richtung. */
    static final Set<String> FRONT_VORNE = Set.of(
        "b7_decor:alightswitch", "b7_decor:blackboard", "b7_decor:blackboard_10", "b7_decor:blackboard_2", "b7_decor:blackluggage", "b7_decor:blood_2", "b7_decor:blood_3", "b7_decor:book", "b7_decor:bucket", "b7_decor:bullethole", "b7_decor:cabinet", "b7_decor:calendar", "b7_decor:carton", "b7_decor:carton_3", "b7_decor:centrifuge", "b7_decor:chair", "b7_decor:chemicalprotectiveclothing", "b7_decor:closestool", "b7_decor:coffee_machine", "b7_decor:corkboard", "b7_decor:crack", "b7_decor:crt", "b7_decor:desk", "b7_decor:desk_3", "b7_decor:dolly", "b7_decor:draw", "b7_decor:draw_2", "b7_decor:draw_4", "b7_decor:electricbox", "b7_decor:exit", "b7_decor:fire_extinguisher", "b7_decor:firstaidkit", "b7_decor:foldingchair", "b7_decor:freezer", "b7_decor:fridge", "b7_decor:fridge_2", "b7_decor:gastank", "b7_decor:generator", "b7_decor:gravestone", "b7_decor:greyluggage", "b7_decor:hangingclothes", "b7_decor:insulationcabinet", "b7_decor:jar", "b7_decor:knapsack", "b7_decor:lamp_desk", "b7_decor:lamp_table", "b7_decor:lamp_wall_outdoor", "b7_decor:lamp_warning", "b7_decor:lockers", "b7_decor:lockers_2", "b7_decor:luggage", "b7_decor:medicalbox", "b7_decor:metalcabinet", "b7_decor:metaldrawer", "b7_decor:microscope", "b7_decor:microwaveoven", "b7_decor:mirror", "b7_decor:missingpersonnotice", "b7_decor:office_chair", "b7_decor:officedrawers_1", "b7_decor:officedrawers_2", "b7_decor:officepartitiondesk", "b7_decor:oildrum", "b7_decor:oldtv", "b7_decor:plasticbox", "b7_decor:plasticbox_2", "b7_decor:plasticbox_3", "b7_decor:plasticbox_4", "b7_decor:plasticchair", "b7_decor:pottedplant", "b7_decor:pottedplant_2", "b7_decor:printer", "b7_decor:radiator", "b7_decor:radio", "b7_decor:recordingmachine", "b7_decor:redbrick", "b7_decor:redluggage", "b7_decor:shelf", "b7_decor:shelf_3", "b7_decor:shelf_4", "b7_decor:sign_board", "b7_decor:sign_brass", "b7_decor:sign_enamel", "b7_decor:sign_info", "b7_decor:sign_official", "b7_decor:sign_paper", "b7_decor:sign_plastic", "b7_decor:sign_spray", "b7_decor:sign_warning", "b7_decor:speaker", "b7_decor:stroller", "b7_decor:teddybear", "b7_decor:theserver", "b7_decor:toilet_signs_2", "b7_decor:toolbox", "b7_decor:trashcan", "b7_decor:trashcan_2", "b7_decor:twaterpipe_1", "b7_decor:twaterpipe_2", "b7_decor:vendingmachine", "b7_decor:ventilationopening_2", "b7_decor:ventilationopening_3", "b7_decor:washbasin", "b7_decor:washingmachine", "b7_decor:waterdispenser", "b7_decor:weapon_rack_4", "b7_decor:wheelchair", "b7_decor:woodencabinet", "b7_decor:woodencrate", "b7_decor:woodendrawer", "b7_furniture:dienst_amt_akten", "b7_furniture:dienst_amt_schreibtisch", "b7_furniture:dienst_arzt_empfang", "b7_furniture:dienst_arzt_liege", "b7_furniture:dienst_arzt_medschrank", "b7_furniture:dienst_arzt_ultraschall", "b7_furniture:dienst_bank_schliessfach", "b7_furniture:dienst_fw_atemschutz", "b7_furniture:dienst_fw_schlauch", "b7_furniture:dienst_fw_spind", "b7_furniture:dienst_pol_funk", "b7_furniture:dienst_pol_waffenschrank", "b7_furniture:dienst_post_postfach", "b7_furniture:fach_apo_impfkuehl", "b7_furniture:fach_apo_regal", "b7_furniture:fach_apo_schubladen", "b7_furniture:garage_roller_silver_5x5", "b7_furniture:gastro_beer_keg_stack", "b7_furniture:gastro_bread_rack", "b7_furniture:gastro_cake_display", "b7_furniture:gastro_coffee_bar", "b7_furniture:gastro_deck_oven", "b7_furniture:gastro_fryer", "b7_furniture:gastro_glass_shelf", "b7_furniture:gastro_hot_counter", "b7_furniture:gastro_meat_hooks", "b7_furniture:gastro_pizza_oven", "b7_furniture:gastro_sauce_bar", "b7_furniture:kueche_haengeschrank_weiss", "b7_furniture:laden2_wasch_trockner", "b7_furniture:markt_crate_stack", "b7_furniture:markt_gondola_cans", "b7_furniture:markt_gondola_drinks", "b7_furniture:markt_gondola_dry", "b7_furniture:regal_buch1", "b7_furniture:regal_buch2", "b7_furniture:regal_elektro1", "b7_furniture:regal_elektro2", "b7_furniture:regal_lager1", "b7_furniture:regal_lager2", "b7_furniture:regal_markt1_house", "b7_furniture:regal_markt2_cans", "b7_furniture:regal_markt2_drinks", "b7_furniture:regal_markt2_house", "b7_furniture:regal_mode1", "b7_furniture:regal_mode2", "b7_furniture:saw_blade_grinder", "b7_furniture:saw_blade_rack", "b7_furniture:saw_chip_boiler", "b7_furniture:saw_kiln", "b7_furniture:staender_gasmasken", "b7_furniture:staender_kleider1", "b7_furniture:staender_kleider2", "b7_furniture:staender_reagenzglas", "b7_furniture:staender_waffen2", "b7_furniture:treat_blower", "b7_furniture:treat_chem_tank", "b7_furniture:treat_control_bank", "b7_furniture:treat_filter_module", "b7_furniture:treat_fume_hood", "b7_furniture:treat_mimic_wall", "b7_furniture:treat_pump_vertical", "b7_furniture:waschsalon_trockner_turm", "b7_furniture:waschsalon_waschreihe", "b7_furniture:waterworks_chlorinator", "b7_furniture:waterworks_fuse_panel", "b7_furniture:waterworks_genset", "b7_furniture:waterworks_meter_run", "b7_furniture:waterworks_pressure_vessel", "b7_furniture:waterworks_pump_set", "b7_furniture:waterworks_valve_manifold", "b7_ruins:ac_unit", "b7_ruins:ammo_can", "b7_ruins:armchair", "b7_ruins:backpack_dark", "b7_ruins:basket", "b7_ruins:bed_wood", "b7_ruins:bench_concrete", "b7_ruins:bench_wood", "b7_ruins:bookshelf_wide", "b7_ruins:bunk_bed", "b7_ruins:cabinet_wide", "b7_ruins:cable_spool", "b7_ruins:car_battery", "b7_ruins:cardboard_box", "b7_ruins:chair_broken", "b7_ruins:chair_office", "b7_ruins:chair_wood", "b7_ruins:clothes_rack", "b7_ruins:control_console", "b7_ruins:copier", "b7_ruins:crate_stack", "b7_ruins:cupboard_tall", "b7_ruins:desk_lamp", "b7_ruins:dresser", "b7_ruins:electrical_cabinet", "b7_ruins:electrical_cabinet_large", "b7_ruins:emergency_sign", "b7_ruins:filing_cabinet", "b7_ruins:filing_cabinet_low", "b7_ruins:filing_cabinet_wide", "b7_ruins:first_aid_case", "b7_ruins:floor_lamp", "b7_ruins:forge", "b7_ruins:fridge", "b7_ruins:gas_cylinders", "b7_ruins:generator", "b7_ruins:generator_portable", "b7_ruins:gun_rack", "b7_ruins:hazard_drum", "b7_ruins:hospital_bed", "b7_ruins:ibc_tank", "b7_ruins:iv_stand", "b7_ruins:junction_box", "b7_ruins:kitchen_cabinet", "b7_ruins:kitchen_counter", "b7_ruins:kitchen_drawers", "b7_ruins:lab_bench", "b7_ruins:locker", "b7_ruins:locker_yellow", "b7_ruins:medical_bag", "b7_ruins:medical_cart", "b7_ruins:medical_screen", "b7_ruins:metal_shelf", "b7_ruins:metal_shelf_stocked", "b7_ruins:military_crate", "b7_ruins:morgue_cabinet", "b7_ruins:notice_board", "b7_ruins:office_desk", "b7_ruins:office_desk_modern", "b7_ruins:oil_drum", "b7_ruins:pallet_boxes", "b7_ruins:pallet_stack", "b7_ruins:parts_cabinet", "b7_ruins:pharmacy_shelf", "b7_ruins:pinboard", "b7_ruins:plank_pile", "b7_ruins:planter", "b7_ruins:plastic_crates", "b7_ruins:poster_evacuation", "b7_ruins:poster_notice", "b7_ruins:poster_quarantine", "b7_ruins:public_seats", "b7_ruins:radio_old", "b7_ruins:rubble_pile", "b7_ruins:safe", "b7_ruins:safe_small", "b7_ruins:sandbags", "b7_ruins:server_rack", "b7_ruins:sign_biohazard", "b7_ruins:sign_danger", "b7_ruins:sign_quarantine", "b7_ruins:sofa", "b7_ruins:stool", "b7_ruins:store_shelf", "b7_ruins:stove", "b7_ruins:suitcase", "b7_ruins:supply_crate", "b7_ruins:table_metal", "b7_ruins:table_wood", "b7_ruins:toilet", "b7_ruins:tool_chest", "b7_ruins:tool_chest_long", "b7_ruins:toolbox", "b7_ruins:trash_bag", "b7_ruins:trash_can", "b7_ruins:tv_flat", "b7_ruins:tv_large", "b7_ruins:utility_cart", "b7_ruins:utility_shelf_low", "b7_ruins:vending_machine", "b7_ruins:wall_clock", "b7_ruins:wall_medicine_cabinet", "b7_ruins:wall_phone", "b7_ruins:wardrobe", "b7_furniture:wardrobe", "b7_ruins:tv_crt", "b7_cities:photo_frame", "b7_ruins:warehouse_rack", "b7_ruins:warning_light", "b7_ruins:washbasin", "b7_ruins:washing_machine", "b7_ruins:wire_rack", "b7_ruins:wood_stove", "b7_ruins:wooden_barricade", "b7_ruins:wooden_crate", "b7_ruins:wrapped_pallet");

    private B7MoebelOrdnung() {}

    /**
     * Returns the block's registry key as text. null maps to "minecraft:air", so callers can pass
     * neighbours that lie outside the building without checking them first.
     */
    static String id(BlockState s) { return s == null ? "minecraft:air" : BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()).toString(); }
    /**
     * Strips the namespace at the first colon, so "b7_ruins:sofa" gives "sofa". Text without a
     * colon is returned as is.
     */
    static String kurz(String id) { int i = id.indexOf(':'); return i < 0 ? id : id.substring(i + 1); }
    /**
     * The three namespaces treated as movable furniture. "b7_cities:" and other "b7_" namespaces
     * are not included, so moebel rejects them.
     */
    static boolean unser(String id) { return id.startsWith("b7_furniture:") || id.startsWith("b7_decor:") || id.startsWith("b7_ruins:"); }
    /**
     * Counts null, states for which m_60795_() is true, and any id ending in "carpet" as open
     * space. R2 and R5 use it to require room on the side a piece will face.
     */
    static boolean luft(BlockState s) { return s == null || s.m_60795_() || id(s).endsWith("carpet"); }
    /**
     * Decides on the state alone: m_60838_ is evaluated against EmptyBlockGetter at
     * BlockPos.f_121853_, so the real neighbours do not affect the answer. Any path containing
     * "leaves" or "door" is excluded before that test.
     */
    static boolean wand(BlockState s) {
        if (s == null || s.m_60795_()) return false;
        String p = BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()).m_135815_();
        if (p.contains("leaves") || p.contains("door")) return false;
        return s.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
    }
    /**
     * Also requires one of the three furniture namespaces, so tables from vanilla or other
     * namespaces do not qualify.
     */
    static boolean istTisch(String id) {
        String k = kurz(id);
        return unser(id) && TISCH.matcher(k).find() && !KEIN_TISCH.matcher(k).find();
    }
    /**
     * A seat must also fail TISCH and OHNEFRONT. "oak_chair" is a seat, but "chair_broken" is not,
     * because of "broken".
     */
    static boolean istSitz(String id) {
        String k = kurz(id);
        return unser(id) && SITZ.matcher(k).find() && !TISCH.matcher(k).find() && !OHNEFRONT.matcher(k).find();
    }
    static boolean istZeile(String id) { return unser(id) && ZEILE.matcher(kurz(id)).find(); }
    /**
     * Accepts any non-null, non-m_60795_ state from the furniture namespaces except carpets.
     * ordnen uses it to pick its candidate positions; R3, R4, the television rule and the cabinet
     * rule apply it to neighbours.
     */
    static boolean moebel(BlockState s) {
        return s != null && !s.m_60795_() && unser(id(s)) && !id(s).endsWith("carpet");
    }

    /**
     * Looks up the property by the name "facing" and returns its value only when it is a Direction
     * whose axis passes m_122479_(). Blocks without that property, or with another value, give
     * null, which callers treat as having no orientation.
     */
    static Direction facing(BlockState s) {
        var p = s.m_60734_().m_49965_().m_61081_("facing");
        if (p == null) return null;
        return s.m_61143_(p) instanceof Direction d && d.m_122434_().m_122479_() ? d : null;
    }
    /**
     * Sets a property by name from text. A missing property, or a value that m_6215_ cannot parse,
     * returns the same state instance, so callers can apply it blindly and regeln4 can detect an
     * unchanged state by identity.
     */
    static BlockState mit(BlockState s, String prop, String wert) {
        var p = s.m_60734_().m_49965_().m_61081_(prop);
        return p == null ? s : setze(s, p, wert);
    }
    /**
     * The raw Property type and the unchecked cast let a value parsed from text be written back
     * without knowing the property's value type at compile time.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Comparable<T>> BlockState setze(BlockState s, Property p, String wert) {
        return (BlockState) p.m_6215_(wert).map(v -> (BlockState) s.m_61124_(p, (T) v)).orElse(s);
    }
    /**
     * Returns the property value as lowercased text, or null when the block lacks the property.
     * Many rules use the null result as a presence test for "part", "half", "type" or "shape".
     */
    static String wert(BlockState s, String prop) {
        var p = s.m_60734_().m_49965_().m_61081_(prop);
        return p == null ? null : String.valueOf(s.m_61143_(p)).toLowerCase(Locale.ROOT);
    }
    /**
     * Returns the direction the visible front faces: the facing itself for FRONT_VORNE ids, its
     * opposite for FRONT_GEGEN ids, and null for ids in neither set. Front-based rules therefore
     * skip unlisted models even when they have a facing.
     */
    static Direction front(BlockState s) {
        Direction f = facing(s);
        if (f == null) return null;
        String id = id(s);
        if (FRONT_GEGEN.contains(id)) return f.m_122424_();
        if (FRONT_VORNE.contains(id)) return f;
        return null; // unbekannte Frontrichtung
    }
    /**
     * Inverse of front: picks the facing that makes the front point toward the given direction.
     * "b7_furniture:black_sofa" is in FRONT_GEGEN, so a front toward north is stored as
     * facing=south. Ids in neither set get facing equal to the front.
     */
    static BlockState mitFront(BlockState s, Direction front) {
        String id = id(s);
        Direction f = FRONT_GEGEN.contains(id) ? front.m_122424_() : front;
        return mit(s, "facing", f.m_7912_());
    }

    /** Zugriff auf den Zustand eines Blocks einschließlich der bisherigen Änderungen. */
    @FunctionalInterface
    public interface Zugriff { BlockState get(int x, int y, int z); }

    /** Erlaubt oder verbietet eine Zielposition für Verschiebungen. */
    @FunctionalInterface
    public interface Setzbar { boolean ok(long key); }

    /**
     * Convenience form in which the Setzbar rejects every target and the verschoben map is
     * discarded. regeln3 therefore cannot move anything here, though it can still turn or remove
     * blocks.
     */
    public static Map<Long, BlockState> ordnen(Map<Long, BlockState> eingang, Set<Long> nbtGeschuetzt) {
        return ordnen(eingang, nbtGeschuetzt, key -> false, new HashMap<>());
    }

    /**
     * Computes changes without touching blocks. The returned TreeMap maps packed positions to new
     * states, and the default state of Blocks.f_50016_ stands for removal. The passes run in a
     * fixed order (R1 to R5 per piece, sofa shapes, regeln3, regeln4), and each pass sees earlier
     * changes through the Zugriff view. setzbar limits where regeln3 may move blocks, and
     * verschoben receives target-to-source pairs for moved blocks.
     */
    public static Map<Long, BlockState> ordnen(Map<Long, BlockState> blocks, Set<Long> nbtGeschuetzt,
                                               Setzbar setzbar, Map<Long, Long> verschoben) {
        // This empty map is also what callers get back when AN is off.
        TreeMap<Long, BlockState> aenderungen = new TreeMap<>();
        if (!AN) return aenderungen;
        // A pending change wins over the original. A position missing from blocks yields null,
        // which wand and fest treat as no wall and luft, frei and leer treat as free.
        Zugriff a = (x, y, z) -> {
            long k = BlockPos.m_121882_(x, y, z);
            BlockState v = aenderungen.get(k);
            return v != null ? v : blocks.get(k);
        };

        // The candidates are fixed up front: only positions holding furniture in the input are
        // visited, so blocks that a rule places elsewhere are not examined again by this pass.
        List<Long> keys = new ArrayList<>();
        for (var e : blocks.entrySet()) if (moebel(e.getValue())) keys.add(e.getKey());
        keys.sort(Long::compare); // deterministische Reihenfolge

        for (long key : keys) {
            BlockPos pos = BlockPos.m_122022_(key);
            // Re-read through the view because an earlier candidate may already have removed or
            // turned this one; for example, R4 clears the table in front of a cabinet. The null
            // and m_60795_ check then skips it.
            BlockState s = a.get(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            if (s == null || s.m_60795_()) continue;
            String id = id(s), k = kurz(id);
            // Pieces of multi-block furniture (part), double blocks (half) and type-split blocks
            // are left alone, because turning one piece would separate it from the rest.
            if (wert(s, "part") != null || wert(s, "half") != null || wert(s, "type") != null) continue;

            Direction f = front(s);
            // Tables without a front continue only so the sandwich check below can remove them.
            if (f == null && !istTisch(id)) continue; // unbekannte Front und kein Tisch: keine Regeln

            // Tisch oder Sitz eingeklemmt zwischen zwei Küchenzeilen-Blöcken wird entfernt
            if ((istTisch(id) || istSitz(id)) && !istZeile(id) && !nbtGeschuetzt.contains(key)) {
                // Tests the east-west axis first, then north-south. A table or seat flanked on
                // both sides of one axis by kitchen-row blocks is removed unless its position is
                // in nbtGeschuetzt. A chair at x with counters at x+1 and x-1 is removed; one with
                // a counter only at x+1 stays. Kitchen-row names themselves are exempt.
                boolean sofaecke = false;
                for (int achse = 0; achse < 2 && !sofaecke; achse++) {
                    Direction d = achse == 0 ? Direction.EAST : Direction.SOUTH;
                    BlockState p = a.get(pos.m_123341_() + d.m_122429_(), pos.m_123342_(), pos.m_123343_() + d.m_122431_());
                    BlockState n = a.get(pos.m_123341_() - d.m_122429_(), pos.m_123342_(), pos.m_123343_() - d.m_122431_());
                    sofaecke = p != null && n != null && istZeile(id(p)) && istZeile(id(n));
                }
                if (sofaecke) { aenderungen.put(key, Blocks.f_50016_.m_49966_()); continue; }
            }
            // Tables without a known front stop here, because every rule below needs a front
            // direction.
            if (f == null) continue;
            // These are the neighbours directly in front of and behind the front, on the same
            // level.
            BlockState vorn = a.get(pos.m_123341_() + f.m_122429_(), pos.m_123342_(), pos.m_123343_() + f.m_122431_());
            BlockState hinten = a.get(pos.m_123341_() - f.m_122429_(), pos.m_123342_(), pos.m_123343_() - f.m_122431_());
            boolean sitz = istSitz(id);

            // R1: Sitz mit dem Rücken zu einem Tisch -> zum Tisch drehen
            if (sitz && hinten != null && istTisch(id(hinten))
                && (vorn == null || !istTisch(id(vorn)))) {
                // R1 applies only when nothing table-like is in front, so a seat squeezed between
                // two tables keeps its orientation.
                aenderungen.put(key, mitFront(s, f.m_122424_()));
                continue;
            }
            // R2: Sitz oder Wandmöbel schaut gegen eine Wand, dahinter Luft -> umdrehen
            boolean wandscan = WANDMOEBEL.matcher(k).find() && !OHNEFRONT.matcher(k).find();
            // R2 needs a wall in front and open, non-wall space behind, and then flips the piece
            // toward the open side. Otherwise the piece falls through to R3 and R4.
            if ((sitz || wandscan)
                && wand(vorn) && !wand(hinten) && luft(hinten)) {
                aenderungen.put(key, mitFront(s, f.m_122424_()));
                continue;
            }
            // R3: hohes Möbel ohne Wand oder Möbel im Rücken
            boolean hoch = HOCH.matcher(k).find() && !GONDEL.matcher(k).find() && !sitz
                && !wand(hinten) && !moebel(hinten);
            // R4: Wandmöbel mit einem Tisch oder Sitz direkt vor der Front
            boolean stapel = wandscan && !sitz && moebel(vorn) && (istTisch(id(vorn)) || istSitz(id(vorn)));
            // R4 clears the table or seat in front of a wall cabinet unless that position is
            // protected. It also clears furniture resting on top of it, if that is neither a wall
            // block nor protected. The cabinet keeps its orientation, and the branch ends even
            // when nothing could be removed. Tall pieces skip this branch and go to R5.
            if (stapel && !hoch) {
                // Tisch/Sitz vor der Front und ein Möbel darauf entfernen
                long wohin = BlockPos.m_121882_(pos.m_123341_() + f.m_122429_(), pos.m_123342_(), pos.m_123343_() + f.m_122431_());
                if (!nbtGeschuetzt.contains(wohin)) {
                    aenderungen.put(wohin, Blocks.f_50016_.m_49966_());
                    // Read through the view so that a piece already handled by an earlier
                    // candidate is seen in its current state.
                    BlockState vollAlt = a.get(pos.m_123341_() + f.m_122429_(), pos.m_123342_() + 1, pos.m_123343_() + f.m_122431_());
                    long voll = BlockPos.m_121882_(pos.m_123341_() + f.m_122429_(), pos.m_123342_() + 1, pos.m_123343_() + f.m_122431_());
                    if (vollAlt != null && moebel(vollAlt) && !wand(vollAlt) && !nbtGeschuetzt.contains(voll)) {
                        aenderungen.put(voll, Blocks.f_50016_.m_49966_());
                    }
                }
                continue;
            }
            // R5: mit dem Rücken an eine Wand stellen, deren Gegenseite frei ist
            if ((!hoch && !stapel) || wert(s, "part") != null) continue;
            Direction wand = null;
            // Takes the first direction in H whose opposite neighbour is a wall and whose own
            // neighbour is open, then turns the front toward that open side so the back rests on
            // the wall. With only a wall to the west and air to the east, this gives front=east.
            for (Direction d : H) {
                BlockState wb = a.get(pos.m_123341_() + d.m_122429_(), pos.m_123342_(), pos.m_123343_() + d.m_122431_());
                BlockState dahinter = a.get(pos.m_123341_() - d.m_122429_(), pos.m_123342_(), pos.m_123343_() - d.m_122431_());
                if (wand(dahinter) && luft(wb)) { wand = d; break; }
            }
            // If no such wall exists, the piece is removed unless its position is in
            // nbtGeschuetzt; a protected piece stays as it is.
            if (wand != null) {
                aenderungen.put(key, mitFront(s, wand));
                continue;
            }
            // keine passende Wand: entfernen, sofern ungeschützt
            if (!nbtGeschuetzt.contains(key)) aenderungen.put(key, Blocks.f_50016_.m_49966_());
        }

        // Sofas: shape nach gleichartigen Nachbarn links und rechts setzen
        for (long key : keys) {
            // Uses the same candidate keys as the first pass, but reads states through the view,
            // so turns and removals from above are already visible.
            BlockPos pos = BlockPos.m_122022_(key);
            BlockState s = a.get(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            if (s == null || s.m_60795_()) continue;
            String id = id(s);
            // Only ids ending in "_sofa" that have both a "shape" property and a horizontal facing
            // are reshaped.
            if (!id.endsWith("_sofa")) continue;
            String shape = wert(s, "shape");
            Direction f = facing(s);
            if (shape == null || f == null) continue;
            // links checks the neighbour toward f.m_122427_() and rechts the one toward
            // f.m_122428_(). Two partners give "middle", one gives "left" or "right", none gives
            // "default". In a row of three equal sofas, the outer two get "left" and "right" and
            // the centre one gets "middle".
            boolean links = partner(a, pos, f.m_122427_(), id, f);
            boolean rechts = partner(a, pos, f.m_122428_(), id, f);
            String neu = links && rechts ? "middle" : links ? "left" : rechts ? "right" : "default";
            // A corner shape survives only while the same sofa, with a different facing, sits
            // directly in front or behind. Otherwise the corner is replaced by the value computed
            // from the side partners.
            if (shape.startsWith("corner")) {
                // Ecke bleibt, solange vorn oder hinten ein quer stehendes Sofa anschließt
                boolean ecke = false;
                for (Direction d : new Direction[]{f, f.m_122424_()}) {
                    BlockState n = a.get(pos.m_123341_() + d.m_122429_(), pos.m_123342_(), pos.m_123343_() + d.m_122431_());
                    ecke |= n != null && id(n).equals(id) && facing(n) != null && facing(n) != f;
                }
                if (ecke) neu = shape;
            }
            // A change is recorded only when the shape actually differs.
            if (!neu.equals(shape)) aenderungen.put(key, mit(s, "shape", neu));
        }

        // regeln3 and regeln4 write into the same aenderungen map. Any Throwable they raise is
        // swallowed, so changes collected before a failure are still returned.
        try {
            regeln3(a, aenderungen, blocks, nbtGeschuetzt, setzbar, verschoben);
            regeln4(a, aenderungen, blocks);
        } catch (Throwable ignored) {}
        return aenderungen;
    }

    /**
     * A neighbour counts as a partner only with the same id, the same facing and a "shape" value.
     */
    private static boolean partner(Zugriff a, BlockPos pos, Direction d, String id, Direction facing) {
        BlockState n = a.get(pos.m_123341_() + d.m_122429_(), pos.m_123342_(), pos.m_123343_() + d.m_122431_());
        return n != null && id(n).equals(id) && facing(n) == facing && wert(n, "shape") != null;
    }

    // ==================================================================
    // Regeln 3: Treppen, Wandschmuck, Lampen, Küche, Toiletten und Bildschirme.
    static final Pattern HAENGER = Pattern.compile("(photo_frame|wall_clock|mirror|notice_board|range_hood|kitchen_storage_cabinet)");
    /**
     * Hangers whose back points in their facing direction rather than against it; hinten and
     * mitHinten switch on this pattern.
     */
    static final Pattern HAENGER_GEGEN = Pattern.compile("(range_hood|kitchen_storage_cabinet)");
    /**
     * Names that count as a cooker under a range hood. regeln3 removes hoods that have no such
     * block one to three levels below.
     */
    static final Pattern HERD = Pattern.compile("(stove|oven|herd|fryer|grill|cooktop)");
    /**
     * Cabinet-like names whose blocked front triggers the turn at the end of regeln3.
     */
    static final Pattern SCHRANK = Pattern.compile("(wardrobe|storage_cabinet|fridge|freezer|cabinet|dresser|drawer|bookcase|kommode|locker|washing|stove|oven|sink)");
    /**
     * Surfaces that a television standing on the floor can be moved onto.
     */
    static final Pattern ABLAGE = Pattern.compile("(drawer|dresser|kommode|tv_stand|sideboard|nightstand|bedside|coffee_table|low_cabinet)");
    /**
     * Clutter names that frei and leer treat as empty space, so clutter neither blocks fronts nor
     * prevents moving onto it.
     */
    static final Pattern KRAM = Pattern.compile("(carpet|cobweb|litter|scattered|scraps|blood|cans_|loose_pile|clothes_floor|wastepaper|papers|newspaper|short_grass|crack|decal|weeds|puddle|stain)");
    /**
     * Names whose block-entity NBT does not protect them in regeln3. The "_shelf$" alternative
     * matches only names that end in "_shelf".
     */
    static final Pattern EGAL_INHALT = Pattern.compile("(toilet|range_hood|television|basin|frying_pan|_shelf$)");

    /**
     * A structural wall is a wall by wand, excluding the furniture and ruins namespaces and any id
     * containing "glass". "b7_decor:" blocks can still count.
     */
    static boolean fest(BlockState s) {
        if (!wand(s)) return false;
        String id = id(s);
        return !id.startsWith("b7_furniture:") && !id.startsWith("b7_ruins:") && !id.contains("glass");
    }
    /**
     * Tells whether space counts as free for a piece to face or move toward. null, m_60795_ states
     * and clutter names are free. Anything else is free only if its m_60812_ shape reports
     * m_83281_() and it is not from a furniture namespace. An exception counts as not free.
     */
    static boolean frei(BlockState s) {
        if (s == null || s.m_60795_()) return true;
        String k = kurz(id(s));
        if (KRAM.matcher(k).find()) return true;
        try { return s.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83281_() && !unser(id(s)); }
        catch (Throwable t) { return false; }
    }
    /**
     * Stricter than frei and used for move targets: only null, m_60795_ states, vanilla cobwebs
     * and clutter names count as empty.
     */
    static boolean leer(BlockState s) {
        return s == null || s.m_60795_() || id(s).equals("minecraft:cobweb") || KRAM.matcher(kurz(id(s))).find();
    }

    /**
     * Lamp names. KEINE_DECKENLAMPE then excludes names that contain "light" or "lamp" for other
     * reasons, such as "light_microwave" or "floor_lamp".
     */
    static final Pattern LAMPE = Pattern.compile("(lamp|light|leuchte)");
    static final Pattern KEINE_DECKENLAMPE = Pattern.compile("(panel|table|desk|floor_lamp|street|post|outdoor|switch|_sofa|kitchen|freezer|fridge|stove|microwave|lighter|lightning|_bed|carpet|concrete|terracotta|wool|glass)");
    /**
     * "^crt" matches only names that start with "crt", because the pattern is applied to the id
     * without its namespace.
     */
    static final Pattern BILDSCHIRM = Pattern.compile("(television|tv_crt|oldtv|^crt|monitor|computer)");
    // Wandschmuck, der nicht an einer Außenwand hängen soll.
    static final Pattern AUSSEN_NICHT = Pattern.compile("(pinboard|notice_board|photo_frame|wall_clock|calendar|kalender)");

    /** Liegt bis zu 24 Blöcke über der Position eine Platte oder ein fester Block? */
    static boolean ueberdacht(Zugriff a, Map<Long, BlockState> b, BlockPos pos) {
        // Looks up to 24 levels above through the view. Any fest block, slab, stair or steps block
        // counts as a roof.
        for (int d = 1; d <= 24; d++) if (platte(at(a, pos.m_6630_(d)))) return true;
        return false;
    }

    /**
     * Bench-row seats, handled by the row-facing rule in regeln3.
     */
    static final Pattern SITZREIHE = Pattern.compile("(public_seats|waiting_seats|airport_seats)");
    /**
     * A fence post counts as a table leg only when the block above is a plate (pressure plates
     * included), a carpet or a table, for example a vanilla oak fence under a carpet.
     */
    static boolean tischArtig(Zugriff a, BlockPos pos) {
        BlockState s = at(a, pos);
        if (s == null || s.m_60795_()) return false;
        String id = id(s);
        if (istTisch(id)) return true;
        // ein Zaunpfahl zählt als Tisch, wenn eine Platte, ein Teppich oder ein Tisch darauf liegt
        if (kurz(id).endsWith("_fence") || kurz(id).endsWith("_fence_post")) {
            BlockState p = at(a, pos.m_7494_());
            if (p == null) return false;
            String pk = kurz(id(p));
            return pk.endsWith("pressure_plate") || pk.endsWith("carpet")
                || istTisch(id(p)) || pk.contains("plate");
        }
        return false;
    }
    /**
     * A ceiling or floor surface: fest blocks, plus non-furniture, non-glass ids ending in
     * "_slab", "slab", "_stairs" or "steps".
     */
    static boolean platte(BlockState s) {
        if (fest(s)) return true;
        // Stufen und Platten (außer Möbeln und Glas) zählen ebenfalls
        if (s == null || s.m_60795_()) return false;
        String id = id(s);
        if (!id.startsWith("b7_furniture:") && !id.startsWith("b7_ruins:") && !id.contains("glass")) {
            String k = kurz(id);
            return k.endsWith("_slab") || k.endsWith("_stairs") || k.endsWith("slab") || k.endsWith("steps");
        }
        return false;
    }

    /** Häufigster fester Nachbarblock auf gleicher Höhe. */
    static BlockState bodenNachbar(Zugriff a, BlockPos pos) {
        // Counts identical fest states among the four side neighbours and returns the most
        // frequent one. Because the comparison is strict, the first state met in HashMap order
        // wins among equal counts. For example, stone, stone and planks give stone; no fest
        // neighbour gives null.
        Map<BlockState, Integer> h = new HashMap<>();
        for (Direction d : H) {
            BlockState s = at(a, pos.m_121945_(d));
            if (fest(s)) h.merge(s, 1, Integer::sum);
        }
        BlockState best = null; int bv = 0;
        for (var e : h.entrySet()) if (e.getValue() > bv) { best = e.getKey(); bv = e.getValue(); }
        return best;
    }
    /**
     * Lamps from the decor, cities and behelf namespaces that pass the lamp filter; these are the
     * candidates for the hole-filling rule.
     */
    static boolean lampeImLoch(String id, String k) {
        return (id.startsWith("b7_decor:") || id.startsWith("b7_cities:") || id.startsWith("b7_behelf:"))
            && LAMPE.matcher(k).find() && !KEINE_DECKENLAMPE.matcher(k).find();
    }

    /** Wandhängende Blöcke: Vanilla-Regale sowie Bilder, Uhren, Spiegel, Aushänge, Abzüge und Hängeschränke. */
    static boolean haenger(String id) {
        // Vanilla ids ending in "_shelf" count as hangers, as do "b7_" names that match HAENGER.
        String k = kurz(id);
        return (id.startsWith("minecraft:") && k.endsWith("_shelf"))
            || (id.startsWith("b7_") && HAENGER.matcher(k).find());
    }
    /** Wohin der Rücken zeigt. Bei Abzügen und Hängeschränken ist das die facing-Richtung. */
    static Direction hinten(BlockState s) {
        // Callers check facing first, because the result is built from it. For a range hood the
        // back is the facing itself; for a photo frame it is the opposite.
        Direction f = facing(s);
        return HAENGER_GEGEN.matcher(kurz(id(s))).find() ? f : f.m_122424_();
    }
    /**
     * Inverse of hinten: chooses the facing that puts the back toward the given direction.
     */
    static BlockState mitHinten(BlockState s, Direction hinten) {
        Direction f = HAENGER_GEGEN.matcher(kurz(id(s))).find() ? hinten : hinten.m_122424_();
        return mit(s, "facing", f.m_7912_());
    }

    static BlockState at(Zugriff a, BlockPos pos) { return a.get(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }

    /**
     * Counts the fest side neighbours, from 0 to 4; the toilet rule compares these counts.
     */
    static int waende(Zugriff a, BlockPos pos) {
        int n = 0;
        for (Direction d : H) if (fest(at(a, pos.m_121945_(d)))) n++;
        return n;
    }

    /**
     * Moves a state: the source gets the removal state and the target gets neu. verschoben keeps
     * the first source across chains. After A moves to B and then B to C, the map holds C to A and
     * no entry for B, so anwenden can still find A's template NBT.
     */
    private static void umziehen(Map<Long, BlockState> a, Map<Long, Long> verschoben, long von, long nach, BlockState neu) {
        a.put(von, Blocks.f_50016_.m_49966_());
        a.put(nach, neu);
        Long urspr = verschoben.remove(von);
        verschoben.put(nach, urspr != null ? urspr : von);
    }

    /**
     * A stair counts as part of the same flight only when it has the same id and half=bottom.
     */
    static boolean gleicheTreppe(BlockState s, String id) { return s != null && id(s).equals(id) && "bottom".equals(wert(s, "half")); }

    /** Breite Wandschilder: {seitliche Ausdehnung, Höhe über dem Block}. */
    static final Map<String, int[]> BREIT = Map.of(
        "b7_ruins:pinboard", new int[]{1, 1},
        "b7_ruins:emergency_sign", new int[]{1, 0});

    /**
     * Checks a rectangle 2*m[0]+1 wide and m[1]+1 high, centred on pos. Every cell needs a fest
     * block on the side opposite hang. Every cell except pos itself and the sign's old position
     * wand must pass leer. For the pinboard {1,1}, that means 3 by 2 = 6 cells.
     */
    static boolean breitOk(Zugriff a, BlockPos pos, Direction hang, int[] m, BlockPos wand) {
        Direction raus = hang.m_122424_();
        Direction seite = hang.m_122427_();
        for (int dy = 0; dy <= m[1]; dy++) {
            for (int dx = -m[0]; dx <= m[0]; dx++) {
                BlockPos p = pos.m_5484_(seite, dx).m_6630_(dy);
                if (!fest(at(a, p.m_121945_(raus)))) return false;
                if (!p.equals(wand) && !(dx == 0 && dy == 0) && !leer(at(a, p))) return false;
            }
        }
        return true;
    }

    /**
     * Visits every input position in ascending key order, not just furniture, and reads through
     * the view. Most branches end with continue. The stove, oldtv, screen and hanging-cabinet
     * steps can fall through to the rules after them.
     */
    static void regeln3(Zugriff a, Map<Long, BlockState> aenderungen, Map<Long, BlockState> blocks,
                        Set<Long> geschuetzt, Setzbar setzbar, Map<Long, Long> verschoben) {
        List<Long> keys = new ArrayList<>(blocks.keySet());
        keys.sort(Long::compare);
        BlockState luft = Blocks.f_50016_.m_49966_();
        for (long key : keys) {
            BlockPos pos = BlockPos.m_122022_(key);
            BlockState s = at(a, pos);
            if (s == null || s.m_60795_()) continue;
            String id = id(s), k = kurz(id);
            // Vanilla shelves are handled like hangers even though they are outside the "b7_"
            // namespaces.
            boolean holz = id.startsWith("minecraft:") && k.endsWith("_shelf");

            // Vanilla-Treppen (unten, gerade) passend zu gleichen Treppen darüber/darunter drehen
            if (id.startsWith("minecraft:") && k.endsWith("_stairs") && "bottom".equals(wert(s, "half"))
                && "straight".equals(wert(s, "shape"))) {
                Direction f = facing(s);
                if (f != null) {
                    // seite is true when an equal stair sits one up in the facing direction or one
                    // down behind. stirn is true when one sits one up behind or one down in front.
                    // A stair that matches only stirn has its facing flipped.
                    boolean seite = gleicheTreppe(at(a, pos.m_121945_(f).m_7494_()), id)
                        || gleicheTreppe(at(a, pos.m_121945_(f.m_122424_()).m_7495_()), id);
                    boolean stirn = gleicheTreppe(at(a, pos.m_121945_(f.m_122424_()).m_7494_()), id)
                        || gleicheTreppe(at(a, pos.m_121945_(f).m_7495_()), id);
                    if (stirn && !seite) {
                        aenderungen.put(key, mit(s, "facing", f.m_122424_().m_7912_()));
                        continue;
                    }
                }
                // Treppe als Sitz vor einem Tisch: vom Tisch weg drehen
                if (f != null && tischArtig(a, pos.m_121945_(f))
                    && frei(at(a, pos.m_121945_(f.m_122424_())))
                    && platte(at(a, pos.m_121945_(f.m_122424_()).m_7495_()))) {
                    // A stair facing a table-like block is turned away from it when the space
                    // behind is free and the block below that space is a floor surface. Stairs
                    // that enter this branch end here in every case.
                    aenderungen.put(key, mit(s, "facing", f.m_122424_().m_7912_()));
                }
                continue;
            }

            // Past this point, only "b7_" ids and vanilla shelves are handled.
            if (!id.startsWith("b7_") && !holz) continue;
            // A position that already holds a moved block is not processed again in this pass.
            if (verschoben.containsKey(key)) continue;
            // NBT marks a position as protected except for EGAL_INHALT names, so those pieces can
            // still be removed when they carry NBT.
            boolean geschuetztHier = geschuetzt.contains(key) && !EGAL_INHALT.matcher(k).find();
            String teil = wert(s, "part");
            Direction f = facing(s);
            // Handles the wide signs listed in BREIT. A sign that fits stays; otherwise it is
            // turned around, and failing that it is shifted by 1, -1, 2, -2 along f.m_122427_(). A
            // target must pass leer, be allowed by setzbar, be unchanged so far, and fit. With no
            // fit the sign is removed, whether or not it carries NBT.
            int[] breit = BREIT.get(id);
            if (breit != null && f != null) {
                if (breitOk(a, pos, f, breit, pos)) continue;
                boolean gedreht = false;
                // zuerst umgedreht versuchen, dann seitlich versetzen
                if (breitOk(a, pos, f.m_122424_(), breit, pos)) {
                    aenderungen.put(key, mit(s, "facing", f.m_122424_().m_7912_()));
                    gedreht = true;
                }
                for (int dx : new int[]{1, -1, 2, -2}) {
                    if (gedreht) break;
                    BlockPos ziel = pos.m_5484_(f.m_122427_(), dx);
                    if (leer(at(a, ziel)) && setzbar.ok(ziel.m_121878_())
                        && !aenderungen.containsKey(ziel.m_121878_()) && breitOk(a, ziel, f, breit, pos)) {
                        umziehen(aenderungen, verschoben, key, ziel.m_121878_(), s);
                        gedreht = true;
                    }
                }
                if (!gedreht) aenderungen.put(key, luft); // kein passender Platz
                continue;
            }
            // A left or right half is paired when the neighbour on either side has the same id and
            // the other part value.
            if (("left".equals(teil) || "right".equals(teil)) && f != null) {
                boolean gepaart = false;
                for (Direction seite : new Direction[]{f.m_122427_(), f.m_122428_()}) {
                    BlockPos np = pos.m_121945_(seite);
                    BlockState n = at(a, np);
                    String nt = n == null ? null : wert(n, "part");
                    gepaart |= n != null && id(n).equals(id) && nt != null && !nt.equals(teil);
                }
                // Hälfte ohne Gegenstück entfernen
                if (!gepaart && !geschuetztHier) aenderungen.put(key, luft);
                // hängende Doppelteile ohne Wand im Rücken ganz entfernen
                if (gepaart && !geschuetztHier && haenger(id)) {
                    // For a paired hanger without a fest block behind it, both halves are removed
                    // when the partner also lacks a fest block behind it.
                    Direction hinten = hinten(s);
                    if (!fest(at(a, pos.m_121945_(hinten)))) for (Direction seite : new Direction[]{f.m_122427_(), f.m_122428_()}) {
                        BlockPos np = pos.m_121945_(seite);
                        BlockState n = at(a, np);
                        if (n != null && id(n).equals(id) && !fest(at(a, np.m_121945_(hinten)))) {
                            aenderungen.put(key, luft);
                            aenderungen.put(np.m_121878_(), luft);
                        }
                    }
                }
                continue;
            }
            // andere Teile mehrteiliger Blöcke bleiben
            if (teil != null) continue;
            // Upper halves are skipped; lower halves and blocks without half continue.
            String half = wert(s, "half");
            if ("upper".equals(half)) continue;

            // Wandschmuck an der Außenseite einer Wand (vorn kein Dach): zwei Blöcke weiter
            // hinter die Wand auf die überdachte Seite versetzen, sonst entfernen
            if (AUSSEN_NICHT.matcher(k).find() && f != null && id.startsWith("b7_")) {
                // An unknown front falls back to the facing. The piece counts as hanging outside
                // when the block on its back side is fest and the space in front is not roofed.
                Direction front = front(s) != null ? front(s) : f;
                Direction drinnen = front.m_122424_();
                if (fest(at(a, pos.m_121945_(drinnen))) && !ueberdacht(a, blocks, pos.m_121945_(front))) {
                    // Two steps toward the back crosses a one-block wall: a frame at z with its
                    // wall at z+1 goes to z+2, with its front turned away from the wall. The
                    // target must be allowed, pass leer and be roofed; otherwise the piece is
                    // removed unless protected.
                    BlockPos g = pos.m_5484_(drinnen, 2);
                    if (setzbar.ok(g.m_121878_()) && leer(at(a, g)) && ueberdacht(a, blocks, g)) {
                        umziehen(aenderungen, verschoben, key, g.m_121878_(), mitFront(s, drinnen));
                        continue;
                    }
                    if (!geschuetztHier) aenderungen.put(key, luft);
                    continue;
                }
            }

            // Lampe in einem Decken- oder Bodenloch: Loch mit dem Nachbarblock schließen
            // oder durch ein verkabeltes Deckenpanel ersetzen
            if (lampeImLoch(id, k)) {
                // platten counts side neighbours that are slabs, stairs or fest; three or more
                // mean the lamp sits in a hole in a ceiling or floor.
                int platten = 0;
                for (Direction d : H) if (platte(at(a, pos.m_121945_(d)))) platten++;
                BlockState unten = at(a, pos.m_7495_());
                BlockState oben = at(a, pos.m_7494_());
                // deckenfrei means free space below, so the lamp hangs in a ceiling hole. wand
                // means a block below and free space above, i.e. a floor hole, and it is kept only
                // when at most two of the four blocks around the level above are fest.
                boolean deckenfrei = frei(unten);
                boolean wand = !deckenfrei && frei(oben) && unten != null && !unten.m_60795_();
                if (wand) {
                    int voll = 0;
                    for (Direction d : H) if (fest(at(a, pos.m_121945_(d).m_7494_()))) voll++;
                    wand = voll <= 2;
                }
                // A floor hole is closed with the most common fest neighbour when there is one.
                // Otherwise, and for ceiling holes, the lamp becomes a wired panel with mount
                // ceiling or floor, keeping its damage and facing. A second block of the same
                // lamp, below a ceiling panel or above a floor panel, is removed. If the panel
                // block is not registered, the lamp goes on to the later rules unchanged.
                if (platten >= 3 && wand) {
                    BlockState gang = bodenNachbar(a, pos);
                    if (gang != null) { aenderungen.put(key, gang); continue; }
                }
                if (platten >= 3 && (deckenfrei || wand)) {
                    BlockState neu = block("b7_decor:lamp_panel_wired");
                    if (neu != null) {
                        neu = mit(neu, "mount", deckenfrei ? "ceiling" : "floor");
                        String dmg = wert(s, "damage");
                        if (dmg != null) neu = mit(neu, "damage", dmg);
                        if (f != null) neu = mit(neu, "facing", f.m_7912_());
                        aenderungen.put(key, neu);
                        BlockPos rest = deckenfrei ? pos.m_7495_() : pos.m_7494_();
                        BlockState restS = at(a, rest);
                        if (restS != null && id(restS).equals(id)) aenderungen.put(rest.m_121878_(), luft);
                        continue;
                    }
                }
            }

            // A frying pan standing on a fest block is removed, protected or not.
            if (k.contains("frying_pan") && fest(at(a, pos.m_7495_()))) { aenderungen.put(key, luft); continue; }

            // Dunstabzug ohne Herd darunter weg
            if (k.contains("range_hood")) {
                // Looks one to three levels below for a cooker name; without one, the hood is
                // removed, protected or not.
                boolean herd = false;
                for (int dy = 1; dy <= 3; dy++) {
                    BlockState o = at(a, pos.m_6625_(dy));
                    herd |= o != null && HERD.matcher(kurz(id(o))).find();
                }
                if (!herd) { aenderungen.put(key, luft); continue; }
            }

            // Benachbarte Toiletten: nur eine bleibt
            if (k.contains("toilet") && !k.contains("sign") && !k.contains("portable")) {
                // Compares this toilet with its eight neighbours on the same level, ignoring a
                // diagonal pair when both orthogonal cells between them are fest. The toilet with
                // fewer or equal walls is removed. Removing this one stops the scan; removing a
                // neighbour lets it go on. A toilet with one wall next to one with two walls is
                // the one that goes.
                boolean weg = false;
                for (int dx = -1; dx <= 1 && !weg; dx++) for (int dz = -1; dz <= 1 && !weg; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos bp = pos.m_7918_(dx, 0, dz);
                    BlockState b = at(a, bp);
                    if (b == null || b.m_60795_()) continue;
                    String kb = kurz(id(b));
                    if (!kb.contains("toilet") || kb.contains("sign") || kb.contains("portable")) continue;
                    if (dx != 0 && dz != 0 && fest(at(a, pos.m_7918_(dx, 0, 0))) && fest(at(a, pos.m_7918_(0, 0, dz)))) continue;
                    // die mit weniger oder gleich vielen Wänden ringsum fliegt
                    if (waende(a, pos) <= waende(a, bp)) { aenderungen.put(key, luft); weg = true; }
                    else aenderungen.put(bp.m_121878_(), luft);
                }
                if (weg) continue;
            }

            // Hängeschrank direkt auf einer Küchenzeile: eine Ebene höher an die Wand hängen
            if (k.contains("kitchen_storage_cabinet") && f != null) {
                // A kitchen storage cabinet standing on a kitchen-row block that is not itself a
                // storage cabinet is lifted one level. The space above must be allowed, pass leer
                // and have a fest block on the back side; otherwise the cabinet falls through to
                // the hanger rule.
                BlockState unter = at(a, pos.m_7495_());
                if (unter != null && istZeile(id(unter)) && !kurz(id(unter)).contains("storage_cabinet")) {
                    BlockPos ziel = pos.m_7494_();
                    if (setzbar.ok(ziel.m_121878_()) && leer(at(a, ziel))
                        && fest(at(a, ziel.m_121945_(hinten(s))))) {
                        umziehen(aenderungen, verschoben, key, ziel.m_121878_(), s);
                        continue;
                    }
                }
            }

            // Hänger ohne Wand im Rücken: zu einer Wand drehen oder seitlich an eine Wand verschieben
            if (haenger(id) && f != null) {
                Direction hinten = hinten(s);
                // Storage cabinets standing on a fest block skip this rule.
                boolean uberHerd = k.contains("storage_cabinet") && fest(at(a, pos.m_7495_()));
                if (!uberHerd && !fest(at(a, pos.m_121945_(hinten)))) {
                    Direction wand = null;
                    // First tries to turn toward the first direction with a fest block on that
                    // side and free space opposite. Failing that, it shifts the unchanged state by
                    // 1, -1, 2, -2 along hinten.m_122427_(). Failing that, it removes the hanger
                    // unless protected.
                    for (Direction d : H) if (fest(at(a, pos.m_121945_(d))) && frei(at(a, pos.m_121945_(d.m_122424_())))) { wand = d; break; }
                    if (wand != null) { aenderungen.put(key, mitHinten(s, wand)); continue; }
                    boolean gerettet = false;
                    for (int dx : new int[]{1, -1, 2, -2}) {
                        BlockPos ziel = pos.m_5484_(hinten.m_122427_(), dx);
                        if (setzbar.ok(ziel.m_121878_()) && leer(at(a, ziel))
                            && fest(at(a, ziel.m_121945_(hinten)))
                            && frei(at(a, ziel.m_121945_(hinten.m_122424_())))) {
                            umziehen(aenderungen, verschoben, key, ziel.m_121878_(), s);
                            gerettet = true;
                            break;
                        }
                    }
                    if (!gerettet && !geschuetztHier) aenderungen.put(key, luft);
                    continue;
                }
            }

            // Fernseher auf festem Boden: auf die nächste Ablage mit Wand dahinter heben
            if (id.endsWith("television") && fest(at(a, pos.m_7495_()))) {
                // Searches a 5 by 5 area on the same level for furniture matching ABLAGE. The top
                // of the candidate must be allowed, pass leer, and have a fest side with free
                // space opposite. The nearest candidate by |dx|+|dz| wins, and the first one found
                // wins a tie, so a shelf at distance 1 beats one at distance 3.
                BlockPos best = null; Direction bestF = null; int bestD = 99;
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    BlockPos sp = pos.m_7918_(dx, 0, dz);
                    BlockState ss = at(a, sp);
                    if (ss == null || ss.m_60795_() || !moebel(ss) || !ABLAGE.matcher(kurz(id(ss))).find()) continue;
                    BlockPos ziel = sp.m_7494_();
                    if (!setzbar.ok(ziel.m_121878_()) || !leer(at(a, ziel))) continue;
                    Direction zur = null;
                    for (Direction d : H) if (fest(at(a, ziel.m_121945_(d))) && frei(at(a, ziel.m_121945_(d.m_122424_())))) { zur = d; break; }
                    if (zur != null && Math.abs(dx) + Math.abs(dz) < bestD) { best = ziel; bestF = zur; bestD = Math.abs(dx) + Math.abs(dz); }
                }
                if (best != null) {
                    // Both branches put the back against the wall at bestF: FRONT_GEGEN ids store
                    // facing=bestF, and all other ids store its opposite.
                    BlockState neu = FRONT_GEGEN.contains(id) ? mit(s, "facing", bestF.m_7912_()) : mit(s, "facing", bestF.m_122424_().m_7912_());
                    umziehen(aenderungen, verschoben, key, best.m_121878_(), neu);
                    continue;
                }
            }

            // Herd an der Wand ohne Abzug darüber: passenden Dunstabzug zwei Blöcke höher setzen
            if (id.startsWith("b7_furniture:") && k.endsWith("_stove") && f != null && FRONT_GEGEN.contains(id)) {
                // vorn holds f, which for a FRONT_GEGEN stove is the side opposite its front, i.e.
                // the side that must be a wall.
                Direction vorn = f;
                BlockPos ueber = pos.m_7494_(), zwei = pos.m_6630_(2);
                boolean hood = false;
                for (int dy = 1; dy <= 3; dy++) {
                    BlockState o = at(a, pos.m_6630_(dy));
                    hood |= o != null && kurz(id(o)).contains("range_hood");
                }
                if (hood) { /* ein Abzug reicht */ }
                else if (fest(at(a, pos.m_121945_(vorn))) && fest(at(a, zwei.m_121945_(vorn)))
                    && leer(at(a, ueber)) && leer(at(a, zwei))
                    && setzbar.ok(zwei.m_121878_())) {
                    // The hood id is derived from the stove id, so "b7_furniture:dark_stove" gives
                    // "b7_furniture:dark_range_hood", with the light hood as fallback. Setting
                    // facing=vorn puts the hood's back on the wall through HAENGER_GEGEN. This
                    // branch does not continue, so the stove still reaches the cabinet rule below.
                    BlockState hv = block(id.replace("_stove", "_range_hood"));
                    if (hv == null) hv = block("b7_furniture:light_range_hood");
                    if (hv != null) aenderungen.put(zwei.m_121878_(), mit(hv, "facing", vorn.m_7912_()));
                }
            }

            // oldtv durch tv_crt ersetzen
            if (id.equals("b7_decor:oldtv") && f != null) {
                // The replacement keeps the facing, and the locals are updated so the screen and
                // cabinet rules below judge the new block.
                BlockState crt = block("b7_ruins:tv_crt");
                if (crt != null) {
                    BlockState neu = mit(crt, "facing", f.m_7912_());
                    aenderungen.put(key, neu);
                    s = neu; id = id(s); k = kurz(id); f = facing(s);
                }
            }

            // Bildschirm mit verstellter Front und freier Rückseite umdrehen
            if (BILDSCHIRM.matcher(k).find() && f != null) {
                // A screen whose front cell is not free and whose back cell is free is turned
                // around.
                Direction sicht = front(s);
                if (sicht != null && !frei(at(a, pos.m_121945_(sicht))) && frei(at(a, pos.m_121945_(sicht.m_122424_())))) {
                    aenderungen.put(key, mitFront(s, sicht.m_122424_()));
                    continue;
                }
            }
            // Sitzreihe, die auf den Rücken einer gleichen Reihe schaut, mit freiem Platz
            // dahinter: umdrehen
            if (SITZREIHE.matcher(k).find() && front(s) != null) {
                // A seat row facing the back of an identical row with the same facing is turned
                // around when the cell behind it and the cell two ahead are free.
                Direction vorn = front(s);
                BlockState nb = at(a, pos.m_121945_(vorn));
                if (nb != null && id(nb).equals(id) && facing(nb) == f
                    && frei(at(a, pos.m_121945_(vorn.m_122424_())))
                    && frei(at(a, pos.m_5484_(vorn, 2)))) {
                    aenderungen.put(key, mitFront(s, vorn.m_122424_()));
                    continue;
                }
            }
            // Schrankfront verstellt: zu einer freien Seite mit Wand im Rücken drehen
            Direction vorn = front(s);
            if (vorn != null && SCHRANK.matcher(k).find() && !GONDEL.matcher(k).find()) {
                BlockPos vp = pos.m_121945_(vorn);
                BlockState da = at(a, vp);
                // A cabinet counts as blocked by a fest block in front. A piece that is not
                // kitchen row also counts as blocked by other furniture in front that is not
                // kitchen row, not the same id, not clutter and not free.
                boolean blockiert = fest(da) || (!istZeile(id) && da != null && moebel(da) && !istZeile(id(da))
                    && !id(da).equals(id) && !KRAM.matcher(kurz(id(da))).find() && !frei(da));
                if (blockiert) {
                    // Turns to the first other direction with free space on that side and a fest
                    // block opposite. For a lower half, an upper half with the same id directly
                    // above is turned with it. If no direction fits, the cabinet stays.
                    for (Direction q : H) {
                        if (q == vorn) continue;
                        if (frei(at(a, pos.m_121945_(q))) && fest(at(a, pos.m_121945_(q.m_122424_())))) {
                            aenderungen.put(key, mitFront(s, q));
                            if ("lower".equals(half)) {
                                BlockState ob = at(a, pos.m_7494_());
                                if (ob != null && id(ob).equals(id) && "upper".equals(wert(ob, "half")))
                                    aenderungen.put(pos.m_7494_().m_121878_(), mitFront(ob, q));
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the default state of a registered block. A null parse result, an unknown id or any
     * exception gives null.
     */
    static BlockState block(String id) {
        try { return Optional.ofNullable(ResourceLocation.m_135820_(id))
            .flatMap(BuiltInRegistries.f_256975_::m_6612_).map(Block::m_49966_).orElse(null); }
        catch (Throwable t) { return null; }
    }

    // ==================================================================
    // Regeln 4: Tischverbindungen zu gleichen Nachbarn setzen, Eckteile ohne Nachbarn vereinzeln.
    static void regeln4(Zugriff a, Map<Long, BlockState> aenderungen, Map<Long, BlockState> blocks) {
        // Visits input positions and changed positions together, so blocks placed by moves are
        // included.
        TreeSet<Long> keys = new TreeSet<>(blocks.keySet());
        keys.addAll(aenderungen.keySet());
        for (long key : keys) {
            BlockPos pos = BlockPos.m_122022_(key);
            BlockState s = at(a, pos);
            if (s == null || s.m_60795_()) continue;
            String id = id(s);
            if (!id.startsWith("b7_")) continue;
            // For each side of a table with connection properties, sets the connection to whether
            // the neighbour there has the same id. The state is written back even when nothing
            // changed.
            if (kurz(id).endsWith("table") && wert(s, "north") != null && wert(s, "east") != null) {
                BlockState neu = s;
                for (Direction d : H) {
                    BlockState n = at(a, pos.m_121945_(d));
                    boolean gleich = n != null && id(n).equals(id);
                    neu = mit(neu, d.m_7912_(), gleich ? "true" : "false");
                }
                aenderungen.put(key, neu);
                continue;
            }
            String teil = wert(s, "part");
            // A corner part with no same-id neighbour on any side becomes "single". If the block
            // has no such value, mit returns the same instance and nothing is recorded.
            if (teil != null && (teil.equals("ne") || teil.equals("nw") || teil.equals("se") || teil.equals("sw"))) {
                int n = 0;
                for (Direction d : H) {
                    BlockState nb = at(a, pos.m_121945_(d));
                    if (nb != null && id(nb).equals(id)) n++;
                }
                if (n == 0) {
                    BlockState neu = mit(s, "part", "single");
                    if (neu != s) aenderungen.put(key, neu);
                }
            }
        }
    }

    /** Blockzustand aus Text der Form id[prop=wert,...], über Catalog211Remap umgeschrieben. */
    static BlockState zustand(String s) {
        // After Catalog211Remap.blockStateString rewrites the text, "b7_ruins:sofa[facing=north]"
        // names the block before "[" and applies each prop=value pair through mit. Pairs are read
        // only when the text ends with "]". Unknown properties or values are ignored; unknown
        // blocks or any exception give null.
        try {
            s = Catalog211Remap.blockStateString(s);
            int b = s.indexOf('[');
            BlockState st = block(b < 0 ? s : s.substring(0, b));
            if (st == null) return null;
            if (b >= 0 && s.endsWith("]"))
                for (String p : s.substring(b + 1, s.length() - 1).split(",")) {
                    int eq = p.indexOf('=');
                    if (eq > 0) st = mit(st, p.substring(0, eq).trim(), p.substring(eq + 1).trim());
                }
            return st;
        } catch (Throwable t) { return null; }
    }
    /** Blockentity-Inhalte verschobener Blöcke, nach Vorlagengröße, Vorlagenposition und Zustand. */
    static final ConcurrentHashMap<String, CompoundTag> INHALT = new ConcurrentHashMap<>();

    /**
     * anwenden stores NBT under the template size, the target's template-local position and the
     * number Block.m_49956_ gives for the target's new state. nachDeko must build the same key
     * from the template, the unprocessed info and the processed state to find the entry.
     */
    static String inhaltSchluessel(int sx, int sy, int sz, long posWeltweit, BlockState zustand) {
        return sx + "," + sy + "," + sz + "|" + posWeltweit + "|" + Block.m_49956_(zustand);
    }

    /** Nach einem Strukturprozessor: gemerkte Inhalte einsetzen, NBT fremder Blöcke verwerfen, Tischverbindungen drehen. */
    public static StructureTemplate.StructureBlockInfo nachDeko(StructureProcessor dekoration,
            StructureTemplate.StructureBlockInfo vor, StructurePlaceSettings settings, StructureTemplate tpl,
            StructureTemplate.StructureBlockInfo nach) {
        // Runs three independent steps, each in its own try, so a failure in one leaves the others
        // in effect.
        if (nach == null || vor == null) return nach;
        StructureTemplate.StructureBlockInfo ersatz = nach;
        try {
            // Stored contents replace the NBT of nach when the template size, position and
            // resulting state all match.
            if (!INHALT.isEmpty() && tpl != null) {
                Vec3i sz = tpl.m_163801_();
                CompoundTag tag = INHALT.get(inhaltSchluessel(
                    sz.m_123341_(), sz.m_123342_(), sz.m_123343_(), vor.f_74675_().m_121878_(), nach.f_74676_()));
                if (tag != null) ersatz = new StructureTemplate.StructureBlockInfo(ersatz.f_74675_(), ersatz.f_74676_(), tag.m_6426_());
            }
        } catch (Throwable ignored) {}
        // NBT verwerfen, wenn der Prozessor den Block gegen einen anderen getauscht hat
        try {
            // Applies only when no stored contents were used. If the processor swapped the block
            // type, the old NBT is dropped so it is not attached to a different block.
            if (ersatz == nach && ersatz.f_74677_() != null && vor.f_74676_() != null
                && vor.f_74676_().m_60734_() != ersatz.f_74676_().m_60734_()) {
                ersatz = new StructureTemplate.StructureBlockInfo(ersatz.f_74675_(), ersatz.f_74676_(), null);
            }
        } catch (Throwable ignored) {}

        try {
            // Tischverbindungen, die Spiegeln und Drehen nicht selbst umsetzen, umrechnen
            // (Spiegeln vor Drehen)
            BlockState ts = ersatz.f_74676_();
            // Applies only to "b7_" tables that carry all four connection properties.
            if (settings != null && AN && ts.m_60734_() != null && id(ts).startsWith("b7_")
                && kurz(id(ts)).endsWith("table")
                && wert(ts, "north") != null && wert(ts, "east") != null
                && wert(ts, "south") != null && wert(ts, "west") != null) {
                Rotation rot = settings.m_74404_();
                Mirror spi = settings.m_74401_();
                if (rot != Rotation.NONE || spi != Mirror.NONE) {
                    // The mirror and rotation are applied first to see whether the block remaps
                    // its connections itself. Only if all four values stay the same is the remap
                    // done here, with the value stored under d moved to
                    // rot.m_55954_(spi.m_54848_(d)). Values are read from ts rather than neu, so a
                    // value just written is not read again as a source.
                    BlockState gewandert = ts.m_60715_(spi).m_60717_(rot);
                    boolean anders = false;
                    for (Direction d : H) anders |= !wert(gewandert, d.m_7912_()).equals(wert(ts, d.m_7912_()));
                    if (!anders) {
                        BlockState neu = ts;
                        for (Direction d : H) neu = mit(neu, rot.m_55954_(spi.m_54848_(d)).m_7912_(), wert(ts, d.m_7912_()));
                        if (neu != ts) ersatz = new StructureTemplate.StructureBlockInfo(ersatz.f_74675_(), neu, ersatz.f_74677_());
                    }
                }
            }
        } catch (Throwable ignored) {}
        return ersatz;
    }

    // ==================================================================
    // Korrekturen je Vorlage (id|sha256) aus b7_korrekturen.tsv:
    // Spalten id, sha256, x, y, z, Blockzustand. Mit b7.korrekturen=false abstellbar.
    private static volatile Map<String, Map<Long, String>> KORREKTUREN;
    /**
     * These reflective handles are looked up on first use and then reused. TEIL_PART comes from
     * the class of the first part element encountered.
     */
    private static Field FELD_TEILE;
    private static Method TEIL_PART;

    /**
     * Loads once and caches the result in KORREKTUREN. Each row becomes an entry under "id|sha256"
     * that maps a packed template-local position to block-state text. Blank lines, lines starting
     * with "#" and rows with fewer than six tab-separated fields are skipped. A failure stops
     * reading but keeps the rows already read, and that map is what gets cached. With
     * b7.korrekturen=false, the cached map is empty.
     */
    static Map<String, Map<Long, String>> korrekturen() {
        Map<String, Map<Long, String>> k = KORREKTUREN;
        if (k != null) return k;
        Map<String, Map<Long, String>> neu = new HashMap<>();
        if (!"false".equals(System.getProperty("b7.korrekturen")))
            try (var in = B7MoebelOrdnung.class.getResourceAsStream("/data/b7_cities/b7_korrekturen.tsv")) {
                if (in != null) {
                    var br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String zeile;
                    while ((zeile = br.readLine()) != null) {
                        if (zeile.isBlank() || zeile.startsWith("#")) continue;
                        String[] f = zeile.split("\t");
                        if (f.length < 6) continue;
                        long pos = BlockPos.m_121882_(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
                        neu.computeIfAbsent(f[0] + "|" + f[1], x -> new HashMap<>()).put(pos, f[5]);
                    }
                }
            } catch (Throwable t) { /* Ressourcenfehler = leere Korrekturliste */ }
        KORREKTUREN = neu;
        return neu;
    }

    /** Setzt die Korrekturen nach dem Schreiben eines Chunks direkt in die Welt. */
    public static DtcV4CatalogTemplateWriter.WriteResult nachSchreiben(DtcV4CatalogTemplateWriter.LoadedBuilding gebaeude,
            ServerLevelAccessor welt, DtcV4CatalogTemplatePlan.ChunkKey chunk,
            DtcV4CatalogTemplateWriter.WriteResult ergebnis) {
        // Returns ergebnis unchanged on every path; the method's only effect is writing blocks
        // into the world. Any failure ends the work silently.
        if (!AN || gebaeude == null || welt == null || chunk == null) return ergebnis;
        try {
            Map<String, Map<Long, String>> korr = korrekturen();
            if (korr.isEmpty()) return ergebnis;
            if (FELD_TEILE == null) {
                Field feld = DtcV4CatalogTemplateWriter.LoadedBuilding.class.getDeclaredField("loadedParts");
                feld.setAccessible(true);
                FELD_TEILE = feld;
            }
            List<?> teile = (List<?>) FELD_TEILE.get(gebaeude);
            if (teile == null) return ergebnis;
            // Chunk limits in block coordinates. Parts and targets outside them are skipped, so
            // each chunk writes only its own blocks.
            int minX = chunk.minBlockX(), maxX = chunk.maxBlockX();
            int minZ = chunk.minBlockZ(), maxZ = chunk.maxBlockZ();
            for (Object teil : teile) {
                if (TEIL_PART == null) {
                    Method m = teil.getClass().getDeclaredMethod("part");
                    m.setAccessible(true);
                    TEIL_PART = m;
                }
                DtcV4CatalogTemplatePlan.PartSlice slice = (DtcV4CatalogTemplatePlan.PartSlice) TEIL_PART.invoke(teil);
                Map<Long, String> fix = korr.get(slice.template().id() + "|" + slice.template().sha256());
                if (fix == null) continue;
                var o = slice.templatePlacementOrigin();
                var wb = slice.worldBounds();
                if (wb.maxX() < minX || wb.minX() > maxX || wb.maxZ() < minZ || wb.minZ() > maxZ) continue;
                // Drehung aus der Lage des Ursprungs an den Weltgrenzen ableiten
                Rotation rot;
                // The rotation follows from which corner of the world bounds the origin sits on;
                // an origin at (maxX, minZ) means CLOCKWISE_90. An origin on none of the four
                // corners skips the part.
                if (o.x() == wb.minX() && o.z() == wb.minZ()) rot = Rotation.NONE;
                else if (o.x() == wb.maxX() && o.z() == wb.minZ()) rot = Rotation.CLOCKWISE_90;
                else if (o.x() == wb.maxX() && o.z() == wb.maxZ()) rot = Rotation.CLOCKWISE_180;
                else if (o.x() == wb.minX() && o.z() == wb.maxZ()) rot = Rotation.COUNTERCLOCKWISE_90;
                else continue;
                BlockPos ursprung = new BlockPos(o.x(), o.y(), o.z());
                for (var e : fix.entrySet()) {
                    // The packed local position is transformed with StructureTemplate.m_74593_ (no
                    // mirror, pivot BlockPos.f_121853_) and then added to the origin.
                    BlockPos ziel = ursprung.m_121955_(StructureTemplate.m_74593_(BlockPos.m_122022_(e.getKey()),
                        Mirror.NONE, rot, BlockPos.f_121853_));
                    if (ziel.m_123341_() < minX || ziel.m_123341_() > maxX
                        || ziel.m_123343_() < minZ || ziel.m_123343_() > maxZ) continue;
                    BlockState neu = zustand(e.getValue());
                    if (neu == null) continue;
                    // The corrected state is turned by the same rotation. If the world already
                    // holds the same block, nothing is written, so a correction that only changes
                    // properties of that block has no effect here.
                    BlockState gedreht = neu.m_60717_(rot);
                    if (welt.m_8055_(ziel).m_60734_() == gedreht.m_60734_()) continue;
                    welt.m_7731_(ziel, gedreht, 18);
                }
            }
        } catch (Throwable ignored) {}
        return ergebnis;
    }

    /**
     * Cache for weltName: the last resolved name and the server object it belongs to.
     */
    private static volatile String regWelt = "welt";
    private static volatile Object regServer;

    /**
     * Read once at class load; when set, anwenden prints one summary line per building.
     */
    static final boolean LOG = Boolean.getBoolean("b7.moebelordnung.log");

    /**
     * ergebnis holds, for each part, states keyed by template-local position that override the
     * template. Parts are merged into one coordinate frame by adding each part's localBounds
     * minimum. The input list is returned as is when AN is off, when there are no changes, or when
     * anything fails; otherwise the method returns new immutable maps with the changes added.
     */
    static List<Map<Long, BlockState>> anwenden(List<DtcV4CatalogTemplatePlan.PartSlice> teile,
                                                List<CompoundTag> tpls,
                                                HolderGetter<Block> holen,
                                                List<Map<Long, BlockState>> ergebnis) {
        if (!AN) return ergebnis;
        try {
            HashMap<Long, BlockState> blocks = new HashMap<>();
            // orte maps a merged position to its part index and local coordinates.
            HashMap<Long, int[]> orte = new HashMap<>();        // weltweit -> [teil, x, y, z]
            // geschuetzt and nbtLookup hold the positions whose template entry carries an "nbt"
            // compound.
            HashSet<Long> geschuetzt = new HashSet<>();
            HashMap<Long, CompoundTag> nbtLookup = new HashMap<>();
            int[][] größen = new int[teile.size()][];
            for (int ti = 0; ti < teile.size(); ti++) {
                CompoundTag tag = tpls.get(ti);
                // "size" is read as an int list, and "palette" and "blocks" as compound lists,
                // using the standard NBT list types 3 and 10.
                ListTag sz = tag.m_128437_("size", 3);
                größen[ti] = new int[]{sz.m_128763_(0), sz.m_128763_(1), sz.m_128763_(2)};
                var L = teile.get(ti).localBounds().minimum();
                ListTag palette = tag.m_128437_("palette", 10);
                BlockState[] pal = new BlockState[palette.size()];
                for (int i = 0; i < palette.size(); i++) pal[i] = NbtUtils.m_247651_(holen, palette.m_128728_(i));
                Map<Long, BlockState> erledigt = ergebnis.get(ti);
                for (Tag bt : tag.m_128437_("blocks", 10)) {
                    CompoundTag blk = (CompoundTag) bt;
                    ListTag p = blk.m_128437_("pos", 3);
                    int lx = p.m_128763_(0), ly = p.m_128763_(1), lz = p.m_128763_(2);
                    // An entry without a usable state index, or with one outside the palette, is
                    // skipped.
                    int pi = blk.m_128425_("state", 99) ? blk.m_128451_("state") : -1;
                    if (pi < 0 || pi >= pal.length) continue;
                    BlockState original = pal[pi];
                    // Earlier overrides for this part win over the template palette.
                    BlockState s = erledigt.getOrDefault(BlockPos.m_121882_(lx, ly, lz), original);
                    long key = BlockPos.m_121882_(L.x() + lx, L.y() + ly, L.z() + lz);
                    // orte is filled before the m_60795_ check, so empty cells of a part still
                    // count as allowed move targets through orte::containsKey, while blocks holds
                    // only other states.
                    orte.put(key, new int[]{ti, lx, ly, lz});
                    if (s.m_60795_()) continue;
                    blocks.put(key, s);
                    if (blk.m_128441_("nbt")) { geschuetzt.add(key); nbtLookup.put(key, blk.m_128469_("nbt")); }
                }
            }

            // Registration runs on every call, and REGISTRIERT drops parts that were already
            // written.
            register(teile, größen);

            // Corrections apply only at positions belonging to this building. Each one replaces or
            // drops the input state, loses NBT protection, and is fed to ordnen so the rules see
            // the corrected surroundings.
            HashMap<Long, BlockState> korrigiert = new HashMap<>();
            Map<String, Map<Long, String>> korr = korrekturen();
            if (!korr.isEmpty()) for (int ti = 0; ti < teile.size(); ti++) {
                BuildingNbtTemplate tpl = teile.get(ti).template();
                Map<Long, String> fix = korr.get(tpl.id() + "|" + tpl.sha256());
                if (fix == null) continue;
                var L = teile.get(ti).localBounds().minimum();
                for (var e : fix.entrySet()) {
                    BlockPos rel = BlockPos.m_122022_(e.getKey());
                    long key = BlockPos.m_121882_(L.x() + rel.m_123341_(), L.y() + rel.m_123342_(), L.z() + rel.m_123343_());
                    if (!orte.containsKey(key)) continue; // nur Positionen dieses Gebäudes
                    BlockState neu = zustand(e.getValue());
                    if (neu == null) continue;
                    korrigiert.put(key, neu);
                    if (neu.m_60795_()) blocks.remove(key); else blocks.put(key, neu);
                    geschuetzt.remove(key);
                }
            }

            HashMap<Long, Long> verschoben = new HashMap<>();
            Map<Long, BlockState> aenderungen = ordnen(blocks, geschuetzt, orte::containsKey, verschoben);
            // Applied after ordnen, so a correction wins even where a rule changed the same
            // position.
            aenderungen.putAll(korrigiert); // Korrekturen haben Vorrang vor den Regeln
            if (LOG && !teile.isEmpty())
                System.out.println("B7_MOEBELORDNUNG " + teile.get(0).template().id()
                    + " teile=" + teile.size() + " bloecke=" + blocks.size()
                    + " aenderungen=" + aenderungen.size() + " korrekturen=" + korrigiert.size());
            if (aenderungen.isEmpty()) return ergebnis;
            // Inhalte verschobener Blöcke für nachDeko merken
            for (var e : verschoben.entrySet()) {
                CompoundTag nbt = nbtLookup.get(e.getValue());
                int[] quelle = orte.get(e.getKey());
                BlockState s = aenderungen.get(e.getKey());
                if (nbt != null && quelle != null && s != null && !s.m_60795_()) {
                    var m = größen[quelle[0]];
                    INHALT.put(inhaltSchluessel(m[0], m[1], m[2],
                        BlockPos.m_121882_(quelle[1], quelle[2], quelle[3]), s), nbt.m_6426_());
                }
            }
            List<Map<Long, BlockState>> ausgabe = new ArrayList<>();
            // Fresh copies keep the caller's maps untouched.
            for (Map<Long, BlockState> m : ergebnis) ausgabe.add(new HashMap<>(m));
            for (var e : aenderungen.entrySet()) {
                int[] o = orte.get(e.getKey());
                if (o == null) continue; // Position gehört zu keinem Teil
                ausgabe.get(o[0]).put(BlockPos.m_121882_(o[1], o[2], o[3]), e.getValue());
            }
            // Map.copyOf and List.copyOf make the result unmodifiable.
            List<Map<Long, BlockState>> fest = new ArrayList<>();
            for (Map<Long, BlockState> m : ausgabe) fest.add(Map.copyOf(m));
            return List.copyOf(fest);
        } catch (Throwable t) {
            // Reports each template id once per process, printing only the stack frames from this
            // class, and returns the input unchanged.
            String id = teile.isEmpty() ? "?" : String.valueOf(teile.get(0).template().id());
            if (FEHLER_GEMELDET.add(id)) {
                System.out.println("B7_MOEBELORDNUNG_FEHLER " + id + " " + t);
                for (StackTraceElement el : t.getStackTrace())
                    if (el.getClassName().contains("B7MoebelOrdnung")) System.out.println("   bei " + el);
            }
            return ergebnis;
        }
    }

    /**
     * Template ids that anwenden has already reported.
     */
    static final Set<String> FEHLER_GEMELDET = ConcurrentHashMap.newKeySet();

    // ==================================================================
    // Gebäuderegister: je Welt eine TSV-Datei mit Position, Drehung, Größe und
    // Weltgrenzen jedes platzierten Teils. Mit b7.register=false abstellbar.
    private static final Set<String> REGISTRIERT = ConcurrentHashMap.newKeySet();
    /** Noch nicht geschriebene Zeilen je Welt. */
    private static final Map<String, StringBuilder> REG_WARTET = new HashMap<>();
    /** Je Ort und Fehlerart nur eine Meldung. */
    private static final Set<String> REG_FEHLER = ConcurrentHashMap.newKeySet();

    /**
     * Finds the running server reflectively, trying the NeoForge hooks class before the Forge one.
     * If neither is found, the last cached name is returned ("welt" at first). For a new server,
     * the name comes from the folder of m_129843_(LevelResource.f_78182_), and characters not
     * allowed in file names are replaced, so "My:World" becomes "My_World".
     */
    static String weltName() {
        Object s = null;
        for (String cls : new String[]{
            "net.neoforged.neoforge.server.ServerLifecycleHooks",
            "net.minecraftforge.server.ServerLifecycleHooks"}) {
            try { s = Class.forName(cls).getMethod("getCurrentServer").invoke(null); break; } catch (Throwable t) {}
        }
        if (s == null) return regWelt;
        if (s == regServer) return regWelt; // gleicher Server: zwischengespeicherter Name
        String w = "welt";
        try {
            // Ordnername der Welt
            Path p = ((MinecraftServer) s)
                .m_129843_(LevelResource.f_78182_)
                .toAbsolutePath().normalize();
            if (p.getFileName() != null) w = p.getFileName().toString();
        } catch (Throwable ignored) {}
        // für Dateinamen unzulässige Zeichen ersetzen
        w = w.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (w.isEmpty()) w = "welt";
        regWelt = w;
        regServer = s;
        return w;
    }

    /** Hängt neu platzierte Teile mit Drehung, Größe und Weltgrenzen an das Register der Welt an. */
    static void register(List<DtcV4CatalogTemplatePlan.PartSlice> teile, int[][] größen) {
        // Disabled by b7.register=false. Within one process, a part is written once for a given
        // world, template id and origin.
        if ("false".equals(System.getProperty("b7.register"))) return;
        try {
            String welt = weltName();
            StringBuilder zeilen = new StringBuilder();
            for (int ti = 0; ti < teile.size(); ti++) {
                var teil = teile.get(ti);
                var o = teil.templatePlacementOrigin();
                var wb = teil.worldBounds();
                String schluessel = welt + "|" + teil.template().id() + "@"
                    + o.x() + "," + o.y() + "," + o.z();
                // A part already registered is skipped. The rotation label below uses the same
                // corner test as nachSchreiben, with "?" for an origin that sits on no corner.
                if (!REGISTRIERT.add(schluessel)) continue;
                // Drehung aus der Lage des Ursprungs an den Weltgrenzen
                String rot = o.x() == wb.minX() && o.z() == wb.minZ() ? "NONE"
                    : o.x() == wb.maxX() && o.z() == wb.minZ() ? "CW90"
                    : o.x() == wb.maxX() && o.z() == wb.maxZ() ? "CW180"
                    : o.x() == wb.minX() && o.z() == wb.maxZ() ? "CCW90" : "?";
                // Writes fifteen tab-separated columns: id, sha256, origin x y z, rotation, size x
                // y z, then world bounds min x y z and max x y z.
                zeilen.append(teil.template().id()).append('\t').append(teil.template().sha256()).append('\t')
                    .append(o.x()).append('\t').append(o.y()).append('\t').append(o.z()).append('\t').append(rot)
                    .append('\t').append(größen[ti][0]).append('\t').append(größen[ti][1]).append('\t').append(größen[ti][2])
                    .append('\t').append(wb.minX()).append('\t').append(wb.minY()).append('\t').append(wb.minZ())
                    .append('\t').append(wb.maxX()).append('\t').append(wb.maxY()).append('\t').append(wb.maxZ())
                    .append('\n');
            }
            regSchreiben(welt, zeilen);
        } catch (Throwable t) {
            regFehler("register", t);
        }
    }

    /**
     * Pending lines are kept per world in REG_WARTET until a write succeeds, so a failed batch is
     * retried together with the next building's lines. Everything here runs under the REG_WARTET
     * lock.
     */
    private static void regSchreiben(String welt, StringBuilder zeilen) {
        synchronized (REG_WARTET) {
            StringBuilder w = REG_WARTET.computeIfAbsent(welt, k -> new StringBuilder());
            w.append(zeilen);
            // With nothing to write, the file is left untouched.
            if (w.length() == 0) return;
            // The file path comes from b7.register.datei with "%s" replaced by the world name; a
            // relative path resolves against the working directory.
            Path p = Path.of(
                System.getProperty("b7.register.datei", "b7_gebaeude_register_%s.tsv")
                    .replace("%s", welt));
            Throwable zuletzt = null;
            // Makes up to four attempts, sleeping 25, 50, 100 and 200 ms after successive failures
            // while still holding the lock. An interrupt restores the flag and stops retrying.
            for (int v = 0; v < 4; v++) {
                try {
                    Files.writeString(p, w.toString(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    // A successful append clears the pending buffer.
                    w.setLength(0);
                    return;
                } catch (Throwable t) {
                    zuletzt = t;
                    try { Thread.sleep(25L << v); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                }
            }
            // Obergrenze gegen unbegrenztes Anwachsen
            if (w.length() > 4_000_000) w.delete(0, w.length() - 4_000_000);
            // Before this report, the trim above keeps only the newest 4,000,000 characters of
            // pending lines, dropping the oldest.
            regFehler(p.toAbsolutePath().toString(), zuletzt);
        }
    }

    /**
     * Prints one message per location and exception class for the life of the process; a null
     * Throwable is reported as "?".
     */
    private static void regFehler(String wo, Throwable t) {
        if (REG_FEHLER.add(wo + "|" + (t == null ? "?" : t.getClass().getName())))
            System.out.println("B7_REGISTER_FEHLER " + wo + " " + t
                + " (wird beim naechsten Gebaeude wiederholt)");
    }
}
