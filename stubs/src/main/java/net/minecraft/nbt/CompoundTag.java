// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.nbt;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Named values; a missing one reads as 0, "" or an empty list. */
public class CompoundTag implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> tags = new LinkedHashMap<>();

    public void m_128405_(String key, int value) { tags.put(key, value); }
    public void m_128356_(String key, long value) { tags.put(key, value); }
    public void m_128359_(String key, String value) { tags.put(key, value); }
    public void m_128365_(String key, ListTag value) { tags.put(key, value); }

    public int m_128451_(String key) { return tags.get(key) instanceof Integer v ? v : 0; }
    /**
     * An int put under the key reads here as 0, unlike Minecraft, whose numeric getters convert
     * any stored number.
     */
    public long m_128454_(String key) { return tags.get(key) instanceof Long v ? v : 0L; }
    public String m_128461_(String key) { return tags.get(key) instanceof String v ? v : ""; }
    public ListTag m_128437_(String key, int type) { return tags.get(key) instanceof ListTag v ? v : new ListTag(); }

    public boolean m_128441_(String key) { return tags.containsKey(key); }
    public boolean m_128456_() { return tags.isEmpty(); }
}
