/*
 * Creates each class named in plugins.xml through its no-argument constructor and stores it in a
 * static map under the plugin's alias.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.resource.core.ResourceIndexer;
import org.springframework.stereotype.Component;

import java.util.HashMap;
import java.util.Map;

/**
 * 插件映射，启动时按plugins.xml创建插件
 */
@Component
public class PluginMapper {
    /**
     * Static, so the map is shared by all instances and can be read without the bean.
     */
    public static final Map<String, Object> pluginMap = new HashMap<>();

    public PluginMapper() {
        ResourceIndexer.forEachElement("plugins.xml", "plugin", plugin -> {
            try {
                Object instance = Class.forName(plugin.getAttribute("class")).getDeclaredConstructor().newInstance();
                pluginMap.put(plugin.getAttribute("alias"), instance);
            } catch (ReflectiveOperationException e) {
                // forEachElement wraps this exception again, adding the file path.
                throw new IllegalStateException("插件[" + plugin.getAttribute("alias") + "]创建失败", e);
            }
        });
    }
}
