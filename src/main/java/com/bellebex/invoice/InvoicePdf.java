/*
 * Draws A4-sized invoice pages onto in-memory bitmaps with right-aligned Arabic text. It writes
 * each page to a temporary JPEG and then wraps the JPEGs in one PDF through JpegPdf.
 * All amounts come from the InvoiceStore Item and Invoice totals and are formatted with
 * InvoiceStore.num, so the page and the plain-text form show the same figures. Layout follows a
 * running y coordinate that each section moves forward before it draws.
 */
package com.bellebex.invoice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.bellebex.core.JpegPdf;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * توليد PDF للفاتورة الضريبية عبر Bitmap + JpegPdf في الجهاز. التخطيط:
 *   • أعلى-يمين: عنوان الفاتورة + الرقم + العميل + التاريخ.
 *   • جدول أصناف (كمية، وصف، سعر، إجمالي).
 *   • ملخّص وإجمالي كبير أسفل الجدول.
 * أرقام الملخّص تُعرَض يساراً-لليمين (LRM) داخل سطر RTL.
 */
public final class InvoicePdf {

    /**
     * Page size in pixels. Every x and y below is an absolute pixel position on this bitmap, so
     * changing W or H moves the page edges but does not rescale the layout.
     */
    private static final int W = 1240, H = 1754; // A4 @ 150dpi
    private InvoicePdf() {}

    /** يحفظ PDF في المجلّد المعطى ويعيد ملفّه، أو null إن فشل البناء. */
    public static File render(InvoiceStore.Invoice inv, File outDir) throws Exception {
        Bitmap page = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(page);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);

        float right = W - 80; // هوامش يمنيّة (فاتورة RTL)
        float y;

        // عنوان
        Paint title = new Paint(p); title.setTextSize(52);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextAlign(Paint.Align.RIGHT);
        // y is assigned inline as the header is drawn. The header lines land at 130, 200, 250 and
        // 294, the divider at 344, the column headings at 394 and their underline at 414.
        c.drawText("فاتورة ضريبية", right, y = 130, title);

        Paint sub = new Paint(p); sub.setTextSize(34); sub.setTextAlign(Paint.Align.RIGHT);
        c.drawText("رقم " + inv.number, right, y = 200, sub);

        Paint row = new Paint(p); row.setTextSize(30); row.setTextAlign(Paint.Align.RIGHT);
        row.setColor(Color.DKGRAY);
        c.drawText("العميل: " + inv.client, right, y += 50, row);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(inv.date));
        c.drawText("التاريخ: " + date, right, y += 44, row);

        // خط فاصل
        Paint ln = new Paint(p); ln.setStrokeWidth(2); ln.setColor(Color.LTGRAY);
        c.drawLine(80, y += 50, right, y, ln);

        // رأس الجدول
        Paint tb = new Paint(p); tb.setTextSize(28); tb.setTypeface(Typeface.DEFAULT_BOLD);
        tb.setTextAlign(Paint.Align.CENTER);
        // Each item row reuses the column centres 690, 520 and 330, so its values sit centred
        // under these headings.
        c.drawText("الكمية", 690, y += 50, tb);
        c.drawText("السعر", 520, y, tb);
        c.drawText("الإجمالي", 330, y, tb);
        tb.setTextAlign(Paint.Align.RIGHT);
        c.drawText("البند", right, y, tb);
        c.drawLine(80, y += 20, right, y, ln);

        // الأصناف
        Paint it = new Paint(p); it.setTextSize(28);
        // Item rows start at a fixed 460 and do not follow the y reached by the header.
        y = 460;
        List<File> pages = new ArrayList<>();
        for (InvoiceStore.Item item : inv.items) {
            // Rows are 44 apart starting at 460, and the cutoff is 1434, so 23 items fit on the
            // first page, the last at 1428. A full page goes out as its own JPEG and the rows go on
            // from 130 on a new page, so every item the summary totals is drawn.
            if (y > H - 320) {
                File full = new File(outDir, "invoice_" + inv.number + "_" + (pages.size() + 1) + ".jpg");
                FileOutputStream fo = new FileOutputStream(full);
                page.compress(Bitmap.CompressFormat.JPEG, 88, fo);
                fo.close();
                page.recycle();
                pages.add(full);
                page = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
                c = new Canvas(page);
                c.drawColor(Color.WHITE);
                y = 130;
            }
            it.setTextAlign(Paint.Align.RIGHT);
            // clip cuts each description to 24 characters and adds an ellipsis.
            c.drawText(clip(item.desc, 24), right, y, it);
            it.setTextAlign(Paint.Align.CENTER);
            c.drawText(InvoiceStore.num(item.qty), 690, y, it);
            c.drawText(InvoiceStore.num(item.price), 520, y, it);
            c.drawText(InvoiceStore.num(item.total()), 330, y, it);
            y += 44;
        }
        c.drawLine(80, y += 20, right, y, ln);

        // ملخّص + إجمالي
        Paint sum = new Paint(p); sum.setTextSize(30); sum.setTextAlign(Paint.Align.RIGHT);
        y += 56;
        c.drawText("قبل الضريبة: " + ltr(InvoiceStore.num(inv.subtotal())), right, y, sum);
        y += 46;
        // The rate and the amount are each wrapped in LRM marks, so each keeps left-to-right order
        // inside the right-aligned line. For example, a rate of 14 and VAT of 18.2 render as (14%)
        // and 18.20.
        c.drawText("الضريبة " + ltr("(" + InvoiceStore.num(inv.vatRate) + "%)") + " "
                + ltr(InvoiceStore.num(inv.vat())), right, y, sum);
        y += 56;
        Paint big = new Paint(sum); big.setTextSize(40); big.setTypeface(Typeface.DEFAULT_BOLD);
        c.drawText("الإجمالي: " + InvoiceStore.num(inv.total()) + " ج.م", right, y, big);

        // تذييل
        Paint foot = new Paint(p); foot.setTextSize(24); foot.setColor(Color.GRAY);
        foot.setTextAlign(Paint.Align.CENTER);
        c.drawText("Bellebex · by Example Studio", W / 2f, H - 60, foot);

        // PDF عبر JpegPdf، صفحة لكل JPEG
        File jpg = new File(outDir, "invoice_" + inv.number + ".jpg");
        FileOutputStream os = new FileOutputStream(jpg);
        page.compress(Bitmap.CompressFormat.JPEG, 88, os);
        os.close();
        // The bitmap is recycled right after compression, so it must not be used after this line.
        page.recycle();

        pages.add(jpg);
        File pdf = new File(outDir, "فاتورة_" + inv.number + ".pdf");
        int n = JpegPdf.build(pages, pdf);
        for (File f : pages) f.delete();
        // The PDF file is returned only when JpegPdf.build reports a positive count; any other
        // result gives null.
        return n > 0 ? pdf : null;
    }

    /** يحيط الأرقام بعلامات LRM كي لا ينقلب ترتيبها داخل سطر عربي. */
    private static String ltr(String s) { return "\u200E" + s + "\u200E"; }

    /**
     * Returns an empty string for null. Otherwise it keeps the first max characters and appends an
     * ellipsis, so a 30-character description becomes 24 characters plus one.
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) + "…" : s;
    }
}
