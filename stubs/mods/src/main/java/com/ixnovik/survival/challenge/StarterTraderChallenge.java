// Stand-in for com.ixnovik.survival.challenge.StarterTraderChallenge (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.challenge;

public class StarterTraderChallenge {
}
