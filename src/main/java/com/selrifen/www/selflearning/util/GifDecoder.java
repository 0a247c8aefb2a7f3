/*
 * Decodes a whole GIF into a list of bitmaps with per-frame delays. read loads the stream into a
 * byte array and walks its blocks with a shared cursor, position, sizing each block and keeping
 * only what frames need. decodeFrame packs each image descriptor with the header, the latest
 * graphic control block and a trailer into a one-frame GIF that BitmapFactory decodes. Each frame
 * is laid over lastFrame, which the previous frame's disposal method sets, so disposal, delay and
 * lastFrame carry state from one block to the next. getFrame, getFirstFrame, getDelay and
 * getFrameCount only give results after read has filled frames.
 */
package com.selrifen.www.selflearning.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GifDecoder {
    private final static String TAG = GifDecoder.class.getSimpleName();

    /**
     * File read status: No errors.
     */
    public static final int STATUS_OK = 0;

    /**
     * File read status: Error decoding file (may be partially decoded)
     */
    public static final int STATUS_FORMAT_ERROR = 1;

    /**
     * File read status: Unable to open source.
     */
    public static final int STATUS_OPEN_ERROR = 2;
    /**
     * Block markers from the GIF format. The trailer ends the stream, the separator starts an
     * image descriptor, and the introducer starts an extension whose next byte is one of the
     * labels below.
     */
    private static final byte TRAILER = 0x3B;
    private static final byte IMAGE_SEPARATOR = 0x2C;
    private static final byte EXTENSION_INTRODUCER = 0x21;
    private static final byte GRAPHIC_CONTROL_LABEL = (byte) 0xF9;
    private static final byte APPLICATION_LABEL = (byte) 0xFF;
    private static final byte COMMENT_LABEL = (byte) 0xFE;
    private static final byte PLAIN_TEXT_LABEL = (byte) 0x01;
    /**
     * Delays in milliseconds: getDelay replaces any stored delay under 20 with 100.
     */
    private static final int MIN_FRAME_DELAY = 20;
    private static final int DEFAULT_DELAY = 10 * 10;
    /**
     * Holds one of the STATUS_ constants, set by resetState and read. read returns
     * STATUS_FORMAT_ERROR without storing it here.
     */
    protected int status;
    protected int width;
    protected int height;
    /**
     * currentFrame is the bitmap just decoded. lastFrame is the canvas the next frame is drawn
     * over, or null to draw that frame alone.
     */
    protected Bitmap currentFrame;
    protected Bitmap lastFrame;
    protected ArrayList<GifFrame> frames;
    protected int frameCount;
    /**
     * disposalMethod and delay come from the graphic control block waiting for its image;
     * lastDisposalMethod is the value that came with the image before.
     */
    protected int disposalMethod = 0;
    protected int lastDisposalMethod = 0;
    protected int delay = 0;
    private GifHeader header;
    private final GifDecoder self = this;
    /**
     * Latest graphic control block. It is not cleared after its image, so decodeFrame reuses it
     * for later images that have none of their own.
     */
    private GraphicControlBlock graphicControl;
    private ImageDescriptor imageDescriptor;
    /**
     * Read cursor into the byte array: each block constructor takes it as the block's start, and
     * read moves it on by that block's size.
     */
    private int position = 0;

    @SuppressLint("NewApi")
    private Bitmap decodeFrame() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(header.data);
            if (graphicControl != null) {
                // 帧尺寸与画布不同且未设置透明时，将该帧标记为透明
                if (width != imageDescriptor.getWidth() || height != imageDescriptor.getHeight()) {
                    // setTransparent edits graphicControl.data in place, so the change is in the
                    // bytes written below and stays for later frames that reuse this block.
                    if (graphicControl.hasTransparency() == 0) {
                        graphicControl.setTransparent();
                    }
                }
                out.write(graphicControl.data);
            }
            out.write(imageDescriptor.data);
            out.write(TRAILER);
            out.flush();
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inMutable = true;
            ops.inPreferredConfig = Bitmap.Config.RGB_565;
            InputStream in = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()));
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                // With a previous canvas, the new frame is drawn at the origin over a fresh copy
                // of it, so pixels the new frame leaves transparent show the older image.
                if (lastFrame != null) {
                    Bitmap onBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(onBitmap);
                    canvas.drawBitmap(lastFrame, 0, 0, null);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    return onBitmap;
                }

                return bitmap;
            } else if (lastFrame != null) {
                return lastFrame;
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getDelay(int n) {
        // Writes the shared delay field, so calling this while read runs would change the delay
        // stored for the next frame. An index outside 0..frameCount-1 gives -1; a stored 10 ms
        // becomes 100 and a stored 40 stays 40.
        delay = -1;
        if ((n >= 0) && (n < frameCount)) {
            delay = frames.get(n).delay;
            if (delay < MIN_FRAME_DELAY) {
                delay = DEFAULT_DELAY;
            }
        }
        return delay;
    }

    public int getFrameCount() {
        return frameCount;
    }

    protected void resetState() {
        status = STATUS_OK;
        frameCount = 0;
        frames = new ArrayList<>();
    }

    protected void advanceFrame() {
        // Runs after each image. The disposal that came with it becomes the rule for the next
        // image, the new frame becomes lastFrame, and delay and disposal reset to 0, so an image
        // without its own control block is stored with delay 0.
        lastDisposalMethod = disposalMethod;
        lastFrame = currentFrame;
        disposalMethod = 0;
        delay = 0;
    }

    public Bitmap getFrame(int n) {
        if (frameCount <= 0) return null;
        // Indexes wrap, so with 5 frames n 7 gives frame 2. n must be non-negative, because a
        // negative remainder is not a valid list index.
        int curFrameIndex = n % frameCount;
        return frames.get(curFrameIndex).image;
    }

    public Bitmap getFirstFrame() {
        return getFrame(0);
    }

    public int read(InputStream is) throws IOException {
        resetState();
        if (is != null) {
            // The whole stream is read into memory first, and blocks are then parsed by offset
            // into this array.
            byte[] data = DensityUtils.readBytes(is);
            try {
                header = new GifHeader(data, position);
                position += header.size;
                width = header.getWidth();
                height = header.getHeight();

                // Only the three signature bytes are checked, not the version that follows.
                if (header.getSignature().equals("GIF")) {
                    // Each branch moves position past one block, so the loop stops at the trailer.
                    // Data without a trailer runs past the array and ends in the
                    // IndexOutOfBoundsException handler.
                    while (data[position] != TRAILER) {
                        if (data[position] == IMAGE_SEPARATOR) {
                            imageDescriptor = new ImageDescriptor(data, position);
                            position += imageDescriptor.size;
                            frameCount++;
                            // The previous frame's disposal sets the canvas this frame is drawn on.
                            if (lastDisposalMethod > 0) {
                                // Disposal 3 restores what lay under the previous frame. Index
                                // frameCount-2 is the previous frame, so getFrame(n - 1) is the
                                // one before it: decoding the fourth image picks frame 1, and for
                                // the second image there is none, so lastFrame is null.
                                if (lastDisposalMethod == 3) {
                                    int n = frameCount - 2;
                                    if (n > 0) {
                                        lastFrame = getFrame(n - 1);
                                    } else {
                                        lastFrame = null;
                                    }
                                } else if (lastDisposalMethod == 2) {
                                    // Disposal 2 draws the next frame alone. Disposal 1 leaves
                                    // lastFrame as the previous composite.
                                    lastFrame = null;
                                }
                            }
                            currentFrame = decodeFrame();
                            frames.add(new GifFrame(currentFrame, delay));
                            advanceFrame();
                        } else if (data[position] == EXTENSION_INTRODUCER) {
                            if (data[position + 1] == GRAPHIC_CONTROL_LABEL) {
                                graphicControl = new GraphicControlBlock(data, position);
                                position += graphicControl.size;
                                disposalMethod = graphicControl.getDisposalMethod();
                                // An unspecified disposal (0) is treated as 1, so the next image
                                // is drawn over this one.
                                if (disposalMethod == 0) disposalMethod = 0x1;
                                // The block stores hundredths of a second, and times 10 gives
                                // milliseconds, e.g. 7 becomes 70.
                                delay = graphicControl.getDelay() * 10;
                            } else if (data[position + 1] == APPLICATION_LABEL) {
                                ApplicationBlock applicationBlock = new ApplicationBlock(data, position);
                                position += applicationBlock.size;
                            } else if (data[position + 1] == COMMENT_LABEL) {
                                CommentBlock commentBlock = new CommentBlock(data, position);
                                position += commentBlock.size;
                            } else if (data[position + 1] == PLAIN_TEXT_LABEL) {
                                PlainTextBlock plainTextBlock = new PlainTextBlock(data, position);
                                position += plainTextBlock.size;
                            } else {
                                // unknown extension
                                throw new IOException();
                            }
                        } else {
                            // unknown block
                            throw new IOException();
                        }
                    }
                } else {
                    return STATUS_FORMAT_ERROR;
                }
            } catch (IndexOutOfBoundsException e) {
                // truncated or malformed data
                throw new IOException(e);
            }
        } else {
            // A null stream gives STATUS_OPEN_ERROR and leaves frames empty.
            status = STATUS_OPEN_ERROR;
        }
        return status;
    }

    private class PlainTextBlock {
        public byte[] data;
        /**
         * The fixed part is the introducer, the label, the block size byte and its 12 bytes. The
         * loop then adds each sub-block's length byte and data up to the zero terminator, so with
         * one 3-byte sub-block size goes 15, 16, 19, 20.
         */
        public int size = 15;

        public PlainTextBlock(byte[] source, int doneOffset) {
            int blockSize = source[doneOffset + size++] & 0xFF;
            while (blockSize != 0) {
                size += blockSize;
                blockSize = source[doneOffset + size++] & 0xFF;
            }
            data = new byte[size];
            System.arraycopy(source, doneOffset, data, 0, size);
        }

    }

    private class CommentBlock {
        public byte[] data;
        /**
         * Covers the introducer and label only; the text follows as sub-blocks, measured as in
         * PlainTextBlock.
         */
        public int size = 2;

        public CommentBlock(byte[] source, int doneOffset) {
            int blockSize = source[doneOffset + size++] & 0xFF;
            while (blockSize != 0) {
                size += blockSize;
                blockSize = source[doneOffset + size++] & 0xFF;
            }
            data = new byte[size];
            System.arraycopy(source, doneOffset, data, 0, size);
        }
    }

    private class GraphicControlBlock {
        public byte[] data;
        /**
         * Fixed length: introducer, label, block size, packed byte, two delay bytes, transparent
         * index and terminator, with no sub-blocks.
         */
        public int size = 8;

        public GraphicControlBlock(byte[] source, int doneOffset) {
            data = new byte[size];
            System.arraycopy(source, doneOffset, data, 0, size);
        }

        public int getBlockSize() {
            return data[2] & 255;
        }

        public int getDelay() {
            // Little-endian: bytes 0x2C 0x01 give 44 + 256 = 300 hundredths.
            return (data[4] & 255) + ((data[5] & 255) << 8);
        }

        public int getDisposalMethod() {
            // Bits 2 to 4 of the packed byte: packed 0x09 gives (0x09 & 0x1C) >> 2 = 2.
            return (data[3] & 28) >> 2;
        }

        public int getIntroducer() {
            return data[0] & 255;
        }

        public int getLabel() {
            return data[1] & 255;
        }

        public int getReserved() {
            return (data[3] & 224) >> 5;
        }

        public int hasTransparency() {
            // Bit 0 of the packed byte; hasUserInput reads bit 1 and getReserved bits 5 to 7.
            return data[3] & 1;
        }

        public int getTransparentIndex() {
            return data[6];
        }

        public int hasUserInput() {
            return (data[3] & 2) >> 1;
        }

        public void setTransparent() {
            // Rebuilds data[3] from the current field values with 1 ORed in, converting through
            // DensityUtils.formatInt and a base-16 parse. The result lands in data, which
            // decodeFrame copies out.
            int packed = getReserved()
                    | getDisposalMethod()
                    | hasUserInput()
                    | 1;
            packed = Integer.parseInt(DensityUtils.formatInt(packed, 2), 16);
            data[3] = (byte) packed;
        }
    }

    private class ApplicationBlock {
        public byte[] data;
        /**
         * The fixed part is the introducer, the label, the block size byte and 11 bytes that
         * follow it. The sub-block walk then works as in PlainTextBlock.
         */
        public int size = 14;

        public ApplicationBlock(byte[] source, int doneOffset) {
            //获取Data和size中的totalByte，为所有needByte之和，需循环获取
            int blockSize = source[doneOffset + size++] & 0xFF;
            while (blockSize != 0) {
                size += blockSize;
                blockSize = source[doneOffset + size++] & 0xFF;
            }
            data = new byte[size];
            System.arraycopy(source, doneOffset, data, 0, size);
        }

        public String getAppId() {
            // Reads the three bytes at 11 to 13, while getAuthCode reads the eight bytes at 3 to
            // 10; both decode with the platform charset.
            return new String(data, 11, 3);
        }

        public String getAuthCode() {
            return new String(data, 3, 8);
        }

        public int getBlockSize() {
            return data[2] & 255;
        }

        public int getIntroducer() {
            return data[0] & 255;
        }

        public int getLabel() {
            return data[1] & 255;
        }
    }

    private class ImageDescriptor {
        public byte[] data;
        public int size;

        public ImageDescriptor(byte[] source, int doneOffset) {
            // The fixed part is the separator, then left, top, width and height as 2-byte
            // little-endian values, then the packed byte.
            int dataSize = 10;
            //packedFields  1 bitfield size local ct   1 interlace  1 sort flag   2 reserved   3 lct size
            int packedFields = source[doneOffset + 9];
            boolean localColorTable = (packedFields & 0b10000000) != 0;
            int lctSize = packedFields & 0b111;
            if (localColorTable) {
                // A local color table holds 2^(n+1) RGB triplets: n 7 adds 768 bytes, giving 778
                // before the LZW byte.
                dataSize += 3 * Math.pow(2, lctSize + 1);
            }

            size = dataSize;
            // 跳过 lzw min code 字节
            size++;

            //获取Data和size中的totalByte，为所有needByte之和，需循环获取
            //1. image separator(fixed)
            //2. image left(2) &
            //3. image top(2) &
            //4. image width(2) &
            //5. image height(2) &
            //6. packed fields(1)  1 bit ct flag   1 interlace flag   1 ct sort flag   2 reserved   3 bit lct size
            //7. local color table(lct size)   ignore

            //n. image data
            //byte0 = 0
            //IF byteN >= 1: byteN2 = 0
            //ELSE IF byteN = 0: byteN - byteN4 -> Terminator
            //n2. entity byte (lzw)
            //n3. data sub block  (总字节数 = size值 + 头部的字节数 + 终止符的一字节）
            //n4. lzw min code
            //byte 0 号实体
            int blockSize = source[doneOffset + size++] & 0xFF;
            // Adds each LZW sub-block, its length byte plus its data, and finally counts the zero
            // length byte that ends the image.
            while (blockSize != 0) {
                size += blockSize;
                blockSize = source[doneOffset + size++] & 0xFF;
            }

            data = new byte[size];
            System.arraycopy(source, doneOffset, data, 0, size);
        }

        public int getLeft() {
            return (data[1] & 255) + ((data[2] & 255) << 8);
        }

        public int getHeight() {
            return (data[7] & 255) + ((data[8] & 255) << 8);
        }

        public int getSeparator() {
            return data[0] & 255;
        }

        public int getTop() {
            return (data[3] & 255) + ((data[4] & 255) << 8);
        }

        public int getWidth() {
            return (data[5] & 255) + ((data[6] & 255) << 8);
        }

        public int isInterlaced() {
            // Bit 6 of the packed byte; hasLocalColorTable reads bit 7 and isSorted bit 5.
            return (data[9] & 64) >> 6;
        }

        public int getBackgroundIndex() {
            int bd;
            if (hasLocalColorTable() == 0) {
                bd = data[10];
            } else {
                bd = data[10 + (int) (3 * (Math.pow(2, getColorTableSizeBits() + 1)))];
            }
            return bd & 255;
        }

        public int[] getLocalColorTable() {
            if (hasLocalColorTable() == 0) return new int[0];
            int size = (int) (Math.pow(2, getColorTableSizeBits() + 1));
            int[] colorTable = new int[size];
            for (int i = 0; i < colorTable.length; i++) {
                int red = data[10 + i * 3];
                int green = data[10 + i * 3 + 1];
                int blue = data[10 + i * 3 + 2];
                int value = ((red & 255) << 16) + ((green & 255) << 8) + (blue & 255);
                colorTable[i] = value;
            }
            return colorTable;
        }

        public int hasLocalColorTable() {
            return (data[9] & 128) >> 7;
        }

        public int getReserved() {
            return (data[9] & 24) >> 2;
        }

        public int getColorTableSizeBits() {
            return (data[9] & 3);
        }

        public int isSorted() {
            return (data[9] & 32) >> 5;
        }
    }

    private class GifHeader {
        public byte[] data;
        public int size;

        public GifHeader(byte[] source, int doneOffset) {
            // Six bytes of signature and version, then width, height, the packed byte, the
            // background index and the aspect ratio.
            int dataSize = 13;
            //packedFields  1bit globalColorTable flag、3bit colorResolution、1bit sortFlag、3bit colorTable size
            //colorTable size 个数 = pow(2, 3bit + 1)
            int packedFields = source[doneOffset + 10];
            boolean haveColorTable = (packedFields & 0b10000000) != 0;
            int colorTableSize = packedFields & 0b111;
            if (haveColorTable) {
                // Packed 0xF7 has bit 7 set and size bits 7, adding 3 * 256 = 768 bytes for a
                // total of 781.
                dataSize += 3 * Math.pow(2, colorTableSize + 1);
            }

            size = dataSize;
            data = new byte[size];
            System.arraycopy(source, doneOffset, data, 0, size);
        }

        public int getBackgroundColorIndex() {
            return data[11] & 255;
        }

        public int getColorResolution() {
            return (data[10] & 112) >> 4;
        }

        public int[] getGlobalColorTable() {
            if (hasGlobalColorTable() == 0) return new int[0];
            int size = (int) (Math.pow(2, getColorTableSizeBits() + 1));
            int[] colorTable = new int[size];
            for (int i = 0; i < colorTable.length; i++) {
                int red = data[13 + i * 3];
                int green = data[13 + i * 3 + 1];
                int blue = data[13 + i * 3 + 2];
                // Each triplet becomes 0xRRGGBB, so bytes FF 80 00 give 0xFF8000. Masking with 255
                // keeps signed bytes above 127 positive.
                int value = ((red & 255) << 16) + ((green & 255) << 8) + (blue & 255);
                colorTable[i] = value;
            }
            return colorTable;
        }

        public int hasGlobalColorTable() {
            return (data[10] & 128) >> 7;
        }

        public int getHeight() {
            return (data[8] & 255) + ((data[9] & 255) << 8);
        }

        public int getPixelAspectRatio() {
            return data[12];
        }

        public String getSignature() {
            return new String(data, 0, 3);
        }

        public int getColorTableSizeBits() {
            return (data[10] & 7);
        }

        public int isSorted() {
            return (data[10] & 8) >> 3;
        }

        public String getVersion() {
            return new String(data, 3, 3);
        }

        public int getWidth() {
            // Logical screen width, little-endian at bytes 6 and 7; read takes this and getHeight
            // as the canvas size.
            return (data[6] & 255) + ((data[7] & 255) << 8);
        }
    }

    /**
     * One decoded frame, with its delay in milliseconds as taken from the control block, before
     * getDelay applies its minimum.
     */
    private static class GifFrame {
        public Bitmap image;
        public int delay;

        public GifFrame(Bitmap im, int del) {
            image = im;
            delay = del;
        }
    }
}
