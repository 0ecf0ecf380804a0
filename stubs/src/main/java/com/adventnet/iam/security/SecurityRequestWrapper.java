// Stand-in for the host security filter's request wrapper: the request's parameters (also read as
// numbers) and, for a multipart request, its form fields and uploaded files, parsed once with
// commons-fileupload (each file kept in a temporary file on the server).
package com.adventnet.iam.security;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
    private static final String ATTRIBUTE = SecurityRequestWrapper.class.getName();
    private final Map<String, List<String>> fields = new LinkedHashMap<>();
    private final Map<String, UploadedFileItem> files = new LinkedHashMap<>();

    private SecurityRequestWrapper(HttpServletRequest request)
    {
        super(request);
        if (ServletFileUpload.isMultipartContent(request)) {
            try {
                for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
                    if (item.isFormField()) {
                        fields.computeIfAbsent(item.getFieldName(), k -> new ArrayList<>()).add(item.getString("UTF-8"));
                    } else if (item.getName() != null && !item.getName().isEmpty()) {
                        File file = File.createTempFile("upload", null);
                        file.deleteOnExit();
                        item.write(file);
                        files.put(item.getFieldName(), new UploadedFileItem(item.getFieldName(), item.getName(), file));
                    }
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot read the multipart request", e);
            }
        }
    }

    /** The wrapper of the request, made once a request. */
    public static SecurityRequestWrapper getInstance(HttpServletRequest request)
    {
        if (request instanceof SecurityRequestWrapper) {
            return (SecurityRequestWrapper) request;
        }
        SecurityRequestWrapper wrapper = (SecurityRequestWrapper) request.getAttribute(ATTRIBUTE);
        if (wrapper == null) {
            wrapper = new SecurityRequestWrapper(request);
            request.setAttribute(ATTRIBUTE, wrapper);
        }
        return wrapper;
    }

    @Override
    public String getParameter(String name)
    {
        List<String> values = fields.get(name);
        return values != null ? values.get(0) : super.getParameter(name);
    }

    @Override
    public java.util.Enumeration<String> getParameterNames()
    {
        Set<String> names = new LinkedHashSet<>(Collections.list(super.getParameterNames()));
        names.addAll(fields.keySet());
        return Collections.enumeration(names);
    }

    /** The parameter as a number; null when it is missing or not a number. */
    public Long getLongParameter(String name)
    {
        try {
            String value = getParameter(name);
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public UploadedFileItem getMultipartParameter(String name)
    {
        return files.get(name);
    }

    public List<UploadedFileItem> getMultipartFiles()
    {
        return new ArrayList<>(files.values());
    }
}
