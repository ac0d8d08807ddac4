package de.quavero.dtc.biomes.client;

import de.quavero.dtc.biomes.worldgen.DtcV4WorldgenContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Waehlt beim Oeffnen eines frischen "Neue Welt erstellen"-Dialogs das DTC-Preset vor, solange der
 * Weltname leer und das Vanilla-Standardpreset gewaehlt ist.
 */
@Mod.EventBusSubscriber(
        modid = "b7_biomes",
        value = Dist.CLIENT)
public final class DtcWorldPresetSelection {

    private static final ResourceKey<WorldPreset> DTC_OVERWORLD = DtcV4WorldgenContract.WORLD_PRESET;

    /** Bereits behandelte Screen-Instanzen, damit jede hoechstens einmal vorbelegt wird. */
    private static final WeakIdentitySet<CreateWorldScreen> OPENED_SCREENS = new WeakIdentitySet<>();

    private DtcWorldPresetSelection() {
    }

    /** Belegt einen neu geoeffneten {@link CreateWorldScreen} einmalig mit dem DTC-Preset vor. */
    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!(event.getNewScreen() instanceof CreateWorldScreen)) {
            return;
        }
        CreateWorldScreen screen = (CreateWorldScreen) event.getNewScreen();
        // A screen seen before is skipped, so a preset the player chose is not reset when the same
        // instance opens again.
        if (!OPENED_SCREENS.add(screen)) {
            return;
        }

        WorldCreationUiState uiState = screen.m_267748_(); // m_267748_ = getUiState
        // A null preset or a holder without a key yields empty, which counts as not fresh.
        Optional<ResourceKey<WorldPreset>> activePreset = Optional
                .ofNullable(uiState.m_267828_().f_267398_()) // m_267828_ = getWorldType, f_267398_ = preset
                .flatMap(Holder::m_203543_); // m_203543_ = unwrapKey
        // Any typed name or any other preset marks the dialog as touched and leaves it alone.
        if (!isFreshVanillaDialog(uiState.m_267707_(), activePreset)) { // m_267707_ = getName
            return;
        }

        // Without the registry or the DTC preset, nothing changes and the vanilla preset stays
        // selected.
        uiState.m_267573_().m_246480_()
                .m_254861_(Registries.f_256729_) // f_256729_ = WORLD_PRESET
                .flatMap(registry -> registry.m_254902_(DTC_OVERWORLD))
                .ifPresent(entry -> uiState.m_267576_(new WorldCreationUiState.WorldTypeEntry(entry))); // m_267576_ = setWorldType
    }

    /** True bei leerem Weltnamen und gewaehltem Vanilla-Standardpreset. */
    static boolean isFreshVanillaDialog(
            String currentName,
            Optional<ResourceKey<WorldPreset>> activePreset) {
        // currentName must not be null.
        return currentName.isEmpty()
                && activePreset.filter(WorldPresets.f_226437_::equals).isPresent();
    }

    /**
     * Menge nach Identitaet mit schwachen Referenzen; {@link #add} liefert nur fuer neue Elemente
     * {@code true}.
     */
    static final class WeakIdentitySet<T> {

        /**
         * Weak references let closed screens be collected; lookups compare with ==, not equals.
         */
        private final List<WeakReference<T>> entries = new ArrayList<>();

        synchronized boolean add(T value) {
            boolean alreadyPresent = false;
            // Walking backwards lets remove(i) drop cleared references without skipping entries;
            // the loop never stops early, so every call purges all of them.
            for (int i = entries.size() - 1; i >= 0; i--) {
                T held = entries.get(i).get();
                if (held == null) {
                    entries.remove(i); // eingesammelte Referenz entfernen
                } else if (held == value) {
                    alreadyPresent = true;
                }
            }
            if (!alreadyPresent) {
                entries.add(new WeakReference<>(value));
            }
            return !alreadyPresent;
        }
    }
}
