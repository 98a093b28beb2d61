// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PotionSplashEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Nothing in this stub sets this, so isCancelled always returns false, unlike Bukkit's event,
     * which has setCancelled.
     */
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    private final Map<LivingEntity, Double> affectedEntities;

    /** affectedEntities maps each entity to its intensity (0 to 1) and is kept as the live map. */
    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> affectedEntities) {
        super(potion);
        this.affectedEntities = affectedEntities;
    }

    @Override
    public ThrownPotion getEntity() {
        return (ThrownPotion) entity;
    }

    public ThrownPotion getPotion() {
        return getEntity();
    }

    public Collection<LivingEntity> getAffectedEntities() {
        return new ArrayList<>(affectedEntities.keySet());
    }

    /** 0 if the entity is not affected. */
    public double getIntensity(LivingEntity entity) {
        return affectedEntities.getOrDefault(entity, 0.0);
    }

    /** An intensity of 0 or less removes the entity from the affected ones. */
    public void setIntensity(LivingEntity entity, double intensity) {
        // A null entity is accepted here, unlike Bukkit, which rejects it with
        // IllegalArgumentException.
        if (intensity <= 0.0) affectedEntities.remove(entity);
        else affectedEntities.put(entity, Math.min(intensity, 1.0));
    }
}
