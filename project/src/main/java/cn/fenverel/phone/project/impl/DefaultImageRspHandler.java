/*
 * Shrinks image response bodies to fit a maximum width and height while keeping the aspect ratio.
 * The constructor fixes the limits, processImageRspContent turns null input and null output into
 * empty arrays, and scaleImage decodes the image with ImageIO, computes the target size, drops any
 * alpha channel, resizes with imgscalr and re-encodes it. On any failure the original bytes come
 * back unchanged and an error is logged.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.impl.ImageRspHandler;
import cn.fenverel.phone.project.MediaSettings;
import cn.fenverel.phone.project.ProjectConstants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.imgscalr.Scalr;
import org.imgscalr.Scalr.Method;
import org.imgscalr.Scalr.Mode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultImageRspHandler extends ImageRspHandler {

    private static final Logger log = LoggerFactory.getLogger(DefaultImageRspHandler.class);

    /**
     * Filled once by the static initializer: index 0 prefixes the error log message and index 1 is
     * the format name passed to ImageIO.write.
     */
    private static final String[] encodedStrings;

    private double maxWidth;
    private double maxHeight;

    public DefaultImageRspHandler() {
        this(ProjectConstants.DEFAULT_IMG_WIDTH_THRESHOLD, ProjectConstants.DEFAULT_IMG_HEIGHT_THRESHOLD);
    }

    public DefaultImageRspHandler(int maxWidth, int maxHeight) {
        super();
        this.maxWidth = (double) maxWidth;
        this.maxHeight = (double) maxHeight;
        // A zero limit falls back to the project default, while negative values are kept as given.
        if ((this.maxWidth == 0d)) {
            this.maxWidth = ProjectConstants.DEFAULT_IMG_WIDTH_THRESHOLD;
        }

        if ((this.maxHeight == 0d)) {
            this.maxHeight = ProjectConstants.DEFAULT_IMG_HEIGHT_THRESHOLD;
        }
    }

    @Override
    protected final synchronized byte[] processImageRspContent(RspState rspState, byte[] rspContent) {
        byte[] scaledImgData = (rspContent != null ? rspContent : new byte[0]);

        scaledImgData = scaleImage(scaledImgData, this.maxWidth, this.maxHeight);

        return (scaledImgData != null ? scaledImgData : new byte[0]);
    }

    /**
     * Returns imgData itself when the image fits and shrinking is not forced, or when anything
     * fails, for example when ImageIO.read returns null for unreadable bytes and getWidth throws.
     */
    private byte[] scaleImage(final byte[] imgData, final double maxWidth, final double maxHeight) {
        byte[] scaledImgData = imgData;

        ByteArrayInputStream in = new ByteArrayInputStream(imgData);
        ByteArrayOutputStream out = null;
        try {
            BufferedImage image = ImageIO.read(in);

            double imgWidth = (double) image.getWidth();
            double imgHeight = (double) image.getHeight();

            double width = imgWidth;
            double height = imgHeight;

            // images within the limits are only re-encoded when the media settings ask for it
            boolean needCompress = true;
            if (imgWidth <= maxWidth && imgHeight <= maxHeight) {
                needCompress = MediaSettings.instance().enableImgFootprintShrinkEvenIfDimensionNotExceedThreshold();
            }

            // If both sides are too large, the smaller ratio wins so that both fit. For example,
            // 2000x1000 into 800x600 gives ratios 0.4 and 0.6, so 0.4 is used and the result is
            // 800x400.
            if (imgWidth > maxWidth && imgHeight > maxHeight) {
                double ratio = Math.min(maxWidth / imgWidth, maxHeight / imgHeight);
                width = imgWidth * ratio;
                height = imgHeight * ratio;
            } else if (imgWidth > maxWidth) {
                width = maxWidth;
                height = maxWidth / imgWidth * imgHeight;
            } else if (imgHeight > maxHeight) {
                width = maxHeight / imgHeight * imgWidth;
                height = maxHeight;
            }

            // never scale down to a zero-sized dimension
            if ((int) width == 0) {
                width = 1.0;
            }
            if ((int) height == 0) {
                height = 1.0;
            }

            // When the image already fits but shrinking is forced, width and height still equal
            // the source size, so the image is only re-encoded.
            if (needCompress) {
                if (image.getColorModel().hasAlpha()) {
                    image = toRgbImage(image);
                }

                // FIT_EXACT uses exactly the computed size, since the ratio was kept above, and
                // the casts drop fractions, so 240.6 becomes 240.
                BufferedImage scaledImage = Scalr.resize(image, Method.AUTOMATIC, Mode.FIT_EXACT, (int) width,
                        (int) height, Scalr.OP_ANTIALIAS);

                out = new ByteArrayOutputStream();
                ImageIO.write(scaledImage, encodedStrings[1], out);
                scaledImgData = out.toByteArray();
            }
        } catch (Exception e) {
            log.error(encodedStrings[0] + e.toString());
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }

        return scaledImgData;
    }

    private BufferedImage toRgbImage(BufferedImage image) {
        BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        rgbImage.getGraphics().drawImage(image, 0, 0, null);
        return rgbImage;
    }

    // the string constants are stored XOR-obfuscated with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        // Each character is XORed with a key chosen by its position modulo 5, so decoding the
        // result again gives back the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 17;
                break;
            case 1:
                key = 13;
                break;
            case 2:
                key = 117;
                break;
            case 3:
                key = 106;
                break;
            default:
                key = 15;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        encodedStrings = strings;
    }
}
