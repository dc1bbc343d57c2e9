package com.huawei.security.upload.servlet;

import com.huawei.security.upload.CommonsMultipartFile;
import com.huawei.security.upload.util.EmptyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * <li>提供上传文件之后，保存到服务器的临时路径。
 * <li>Provide the interface to save the temp file after uploaded.
 */
public class SecurityUploadHttpServletRequest extends HttpServletRequestWrapper {
    /**
     * Represent whether do the uploading framework securely.
     */
    public static final String WSF_SECURITY_UPLOAD = "WSF_SECURITY_UPLOAD";

    /**
     * The value of WSF_SECURITY_UPLOAD which represents do the uploading framework securely.
     */
    public static final String WSF_SECURITY_UPLOAD_VALUE = "true";

    /**
     * Starting size of the set used to merge parameter names.
     */
    private static final int INITIAL_CAPACITY = 16;

    /**
     * Map of multipart parameters, parameter name as key, parameter values as value.
     */
    private Map<String, String[]> multipartParameters;

    /**
     * Map of parameter name to content types.
     */
    private Map<String, String> multipartParameterContentTypes;

    /**
     * Map of temp file name to CommonsMultipartFile instances.
     */
    private Map<String, CommonsMultipartFile> multipartFilesMap;

    public SecurityUploadHttpServletRequest(HttpServletRequest request,
            Map<String, CommonsMultipartFile> multipartFilesMap,
            Map<String, String[]> multipartParameters, Map<String, String> multipartParameterContentTypes) {
        // Maps are kept by reference, and the filter's cleanup deletes files through this same
        // map.
        super(request);
        this.multipartParameters = multipartParameters;
        this.multipartFilesMap = multipartFilesMap;
        this.multipartParameterContentTypes = multipartParameterContentTypes;
        // After HttpServletRequest processed by SecurityUploadHttpServletRequest Wrapper, this attribute will be set.
        this.setAttribute(WSF_SECURITY_UPLOAD, WSF_SECURITY_UPLOAD_VALUE);
    }

    /**
     * Get the original SecurityUploadHttpServletRequest instance from the servletRequest wrapped by the request
     * wrapper of security library. This method can be used to get the multipartFiles to process securely by the user.
     *
     * @param request The HttpServletRequest instance to transfer.
     * @return The transformed SecurityUploadHttpServletRequest or null if the param request can't wrapped.
     */
    public static SecurityUploadHttpServletRequest getSecurityUploadHttpServletRequest(HttpServletRequest request) {
        ServletRequest securityRequest = request;
        // The attribute check comes first, so requests this library never wrapped return null
        // without unwrapping.
        if (!WSF_SECURITY_UPLOAD_VALUE.equals(securityRequest.getAttribute(WSF_SECURITY_UPLOAD))) {
            return null;
        }
        // Walks inward through any wrappers added after this one; the first
        // SecurityUploadHttpServletRequest found is returned.
        while (securityRequest instanceof HttpServletRequestWrapper) {
            if (securityRequest instanceof SecurityUploadHttpServletRequest) {
                return (SecurityUploadHttpServletRequest) securityRequest;
            }
            securityRequest = ((HttpServletRequestWrapper) securityRequest).getRequest();
        }
        return null;
    }

    /**
     * Return the content types of the files uploaded under the given field name, or an empty array if none.
     *
     * @param fieldName field name of the file parameter.
     * @return The content types of the matching files.
     */
    public String[] getContentType(String fieldName) {
        // A null field name or no files gives an empty array, never null.
        if (fieldName == null) {
            return new String[0];
        }
        if (EmptyUtils.isEmpty(multipartFilesMap)) {
            return new String[0];
        }
        List<String> contentTypes = new ArrayList<>(multipartFilesMap.size());
        for (CommonsMultipartFile file : multipartFilesMap.values()) {
            // Matches on the file's field name, so one field with several files returns several
            // types.
            if (fieldName.equals(file.getFieldName())) {
                contentTypes.add(file.getContentType());
            }
        }
        return contentTypes.toArray(new String[contentTypes.size()]);
    }

