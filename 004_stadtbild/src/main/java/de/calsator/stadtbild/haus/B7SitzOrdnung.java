/*
 * Rearranges furniture in a catalog of block states keyed by packed block positions and returns
 * only the positions it changes, where air means removal. Blocks are classified only by their
 * registry id, through the regex patterns and the two front-direction sets below. ordnen reads
 * every position through a Zugriff that checks its own result map first and the catalog second, so
 * each rule sees what earlier rules already rotated, moved or removed. It runs a per-furniture
 * pass, then a sofa-shape pass, then regeln3 (stairs, wall pieces, lamps, kitchens, screens, half
 * pairs) and regeln4 (table connections, corner parts). plot builds the catalog from a Puffer,
 * runs ordnen and writes the changes back.
 */
package de.calsator.stadtbild.haus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Ordnet Moebel: Stuehle zum Tisch, Schraenke an die Wand, Sofa-Formen passend zu den Nachbarn,
 *  Wandstuecke an Waende. */
public final class B7SitzOrdnung {

    /**
     * Read once when the class loads: an absent property gives null, which is not "false", so the
     * feature is on unless the property is exactly "false".
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.moebelordnung"));
    /**
     * The order matters: several wall searches stop at the first matching side, so ties go to
     * north, then east, south and west.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * The lookbehind keeps "workbench" from counting as a seat, while "bench_wood" or "lab_bench"
     * still match.
     */
    static final Pattern SITZ = Pattern.compile("(sofa|chair|stool|hocker|stuhl|sessel|armchair|(?<!work)bench|sitzbank|couch)");
    /**
     * Matched against the id without namespace; istTisch also requires an own namespace and no
     * KEIN_TISCH match, so "lamp_table" is not a table.
     */
    static final Pattern TISCH = Pattern.compile("(table|tisch|desk|stammtisch|can_zhuo)");
    // Namen mit "table"/"desk", die keine Tische sind:
    static final Pattern KEIN_TISCH = Pattern.compile("(night|bedside|cutting|tennis|billard|pool|lamp)");
    /**
     * Kitchen-row pieces; a table or seat squeezed between two of them is removed, and the cabinet
     * rotation rule leaves row pieces alone.
     */
    static final Pattern ZEILE = Pattern.compile("(kitchen|counter|theke|sink|stove|oven|herd|spuele|cabinetry|coffee_bar|cake_display|fryer|sauce_bar)");
    /**
     * Pieces that belong against a wall; "kitchen", "stove", "oven" and "sink" also appear in
     * ZEILE, so kitchen units are both row and wall pieces.
     */
    static final Pattern WANDMOEBEL = Pattern.compile("(cabinet|shelf|regal|fridge|wardrobe|schrank|kitchen|stove|oven|sink|drawer|bookcase|dresser|kommode|locker|washing|spind)");
    /**
     * Tall pieces that are pushed to a wall when nothing backs them; GONDEL names are exempt, so
     * "store_shelf" or "metal_shelf" may stand free.
     */
    static final Pattern HOCH = Pattern.compile("(storage_cabinet|tall|hochschrank|fridge|kuehlschrank|wardrobe|kleiderschrank|bookcase|bookshelf|cupboard|locker|spind)");
    /**
     * Free-standing shelving and machines; excluded both from the tall-cabinet rule and from the
     * cabinet rotation in regeln3.
     */
    static final Pattern GONDEL = Pattern.compile("(store_shelf|pharmacy_shelf|utility_shelf|metal_shelf|regal_lager|regal_markt|fach_|gondel|rack|vending|automat)");
    /**
     * Items without a meaningful front; the lookbehind stops "cabinet" from matching "bin", while
     * "trash_bin" would still match.
     */
    static final Pattern OHNEFRONT = Pattern.compile("(fallen|trash|bag|sack|muell|(?<!ca)bin|pallet|drum|barrel|carton|crate|box|kiste|lamp|sign|poster|litter|debris|blood|food|bottle|paper|broken|scrap|rubble)");

    /**
     * Only static helpers; no instances.
     */
    private B7SitzOrdnung() {}

