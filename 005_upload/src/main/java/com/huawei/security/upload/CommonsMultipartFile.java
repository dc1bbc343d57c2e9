package com.huawei.security.upload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;

/**
 * Wraps a Commons {@link FileItem} and gives access to the uploaded file.
 */
public class CommonsMultipartFile {

    private final FileItem fileItem;

    private final long size;

    /**
     * Create an instance com.huawei.security.upload.CommonsMultipartFile wrapping the given Commons FileItem.
     * @param fileItem the Commons FileItem to wrap
     */
    public CommonsMultipartFile(FileItem fileItem) {
        // The size is captured once here; isAvailable compares against it to detect that a
        // non-secure item's content was moved away after construction.
        this.fileItem = fileItem;
        this.size = this.fileItem.getSize();
    }

    /**
     * Copy the contents of the uploaded file to the given destination File.
     *
     * @param destFile the destination File
     */
    public synchronized void copyTo(File destFile) throws IOException {
        // Refuses a second transfer once the backing temp file is gone, rather than writing an
        // empty or partial destination.
        if (!isAvailable()) {
            throw new IllegalStateException("File has already been moved, cannot be transferred again");
        }

        // An existing destination is removed first so the item's write does not fail or merge with
        // old content; a failed delete aborts with the canonical path in the message.
        if (destFile.exists() && !destFile.delete()) {
            throw new IOException("Destination file [" +
                destFile.getCanonicalPath() + "] already exists and could not be deleted");
        }

        try {
            this.fileItem.write(destFile);
        }
        catch (Exception ex) {
            // Any failure from the item's write, checked or not, surfaces as a single IOException
            // with the cause kept.
            throw new IOException("Could not copy to file: " + ex.getMessage(), ex);
        }
    }

    /**
     * Return the content type of the file.
     *
     * @return content type
     */
    public String getContentType() {
        return this.fileItem.getContentType();
    }

    /**
     * Return the name of the parameter in the multipart form.
     *
     * @return parameter name
     */
    public String getFieldName() {
        return this.fileItem.getFieldName();
    }

    /**
     * Return the underlying {@code org.apache.commons.fileupload.FileItem} instance.
     */
    public final FileItem getFileItem() {
        return this.fileItem;
    }

    /**
     * Returns the original filename.
     * @return The original filename.
     */
    public String getFilename() {
        // A null client name yields "" rather than null, so callers can use the result directly.
        String fileName = this.fileItem.getName();
        if (fileName == null) {
            return "";
        }
        // Strip any client path, whichever separator it uses.
        int forwardSlash = fileName.lastIndexOf('/');
        int backSlash = fileName.lastIndexOf('\\');
        int colon = fileName.lastIndexOf(':');
        // The last of '/', '\' or ':' wins, so "C:\dir\a.txt" and "dir/a.txt" both give "a.txt";
        // with none present the position is -1 and the whole name is kept.
        int position = Math.max(forwardSlash, backSlash);
        position = Math.max(position, colon);
        return fileName.substring(position + 1);
    }

    /**
     * Returns the file type.
     * @return The file extension.
     */
    private String getFileType() {
        String fileName = this.fileItem.getName();
        if (fileName == null) {
            return "";
        }
        // Only the text after the last dot counts, so "a.tar.gz" gives "gz"; a trailing dot gives
        // "".
        int pos = fileName.lastIndexOf('.');
        if (pos != -1) {
            return fileName.substring(pos + 1);
        }
        return "";
    }

    /**
     * Return an InputStream to read the contents of the file from.
     * <p>The user is responsible for closing the returned stream.
     *
     * @return the input stream with the contents of the file
     * @throws IOException if the stream could not be opened by the Commons FileUpload framework
     * @throws IllegalStateException if the file has been moved already
     */
    public synchronized InputStream getInputStream() throws IOException {
        if (!isAvailable()) {
            throw new IllegalStateException("File has been moved - cannot be read again");
        }

        InputStream inputStream = this.fileItem.getInputStream();
        // Never returns null: a missing stream becomes an empty one.
        return (inputStream != null ? inputStream : new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Return the full path of the file at the client.
     *
     * @return The full path.
     */
    public String getOriginalFileNameAndPath() {
        return this.fileItem.getName();
    }

    /**
     * Return the size in bytes of the file.
     * @return File size.
     */
    public long getSize() {
        return this.size;
    }

    /**
     * Return the name of the temp file on disk.
     *
     * @return The temp file name(the unique id portion of the name) with file suffix.
     * @throws FileUploadException if the item is not a {@link SecureDiskFileItem}
     */
    public String getTempFileName() throws FileUploadException {
        if (this.fileItem instanceof SecureDiskFileItem) {
            SecureDiskFileItem diskFileItem = (SecureDiskFileItem) this.fileItem;
            // Result is the temp file's own name plus "." and the extension, e.g.
            // "prefix_1700_3.txt"; with no extension it ends in a bare ".".
            return diskFileItem.getTempFile().getName() + "." + getFileType();
        }
        throw new FileUploadException("Failed to get file name");
    }

    /**
     * Determine whether the multipart content is still available. If a temporary
     * file has been moved, the content is no longer available.
     */
    protected synchronized boolean isAvailable() {
        // If in memory, it's available.
        if (this.fileItem.isInMemory()) {
            return true;
        }
        // For secure items availability means the store file still exists; a null location counts
        // as unavailable.
        if (this.fileItem instanceof SecureDiskFileItem) {
            SecureDiskFileItem secureDiskFileItem = (SecureDiskFileItem) this.fileItem;
            if (secureDiskFileItem.getStoreLocation() != null) {
                return secureDiskFileItem.getStoreLocation().exists();
            } else {
                return false;
            }
        } else {
            // Available as long as the size is unchanged.
            return (this.fileItem.getSize() == this.size);
        }
    }

    /**
     * Return whether the uploaded file is empty, that is, either no file has
     * been chosen in the multipart form or the chosen file has no content.
     */
    public boolean isEmpty() {
        // Uses the size captured at construction, not the item's current size.
        return (this.size == 0);
    }

    /**
     * Return whether the content of the file is stored in memory.
     */
    public boolean isInMemory() {
        return this.fileItem.isInMemory();
    }

}
