// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<CompoundTag> {

    private static final long serialVersionUID = 1L;

    /**
     * Out of range throws here; the game answers an empty tag.
     */
    public CompoundTag m_128728_(int index) {
        return get(index);
    }
}
