// Stand-in server: the PNGs it makes (plain images, share "QR" pictures) and the scaling of file images for media URLs.
package standin.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

final class Images {

    private Images() {
    }

    static byte[] solidPng(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return png(image);
    }

    /**
     * Not a real QR code: a 25 x 25 grid of 8-pixel modules taken from the SHA-256 of the link,
     * with the three corner squares of a QR code, so each link gives its own picture.
     */
    static byte[] linkPng(String link) throws IOException {
        final int modules = 25;
        final int scale = 8;
        byte[] hash = sha256(link);
        BufferedImage image = new BufferedImage((modules + 2) * scale, (modules + 2) * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                int bit = (y * modules + x) % (hash.length * 8);
                boolean dark = ((hash[bit / 8] >> (bit % 8)) & 1) == 1;
                if (inFinder(x, y, modules)) {
                    dark = finderDark(x, y, modules);
                }
                if (dark) {
                    g.fillRect((x + 1) * scale, (y + 1) * scale, scale, scale);
                }
            }
        }
        g.dispose();
        return png(image);
    }

    private static boolean inFinder(int x, int y, int n) {
        return (x < 8 && y < 8) || (x >= n - 8 && y < 8) || (x < 8 && y >= n - 8);
    }

    private static boolean finderDark(int x, int y, int n) {
        int fx = x >= n - 8 ? x - (n - 7) : x;
        int fy = y >= n - 8 ? y - (n - 7) : y;
        if (fx < 0 || fy < 0 || fx > 6 || fy > 6) {
            return false;
        }
        boolean ring = fx == 0 || fy == 0 || fx == 6 || fy == 6;
        boolean core = fx >= 2 && fx <= 4 && fy >= 2 && fy <= 4;
        return ring || core;
    }

    /**
     * Scales the image in the file down to fit width x height, keeping its aspect ratio. Returns
     * null when the file is no readable image.
     */
    static byte[] scaled(File file, int width, int height) throws IOException {
        BufferedImage source = ImageIO.read(file);
        if (source == null) {
            return null;
        }
        double factor = Math.min(1.0, Math.min(width / (double) source.getWidth(), height / (double) source.getHeight()));
        int w = Math.max(1, (int) Math.round(source.getWidth() * factor));
        int h = Math.max(1, (int) Math.round(source.getHeight() * factor));
        boolean alpha = source.getColorModel().hasAlpha();
        BufferedImage target = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(target, alpha ? "png" : "jpg", out);
        return out.toByteArray();
    }

    /** A colour from the text, e.g. for a user's avatar. */
    static Color colorOf(String text) {
        byte[] hash = sha256(text);
        return new Color(hash[0] & 0xff, hash[1] & 0xff, hash[2] & 0xff);
    }

    /** Parses "rgba(r, g, b, a)" with a from 0 to 1. */
    static Color parseRgba(String rgba) {
        String[] parts = rgba.substring(rgba.indexOf('(') + 1, rgba.indexOf(')')).split(",");
        return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                Integer.parseInt(parts[2].trim()), Math.round(Float.parseFloat(parts[3].trim()) * 255));
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
