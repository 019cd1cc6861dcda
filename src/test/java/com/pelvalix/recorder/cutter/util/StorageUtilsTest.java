/*
 * Checks formatSize: values below 1024 stay in bytes, and each step to KB or MB divides by 1024
 * and truncates, with comma grouping and no space before the unit. For example 1536000 / 1024 =
 * 1500, which is at least 1024, and 1500 / 1024 = 1.46 truncates to 1MB.
 */
package com.pelvalix.recorder.cutter.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StorageUtilsTest {
    @Test
    public void formatsSizesInTruncatedBytesKilobytesAndMegabytes() {
        assertEquals("999", StorageUtils.formatSize(999));
        assertEquals("1,023", StorageUtils.formatSize(1023));
        assertEquals("1KB", StorageUtils.formatSize(2047));
        assertEquals("1,023KB", StorageUtils.formatSize(1024 * 1024 - 1));
        assertEquals("1MB", StorageUtils.formatSize(1536000));
        assertEquals("5,120MB", StorageUtils.formatSize(5L << 30));
        // MB is the largest unit: 2^40 bytes is shown as 1,048,576MB.
        assertEquals("1,048,576MB", StorageUtils.formatSize(1L << 40));
    }
}
