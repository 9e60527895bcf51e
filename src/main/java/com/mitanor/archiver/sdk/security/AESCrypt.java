/*
 * Encrypts an exported save archive into a Uri and decrypts one back into a file. The encrypted
 * file is the 4 bytes "BFAR", a random 16-byte salt and 12-byte IV, then the zip under AES/GCM
 * with a key made from the password by PBKDF2. The GCM tag makes a wrong password or a damaged
 * file throw instead of handing on a garbled zip. Both directions report whole percents of the
 * bytes read through CopyFileListener.copyProgress and throw on any failure.
 */
package com.mitanor.archiver.sdk.security;

import android.content.Context;
import android.net.Uri;

import com.mitanor.archiver.sdk.listener.CopyFileListener;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypt {
    private static final byte[] MAGIC = {'B', 'F', 'A', 'R'};
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 10000;
    private static final int BUFFER_SIZE = 64 * 1024;

    public static void encryptFile(Context context, Uri dest, File source, String password,
                                   CopyFileListener listener) throws Exception {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(iv);
        OutputStream out = context.getContentResolver().openOutputStream(dest);
        if (out == null) {
            throw new IOException("无法写入导出文件");
        }
        try (InputStream in = new FileInputStream(source)) {
            out.write(MAGIC);
            out.write(salt);
            out.write(iv);
            crypt(cipher(Cipher.ENCRYPT_MODE, password, salt, iv), in, out, source.length(), "正在加密存档..", listener);
        } finally {
            out.close();
        }
    }

    public static void decryptFile(Context context, Uri source, File dest, String password,
                                   CopyFileListener listener) throws Exception {
        InputStream in = context.getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("无法读取存档文件");
        }
        try (OutputStream out = new FileOutputStream(dest)) {
            long total = in.available() - MAGIC.length - SALT_LENGTH - IV_LENGTH;
            DataInputStream header = new DataInputStream(in);
            byte[] magic = new byte[MAGIC.length];
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            try {
                header.readFully(magic);
                header.readFully(salt);
                header.readFully(iv);
            } catch (EOFException e) {
                throw new IOException("不是导出的存档文件");
            }
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("不是导出的存档文件");
            }
            crypt(cipher(Cipher.DECRYPT_MODE, password, salt, iv), in, out, total, "正在解密存档..", listener);
        } finally {
            in.close();
        }
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws Exception {
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    /**
     * doFinal checks the tag when decrypting, so a wrong password throws there.
     */
    private static void crypt(Cipher cipher, InputStream in, OutputStream out, long total, String title,
                              CopyFileListener listener) throws Exception {
        byte[] buffer = new byte[BUFFER_SIZE];
        long done = 0;
        int lastPercent = -1;
        int len;
        while ((len = in.read(buffer)) != -1) {
            byte[] chunk = cipher.update(buffer, 0, len);
            if (chunk != null) {
                out.write(chunk);
            }
            done += len;
            if (total > 0) {
                int percent = (int) Math.min(100, done * 100 / total);
                if (percent != lastPercent) {
                    listener.copyProgress(title, percent);
                    lastPercent = percent;
                }
            }
        }
        out.write(cipher.doFinal());
    }
}
