/*
 * Decides whether the agent's config.conf in the working folder can be used, and removes it when
 * it cannot. isValid() finds the file, loads it with the password marked as encrypted and checks
 * both credentials. It reports every failure as false rather than throwing. recreate() only
 * deletes the file and leaves the rewrite to whoever downloads it next.
 */
package com.cyvivio.core;

import com.cyvivio.utilities.EncryptedProperties;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the config.conf that the agent keeps in its working folder (user.dir, where it is
 * downloaded from the DIS server at start). It is valid when it exists, reads as a properties
 * file and holds a non-empty mq.user and an mq.password that decrypts (EncryptedProperties).
 * recreate() removes an invalid file, so that the download that follows in main writes it anew.
 */
public class ConfigConfValidator {
    private static final Logger logger = LoggerFactory.getLogger(ConfigConfValidator.class);

    private ConfigConfValidator() {
    }

    private static File getConfigFile() {
        return new File(System.getProperty("user.dir"), "config.conf");
    }

    public static boolean isValid() {
        File file = getConfigFile();
        if (!file.exists()) {
            logger.info("isValid: {} not found", file.getAbsolutePath());
            return false;
        }
        try {
            EncryptedProperties properties = new EncryptedProperties();
            // The name is registered before load so the stored password is read as an encrypted
            // value; any failure while loading or decrypting ends in the catch and counts as
            // invalid.
            properties.addEncryptedPropertyName("mq.password");
            properties.load(file);
            String user = properties.getProperty("mq.user");
            String password = properties.getProperty("mq.password");
            // A user made only of spaces fails the isBlank check, but the password is only tested
            // for emptiness, so a single space passes.
            return user != null && !user.isBlank() && password != null && !password.isEmpty();
        } catch (Exception e) {
            logger.warn("isValid: {} is damaged: {}", file.getAbsolutePath(), e.getMessage());
            return false;
        }
    }

    public static void recreate() {
        File file = getConfigFile();
        // A missing file counts as done and is logged as info; a failed delete is only logged, so
        // the caller goes on with the old file still in place.
        if (file.exists() && !file.delete()) {
            logger.error("recreate: cannot delete {}", file.getAbsolutePath());
        } else {
            logger.info("recreate: {} will be downloaded anew", file.getAbsolutePath());
        }
    }
}
