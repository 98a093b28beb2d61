// Stand-in for Paper's API (org.bukkit.util): only the members Pylon Wars calls.
package org.bukkit.util;

import java.util.Objects;

/** A mutable axis-aligned box; expand changes it in place, as Paper does. */
public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }

    /** Grows every side by the amount; a negative amount shrinks, down to the centre. */
    public BoundingBox expand(double expansion) {
        double centerX = (minX + maxX) / 2, centerY = (minY + maxY) / 2, centerZ = (minZ + maxZ) / 2;
        minX = Math.min(minX - expansion, centerX);
        minY = Math.min(minY - expansion, centerY);
        minZ = Math.min(minZ - expansion, centerZ);
        maxX = Math.max(maxX + expansion, centerX);
        maxY = Math.max(maxY + expansion, centerY);
        maxZ = Math.max(maxZ + expansion, centerZ);
        return this;
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Compares with ==, so 0.0 equals -0.0 and a NaN side never matches; Bukkit compares
     * Double.doubleToLongBits, which gives the opposite in both cases.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof BoundingBox box && minX == box.minX && minY == box.minY && minZ == box.minZ
                && maxX == box.maxX && maxY == box.maxY && maxZ == box.maxZ;
    }

    @Override
    public int hashCode() { return Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }

    @Override
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }
}
