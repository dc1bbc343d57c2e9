/*
 * Helpers for the patch upload and install flow: version comparison, checks on the package name
 * and on local disk space, list joining, and launching controller shell scripts. Each script call
 * builds an argument array whose first element is scriptLauncher.sh under CONTROLLER_HOME and
 * whose second is the target script. It runs the array through ShellUtil and treats exit code 0 as
 * success. Failures come back as false with a log entry instead of an exception, except in
 * diskSpaceEnough, which passes IOException up to its caller.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import com.huawei.bigdata.om.controller.api.extern.monitor.ShellUtil;
import com.huawei.bigdata.om.controller.api.extern.monitor.script.ScriptExecutionResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchPackageUtil {
    /**
     * Read from the environment once, when the class initialises, so later changes to BIGDATA_HOME
     * are not seen.
     */
    public static final String ROOT_PATH = System.getenv("BIGDATA_HOME") + "/patch/install";

    public static final String DATA_BACKUP_PATH = System.getenv("BIGDATA_HOME") + "/patch/backup";

    public static final long SPACE_VALIDATE_FACTOR = 2048L;

    /**
     * This full suffix is used both to cut patch names out of archive names and to build the
     * package name pattern.
     */
    public static final String COMPRESSED_FILE_POSTFIX = ".tar.gz";

    public static final String PATCH_PACKAGE_NAME = "installPatch.tar.gz";

    private static final Logger LOG = LoggerFactory.getLogger(PatchPackageUtil.class);

    private static final String CONTROLLER_HOME = "CONTROLLER_HOME";

    private static final String LAUNCHER_SCRIPT = "sbin/scriptLauncher.sh";

    private static final String STANDBY_OMS_DISKSPACE_CHECK_SCRIPT = "sbin/check_diskspace_for_upload.sh";

    private static final String STANDBY_OMS_STATUS_CHECK_SCRIPT = "sbin/check_standby_oms_status.sh";

    private static final String PATCH_RESTORE_SCRIPT_NAME = "slim_restore_patch.sh";

    private static final String POST_OPERATION_FOR_PATCH_UPLODA = "sbin/post_operation_for_patch_upload.sh";

    // 补丁包正则表达式，由英文数字和下划线组成
    private static final String PATCH_PACKAGENAME_REGEX = "^[a-zA-Z0-9_]{1,128}" + COMPRESSED_FILE_POSTFIX + "$";

    /**
     * 比较补丁包版本号大小
     * @param version 补丁包版本号
     * @param anotherVersion 另一个补丁包版本号
     * @return 比较结果
     */
    public static int comparePatchPackageVersion(String version, String anotherVersion) {
        // Package versions are parsed as ClusterVersion, while comparePatchVersion below parses
        // them as PatchVersoin, so the two methods accept different formats.
        Version v1 = new ClusterVersion(version);
        Version v2 = new ClusterVersion(anotherVersion);
        return v1.compareTo(v2);
    }

    /**
     * 比较补丁版本号大小
     * @param version 补丁版本号
     * @param anotherVersion 另一个补丁版本号
     * @return 比较结果
     */
    public static int comparePatchVersion(String version, String anotherVersion) {
        Version v1 = new PatchVersoin(version);
        Version v2 = new PatchVersoin(anotherVersion);
        return v1.compareTo(v2);
    }

    /**
     * 校验指定文件目录的空间是否足够
     * @param path 文件路径
     * @param needFreeSize 需要的空间大小，单位为KB
     * @return 校验通过则返回true，反之返回false
     * @throws IOException
     */
    public static boolean diskSpaceEnough(String path, long needFreeSize) throws IOException {
        // 空间大小，单位为KB
        long freeSize = FileSystemUtils.freeSpaceKb(path);
        // Free space must be strictly greater than the need: a need of 1024 KB with exactly 1024
        // KB free fails.
        if (needFreeSize >= freeSize) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 将list转化为string
     * @param list
     * @return
     */
    public static String listToString(List<String> list) {
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }

        // Each element is followed by one space and the final trim removes the last one, so
        // ["a","b"] gives "a b"; the trim also strips whitespace at the outer ends of the first
        // and last elements.
        StringBuilder stringBuilder = new StringBuilder();
        for (String str : list) {
            stringBuilder.append(str).append(" ");
        }

        return stringBuilder.toString().trim();
    }

    /**
     * 将list按照规定的分隔符转化为string
     * @param list
     * @param separator
     * @return
     */
    public static String listToString(List<String> list, String separator) {
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (String str : list) {
            stringBuilder.append(str).append(separator);
        }
        // Cutting one separator's length drops the trailing separator, so ["a","b"] with ","
        // builds "a,b," and ends as "a,b".
        stringBuilder.setLength(stringBuilder.length() - separator.length());

        return stringBuilder.toString().trim();
    }

    /**
     * 校验补丁包名称
     * @param patchPackageName
     * @return
     */
    public static boolean validatePatchPackageName(String patchPackageName) {
        // A null or empty name is rejected before the pattern is tried.
        if ((null == patchPackageName) || ("".equals(patchPackageName))) {
            LOG.error("PatchPackage Name is null");
            return false;
        }
        return patchPackageName.matches(PATCH_PACKAGENAME_REGEX);
    }

    /**
     * 校验指定文件目录的空间是否足够
     * @param patchDir 文件路径
     * @param patchPackageSize 补丁包大小
     * @return 校验通过则返回true，反之返回false
     */
    public static boolean validateSpaceUploadDir(String patchDir, long patchPackageSize) {
        try {
            // patchPackageSize is compared as KB, the unit diskSpaceEnough expects, and an
            // IOException from the free space query counts as not enough space.
            boolean isSufficientSpace = diskSpaceEnough(patchDir, patchPackageSize);
            if (isSufficientSpace) {
                return true;
            }
            LOG.error("space inSufficient");
            return false;
        } catch (IOException e) {
            LOG.error("IO Exception", e);
            return false;
        }
    }

    /**
     * 校验备OMS节点的状态是否正常
     * @return 校验通过则返回true，反之返回false
     */
    public static boolean validateStatusStandbyOMS() {
        try {
            // A missing CONTROLLER_HOME fails the check without running any script, and any
            // exception from the script run is also reported as false.
            String controllerHome = System.getenv(CONTROLLER_HOME);
            if (StringUtils.isEmpty(controllerHome)) {
                LOG.error("Get controller home from env failed.");
                return false;
            }
            List<String> cmd = new ArrayList<String>();
            cmd.add(controllerHome + File.separator + LAUNCHER_SCRIPT);
            cmd.add(controllerHome + File.separator + STANDBY_OMS_STATUS_CHECK_SCRIPT);
            String[] checkCmd = cmd.toArray(new String[0]);
            ScriptExecutionResult result = ShellUtil.executeShellScript(checkCmd);
            LOG.error(result.getErrMsg());
            // Only exit code 0 counts as a healthy standby OMS; the script's error text is logged
            // before this decision in both cases.
            if (result.getExitCode() == 0) {
                return true;
            }
            LOG.error("Standby OMS status is abnormal.");
            return false;
        } catch (Exception e) {
            LOG.error("Check standby OMS is failed.");
            return false;
        }
    }


    /**
     * 校验备OMS节点上传目录的空间是否足够
     * @param patchDir 文件路径
     * @param patchPackageSize 补丁包大小
     * @return 校验通过则返回true，反之返回false
     */
    public static boolean validateDiskSpaceStandbyOMS(String patchDir, long patchPackageSize) {
        // A size of 0 passes this guard; only an empty directory or a negative size is rejected.
        if (StringUtils.isEmpty(patchDir) || (0 > patchPackageSize)) {
            LOG.error("Validate disk space parameter is invalid.");
            return false;
        }
        try {
            String controllerHome = System.getenv(CONTROLLER_HOME);
            if (StringUtils.isEmpty(controllerHome)) {
                LOG.error("Get controller home from env failed.");
                return false;
            }
            List<String> cmd = new ArrayList<String>();
            cmd.add(controllerHome + File.separator + LAUNCHER_SCRIPT);
            cmd.add(controllerHome + File.separator + STANDBY_OMS_DISKSPACE_CHECK_SCRIPT);
            // The directory and the size are passed to the script as its two arguments after the
            // script path.
            cmd.add(patchDir);
            cmd.add(String.valueOf(patchPackageSize));
            String[] diskSpaceCheckCmd = cmd.toArray(new String[0]);
            ScriptExecutionResult result = ShellUtil.executeShellScript(diskSpaceCheckCmd);
            LOG.error(result.getErrMsg());
            if (result.getExitCode() == 0) {
                return true;
            }
            LOG.error("Disk space is not enough.");
            return false;
        } catch (Exception e) {
            LOG.error("Check standby OMS is failed.");
            return false;
        }
    }

    /**
     * 调用补丁包瘦身还原脚本 slim_restore_patch.sh，如果脚本不存在，则跳过
     * @param patchDir 补丁目录
     * @return 执行成功或脚本不存在时返回true，执行失败返回false
     */
    public static boolean restorePatchPackage(String patchDir) {
        if (StringUtils.isEmpty(patchDir)) {
            LOG.error("PatchDir is empty, restorePatchPackage failed.");
            return false;
        }
        // 获取脚本路径
        String slimReductionScript = FilenameUtils.concat(patchDir, PATCH_RESTORE_SCRIPT_NAME);
        // The restore script is looked up inside the patch directory itself, not under
        // CONTROLLER_HOME.
        LOG.info("Enter to restore patch package, script is {}.", slimReductionScript);

        // CONTROLLER_HOME is checked before the script's existence, so a missing variable returns
        // false even when there is no script to run.
        String controllerHome = System.getenv(CONTROLLER_HOME);
        if (StringUtils.isEmpty(controllerHome)) {
            LOG.error("Can not get the controller envionment variables :{}.", CONTROLLER_HOME);
            return false;
        }
        File scriptFile = new File(slimReductionScript);
        if (scriptFile.exists()) {
            LOG.debug("Start execute slimReduction command {}.", slimReductionScript);
            List<String> slimReductionCmd = new ArrayList<String>();
            slimReductionCmd.add(FilenameUtils.concat(controllerHome, LAUNCHER_SCRIPT));
            slimReductionCmd.add(slimReductionScript);
            ScriptExecutionResult result = ShellUtil.executeShellScript(slimReductionCmd.toArray(new String[0]));
            if (result.getExitCode() != 0) {
                LOG.error("SlimReduction patchPackage failed, command = {}, error message = {},{}.",
                        slimReductionScript, result.getErrMsg(), result.getOutput());
                return false;
            }
            LOG.info("Execute slimReduction command successfully.");
        } else {
            // A missing restore script is not an error, and the method still returns true.
            LOG.info("SlimReduction script {} is not exists, skip restore patch package.", slimReductionScript);
        }
        return true;
    }

    /**
     * 补丁文件上传成功后，执行上传后处理脚本
     * @param patchDir 补丁目录
     * @return 执行成功返回true，脚本不存在或执行失败返回false
     */
    public static boolean postUploadPatch(String patchDir) {
        if (StringUtils.isEmpty(patchDir)) {
            LOG.error("PatchDir is empty, postUplodaPatch failed.");
            return false;
        }
        LOG.info("Enter to post operation patch upload, patchDir = {}.", patchDir);
        String controllerHome = System.getenv(CONTROLLER_HOME);
        if (StringUtils.isEmpty(controllerHome)) {
            LOG.error("Can not get the controller envionment variables :{}.", CONTROLLER_HOME);
            return false;
        }
        // 获取脚本路径
        String postUploadPatchScript = FilenameUtils.concat(controllerHome, POST_OPERATION_FOR_PATCH_UPLODA);
        // Unlike the restore script, this one lives under CONTROLLER_HOME and must exist; if it is
        // absent the method returns false.
        File scriptFile = new File(postUploadPatchScript);
        if (scriptFile.exists()) {
            LOG.debug("Start execute post operation patch upload command {}.", postUploadPatchScript);
            List<String> postUploadPatchCmd = new ArrayList<String>();
            postUploadPatchCmd.add(FilenameUtils.concat(controllerHome, LAUNCHER_SCRIPT));
            postUploadPatchCmd.add(postUploadPatchScript);
            // The patch directory is passed as the script's only argument.
            postUploadPatchCmd.add(patchDir);
            ScriptExecutionResult result = ShellUtil.executeShellScript(postUploadPatchCmd.toArray(new String[0]));
            if (result.getExitCode() != 0) {
                LOG.error("Post operation patch upload failed, command = {}, error message = {},{}.",
                        postUploadPatchScript, result.getErrMsg(), result.getOutput());
                return false;
            }
            LOG.info("Post operation patch upload command successfully.");
        } else {
            LOG.error("Post operation patch upload script is not exist.");
            return false;
        }
        return true;
    }
 
    /**
     * 对需要安装的补丁版本合成补丁安装包
     * @param needInstallPatchs 需要安装的补丁版本列表
     * @param timeout 脚本执行超时时间
     * @return 合成成功返回true，反之返回false
     */
    public static boolean createPatchPackage(List<String> needInstallPatchs, int timeout) {
        // Rejects an empty list or a timeout that is not positive before touching any file.
        if (CollectionUtils.isEmpty(needInstallPatchs)) {
            LOG.error("needInstallPatchs is empty.");
            return false;
        }
        if (timeout <= 0) {
            LOG.error("timeout value {} is illegal.", timeout);
            return false;
        }
        // 合成补丁安装压缩包
        // 获取命令行的环境变量
        String controllerHome = System.getenv(CONTROLLER_HOME);
        if (StringUtils.isEmpty(controllerHome)) {
            LOG.error("Can not get the controller envionment variables :{}.", CONTROLLER_HOME);
            return false;
        }
        String patchSaveDestDir = controllerHome + "/packaged-distributables/";
        // 如果补丁包已经存在压缩包应该先删除
        String patchPackageName = FilenameUtils.concat(patchSaveDestDir, PatchPackageUtil.PATCH_PACKAGE_NAME);
        File patchFile = new File(patchPackageName);
        // An existing installPatch.tar.gz is removed first, and a failed removal aborts, so the
        // script never starts with an old package in place.
        if (patchFile.exists()) {
            LOG.warn("The patch package already exists, delete old patch package.");
            if (!patchFile.delete()) {
                LOG.error("Delete old patch package {} failed.", patchFile.getName());
                return false;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String patch : needInstallPatchs) {
            sb.append(patch).append(" ");
        }
        // 去除末尾空格
        String patchString = StringUtils.substring(sb.toString(), 0, sb.length() - 1);
        String[] createPatchPackageCmd =
                new String[] {controllerHome + "/sbin/scriptLauncher.sh",
                        controllerHome + "/sbin/compressionPatch.sh", PatchPackageUtil.ROOT_PATH, patchSaveDestDir,
                        PatchPackageUtil.PATCH_PACKAGE_NAME, patchString};
        // The timeout is handed to ShellUtil with the command; a non-zero exit code fails the
        // build and logs the script output.
        ScriptExecutionResult createPatchPackageResult = ShellUtil.executeShellScript(createPatchPackageCmd, timeout);
        if (0 != createPatchPackageResult.getExitCode()) {
            LOG.error("Create patch package failed, command execution fails in execution phase due to {}.", 
                    createPatchPackageResult.getOutput());
            return false;
        }
        LOG.info("Create patch compression package successfully.");
        return true;
    }
}
