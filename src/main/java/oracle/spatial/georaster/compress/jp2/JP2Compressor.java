/*
 * Decodes JPEG 2000 input into javax.imageio images with the jj2000 library. getImageReader hands
 * out a new JP2ImageReader, and setInput clears its cached bytes and planes. Each size, tile or
 * type question first calls readHeader, which copies the whole input into bytes once and parses
 * the main header into the width, height, component, depth and tiling fields. read then calls
 * decode, which runs the jj2000 chain tile by tile into one int plane per component. It then
 * copies the requested region into a pixel-interleaved BufferedImage.
 */
package oracle.spatial.georaster.compress.jp2;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;
import oracle.spatial.georaster.compress.GeorJP2Interface;
import org.w3c.dom.Node;

/**
 * The JPEG 2000 codec, built on the jj2000 library: getImageReader gives a javax.imageio reader
 * for a JP2 file or a bare JPEG 2000 codestream.
 */
public class JP2Compressor implements GeorJP2Interface {

    /** A JPEG 2000 ImageReader with its input set to iis (which may be null). */
    public ImageReader getImageReader(ImageInputStream iis) {
        // Each call builds a new reader, so readers share no cached input or decoded planes.
        ImageReader reader = new JP2ImageReader();
        reader.setInput(iis);
        return reader;
    }

    /**
     * Reader of the first codestream of the input, one image. The header is read on the first
     * question about the image and the whole image is decoded on the first read. Images have
     * 1 to 4 components of one size (gray, gray and alpha, RGB, RGB and alpha), pixel
     * interleaved with the components in codestream order; samples of up to 8 bits are bytes, of
     * up to 16 bits unsigned or signed shorts, wider ones ints. A read honours the source region
     * of its ImageReadParam only.
     */
    static class JP2ImageReader extends ImageReader {

        /** Name of the image metadata format. */
        static final String FORMAT = "oracle_spatial_georaster_jp2_1.0";

        private byte[] bytes = null;
        private int width, height, numComps, bitDepth, tileWidth, tileHeight, tileX, tileY;
        private boolean signed;
        private int[][] planes = null;

        JP2ImageReader() {
            // No originating provider is given.
            super(null);
        }

        @Override
        public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
            // The one- and two-argument setInput forms of ImageReader delegate here, so every new
            // input drops the cached bytes and planes and the next call parses the new stream.
            super.setInput(input, seekForwardOnly, ignoreMetadata);
            bytes = null;
            planes = null;
        }

        @Override
        public int getNumImages(boolean allowSearch) {
            // Any index other than 0 is rejected later by readHeader.
            return 1;
        }

        @Override
        public int getWidth(int imageIndex) throws IOException {
            // The header is parsed on the first such call; later calls return the cached fields.
            readHeader(imageIndex);
            return width;
        }

        @Override
        public int getHeight(int imageIndex) throws IOException {
            readHeader(imageIndex);
            return height;
        }

        @Override
        public int getTileWidth(int imageIndex) throws IOException {
            readHeader(imageIndex);
            return tileWidth;
        }

        @Override
        public int getTileHeight(int imageIndex) throws IOException {
            readHeader(imageIndex);
            return tileHeight;
        }

        @Override
        public int getTileGridXOffset(int imageIndex) throws IOException {
            readHeader(imageIndex);
            // The offset is the tiling origin minus the image origin; a tiling origin of 0 with an
            // image ULX of 100 gives -100.
            return tileX;
        }

        @Override
        public int getTileGridYOffset(int imageIndex) throws IOException {
            readHeader(imageIndex);
            return tileY;
        }

