/*
 * Builds a symmetric table of distances between availability zones from the
 * dfs.net.topology.az.graph setting and uses it to reorder AZ lists. The constructor parses the
 * setting once. Each semicolon-separated "(A,B,d)" edge gives its AZ names indexes in vertexIndex
 * and writes d in both directions of vertexDistance. shortPath then orders a list greedily, moving
 * each time to the nearest remaining AZ. An empty setting disables the graph, and the list is then
 * returned as given.
 */
package org.apache.hadoop.hdfs.server.blockmanagement.azexpression;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

public class AZGraph {

    private List<String> vertexIndex = new ArrayList<String>();
    /**
     * The distance matrix starts at 5x5 and grows when more distinct AZ names are added. Pairs
     * that no edge mentions keep distance 0.
     */
    private int vertexDistance[][] = new int[5][5];
    private boolean enabled = true;

    /* initialize AZ graph */
    public AZGraph(Configuration conf) throws IOException {
        parseAZGraph(conf);
    }

    private String printUsage() {
        return "\n Valid AZ Graph:\n\t\u201c(AZ1,AZ2,100);(AZ1,AZ3,200);(AZ3,AZ2,50)\u201d\n";
    }

    public void parseAZGraph(Configuration conf) throws IOException {
        try {
            String propertyGraph = conf.get("dfs.net.topology.az.graph", "");
            if (propertyGraph.isEmpty()) {
                enabled = false;
                return;
            }

            /* remove all spaces */
            propertyGraph = propertyGraph.replaceAll("\\s", "");
            if (propertyGraph != null) {
                String[] edgeDistances = propertyGraph.split(";");
                for (String singleEdge : edgeDistances) {
                    parseEachEdge(singleEdge);
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric distance in any edge, such as "(A,B,x)", fails the whole parse with
            // the usage text.
            throw new NumberFormatException("Unable to parse AZgraph. " + printUsage());
        }
    }

    private void growMatrix(int size) {
        // Copies the old rows into a matrix of exactly the new vertex count, so a sixth AZ turns
        // 5x5 into 6x6; a size that still fits leaves the matrix alone.
        if (size > vertexDistance.length) {
            int[][] grown = new int[size][size];
            for (int i = 0; i < vertexDistance.length; i++) {
                System.arraycopy(vertexDistance[i], 0, grown[i], 0, vertexDistance.length);
            }
            vertexDistance = grown;
        }
    }

    private void parseEachEdge(String singleEdge) throws IOException {
        if (singleEdge.contains("(") && singleEdge.contains(")")) {
            // Takes the text between the first '(' and the last ')', which must then split into
            // exactly two AZ names and a distance.
            String edge = singleEdge.substring(singleEdge.indexOf("(") + 1, singleEdge.lastIndexOf(")"));
            String[] edgesAndDistance = edge.split(",");

            /* add to vertex graph */
            if (edgesAndDistance.length == 3) {
                int distance = Integer.parseInt(edgesAndDistance[2]);
                if (!vertexIndex.contains(edgesAndDistance[0])) {
                    vertexIndex.add(edgesAndDistance[0]);
                }
                int v1 = vertexIndex.indexOf(edgesAndDistance[0]);
                if (!vertexIndex.contains(edgesAndDistance[1])) {
                    vertexIndex.add(edgesAndDistance[1]);
                }
                int v2 = vertexIndex.indexOf(edgesAndDistance[1]);
                // Must run after both names are indexed, since a new name can take an index past
                // the current matrix size.
                growMatrix(vertexIndex.size());
                vertexDistance[v1][v2] = distance;
                vertexDistance[v2][v1] = distance;
            } else {
                throw new IOException("Unable to parse AZGraph." + printUsage());
            }
        } else {
            throw new IOException(singleEdge + " is not a valid format for AZGraph. " + printUsage());
        }
    }

    public List<String> shortPath(List<String> azList) {
        if (!enabled) {
            return azList;
        }

        List<String> raw = new ArrayList<String>();
        raw.addAll(azList);

        List<String> shorted = new ArrayList<String>();
        // The first AZ always stays first; an empty list makes this remove throw.
        shorted.add(raw.remove(0));

        String shortestAZ = null;
        int shortest = Integer.MAX_VALUE;

        // Stops when one AZ remains, and that AZ is appended after the loop without comparison.
        // With the usage graph, [AZ1,AZ3,AZ2] starts at AZ1, picks AZ2 because 100 beats 200, then
        // appends AZ3, giving [AZ1,AZ2,AZ3].
        while (raw.size() > 1) {
            String start = shorted.get(shorted.size() - 1);
            int v1Index = vertexIndex.indexOf(start);

            /* If the start node is not in the graph, take the next AZ in list order */
            if (v1Index < 0) {
                shorted.add(raw.remove(0));
                continue;
            }
            for (int i = 0; i < raw.size(); i++) {
                int v2Index = vertexIndex.indexOf(raw.get(i));
                // AZs missing from the graph count as distance 0. Only a strictly smaller distance
                // replaces the pick, so the earliest of tied candidates wins.
                int distance = v2Index < 0 ? 0 : vertexDistance[v1Index][v2Index];
                if (distance < shortest) {
                    shortest = distance;
                    shortestAZ = raw.get(i);
                }
            }
            shorted.add(shortestAZ);
            raw.remove(shortestAZ);
            // Resets the best distance so the next round compares afresh instead of against this
            // round's best.
            shortest = Integer.MAX_VALUE;
        }
        if (raw.size() != 0) {
            shorted.add(raw.get(0));
        }
        return shorted;
    }
}
