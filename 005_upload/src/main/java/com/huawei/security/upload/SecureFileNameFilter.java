package com.huawei.security.upload;

/**
 * Decides whether an uploaded file name is accepted.
 */
interface SecureFileNameFilter {

    /**
     * Returns false to reject; fileName may be null or empty.
     */
    boolean accept(String fileName);
}
