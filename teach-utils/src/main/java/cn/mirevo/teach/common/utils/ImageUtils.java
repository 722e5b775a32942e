/*
 * Validates a remote image by downloading it into memory, decoding it with ImageIO and comparing
 * its pixel size and byte count with the caller's limits. Every failure is logged and reported as
 * false rather than thrown.
 */
package cn.mirevo.teach.common.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {
    private static final Logger log = LoggerFactory.getLogger(ImageUtils.class);

    private static final int CONNECT_TIMEOUT_MILLS = 3000;

    private static final int READ_TIMEOUT_MILLS = 10000;

    /**
     * 下载图片并检查：宽、高在给定范围内（含边界）且字节数不超过 maxBytes。
     * 地址为空、下载失败、不是图片或超出范围都返回 false。
     */
    public static boolean checkUrlImageSizeMatch(String url, int minWidth, int maxWidth, int minHeight,
            int maxHeight, long maxBytes) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
            // The read timeout bounds each blocking read, not the whole download.
            connection.setReadTimeout(READ_TIMEOUT_MILLS);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    // The size is checked after each chunk, so at most maxBytes plus one 8192-byte
                    // buffer is held before giving up; a body of exactly maxBytes passes.
                    if (out.size() > maxBytes) {
                        log.info("image too large, url:{}", url);
                        return false;
                    }
                }
            }
            // ImageIO.read returns null when no installed reader knows the format, such as for an
            // HTML error page.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
            if (image == null) {
                log.info("not an image, url:{}", url);
                return false;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            // All four bounds are inclusive: with a width range of 100 to 200, both 100 and 200
            // pass.
            return width >= minWidth && width <= maxWidth && height >= minHeight && height <= maxHeight;
        } catch (Exception e) {
            // Malformed URLs, I/O errors and decode errors all land here.
            log.warn("check image size failed, url:{}", url, e);
            return false;
        }
    }
}
