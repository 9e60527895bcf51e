/*
 * The exception that the zip4j crypto interfaces (Encrypter, Decrypter) declare for a failed
 * encryption or decryption step.
 */
package com.mitanor.archiver.sdk.zip4j.exception;

import java.io.IOException;

public class ZipException extends IOException {
}
