/*
 * Defines the callback that turns an upload parsing failure into an HTTP reply, so a deployment
 * can replace the default response.
 */
package com.huawei.security.upload.access;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

/**
 * <li>支持自定义处理服务器上传报错，默认返回前端报错信息。
 * <li>Support differ error message handler.
 */
public interface AccessDeniedHandler {
    /**
     * Receives the request, the response and the FileUploadException that stopped parsing, and may
     * write any reply.
     */
    void handle(HttpServletRequest request, HttpServletResponse response, FileUploadException exception)
            throws IOException, ServletException;
}
