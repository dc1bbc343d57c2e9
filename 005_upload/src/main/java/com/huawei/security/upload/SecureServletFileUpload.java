/*
 * Parses a multipart request into stored FileItems. Each file part's name is screened by the
 * suffix filters, and its content can be checked with SecureFileContentValidator. parseRequest
 * walks the parts and passes each to parseFileItem, which filters the name, creates the item
 * through the factory and copies the part's bytes into it. When validatorNow is set, parseFileItem
 * checks the content at once; otherwise parseRequest checks every item after the last part. If
 * anything throws first, every item created so far is deleted.
 */
package com.huawei.security.upload;

import com.huawei.security.upload.exception.SecureValidatorException;
import com.huawei.security.upload.util.EmptyUtils;
import com.huawei.security.upload.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.InvalidFileNameException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * We need to override the original {@link org.apache.commons.fileupload.servlet.ServletFileUpload}
 * class in order to make it more secure, and change to parse in all temp file upload end.
 * @see org.apache.commons.fileupload.servlet.ServletFileUpload
 */
public final class SecureServletFileUpload extends ServletFileUpload {
    
    private static final Logger LOG = LoggerFactory.getLogger(SecureServletFileUpload.class);
    
    /**
     * Initial capacity of the parsed item list.
     */
    private static final int DEFAULT_CAPACITY = 10;

    /**
     * List of {@link SecureFileNameFilter} objects to check for forbidden extension.
     */
    private List<SecureFileNameFilter> filters = new LinkedList<>();

    /**
     * While null, no content check runs in either mode.
     */
    private SecureFileContentValidator validator = null;

    /**
     * True checks each file just after its bytes are stored. False defers all checks until the
     * whole request has been read.
     */
    private boolean validatorNow = false;

    /**
     * The answer the suffix filter gives for an empty file name.
     */
    private boolean isPermissionFileNull;

    private Properties overrideCheckEngineProp;

    /**
     * The filter added by setAcceptFileSuffix reads isPermissionFileNull only when a name is
     * checked, so assigning that field later in this constructor still takes effect.
     */
    public SecureServletFileUpload(FileItemFactory fileItemFactory, SecurityConfiguration config) {
        super(fileItemFactory);
        // A null suffix list adds no filter, so checkFileName then accepts every name.
        setAcceptFileSuffix(config.getPermitFileSuffix(), config.isAllowNoFileExtension());
        setFileSizeMax(config.getFileSizeMax());
        setSizeMax(config.getTotalSizeMax());
        setHeaderEncoding(config.getDefaultCharset());
        setSecureFileContentValidator(new SecureFileContentValidator(config));
        this.validatorNow = config.isValidatorNow();
        this.isPermissionFileNull = config.isPermissionFileNull();
        this.overrideCheckEngineProp = config.getOverrideCheckEngineProp();
    }

    /**
     * Filters run in the order they were added, and the first rejection stops the part.
     */
    public void addFileNameFilter(SecureFileNameFilter filter) {
        filters.add(filter);
    }

