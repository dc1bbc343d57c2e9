package org.apache.hadoop.hdfs.net;

import java.util.List;

import org.apache.hadoop.net.Node;

public interface AZTopology {

  /**
   * Each entry is the name of a direct child of the topology root, so it carries the leading '#'
   * that every AZ name has here.
   */
  public List<String> getAZList();

  /**
   * Sets the AZ that node selection, counts and containment checks are limited to for the calling
   * thread only; null lifts the limit.
   */
  public void setAZ(String az);

  /**
   * Get children nodes.
   * @return children nodes.
   */
  public List<Node> getChildren();

  /**
   * Get node with the given network location.
   * @param loc location
   * @return node placed at location loc
   */
  public Node getNodeByName(String loc);

}
