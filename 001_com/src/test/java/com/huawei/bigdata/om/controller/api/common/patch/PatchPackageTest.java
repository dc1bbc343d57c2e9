/*
 * Tests the patch tooling in two steps. First, name, version and stack rules are checked as plain
 * calls. Then two archives are built under PatchPackageUtil.ROOT_PATH with a SHA-256 manifest, and
 * the package is verified, tampered with, restored, unpacked, queried per module and repacked. The
 * second test needs the scripts copied by ShellUtilTest.installStandInScripts and a set
 * CONTROLLER_HOME. It deletes ROOT_PATH first so that leftovers from an earlier run cannot change
 * the archive list.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.bigdata.om.controller.api.extern.monitor.ShellUtilTest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A patch package checked, verified, unpacked into $BIGDATA_HOME/patch/install, listed and repacked as
 * installPatch.tar.gz, through the controller's stand-in scripts (../stubs/om) under $CONTROLLER_HOME.
 */
public class PatchPackageTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void namesAndVersionsAreChecked() {
        // The accepted name and the two rejected ones differ in prefix and in extension, so both
        // parts of the name rule are covered.
        assertTrue(PatchPackageUtil.validatePatchPackageName("Manager_Patch_8_1_0_2.tar.gz"));
        assertFalse(PatchPackageUtil.validatePatchPackageName("patch-8.1.0.2.tar.gz"));
        assertFalse(PatchPackageUtil.validatePatchPackageName("Manager_Patch.zip"));
        // A four-part dotted version and the lettered form both pass, while a three-part dotted
        // version is refused.
        assertTrue(PatchVersoin.checkFormat("8.1.0.2"));
        assertTrue(PatchVersoin.checkFormat("V100R002C10U1CP0001"));
        assertFalse(PatchVersoin.checkFormat("8.1.0"));
        // numbers, not text: 10 is after 9
        assertEquals(1, PatchPackageUtil.comparePatchVersion("8.1.0.10", "8.1.0.9"));
        // A stack name whose version has only three parts sorts before the same name with a fourth
        // part, so the result is -1.
        assertEquals(-1, PatchPackageUtil.comparePatchPackageVersion("Manager 8.1.0", "Manager 8.1.0.1"));
        assertEquals("Manager 8.1.0", new ClusterVersion("Manager 8.1.0.1").getBaselineStack());
    }

    @Test
    public void packageIsVerifiedUnpackedListedAndRepacked() throws Exception {
        // The verify, unpack and packaging calls below rely on the scripts under CONTROLLER_HOME,
        // so they are copied before anything else runs.
        ShellUtilTest.installStandInScripts();
        File root = new File(PatchPackageUtil.ROOT_PATH);
        FileUtils.deleteDirectory(root);
        File staging = folder.newFolder("staging");
        TarHandler tar = new TarHandler();
        StringBuilder sums = new StringBuilder();
        for (String[] patch : new String[][] {{"8.1.0.1", "oms", "agent"}, {"8.1.0.2", "components"}}) {
            for (int i = 1; i < patch.length; i++) {
                FileUtils.write(new File(staging, patch[0] + "/" + patch[i] + "/VERSION"), patch[0],
                    StandardCharsets.UTF_8);
            }
            // Each version folder becomes its own archive, <version>.tar.gz, directly inside root.
            tar.compressionFile(new File[] {new File(staging, patch[0])}, root, patch[0] + ".tar.gz");
            byte[] archive = Files.readAllBytes(new File(root, patch[0] + ".tar.gz").toPath());
            // Each manifest line uses the sha256sum layout: hex digest, two spaces, then the
            // archive name.
            sums.append(DigestUtils.sha256Hex(archive)).append("  ").append(patch[0]).append(".tar.gz\n");
        }
        // validatePackageIntegrity is expected to compare every archive in root against the lines
        // of this file.
        FileUtils.write(new File(root, "Manager_Patch.sha256"), sums, StandardCharsets.UTF_8);

        PatchPackageDirManager pkg = new PatchPackageDirManager(root.getPath());
        assertTrue(pkg.validatePackageIntegrity());
        File second = new File(root, "8.1.0.2.tar.gz");
        byte[] original = FileUtils.readFileToByteArray(second);
        // Appending one zero byte changes the digest, so the check has to fail. The original bytes
        // are then written back so that unpacking works on a valid archive.
        FileUtils.writeByteArrayToFile(second, new byte[] {0}, true);
        assertFalse("a tampered archive passed", pkg.validatePackageIntegrity());
        FileUtils.writeByteArrayToFile(second, original);

        assertTrue(pkg.unzipPatchs());
        assertEquals("8.1.0.1", FileUtils.readFileToString(new File(root, "8.1.0.1/oms/VERSION"), "UTF-8"));
        assertEquals(Arrays.asList("8.1.0.2"), names(pkg.getPatchList("8.1.0.1")));
        List<String> both = Arrays.asList("8.1.0.1", "8.1.0.2");
        assertEquals(Arrays.asList("8.1.0.1"), pkg.getMoudlePatchList(both, MoudleType.MOUDLE_AGENT));
        assertEquals(Arrays.asList("8.1.0.2"), pkg.getMoudlePatchList(both, MoudleType.MOUDLE_CLUSTER));
        assertFalse(pkg.moudleExist(both, MoudleType.MOUDLE_CLIENT));

        // Both versions are repacked within a 60000 limit into
        // CONTROLLER_HOME/packaged-distributables/installPatch.tar.gz.
        assertTrue(PatchPackageUtil.createPatchPackage(both, 60000));
        File built = new File(System.getenv("CONTROLLER_HOME"), "packaged-distributables/installPatch.tar.gz");
        File unpacked = folder.newFolder("unpacked");
        // Extracting the built archive confirms that each version folder kept its own module
        // files.
        tar.extractFile(built, unpacked);
        assertTrue(new File(unpacked, "8.1.0.1/agent/VERSION").isFile());
        assertTrue(new File(unpacked, "8.1.0.2/components/VERSION").isFile());
    }

    /**
     * Reduces patch managers to their names so lists can be compared with plain strings.
     */
    private static List<String> names(List<PatchDirManager> patches) {
        List<String> names = new ArrayList<String>();
        for (PatchDirManager patch : patches) {
            names.add(patch.getPatchName());
        }
        return names;
    }
}