    /**
     * Picks the type passed to the validator. For example, "a.tar.gz" gives "targz" and "a.PNG"
     * gives "PNG". A name like ".bashrc" has its dot at index 0, so it is only logged and not
     * checked.
     */
    private void checkFileContent(FileItem item, boolean isCheck) throws SecureValidatorException, IOException {
        if (!isCheck || item.isFormField()) {
            return;
        }
        int pos = 0;
        String fileName = item.getName();
        if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".tar.gz")) {
            // The validator closes the stream it is given, so a fresh one is opened for each
            // check.
            this.validator.validate("targz", item.getInputStream(), this.overrideCheckEngineProp);
        } else if ((pos = fileName.lastIndexOf('.')) > 0) {
            this.validator.validate(fileName.substring(pos + 1), item.getInputStream(), this.overrideCheckEngineProp);
        } else {
            LOG.warn("[WSF-Upload] File name should be x.suffix.");
        }
    }

    /**
     * Stores one item of an RFC 1867 compliant <code>multipart/form-data</code>
     * stream as a {@link FileItem}, checking its file name and, if configured, its content.
     * @param fileItems a holder of {@link FileItem} instances.
     * @param fif FileItemFactory can create {@link FileItem} instance.
     * @param item item represents a file uploaded via a multipart form.
     * @throws FileUploadException if an unrecoverable error occurs.
     * @throws IOException if the item content cannot be read.
     */
    private void parseFileItem(List<FileItem> fileItems, FileItemFactory fif,
        FileItemStream item) throws FileUploadException, IOException {
        String fileName = null;
        try {
            // The library throws InvalidFileNameException for a name containing a NUL character.
            // It is turned into a FileUploadException here.
            fileName = item.getName();
        } catch (InvalidFileNameException ex) {
            throw new FileUploadException("Verify the filename error, the upload file name contains a "
                + "NULL character.");
        }
        // Form fields skip the name filters because they carry no file name to screen.
        if (!item.isFormField()) {
            checkFileName(fileName);
        }
        FileItem fileItem = fif.createItem(item.getFieldName(), item.getContentType(),
            item.isFormField(), fileName);
        // The item is added before copying, so the cleanup in parseRequest deletes its temp file
        // if the copy fails.
        fileItems.add(fileItem);
        try (InputStream in = item.openStream();
             OutputStream out = fileItem.getOutputStream()) {
            Streams.copy(in, out, true);
        } catch (FileUploadIOException ex) {
            if (ex.getCause() == null) {
                throw new FileUploadException(ex.getMessage(), ex);
            }
            throw new FileUploadException(ex.getCause().getMessage(), ex.getCause());
        } catch (IOException e) {
            throw new FileUploadBase.IOFileUploadException(String.format(Locale.ENGLISH,
                "Processing of %s request failed. %s", MULTIPART_FORM_DATA, e.getMessage()), e);
        }
        // The immediate check runs only in validatorNow mode. Otherwise parseRequest checks the
        // item later.
        checkFileContent(fileItem, this.validatorNow && this.validator != null);
        final FileItemHeaders fih = item.getHeaders();
        fileItem.setHeaders(fih);
    }

    /**
     * Every filter must accept the name. The logged name goes through LogUtils.cleanLog.
     */
    private void checkFileName(String fileName) throws FileUploadException {
        for (SecureFileNameFilter filter : filters) {
            if (!filter.accept(fileName)) {
                LOG.error("[WSF-Upload] Filename extension:{} is not allowed for the defined permitFileSuffix "
                    + "and permitNoFileExtension settings.", fileName == null ? null : LogUtils.cleanLog(fileName));
                throw new FileUploadException("Verify the filename error.");
            }
        }
    }

    /**
     * Processes an RFC 1867 compliant <code>multipart/form-data</code> stream,
     * currently not supported.
     * @param request The multipart stream to process.
     */
    @Override
    public FileItemIterator getItemIterator(HttpServletRequest request)
        throws FileUploadException, IOException {
        // Streaming iteration over a servlet request is turned off. parseRequest uses the
        // RequestContext overload instead.
        throw new FileUploadException("Secure servlet upload module doesn't support.");
    }

    @Override
    public List<FileItem> parseRequest(RequestContext rctx) throws FileUploadException {
        final List<FileItem> fileItems = new ArrayList<>(DEFAULT_CAPACITY);
        // success becomes true only after every part is stored and every deferred check passes.
        // Any exception before then leaves it false, and the finally block deletes all items.
        boolean success = false;
        try {
            FileItemIterator iter = getItemIterator(rctx);
            FileItemFactory fif = getFileItemFactory();
            if (fif == null) {
                throw new FileUploadException("FileItemFactory is null.");
            }
            while (iter.hasNext()) {
                final FileItemStream item = iter.next();
                parseFileItem(fileItems, fif, item);
            }
            // parse in all temp file upload end.
            if (!validatorNow && this.validator != null) {
                LOG.info("[WSF-Upload] All file upload end, validate file content now.");
                for (FileItem item : fileItems) {
                    checkFileContent(item, true);
                }
            }
            success = true;
            return fileItems;
        } catch (IOException ex) {
            // An IOException with a cause is reported with the cause's message and the cause
            // attached.
            if (ex.getCause() == null) {
                throw new FileUploadException(ex.getMessage(), ex);
            }
            throw new FileUploadException(ex.getCause().getMessage(), ex.getCause());
        } finally {
            if (!success) {
                for (FileItem fileItem : fileItems) {
                    fileItem.delete();
                }
            }
        }
    }

    /**
     * Lower-cases the list and splits it on commas, so "jpg,PNG,.gif" becomes jpg, png and .gif.
     * Each call adds one more filter, and a name must pass all of them.
     */
    public void setAcceptFileSuffix(String acceptFileSuffix, final boolean allowNoFileExtension) {
        if (acceptFileSuffix == null) {
            return;
        } else {
            acceptFileSuffix = acceptFileSuffix.toLowerCase(Locale.ENGLISH);
        }
        StringTokenizer stringTokenizer = new StringTokenizer(acceptFileSuffix, ",", false);
        // countTokens sizes the array exactly. An empty list gives zero suffixes, so every name
        // with a dot is rejected.
        final String[] arrAcceptFileSuffix = new String[stringTokenizer.countTokens()];
        int pos = 0;
        while (stringTokenizer.hasMoreElements()) {
            arrAcceptFileSuffix[pos++] = stringTokenizer.nextToken();
        }

        addFileNameFilter((fileName) -> {
            // 空文件无法获取后缀，根据配置的isPermissionFileNull决定是否校验通过
            if (EmptyUtils.isEmpty(fileName)) {
                LOG.info("[WSF-Upload] File name is empty, and permissionFileNull is {}.",
                        this.isPermissionFileNull);
                return this.isPermissionFileNull;
            }
            // A name with no dot, such as "readme", is decided by allowNoFileExtension alone.
            int index = fileName.lastIndexOf('.');
            if (index < 0) {
                LOG.info("[WSF-Upload] File name has no extension, and allowNoFileExtension is {}.",
                        allowNoFileExtension);
                return allowNoFileExtension;
            } else {
                fileName = fileName.toLowerCase(Locale.ENGLISH);
            }
            // With suffix gz or tar.gz, "Backup.TAR.GZ" is accepted because it is lower-cased to
            // "backup.tar.gz" before the match.
            for (String fileSuffix : arrAcceptFileSuffix) {
                // Matches by suffix after a dot on the lower-cased name, so a suffix "jpg" does not
                // accept "xjpg"; suffixes are not trimmed, so " png" would need a leading space.
                String dottedSuffix = fileSuffix.startsWith(".") ? fileSuffix : "." + fileSuffix;
                if (fileName.endsWith(dottedSuffix)) {
                    return true;
                }
            }
            // A name whose suffix matches none of the entries is rejected.
            return false;
        });
    }

    /**
     * Passing null turns off content checks in both modes.
     */
    public void setSecureFileContentValidator(SecureFileContentValidator validator) {
        this.validator = validator;
    }

}
