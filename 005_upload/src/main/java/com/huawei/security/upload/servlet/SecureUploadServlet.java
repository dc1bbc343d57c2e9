/*
 * Servlet that copies each file already parsed by the upload filter into a folder set at startup.
 * init checks that the fileFolder parameter names an existing directory. doPost finds the filter's
 * wrapper request and writes each file under its file name in that folder.
 */
package com.huawei.security.upload.servlet;

import com.huawei.security.upload.CommonsMultipartFile;
import com.huawei.security.upload.util.EmptyUtils;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * <li>基于文件夹的servlet实现. <li>An servlet based on folder configuration.
 */
public class SecureUploadServlet extends HttpServlet {

    /**
     * <li>Explanation for this serial version.
     * <li>序列化ID.
     */
    private static final long serialVersionUID = -3417513484442957474L;

    private File fileDir = null;

    /**
     * 读取文件存放文件夹初始化. <li>FileDir initialize.
     * @param config config from web.xml
     * @throws ServletException Failed to initialize the servlet
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // A missing parameter stops deployment, and the message shows the expected web.xml
        // snippet.
        String fileFolder = config.getInitParameter("fileFolder");
        if (fileFolder == null) {
            throw new ServletException("Please set the parameter <init-param>"
                    + "<param-name>fileFolder</param-name>"
                    + "<param-value>e:\\</param-value>"
                    + "</init-param>"
                    + "while define SecureUploadServlet in the web.xml");
        } else {
            fileDir = FileUtils.getFile(fileFolder);
            // The path must already exist as a directory; nothing is created here.
            if (fileDir == null || !fileDir.isDirectory()) {
                throw new ServletException("Please make sure the " + fileFolder + " is folder.");
            }
        }
        // Reached only after the folder passes the checks, so a failed check leaves the servlet
        // out of service.
        super.init(config);
    }

    /**
     * doPost.
     *
     * @param request  servlet request
     * @param response http servlet response
     * @throws ServletException ServletException
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // Returns null unless the filter marked the request and its wrapper can be reached through
        // the chain of request wrappers.
        SecurityUploadHttpServletRequest securityRequest = SecurityUploadHttpServletRequest
                .getSecurityUploadHttpServletRequest(request);
        if (securityRequest == null) {
            throw new ServletException("Need define the filter SecureUploadFilter in the web.xml before servlet.");
        }
        CommonsMultipartFile[] files = securityRequest.getMultipartFiles();
        // A request without uploaded files returns without writing anything.
        if (!EmptyUtils.isEmpty(files)) {
            try {
                // The first IOException ends the loop: files copied before it stay in the folder,
                // and later ones are skipped.
                for (CommonsMultipartFile file : files) {
                    file.copyTo(FileUtils.getFile(this.fileDir, file.getFilename()));
                }
            } catch (IOException e) {
                throw new ServletException("Need define the filter SecureUploadFilter in the web.xml before servlet.", e);
            }
        }
    }
}
