/*
 * Stand-in for javaxt.io.Image of the JavaXT library (javaxt-core), which no registry serves. Only the
 * members the program calls: read an image file, turn it upright by its EXIF orientation, scale it and
 * write it back, with java.awt and ImageIO.
 */
package javaxt.io;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

public class Image {

    private final File file;
    private BufferedImage image;

    public Image(File file) {
        this.file = file;
        try {
            image = ImageIO.read(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (image == null) {
            throw new IllegalArgumentException("Not an image: " + file);
        }
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /** Turns the image upright as its EXIF orientation tag asks (3: 180 degrees, 6: 90 clockwise, 8: 90 counter-clockwise). */
    public void rotate() {
        int degrees;
        // Only orientations 3, 6 and 8 are handled here; JavaXT's rotate also mirrors the image
        // for the flipped orientations 2, 4, 5 and 7, which this stub leaves unchanged.
        switch (readOrientation()) {
            case 3: degrees = 180; break;
            case 6: degrees = 90; break;
            case 8: degrees = 270; break;
            default: return;
        }
        int w = image.getWidth(), h = image.getHeight();
        boolean swap = degrees != 180;
        BufferedImage rotated = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rotated.createGraphics();
        AffineTransform t = new AffineTransform();
        t.translate(rotated.getWidth() / 2.0, rotated.getHeight() / 2.0);
        t.rotate(Math.toRadians(degrees));
        t.translate(-w / 2.0, -h / 2.0);
        g.drawImage(image, t, null);
        g.dispose();
        image = rotated;
    }

    /** Scales the image to the size; with maintainRatio the height follows the width's scale. */
    public void resize(int width, int height, boolean maintainRatio) {
        if (maintainRatio) {
            height = Math.max(1, (int) Math.round(image.getHeight() * (width / (double) image.getWidth())));
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        image = scaled;
    }

    /** Writes the image in the format its file name ends with (png, jpg, ...). */
    public void saveAs(File target) {
        String name = target.getName();
        String format = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "png";
        try {
            if (!ImageIO.write(image, format.equals("jpeg") ? "jpg" : format, target)) {
                ImageIO.write(image, "png", target);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The EXIF orientation of a JPEG file, 1 (upright) when it has none. */
    private int readOrientation() {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (in.readUnsignedShort() != 0xFFD8) {
                return 1;
            }
            while (true) {
                int marker = in.readUnsignedShort();
                int length = in.readUnsignedShort() - 2;
                byte[] data = new byte[length];
                in.readFully(data);
                if (marker == 0xFFE1 && length > 14 && new String(data, 0, 4, "ISO-8859-1").equals("Exif")) {
                    return orientationFromTiff(data, 6);
                }
                if (marker == 0xFFDA || (marker & 0xFF00) != 0xFF00) {
                    return 1;
                }
            }
        } catch (IOException e) {
            return 1;
        }
    }

    private static int orientationFromTiff(byte[] d, int start) {
        boolean little = d[start] == 'I';
        int ifd = start + readInt(d, start + 4, little);
        int entries = readShort(d, ifd, little);
        for (int i = 0; i < entries; i++) {
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > d.length) {
                break;
            }
            if (readShort(d, entry, little) == 0x0112) {
                return readShort(d, entry + 8, little);
            }
        }
        return 1;
    }

    private static int readShort(byte[] d, int i, boolean little) {
        return little ? (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 : (d[i] & 0xFF) << 8 | (d[i + 1] & 0xFF);
    }

    private static int readInt(byte[] d, int i, boolean little) {
        return little ? readShort(d, i, true) | readShort(d, i + 2, true) << 16 : readShort(d, i, false) << 16 | readShort(d, i + 2, false);
    }
}
