// Stand-in for com.ixnovik.survival.recovery.RecoveryLootKeyService (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.recovery;

public class RecoveryLootKeyService {
}
