/*
 * Builds one Atomikos UserTransactionManager per JVM when the class is first loaded and hands it
 * out through getInstance. The system properties must be set before init reads them, so the order
 * of steps in the constructor matters.
 */
package com.cyvivio.core;

import com.atomikos.icatch.jta.UserTransactionManager;

import java.io.File;

import javax.transaction.SystemException;

/**
 * The one Atomikos transaction manager of the process, shared by the JMS containers, the
 * senders and every operation. Its settings are given as system properties before init:
 * transactions may last up to 24 h (operations ask for 3600 s, the default maximum is 300 s),
 * a begin() on a thread that is already in a transaction (a handler running inside the JMS
 * container's transaction) makes a subtransaction that commits with the delivery, and the
 * transaction log lives beside the broker db.
 */
public class XATransactionManager {
    private static final String LOG_DIR = "C:/ProgramData/Cyvivio.DIS/AgentDb/tm";

    private static final XATransactionManager instance = new XATransactionManager();

    private final UserTransactionManager utx;

    private XATransactionManager() {
        new File(LOG_DIR).mkdirs();
        System.setProperty("com.atomikos.icatch.log_base_dir", LOG_DIR);
        // 24 * 3600 * 1000 = 86,400,000, which is 24 hours in milliseconds.
        System.setProperty("com.atomikos.icatch.max_timeout", String.valueOf(24L * 3600L * 1000L));
        System.setProperty("com.atomikos.icatch.allow_subtransactions", "true");
        utx = new UserTransactionManager();
        try {
            utx.init();
        } catch (SystemException e) {
            // The instance is made in a static initializer, so this exception makes class loading
            // fail; the first getInstance call then throws ExceptionInInitializerError and the
            // class stays unusable.
            throw new IllegalStateException("Cannot start the transaction manager", e);
        }
    }

    public static XATransactionManager getInstance() {
        return instance;
    }

    public UserTransactionManager getUtx() {
        return utx;
    }
}
