/*
 * String constants naming the storage types STANDARD, IA and ARCHIVE.
 */
package cn.selvalio.ufile.util;

/**
 * 存储类型
 */
public class StorageType {
    public static final String STANDARD = "STANDARD";
    public static final String IA = "IA";
    public static final String ARCHIVE = "ARCHIVE";
}
