package com.mitanor.archiver.sdk.zip4j.crypto;

import com.mitanor.archiver.sdk.zip4j.exception.ZipException;

/**
 * ZIP 数据加密接口。
 */
public interface Encrypter {

    /**
     * 就地加密 buffer。
     *
     * @return 实际处理的字节数
     */
    int encryptData(byte[] buff) throws ZipException;

    /**
     * 加密 buff[start..start+len-1]。
     *
     * @return 实际处理的字节数
     */
    int encryptData(byte[] buff, int start, int len) throws ZipException;
}
