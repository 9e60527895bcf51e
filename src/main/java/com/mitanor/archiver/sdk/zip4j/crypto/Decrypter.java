package com.mitanor.archiver.sdk.zip4j.crypto;

import com.mitanor.archiver.sdk.zip4j.exception.ZipException;

/**
 * ZIP 数据解密接口。
 */
public interface Decrypter {

    /**
     * 原地解密字节数组。
     *
     * @param buffer 待解密数据（同时也是输出缓冲）
     * @param start  解密起始偏移
     * @param len    解密长度
     * @return 解密字节数
     * @throws ZipException 解密异常
     */
    int decryptData(byte[] buffer, int start, int len) throws ZipException;
}
