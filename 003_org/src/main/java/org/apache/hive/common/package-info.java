/**
 * Attaches build metadata to the org.apache.hive.common package through HiveVersionAnnotation,
 * whose fields record version, revision, branch, builder, build location and source checksum.
 */
@HiveVersionAnnotation(version = "3.1.0-mrs-2.0", shortVersion = "3.1.0", revision = "61537d8514e69fda090af02a5eae2384b5870bd6", branch = "(detached from 61537d8)", user = "root", date = "Sat Feb 22 20:34:35 CST 2020", url = "git://build-host.example/data/ci_workspace/5e5111b006896600089a9e8a", srcChecksum = "0fb6d272b15410494f7446061c2077ad")
package org.apache.hive.common;
