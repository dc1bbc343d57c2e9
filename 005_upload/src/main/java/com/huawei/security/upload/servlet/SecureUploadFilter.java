/*
 * Servlet filter that parses multipart request bodies with a configured uploader and passes the
 * rest of the chain a wrapper request exposing the uploaded files and form fields. init takes the
 * property file name and an optional handler class from filter parameters, then builds the
 * configuration, item factory and uploader together. doFilter may rebuild them for each request
 * when the configuration asks for it. Parsing runs parseRequest, then parseFileItems, which sends
 * each item to parseFormValue or parseFile. A FileUploadException goes to the access-denied
 * handler instead of the chain, and uploaded items are deleted after the chain when synchronous
 * processing is configured.
 */
package com.huawei.security.upload.servlet;

import com.huawei.security.upload.CommonsMultipartFile;
import com.huawei.security.upload.SecureDiskFileItemFactory;
import com.huawei.security.upload.SecureServletFileUpload;
import com.huawei.security.upload.SecurityConfiguration;
import com.huawei.security.upload.access.AccessDeniedHandler;
import com.huawei.security.upload.access.AccessDeniedHandlerImpl;
import com.huawei.security.upload.exception.ConfigurationException;
import com.huawei.security.upload.util.ConfigurationCache;
import com.huawei.security.upload.util.EmptyUtils;
import com.huawei.security.upload.util.LogUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles multipart requests.
 */
