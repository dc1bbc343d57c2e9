/*
 * Answers a failed upload with a 403 status and the exception's message as plain UTF-8 text.
 */
package com.huawei.security.upload.access;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

/**
 * <li>默认报错处理实现，返回403
 * <li>Default error handler which response 403 to frontEnd.
 */
public class AccessDeniedHandlerImpl implements AccessDeniedHandler {
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, FileUploadException exception)
            throws IOException, ServletException {
        // Once the response is committed, its status and headers can no longer change, so nothing
        // is written and the client keeps whatever was already sent.
        if (!response.isCommitted()) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.setContentType("text/plain;charset=UTF-8");
            response.setHeader("X-Content-Type-Options", "nosniff");
            response.getWriter().write(exception.getMessage());
        }
    }
}
