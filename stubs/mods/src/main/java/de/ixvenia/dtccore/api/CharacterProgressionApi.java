// Stand-in for de.ixvenia.dtccore.api.CharacterProgressionApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

public class CharacterProgressionApi {
    public static class AbortMission {
    }
    public static class AcceptMission {
    }
    public static class ActivitySnapshot {
    }
    public static class AwardRequest {
    }
    public static class AwardResult {
    }
    public static class AwardSource {
    }
    public static class BeginMissionPhysical {
    }
    public static class CompleteMissionXp {
    }
    public static class ConfirmPreEnrollment {
    }
    public static class EnrollMission {
    }
    public static class LockMissionUncertain {
    }
    public static class MissionEnrollmentProof {
    }
    public static class MissionReadStatus {
    }
    public static class MissionResult {
    }
    public static class MissionResultCode {
    }
    public static class MissionRevisions {
    }
    public static class MissionSnapshot {
    }
    public static class ProjectMission {
    }
    public static class ProviderWitness {
    }
    public static class ReadyMission {
    }
    public static class RecordMissionPhysical {
    }
    public static class SelectMission {
    }
    public static class Snapshot {
    }
}
