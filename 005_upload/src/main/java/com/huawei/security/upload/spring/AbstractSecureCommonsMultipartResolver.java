/*
 * Adapts Spring's Commons-based multipart resolver so that uploads are parsed by the secure upload
 * classes, using the configuration held in ConfigurationCache. resolveMultipart chooses a path
 * from the request attribute WSF_SECURITY_UPLOAD. When it is not "true", the resolver parses the
 * body itself through parseRequest, using the factory and upload object built by
 * newFileItemFactory and newFileUpload. When it is "true", it walks the wrapper chain to the
 * SecurityUploadHttpServletRequest that already holds the parsed items and hands it to a subclass,
 * which converts the files with adaptationSpring. The resolveLazily flag decides, on both paths,
 * whether this work happens at once or on first access to the multipart data.
 */
package com.huawei.security.upload.spring;

import com.huawei.security.upload.CommonsMultipartFile;
import com.huawei.security.upload.SecureDiskFileItemFactory;
import com.huawei.security.upload.SecureServletFileUpload;
import com.huawei.security.upload.SecurityConfiguration;
import com.huawei.security.upload.exception.ConfigurationException;
import com.huawei.security.upload.servlet.SecurityUploadHttpServletRequest;
import com.huawei.security.upload.util.ConfigurationCache;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsFileUploadSupport;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;
import org.springframework.web.util.WebUtils;

/**
 * 具备文件上传安全校验能力的Spring上传解析器
 */
public abstract class AbstractSecureCommonsMultipartResolver extends CommonsMultipartResolver {
    private static final Logger LOG =
            LoggerFactory.getLogger(AbstractSecureCommonsMultipartResolver.class);

    // 是否延迟处理文件上传
    private boolean resolveLazily = false;
    /**
     * Overwritten by every call to newFileItemFactory or newFileUpload, so it holds whichever
     * configuration was loaded last.
     */
    private SecurityConfiguration configuration;

    /**
     * AbstractSecureCommonsMultipartResolver& constructor comment.
     */
    public AbstractSecureCommonsMultipartResolver() {
    }

    /**
     * AbstractSecureCommonsMultipartResolver& constructor comment.
     *
     * @param servletContext servletContext
     */
    public AbstractSecureCommonsMultipartResolver(ServletContext servletContext) {
        // Calling this() runs the superclass constructor first, and Spring's
        // CommonsFileUploadSupport builds the file item factory and upload object there through
        // the overridden factory methods, so setServletContext below already has a factory whose
        // repository it can set.
        this();
        setServletContext(servletContext);
    }

	/**
	 * Spring文件上传适配性改造
	 *
	 * @param request 请求
	 * @return 文件集合
	 */
    protected MultiValueMap<String, MultipartFile> adaptationSpring(
            SecurityUploadHttpServletRequest request) {
        Map<String, CommonsMultipartFile> commonMultipartMap = request.getMultipartFilesMap();
        MultiValueMap map = new LinkedMultiValueMap();
        // Files are grouped by form field name, in the iteration order of the secure request's
        // map: two entries that both have the field name "doc" give one key "doc" with a list of
        // two files.
        for (CommonsMultipartFile multiFile : commonMultipartMap.values()) {
            // Each Spring file wraps the same FileItem object that the secure request holds rather
            // than copying its content, so reads and deletes through Spring act on the stored
            // item.
            map.add(multiFile.getFieldName(),
                    new org.springframework.web.multipart.commons.CommonsMultipartFile(
                            multiFile.getFileItem()));
        }
        return map;
    }

    /**
     * Runs the superclass cleanup of stored file items only for requests parsed by this resolver
     * itself.
     */
    @Override
    public void cleanupMultipart(MultipartHttpServletRequest request) {
        // inherent method, customer implementation.
        if (request != null && !SecurityUploadHttpServletRequest.WSF_SECURITY_UPLOAD_VALUE
                .equals(request.getAttribute(SecurityUploadHttpServletRequest.WSF_SECURITY_UPLOAD))) {
            // Spring's implementation deletes the stored FileItems behind the request's multipart
            // files, so requests that carry the marker value keep their items here.
            super.cleanupMultipart(request);
        }
    }

    @Override
    public boolean isMultipart(HttpServletRequest request) {
        // Commons FileUpload's isMultipartContent accepts only POST requests whose content type
        // starts with "multipart/", and a null request yields false before that call is reached.
        return request != null
				&& ServletFileUpload.isMultipartContent(request);
    }

