// Part of the b7_survival stand-in (outside code that cannot be had here): the triggers ChallengeService.record takes.
package com.ixnovik.survival.challenge;

/** What advances a challenge. */
public enum ChallengeTrigger { COLLECTED_ITEM, CRAFTED_ITEM, KILLED_ENTITY, TRADER_CONTACT }
