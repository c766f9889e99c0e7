package com.allenix.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a node graph for terrain generation.
 * Contains all nodes and their connections.
 */
public class NodeGraph {
    
    private String name;
    private List<NodeDef> nodes;
    private List<ConnectionDef> connections;
    private Map<String, Object> metadata;

    /**
     * 懒构建索引缓存: nodeId → NodeDef
     */
    private transient volatile Map<String, NodeDef> nodeIndex;

    /**
     * 懒构建的入边索引: toNodeId → [toPort] → List&lt;ConnectionDef&gt;
     */
    private transient volatile Map<String, Map<String, List<ConnectionDef>>> incomingIndex;

    /**
     * Starts dirty so the first lookup builds both indexes; setNodes and setConnections set it
     * again.
     */
    private transient volatile boolean indexDirty = true;
    
    public NodeGraph() {
        this.nodes = new ArrayList<>();
        this.connections = new ArrayList<>();
        this.metadata = new HashMap<>();
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public List<NodeDef> getNodes() {
        return nodes;
    }
    
    public void setNodes(List<NodeDef> nodes) {
        this.nodes = nodes;
        // Only replacing the whole list marks the index dirty; edits made in place through the
        // list from getNodes() leave the indexed lookups unchanged until a setter runs.
        this.indexDirty = true;
    }
    
    public List<ConnectionDef> getConnections() {
        return connections;
    }
    
    public void setConnections(List<ConnectionDef> connections) {
        this.connections = connections;
        this.indexDirty = true;
    }
    
    public Map<String, Object> getMetadata() {
        return metadata;
    }
    
    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }
    
    /**
     * 确保索引已构建（双重检查锁定，线程安全）
     */
    private void ensureIndex() {
        // 快速检查（无锁）
        if (!indexDirty && nodeIndex != null) return;
        // 慢路径：加锁重建
        synchronized (this) {
            // Checked again under the lock, so threads that waited behind a rebuild return without
            // building a second time.
            if (!indexDirty && nodeIndex != null) return;

            Map<String, NodeDef> newNodeIndex = new HashMap<>(nodes.size());
            for (NodeDef node : nodes) {
                // With duplicate IDs, the later node in the list takes the index entry.
                newNodeIndex.put(node.getId(), node);
            }

            Map<String, Map<String, List<ConnectionDef>>> newIncomingIndex = new HashMap<>();
            for (ConnectionDef conn : connections) {
                // Disabled connections are left out, so every lookup through the incoming index
                // ignores them.
                if (conn.isDisabled()) continue;
                // Each per-port list keeps the order of the connections list, and that order
                // decides which source findSourceNode returns first.
                newIncomingIndex
                        .computeIfAbsent(conn.getToNode(), k -> new HashMap<>())
                        .computeIfAbsent(conn.getToPort(), k -> new ArrayList<>())
                        .add(conn);
            }

            // 原子赋值（最后一步，其他线程要么看到旧完整索引，要么看到新完整索引）
            this.nodeIndex = newNodeIndex;
            this.incomingIndex = newIncomingIndex;
            // Cleared last. The flag is volatile, so a reader whose fast path sees it false also
            // sees both new maps.
            this.indexDirty = false;
        }
    }

    /**
     * Node definition
     */
    public static class NodeDef {
        private String id;
        private String type;
        private String customName;
        private boolean disabled;
        private Map<String, Object> params = new HashMap<>();
        
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        
        public String getCustomName() { return customName; }
        public void setCustomName(String customName) { this.customName = customName; }
        
        public boolean isDisabled() { return disabled; }
        public void setDisabled(boolean disabled) { this.disabled = disabled; }
        
        public Map<String, Object> getParams() { return params; }
        public void setParams(Map<String, Object> params) { this.params = params; }
        
        /**
         * An empty custom name counts as unset and falls back to the type.
         */
        public String getDisplayName() {
            return customName != null && !customName.isEmpty() ? customName : type;
        }
        
        public int getParamInt(String key, int def) {
            Object v = params.get(key);
            // Non-integer numbers are truncated, e.g. 2.9 becomes 2, while the string "2.9" fails
            // to parse and gives def.
            if (v instanceof Number) return ((Number) v).intValue();
            if (v instanceof String) try { return Integer.parseInt((String) v); } catch (Exception e) { return def; }
            return def;
        }
        
        public float getParamFloat(String key, float def) {
            Object v = params.get(key);
            if (v instanceof Number) return ((Number) v).floatValue();
            if (v instanceof String) try { return Float.parseFloat((String) v); } catch (Exception e) { return def; }
            return def;
        }
        
        public String getParamString(String key, String def) {
            Object v = params.get(key);
            // Any non-null value is turned into text, so the number 5 gives "5".
            return v != null ? v.toString() : def;
        }
        
