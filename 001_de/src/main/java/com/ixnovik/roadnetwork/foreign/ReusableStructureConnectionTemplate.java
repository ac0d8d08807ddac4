/*
 * How every placement of one reusable structure connects to roads. It holds the template identity,
 * the entrance in the canonical frame, the role, the vehicle access and clearances, and an
 * optional explicit road class. The constructor rejects an entrance that is not on an outward face
 * of the identity's canonical footprint. The root covers the identity root and every connection
 * fact, and ResolvedReusableStructureProfile compares it with its receipt.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.StructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/** How every placement of one reusable structure connects: its entrance in the canonical frame and road facts. */
public record ReusableStructureConnectionTemplate(ReusableStructureTemplateIdentity identity,
                                                  RelativeStructureEntry entry, StructureRole role,
                                                  StructureConnectionProfile.Vehicle vehicle,
                                                  Optional<RoadClass> explicitRoadClass) {
    public ReusableStructureConnectionTemplate {
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(vehicle, "vehicle");
        Objects.requireNonNull(explicitRoadClass, "explicitRoadClass");
        // The entrance is checked against the canonical footprint, not a world box, so every
        // placement's translated entrance starts from a valid face.
        if (!entry.isExactOutwardFaceOf(identity.footprint())) {
            throw new IllegalArgumentException("template entrance not on an outward face");
        }
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:reusable-connection-template:v1")
                .put(identity.rootSha256())
                .put(entry.x()).put(entry.y()).put(entry.z()).put(entry.orientation().name()).put(entry.width())
                .put(role.name())
                .put(vehicle.access().name()).put(vehicle.clearanceWidth()).put(vehicle.clearanceHeight())
                .put(explicitRoadClass.map(RoadClass::name).orElse("<none>"))
                .finish();
    }
}