        @Override
        public ImageTypeSpecifier getRawImageType(int imageIndex) throws IOException {
            readHeader(imageIndex);
            int type = DataBuffer.TYPE_INT;
            // bitDepth is the widest component, so one type fits all of them: 8 bits gives
            // TYPE_BYTE, 12 unsigned gives TYPE_USHORT, and 20 gives TYPE_INT.
            if (bitDepth <= 8) {
                type = DataBuffer.TYPE_BYTE;
            } else if (bitDepth <= 16) {
                type = signed ? DataBuffer.TYPE_SHORT : DataBuffer.TYPE_USHORT;
            }
            // Band i reads offset i of each pixel, so the components stay in codestream order.
            int[] offsets = new int[numComps];
            for (int i = 0; i < numComps; i++) {
                offsets[i] = i;
            }
            ColorSpace cs = ColorSpace.getInstance(numComps < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
            // An even count means the last component is alpha, as in gray and alpha or RGB and
            // alpha; alpha is not premultiplied.
            return ImageTypeSpecifier.createInterleaved(cs, offsets, type, numComps % 2 == 0, false);
        }

        @Override
        public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
            return Collections.singletonList(getRawImageType(imageIndex)).iterator();
        }

        @Override
        public IIOMetadata getStreamMetadata() {
            return null;
        }

