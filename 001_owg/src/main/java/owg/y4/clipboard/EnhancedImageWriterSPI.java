/*
 * Replaces the first registered JPEG writer provider in the default ImageIO registry with a
 * wrapper that also accepts images with alpha and flattens them onto white before encoding. The
 * static initializer does the swap the first time the class is initialized, and init() triggers
 * that without doing anything else. The wrapper forwards each descriptive query to the original
 * provider, widens both canEncodeImage checks to any image with alpha, and hands out
 * EnhancedImageWriter instances around writers the original creates.
 */
package owg.y4.clipboard;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Function;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadataFormat;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.spi.ServiceRegistry;

public class EnhancedImageWriterSPI extends ImageWriterSpi {

    static {
        IIORegistry registry = IIORegistry.getDefaultInstance();
        // The filter matches format names case-insensitively, so a provider listing JPEG or jpeg
        // qualifies; next() takes the first in registry order, and if none matches it throws
        // NoSuchElementException and class initialization fails.
        Iterator<ImageWriterSpi> spiList = registry.getServiceProviders(ImageWriterSpi.class, provider -> contains(((ImageWriterSpi) provider).getFormatNames(), "jpeg"), true);
        ImageWriterSpi jpegSPI = spiList.next();
        // Deregistering keeps the original from also answering jpeg lookups, and the wrapper still
        // holds it as base.
        registry.deregisterServiceProvider(jpegSPI);
        registry.registerServiceProvider(new EnhancedImageWriterSPI(jpegSPI, image -> {
            // Flatten images with alpha onto a white background
            if (image.getColorModel().hasAlpha()) {
                // TYPE_INT_BGR has no alpha channel, so the copy is opaque and the white fill
                // shows through transparency; a pixel at alpha 0 ends white, and black at alpha
                // 128 blends to grey of about 127.
                BufferedImage tmp = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_BGR);
                Graphics2D g = tmp.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, tmp.getWidth(), tmp.getHeight());
                g.drawRenderedImage(image, new AffineTransform());
                g.dispose();
                image = tmp;
            }
            // Images without alpha come back as the same object, unconverted.
            return image;
        }));
    }

    protected static boolean contains(String[] names, String name) {
        for (String candidate : names) {
            if (candidate.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calling this forces class initialization, so the static block runs once per class loader,
     * and later calls do nothing.
     */
    public static void init() {
    }

    /**
     * Descriptive queries are answered from here, so ImageIO lookups by format name, suffix or
     * MIME type find the wrapper under the original's values.
     */
    public final ImageWriterSpi base;
    public final Function<RenderedImage, RenderedImage> transform;

    /**
     * The implicit superclass constructor leaves the inherited descriptive fields unset, and the
     * overrides below answer from base instead.
     */
    public EnhancedImageWriterSPI(ImageWriterSpi base, Function<RenderedImage, RenderedImage> transform) {
        this.base = base;
        this.transform = transform;
    }

    @Override
    public void onRegistration(ServiceRegistry registry, Class<?> category) {
        base.onRegistration(registry, category);
    }

    @Override
    public void onDeregistration(ServiceRegistry registry, Class<?> category) {
        base.onDeregistration(registry, category);
    }

    @Override
    public String getVendorName() {
        return base.getVendorName();
    }

    @Override
    public String getVersion() {
        return base.getVersion();
    }

    @Override
    public String getDescription(Locale locale) {
        return base.getDescription(locale);
    }

    @Override
    public String toString() {
        return base.toString();
    }

    @Override
    public boolean isFormatLossless() {
        return base.isFormatLossless();
    }

    @Override
    public Class<?>[] getOutputTypes() {
        return base.getOutputTypes();
    }

    @Override
    public boolean canEncodeImage(ImageTypeSpecifier type) {
        // The transform flattens alpha, which the JPEG writer itself refuses.
        return type.getColorModel().hasAlpha() || base.canEncodeImage(type);
    }

    @Override
    public String[] getFormatNames() {
        return base.getFormatNames();
    }

    @Override
    public String[] getFileSuffixes() {
        return base.getFileSuffixes();
    }

    /**
     * Same rule for a concrete image; only its color model is checked for alpha.
     */
    @Override
    public boolean canEncodeImage(RenderedImage im) {
        return im.getColorModel().hasAlpha() || base.canEncodeImage(im);
    }

    @Override
    public String[] getMIMETypes() {
        return base.getMIMETypes();
    }

    @Override
    public ImageWriter createWriterInstance() throws IOException {
        return new EnhancedImageWriter(this, super.createWriterInstance(), transform);
    }

    @Override
    public ImageWriter createWriterInstance(Object extension) throws IOException {
        // Writers are wrapped with this provider, so their getOriginatingProvider returns the
        // wrapper, not the original.
        return new EnhancedImageWriter(this, base.createWriterInstance(extension), transform);
    }

    @Override
    public String getPluginClassName() {
        return base.getPluginClassName();
    }

    @Override
    public boolean isStandardStreamMetadataFormatSupported() {
        return base.isStandardStreamMetadataFormatSupported();
    }

    @Override
    public boolean isOwnWriter(ImageWriter writer) {
        return base.isOwnWriter(writer);
    }

    @Override
    public String getNativeStreamMetadataFormatName() {
        return base.getNativeStreamMetadataFormatName();
    }

    @Override
    public String[] getImageReaderSpiNames() {
        return base.getImageReaderSpiNames();
    }

    @Override
    public String[] getExtraStreamMetadataFormatNames() {
        return base.getExtraStreamMetadataFormatNames();
    }

    @Override
    public boolean isStandardImageMetadataFormatSupported() {
        return base.isStandardImageMetadataFormatSupported();
    }

    @Override
    public String getNativeImageMetadataFormatName() {
        return base.getNativeImageMetadataFormatName();
    }

    @Override
    public String[] getExtraImageMetadataFormatNames() {
        return base.getExtraImageMetadataFormatNames();
    }

    @Override
    public IIOMetadataFormat getStreamMetadataFormat(String formatName) {
        return base.getStreamMetadataFormat(formatName);
    }

    @Override
    public IIOMetadataFormat getImageMetadataFormat(String formatName) {
        return base.getImageMetadataFormat(formatName);
    }
}
