/*
 * JSON binding over Jackson. Failures are logged and give null.
 */
package com.huawei.bigdata.om.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsonUtil {
    private static final Logger LOG = LoggerFactory.getLogger(JsonUtil.class);

    /**
     * One mapper is shared by both methods and every call; this class never changes its
     * configuration, so it only reads and writes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtil() {
    }

    /**
     * Gives null for null json and for text that Jackson cannot parse or bind to clazz, logging
     * the class name, so a caller cannot tell bad input from a JSON null.
     */
    public static <T> T json2Object(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            LOG.error("Failed to read {} from json.", clazz.getName(), e);
            return null;
        }
    }

    /**
     * Gives null after logging when Jackson cannot serialize the object; a null object becomes the
     * text null.
     */
    public static String object2Json(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            LOG.error("Failed to write json.", e);
            return null;
        }
    }
}
