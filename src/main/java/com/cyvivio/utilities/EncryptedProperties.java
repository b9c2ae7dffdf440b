/*
 * Loads a properties file and decrypts, on read, the values of names that were registered. Values
 * are stored exactly as read and decrypted on every getProperty call, so a name can be registered
 * before or after load. A registered value without the wrapper is returned unchanged. Any decoding
 * or decryption failure surfaces as an unchecked IllegalStateException.
 */
package com.cyvivio.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Properties read from config.conf (java.util.Properties format) where the values of the names
 * registered with addEncryptedPropertyName are returned decrypted by getProperty.
 * <p>
 * Format of an encrypted value: {@code ENC(<base64>)}, the base64 of AES-128/ECB/PKCS5Padding
 * ciphertext of the UTF-8 text under the key {@link #KEY} (its 16 ASCII bytes). A registered
 * value without the ENC(...) wrapper is taken as plain text. A value can be made with
 * {@code printf '%s' 'secret' | openssl enc -aes-128-ecb -K 4379766976696f446973436f6e666967 | base64}.
 */
public class EncryptedProperties extends java.util.Properties {
    private static final String KEY = "CyvivioDisConfig";
    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";

    /**
     * Names whose wrapped values getProperty decrypts; nothing outside this set is ever decrypted,
     * even when it carries the ENC( ) wrapper.
     */
    private final Set<String> encryptedNames = new HashSet<>();

    public void addEncryptedPropertyName(String name) {
        encryptedNames.add(name);
    }

    public void load(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            load(in);
        }
    }

    @Override
    public String getProperty(String name) {
        String value = super.getProperty(name);
        // A missing name returns null before any other test. Unregistered names and unwrapped
        // values come back as stored.
        if (value == null || !encryptedNames.contains(name)
                || !value.startsWith(PREFIX) || !value.endsWith(SUFFIX)) {
            return value;
        }
        // Strips the wrapper, so ENC(abc=) leaves abc= for the base64 decoder.
        String encoded = value.substring(PREFIX.length(), value.length() - SUFFIX.length());
        try {
            // A new Cipher is made on each call, so concurrent reads share no cipher state.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad base64, a wrong key and bad padding all end here, and the message names the
            // property but not its value.
            throw new IllegalStateException("Cannot decrypt property " + name, e);
        }
    }
}
