package com.cyvivio.protocol;

/**
 * Lets a running AddVersion copy its next setup file; it carries no data of its own.
 */
public class CopyContinueMessage extends Message {
}
