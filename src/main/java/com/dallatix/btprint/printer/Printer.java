package com.dallatix.btprint.printer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.dallatix.btprint.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

@SuppressWarnings("unused")
public abstract class Printer {

    public static final String CRLF = "\r\n";
    public static final String LF = "\n";
    public static final String CR = "\r";
    public static final String NULL = "\u0000";
    public static final String FS = "\u001C";
    public static final String ESC = "\u001B";
    public static final String EOT = "\u0004";
    public static final String ENQ = "\u0005";
    public static final String VT = "\u000B";
    protected Canvas canvas;
    protected Paint paint;
    protected int printerHeadWidth;
    protected int paperWidth;
    protected int printerWidth;
    protected int dpi;
    protected Bitmap bitmap;
    private ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    public Printer(int printerHeadWidth) {
        this.printerHeadWidth = printerHeadWidth;
        init();
    }

    public Printer(int dpi, int printerWidth, int paperWidth) {
        setPaper(dpi, printerWidth, paperWidth);
    }

    public void setPaper(int dpi, int printerWidth, int paperWidth) {
        this.dpi = dpi;
        this.printerWidth = printerWidth;
        this.paperWidth = paperWidth;
        this.printerHeadWidth = nearestByte(mm2px(paperWidth));
        init();
    }

    private void init() {
        bitmap = Bitmap.createBitmap(printerHeadWidth, 1, Bitmap.Config.RGB_565);
        Log.i("Printer", "init: createBitmap"+bitmap.getWidth()+"x"+bitmap.getHeight());
        canvas = new Canvas(bitmap);
        canvas.drawRGB(255, 255, 255);
        paint = new Paint();
        paint.setColor(BLACK);
        paint.setTextSize(28);
        paint.setAntiAlias(true);
        dataStream = new ByteArrayOutputStream();
    }

    public void drawString(String text) {
        drawString(text, getXOffset(), (int)paint.getTextSize(), 0);
    }

    public void drawString(String text, float angle) {
        drawString(text, getXOffset(), (int)paint.getTextSize(), angle);
    }

    public void drawString(String text, int xOffset, int yOffset, float angle) {
        final TextPaint textPaint = new TextPaint(paint);
        final StaticLayout textLayout = new StaticLayout(fromHtml(text), textPaint, canvas.getWidth() - xOffset, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        if(angle == 90){
            final StaticLayout  layout = new StaticLayout(fromHtml(text), textPaint, 620, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            Log.i("drawString", "textLayout: "+layout.getWidth()+"x"+layout.getHeight());
            final Bitmap lastBM = Bitmap.createBitmap(printerHeadWidth,layout.getWidth(), Bitmap.Config.RGB_565);
            final Canvas lastCan = new Canvas(lastBM);
            lastCan.drawRGB(255, 255, 255);
            final Canvas prevCan = canvas;
            canvas = lastCan;
            canvas.save();
            canvas.rotate(angle);
            canvas.translate(5, -(canvas.getHeight()/2));
            layout.draw(canvas);
            canvas.restore();
            canvas = prevCan;
            drawBitmap(lastBM, 0, bitmap.getHeight());

        }else{

            resizeCanvas(textLayout.getHeight() + yOffset + getBottomPadding());
            canvas.save();
            canvas.translate(xOffset, yOffset);
            textLayout.draw(canvas);
            canvas.restore();
            Log.i("Printer", "drawString with bitmap "+bitmap.getWidth()+"x"+bitmap.getHeight());
        }
    }

    public void drawQrCode(String content, int sizePx, int xOffset, int yOffset) {
        drawBarcode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, xOffset, yOffset);
    }

    public void drawBarcode(String content, BarcodeFormat format, int widthPx, int heightPx, int xOffset, int yOffset) {
        try {
            String encoding = Utils.guessAppropriateEncoding(content);
            Map<EncodeHintType, Object> hints = null;
            if (encoding != null) {
                hints = new EnumMap<>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
            }
            final BitMatrix result = new MultiFormatWriter().encode(content, format, widthPx, heightPx, hints);
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
                }
            }
            final Bitmap barcodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            barcodeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            drawBitmap(barcodeBitmap, xOffset, yOffset);
        } catch (Exception ex) {
            Log.e("Printer", "drawBarcode failed", ex);
        }
    }

    public void drawBitmap(Bitmap bmp, int xOffset, int yOffset) {
        resizeCanvas(bmp.getHeight() + yOffset);
        canvas.drawBitmap(bmp, xOffset, yOffset, null);
    }

    public int getCurrentHeight() {
        return bitmap.getHeight();
    }

    public int getPrinterHeadWidth() {
        return printerHeadWidth;
    }

    protected int getBottomPadding() {
        return 0;
    }

    private void resizeCanvas(int newHeight) {
        if (newHeight > canvas.getHeight()) {
            final Bitmap lastBM = Bitmap.createBitmap(bitmap.getWidth(), newHeight, Bitmap.Config.RGB_565);
            final Canvas lastCan = new Canvas(lastBM);
            lastCan.drawRGB(255, 255, 255);
            lastCan.drawBitmap(bitmap, 0, 0, null);
            bitmap = lastBM;
            canvas = lastCan;
        }
    }
    public byte[] getDocumentData() {
        writeToStream(getPrintHeader());
        convertBitmapToByteData();
        writeToStream(getPrintFooter());
        return dataStream.toByteArray();
    }

    protected abstract void convertBitmapToByteData();

    protected String getPrintHeader() {
        return null;
    }

    protected String getPrintFooter() {
        return null;
    }

    protected void writeToStream(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        for (char c : str.toCharArray()) {
            if (c <= 255) {
                writeToStream((byte)c);
            } else {
                writeToStream((byte)((c >> 8)));
                writeToStream((byte)(c & 0x00FF));
            }
        }
    }

    protected void writeToStream(byte[] data) {
        try {
            dataStream.write(data);
        } catch (IOException ex) {
            // ignore
        }
    }

    protected void writeToStream(byte data) {
        dataStream.write(data);
    }

    public void showPreview(Context context, final DialogInterface.OnClickListener onClickListener) {
        final ImageView imageView = new ImageView(context);
        Log.i("Printer", "showPreview: "+bitmap.getWidth()+"x"+bitmap.getHeight());
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new AbsListView.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        new AlertDialog.Builder(context)
                .setView(imageView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClickListener != null) {
                            onClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClickListener != null) {
                            onClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                })
                .show();
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void recycle() {
        bitmap.recycle();
        bitmap = null;
        System.gc();
        init();
    }

    public int getXOffset() {
        return 0;
    }

    public void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public abstract String getProductName();

    public int getMaxPacketSize() { return 0; }

    public int getWaitTime() { return 5000; }

    public int mm2px(int mm) {
        return (int)Math.ceil(mm * 0.03937007874015748 * dpi);
    }

    public int px2mm(int px) {
        return (int) Math.ceil(px / (double) dpi * 25.4);
    }

    // Rounds down to a multiple of 8 so each line fills whole bytes.
    private int nearestByte(int width) {
        if (width % 8 == 0) return width;
        while (width % 8 != 0) width--;
        return width;
    }

    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH);
        } else {
            return Html.fromHtml(source);
        }
    }
}