	/**
	 * 编码处理
	 *
	 * @param httpServletRequest request
	 * @return 请求自带编码，未设置时使用默认编码
	 */
    protected String determineEncoding(HttpServletRequest httpServletRequest) {
        String characterEncoding = httpServletRequest.getCharacterEncoding();
        // A request sent without a charset gives null here and falls back to getDefaultEncoding(),
        // while a request declaring UTF-8 keeps UTF-8, which parseRequest then uses both to pick
        // the upload object and to decode the text fields.
        return (characterEncoding == null ? getDefaultEncoding() : characterEncoding);
    }

	/**
	 * override {@link DiskFileItemFactory} instance
	 *
	 * @return File presistence device instance
	 */
	@Override
    protected DiskFileItemFactory newFileItemFactory() {
        DiskFileItemFactory fileItemFactory = null;
        // Spring's superclass constructor calls this while the object is still being built; the
        // cached configuration is preferred, and only when ConfigurationCache holds none is one
        // loaded from the cached property file path.
        try {
            this.configuration = ConfigurationCache.getConfiguration();
            if (this.configuration == null) {
                this.configuration = new SecurityConfiguration(ConfigurationCache.getPropertyFile());
            }
            fileItemFactory = new SecureDiskFileItemFactory(this.configuration);
        } catch (ConfigurationException e) {
            // After logging, null is returned, so in that case the resolver holds no file item
            // factory.
            LOG.error("[WSF-Upload] Instance SecureDiskFileItemFactory fail. {}", e.getMessage());
        }
        return fileItemFactory;
    }

	/**
	 * override {@link FileUpload} instance
	 * @param fileItemFactory parament
	 * @return FileUpload Instance
	 */
    protected FileUpload newFileUpload(FileItemFactory fileItemFactory) {
        SecureServletFileUpload upload = null;
        // Besides the constructor, Spring's prepareFileUpload calls this to build a fresh upload
        // object when a request's encoding differs from the default, so the configuration is
        // looked up again on each such call.
        try {
            this.configuration = ConfigurationCache.getConfiguration();
            if (this.configuration == null) {
                this.configuration = new SecurityConfiguration(ConfigurationCache
                        .getPropertyFile());
            }
            upload = new SecureServletFileUpload(fileItemFactory, this.configuration);
        } catch (ConfigurationException e) {
            // Null is returned after logging; parseRequest then throws a MultipartException
            // because its instanceof check fails.
            LOG.error("[WSF-Upload] Load config occur exception. {}", e.getMessage());
        }
        return upload;
    }

	/**
	 * override parsing process for upload file
	 *
	 * @param request request
	 * @return resolver result
	 * @throws MultipartException exception
	 */
    @SuppressWarnings("unchecked")
	protected CommonsFileUploadSupport.MultipartParsingResult parseRequest(HttpServletRequest request)
            throws MultipartException {
        String encoding = determineEncoding(request);
        // Spring's prepareFileUpload returns the shared upload object when the encoding matches
        // its header encoding; otherwise it returns a new one from newFileUpload with the size
        // limits copied over.
        FileUpload fileUpload = prepareFileUpload(encoding);

        try {
            // Only the SecureServletFileUpload parse is used, and any other FileUpload, including
            // null, ends in a MultipartException.
            if (fileUpload instanceof SecureServletFileUpload) {
                List<FileItem> fileItems = ((SecureServletFileUpload) fileUpload)
						.parseRequest(request);
                // Spring's parseFileItems splits the items into form fields, decoded with this
                // encoding, and files keyed by field name.
                return parseFileItems(fileItems, encoding);
            } else {
                throw new MultipartException("Could not parse multipart servlet request");
            }
        } catch (FileUploadBase.SizeLimitExceededException ex) {
            // Mapping the Commons size error to MaxUploadSizeExceededException, carrying the
            // configured total limit, lets Spring's own upload-size handling react to it.
            throw new MaxUploadSizeExceededException(fileUpload.getSizeMax(), ex);
        } catch (FileUploadException ex) {
            throw new MultipartException("Could not parse multipart servlet request", ex);
        }
    }

