/*
 * Shared string keys for the Intent extras that carry an export request, the two operation-type
 * values, and the prefixes that route a source path. A path such as "internal:rel" is matched on
 * the text before its colon against the PATH_TYPE values, and the archive/ prefixes equal the
 * entry folders that ExportArchiveHelper builds for each type.
 */
package com.mitanor.archiver.sdk.archive;

/**
 * 存档使用的常量
 */
public interface ArchiveConstant {

    String INTENT_KEYS_VERSION_CODE = "versionCode";
    String INTENT_KEYS_VERSION_NAME = "versionName";
    String INTENT_KEYS_ARCHIVE_DATE = "archiveDate";
    /**
     * filePathUri carries the destination Uri as a Parcelable; the encrypted zip is written there.
     */
    String INTENT_KEYS_FILE_PATH = "filePathUri";
    String INTENT_KEYS_OPERATION_TYPE = "operation_type";
    String INTENT_KEYS_ARCHIVE_DESCRIPTION = "archiveDescription";
    String INTENT_KEYS_ARCHIVE_NAME = "archiveName";
    /** Intent extra：要导出的文件/目录路径列表（"internal:rel" / "external:rel" / "root:rel"） */
    String INTENT_KEYS_EXPORT_FILE_PATH = "exportFilePath";
    /** Intent extra：导出时是否做文件过滤（true=过滤，false=不过滤） */
    String INTENT_KEYS_EXPORT_FILE_FILTER = "exportFileFilter";
    /** 操作类型：导入存档 */
    String OPERATION_TYPE_IMPORT = "import";
    /** 操作类型：导出存档 */
    String OPERATION_TYPE_EXPORT = "export";

    /**
     * Any prefix other than these three makes export resolution throw a configuration error.
     */
    String PATH_TYPE_EXTERNAL = "external";
    String PATH_TYPE_INTERNAL = "internal";
    String PATH_TYPE_ROOT = "root";
    String PATH_TYPE_ARCHIVE_EXTERNAL = "archive/external/";
    String PATH_TYPE_ARCHIVE_SANDBOX = "archive/internal/";
    String PATH_TYPE_ARCHIVE_ROOT = "archive/root/";
}
