/*
 * Tracks the patches held under one package directory, each as a PatchDirManager built from a
 * subdirectory. The constructor loads the directories already present, and unzipPatchs extracts
 * the ".gz" archives into the same directory and appends a manager for each extracted patch. Both
 * feed one shared list, which getPatchList, findPatch and getMoudlePatchList search by version.
 * validatePackageIntegrity checks the archives against the single ".sha256" file, and the delete
 * methods remove archives, checksum files and the manifesto.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import com.huawei.bigdata.om.common.utils.Sha256Util;
import com.huawei.bigdata.om.common.utils.ValidateUtil;
import com.huawei.bigdata.om.controller.api.common.exceptions.OperationFailedException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchPackageDirManager {
    private static final String COMPRESSED_FILE_POSTFIX = ".gz";

    private static final String SHA256_FILE_POSTFIX = ".sha256";

    private static final String MANIFESTO_FILE = "PATCH-MANIFESTO";

    private static final int SHA256_FILE_NUM = 1;

    private static final Logger LOG = LoggerFactory.getLogger(PatchPackageDirManager.class);

    private File dirPath;

    /**
     * Holds one manager per patch directory in discovery order; findPatch returns the first whose
     * version matches, so this order decides which entry wins when versions repeat.
     */
    private List<PatchDirManager> patchDirManagerList = new ArrayList<PatchDirManager>();

    public PatchPackageDirManager(String path) throws FileNotFoundException {
        ValidateUtil.checkNull(path);
        this.dirPath = new File(path);
        if (!dirPath.exists()) {
            throw new FileNotFoundException("Patch package directory does not exist");
        }

        // 非压缩包
        File[] files = dirPath.listFiles();
        // Only non-file entries become patches; a directory that PatchDirManager rejects is logged
        // and skipped, so one bad directory does not stop the others from loading.
        for (File file : files) {
            if (!file.isFile()) {
                try {
                    PatchDirManager patch = new PatchDirManager(file);
                    this.patchDirManagerList.add(patch);
                } catch (Exception e) {
                    LOG.warn("", e);
                }
            }
        }
    }

    private static class MyFileFilter implements FileFilter {
        private String type;

        MyFileFilter(String type) {
            this.type = type;
        }

        @Override
        public boolean accept(File pathname) {
            // Lower-cases the name with a fixed locale before the suffix test, so "A.GZ" matches
            // ".gz"; the suffix given to the filter must itself be lower case to match anything.
            String filename = pathname.getName().toLowerCase(Locale.US);
            if (filename.endsWith(this.type)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns false when there is no archive to extract, and true once every archive has been
     * handled.
     */
    public boolean unzipPatchs() throws OperationFailedException {
        File[] zigFiles = this.dirPath.listFiles(new MyFileFilter(COMPRESSED_FILE_POSTFIX));
        if (ArrayUtils.isEmpty(zigFiles)) {
            return false;
        }

        TarHandler tarHandler = new TarHandler();
        for (File zipFile : zigFiles) {
            tarHandler.extractFile(zipFile, dirPath);
            String patchName = zipFile.getName();
            patchName = patchName.substring(0,
                patchName.toLowerCase(Locale.US).lastIndexOf(PatchPackageUtil.COMPRESSED_FILE_POSTFIX));
            // A missing directory is only logged, while a bad version stops the loop with
            // OperationFailedException, so the archives after it are not extracted.
            try {
                PatchDirManager patch = new PatchDirManager(dirPath + File.separator + patchName);
                this.patchDirManagerList.add(patch);
            } catch (FileNotFoundException e) {
                LOG.warn("There is a FileNotFoundException has occurred.");
            } catch (VersionFormatException e) {
                LOG.error("There is a VersionFormatException has occurred.");
                throw new OperationFailedException();
            }
        }
        return true;
    }

    /**
     * Deletion failures are only logged, and the result is true whether or not every archive was
     * removed.
     */
    public boolean deleteAllCompressedPatchs() {
        File[] zigFiles = this.dirPath.listFiles(new MyFileFilter(COMPRESSED_FILE_POSTFIX));
        if (ArrayUtils.isEmpty(zigFiles)) {
            return true;
        }

        for (File zipFile : zigFiles) {
            if (!zipFile.delete()) {
                LOG.error("Delete {} error.", zipFile.getPath());
            }
        }

        return true;
    }

    /**
     * Returns false only when the home is null, missing or cannot be listed; failed deletions of
     * checksum or manifesto files are logged and still return true.
     */
    public boolean deleteChecksumAndVersionFile(File patchInstallHome) {
        if (patchInstallHome == null || !patchInstallHome.exists()) {
            LOG.error("Patch install home not exists.");
            return false;
        }

        File[] sha256Files = patchInstallHome.listFiles(new MyFileFilter(SHA256_FILE_POSTFIX));
        if (null == sha256Files) {
            LOG.error("sha256Files not exists.");
            return false;
        }
        for (File shaFile : sha256Files) {
            LOG.info("Delete checksum file {}", shaFile.getName());
            if (!shaFile.delete()) {
                LOG.error("Delete {} error.", shaFile.getName());
            }
        }

        try {
            File versionFile = new File(patchInstallHome.getCanonicalPath() + File.separator + MANIFESTO_FILE);
            if (versionFile.exists()) {
                LOG.info("Delete version file {}", versionFile.getName());
                if (!versionFile.delete()) {
                    LOG.error("Delete {} error.", versionFile.getName());
                }
            }
        } catch (IOException e) {
            LOG.error("", e);
        }

        return true;
    }

    /**
     * Exactly one ".sha256" file must exist. Each ".gz" archive is checked against it and uses up
     * one of its lines, so a checksum file with 3 lines and 2 archives leaves a count of 1 and
     * fails, while equal counts pass.
     */
    public boolean validatePackageIntegrity() throws IOException {
        File[] sha256Files = this.dirPath.listFiles(new MyFileFilter(SHA256_FILE_POSTFIX));
        if ((null == sha256Files) || (SHA256_FILE_NUM != sha256Files.length)) {
            LOG.error("sha256Files is not exist or exceed one.");
            return false;
        }

        File sha256File = sha256Files[0];
        int lineCount = FileUtils.readLines(sha256File).size();
        File[] zigFiles = this.dirPath.listFiles(new MyFileFilter(COMPRESSED_FILE_POSTFIX));
        if (ArrayUtils.isEmpty(zigFiles)) {
            LOG.error("zip file is not exist.");
            return false;
        }

        // Returns at the first directory or checksum mismatch, so the archives after it are not
        // checked.
        for (File zipFile : zigFiles) {
            if (zipFile.isDirectory()) {
                LOG.error("zip file {} is directory.", zipFile.getName());
                return false;
            }

            if (!Sha256Util.check(sha256File, zipFile)) {
                LOG.error("zip file {} sha256 check failed.", zipFile.getName());
                return false;
            }
            --lineCount;
        }

        if (lineCount > 0) {
            LOG.error("zip file and sha256 not one by one match.");
            return false;
        }

        return true;
    }

    public boolean moudleExist(List<String> patchList, MoudleType module) {
        List<String> modulePatchList = getMoudlePatchList(patchList, module);
        if (0 != modulePatchList.size()) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the input order and drops names that have no loaded patch or whose patch lacks the
     * module; a null or empty list, or a null module, gives an empty list.
     */
    public List<String> getMoudlePatchList(List<String> patchList, MoudleType module) {
        List<String> modulePatchList = new ArrayList<String>();
        if (CollectionUtils.isEmpty(patchList) || (null == module)) {
            return modulePatchList;
        }

        for (String patch : patchList) {
            PatchDirManager patchDirManager = findPatch(patch);
            if ((null == patchDirManager) || !patchDirManager.moudleExist(module)) {
                continue;
            }
            modulePatchList.add(patch);
        }
        return modulePatchList;
    }

    public static List<String> toPathList(List<String> patchList) {
        List<String> pathList = new ArrayList<String>();
        for (String patch : patchList) {
            pathList.add(PatchPackageUtil.ROOT_PATH + File.separator + patch);
        }
        return pathList;
    }

    /**
     * A null version returns the internal list itself, so changes the caller makes alter this
     * manager's patches. Otherwise a new list holds the patches whose version compareTo against
     * fromVersion returns exactly 1.
     */
    public List<PatchDirManager> getPatchList(String fromVersionStr) {
        if (null == fromVersionStr) {
            return patchDirManagerList;
        }
        
        Version fromVersion = new PatchVersoin(fromVersionStr);
        List<PatchDirManager> retList = new ArrayList<PatchDirManager>();
        for (PatchDirManager patch : patchDirManagerList) {
            if (1 == patch.getVersion().compareTo(fromVersion)) {
                retList.add(patch);
            }
        }
        return retList;
    }

    /**
     * Versions are matched with compareTo rather than by string equality, and null comes back when
     * no loaded patch matches.
     */
    public PatchDirManager findPatch(String version) {
        Version needVersion = new PatchVersoin(version);
        for (PatchDirManager patch : patchDirManagerList) {
            if (0 == patch.getVersion().compareTo(needVersion)) {
                return patch;
            }
        }
        return null;
    }
}