	/**
	 * 解析请求入口.<br/>
	 * 1、进行开源组件调用<br/>
	 * 2、解析后进行原框架调用<br/>
	 *
	 * @param httpServletRequest request
	 * @return resolver result
	 * @throws MultipartException exception
	 */
    @Override
    public MultipartHttpServletRequest resolveMultipart(HttpServletRequest httpServletRequest)
            throws MultipartException {
        Assert.notNull(httpServletRequest, "Request must not be null");
        ServletRequest httpServletRequestCopy = httpServletRequest;

        // 开源组件校验
        boolean resetDriverMark = !"true".equals(httpServletRequest
                .getAttribute("WSF_SECURITY_UPLOAD"));
        // The marker is recognised only as the exact String "true"; any other value, including
        // null or Boolean.TRUE, takes the self-parsing path.
        if (resetDriverMark) {
            // 非server自身触发操作
            if (this.resolveLazily) {
                // In lazy mode Spring calls initializeMultipart the first time files or multipart
                // parameters are read, so parsing, and any parse exception, moves from this call
                // to that first access.
                return new DefaultMultipartHttpServletRequest(httpServletRequest) {
                    @Override
                    protected void initializeMultipart() {
                        CommonsFileUploadSupport.MultipartParsingResult multipartParsingResult = parseRequest(
                                httpServletRequest);
                        setMultipartParameters(multipartParsingResult.getMultipartParameters());
                        setMultipartParameterContentTypes(multipartParsingResult
                                .getMultipartParameterContentTypes());
                        setMultipartFiles(multipartParsingResult.getMultipartFiles());
                    }
                };
            } else {
                CommonsFileUploadSupport.MultipartParsingResult multipartParsingResult = parseRequest(httpServletRequest);
                return new DefaultMultipartHttpServletRequest(httpServletRequest,
                        multipartParsingResult.getMultipartFiles(),
                        multipartParsingResult.getMultipartParameters(),
                        multipartParsingResult.getMultipartParameterContentTypes());
            }
        } else {
            // server框架触发操作
            LOG.info("[WSF-Upload] Wrapper request is SecurityUploadHttpServletRequest.");
            // The walk starts at the original request and removes one wrapper layer per pass,
            // ending when the current object is no longer a HttpServletRequestWrapper, so a
            // SecurityUploadHttpServletRequest is found only if it is itself such a wrapper
            // somewhere in the chain.
            while (httpServletRequestCopy instanceof HttpServletRequestWrapper) {
                if (httpServletRequestCopy instanceof SecurityUploadHttpServletRequest) {
                    SecurityUploadHttpServletRequest securityRequest
							= (SecurityUploadHttpServletRequest) (httpServletRequestCopy);
                    // Both branches pass the original outer request rather than the unwrapped one,
                    // so wrappers applied above the secure request stay in effect for the Spring
                    // request.
                    if (!this.resolveLazily) {
                        return createMultipartRequest(httpServletRequest, securityRequest);
                    }
                    return createMultipartRequestLazily(httpServletRequest, securityRequest);
                }
				httpServletRequestCopy = ((HttpServletRequestWrapper) httpServletRequestCopy)
						.getRequest();
            }
        }
        // Reached only when the marker is "true" but no SecurityUploadHttpServletRequest appears
        // in the wrapper chain, in which case the caller gets null.
        return null;
    }

    /**
     * 延迟创建处理request
     *
     * @param httpServletRequest httpServletRequest
     * @param securityRequest securityRequest
     * @return securityRequest
     */
    public abstract DefaultMultipartHttpServletRequest createMultipartRequestLazily(
            HttpServletRequest httpServletRequest, SecurityUploadHttpServletRequest securityRequest);

    /**
     * 创建request
     *
     * @param httpServletRequest httpServletRequest
     * @param securityRequest securityRequest
     * @return securityRequest
     */
    public abstract DefaultMultipartHttpServletRequest createMultipartRequest(
            HttpServletRequest httpServletRequest, SecurityUploadHttpServletRequest securityRequest);

    /**
     * 设置是否延后执行上传
     *
     * @param resolveLazily isResolve
     */
    public void setResolveLazily(boolean resolveLazily) {
        // Read on every resolveMultipart call, so a change affects later requests on both paths.
        this.resolveLazily = resolveLazily;
    }

	/**
	 * 未指定上传临时目录时，使用Servlet容器的临时目录
	 *
	 * @param servletContext servletContext
	 */
	@Override
    public final void setServletContext(ServletContext servletContext) {
        // The method is final, so the constructor's call cannot be redirected by a subclass;
        // WebUtils.getTempDir reads the container's temporary directory from the ServletContext,
        // and an upload temp dir that was set explicitly is left unchanged.
        if (!isUploadTempDirSpecified()) {
            getFileItemFactory().setRepository(WebUtils.getTempDir(servletContext));
        }
    }
}
