/*
 * Pins a gateway generation and its cities' contracts under one hash. Generation binds world,
 * catalog and capital plan to an ordered, non-empty list of distinct city ids. The index
 * constructor requires its entries to name exactly those ids in the same order.
 * fromCompleteContracts builds those entries from contracts after checking world, duplicates and
 * coverage. canonicalRootSha256 hashes the generation root together with each entry, so the index
 * root changes whenever any bound input or contract root does.
 */
package com.ixnovik.cities.city.gateway;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The published index of one complete gateway generation: which world, catalog and capital plan
 * it belongs to, the cities planned for it, and for each city the root of its gateway contract.
 * The road network pins the index by its canonical root.
 */
public record GatewayPublicationIndexV1(Generation generation, List<CityEntry> cities) {
    public static final String SCHEMA = "dtc-cities-gateway-publication-index-v1";

    public GatewayPublicationIndexV1 {
        Objects.requireNonNull(generation, "generation");
        // List.copyOf rejects a null list or null entries and keeps later changes to the caller's
        // list out of the record. Order must match too: entries b, a against planned a, b fail.
        cities = List.copyOf(cities);
        List<String> ids = cities.stream().map(CityEntry::cityId).toList();
        if (!ids.equals(generation.plannedCityIds())) {
            throw new IllegalArgumentException("Gateway index cities differ from the generation's planned cities");
        }
    }

    /**
     * The index of a generation whose every planned city has exactly one contract, in the world
     * of the generation. The entries follow cityIds.
     */
    public static GatewayPublicationIndexV1 fromCompleteContracts(
            Generation generation, List<String> cityIds, List<CityRoadGatewayContractV1> contracts) {
        Objects.requireNonNull(generation, "generation");
        List<String> planned = List.copyOf(cityIds);
        // Order matters here as well as membership, since the entries are built in this order.
        if (!planned.equals(generation.plannedCityIds())) {
            throw new IllegalArgumentException("Contract city ids differ from the generation's planned cities");
        }
        Map<String, CityRoadGatewayContractV1> byCity = new LinkedHashMap<>();
        for (CityRoadGatewayContractV1 contract : contracts) {
            if (!contract.world().equals(generation.world())) {
                throw new IllegalArgumentException("Gateway contract of " + contract.cityPlan().cityId()
                        + " belongs to another world");
            }
            // put returns the previous contract for the same city id, so a second contract for one
            // city fails at once.
            if (byCity.put(contract.cityPlan().cityId(), contract) != null) {
                throw new IllegalArgumentException("Duplicate gateway contract for " + contract.cityPlan().cityId());
            }
        }
        // Catches both a missing contract and one for an unplanned city: planned a, b with
        // contracts for a, c fails here.
        if (!byCity.keySet().equals(Set.copyOf(planned))) {
            throw new IllegalArgumentException("Gateway contracts do not cover exactly the planned cities");
        }
        // Each entry carries its contract's root, so the index root depends on every contract's
        // content.
        return new GatewayPublicationIndexV1(generation, planned.stream()
                .map(id -> new CityEntry(id, byCity.get(id).canonicalRootSha256()))
                .toList());
    }

    /** SHA-256 over the generation root and every city entry in order. */
    public String canonicalRootSha256() {
        // The text is the schema, the generation root, then one line of id, space and contract
        // root per city, each ending in a newline. Reordering cities changes the hash.
        StringBuilder text = new StringBuilder(SCHEMA).append('\n').append(generation.canonicalRootSha256()).append('\n');
        for (CityEntry entry : cities) {
            text.append(entry.cityId()).append(' ').append(entry.contractRootSha256()).append('\n');
        }
        return CityRoadGatewayContractV1.sha256(text.toString());
    }

    /** What a gateway generation is bound to, and the cities planned for it in order. */
    public record Generation(
            CityRoadGatewayContractV1.WorldIdentity world,
            Catalog catalog,
            CapitalPlan capitalPlan,
            List<String> plannedCityIds) {
        public Generation {
            Objects.requireNonNull(world, "world identity");
            Objects.requireNonNull(catalog, "catalog");
            Objects.requireNonNull(capitalPlan, "capital plan");
            plannedCityIds = List.copyOf(plannedCityIds);
            // Duplicates are found by comparing set size with list size: [a, b, a] gives 2 against
            // 3 and fails.
            if (plannedCityIds.isEmpty() || new HashSet<>(plannedCityIds).size() != plannedCityIds.size()) {
                throw new IllegalArgumentException("A gateway generation needs distinct planned cities");
            }
        }

        /** The planned city ids, in order. */
        public List<String> cityIds() {
            return plannedCityIds;
        }

        /** SHA-256 over world, catalog, capital plan and planned cities. */
        public String canonicalRootSha256() {
            // The :generation suffix keeps this text from starting like the index text, which has
            // a newline right after the schema.
            StringBuilder text = new StringBuilder(SCHEMA).append(":generation\n")
                    .append(world.worldIdentityRootSha256()).append('\n')
                    .append(catalog.catalogId()).append(' ').append(catalog.revision()).append(' ')
                    .append(catalog.rootSha256()).append('\n')
                    .append(capitalPlan.schema()).append(' ').append(capitalPlan.revision()).append(' ')
                    .append(capitalPlan.rootSha256()).append('\n');
            plannedCityIds.forEach(id -> text.append(id).append('\n'));
            return CityRoadGatewayContractV1.sha256(text.toString());
        }
    }

    /** The pinned catalog of the world. */
    public record Catalog(String catalogId, int revision, String rootSha256) {
        public Catalog {
            Objects.requireNonNull(catalogId, "catalog id");
            // A revision of 0 or below fails; the root goes through requireSha256 like every other
            // root here.
            if (revision < 1) {
                throw new IllegalArgumentException("Catalog revision must be positive");
            }
            CityRoadGatewayContractV1.requireSha256(rootSha256, "catalog root");
        }
    }

    /** The capital plan the gateways were derived from. */
    public record CapitalPlan(String schema, int revision, String rootSha256) {
        public CapitalPlan {
            Objects.requireNonNull(schema, "capital plan schema");
            if (revision < 1) {
                throw new IllegalArgumentException("Capital plan revision must be positive");
            }
            CityRoadGatewayContractV1.requireSha256(rootSha256, "capital plan root");
        }
    }

    /** One city of the index and the root of its gateway contract. */
    public record CityEntry(String cityId, String contractRootSha256) {
        public CityEntry {
            Objects.requireNonNull(cityId, "city id");
            CityRoadGatewayContractV1.requireSha256(contractRootSha256, "contract root");
        }
    }
}
