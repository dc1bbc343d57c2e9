/*
 * High-version concrete resolver that builds Spring's DefaultMultipartHttpServletRequest from a
 * SecurityUploadHttpServletRequest that already holds parsed items. It supplies files converted by
 * adaptationSpring, plus the secure request's multipart parameters and their content types.
 * createMultipartRequest fills all three at construction, and createMultipartRequestLazily sets
 * them in initializeMultipart on first access. Unlike the low-version resolver, it passes the
 * secure request's form fields through as multipart parameters.
 */
package com.huawei.security.upload.spring.v4;

import com.huawei.security.upload.servlet.SecurityUploadHttpServletRequest;
import com.huawei.security.upload.spring.AbstractSecureCommonsMultipartResolver;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;

/**
 * 具备文件上传安全校验能力的Spring上传解析器（高版本）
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
		return new DefaultMultipartHttpServletRequest(httpServletRequest) {
			@Override
			protected void initializeMultipart() {
				setMultipartFiles(adaptationSpring(securityRequest));
				// Parameters are fetched only when initializeMultipart runs, so the lazy request
				// sees the secure request's map as it stands at first access.
				setMultipartParameters(securityRequest.getMultipartParameters());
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
	public DefaultMultipartHttpServletRequest createMultipartRequest(
			HttpServletRequest httpServletRequest, final SecurityUploadHttpServletRequest securityRequest) {
		return new DefaultMultipartHttpServletRequest(httpServletRequest, adaptationSpring(securityRequest),
				securityRequest.getMultipartParameters(), securityRequest.getMultipartParameterContentTypes());
	}
}