    /**
     * Return array of the commonsMultipartFile.
     * @return array of the commonsMultipartFile
     */
    public CommonsMultipartFile[] getMultipartFiles() {
        if (!EmptyUtils.isEmpty(multipartFilesMap)) {
            return multipartFilesMap.values().toArray(new CommonsMultipartFile[multipartFilesMap.size()]);
        }
        return new CommonsMultipartFile[0];
    }

    /**
     * Return the map.
     * @return map of temp file name->CommonsMultipartFile instances
     */
    public Map<String, CommonsMultipartFile> getMultipartFilesMap() {
        // Returns the live map, so changes affect cleanup and later lookups.
        return multipartFilesMap;
    }

    /**
     * Return the content types map (parameter name as key, content type as value).
     * @return content types map
     */
    public Map<String, String> getMultipartParameterContentTypes() {
        return multipartParameterContentTypes;
    }

    /**
     * Return the map.
     * @return The param name and value array
     */
    public Map<String, String[]> getMultipartParameters() {
        return multipartParameters;
    }

    @Override
    public String getParameter(String name) {
        String value = null;
        String[] values = getParameterValues(name);
        if (!EmptyUtils.isEmpty(values)) {
            // The first merged value is returned, which is the first form value when both sources
            // have one.
            value = values[0];
        }

        return value;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A result map is built on every call, so changing it leaves the request unchanged.
        boolean isEmptyMap = EmptyUtils.isEmpty(this.multipartParameters);
        Map<String, String[]> paramMap;
        if (!isEmptyMap) {
            // Form parameters and multipart parameters; form parameters take precedence.
            paramMap = new HashMap<>(super.getParameterMap().size() + this.multipartParameters.size());
        } else {
            paramMap = new HashMap<>(super.getParameterMap().size());
        }
        paramMap.putAll(super.getParameterMap());
        if (isEmptyMap) {
            return paramMap;
        }
        String key;
        for (Map.Entry<String, String[]> entry : this.multipartParameters.entrySet()) {
            key = entry.getKey();
            if (paramMap.containsKey(key)) {
                // Form values come first, then multipart values, for example ["a"] and ["b"] give
                // ["a","b"].
                paramMap.put(key, mergeArray(paramMap.get(key), entry.getValue()));
            } else {
                paramMap.put(key, entry.getValue());
            }
        }
        return paramMap;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        // Using a set means a name present in both sources appears only once.
        Set<String> paramNames = new HashSet<>(INITIAL_CAPACITY);
        Enumeration<String> paramEnum = super.getParameterNames();
        while (paramEnum.hasMoreElements()) {
            paramNames.add(paramEnum.nextElement());
        }
        if (getMultipartParameters() != null) {
            // Form parameters and multipart parameters combined: form parameters take precedence.
            paramNames.addAll(getMultipartParameters().keySet());
        }
        return Collections.enumeration(paramNames);
    }

    @Override
    public String[] getParameterValues(String name) {
        // Names absent from the multipart map fall straight through to the wrapped request.
        if (this.multipartParameters != null && this.multipartParameters.containsKey(name)) {
            String[] multipartValues = this.multipartParameters.get(name);
            String[] values = super.getParameterValues(name);
            if (!EmptyUtils.isEmpty(values)) {
                // Form parameters and multipart parameters combined: form parameters take precedence.
                return mergeArray(values, multipartValues);
            }
            return multipartValues;
        }
        return super.getParameterValues(name);
    }

    /**
     * Either array may be null, in which case the other one is returned unchanged. Otherwise the
     * result holds arr1's values followed by arr2's.
     */
    private String[] mergeArray(String[] arr1, String[] arr2) {
        if (arr1 == null) {
            return arr2;
        }
        if (arr2 == null) {
            return arr1;
        }
        int len1 = arr1.length;
        int len2 = arr2.length;
        if (len1 + len2 == 0) {
            return new String[0];
        }
        String[] result = new String[len1 + len2];
        System.arraycopy(arr1, 0, result, 0, len1);
        System.arraycopy(arr2, 0, result, len1, len2);
        return result;
    }
}
