/*
 * Converts the nested map of node to parameter to result into a flat array of ResultMapElements
 * triples, and back, so JAXB can write it as XML. marshal emits one triple per inner entry, and
 * unmarshal groups the triples back by node into concurrent maps.
 */
package com.huawei.bigdata.om.controller.api.model.progress;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * ResultMapAdapter
 *
 */
public class ResultMapAdapter extends XmlAdapter<ResultMapElements[], Map<String, Map<String, String>>> {

    @Override
    public ResultMapElements[] marshal(Map<String, Map<String, String>> resultMap) throws Exception {
        // Starts with room for three entries per outer key and grows when more are needed. Entries
        // fill from index 0, and unused slots stay null. Outer keys with a null or empty inner map
        // write nothing.
        ResultMapElements[] finalResult = new ResultMapElements[resultMap.size() * 3];
        int i = 0;
        for (Map.Entry<String, Map<String, String>> e : resultMap.entrySet()) {
            Map<String, String> value = e.getValue();
            if (value != null && !value.isEmpty()) {
                for (Map.Entry<String, String> e2 : value.entrySet()) {
                    String parameter = e2.getKey();
                    String result = e2.getValue();
                    if (i >= finalResult.length) {
                        // Grows one slot at a time: an outer key with five entries starts with
                        // length 3, then reaches 4 and then 5.
                        finalResult = Arrays.copyOf(finalResult, i + 1);
                    }
                    finalResult[i] = new ResultMapElements(e.getKey(), parameter, result);
                    i++;
                }
            }
        }
        return finalResult;
    }

    /**
     * Triples that share a node go into one inner map, and a repeated node and parameter pair
     * keeps the later result. ConcurrentHashMap rejects nulls, so a triple with a null node,
     * parameter or result throws NullPointerException.
     */
    @Override
    public Map<String, Map<String, String>> unmarshal(ResultMapElements[] elements) throws Exception {
        Map<String, Map<String, String>> resultMap = new ConcurrentHashMap<>();
        for (ResultMapElements element : elements) {
            Map<String, String> valueMap = resultMap.get(element.node);
            if (valueMap == null) {
                valueMap = new ConcurrentHashMap<>();
                resultMap.put(element.node, valueMap);
            }
            valueMap.put(element.parameter, element.result);
        }
        return resultMap;
    }

}
