// Stand-in for de.ixvenia.dtccore.api.mission.MissionRewardReceipt (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api.mission;

public class MissionRewardReceipt {
    public static class Binding {
    }
    public static class Eligibility {
    }
    public static class FrozenStack {
    }
    public static class Key {
    }
    public static class MissionKind {
    }
    public static class Offer {
    }
    public static class Payload {
    }
    public static class PhysicalState {
    }
    public static class Projection {
    }
    public static class ProjectionCompletion {
    }
    public static class Stage {
    }
    public static class TierIntent {
    }
    public static class XpTerms {
    }
}