        public boolean getParamBool(String key, boolean def) {
            Object v = params.get(key);
            if (v instanceof Boolean) return (Boolean) v;
            // Any string other than "true", in any letter case, gives false rather than def.
            if (v instanceof String) return Boolean.parseBoolean((String) v);
            return def;
        }
    }
    
    /**
     * Connection definition between nodes
     */
    public static class ConnectionDef {
        private String fromNode;
        private String fromPort;
        private String toNode;
        private String toPort;
        private boolean disabled;
        
        public String getFromNode() { return fromNode; }
        public void setFromNode(String fromNode) { this.fromNode = fromNode; }
        
        public String getFromPort() { return fromPort; }
        public void setFromPort(String fromPort) { this.fromPort = fromPort; }
        
        public String getToNode() { return toNode; }
        public void setToNode(String toNode) { this.toNode = toNode; }
        
        public String getToPort() { return toPort; }
        public void setToPort(String toPort) { this.toPort = toPort; }
        
        public boolean isDisabled() { return disabled; }
        public void setDisabled(boolean disabled) { this.disabled = disabled; }
    }
    
    /**
     * Find the first enabled source node connected to a node's input port.
     * @param toNodeId target node ID
     * @param toPort target port name (e.g. "height", "layers", "decor")
     * @return source NodeDef or null if not found
     */
    public NodeDef findSourceNode(String toNodeId, String toPort) {
        ensureIndex();
        Map<String, List<ConnectionDef>> portMap = incomingIndex.get(toNodeId);
        if (portMap == null) return null;
        List<ConnectionDef> conns = portMap.get(toPort);
        if (conns == null || conns.isEmpty()) return null;
        // Connections from missing or disabled nodes are skipped, and the first remaining one in
        // connection order wins.
        for (ConnectionDef conn : conns) {
            NodeDef node = nodeIndex.get(conn.getFromNode());
            if (node != null && !node.isDisabled()) {
                return node;
            }
        }
        return null;
    }
    
    /**
     * Find all enabled source nodes connected to a node's input port.
     * Useful for array-type inputs like layers or decor.
     * @param toNodeId target node ID
     * @param toPort target port name
     * @return list of source NodeDef (may be empty)
     */
    public List<NodeDef> findSourceNodes(String toNodeId, String toPort) {
        ensureIndex();
        Map<String, List<ConnectionDef>> portMap = incomingIndex.get(toNodeId);
        if (portMap == null) return Collections.emptyList();
        List<ConnectionDef> conns = portMap.get(toPort);
        if (conns == null || conns.isEmpty()) return Collections.emptyList();
        // A new list is built on each call, so callers may change it.
        List<NodeDef> result = new ArrayList<>(conns.size());
        for (ConnectionDef conn : conns) {
            NodeDef node = nodeIndex.get(conn.getFromNode());
            if (node != null && !node.isDisabled()) {
                result.add(node);
            }
        }
        return result;
    }
    
    /**
     * Get all enabled incoming connections to a node grouped by target port.
     * @param toNodeId target node ID
     * @return map of port → connections
     */
    public Map<String, List<ConnectionDef>> getIncomingConnections(String toNodeId) {
        ensureIndex();
        Map<String, List<ConnectionDef>> portMap = incomingIndex.get(toNodeId);
        // Only the outer map is read-only. It still lists connections from disabled source nodes,
        // because only disabled connections are filtered out.
        return portMap != null ? Collections.unmodifiableMap(portMap) : Collections.emptyMap();
    }
    
    /**
     * Find a node by its ID.
     * @param nodeId node ID to find
     * @return NodeDef or null
     */
    public NodeDef getNodeById(String nodeId) {
        ensureIndex();
        // Unlike the other lookups, this also returns disabled nodes.
        return nodeIndex.get(nodeId);
    }
    
    /**
     * Find all enabled nodes of a given type.
     * @param type node type filter (e.g., "output")
     * @return list of matching nodes
     */
    public List<NodeDef> getNodesByType(String type) {
        List<NodeDef> result = new ArrayList<>();
        // Scans the list directly rather than the index, so it needs no rebuild and keeps list
        // order.
        for (NodeDef node : nodes) {
            if (node.getType().equals(type) && !node.isDisabled()) {
                result.add(node);
            }
        }
        return result;
    }
    
    /**
     * Get the first enabled output node.
     * @return output NodeDef or null
     */
    public NodeDef getOutputNode() {
        List<NodeDef> outputs = getNodesByType("output");
        // With several enabled output nodes, the first in list order is used and the rest are
        // ignored.
        return outputs.isEmpty() ? null : outputs.get(0);
    }
}