        /** Metadata whose tree holds NumComponents and BitDepth (bit depth minus one) nodes. */
        @Override
        public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
            readHeader(imageIndex);
            // The values are fixed when the metadata is made, and depth is stored minus one, so 8
            // bits gives "7".
            final String comps = String.valueOf(numComps);
            final String depth = String.valueOf(bitDepth - 1);
            // Only the native FORMAT tree is offered; the standard format and extra formats are
            // not.
            return new IIOMetadata(false, FORMAT, null, null, null) {
                @Override
                public boolean isReadOnly() {
                    return true;
                }

                @Override
                public Node getAsTree(String formatName) {
                    if (!FORMAT.equals(formatName)) {
                        throw new IllegalArgumentException("Unsupported format: " + formatName);
                    }
                    IIOMetadataNode root = new IIOMetadataNode(FORMAT);
                    IIOMetadataNode header = new IIOMetadataNode("ImageHeaderBox");
                    IIOMetadataNode n = new IIOMetadataNode("NumComponents");
                    n.setNodeValue(comps);
                    header.appendChild(n);
                    IIOMetadataNode b = new IIOMetadataNode("BitDepth");
                    b.setNodeValue(depth);
                    header.appendChild(b);
                    root.appendChild(header);
                    return root;
                }

                @Override
                public void mergeTree(String formatName, Node root) {
                    throw new IllegalStateException("read-only metadata");
                }

                @Override
                public void reset() {
                    throw new IllegalStateException("read-only metadata");
                }
            };
        }

        @Override
        public boolean canReadRaster() {
            return true;
        }

        @Override
        public Raster readRaster(int imageIndex, ImageReadParam param) throws IOException {
            // This goes through read, so it also decodes the whole image on first use.
            return read(imageIndex, param).getRaster();
        }

        @Override
        public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
            // The full image is decoded once and kept in planes; later reads only copy from it.
            decode(imageIndex);
            Rectangle region = new Rectangle(0, 0, width, height);
            if (param != null && param.getSourceRegion() != null) {
                // The region is clipped to the image: for 100 by 100, a request of (90, 90, 20,
                // 20) becomes (90, 90, 10, 10).
                region = region.intersection(param.getSourceRegion());
            }
            if (region.isEmpty()) {
                throw new IIOException("The source region lies outside the image");
            }
            // The result is only as large as the region, and its pixel (0, 0) is the region's
            // corner.
            BufferedImage image =
                getRawImageType(imageIndex).createBufferedImage(region.width, region.height);
            WritableRaster r = image.getRaster();
            for (int c = 0; c < numComps; c++) {
                for (int y = 0; y < region.height; y++) {
                    // Planes are row-major with width columns; width 100, region.y 5, y 0 and
                    // region.x 10 give index 510.
                    int row = (region.y + y) * width + region.x;
                    for (int x = 0; x < region.width; x++) {
                        r.setSample(x, y, c, planes[c][row + x]);
                    }
                }
            }
            return image;
        }

        /** The whole input from its start. */
        private byte[] input() throws IOException {
            if (bytes == null) {
                // Only an ImageInputStream input is read.
                if (!(getInput() instanceof ImageInputStream)) {
                    throw new IllegalStateException("No input stream set");
                }
                ImageInputStream in = (ImageInputStream) getInput();
                // The stream is rewound so the copy always starts at byte 0, whatever was read
                // before.
                in.seek(0);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[32768];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                // Kept for later calls, so the input is read only once per setInput.
                bytes = out.toByteArray();
            }
            return bytes;
        }

        /** Decoding parameters: the decoder's defaults. */
        private static ParameterList parameters() {
            ParameterList defaults = new ParameterList();
            // Column 0 of each row is a parameter name and column 3 its default; rows without a
            // default are skipped.
            String[][] info = Decoder.getAllParameters();
            for (int i = info.length - 1; i >= 0; i--) {
                if (info[i][3] != null) {
                    defaults.put(info[i][0], info[i][3]);
                }
            }
            // The returned list takes the defaults as its fallback, so every lookup gets the
            // decoder's default value.
            return new ParameterList(defaults);
        }

        /** The input positioned at its first codestream. */
        private RandomAccessIO codestream() throws IOException {
            // A new stream over the cached bytes is used on each call, so header parsing and
            // decoding each start at offset 0.
            RandomAccessIO in = new ISRandomAccessIO(new ByteArrayInputStream(input()));
            FileFormatReader ff = new FileFormatReader(in);
            try {
                ff.readFileFormat();
            } catch (Error e) {
                // jj2000 reports a stream that is neither JP2 nor a codestream as an Error
                throw new IIOException(e.getMessage());
            }
            // For a JP2 file, the stream moves to the first codestream box; otherwise it stays
            // where the file format reader left it.
            if (ff.JP2FFUsed) {
                in.seek(ff.getFirstCodeStreamPos());
            }
            return in;
        }

        private void readHeader(int imageIndex) throws IOException {
            if (imageIndex != 0) {
                throw new IndexOutOfBoundsException("imageIndex " + imageIndex);
            }
            // bytes is filled by input() during the first parse, so a non-null value means the
            // header has already been read.
            if (bytes != null) {
                return;
            }
            HeaderDecoder hd = new HeaderDecoder(codestream(), parameters(), new HeaderInfo());
            header(hd);
        }

        private void header(HeaderDecoder hd) throws IOException {
            numComps = hd.getNumComps();
            width = hd.getImgWidth();
            height = hd.getImgHeight();
            tileWidth = hd.getNomTileWidth();
            tileHeight = hd.getNomTileHeight();
            Coord origin = hd.getTilingOrigin(null);
            tileX = origin.x - hd.getImgULX();
            tileY = origin.y - hd.getImgULY();
            bitDepth = 0;
            signed = false;
            for (int c = 0; c < numComps; c++) {
                // Only components at full resolution are accepted, because each plane is laid out
                // at the image size.
                if (hd.getCompSubsX(c) != 1 || hd.getCompSubsY(c) != 1) {
                    throw new IIOException(
                        "Cannot decode a code stream with different component subsample rates.");
                }
                // The depth is the widest component, and the image counts as signed if any
                // component is signed.
                bitDepth = Math.max(bitDepth, hd.getOriginalBitDepth(c));
                signed |= hd.isOriginalSigned(c);
            }
            // The count is checked after the loop, so a bad count may first fail on a subsampled
            // component.
            if (numComps < 1 || numComps > 4) {
                throw new IIOException("Unsupported number of components: " + numComps);
            }
        }

        /** Decodes the whole image into one plane of samples per component. */
        private void decode(int imageIndex) throws IOException {
            readHeader(imageIndex);
            if (planes != null) {
                return;
            }
            // A fresh stream and header decoder are made so the bitstream reader continues from
            // just after the main header on the same stream; header() also refreshes the fields
            // with the same values.
            ParameterList pl = parameters();
            RandomAccessIO in = codestream();
            HeaderInfo hi = new HeaderInfo();
            HeaderDecoder hd = new HeaderDecoder(in, pl, hi);
            header(hd);
            // The dequantizer and the inverse component transform need each component's own
            // original depth.
            int[] depth = new int[numComps];
            for (int c = 0; c < numComps; c++) {
                depth[c] = hd.getOriginalBitDepth(c);
            }
            DecoderSpecs decSpec = hd.getDecoderSpecs();
            // Each stage takes the previous one as its source: bitstream reader, entropy decoder,
            // ROI descaler, dequantizer, inverse wavelet, then inverse component transform.
            BitstreamReaderAgent breader =
                BitstreamReaderAgent.createInstance(in, hd, pl, decSpec, false, hi);
            EntropyDecoder entdec = hd.createEntropyDecoder(breader, pl);
            ROIDeScaler roids = hd.createROIDeScaler(entdec, pl, decSpec);
            Dequantizer deq = hd.createDequantizer(roids, depth, decSpec);
            InverseWT invWT = InverseWT.createInstance(deq, decSpec);
            // This asks for the highest resolution level in the stream, so the planes get full
            // width and height.
            invWT.setImgResLevel(breader.getImgRes());
            // A fixed point of 0 gives integer samples, and getFixedPoint below reports any
            // fraction bits that remain.
            BlkImgDataSrc src = new InvCompTransf(new ImgDataConverter(invWT, 0), decSpec, depth, pl);

            int[][] p = new int[numComps][width * height];
            Coord tiles = src.getNumTiles(null);
            DataBlkInt blk = new DataBlkInt();
            // Tiles are visited row by row, and every tile fills its own part of each plane.
            for (int ty = 0; ty < tiles.y; ty++) {
                for (int tx = 0; tx < tiles.x; tx++) {
                    src.setTile(tx, ty);
                    for (int c = 0; c < numComps; c++) {
                        int tw = src.getTileCompWidth(src.getTileIdx(), c);
                        int th = src.getTileCompHeight(src.getTileIdx(), c);
                        // Position of this tile component relative to the image's upper-left
                        // corner.
                        int x0 = src.getCompULX(c) - src.getImgULX();
                        int y0 = src.getCompULY(c) - src.getImgULY();
                        int fb = src.getFixedPoint(c);
                        int bits = src.getNomRangeBits(c);
                        // For 8-bit unsigned samples, the range is 0 to 255 with a shift of 128. A
                        // decoded -128 becomes 0 and 127 becomes 255, and values outside the range
                        // are clamped.
                        int min = hd.isOriginalSigned(c) ? -(1 << (bits - 1)) : 0;
                        int max = hd.isOriginalSigned(c) ? (1 << (bits - 1)) - 1 : (1 << bits) - 1;
                        int shift = hd.isOriginalSigned(c) ? 0 : 1 << (bits - 1);
                        // The block starts at the tile component's own corner (0, 0) and covers
                        // the whole tile component.
                        blk.ulx = 0;
                        blk.uly = 0;
                        blk.w = tw;
                        blk.h = th;
                        // The returned block may be internal to the source, so it is indexed
                        // through its offset and scanw rather than a plain row width.
                        DataBlkInt db = (DataBlkInt) src.getInternCompData(blk, c);
                        for (int y = 0; y < th; y++) {
                            for (int x = 0; x < tw; x++) {
                                int v = (db.data[db.offset + y * db.scanw + x] >> fb) + shift;
                                p[c][(y0 + y) * width + x0 + x] = Math.max(min, Math.min(max, v));
                            }
                        }
                    }
                }
            }
            // planes is set only after every tile is decoded, so a failure leaves it null and the
            // next read decodes again.
            planes = p;
        }
    }
}
