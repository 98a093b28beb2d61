/*
 * Immutable mission record: minimum pylon level, XP and upgrade-point rewards, required item count
 * per material.
 */
package at.solmerel.pylonwars.model;

import java.util.Map;

import org.bukkit.Material;

public record MissionDefinition(String id, String displayName, int minPylonLevel, int rewardXp,
                                int rewardUpgradePoints, Map<Material, Integer> requirements) {}
