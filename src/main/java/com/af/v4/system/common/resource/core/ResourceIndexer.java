/*
 * Reads classpath resources: getString returns a file's whole text as UTF-8, and forEachElement
 * parses an XML file and passes each element with a given tag to a callback. A missing text file
 * raises a ServiceException with code 500, while a missing XML file is skipped with no error. The
 * mappers build their indexes at startup with forEachElement.
 */
package com.af.v4.system.common.resource.core;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.resource.enums.ResourceType;
import org.springframework.core.io.ClassPathResource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * classpath资源读取
 */
public class ResourceIndexer {

    /**
     * 读取资源文件内容
     *
     * @param type 资源类型
     * @param name 资源名称
     * @param path 资源路径
     * @return 文件内容
     */
    public static String getString(ResourceType type, String name, String path) {
        try {
            return new ClassPathResource(path).getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Example: type LOGIC, name echo and path a/b.txt give "LOGIC[echo]资源文件未找到: a/b.txt".
            throw new ServiceException(type + "[" + name + "]资源文件未找到: " + path, 500);
        }
    }

    /**
     * 遍历xml资源中的指定元素，文件不存在时不遍历
     *
     * @param path   资源路径
     * @param tag    元素名
     * @param action 处理方法
     */
    public static void forEachElement(String path, String tag, Consumer<Element> action) {
        ClassPathResource resource = new ClassPathResource(path);
        if (!resource.exists()) {
            return;
        }
        // try-with-resources closes the stream whether parsing succeeds or fails.
        try (InputStream in = resource.getInputStream()) {
            // getElementsByTagName searches the whole document in document order, so nested
            // elements with this tag are included too.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                action.accept((Element) nodes.item(i));
            }
        } catch (Exception e) {
            // Parse errors and any exception thrown by the callback end up here, wrapped with the
            // path.
            throw new IllegalStateException(path + "解析失败", e);
        }
    }
}
