/*
 * Declares six entity types under the b7_cities namespace and queues each one on a single
 * DeferredRegister. Each public constant goes through registerEntityType, which wraps the builder
 * settings in a supplier. As a result, the builder lambdas run only after register attaches the
 * register to the mod event bus. Callers must invoke register(modBus) during mod setup, because
 * reading a RegistryObject with get() before the registry event has fired fails.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.ride.CarouselEntity;
import com.ixnovik.cities.leisure.ride.SeesawEntity;
import com.ixnovik.cities.leisure.ride.SlideRideEntity;
import com.ixnovik.cities.leisure.ride.SpringRiderEntity;
import com.ixnovik.cities.leisure.ride.SwingEntity;
import com.ixnovik.cities.leisure.seat.SeatEntity;

import java.util.function.UnaryOperator;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds no instances and keeps all of its state in static fields. The first access to any constant
 * therefore runs class initialisation, which queues all six entity types at once.
 */
public final class LeisureEntities {

    /**
     * One register is shared by every entity constant below. It stays only a queue until
     * register(modBus) hands it to the event bus.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
        DeferredRegister.create(Registries.f_256939_, "b7_cities");

    // Sitz-Entity für Sitzblöcke.
    public static final RegistryObject<EntityType<SeatEntity>> SEAT = registerEntityType(
        "seat", SeatEntity::new, MobCategory.MISC,
        b -> b.m_20699_(0.25F, 0.25F)
            .m_20698_()
            .m_20719_()
            .m_20702_(8)
            .m_20717_(20));

    // Schaukel-Sitz.
    public static final RegistryObject<EntityType<SwingEntity>> SWING = registerEntityType(
        "swing", SwingEntity::new, MobCategory.MISC,
        b -> b.m_20699_(0.5F, 0.5F)
            .m_20698_()
            .m_20719_()
            .m_20702_(8)
            .m_20717_(20));

    // Wippe-Sitz.
    public static final RegistryObject<EntityType<SeesawEntity>> SEESAW = registerEntityType(
        "seesaw", SeesawEntity::new, MobCategory.MISC,
        b -> b.m_20699_(0.5F, 0.5F)
            .m_20698_()
            .m_20719_()
            .m_20702_(8)
            .m_20717_(20));

    // Karussell-Sitz.
    public static final RegistryObject<EntityType<CarouselEntity>> CAROUSEL = registerEntityType(
        "carousel", CarouselEntity::new, MobCategory.MISC,
        b -> b.m_20699_(0.5F, 0.5F)
            .m_20698_()
            .m_20719_()
            .m_20702_(8)
            .m_20717_(20));

    // Federwippe.
    public static final RegistryObject<EntityType<SpringRiderEntity>> SPRING_RIDER = registerEntityType(
        "spring_rider", SpringRiderEntity::new, MobCategory.MISC,
        b -> b.m_20699_(0.5F, 0.5F)
            .m_20698_()
            .m_20719_()
            .m_20702_(8)
            .m_20717_(20));

    // Rutschen-Fahrgast; Update in jedem Tick.
    public static final RegistryObject<EntityType<SlideRideEntity>> SLIDE_RIDE = registerEntityType(
        "slide_ride", SlideRideEntity::new, MobCategory.MISC,
        b -> b.m_20699_(0.4F, 0.3F)
            .m_20698_()
            .m_20719_()
            .m_20702_(8)
            .m_20717_(1));

    private LeisureEntities() {
    }

    /**
     * Returns a supplier that starts from m_20704_ with the given factory and category, lets
     * operator apply the per-type chain, and then passes the full id string to m_20712_. Because
     * operator is a UnaryOperator, each lambda must return the builder it receives (or its chained
     * result) so the final call reaches it. SLIDE_RIDE passes 1 to m_20717_, while the other five
     * pass 20.
     */
    private static <E extends Entity> RegistryObject<EntityType<E>> registerEntityType(String name,
                                                                                      EntityType.EntityFactory<E> type,
                                                                                      MobCategory category,
                                                                                      UnaryOperator<EntityType.Builder<E>> operator) {
        // toString yields namespace:path, so name "slide_ride" becomes "b7_cities:slide_ride". The
        // same name also serves as the register key, which keeps the two in step.
        ResourceLocation registryName = new ResourceLocation("b7_cities", name);
        // Nothing is built here, since the chain sits inside the supplier. Registering the same
        // name twice on one DeferredRegister is rejected with an exception.
        return ENTITIES.register(name, () -> operator
            .apply(EntityType.Builder.m_20704_(type, category))
            .m_20712_(registryName.toString()));
    }

    /**
     * Package-private, so it is called from within this package. It must run once with the mod
     * event bus, or none of the six types ever reach the registry.
     */
    static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
