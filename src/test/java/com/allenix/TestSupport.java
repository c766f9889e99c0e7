/*
 * Builds test node graphs in code and captures what a piece of code writes to standard error. node
 * and connect append to the graph's own lists in call order, and logOf swaps System.err only while
 * its action runs.
 */
package com.allenix;

import com.allenix.api.NodeGraph;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/** Test helpers: node graphs built in code, and the log lines written while a piece of code runs. */
public final class TestSupport {

    private TestSupport() {}

    /** Adds a node; {@code params} alternate name and value. */
    public static NodeGraph.NodeDef node(NodeGraph graph, String id, String type, Object... params) {
        NodeGraph.NodeDef node = new NodeGraph.NodeDef();
        node.setId(id);
        node.setType(type);
        Map<String, Object> map = new HashMap<>();
        // Params are read in name/value pairs: ("size", 3, "seed", 7) gives {size=3, seed=7}. An
        // odd count throws on the last name, and a repeated name keeps its last value.
        for (int i = 0; i < params.length; i += 2) map.put((String) params[i], params[i + 1]);
        node.setParams(map);
        graph.getNodes().add(node);
        return node;
    }

    public static NodeGraph.ConnectionDef connect(NodeGraph graph, String from, String to, String toPort) {
        NodeGraph.ConnectionDef conn = new NodeGraph.ConnectionDef();
        conn.setFromNode(from);
        // The source port is always "out"; only the target port varies.
        conn.setFromPort("out");
        conn.setToNode(to);
        conn.setToPort(toPort);
        graph.getConnections().add(conn);
        return conn;
    }

    public static String logOf(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            // Restoring in finally puts System.err back even when the action throws; that
            // exception then propagates and no log is returned.
            System.setErr(err);
        }
        return out.toString();
    }
}
