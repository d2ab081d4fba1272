package com.galvedor;

/**
 * Marks a web server that compresses its responses.
 */
public interface IWebServerCompression {
}
