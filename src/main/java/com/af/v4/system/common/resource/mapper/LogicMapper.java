/*
 * Builds, once in its constructor, a map from logic alias to its settings. For each module element
 * in module.xml it reads that module's logic.xml and records every logic element in it. An absent
 * file adds nothing. A later entry with the same alias replaces an earlier one, even across
 * modules. Lookups after construction only read the map.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.resource.core.ResourceIndexer;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

import java.util.HashMap;
import java.util.Map;

/**
 * Logic映射，启动时读取module.xml及各模块的logic.xml
 */
@Component
public class LogicMapper {
    private final Map<String, LogicResource> logics = new HashMap<>();

    public LogicMapper() {
        ResourceIndexer.forEachElement("module.xml", "module", module -> {
            String moduleName = module.getAttribute("name");
            ResourceIndexer.forEachElement(moduleName + "/logic.xml", "logic", logic -> {
                LogicResource resource = new LogicResource(moduleName, logic);
                logics.put(resource.getAlias(), resource);
            });
        });
    }

    /**
     * 获取Logic资源
     *
     * @param alias 逻辑名称
     * @return Logic资源，不存在时为null
     */
    public LogicResource getValue(String alias) {
        return logics.get(alias);
    }

    /**
     * Logic资源
     */
    public static class LogicResource {
        private final String alias;
        private final String path;
        private final String moduleName;
        private final boolean cache;
        private final long time;
        private final String cacheKey;
        private final String dataSource;

        LogicResource(String moduleName, Element logic) {
            this.alias = logic.getAttribute("alias");
            // Paths are made relative to the module: module test with path echo.logic gives
            // test/echo.logic.
            this.path = moduleName + "/" + logic.getAttribute("path");
            this.moduleName = moduleName;
            // parseBoolean is true only for "true" in any case; an absent attribute reads as an
            // empty string and so gives false.
            this.cache = Boolean.parseBoolean(logic.getAttribute("useCache"));
            // A time that is not a whole number makes parseLong throw, and forEachElement turns
            // that into an IllegalStateException, so construction fails.
            this.time = logic.hasAttribute("time") ? Long.parseLong(logic.getAttribute("time")) : 0;
            // hasAttribute tells absent from empty, so a missing cacheKey or dataSource is null
            // while an empty one stays an empty string.
            this.cacheKey = logic.hasAttribute("cacheKey") ? logic.getAttribute("cacheKey") : null;
            this.dataSource = logic.hasAttribute("dataSource") ? logic.getAttribute("dataSource") : null;
        }

        public String getAlias() {
            return alias;
        }

        public String getPath() {
            return path;
        }

        public String getModuleName() {
            return moduleName;
        }

        public boolean isCache() {
            return cache;
        }

        public long getTime() {
            return time;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public String getDataSource() {
            return dataSource;
        }
    }
}
