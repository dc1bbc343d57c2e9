/*
 * Describes a placement expression as a list of per-data-center policies, an expression type and a
 * minimum replica count. Each policy keeps its configured replica count and a separate per-thread
 * working count. Callers can adjust the working count with incrementReplicaCount and restore it
 * with resetCurrentReplica. getReplicaCount and the expression's getTotalReplication both read the
 * working count, not the configured one. The policy subclasses differ only in their fallback list,
 * an optional AZ name and their toString label.
 */
package org.apache.hadoop.hdfs.server.blockmanagement.azexpression;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AZExpression {

    private List<DataCenterPolicy> policy;
    private ExpressionType type;
    private int minReplica;

    public AZExpression(List<DataCenterPolicy> policy, ExpressionType type, int minReplica) {
        this.policy = policy;
        this.type = type;
        this.minReplica = minReplica;
    }

    /**
     * Restores every policy's working count for the calling thread, so a thread should call this
     * before it reuses an expression whose counts it changed.
     */
    public void resetCurrentReplica() {
        for (DataCenterPolicy p : policy) {
            p.resetCurrentReplica();
        }
    }

    public List<DataCenterPolicy> getPolicy() {
        return policy;
    }

    public ExpressionType getType() {
        return type;
    }

    public int getMinReplica() {
        return minReplica;
    }

    /**
     * Sums the calling thread's working counts, not the configured ones; for policies of 2 and 1
     * replicas, after incrementReplicaCount(-1) on the first, this returns 2.
     */
    public int getTotalReplication() {
        int rep = 0;
        for (DataCenterPolicy p : policy) {
            rep += p.getReplicaCount();
        }

        return rep;
    }

    public abstract static class DataCenterPolicy {
        private List<String> fallbackAZ;
        private int replicaCount;
        private boolean isStrict;
        /**
         * Holds the working count per thread; the constructor seeds it only for the thread that
         * builds the policy, so another thread sees no value until resetCurrentReplica sets one.
         */
        private ThreadLocal<Integer> currentReplica = new ThreadLocal<Integer>();

        public DataCenterPolicy(List<String> fallbackAZ, int replicaCount, boolean isStrict) {
            currentReplica.set(replicaCount);
            this.fallbackAZ = fallbackAZ;
            this.isStrict = isStrict;
            this.replicaCount = replicaCount;
        }

        public List<String> getFallbackAZ() {
            return fallbackAZ;
        }

        public int getReplicaCount() {
            return currentReplica.get();
        }

        public boolean isStrict() {
            return isStrict;
        }

        /**
         * The count may be negative to consume replicas, and the change is visible only to the
         * calling thread.
         */
        public void incrementReplicaCount(int count) {
            currentReplica.set(currentReplica.get() + count);
        }

        public void resetCurrentReplica() {
            currentReplica.set(replicaCount);
        }

        public String toString() {
            return "fallback= [" + StringUtils.join(fallbackAZ, ",") + "], "
                    + "replica=" + currentReplica.get() + ", "
                    + "isStrict=" + isStrict;
        }
    }

    public static class OneAZPolicy extends DataCenterPolicy {

        public OneAZPolicy(int replicaCount, boolean isStrict) {
            // Starts with an empty fallback list, as OneRandomAZPolicy also does.
            super(new ArrayList<String>(0), replicaCount, isStrict);
        }

        public String toString() {
            return "OneAZPolicy=[" + super.toString() + "]";
        }
    }

    public static class OneRandomAZPolicy extends DataCenterPolicy {

        public OneRandomAZPolicy(int replicaCount, boolean isStrict) {
            super(new ArrayList<String>(0), replicaCount, isStrict);
        }

        public String toString() {
            return "OneRandomAZPolicy=[" + super.toString() + "]";
        }
    }

    public static class LocalAZPolicy extends DataCenterPolicy {

        public LocalAZPolicy(List<String> fallbackAZ, int replicaCount, boolean isStrict) {
            super(fallbackAZ, replicaCount, isStrict);
        }

        public String toString() {
            return "LocalAZPolicy=[" + super.toString() + "]";
        }
    }

    public static class DistributedAZPolicy extends DataCenterPolicy {

        private String azName;

        public String getAZName() {
            return azName;
        }

        public DistributedAZPolicy(String azName, List<String> fallbackAZ, int replicaCount, boolean isStrict) {
            super(fallbackAZ, replicaCount, isStrict);
            // Normalizes the name to carry one leading '#', so both "az1" and "#az1" become
            // "#az1".
            this.azName = azName.startsWith("#") ? azName : "#" + azName;
        }

        public String toString() {
            return "DistributedAZPolicy=[AZ=" + azName + ", " + super.toString() + "]";
        }
    }

    public enum ExpressionType {
        REP, EC
    }

    public String toString() {
        return "AZExpression=[ type=" + type + ", minReplica=" + minReplica + ", policies=" + policy + "]";
    }
}