    static String id(BlockState s) {
        // A null state maps to the air id so callers can compare and match strings without null
        // checks; otherwise the full registry key such as "b7_ruins:sofa".
        return s == null ? "minecraft:air" : BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()).toString();
    }

    static String kurz(String id) {
        int i = id.indexOf(':');
        // No colon returns the whole string; "b7_ruins:sofa" becomes "sofa".
        return i < 0 ? id : id.substring(i + 1);
    }

    static boolean unser(String id) {
        // Only these three namespaces count as own furniture; "b7_cities:" ids are not matched
        // here, though other helpers test the plain "b7_" prefix.
        return id.startsWith("b7_furniture:") || id.startsWith("b7_decor:") || id.startsWith("b7_ruins:");
    }

    static boolean luft(BlockState s) {
        // Carpets count as open space, so a piece may turn its back to a carpeted cell.
        return s == null || s.m_60795_() || id(s).endsWith("carpet");
    }

    static boolean istTisch(String id) {
        String n = kurz(id);
        // Example: "b7_furniture:oak_desk" passes via "desk"; "b7_decor:lamp_table" matches
        // "table" but also "lamp" in KEIN_TISCH, so it is rejected.
        return unser(id) && TISCH.matcher(n).find() && !KEIN_TISCH.matcher(n).find();
    }

    static boolean istSitz(String id) {
        String n = kurz(id);
        // A name that also matches TISCH or OHNEFRONT is not a seat; "b7_decor:chair" is a seat,
        // "b7_ruins:chair_broken" is not because of "broken".
        return unser(id) && SITZ.matcher(n).find() && !TISCH.matcher(n).find() && !OHNEFRONT.matcher(n).find();
    }

    // Blocks, deren Vorderseite entgegen "facing" zeigt:
    static final Set<String> FRONT_GEGEN = Set.of(
        "b7_furniture:television",
        "b7_decor:bed",
        "b7_decor:indoorgarbagebin",
        "b7_decor:ironsheetstaircase_1",
        "b7_decor:lamp_panel_wired",
        "b7_decor:medical_bed",
        "b7_decor:monitor",
        "b7_decor:shelf_2",
        "b7_decor:stretcher",
        "b7_decor:trashbag_2",
        "b7_furniture:acacia_drawer",
        "b7_furniture:birch_chair",
        "b7_furniture:birch_desk",
        "b7_furniture:birch_drawer",
        "b7_furniture:birch_kitchen_cabinetry",
        "b7_furniture:birch_kitchen_drawer",
        "b7_furniture:birch_kitchen_sink",
        "b7_furniture:birch_storage_cabinet",
        "b7_furniture:black_kitchen_drawer",
        "b7_furniture:black_kitchen_storage_cabinet",
        "b7_furniture:black_sofa",
        "b7_furniture:blue_kitchen_cabinetry",
        "b7_furniture:blue_kitchen_storage_cabinet",
        "b7_furniture:blue_sofa",
        "b7_furniture:brown_sofa",
        "b7_furniture:computer",
        "b7_furniture:dark_freezer",
        "b7_furniture:dark_fridge",
        "b7_furniture:dark_oak_chair",
        "b7_furniture:dark_oak_desk",
        "b7_furniture:dark_oak_drawer",
        "b7_furniture:dark_oak_kitchen_cabinetry",
        "b7_furniture:dark_oak_kitchen_sink",
        "b7_furniture:dark_range_hood",
        "b7_furniture:dark_stove",
        "b7_furniture:gray_kitchen_cabinetry",
        "b7_furniture:gray_kitchen_drawer",
        "b7_furniture:gray_kitchen_sink",
        "b7_furniture:gray_sofa",
        "b7_furniture:green_sofa",
        "b7_furniture:jungle_drawer",
        "b7_furniture:jungle_kitchen_cabinetry",
        "b7_furniture:jungle_kitchen_sink",
        "b7_furniture:light_freezer",
        "b7_furniture:light_fridge",
        "b7_furniture:light_gray_kitchen_sink",
        "b7_furniture:light_gray_sofa",
        "b7_furniture:light_microwave",
        "b7_furniture:light_range_hood",
        "b7_furniture:light_stove",
        "b7_furniture:oak_basin",
        "b7_furniture:oak_chair",
        "b7_furniture:oak_desk",
        "b7_furniture:oak_drawer",
        "b7_furniture:oak_kitchen_cabinetry",
        "b7_furniture:oak_kitchen_drawer",
        "b7_furniture:oak_kitchen_sink",
        "b7_furniture:oak_kitchen_storage_cabinet",
        "b7_furniture:oak_storage_cabinet",
        "b7_furniture:oak_toilet",
        "b7_furniture:red_sofa",
        "b7_furniture:spruce_chair",
        "b7_furniture:spruce_drawer",
        "b7_furniture:spruce_kitchen_cabinetry",
        "b7_furniture:spruce_kitchen_sink",
        "b7_furniture:spruce_storage_cabinet",
        "b7_furniture:white_basin",
        "b7_furniture:white_cooler",
        "b7_furniture:white_kitchen_cabinetry",
        "b7_furniture:white_kitchen_drawer",
        "b7_furniture:white_kitchen_sink",
        "b7_furniture:white_kitchen_storage_cabinet",
        "b7_furniture:white_sofa",
        "b7_furniture:white_toilet",
        "b7_furniture:workbench",
        "b7_ruins:bed_wood__r90",
        "b7_ruins:filing_cabinet__r180",
        "b7_ruins:mattress",
        "b7_ruins:sleeping_bag"
    );
    /**
     * Ids whose front is the facing direction itself; together with FRONT_GEGEN these decide
     * front(), and ids in neither set have no known front.
     */
    static final Set<String> FRONT_VORNE = Set.of(
        "b7_decor:alightswitch",
        "b7_decor:blackboard",
        "b7_decor:blackboard_10",
        "b7_decor:blackboard_2",
        "b7_decor:blackluggage",
        "b7_decor:blood_2",
        "b7_decor:blood_3",
        "b7_decor:book",
        "b7_decor:bucket",
        "b7_decor:bullethole",
        "b7_decor:cabinet",
        "b7_decor:calendar",
        "b7_decor:carton",
        "b7_decor:carton_3",
        "b7_decor:centrifuge",
        "b7_decor:chair",
        "b7_decor:chemicalprotectiveclothing",
        "b7_decor:closestool",
        "b7_decor:coffee_machine",
        "b7_decor:corkboard",
        "b7_decor:crack",
        "b7_decor:crt",
        "b7_decor:desk",
        "b7_decor:desk_3",
        "b7_decor:dolly",
        "b7_decor:draw",
        "b7_decor:draw_2",
        "b7_decor:draw_4",
        "b7_decor:electricbox",
        "b7_decor:exit",
        "b7_decor:fire_extinguisher",
        "b7_decor:firstaidkit",
        "b7_decor:foldingchair",
        "b7_decor:freezer",
        "b7_decor:fridge",
        "b7_decor:fridge_2",
        "b7_decor:gastank",
        "b7_decor:generator",
        "b7_decor:gravestone",
        "b7_decor:greyluggage",
        "b7_decor:hangingclothes",
        "b7_decor:insulationcabinet",
        "b7_decor:jar",
        "b7_decor:knapsack",
        "b7_decor:lamp_desk",
        "b7_decor:lamp_table",
        "b7_decor:lamp_wall_outdoor",
        "b7_decor:lamp_warning",
        "b7_decor:lockers",
        "b7_decor:lockers_2",
        "b7_decor:luggage",
        "b7_decor:medicalbox",
        "b7_decor:metalcabinet",
        "b7_decor:metaldrawer",
        "b7_decor:microscope",
        "b7_decor:microwaveoven",
        "b7_decor:mirror",
        "b7_decor:missingpersonnotice",
        "b7_decor:office_chair",
        "b7_decor:officedrawers_1",
        "b7_decor:officedrawers_2",
        "b7_decor:officepartitiondesk",
        "b7_decor:oildrum",
        "b7_decor:oldtv",
        "b7_decor:plasticbox",
        "b7_decor:plasticbox_2",
        "b7_decor:plasticbox_3",
        "b7_decor:plasticbox_4",
        "b7_decor:plasticchair",
        "b7_decor:pottedplant",
        "b7_decor:pottedplant_2",
        "b7_decor:printer",
        "b7_decor:radiator",
        "b7_decor:radio",
        "b7_decor:recordingmachine",
        "b7_decor:redbrick",
        "b7_decor:redluggage",
        "b7_decor:shelf",
        "b7_decor:shelf_3",
        "b7_decor:shelf_4",
        "b7_decor:sign_board",
        "b7_decor:sign_brass",
        "b7_decor:sign_enamel",
        "b7_decor:sign_info",
        "b7_decor:sign_official",
        "b7_decor:sign_paper",
        "b7_decor:sign_plastic",
        "b7_decor:sign_spray",
        "b7_decor:sign_warning",
        "b7_decor:speaker",
        "b7_decor:stroller",
        "b7_decor:teddybear",
        "b7_decor:theserver",
        "b7_decor:toilet_signs_2",
        "b7_decor:toolbox",
        "b7_decor:trashcan",
        "b7_decor:trashcan_2",
        "b7_decor:twaterpipe_1",
        "b7_decor:twaterpipe_2",
        "b7_decor:vendingmachine",
        "b7_decor:ventilationopening_2",
        "b7_decor:ventilationopening_3",
        "b7_decor:washbasin",
        "b7_decor:washingmachine",
        "b7_decor:waterdispenser",
        "b7_decor:weapon_rack_4",
        "b7_decor:wheelchair",
        "b7_decor:woodencabinet",
        "b7_decor:woodencrate",
        "b7_decor:woodendrawer",
        "b7_furniture:dienst_amt_akten",
        "b7_furniture:dienst_amt_schreibtisch",
        "b7_furniture:dienst_arzt_empfang",
        "b7_furniture:dienst_arzt_liege",
        "b7_furniture:dienst_arzt_medschrank",
        "b7_furniture:dienst_arzt_ultraschall",
        "b7_furniture:dienst_bank_schliessfach",
        "b7_furniture:dienst_fw_atemschutz",
        "b7_furniture:dienst_fw_schlauch",
        "b7_furniture:dienst_fw_spind",
        "b7_furniture:dienst_pol_funk",
        "b7_furniture:dienst_pol_waffenschrank",
        "b7_furniture:dienst_post_postfach",
        "b7_furniture:fach_apo_impfkuehl",
        "b7_furniture:fach_apo_regal",
        "b7_furniture:fach_apo_schubladen",
        "b7_furniture:garage_roller_silver_5x5",
        "b7_furniture:gastro_beer_keg_stack",
        "b7_furniture:gastro_bread_rack",
        "b7_furniture:gastro_cake_display",
        "b7_furniture:gastro_coffee_bar",
        "b7_furniture:gastro_deck_oven",
        "b7_furniture:gastro_fryer",
        "b7_furniture:gastro_glass_shelf",
        "b7_furniture:gastro_hot_counter",
        "b7_furniture:gastro_meat_hooks",
        "b7_furniture:gastro_pizza_oven",
        "b7_furniture:gastro_sauce_bar",
        "b7_furniture:kueche_haengeschrank_weiss",
        "b7_furniture:laden2_wasch_trockner",
        "b7_furniture:markt_crate_stack",
        "b7_furniture:markt_gondola_cans",
        "b7_furniture:markt_gondola_drinks",
        "b7_furniture:markt_gondola_dry",
        "b7_furniture:regal_buch1",
        "b7_furniture:regal_buch2",
        "b7_furniture:regal_elektro1",
        "b7_furniture:regal_elektro2",
        "b7_furniture:regal_lager1",
        "b7_furniture:regal_lager2",
        "b7_furniture:regal_markt1_house",
        "b7_furniture:regal_markt2_cans",
        "b7_furniture:regal_markt2_drinks",
        "b7_furniture:regal_markt2_house",
        "b7_furniture:regal_mode1",
        "b7_furniture:regal_mode2",
        "b7_furniture:saw_blade_grinder",
        "b7_furniture:saw_blade_rack",
        "b7_furniture:saw_chip_boiler",
        "b7_furniture:saw_kiln",
        "b7_furniture:staender_gasmasken",
        "b7_furniture:staender_kleider1",
        "b7_furniture:staender_kleider2",
        "b7_furniture:staender_reagenzglas",
        "b7_furniture:staender_waffen2",
        "b7_furniture:treat_blower",
        "b7_furniture:treat_chem_tank",
        "b7_furniture:treat_control_bank",
        "b7_furniture:treat_filter_module",
        "b7_furniture:treat_fume_hood",
        "b7_furniture:treat_mimic_wall",
        "b7_furniture:treat_pump_vertical",
        "b7_furniture:waschsalon_trockner_turm",
        "b7_furniture:waschsalon_waschreihe",
        "b7_furniture:waterworks_chlorinator",
        "b7_furniture:waterworks_fuse_panel",
        "b7_furniture:waterworks_genset",
        "b7_furniture:waterworks_meter_run",
        "b7_furniture:waterworks_pressure_vessel",
        "b7_furniture:waterworks_pump_set",
        "b7_furniture:waterworks_valve_manifold",
        "b7_ruins:ac_unit",
        "b7_ruins:ammo_can",
        "b7_ruins:armchair",
        "b7_ruins:backpack_dark",
        "b7_ruins:basket",
        "b7_ruins:bed_wood",
        "b7_ruins:bench_concrete",
        "b7_ruins:bench_wood",
        "b7_ruins:bookshelf_wide",
        "b7_ruins:bunk_bed",
        "b7_ruins:cabinet_wide",
        "b7_ruins:cable_spool",
        "b7_ruins:car_battery",
        "b7_ruins:cardboard_box",
        "b7_ruins:chair_broken",
        "b7_ruins:chair_office",
        "b7_ruins:chair_wood",
        "b7_ruins:clothes_rack",
        "b7_ruins:control_console",
        "b7_ruins:copier",
        "b7_ruins:crate_stack",
        "b7_ruins:cupboard_tall",
        "b7_ruins:desk_lamp",
        "b7_ruins:dresser",
        "b7_ruins:electrical_cabinet",
        "b7_ruins:electrical_cabinet_large",
        "b7_ruins:emergency_sign",
        "b7_ruins:filing_cabinet",
        "b7_ruins:filing_cabinet_low",
        "b7_ruins:filing_cabinet_wide",
        "b7_ruins:first_aid_case",
        "b7_ruins:floor_lamp",
        "b7_ruins:forge",
        "b7_ruins:fridge",
        "b7_ruins:gas_cylinders",
        "b7_ruins:generator",
        "b7_ruins:generator_portable",
        "b7_ruins:gun_rack",
        "b7_ruins:hazard_drum",
        "b7_ruins:hospital_bed",
        "b7_ruins:ibc_tank",
        "b7_ruins:iv_stand",
        "b7_ruins:junction_box",
        "b7_ruins:kitchen_cabinet",
        "b7_ruins:kitchen_counter",
        "b7_ruins:kitchen_drawers",
        "b7_ruins:lab_bench",
        "b7_ruins:locker",
        "b7_ruins:locker_yellow",
        "b7_ruins:medical_bag",
        "b7_ruins:medical_cart",
        "b7_ruins:medical_screen",
        "b7_ruins:metal_shelf",
        "b7_ruins:metal_shelf_stocked",
        "b7_ruins:military_crate",
        "b7_ruins:morgue_cabinet",
        "b7_ruins:notice_board",
        "b7_ruins:office_desk",
        "b7_ruins:office_desk_modern",
        "b7_ruins:oil_drum",
        "b7_ruins:pallet_boxes",
        "b7_ruins:pallet_stack",
        "b7_ruins:parts_cabinet",
        "b7_ruins:pharmacy_shelf",
        "b7_ruins:pinboard",
        "b7_ruins:plank_pile",
        "b7_ruins:planter",
        "b7_ruins:plastic_crates",
        "b7_ruins:poster_evacuation",
        "b7_ruins:poster_notice",
        "b7_ruins:poster_quarantine",
        "b7_ruins:public_seats",
        "b7_ruins:radio_old",
        "b7_ruins:rubble_pile",
        "b7_ruins:safe",
        "b7_ruins:safe_small",
        "b7_ruins:sandbags",
        "b7_ruins:server_rack",
        "b7_ruins:sign_biohazard",
        "b7_ruins:sign_danger",
        "b7_ruins:sign_quarantine",
        "b7_ruins:sofa",
        "b7_ruins:stool",
        "b7_ruins:store_shelf",
        "b7_ruins:stove",
        "b7_ruins:suitcase",
        "b7_ruins:supply_crate",
        "b7_ruins:table_metal",
        "b7_ruins:table_wood",
        "b7_ruins:toilet",
        "b7_ruins:tool_chest",
        "b7_ruins:tool_chest_long",
        "b7_ruins:toolbox",
        "b7_ruins:trash_bag",
        "b7_ruins:trash_can",
        "b7_ruins:tv_flat",
        "b7_ruins:tv_large",
        "b7_ruins:utility_cart",
        "b7_ruins:utility_shelf_low",
        "b7_ruins:vending_machine",
        "b7_ruins:wall_clock",
        "b7_ruins:wall_medicine_cabinet",
        "b7_ruins:wall_phone",
        "b7_ruins:wardrobe",
        "b7_furniture:wardrobe",
        "b7_ruins:tv_crt",
        "b7_cities:photo_frame",
        "b7_ruins:warehouse_rack",
        "b7_ruins:warning_light",
        "b7_ruins:washbasin",
        "b7_ruins:washing_machine",
        "b7_ruins:wire_rack",
        "b7_ruins:wood_stove",
        "b7_ruins:wooden_barricade",
        "b7_ruins:wooden_crate",
        "b7_ruins:wrapped_pallet"
    );

    /** Feste Wand: voller Block, aber kein eigenes Moebel, kein Glas. */
    static boolean fest(BlockState s) {
        // A non-wall fails first; then own furniture and ruins blocks and anything with "glass" in
        // its id are excluded, so only foreign solid blocks and full b7_decor blocks remain.
        if (!wand(s)) return false;
        String id = id(s);
        if (id.startsWith("b7_furniture:")) return false;
        if (id.startsWith("b7_ruins:")) return false;
        if (id.contains("glass")) return false;
        return true;
    }

    static boolean wand(BlockState s) {
        if (s == null || s.m_60795_()) return false;
        // Only the id path without namespace is checked for leaves and doors, so these words
        // exclude blocks from any namespace.
        String path = BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()).m_135815_();
        if (path.contains("leaves")) return false;
        if (path.contains("door")) return false; // Tueren sind voll, aber keine Wand
        // The full-block test runs without world context, against an empty block getter at the
        // origin, so it depends only on the state; a null or missing neighbour is never a wall.
        return s.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
    }

    static boolean istZeile(String id) {
        // Namespace check first, then ZEILE on the short name.
        return unser(id) && ZEILE.matcher(kurz(id)).find();
    }

    static boolean moebel(BlockState s) {
        // The id is built twice; carpets from own namespaces are excluded so they never get
        // rotated or removed in the furniture pass.
        return s != null && !s.m_60795_() && unser(id(s)) && !id(s).endsWith("carpet");
    }

    static Direction facing(BlockState s) {
        // Looks the property up by name, so any block with a property called "facing" works,
        // whatever its class.
        Property<?> p = s.m_60734_().m_49965_().m_61081_("facing");
        if (p == null) return null;
        Object v = s.m_61143_(p);
        // Only horizontal directions are returned; a missing property or a vertical facing gives
        // null, which callers treat as "cannot be oriented".
        return (v instanceof Direction d && d.m_122434_().m_122479_()) ? d : null;
    }

    static BlockState mit(BlockState s, String eigenschaft, String wert) {
        Property<?> p = s.m_60734_().m_49965_().m_61081_(eigenschaft);
        // An unknown property name leaves the state unchanged and returns the same instance.
        return p == null ? s : setze(s, p, wert);
    }

    private static <T extends Comparable<T>> BlockState setze(BlockState s, Property<T> p, String wert) {
        // The generic helper binds the value type to the property type; a string the property
        // cannot parse yields the original state, not an exception.
        return p.m_6215_(wert).map(v -> s.m_61124_(p, v)).orElse(s);
    }

    static String wert(BlockState s, String eigenschaft) {
        Property<?> p = s.m_60734_().m_49965_().m_61081_(eigenschaft);
        // Null when the block lacks the property; otherwise the value text in lower case, e.g.
        // "left", "bottom" or "north".
        return p == null ? null : s.m_61143_(p).toString().toLowerCase(Locale.ROOT);
    }

    static Direction front(BlockState s) {
        Direction f = facing(s);
        if (f == null) return null;
        String id = id(s);
        // Blocks listed as facing-against report the opposite side: an oak_chair facing north has
        // its front to the south.
        if (FRONT_GEGEN.contains(id)) return f.m_122424_();
        if (FRONT_VORNE.contains(id)) return f;
        // Without a listing the front stays unknown, and every rule that needs a front skips the
        // block.
        return null; // Front unbekannt
    }

    static BlockState mitFront(BlockState s, Direction front) {
        String id = id(s);
        // Inverse of front(): to give an oak_chair a front to the east, its facing becomes west.
        // Ids in neither set are written as if they faced forward.
        Direction dreh = FRONT_GEGEN.contains(id) ? front.m_122424_() : front;
        // The serialized direction name ("east") is what mit() parses back into the property
        // value.
        return mit(s, "facing", dreh.m_7912_());
    }

    /** Liefert nur die geaenderten Positionen (Luft = entfernt). */
    public static Map<Long, BlockState> ordnen(Map<Long, BlockState> katalog, Set<Long> fernWelt) {
        // Nothing is ever setzbar here, so every move in regeln3 that needs a free target is
        // refused; the moved map is a throwaway.
        return ordnen(katalog, fernWelt, x -> false, new HashMap<>());
    }

    /**
     * Read access by coordinates; null means the position has no entry.
     */
    public interface Zugriff {

        /**
         * Returns the state at the coordinates or null when nothing is known there.
         */
        BlockState get(int x, int y, int z);
    }

    /**
     * Decides whether a block may be moved to a packed position; only consulted for moves and
     * added blocks in regeln3.
     */
    public interface Setzbar {

        /**
         * True if the packed position may receive a block.
         */
        boolean ok(long katalogPos);
    }

    /** {@code fernWelt}: Positionen, die nicht zu Luft werden duerfen; {@code movedMap}: Ziel- auf
     *  Ursprungsposition umgezogener Bloecke. */
    public static Map<Long, BlockState> ordnen(Map<Long, BlockState> katalog, Set<Long> fernWelt, Setzbar setzbar, Map<Long, Long> movedMap) {
        // A TreeMap keeps the result in ascending packed-position order, independent of the
        // catalog's hash order.
        TreeMap<Long, BlockState> out = new TreeMap<>();
        // With the switch off the result is empty, so callers write nothing.
        if (!AN) return out; // abschaltbar mit "-Db7.moebelordnung=false"
        // Changes shadow the catalog: a position set to air in out reads as air, not as its
        // catalog state, so later rules see earlier decisions.
        Zugriff welt = (x, y, z) -> {
            long p = BlockPos.m_121882_(x, y, z);
            BlockState was = out.get(p);
            return was != null ? was : katalog.get(p);
        };
        // Collects only own-namespace, non-air, non-carpet states from the catalog; positions
        // added to out later are not visited by the two loops below.
        List<Long> moebel = new ArrayList<>();
        for (Map.Entry<Long, BlockState> e : katalog.entrySet()) {
            if (moebel(e.getValue())) moebel.add(e.getKey());
        }
        // Sorting the packed positions makes the pass deterministic even though the catalog may be
        // a HashMap.
        moebel.sort(Long::compare);
        for (long p : moebel) {
            BlockPos pos = BlockPos.m_122022_(p);
            BlockState s = welt.get(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            // Re-read through the overlay, because an earlier piece may already have removed this
            // one.
            if (s == null || s.m_60795_()) continue;
            String id = id(s);
            String n = kurz(id);
            // Mehrteilige Moebel bleiben unangetastet:
            if (wert(s, "part") != null || wert(s, "half") != null || wert(s, "type") != null) continue;
            Direction front = front(s);
            // Tables pass even without a known front, so the kitchen-row check below can still
            // remove them; the front check after it then stops them.
            if (front == null && !istTisch(id)) continue;
            // Tisch oder Sitz zwischen zwei Kuechenzeilen-Teilen: entfernen
            if ((istTisch(id) || istSitz(id)) && !istZeile(id) && !fernWelt.contains(p)) {
                // Looks along the x axis first and then the z axis; only both opposite neighbours
                // on the same axis being row pieces counts. Example: a chair at x=5 with sinks at
                // x=4 and x=6 becomes air.
                boolean mitten = false;
                for (int achse = 0; achse < 2 && !mitten; achse++) {
                    Direction quer = achse == 0 ? Direction.EAST : Direction.SOUTH;
                    BlockState o1 = welt.get(pos.m_123341_() + quer.m_122429_(), pos.m_123342_(), pos.m_123343_() + quer.m_122431_());
                    BlockState o2 = welt.get(pos.m_123341_() - quer.m_122429_(), pos.m_123342_(), pos.m_123343_() - quer.m_122431_());
                    // Missing neighbours (null) never count as row pieces.
                    mitten = o1 != null && o2 != null && istZeile(id(o1)) && istZeile(id(o2));
                }
                if (mitten) {
                    out.put(p, Blocks.f_50016_.m_49966_());
                    continue;
                }
            }
            if (front == null) continue;
            // The cells directly in front of and behind the piece, seen from its front.
            BlockState vorn = welt.get(pos.m_123341_() + front.m_122429_(), pos.m_123342_(), pos.m_123343_() + front.m_122431_());
            BlockState hinten = welt.get(pos.m_123341_() - front.m_122429_(), pos.m_123342_(), pos.m_123343_() - front.m_122431_());
            boolean sitz = istSitz(id);
            // Sitz mit dem Ruecken zum Tisch und ohne Tisch vorn: zum Tisch drehen
            if (sitz && hinten != null && istTisch(id(hinten)) && (vorn == null || !istTisch(id(vorn)))) {
                // Example: a chair with its front to the north and a table to its south gets its
                // front turned south, towards the table.
                out.put(p, mitFront(s, front.m_122424_()));
                continue;
            }
            // Wall pieces without a real front, such as a "trash_bin", are not turned away from
            // walls.
            boolean wandM = WANDMOEBEL.matcher(n).find() && !OHNEFRONT.matcher(n).find();
            // Sitz oder Wandmoebel mit Front zur Wand und Platz dahinter: umdrehen
            if ((sitz || wandM) && wand(vorn) && !wand(hinten) && luft(hinten)) {
                // Facing a wall with open space behind: turning around puts the back against the
                // wall and the front into the room.
                out.put(p, mitFront(s, front.m_122424_()));
                continue;
            }
            // Hohe Schraenke ohne Wand und Moebel im Ruecken sowie Wandmoebel vor Tisch/Sitz an eine Wand stellen.
            boolean wandHoch = HOCH.matcher(n).find() && !GONDEL.matcher(n).find() && !sitz && !wand(hinten) && !moebel(hinten);
            // A wall piece standing directly behind a table or seat; seats themselves never
            // qualify.
            boolean wandReihe = wandM && !sitz && moebel(vorn) && (istTisch(id(vorn)) || istSitz(id(vorn)));
            // When the piece is not a tall cabinet, the table or seat in front of it goes instead
            // of the wall piece moving; tall cabinets fall through to the wall search below.
            if (wandReihe && !wandHoch) {
                // Tisch/Sitz vor dem Wandmoebel (und Moebel darauf) entfernen
                long einbau = BlockPos.m_121882_(pos.m_123341_() + front.m_122429_(), pos.m_123342_(), pos.m_123343_() + front.m_122431_());
                // Protected positions in fernWelt are never cleared here; the wall piece stays
                // where it is either way.
                if (!fernWelt.contains(einbau)) {
                    out.put(einbau, Blocks.f_50016_.m_49966_());
                    BlockState aufSitz = welt.get(pos.m_123341_() + front.m_122429_(), pos.m_123342_() + 1, pos.m_123343_() + front.m_122431_());
                    long aufPos = BlockPos.m_121882_(pos.m_123341_() + front.m_122429_(), pos.m_123342_() + 1, pos.m_123343_() + front.m_122431_());
                    // Only own, non-wall furniture on top of the removed piece is cleared, and
                    // only if that position is not protected.
                    if (aufSitz != null && moebel(aufSitz) && !wand(aufSitz) && !fernWelt.contains(aufPos)) {
                        out.put(aufPos, Blocks.f_50016_.m_49966_());
                    }
                }
                continue;
            }
            // Reached for tall cabinets, alone or also standing behind a table or seat.
            if ((wandHoch || wandReihe) && wert(s, "part") == null) {
                Direction wand = null;
                // The first side, in HORIZONTAL order, whose cell is open and whose opposite cell
                // is a wall wins. Example: wall to the west and air to the east picks EAST, so the
                // front points east and the back touches the wall.
                for (Direction seite : HORIZONTAL) {
                    BlockState raum = welt.get(pos.m_123341_() + seite.m_122429_(), pos.m_123342_(), pos.m_123343_() + seite.m_122431_());
                    BlockState aussen = welt.get(pos.m_123341_() - seite.m_122429_(), pos.m_123342_(), pos.m_123343_() - seite.m_122431_());
                    if (wand(aussen) && luft(raum)) {
                        wand = seite;
                        break;
                    }
                }
                if (wand != null) {
                    out.put(p, mitFront(s, wand));
                } else if (!fernWelt.contains(p)) {
                    out.put(p, Blocks.f_50016_.m_49966_());
                }
            }
        }
        // Sofa-Formen nach den Einzelmoebeln an die Nachbarn anpassen:
        for (long p : moebel) {
            // The sofa pass runs after all single-piece rules, so it reads sofas in their already
            // rotated state.
            BlockPos pos = BlockPos.m_122022_(p);
            BlockState s = welt.get(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            // Only ids ending in "_sofa" that have a shape property and a horizontal facing are
            // reshaped.
            if (s == null || s.m_60795_() || !id(s).endsWith("_sofa")) continue;
            String shape = wert(s, "shape");
            Direction f = facing(s);
            if (shape == null || f == null) continue;
            // The two sideways directions relative to the facing; partner() checks each for a
            // matching sofa.
            Direction li = f.m_122427_(), re = f.m_122428_();
            // A partner must be the same id, face the same way and have a shape, so differently
            // coloured sofas never join.
            boolean nl = partner(welt, pos, li, id(s), f), nr = partner(welt, pos, re, id(s), f);
            String neu;
            // Corners keep their shape only while a same-id sofa with a different facing stands
            // directly in front or behind; otherwise they are reshaped like straight pieces.
            if (shape.startsWith("corner")) {
                // Ecke bleibt, solange vorn oder hinten ein gleiches, anders gedrehtes Sofa steht
                boolean zeileEcke = false;
                for (Direction d2 : new Direction[]{f, f.m_122424_()}) {
                    BlockState nb2 = welt.get(pos.m_123341_() + d2.m_122429_(), pos.m_123342_(), pos.m_123343_() + d2.m_122431_());
                    zeileEcke |= nb2 != null && id(nb2).equals(id(s)) && facing(nb2) != null && facing(nb2) != f;
                }
                // Example: three equal sofas in a row facing north: the middle one has both
                // partners and becomes "middle", the ends become "left" or "right".
                neu = zeileEcke ? shape : (nl && nr ? "middle" : nl ? "left" : nr ? "right" : "default");
            } else {
                neu = nl && nr ? "middle" : nl ? "left" : nr ? "right" : "default";
            }
            // Only differing shapes are written, so unchanged sofas do not appear in the result.
            if (!neu.equals(shape)) out.put(p, mit(s, "shape", neu));
        }
        // Any throwable ends the two later passes; entries already written to out stay and the map
        // is still returned.
        try {
            regeln3(welt, out, katalog, fernWelt, setzbar, movedMap);
            regeln4(welt, out, katalog);
        } catch (Throwable ignoriert) {
        }
        return out;
    }

    private static boolean partner(Zugriff welt, BlockPos pos, Direction f, String id, Direction d) {
        BlockState nb = welt.get(pos.m_123341_() + f.m_122429_(), pos.m_123342_(), pos.m_123343_() + f.m_122431_());
        // The direction f is where to look, d the facing the neighbour must share.
        return nb != null && id(nb).equals(id) && facing(nb) == d && wert(nb, "shape") != null;
    }

    /**
     * Wall-hung decoration; the range hood and the hanging kitchen cabinet also appear in
     * HAENGER_GEGEN and get their back from hinten().
     */
    static final Pattern HAENGER = Pattern.compile("(photo_frame|wall_clock|mirror|notice_board|range_hood|kitchen_storage_cabinet)");
    static final Pattern HAENGER_GEGEN = Pattern.compile("(range_hood|kitchen_storage_cabinet)"); // "facing" zeigt zur Wand
    /**
     * Cooking appliances that justify a range hood up to three blocks above.
     */
    static final Pattern HERD = Pattern.compile("(stove|oven|herd|fryer|grill|cooktop)");
    /**
     * Cabinet-like pieces that the regeln3 rotation turns away from walls or other furniture;
     * stoves, ovens and sinks count too.
     */
    static final Pattern SCHRANK = Pattern.compile("(wardrobe|storage_cabinet|fridge|freezer|cabinet|dresser|drawer|bookcase|kommode|locker|washing|stove|oven|sink)");
    /**
     * Low surfaces a floor-standing television can be lifted onto.
     */
    static final Pattern ABLAGE = Pattern.compile("(drawer|dresser|kommode|tv_stand|sideboard|nightstand|bedside|coffee_table|low_cabinet)");
    /**
     * Floor clutter that counts as walkable and empty everywhere it is tested.
     */
    static final Pattern KRAM = Pattern.compile("(carpet|cobweb|litter|scattered|scraps|blood|cans_|loose_pile|clothes_floor|wastepaper|papers|newspaper|short_grass|crack|decal|weeds|puddle|stain)");
    /**
     * Pieces whose protected state in fernWelt is ignored; "_shelf$" only matches names ending in
     * "_shelf".
     */
    static final Pattern EGAL_INHALT = Pattern.compile("(toilet|range_hood|television|basin|frying_pan|_shelf$)");

    /** Begehbar: Luft, Kram oder ein fremder Block ohne Kollision. */
    static boolean frei(BlockState s) {
        // Null or air is walkable.
        if (s == null || s.m_60795_()) return true;
        if (KRAM.matcher(kurz(id(s))).find()) return true; // Teppich, Spinnweben, Abfall
        try {
            // A non-own block with an empty collision shape, such as grass or a flower, is
            // walkable; own blocks never are, even without collision.
            return s.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83281_() && !unser(id(s));
        } catch (Throwable t) {
            // A shape query that throws counts as blocked.
            return false;
        }
    }

    static boolean leer(BlockState s) {
        // Stricter than frei(): a foreign block without collision does not count as empty, only
        // air, cobweb and clutter do.
        return s == null || s.m_60795_() || id(s).equals("minecraft:cobweb") || KRAM.matcher(kurz(id(s))).find();
    }

    /**
     * Broad match; KEINE_DECKENLAMPE removes names that only contain these letters, such as
     * "light_gray_wool" or "lighter".
     */
    static final Pattern LAMPE = Pattern.compile("(lamp|light|leuchte)");
    static final Pattern KEINE_DECKENLAMPE = Pattern.compile("(panel|table|desk|floor_lamp|street|post|outdoor|switch|_sofa|kitchen|freezer|fridge|stove|microwave|lighter|lightning|_bed|carpet|concrete|terracotta|wool|glass)");
    /**
     * "^crt" matches only names starting with crt; "tv_crt" and "oldtv" are listed separately.
     */
    static final Pattern BILDSCHIRM = Pattern.compile("(television|tv_crt|oldtv|^crt|monitor|computer)");
    /**
     * Indoor wall decoration that may not hang on an uncovered outer wall.
     */
    static final Pattern AUSSEN_NICHT = Pattern.compile("(pinboard|notice_board|photo_frame|wall_clock|calendar|kalender)");

    /** Liegt bis 24 Bloecke ueber der Position eine Platte oder Wand? */
    static boolean ueberdacht(Zugriff welt, Map<Long, BlockState> katalog, BlockPos wo) {
        // Checks 24 positions straight up, from one to 24 above; slabs and stairs count as a roof
        // via platte().
        for (int h = 1; h <= 24; h++) {
            if (platte(at(welt, wo.m_6630_(h)))) return true;
        }
        return false;
    }

    /**
     * Rows of connected seats; a row facing the back of an identical row is turned around.
     */
    static final Pattern SITZREIHE = Pattern.compile("(public_seats|waiting_seats|airport_seats)");

    /** Moebeltisch ODER Zaun mit Druckplatte/Teppich/Tisch darauf. */
    static boolean tischArtig(Zugriff welt, BlockPos p) {
        BlockState z = at(welt, p);
        if (z == null || z.m_60795_()) return false;
        String zid = id(z);
        if (istTisch(zid)) return true;
        // Besides real tables, only blocks ending in "_fence" or "_fence_post" can act as a table.
        if (!kurz(zid).endsWith("_fence") && !kurz(zid).endsWith("_fence_post")) return false;
        BlockState drauf = at(welt, p.m_7494_());
        if (drauf == null) return false;
        String d = kurz(id(drauf));
        // A fence with a pressure plate, carpet or table on top counts as a table, so a stair in
        // front of it is treated as a seat.
        return d.endsWith("pressure_plate") || d.endsWith("carpet") || istTisch(id(drauf)) || d.contains("plate");
    }

    /** Feste Wand oder fremde Stufe/Treppe (ohne Glas). */
    static boolean platte(BlockState s) {
        // Any fest block is a slab here; otherwise only foreign, non-glass slabs, stairs or steps
        // qualify.
        if (fest(s)) return true;
        if (s == null || s.m_60795_()) return false;
        String id = id(s);
        if (id.startsWith("b7_furniture:") || id.startsWith("b7_ruins:") || id.contains("glass")) return false;
        String n = kurz(id);
        // The id ends are matched on the short name, so slabs from any namespace except the two
        // furniture ones count.
        return n.endsWith("_slab") || n.endsWith("_stairs") || n.endsWith("slab") || n.endsWith("steps");
    }

    /** Haeufigster fester Nachbarblock in der Ebene. */
    static BlockState bodenNachbar(Zugriff welt, BlockPos center) {
        // Counts identical states among the four side neighbours, considering only fest ones.
        java.util.Map<BlockState, Integer> n = new java.util.HashMap<>();
        for (Direction d : HORIZONTAL) {
            BlockState s = at(welt, center.m_121945_(d));
            if (fest(s)) n.merge(s, 1, Integer::sum);
        }
        // Strictly greater counts win, so ties go to whichever state the hash map yields first.
        // Example: stone, stone, plaster around the hole gives stone with two votes. Null when no
        // neighbour is fest.
        BlockState best = null;
        int beste = 0;
        for (Map.Entry<BlockState, Integer> e : n.entrySet()) {
            if (e.getValue() > beste) {
                best = e.getKey();
                beste = e.getValue();
            }
        }
        return best;
    }

    static boolean lampeImLoch(String id, String n) {
        // Lamps from the decor, cities and behelf namespaces whose name matches LAMPE but none of
        // the exclusions.
        return (id.startsWith("b7_decor:") || id.startsWith("b7_cities:") || id.startsWith("b7_behelf:")) && LAMPE.matcher(n).find() && !KEINE_DECKENLAMPE.matcher(n).find();
    }

    /** Was an der Wand haengt: Vanilla-Regale und eigener Wandschmuck. */
    static boolean haenger(String id) {
        String n = kurz(id);
        // Vanilla ids ending in "_shelf" count as wall pieces without any pattern.
        if (id.startsWith("minecraft:") && n.endsWith("_shelf")) return true;
        // Any "b7_" namespace qualifies here, including "b7_cities:photo_frame".
        return id.startsWith("b7_") && HAENGER.matcher(n).find();
    }

    /** Richtung der Rueckseite eines Wandstuecks. */
    static Direction hinten(BlockState s) {
        Direction f = facing(s);
        // For hood and hanging cabinet the back is the facing itself; for other pieces it is the
        // opposite side.
        return HAENGER_GEGEN.matcher(kurz(id(s))).find() ? f : f.m_122424_();
    }

    static BlockState mitHinten(BlockState s, Direction hinten) {
        // Inverse of hinten(): writes the facing so that hinten() of the result returns the given
        // side.
        return mit(s, "facing", (HAENGER_GEGEN.matcher(kurz(id(s))).find() ? hinten : hinten.m_122424_()).m_7912_());
    }

    static BlockState at(Zugriff welt, BlockPos p) {
        // Shorthand for reading a BlockPos through the overlay.
        return welt.get(p.m_123341_(), p.m_123342_(), p.m_123343_());
    }

    /**
     * Number of fest side neighbours, from zero to four; used to decide which of two adjacent
     * toilets stays.
     */
    static int waende(Zugriff welt, BlockPos p) {
        int n = 0;
        for (Direction d : HORIZONTAL) {
            if (fest(at(welt, p.m_121945_(d)))) n++;
        }
        return n;
    }

    /** Verschiebt einen Block und fuehrt seine Ursprungsposition mit. */
    private static void umziehen(Map<Long, BlockState> out, Map<Long, Long> freesUmwuchten, long von, long ziel, BlockState ware) {
        // The source becomes air first; if source and target were equal the target write below
        // would win.
        out.put(von, Blocks.f_50016_.m_49966_());
        out.put(ziel, ware);
        // Carries the original position forward: moving a block from 10 to 11 and then to 12
        // leaves {12 → 10} and no entry for 11. regeln3 skips catalog positions that are keys of
        // this map.
        Long vorlaeufig = freesUmwuchten.remove(von);
        freesUmwuchten.put(ziel, vorlaeufig != null ? vorlaeufig : von);
    }

    /** Gleiche untere Treppenstufe. */
    static boolean gleicheTreppe(BlockState n, String id) {
        // Same id and lower half; used to detect a neighbouring step of the same staircase.
        return n != null && id(n).equals(id) && "bottom".equals(wert(n, "half"));
    }

    /**
     * Values are {sideways reach, extra height}: the pinboard needs a 3 wide, 2 high area, the
     * emergency sign 3 wide and 1 high.
     */
    static final Map<String, int[]> BREIT = Map.of(
        "b7_ruins:pinboard", new int[]{1, 1},
        "b7_ruins:emergency_sign", new int[]{1, 0}
    );

    /** Breite Tafel: ueber die ganze Flaeche feste Wand dahinter, die Flaeche selbst leer. */
    static boolean breitOk(Zugriff welt, BlockPos w, Direction wand, int[] b, BlockPos tafel) {
        // The wall is sought on the side opposite to the given direction; sideways offsets run
        // along re.
        Direction raum = wand.m_122424_(), re = wand.m_122427_();
        for (int hoch = 0; hoch <= b[1]; hoch++) {
            for (int quer = -b[0]; quer <= b[0]; quer++) {
                // Each cell of the area is shifted sideways by quer and up by hoch from the anchor
                // w.
                BlockPos p = w.m_5484_(re, quer).m_6630_(hoch);
                // Every cell of the area needs a fest block directly behind it, checked before the
                // emptiness test.
                if (!fest(at(welt, p.m_121945_(raum)))) return false;      // Wand direkt dahinter
                // The board's own current cell and the anchor count as occupied by the board, so
                // they are not required to be empty.
                if (p.equals(tafel) || (quer == 0 && hoch == 0)) continue; // die Tafel selbst
                if (!leer(at(welt, p))) return false;                      // restliche Flaeche muss leer sein
            }
        }
        // Example: a pinboard anchored at w checks six cells, quer −1..1 at heights 0 and 1; all
        // need a wall behind, and the five non-anchor cells must be empty.
        return true;
    }

    /**
     * Runs after the furniture and sofa passes on every catalog position, writing into the same
     * out map the overlay reads.
     */
    static void regeln3(Zugriff welt, Map<Long, BlockState> out, Map<Long, BlockState> katalog, Set<Long> fernWelt, Setzbar setzbar, Map<Long, Long> movedMap) {
        // Only catalog keys are visited; blocks moved to new positions are not revisited at their
        // targets unless those were already catalog keys.
        List<Long> alle = new ArrayList<>(katalog.keySet());
        alle.sort(Long::compare); // deterministisch
        BlockState air = Blocks.f_50016_.m_49966_();
        for (long p : alle) {
            BlockPos pos = BlockPos.m_122022_(p);
            BlockState s = at(welt, pos);
            if (s == null || s.m_60795_()) continue;
            String id = id(s), n = kurz(id);
            // Vanilla stairs and vanilla shelves are the only non-own blocks these rules touch.
            boolean treppe = id.startsWith("minecraft:") && n.endsWith("_stairs");
            boolean regal = id.startsWith("minecraft:") && n.endsWith("_shelf");
            // Only straight lower-half stairs are checked; corner or upper stairs fall through to
            // the namespace check and, being vanilla, are skipped.
            if (treppe && "bottom".equals(wert(s, "half")) && "straight".equals(wert(s, "shape"))) {
                Direction f = facing(s);
                if (f != null) {
                    // reiht: a matching step one higher in front or one lower behind, so the stair
                    // follows the run.
                    boolean reiht = gleicheTreppe(at(welt, pos.m_121945_(f).m_7494_()), id) || gleicheTreppe(at(welt, pos.m_121945_(f.m_122424_()).m_7495_()), id);
                    // hindDran: a matching step one higher behind or one lower in front. Example:
                    // in a run rising north, a stair facing south has its higher neighbour behind,
                    // so it is flipped to north.
                    boolean hindDran = gleicheTreppe(at(welt, pos.m_121945_(f.m_122424_()).m_7494_()), id) || gleicheTreppe(at(welt, pos.m_121945_(f).m_7495_()), id);
                    // verkehrt herum in einem Treppenlauf: umdrehen
                    if (hindDran && !reiht) {
                        // Flipped stairs skip the seat check below.
                        out.put(p, mit(s, "facing", f.m_122424_().m_7912_()));
                        continue;
                    }
                }
                // Stufe als Sitz am Tisch: umdrehen, wenn dahinter Platz und Boden ist
                if (f != null && tischArtig(welt, pos.m_121945_(f)) && frei(at(welt, pos.m_121945_(f.m_122424_()))) && platte(at(welt, pos.m_121945_(f.m_122424_()).m_7495_()))) {
                    // The stair's facing side holds a table-like block, the cell behind is
                    // walkable and the cell below that is a slab or wall, so the stair is
                    // reversed.
                    out.put(p, mit(s, "facing", f.m_122424_().m_7912_()));
                }
                // Every straight lower stair ends here, changed or not.
                continue;
            }
            // Nur eigene Bloecke und Vanilla-Regale, die noch nicht umgezogen sind:
            if ((id.startsWith("b7_") || regal) && !movedMap.containsKey(p)) {
            // frost marks protected positions, but only the outdoor-decoration, wall-piece and
            // half-pair removals test it; rotations, moves and the other removals apply to
            // protected positions as well.
            boolean frost = fernWelt.contains(p) && !EGAL_INHALT.matcher(n).find();
            String part = wert(s, "part"), half = wert(s, "half");
            Direction f = facing(s);
            // Boards listed in BREIT with a facing are handled entirely here and skip all other
            // rules.
            int[] b = BREIT.get(id);
            if (b != null && f != null) {
                // A board that already fits keeps its place.
                if (!breitOk(welt, pos, f, b, pos)) {
                    boolean geloest = false;
                    // Flipping is tried first, with the board's own cell counting as part of the
                    // area.
                    if (breitOk(welt, pos, f.m_122424_(), b, pos)) { // umgedreht passt es
                        out.put(p, mit(s, "facing", f.m_122424_().m_7912_()));
                        geloest = true;
                    }
                    // Offsets are tried nearest first, positive side first, along the sideways
                    // direction of the old wall; the loop stops once a flip or move has succeeded.
                    for (int d2 : new int[]{1, -1, 2, -2}) { // entlang der alten Wand verschieben
                        if (geloest) break;
                        BlockPos w = pos.m_5484_(f.m_122427_(), d2);
                        // The target must be empty, setzbar and not already changed by another
                        // rule, and the whole area must fit there; passing pos as tafel lets the
                        // old cell count as free.
                        if (leer(at(welt, w)) && setzbar.ok(w.m_121878_()) && !out.containsKey(w.m_121878_()) && breitOk(welt, w, f, b, pos)) {
                            umziehen(out, movedMap, p, w.m_121878_(), s);
                            geloest = true;
                        }
                    }
                    // A board that fits nowhere is removed, even on a protected position.
                    if (!geloest) out.put(p, air); // kein Platz: entfernen
                }
                continue;
            }
            // Left and right halves with a facing skip this branch and go to the pair check at the
            // end; everything else passes through the rules below in order.
            if (!"left".equals(part) && !"right".equals(part) || f == null) {
                // Other part values such as "middle" or corner parts are left for regeln4.
                if (part != null) continue; // andere Teile bleiben
                // Only lower halves are processed; the cabinet rule below carries a matching upper
                // half along.
                if ("upper".equals(half)) continue; // Oberhaelften folgen ihrer Unterhaelfte
                // Wandschmuck an einer Aussenwand ins Ueberdachte umhaengen oder entfernen
                if (AUSSEN_NICHT.matcher(n).find() && f != null && id.startsWith("b7_")) {
                    // Where the front is unknown, the facing is used as the front.
                    Direction vorn = front(s) != null ? front(s) : f;
                    Direction hn = vorn.m_122424_();
                    // A wall behind and no cover above the cell in front mean the piece hangs on
                    // an outer wall.
                    if (fest(at(welt, pos.m_121945_(hn))) && !ueberdacht(welt, katalog, pos.m_121945_(vorn))) {
                        BlockPos aussen = pos.m_5484_(hn, 2);
                        // The target lies two blocks behind, past the wall; it must be setzbar,
                        // empty and covered. Example: poster at x=5, wall at x=6, target x=7 with
                        // its front east, so the same wall is behind it.
                        if (setzbar.ok(aussen.m_121878_()) && leer(at(welt, aussen)) && ueberdacht(welt, katalog, aussen)) {
                            umziehen(out, movedMap, p, aussen.m_121878_(), mitFront(s, hn));
                            continue;
                        }
                        // Without a covered spot the piece is removed unless protected.
                        if (!frost) out.put(p, air);
                        continue;
                    }
                }
                // Lampe in einer Wandluecke: Loch schliessen oder als Panel montieren
                if (lampeImLoch(id, n)) {
                    // Counts side neighbours that are walls, slabs or stairs; three or more mean
                    // the lamp sits in a wall gap.
                    int wandKontakt = 0;
                    for (Direction q : HORIZONTAL) if (platte(at(welt, pos.m_121945_(q)))) wandKontakt++;
                    BlockState unter = at(welt, pos.m_7495_());
                    BlockState ueber = at(welt, pos.m_7494_());
                    // Nothing solid below means the lamp hangs from a ceiling.
                    boolean decke = frei(unter);
                    // sicher needs a non-free, non-air block below and a walkable cell above.
                    boolean sicher = !decke && frei(ueber) && unter != null && !unter.m_60795_();
                    if (sicher) {
                        int wandDreh = 0;
                        // More than two fest neighbours one level up clears sicher, so filling is
                        // limited to gaps with at most two walls above them.
                        for (Direction q : HORIZONTAL) if (fest(at(welt, pos.m_121945_(q).m_7494_()))) wandDreh++;
                        sicher = wandDreh <= 2;
                    }
                    // A gap in a wall is filled with the most common fest neighbour; if all
                    // contacts were slabs or stairs, bodenNachbar gives null and the panel rule
                    // below is tried.
                    if (wandKontakt >= 3 && sicher) {
                        BlockState ersatz = bodenNachbar(welt, pos);
                        if (ersatz != null) {
                            out.put(p, ersatz); // Loch mit dem Wandmaterial schliessen
                            continue;
                        }
                    }
                    // Ceiling lamps become ceiling panels, standing ones floor panels; if the
                    // panel block is not registered, the lamp continues to the later rules.
                    if (wandKontakt >= 3 && (decke || sicher)) {
                        BlockState panel = block("b7_decor:lamp_panel_wired");
                        if (panel != null) {
                            // Damage and facing are copied only if the lamp has them; mit()
                            // ignores properties the panel lacks.
                            BlockState mit = mit(panel, "mount", decke ? "ceiling" : "floor");
                            String sch = wert(s, "damage");
                            if (sch != null) mit = mit(mit, "damage", sch); // Schaden bleibt
                            if (f != null) mit = mit(mit, "facing", f.m_7912_());
                            out.put(p, mit);
                            // gleiche Lampe auf der Montageseite entfernen
                            BlockPos an = decke ? pos.m_7495_() : pos.m_7494_();
                            // A same-id lamp directly on the mounting side is removed so the panel
                            // does not sit next to a duplicate.
                            BlockState was = at(welt, an);
                            if (was != null && id(was).equals(id)) out.put(an.m_121878_(), air);
                            continue;
                        }
                    }
                }
                // Bratpfanne auf festem Boden entfernen:
                if (n.contains("frying_pan") && fest(at(welt, pos.m_7495_()))) {
                    // Only pans on a fest block are removed; pans on furniture or a counter stay.
                    out.put(p, air);
                    continue;
                }
                // Dunstabzug nur ueber Herd/Grill:
                if (n.contains("range_hood")) {
                    boolean herd = false;
                    // Looks one to three blocks straight down for a cooking appliance.
                    for (int h = 1; h <= 3; h++) herd |= at(welt, pos.m_6625_(h)) != null && HERD.matcher(kurz(id(at(welt, pos.m_6625_(h))))).find();
                    if (!herd) {
                        out.put(p, air);
                        continue;
                    }
                }
                // Benachbarte Toiletten: nur die mit mehr Wandnachbarn bleibt
                if (n.contains("toilet") && !n.contains("sign") && !n.contains("portable")) {
                    // Only the 3×3 ring in the same layer is searched; signs and portable toilets
                    // are ignored on both sides.
                    boolean nimmt = false;
                    scan:
                    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                        // The toilet's own position is not its own neighbour.
                        if (dx == 0 && dz == 0) continue;
                        BlockPos nb = pos.m_7918_(dx, 0, dz);
                        BlockState nbs = at(welt, nb);
                        if (nbs == null || nbs.m_60795_()) continue;
                        String nn2 = kurz(id(nbs));
                        if (!(nn2.contains("toilet") && !nn2.contains("sign") && !nn2.contains("portable"))) continue;
                        // diagonal hinter zwei Waenden zaehlt nicht als Nachbar
                        if (dx != 0 && dz != 0 && fest(at(welt, pos.m_7918_(dx, 0, 0))) && fest(at(welt, pos.m_7918_(0, 0, dz)))) continue;
                        // The toilet with fewer walls, or on a tie this one, goes. Example: one
                        // wall here, two at the neighbour, so this toilet is removed and the scan
                        // stops.
                        if (waende(welt, pos) <= waende(welt, nb)) {
                            out.put(p, air); // wir weg
                            nimmt = true;
                            break scan;
                        } else {
                            // A neighbour with fewer walls is removed and scanning continues, so
                            // one toilet can clear several neighbours; a removed neighbour later
                            // reads as air and is skipped.
                            out.put(nb.m_121878_(), air); // Nachbar weg, wir bleiben
                        }
                    }
                    // A removed toilet skips the remaining rules.
                    if (nimmt) continue;
                }
                // Haengeschrank auf der Kuechenzeile eine Ebene hoeher an die Wand setzen:
                if (n.contains("kitchen_storage_cabinet") && f != null) {
                    BlockState unter = at(welt, pos.m_7495_());
                    // The block below must be a kitchen-row piece that is not itself a storage
                    // cabinet, so stacked cabinets do not climb.
                    if (unter != null && istZeile(id(unter)) && !kurz(id(unter)).contains("storage_cabinet")) {
                        BlockPos ecke = pos.m_7494_();
                        // The cell above must be setzbar and empty, with a fest block on the back
                        // side given by hinten(); the state moves unchanged.
                        if (setzbar.ok(ecke.m_121878_()) && leer(at(welt, ecke)) && fest(at(welt, ecke.m_121945_(hinten(s))))) {
                            umziehen(out, movedMap, p, ecke.m_121878_(), s);
                            continue;
                        }
                    }
                }
                // Wandstuecke haengen an einer Wand:
                if (haenger(id) && f != null) {
                    // The wall side comes from hinten(), so hoods and hanging cabinets look toward
                    // their facing.
                    Direction wand = hinten(s);
                    // A storage cabinet on a fest block stands rather than hangs and needs no wall
                    // behind.
                    boolean aufSchrank = n.contains("storage_cabinet") && fest(at(welt, pos.m_7495_()));
                    if (!aufSchrank && !fest(at(welt, pos.m_121945_(wand)))) {
                        Direction wo = null;
                        // First tries rotating in place: the first side with a fest block and a
                        // walkable opposite cell becomes the back.
                        for (Direction d2 : HORIZONTAL) {
                            if (fest(at(welt, pos.m_121945_(d2))) && frei(at(welt, pos.m_121945_(d2.m_122424_())))) {
                                wo = d2;
                                break;
                            }
                        }
                        if (wo != null) {
                            out.put(p, mitHinten(s, wo));
                            continue;
                        }
                        // seitlich entlang verschieben, bis eine Wand dahinter ist
                        boolean geloest = false;
                        // Then tries shifting along the wall line, nearest first, to a setzbar
                        // empty cell with a fest block behind and walkable space in front.
                        for (int d2 : new int[]{1, -1, 2, -2}) {
                            BlockPos w = pos.m_5484_(wand.m_122427_(), d2);
                            if (setzbar.ok(w.m_121878_()) && leer(at(welt, w)) && fest(at(welt, w.m_121945_(wand))) && frei(at(welt, w.m_121945_(wand.m_122424_())))) {
                                umziehen(out, movedMap, p, w.m_121878_(), s);
                                geloest = true;
                                break;
                            }
                        }
                        // A wall piece that can be neither rotated nor shifted is removed unless
                        // protected; it skips the later rules either way.
                        if (!geloest && !frost) out.put(p, air);
                        continue;
                    }
                }
                // Fernseher auf dem Boden auf die naechste Ablage an einer Wand heben (Radius 2):
                if (n.endsWith("television") && fest(at(welt, pos.m_7495_()))) {
                    // besteT starts above any reachable distance, so the first valid surface
                    // always wins the first comparison.
                    BlockPos gewinnerT = null;
                    Direction wandT = null;
                    int besteT = 99;
                    // Scans the 5×5 square in the television's own layer for own furniture
                    // matching ABLAGE.
                    for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                        BlockPos st = pos.m_7918_(dx, 0, dz);
                        BlockState moe = at(welt, st);
                        if (moe == null || moe.m_60795_() || !moebel(moe) || !ABLAGE.matcher(kurz(id(moe))).find()) continue;
                        BlockPos top = st.m_7494_();
                        // The cell on top of the surface must be setzbar and empty to receive the
                        // television.
                        if (!setzbar.ok(top.m_121878_()) || !leer(at(welt, top))) continue;
                        Direction wand = null;
                        for (Direction d2 : HORIZONTAL) {
                            if (fest(at(welt, top.m_121945_(d2))) && frei(at(welt, top.m_121945_(d2.m_122424_())))) {
                                wand = d2;
                                break;
                            }
                        }
                        if (wand == null) continue;
                        // Manhattan distance with strict less-than, so among equal distances the
                        // first found in scan order (dx, then dz, from −2) wins. Example: a drawer
                        // at (−1,0) beats a dresser at (1,1).
                        int dist = Math.abs(dx) + Math.abs(dz);
                        if (dist < besteT) {
                            besteT = dist;
                            gewinnerT = top;
                            wandT = wand;
                        }
                    }
                    if (gewinnerT != null) {
                        // Facing-against screens get the wall direction as facing so their front
                        // points into the room; others get the opposite.
                        BlockState neu = FRONT_GEGEN.contains(id) ? mit(s, "facing", wandT.m_7912_()) : mit(s, "facing", wandT.m_122424_().m_7912_());
                        umziehen(out, movedMap, p, gewinnerT.m_121878_(), neu);
                        continue;
                    }
                }
                // Herd an der Wand bekommt eine Dunstabzugshaube:
                if (id.startsWith("b7_furniture:") && n.endsWith("_stove") && f != null && FRONT_GEGEN.contains(id)) {
                    // For facing-against stoves the facing points to the wall, so the wall side is
                    // f itself.
                    Direction wandW = f;
                    BlockPos kopf = pos.m_7494_();
                    BlockPos dach = pos.m_6630_(2);
                    boolean esse = false;
                    // An existing hood one to three blocks above stops a second one.
                    for (int h = 1; h <= 3; h++) {
                        BlockState hd = at(welt, pos.m_6630_(h));
                        esse |= hd != null && kurz(id(hd)).contains("range_hood");
                    }
                    // Needs a wall behind the stove and behind the hood cell, empty cells at +1
                    // and +2, and a setzbar hood position at +2.
                    if (!esse && fest(at(welt, pos.m_121945_(wandW))) && fest(at(welt, dach.m_121945_(wandW))) && leer(at(welt, kopf)) && leer(at(welt, dach)) && setzbar.ok(dach.m_121878_())) {
                        // The hood id is derived from the stove id, "b7_furniture:dark_stove"
                        // giving "b7_furniture:dark_range_hood"; the light hood is the fallback
                        // when no such block exists.
                        BlockState hahn = block(id.replace("_stove", "_range_hood"));
                        if (hahn == null) hahn = block("b7_furniture:light_range_hood");
                        // The hood may land on a position outside the catalog; the stove itself
                        // keeps going through the later rules.
                        if (hahn != null) out.put(dach.m_121878_(), mit(hahn, "facing", wandW.m_7912_()));
                    }
                }
                // Alter Fernseher wird zur CRT-Version:
                if (id.equals("b7_decor:oldtv") && f != null) {
                    // Only replaced if the CRT block is registered; the facing is copied.
                    BlockState crt = block("b7_ruins:tv_crt");
                    if (crt != null) {
                        BlockState rs = mit(crt, "facing", f.m_7912_());
                        out.put(p, rs);
                        // The locals switch to the new block so the screen and cabinet rules below
                        // judge the CRT.
                        s = rs;
                        id = id(s);
                        n = kurz(id);
                        f = facing(s);
                    }
                }
                // Bildschirme mit verstellter Front, aber freiem Ruecken: umdrehen
                if (BILDSCHIRM.matcher(n).find() && f != null) {
                    // front() needs a listed id; unlisted screens are skipped.
                    Direction fr = front(s);
                    // The front cell is blocked and the back cell walkable, so turning around
                    // gives the screen room.
                    if (fr != null && !frei(at(welt, pos.m_121945_(fr))) && frei(at(welt, pos.m_121945_(fr.m_122424_())))) {
                        out.put(p, mitFront(s, fr.m_122424_()));
                        continue;
                    }
                }
                // Sitzreihe mit gleicher Reihe direkt davor: umdrehen
                if (SITZREIHE.matcher(n).find() && front(s) != null) {
                    // Uses the row's front direction, then compares the neighbour's facing with
                    // this row's raw facing.
                    Direction f2 = front(s);
                    BlockPos nb = pos.m_121945_(f2);
                    BlockState d2 = at(welt, nb);
                    // The same seat row stands directly in front with the same facing, and both
                    // the cell behind and the cell two ahead are walkable; this row is then turned
                    // around.
                    if (d2 != null && id(d2).equals(id) && facing(d2) == f && frei(at(welt, pos.m_121945_(f2.m_122424_()))) && frei(at(welt, pos.m_5484_(f2, 2)))) {
                        out.put(p, mitFront(s, f2.m_122424_()));
                        continue;
                    }
                }
                // Schrank mit Front gegen Wand oder anderes Moebel: zu einer freien Seite mit Wand dahinter drehen
                Direction vorne = front(s);
                // Cabinet-like pieces with a known front, excluding free-standing shelving.
                if (vorne != null && SCHRANK.matcher(n).find() && !GONDEL.matcher(n).find()) {
                    BlockPos davor = pos.m_121945_(vorne);
                    BlockState u = at(welt, davor);
                    // The front position only matters when it holds a wall, or own non-row
                    // furniture of another id that is not clutter; row pieces themselves never
                    // rotate here.
                    boolean egalLage = !fest(u) && (istZeile(id) || !moebel(u) || istZeile(id(u)) || id(u).equals(id) || KRAM.matcher(kurz(id(u))).find() || frei(u));
                    if (!egalLage) {
                        for (Direction q : HORIZONTAL) {
                            // The first side other than the current front that is walkable with a
                            // fest block opposite becomes the new front.
                            if (q != vorne && frei(at(welt, pos.m_121945_(q))) && fest(at(welt, pos.m_121945_(q.m_122424_())))) {
                                out.put(p, mitFront(s, q));
                                // A lower half takes a matching upper half directly above along,
                                // so a tall piece turns as a whole.
                                if ("lower".equals(half)) {
                                    BlockState o = at(welt, pos.m_7494_());
                                    if (o != null && id(o).equals(id) && "upper".equals(wert(o, "half"))) {
                                        out.put(pos.m_7494_().m_121878_(), mitFront(o, q));
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                // Ends the general branch for every block that reached it.
                continue;
            }
            // Linke/rechte Haelfte: Partner mit anderem Teil daneben?
            int nachbarn = 0;
            // Looks at both sideways neighbours for the same id with a different part value, e.g.
            // a "left" next to a "right".
            for (Direction d2 : new Direction[]{f.m_122427_(), f.m_122428_()}) {
                BlockState nb = at(welt, pos.m_121945_(d2));
                String nbPart = nb == null ? null : wert(nb, "part");
                // The flag is kept as an int, set to one when any partner exists.
                nachbarn |= nb != null && id(nb).equals(id) && nbPart != null && !nbPart.equals(part) ? 1 : 0;
            }
            // A half without a partner is removed unless protected.
            if (nachbarn == 0 && !frost) out.put(p, air); // Haelfte ohne Partner entfernen
            // Wandstueck-Paar ohne Wand dahinter gemeinsam entfernen:
            if (nachbarn != 0 && !frost && haenger(id)) {
                // For paired wall pieces, the pair goes when neither this half nor its mate has a
                // fest block on the back side.
                Direction wand = hinten(s);
                if (!fest(at(welt, pos.m_121945_(wand)))) {
                    for (Direction d2 : new Direction[]{f.m_122427_(), f.m_122428_()}) {
                        BlockPos nb = pos.m_121945_(d2);
                        BlockState mate = at(welt, nb);
                        if (mate != null && id(mate).equals(id) && !fest(at(welt, nb.m_121945_(wand)))) {
                            out.put(p, air);
                            out.put(nb.m_121878_(), air);
                        }
                    }
                }
            }
        }
        }
    }

    /** Standardzustand des Blocks zur ID oder null. */
    static BlockState block(String reg) {
        // Any parse or lookup failure, or an unknown id, yields null, so callers check before
        // using the block.
        try {
            return Optional.ofNullable(ResourceLocation.m_135820_(reg))
                .flatMap(BuiltInRegistries.f_256975_::m_6612_)
                .map(Block::m_49966_).orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Tische verbinden sich mit gleichen Nachbarn; Eckteile ohne gleiche Nachbarn werden einzeln. */
    static void regeln4(Zugriff welt, Map<Long, BlockState> out, Map<Long, BlockState> katalog) {
        // Includes positions only present in out, so moved pieces and added hoods are also
        // connected.
        TreeSet<Long> alle = new TreeSet<>(katalog.keySet());
        alle.addAll(out.keySet());
        for (long p : alle) {
            BlockPos pos = BlockPos.m_122022_(p);
            BlockState s = at(welt, pos);
            if (s == null || s.m_60795_()) continue;
            String id = id(s);
            if (!id.startsWith("b7_")) continue;
            String n = kurz(id);
            // Tables with connection properties are rewritten for all four directions: true
            // exactly where the side neighbour has the same id.
            if (n.endsWith("table") && wert(s, "north") != null && wert(s, "east") != null) {
                BlockState bloss = s;
                for (Direction d4 : HORIZONTAL) {
                    BlockState nb = at(welt, pos.m_121945_(d4));
                    boolean anGleich = nb != null && id(nb).equals(id);
                    // Directions not present as properties are ignored by mit(); the result is
                    // written even when nothing changed.
                    bloss = mit(bloss, d4.m_7912_(), anGleich ? "true" : "false");
                }
                out.put(p, bloss);
                continue;
            }
            String part = wert(s, "part");
            // Only the four corner parts are considered; other part values stay.
            if (part != null && (part.equals("ne") || part.equals("nw") || part.equals("se") || part.equals("sw"))) {
                int naechb = 0;
                for (Direction d4 : HORIZONTAL) {
                    BlockState nb = at(welt, pos.m_121945_(d4));
                    if (nb != null && id(nb).equals(id)) naechb++;
                }
                // A corner with no same-id neighbour on any side becomes a single piece.
                if (naechb == 0) {
                    BlockState einzeln = mit(s, "part", "single");
                    // The identity check skips blocks without a "single" value, since mit() then
                    // returns the same instance.
                    if (einzeln != s) out.put(p, einzeln);
                }
            }
        }
    }

    /**
     * Returns at once when the switch is off; otherwise any throwable ends the work silently,
     * keeping writes already made to the Puffer.
     */
    static void plot(Puffer puffer, Map<String, Integer> counts) {
        if (!AN) return;
        try {
        HashMap<Long, BlockState> katalog = new HashMap<>();
        java.util.HashSet<Long> fernWelt = new java.util.HashSet<>();
        int a = puffer.b7$A(), d = puffer.b7$D();
        // Reads layers from −6 to 29 and x, z from zero up to the two Puffer extents; air and null
        // are left out of the catalog.
        for (int y = -6; y < 30; y++) {
            for (int z = 0; z < d; z++) for (int x = 0; x < a; x++) {
                BlockState s = puffer.holen(x, y, z);
                if (s == null || s.m_60795_()) continue;
                long p = BlockPos.m_121882_(x, y, z);
                katalog.put(p, s);
                String id = id(s);
                // Everything except tables and seats is protected, so only those may become air
                // through rules that respect fernWelt.
                if (!istTisch(id) && !istSitz(id)) fernWelt.add(p); // nur Tische und Sitze duerfen entfernt werden
            }
        }
        // Setzbar ist nur, was innerhalb des Puffers liegt:
        Map<Long, BlockState> out = ordnen(katalog, fernWelt, p -> {
            BlockPos pos = BlockPos.m_122022_(p);
            return pos.m_123341_() >= 0 && pos.m_123341_() < a && pos.m_123343_() >= 0 && pos.m_123343_() < d && pos.m_123342_() >= -6 && pos.m_123342_() < 30;
        }, new HashMap<>());
        // Every changed position is written back, including air for removals.
        for (Map.Entry<Long, BlockState> e : out.entrySet()) {
            BlockPos pos = BlockPos.m_122022_(e.getKey());
            puffer.setzen(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), e.getValue());
        }
        // Adds the number of changed positions under "moebelordnung"; a failing counter map does
        // not affect the written blocks.
        if (!out.isEmpty()) try { counts.merge("moebelordnung", out.size(), Integer::sum); } catch (Throwable zaehlt) {}
        } catch (Throwable ignoriert) {
        }
    }
}
