// Stand-in for Paper's API (org.bukkit.block.data.type): only the members Pylon Wars calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface RespawnAnchor extends BlockData {
    int getCharges();
}