public class SecureUploadFilter implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(SecureUploadFilter.class);

    /**
     * A content-type segment counts as a parameter only when splitting on '=' gives exactly two
     * pieces, e.g. ' charset=UTF-8' gives ' charset' and 'UTF-8'.
     */
    private static final int DATA_INFO_LENGTH = 2;

    /**
     * init overwrites the default property file name with the value of this filter parameter.
     */
    private static final String PROPERTY_FILE_PARAMETER = "property";

    /**
     * Filter parameter holding the fully qualified class name of a custom AccessDeniedHandler.
     */
    private static final String ACCESS_DENIED_HANDLER_CONFIG = "access_denied_handler";

    /**
     * Stays in use unless init loads a different handler class.
     */
    private AccessDeniedHandler accessDeniedHandler = new AccessDeniedHandlerImpl();

    /**
     * initFieldValue assigns factory, fileUpload and configuration together, so all three come
     * from the same property file read.
     */
    private SecureDiskFileItemFactory factory;

    private SecureServletFileUpload fileUpload;

    private SecurityConfiguration configuration;

    private String propertyFile = "UploadFileConfig.properties";

    /**
     * Cleanup all resources allocated by the current request for multipart handling,
     * e.g. temporary files.
     * @param request current HTTP request
     */
    public void cleanupMultipart(SecurityUploadHttpServletRequest request) {
        // A null request, or one without uploaded files, leaves nothing to delete.
        if (request == null) {
            return;
        }
        Map<String, CommonsMultipartFile> commonMultipartMap = request.getMultipartFilesMap();
        if (EmptyUtils.isEmpty(commonMultipartMap)) {
            return;
        }
        for (CommonsMultipartFile multipartFile : commonMultipartMap.values()) {
            // Deleting the FileItem removes its underlying storage, so the wrapper's files can't
            // be read after this.
            multipartFile.getFileItem().delete();
        }
    }

    /**
     * Called only when parseFileItems fails part-way, so items already stored do not outlive a
     * rejected request.
     */
    private void closeFileItems(List<FileItem> fileItems) {
        for (FileItem item : fileItems) {
            item.delete();
        }
    }

    @Override
    public void destroy() {
        factory = null;
        fileUpload = null;
        configuration = null;
    }

    /**
     * doFilter. <li>Override support file upload.
     * @param request
     * @param response
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        LOG.debug("[WSF-Upload] Come in upload filter.");
        // The filter needs HTTP request and response types; anything else fails with a
        // ServletException instead of passing through.
        if (!(request instanceof HttpServletRequest)) {
            LOG.error("[WSF-Upload] Request is not belong to HttpServletRequest");
            throw new ServletException("Failed to enter upload filter");
        }
        HttpServletRequest currentRequest = (HttpServletRequest) request;
        if (!(response instanceof HttpServletResponse)) {
            LOG.error("[WSF-Upload] Response is not belong to HttpServletResponse");
            throw new ServletException("Failed to enter upload filter");
        }
        HttpServletResponse servletResponse = (HttpServletResponse) response;
        // Set only after parsing succeeds, so the cleanup in finally skips non-multipart requests
        // and failed parses.
        boolean isSecureUploadSuccess = false;
        try {
            if (ServletFileUpload.isMultipartContent(currentRequest)) {
                // When the configuration asks for a reload on every request, the property file is
                // reread before parsing; the lock stops two requests from rebuilding at the same
                // time.
                if (configuration.isEverytimeLoadConfig()) {
                    synchronized (this) {
                        try {
                            initFieldValue();
                        } catch (ConfigurationException exception) {
                            // A failed reload keeps the previous configuration, factory and
                            // uploader, because initFieldValue assigns fields only after all three
                            // are built.
                            LOG.error("[WSF-Upload] Reload {} failed, it will use last time value. Cause by: {}.",
                                    propertyFile, exception.getMessage());
                        }
                    }
                }
                // Swaps in the parsed wrapper so the chain and the cleanup in finally both see the
                // uploaded files.
                currentRequest = parseRequest(currentRequest);
                isSecureUploadSuccess = true;
            }
            // Non-multipart requests reach the chain unchanged.
            chain.doFilter(currentRequest, response);
        } catch (FileUploadException ex) {
            // On a parse failure the chain is skipped and the handler writes the reply, by default
            // a 403 with the exception message.
            accessDeniedHandler.handle(currentRequest, servletResponse, ex);
            return;
        } finally {
            // Cleanup needs the wrapper and runs only when synchronous processing is configured;
            // otherwise this filter leaves the uploaded files in place.
            if (isSecureUploadSuccess && configuration.isSyncProcessFile()
                    && currentRequest instanceof SecurityUploadHttpServletRequest) {
                cleanupMultipart((SecurityUploadHttpServletRequest) currentRequest);
            }
        }
    }

    /**
     * Initialize needed values.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        propertyFile = filterConfig.getInitParameter(PROPERTY_FILE_PARAMETER);
        // The property file name is shared through ConfigurationCache before the first load.
        ConfigurationCache.setPropertyFile(propertyFile);
        try {
            // A configuration that fails to load stops the filter from starting.
            initFieldValue();
        } catch (ConfigurationException e) {
            LOG.error("[WSF-Upload] Failed to load security configuration. {}", e.getMessage());
            throw new ServletException("Failed to load security configuration.", e);
        }
        String handler = filterConfig.getInitParameter(ACCESS_DENIED_HANDLER_CONFIG);
        // The handler class needs an accessible no-argument constructor; a class that does not
        // implement AccessDeniedHandler is ignored, and the default handler stays.
        if (EmptyUtils.hasText(handler)) {
            try {
                Object handlerInstance = Class.forName(handler).newInstance();
                if (handlerInstance instanceof AccessDeniedHandler) {
                    accessDeniedHandler = (AccessDeniedHandler) handlerInstance;
                }
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                LOG.error("[WSF-Upload] Can't load class for accessDeniedHandler, class name is {}.", handler);
                throw new ServletException("Can't load class for accessDeniedHandler.", e);
            }
        }

    }

    /**
     * All three objects are built before any field changes, so a ConfigurationException leaves the
     * current set intact; the new configuration is also published to ConfigurationCache.
     */
    private void initFieldValue() throws ConfigurationException {
        SecurityConfiguration newConfiguration = new SecurityConfiguration(propertyFile);
        SecureDiskFileItemFactory newFactory = new SecureDiskFileItemFactory(newConfiguration);
        SecureServletFileUpload newFileUpload = new SecureServletFileUpload(newFactory, newConfiguration);
        ConfigurationCache.setConfiguration(newConfiguration);
        this.configuration = newConfiguration;
        this.factory = newFactory;
        this.fileUpload = newFileUpload;
    }

    /**
     * Picks the charset for a form field in this order: the request encoding, then the uploader's
     * header encoding, then ISO-8859-1. A charset in the part's own Content-Type overrides all of
     * them: 'text/plain; charset=UTF-8' splits into 'text/plain' and ' charset=UTF-8', whose
     * trimmed key matches, so UTF-8 is used.
     */
    private String parseEncoding(HttpServletRequest request, FileItem item) {
        String charEncoding = request.getCharacterEncoding();
        if (charEncoding == null) {
            charEncoding = fileUpload.getHeaderEncoding();
            if (charEncoding == null) {
                charEncoding = "ISO-8859-1";
            }
        }
        String contentTypeHeader = item.getContentType();
        if (EmptyUtils.isEmpty(contentTypeHeader)) {
            return charEncoding;
        }
        String partEncoding = null;
        String[] dataSet = contentTypeHeader.split(";");
        String[] infos;
        for (String data : dataSet) {
            infos = data.split("=");
            // The first charset segment wins, matched without regard to case; a segment with more
            // than one '=' splits into more than two pieces and is ignored.
            if (infos.length == DATA_INFO_LENGTH && "charset".equalsIgnoreCase(infos[0].trim())) {
                partEncoding = infos[1].trim();
                break;
            }
        }
        if (partEncoding == null) {
            partEncoding = charEncoding;
        }
        return partEncoding;
    }

    /**
     * Take the given list of files and create the corresponding CommonsMultipartFile
     * object.
     * @param fileItems
     * @return
     */
    protected SecurityUploadHttpServletRequest parseFileItems(HttpServletRequest request, List<FileItem> fileItems)
            throws FileUploadException {
        int itemNum = fileItems.size();
        Map<String, CommonsMultipartFile> multipartFilesMap = new HashMap<>(itemNum);
        Map<String, String[]> multipartParams = new HashMap<>(itemNum);
        Map<String, String> contentTypes = new HashMap<>(itemNum);
        // If any item fails, every item in the list is deleted before the exception propagates.
        boolean isSuccess = false;
        try {
            // Extract multipart files and multipart parameters.
            for (FileItem fileItem : fileItems) {
                if (fileItem.isFormField()) {
                    parseFormValue(request, multipartParams, contentTypes, fileItem);
                } else {
                    parseFile(multipartFilesMap, fileItem);
                }
            }
            isSuccess = true;
        } finally {
            if (!isSuccess) {
                closeFileItems(fileItems);
            }
        }
        // Form values and files go to separate maps; the wrapper later merges the form values with
        // the request's own parameters.
        return new SecurityUploadHttpServletRequest(request, multipartFilesMap, multipartParams, contentTypes);
    }

    private void parseFile(Map<String, CommonsMultipartFile> multipartFilesMap, FileItem fileItem)
            throws FileUploadException {
        CommonsMultipartFile file = new CommonsMultipartFile(fileItem);
        // A part without a file name is accepted only when empty and is then dropped; a nameless
        // part with content fails the whole upload.
        if (EmptyUtils.isEmpty(file.getFilename())) {
            if (!file.isEmpty()) {
                throw new FileUploadException("File name is empty, but file content is not null.");
            }
            return;
        }
        // Files are keyed by temporary file name rather than field name, so several files may
        // share one field name.
        multipartFilesMap.put(file.getTempFileName(), file);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[WSF-Upload] Found multipart file [ {}] of size {} bytes with original filename [{}], "
                            + "is in memory {}", LogUtils.cleanLog(file.getFilename()), file.getSize(),
                    LogUtils.cleanLog(file.getOriginalFileNameAndPath()), file.isInMemory());
        }
    }

    private void parseFormValue(HttpServletRequest request, Map<String, String[]> multipartParams,
            Map<String, String> contentTypes, FileItem fileItem) {
        String itemEncoding = parseEncoding(request, fileItem);
        String itemContent;
        String itemFieldName = fileItem.getFieldName();
        try {
            // A charset the JVM does not support falls back to the platform default instead of
            // failing the request.
            itemContent = fileItem.getString(itemEncoding);
        } catch (UnsupportedEncodingException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("[WSF-Upload] Could not decode multipart item {} with encoding {}: using platform default",
                        LogUtils.cleanLog(itemFieldName), LogUtils.cleanLog(itemEncoding));
            }
            itemContent = fileItem.getString();
        }

        // Once read into a string, a field stored on disk is no longer needed, so its storage is
        // deleted now rather than at cleanup.
        if (!fileItem.isInMemory()) {
            fileItem.delete();
        }

        // Repeated field names append in arrival order: a second 'tag' value 'b' turns ['a'] into
        // ['a', 'b'].
        String[] params = multipartParams.get(itemFieldName);
        if (params == null) {
            multipartParams.put(itemFieldName, new String[] { itemContent });
        } else {
            int length = params.length;
            String[] newParams = new String[length + 1];
            System.arraycopy(params, 0, newParams, 0, length);
            newParams[length] = itemContent;
            multipartParams.put(itemFieldName, newParams);
        }
        // Only the content type of the last value per field name is kept.
        contentTypes.put(itemFieldName, fileItem.getContentType());
    }

    /**
     * Delegate to the CommonsFileUploadMultipart with the given request.
     * @param request
     * @return SecurityUploadHttpServletRequest
     * @throws FileUploadException
     */
    protected SecurityUploadHttpServletRequest parseRequest(HttpServletRequest request) throws FileUploadException {
        // A FileUploadException from the uploader propagates to doFilter's handler; the returned
        // items become the wrapper.
        List<FileItem> filesItems = this.fileUpload.parseRequest(request);
        return parseFileItems(request, filesItems);
    }
}
