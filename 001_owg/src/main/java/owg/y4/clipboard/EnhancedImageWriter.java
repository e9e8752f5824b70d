/*
 * Wraps another ImageIO writer so that all encoding happens in that base writer, while
 * single-argument RenderedImage writes pass through a transform function first. Each overridden
 * method forwards to the base, except two: getOriginatingProvider reports the provider given to
 * the constructor, and write(RenderedImage) applies the transform before forwarding. Output,
 * locale, listeners, abort flag and multi-call state such as sequences all live in the base, so
 * callers see the base writer's behaviour through this object.
 */
package owg.y4.clipboard;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.event.IIOWriteWarningListener;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;

public class EnhancedImageWriter extends ImageWriter {

    /**
     * Does all the real work and owns output, locale, listeners and abort state.
     */
    public final ImageWriter base;
    /**
     * Called only by write(RenderedImage), and it may return its argument unchanged.
     */
    public final Function<RenderedImage, RenderedImage> transform;

    /**
     * transform must be non-null, since write(RenderedImage) applies it without a check.
     */
    public EnhancedImageWriter(ImageWriterSpi spi, ImageWriter base, Function<RenderedImage, RenderedImage> transform) {
        // The spi given here is stored by the superclass and reported by getOriginatingProvider.
        super(spi);
        this.base = base;
        this.transform = transform;
    }

    @Override
    public ImageWriterSpi getOriginatingProvider() {
        // Callers (such as AWT's clipboard) ask this provider whether an image type can be
        // encoded, so images with alpha reach the transform.
        return super.getOriginatingProvider();
    }

    @Override
    public void setOutput(Object output) {
        // Output is stored only in base, and the inherited output field stays null, which is why
        // getOutput must delegate as well.
        base.setOutput(output);
    }

    @Override
    public Object getOutput() {
        return base.getOutput();
    }

    @Override
    public Locale[] getAvailableLocales() {
        return base.getAvailableLocales();
    }

    @Override
    public String toString() {
        return base.toString();
    }

    @Override
    public void setLocale(Locale locale) {
        // Locale also lives only in base, which keeps setLocale and getLocale consistent with each
        // other.
        base.setLocale(locale);
    }

    @Override
    public Locale getLocale() {
        return base.getLocale();
    }

    @Override
    public ImageWriteParam getDefaultWriteParam() {
        // The param comes from base, so its options are ones base understands when it receives the
        // param back.
        return base.getDefaultWriteParam();
    }

    @Override
    public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {
        // Metadata objects here and below are base's own, so they can go back into base's write
        // methods unchanged.
        return base.getDefaultStreamMetadata(param);
    }

