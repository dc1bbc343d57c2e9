/*
 * Bundle handler for .tar.gz archives, run with the system tar through the controller's script launcher.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import java.io.File;

public class TarHandler extends BundleHandler {

    @Override
    protected String[] getBundleExtractCommand(File installFile, File installDir) {
        return new String[] {SCRIPT_LANUCHER, "tar", "-xzf", installFile.getPath(), "-C", installDir.getPath()};
    }

    /**
     * Packs the files by name from their parent directory, so the archive holds no absolute paths.
     */
    @Override
    protected String[] getBundleCompressionCommand(File[] compressionFiles, File compressionLocation,
            String compressionPackageName) {
        String[] command = new String[compressionFiles.length * 3 + 4];
        command[0] = SCRIPT_LANUCHER;
        command[1] = "tar";
        command[2] = "-czf";
        command[3] = new File(compressionLocation, compressionPackageName).getPath();
        int i = 4;
        for (File file : compressionFiles) {
            command[i++] = "-C";
            command[i++] = file.getAbsoluteFile().getParent();
            command[i++] = file.getName();
        }
        return command;
    }
}
