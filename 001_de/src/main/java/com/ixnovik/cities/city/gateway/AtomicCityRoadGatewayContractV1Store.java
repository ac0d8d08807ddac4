package com.ixnovik.cities.city.gateway;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * The world's per-city gateway contracts under {@code data/b7_cities/gateways/contracts/}, one
 * file per world, city and contract root, each written once.
 */
public final class AtomicCityRoadGatewayContractV1Store {
    private final Path directory;

    public AtomicCityRoadGatewayContractV1Store(Path worldStorageRoot) {
        this.directory = Objects.requireNonNull(worldStorageRoot, "world storage root")
                .resolve("b7_cities").resolve("gateways").resolve("contracts");
    }

    /** Publishes a contract; a contract already stored under its root must be the same. */
    public synchronized void publish(CityRoadGatewayContractV1 contract) {
        Path path = pathFor(contract.world(), contract.cityPlan().cityId(), contract.canonicalRootSha256());
        try {
            GatewayJsonFiles.writeOnce(path, GatewayJsonFiles.contract(contract));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot publish gateway contract " + path, e);
        }
    }

    /** The stored contract of a city under the given root, or empty when none was published. */
    public synchronized Optional<CityRoadGatewayContractV1> open(
            CityRoadGatewayContractV1.WorldIdentity world, String cityId, String contractRootSha256) {
        Path path = pathFor(world, cityId, contractRootSha256);
        try {
            Optional<com.google.gson.JsonObject> json = GatewayJsonFiles.read(path);
            if (json.isEmpty()) {
                return Optional.empty();
            }
            CityRoadGatewayContractV1 contract = GatewayJsonFiles.contract(json.orElseThrow());
            if (!contract.world().equals(world) || !contract.cityPlan().cityId().equals(cityId)
                    || !contract.canonicalRootSha256().equals(contractRootSha256)) {
                throw new IllegalStateException("Stored gateway contract differs from its name: " + path);
            }
            return Optional.of(contract);
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Stored gateway contract is unreadable: " + path, e);
        }
    }

    private Path pathFor(CityRoadGatewayContractV1.WorldIdentity world, String cityId, String rootSha256) {
        CityRoadGatewayContractV1.requireSha256(rootSha256, "contract root");
        // The city id is hashed so any id makes a safe file name.
        String city = CityRoadGatewayContractV1.sha256(Objects.requireNonNull(cityId, "city id")).substring(0, 32);
        return directory.resolve(world.worldIdentityRootSha256().substring(0, 16))
                .resolve(city + "-" + rootSha256 + ".json");
    }
}
