package b7port.b7_world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Typisierter Welt-Speicher: ein {@link SavedData}-Typ mit Id, Konstruktor und Codec. Die Daten liegen
 * per Codec kodiert unter dem Schluessel {@code data} der Speicherdatei.
 */
public final class B7Speicher<T extends SavedData> {
    /** Ordnet jeder geladenen oder gebauten SavedData-Klasse ihren Speicher zu (fuer {@link #save}). */
    private static final Map<Class<?>, B7Speicher<?>> NACH_KLASSE = new ConcurrentHashMap<>();
    /** Ausweich-Registry fuer das Kodieren, wenn kein Provider uebergeben wird. */
    private static volatile HolderLookup.Provider REG;

    private final ResourceLocation id;
    private final Supplier<T> bau;
    private final Codec<T> codec;

    public B7Speicher(ResourceLocation id, Supplier<T> bau, Codec<T> codec) {
        this.id = id; this.bau = bau; this.codec = codec;
    }

    /** Die DataFixTypes werden nicht verwendet. */
    public B7Speicher(ResourceLocation id, Supplier<T> bau, Codec<T> codec, DataFixTypes fix) {
        this(id, bau, codec);
    }

    public ResourceLocation id() { return id; }

    public Supplier<T> constructor() { return bau; }
    public Codec<T> codec() { return codec; }

    /** Dateiname: Namespace und Pfad, Schraegstriche durch Unterstriche ersetzt. */
    private String name() { return id.m_135827_() + "_" + id.m_135815_().replace('/', '_'); }

    /** Merkt sich den Speicher fuer die Klasse der gefundenen oder gebauten Daten. */
    private T merk(T gefunden) {
        // The key is the exact runtime class; a later storage for the same class replaces the
        // earlier one.
        if (gefunden != null) NACH_KLASSE.put(gefunden.getClass(), this);
        return gefunden;
    }

    private static DynamicOps<Tag> ops(HolderLookup.Provider prov) {
        // With neither a provider nor REG, plain NbtOps are used, and values that need registry
        // lookups cannot be coded.
        HolderLookup.Provider reg = prov != null ? prov : REG;
        return reg != null ? RegistryOps.m_255058_(NbtOps.f_128958_, reg)
            : NbtOps.f_128958_;
    }

    private T lade(CompoundTag tag) {
        Tag data = tag.m_128423_("data");
        // A parse error throws instead of falling back to a new instance.
        return merk(codec.parse(ops(null), data).getOrThrow(false, e -> {}));
    }

    public static <T extends SavedData> T computeIfAbsent(DimensionDataStorage st, B7Speicher<T> s) {
        // merk must run here, or save finds no codec for this class.
        return s.merk(st.m_164861_(s::lade, s.bau, s.name()));
    }

    public static <T extends SavedData> T get(DimensionDataStorage st, B7Speicher<T> s) {
        return s.merk(st.m_164858_(s::lade, s.name()));
    }

    /** Kodiert die Daten mit dem Codec ihres gemerkten Speichers unter {@code data}. */
    public static <T extends SavedData> CompoundTag save(T data, CompoundTag tag, HolderLookup.Provider prov) {
        @SuppressWarnings("unchecked")
        B7Speicher<T> s = (B7Speicher<T>) NACH_KLASSE.get(data.getClass());
        // Saving data that never passed through get or computeIfAbsent fails here.
        if (s == null) throw new IllegalStateException("B7Speicher: kein Typ fuer " + data.getClass().getName());
        tag.m_128365_("data", s.codec.encodeStart(ops(prov), data)
            .getOrThrow(false, e -> {}));
        return tag;
    }

    /** Setzt die Ausweich-Registry. */
    public static void register(HolderLookup.Provider regs) {
        // The field is volatile, so other threads see the new value.
        REG = regs;
    }

}
