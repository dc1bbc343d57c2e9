/*
 * Maps a string key to a list of LogError. add replaces any list already stored under the same
 * key, and get returns null for an absent key.
 */
package com.huawei.bigdata.om.controller.api.common.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvalidArrayRecords
{
    private Map<String, List<LogError>> recoder = new HashMap<String, List<LogError>>();
    
    public void add(String lan, List<LogError> errorMessage)
    {
        recoder.put(lan, errorMessage);
    }
    
    public List<LogError> get(String lan)
    {
        return recoder.get(lan);
    }
    
    public void clear()
    {
        recoder.clear();
    }
}
