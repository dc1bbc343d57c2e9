/*
 * Uploaded items whose overflow temp file is named by this class rather than by the library: it
 * sits in the given repository folder and is named from the configured prefix, the current time in
 * milliseconds and a counter shared by every instance.
 */
package com.huawei.security.upload;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FileUtils;

/**
 * We need to override the original {@link org.apache.commons.fileupload.disk.DiskFileItem}
 * class in order to make it more secure.
 * @see org.apache.commons.fileupload.disk.DiskFileItem
 */
public class SecureDiskFileItem extends DiskFileItem {
    
    private static AtomicInteger counter = new AtomicInteger(0);
    
    private String filePrefix;

    private File repository;
    
    private File tempFile = null;
    
    public SecureDiskFileItem(String fieldName, String contentType, boolean isFormField, String fileName,
        int sizeThreshold, File repository, String filePrefix) {
        super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
        this.filePrefix = filePrefix;
        this.repository = repository;
    }

    /**
     * The file is built once and cached, so the factory's tracker and later reads see the same
     * path. For example, prefix p, time 1000 and counter 3 give p_1000_3.
     */
    protected File getTempFile() {
        if (tempFile == null) {
            tempFile = FileUtils.getFile(repository, filePrefix 
                + "_" + System.currentTimeMillis()
                + "_" + counter.getAndIncrement());
        }
        return tempFile;
    }
}
