/*
 * Holds update details as string key-value pairs. The seven known keys start out as empty strings
 * in insertion order, each getter reads one of those keys, and put may overwrite them or add new
 * ones.
 */
package com.lanvitia.device;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 设备更新信息
 *
 *
 */
final public class UpdateInfo
{
    private HashMap<String, String> values = new LinkedHashMap<String, String>();

    private UpdateInfo(String... keys)
    {
        for(String key : keys)
        {
            // Because of this seeding, getters return "" rather than null for fields never put,
            // and hasKey is true for every preset key.
            values.put(key, "");
        }
    }

    public UpdateInfo()
    {
        // Each getter reads back one of these exact keys, so a key changed here must also be
        // changed in the matching getter and in any callers' put calls.
        this("name",
                "package_name",
                "version_code",
                "verison_name",
                "enforce",
                "desc",
                "download_url");
    }

    final public void put(String key, String value)
    {
        values.put(key, value);
    }

    private String get(String key)
    {
        // Returns null for keys that were never seeded or put.
        return values.get(key);
    }

    final public boolean hasKey(String key)
    {
        return values.containsKey(key);
    }

    final public String getName()
    {
        return get("name");
    }

    final public String getPackageName()
    {
        return get("package_name");
    }
    
    final public String getVersionCode()
    {
        return get("version_code");
    }
    
    final public String getVersionName()
    {
        return get("verison_name");
    }
    
    final public String getEnforce()
    {
        return get("enforce");
    }
    
    final public String getDesc()
    {
        return get("desc");
    }
    
    final public String getDownloadUrl()
    {
        return get("download_url");
    }
}
