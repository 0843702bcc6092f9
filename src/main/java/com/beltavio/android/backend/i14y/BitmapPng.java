/*
 * Adapts an Android Bitmap to the PngImage interface. The public no-argument instance holds no
 * bitmap and acts as a factory: its create methods decode bytes or a stream with BitmapFactory and
 * wrap the result in a new instance. The accessors dereference the wrapped bitmap, so they need an
 * instance returned by create.
 */
package com.beltavio.android.backend.i14y;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import at.ixdavan.bauinf.i14y.PngImage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapPng implements PngImage {

    private final static int DEFAULT_PNG_QUALITY     = 90;
    private final static int DEFAULT_PIC_SIZE        = 2048;

    private final Bitmap bitmap;

    public BitmapPng() {
        this(null);
    }

    private BitmapPng(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public PngImage create(byte[] pngbytes) {
        // BitmapFactory returns null rather than throwing for undecodable data, and this check
        // turns that into a RuntimeException.
        Bitmap bmp = BitmapFactory.decodeByteArray(pngbytes, 0, pngbytes.length);
        if (bmp==null) {
            throw new RuntimeException("not valid PNG bytes passed?");
        }
        return new BitmapPng(bmp);
    }

    @Override
    public PngImage create(InputStream inputStream) {
        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
        if (bmp==null) {
            throw new RuntimeException("not valid PNG stream passed?");
        }
        return new BitmapPng(bmp);
    }

    @Override
    public Object getPlatformImplementation() {
        return bitmap;
    }

    @Override
    public byte[] getBytes() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so Android's compress ignores the quality argument of 90 for this
        // format.
        bitmap.compress(Bitmap.CompressFormat.PNG, DEFAULT_PNG_QUALITY, os);
        byte[] res = os.toByteArray();
        return res;
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }


}
