/*
 * Base for unpacking and packing bundle archives with shell commands that subclasses supply.
 * extractFile and compressionFile each make sure the target directory exists, ask the subclass for
 * the command array and run it through ShellUtil. On a non-zero exit they delete the target
 * directory and throw OperationFailedException. Subclasses decide only how the command line is
 * built, while directory setup, execution and cleanup stay here.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import com.huawei.bigdata.om.common.utils.FileUtil;
import com.huawei.bigdata.om.common.utils.ValidateUtil;
import com.huawei.bigdata.om.controller.api.common.exceptions.OperationFailedException;
import com.huawei.bigdata.om.controller.api.extern.monitor.ShellUtil;
import com.huawei.bigdata.om.controller.api.extern.monitor.script.ScriptExecutionResult;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BundleHandler {

	/**
	 * Resolved once at class load from the CONTROLLER_HOME environment variable; if the variable
	 * is unset, the path begins with "null".
	 */
	protected static final String SCRIPT_LANUCHER =
			System.getenv("CONTROLLER_HOME") + "/sbin/scriptLauncher.sh";

	private static final Log LOG = LogFactory.getLog(BundleHandler.class);

	public void extractFile(File extractPackage, File extractLocation)
			throws OperationFailedException {

		ValidateUtil.checkNull(extractPackage, extractLocation);
		// A failed mkdirs is only logged; the command still runs, and its exit code decides the
		// outcome.
		if (false == extractLocation.exists()) {
			boolean isCreateSuccess = extractLocation.mkdirs();
			if (false == isCreateSuccess) {
				LOG.error(
						"Create extractFile failed:" + FileUtil.getCanonicalPath(
								extractLocation));
			}
		}

		String[] command = getBundleExtractCommand(extractPackage, extractLocation);

		ScriptExecutionResult result = ShellUtil.executeShellScript(command);

		// On failure the whole extract location is removed, including anything that was in it
		// before the call.
		if (0 != result.getExitCode()) {
			deleteFolder(extractLocation);
			throw new OperationFailedException(
					"Extraction of the installation tar has failed. Result:" + result);
		}
	}

	/**
	 * Deletes the directory recursively; an IOException is logged and swallowed so that the
	 * caller's own exception is the one thrown.
	 */
	private void deleteFolder(File dirFile) {
		LOG.info("Deleting dir : " + FileUtil.getCanonicalPath(dirFile));
		try {
			FileUtils.deleteDirectory(dirFile);
		} catch (IOException e) {
			LOG.error(
					"Failed to delete the Directory : " + FileUtil.getCanonicalPath(
							dirFile));
		}
	}

	public void compressionFile(File[] compressionFiles, File compressionLocation, String compressionPackageName)
			throws OperationFailedException {

		ValidateUtil.checkNull(compressionFiles, compressionLocation, compressionPackageName);
		if (false == compressionLocation.exists()) {
			boolean isCreateSuccess = compressionLocation.mkdirs();
			if (false == isCreateSuccess) {
				LOG.error(
						"Create extractFile failed:" + FileUtil.getCanonicalPath(
								compressionLocation));
			}
		}

		String[] command = getBundleCompressionCommand(compressionFiles, compressionLocation, compressionPackageName);

		ScriptExecutionResult result = ShellUtil.executeShellScript(command);

		// Success needs both a result and a zero exit code; a null result counts as failure.
		if (null != result && 0 == result.getExitCode()) {
			return;
		}
		// Cleanup removes the entire compression location directory, not just the package being
		// built.
		deleteFolder(compressionLocation);
		throw new OperationFailedException(
				"Compress of the installation tar has failed. Result:" + result);
	}

	/**
	 * Subclasses return the argument array passed to ShellUtil to unpack installFile into
	 * installDir.
	 */
	protected abstract String[] getBundleExtractCommand(File installFile, File installDir);

	protected abstract String[] getBundleCompressionCommand(File[] compressionFiles, File compressionLocation, String compressionPackageName);

}
