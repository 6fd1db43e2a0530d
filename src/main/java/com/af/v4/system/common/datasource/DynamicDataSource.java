/*
 * Keeps a data source name per thread in a ThreadLocal, so a name set on one thread is not seen on
 * another; clearDataSource removes it so a reused pool thread starts without one.
 */
package com.af.v4.system.common.datasource;

/**
 * 动态数据源，保存当前线程使用的数据源名称
 */
public class DynamicDataSource {
    private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<>();

    /**
     * 设置当前线程的数据源
     *
     * @param name 数据源名称
     */
    public static void setDataSource(String name) {
        DATA_SOURCE.set(name);
    }

    /**
     * 获取当前线程的数据源
     *
     * @return 数据源名称
     */
    public static String getDataSource() {
        return DATA_SOURCE.get();
    }

    /**
     * 清除当前线程的数据源
     */
    public static void clearDataSource() {
        DATA_SOURCE.remove();
    }
}
