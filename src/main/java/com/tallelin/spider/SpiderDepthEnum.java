package com.tallelin.spider;

/**
 * How far the encoder follows links from the root document.
 */
public enum SpiderDepthEnum
{
    /**
     * Encode every queued document.
     */
    DEEP,
    /**
     * Only the root document is encoded as a page, together with its images.
     */
    SHALLOW,
    /**
     * Only the root document is encoded as a page, without images.
     */
    NONE;
}