    @Override
    public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier imageType, ImageWriteParam param) {
        return base.getDefaultImageMetadata(imageType, param);
    }

    @Override
    public IIOMetadata convertStreamMetadata(IIOMetadata inData, ImageWriteParam param) {
        return base.convertStreamMetadata(inData, param);
    }

    @Override
    public IIOMetadata convertImageMetadata(IIOMetadata inData, ImageTypeSpecifier imageType, ImageWriteParam param) {
        return base.convertImageMetadata(inData, imageType, param);
    }

    @Override
    public int getNumThumbnailsSupported(ImageTypeSpecifier imageType, ImageWriteParam param, IIOMetadata streamMetadata, IIOMetadata imageMetadata) {
        return base.getNumThumbnailsSupported(imageType, param, streamMetadata, imageMetadata);
    }

    @Override
    public Dimension[] getPreferredThumbnailSizes(ImageTypeSpecifier imageType, ImageWriteParam param, IIOMetadata streamMetadata, IIOMetadata imageMetadata) {
        return base.getPreferredThumbnailSizes(imageType, param, streamMetadata, imageMetadata);
    }

    @Override
    public boolean canWriteRasters() {
        // A Raster inside an IIOImage reaches base directly, with no transform.
        return base.canWriteRasters();
    }

    @Override
    public void write(IIOMetadata streamMetadata, IIOImage iioImage, ImageWriteParam param) throws IOException {
        // IIOImage writes bypass the transform, so an image with alpha sent this way reaches base
        // unflattened; only write(RenderedImage) flattens.
        base.write(streamMetadata, iioImage, param);
    }

    @Override
    public void write(IIOImage iioImage) throws IOException {
        base.write(iioImage);
    }

    @Override
    public void write(RenderedImage image) throws IOException {
        // With the transform from EnhancedImageWriterSPI, an ARGB image becomes an opaque BGR copy
        // before base sees it, while an RGB image passes through as the same object.
        base.write(transform.apply(image));
    }

    @Override
    public boolean canWriteSequence() {
        return base.canWriteSequence();
    }

    @Override
    public void prepareWriteSequence(IIOMetadata streamMetadata) throws IOException {
        // Sequence state is kept in base, so prepare, writeToSequence and end must all reach the
        // same base object in that order.
        base.prepareWriteSequence(streamMetadata);
    }

    @Override
    public void writeToSequence(IIOImage image, ImageWriteParam param) throws IOException {
        base.writeToSequence(image, param);
    }

    @Override
    public void endWriteSequence() throws IOException {
        base.endWriteSequence();
    }

    @Override
    public boolean canReplaceStreamMetadata() throws IOException {
        return base.canReplaceStreamMetadata();
    }

    @Override
    public void replaceStreamMetadata(IIOMetadata streamMetadata) throws IOException {
        base.replaceStreamMetadata(streamMetadata);
    }

    @Override
    public boolean canReplaceImageMetadata(int imageIndex) throws IOException {
        return base.canReplaceImageMetadata(imageIndex);
    }

    @Override
    public void replaceImageMetadata(int imageIndex, IIOMetadata imageMetadata) throws IOException {
        base.replaceImageMetadata(imageIndex, imageMetadata);
    }

    @Override
    public boolean canInsertImage(int imageIndex) throws IOException {
        return base.canInsertImage(imageIndex);
    }

    @Override
    public void writeInsert(int imageIndex, IIOImage image, ImageWriteParam param) throws IOException {
        // Inserted images are not transformed either.
        base.writeInsert(imageIndex, image, param);
    }

    @Override
    public boolean canRemoveImage(int imageIndex) throws IOException {
        return base.canRemoveImage(imageIndex);
    }

    @Override
    public void removeImage(int imageIndex) throws IOException {
        base.removeImage(imageIndex);
    }

    @Override
    public boolean canWriteEmpty() throws IOException {
        return base.canWriteEmpty();
    }

    @Override
    public void prepareWriteEmpty(IIOMetadata streamMetadata, ImageTypeSpecifier imageType, int width, int height, IIOMetadata imageMetadata, List<? extends BufferedImage> thumbnails, ImageWriteParam param) throws IOException {
        // The prepare and end calls for empty writes and inserts form pairs that base tracks, so
        // both halves must go through the same wrapper.
        base.prepareWriteEmpty(streamMetadata, imageType, width, height, imageMetadata, thumbnails, param);
    }

    @Override
    public void endWriteEmpty() throws IOException {
        base.endWriteEmpty();
    }

    @Override
    public boolean canInsertEmpty(int imageIndex) throws IOException {
        return base.canInsertEmpty(imageIndex);
    }

    @Override
    public void prepareInsertEmpty(int imageIndex, ImageTypeSpecifier imageType, int width, int height, IIOMetadata imageMetadata, List<? extends BufferedImage> thumbnails, ImageWriteParam param) throws IOException {
        base.prepareInsertEmpty(imageIndex, imageType, width, height, imageMetadata, thumbnails, param);
    }

    @Override
    public void endInsertEmpty() throws IOException {
        base.endInsertEmpty();
    }

    @Override
    public boolean canReplacePixels(int imageIndex) throws IOException {
        return base.canReplacePixels(imageIndex);
    }

    @Override
    public void prepareReplacePixels(int imageIndex, Rectangle region) throws IOException {
        // base remembers the region set here for the following replacePixels calls until
        // endReplacePixels.
        base.prepareReplacePixels(imageIndex, region);
    }

    @Override
    public void replacePixels(RenderedImage image, ImageWriteParam param) throws IOException {
        // Replacement pixels are passed on untransformed.
        base.replacePixels(image, param);
    }

    @Override
    public void replacePixels(Raster raster, ImageWriteParam param) throws IOException {
        base.replacePixels(raster, param);
    }

    @Override
    public void endReplacePixels() throws IOException {
        base.endReplacePixels();
    }

    @Override
    public void abort() {
        // The flag is set on base, the object that checks it while writing; the inherited flag on
        // this wrapper stays unset.
        base.abort();
    }

    @Override
    public void addIIOWriteWarningListener(IIOWriteWarningListener listener) {
        // Listeners are attached to base, so callbacks receive base, not this wrapper, as their
        // writer argument.
        base.addIIOWriteWarningListener(listener);
    }

    @Override
    public void removeIIOWriteWarningListener(IIOWriteWarningListener listener) {
        base.removeIIOWriteWarningListener(listener);
    }

    @Override
    public void removeAllIIOWriteWarningListeners() {
        base.removeAllIIOWriteWarningListeners();
    }

    @Override
    public void addIIOWriteProgressListener(IIOWriteProgressListener listener) {
        base.addIIOWriteProgressListener(listener);
    }

    @Override
    public void removeIIOWriteProgressListener(IIOWriteProgressListener listener) {
        base.removeIIOWriteProgressListener(listener);
    }

    @Override
    public void removeAllIIOWriteProgressListeners() {
        base.removeAllIIOWriteProgressListeners();
    }

    @Override
    public void reset() {
        // Clears base's output, locale and listeners; the wrapper has no copies of its own to
        // clear.
        base.reset();
    }

    @Override
    public void dispose() {
        base.dispose();
    }

}
