/*
 * Reads an unpacked patch directory. Construction checks that the path exists and is a directory,
 * takes a version from the directory name, and records which module types appear among its
 * entries. The results are fixed at construction, so later changes on disk are not seen, and
 * delete removes the whole directory tree.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import com.huawei.bigdata.om.common.utils.ValidateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class PatchDirManager {

	private File patchFile;

	/**
	 * Filled only by parse; holds each recognised module once, in listFiles order.
	 */
	private List<MoudleType> moudleList = new ArrayList<MoudleType>();

	private Version version;

	public PatchDirManager(String dirPath) throws FileNotFoundException {
		ValidateUtil.checkNull(dirPath);
		patchFile = new File(dirPath);
		parse();
	}

	public PatchDirManager(File file) throws FileNotFoundException {
		ValidateUtil.checkNull(file);
		patchFile = file;
		parse();
	}

	public boolean moudleExist(MoudleType module) {
		ValidateUtil.checkNull(module);
		return moudleList.contains(module);
	}

	public Version getVersion() {
		return version;
	}

	public List<MoudleType> getMoudleList() {
		return moudleList;
	}

	public void delete() throws IOException {
		FileUtils.deleteDirectory(patchFile);
	}

	public String getPatchName() {
		return patchFile.getName();
	}

	/**
	 * Throws FileNotFoundException for a missing path and IllegalArgumentException for a plain
	 * file.
	 */
	private void parse() throws FileNotFoundException {

		if (false == patchFile.exists()) {
			throw new FileNotFoundException();
		}

		if (patchFile.isFile()) {
			throw new IllegalArgumentException();
		}

		// The directory's own name is the version text, parsed by PatchVersoin.
		version = new PatchVersoin(patchFile.getName());

		File[] files = patchFile.listFiles();
		for (File file : files) {
			// Entries match by name only, so a plain file named "oms" counts the same as a
			// directory.
			MoudleType type = MoudleType.valueOfFileName(file.getName());
			if (null != type) {
				moudleList.add(type);
			}
		}
	}

}
