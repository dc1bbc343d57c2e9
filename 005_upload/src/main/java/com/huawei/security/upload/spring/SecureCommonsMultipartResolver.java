/*
 * Low-version concrete resolver that turns a SecurityUploadHttpServletRequest, which already holds
 * parsed items, into Spring's DefaultMultipartHttpServletRequest, with files converted by
 * adaptationSpring and the secure request's parameter content types. The eager method fills
 * everything at construction, and the lazy one defers the same work to initializeMultipart on
 * first access. In both, the multipart parameter map is a new empty HashMap, so form fields are
 * not copied into it.
 */
package com.huawei.security.upload.spring;

import com.huawei.security.upload.servlet.SecurityUploadHttpServletRequest;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;

/**
 * 具备文件上传安全校验能力的Spring上传解析器(低版本)
 */
public class SecureCommonsMultipartResolver extends AbstractSecureCommonsMultipartResolver {

	/**
	 * constructor comment.
	 */
	public SecureCommonsMultipartResolver() {
		super();
	}

	/**
	 * constructor comment.
	 *
	 * @param servletContext servletContext
	 */
	public SecureCommonsMultipartResolver(ServletContext servletContext) {
		super(servletContext);
	}

	/**
	 * 延迟创建处理request
	 *
	 * @param httpServletRequest httpServletRequest
	 * @param securityRequest    securityRequest
	 * @return securityRequest
	 */
	@Override
	public DefaultMultipartHttpServletRequest createMultipartRequestLazily(
			HttpServletRequest httpServletRequest, final SecurityUploadHttpServletRequest securityRequest) {
		// The anonymous subclass captures securityRequest, which is why that parameter is final.
		return new DefaultMultipartHttpServletRequest(httpServletRequest) {
			@Override
			protected void initializeMultipart() {
				setMultipartFiles(adaptationSpring(securityRequest));
				setMultipartParameters(new HashMap(0));
				setMultipartParameterContentTypes(securityRequest.getMultipartParameterContentTypes());
			}
		};
	}

	/**
	 * 创建request
	 *
	 * @param httpServletRequest httpServletRequest
	 * @param securityRequest    securityRequest
	 * @return securityRequest
	 */
	@Override
	public DefaultMultipartHttpServletRequest createMultipartRequest(HttpServletRequest httpServletRequest,
			final SecurityUploadHttpServletRequest securityRequest) {
		return new DefaultMultipartHttpServletRequest(httpServletRequest, adaptationSpring(securityRequest),
				new HashMap(0), securityRequest.getMultipartParameterContentTypes());
	}
}
