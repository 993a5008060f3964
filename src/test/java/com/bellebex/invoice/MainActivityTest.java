package com.bellebex.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Stores the invoices, each put in turn, then starts the screen anew. */
    private MainActivity startWith(InvoiceStore.Invoice... stored) {
        InvoiceStore store = new InvoiceStore(start());
        for (InvoiceStore.Invoice v : stored) store.put(v);
        return start();
    }

    private static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : views(root, new ArrayList<View>())) if (v instanceof TextView && !(v instanceof EditText)) out.add(((TextView) v).getText().toString());
        return out;
    }

    private static List<String> texts(MainActivity a) { return texts(a.getWindow().getDecorView()); }

    /** Clicks the index-th view showing text, counting from 0. */
    private static void tap(View root, String text, int index) {
        for (View v : views(root, new ArrayList<View>()))
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && index-- == 0) { v.performClick(); return; }
        throw new AssertionError("no " + text);
    }

    private static void tap(MainActivity a, String text) { tap(a.getWindow().getDecorView(), text, 0); }

    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** client, number, VAT, then description, quantity and price per item line. */
    private static List<EditText> fields() {
        List<EditText> out = new ArrayList<>();
        for (View v : views(dialog().getWindow().getDecorView(), new ArrayList<View>())) if (v instanceof EditText) out.add((EditText) v);
        return out;
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static InvoiceStore.Invoice invoice(String id, String number, String client) {
        InvoiceStore.Invoice v = new InvoiceStore.Invoice();
        v.id = id; v.number = number; v.client = client; v.vatRate = 10;
        InvoiceStore.Item a = new InvoiceStore.Item(); a.desc = "تصميم"; a.qty = 2; a.price = 50;
        InvoiceStore.Item b = new InvoiceStore.Item(); b.desc = "طباعة"; b.qty = 1; b.price = 30;
        v.items.add(a); v.items.add(b);
        return v;
    }

    @Test
    public void startShowsTitleButtonSectionAndEmptyList() {
        List<String> t = texts(start());
        assertTrue(t.toString(), t.contains("فاتورة ضريبية") && t.contains("فاتورة جديدة") && t.contains("الفواتير"));
        assertTrue(t.contains("مفيش فواتير لسه."));
    }

    @Test
    public void newInvoiceIsSavedAndListed() {
        MainActivity a = start();
        tap(a, "فاتورة جديدة");
        assertEquals("فاتورة جديدة", shadowOf(dialog()).getTitle().toString());
        List<EditText> f = fields();
        assertEquals(6, f.size());
        assertEquals("1001", f.get(1).getText().toString());
        assertEquals("14", f.get(2).getText().toString());
        tap(dialog().getWindow().getDecorView(), "+ بند", 0);
        f = fields();
        assertEquals(9, f.size());
        f.get(0).setText("شركة النيل");
        f.get(4).setText("2"); f.get(5).setText("50");
        f.get(7).setText("1"); f.get(8).setText("30");
        press(AlertDialog.BUTTON_POSITIVE);
        List<String> t = texts(a);
        assertTrue(t.toString(), t.contains("فاتورة 1001 · شركة النيل"));
        assertTrue(t.contains("2 بند · إجمالي 148.20 ج.م"));
        assertEquals("اتحفظت", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStoresNothing() {
        MainActivity a = start();
        tap(a, "فاتورة جديدة");
        fields().get(0).setText("عميل");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new InvoiceStore(a).all().isEmpty());
        assertTrue(texts(a).contains("مفيش فواتير لسه."));
    }

    @Test
    public void unparsableFieldsFallBackAndCommaIsADecimalPoint() {
        MainActivity a = start();
        tap(a, "فاتورة جديدة");
        tap(dialog().getWindow().getDecorView(), "+ بند", 0);
        List<EditText> f = fields();
        f.get(2).setText("abc");
        f.get(4).setText("x"); f.get(5).setText("2,5");
        f.get(7).setText("3"); f.get(8).setText("");
        press(AlertDialog.BUTTON_POSITIVE);
        InvoiceStore.Invoice v = new InvoiceStore(a).all().get(0);
        assertEquals(14, v.vatRate, 0);
        assertEquals(1, v.items.get(0).qty, 0);
        assertEquals(2.5, v.items.get(0).price, 0);
        assertEquals(0, v.items.get(1).price, 0);
    }

    @Test
    public void editReplacesTheInvoiceInPlace() {
        MainActivity a = startWith(invoice("a", "1001", "أحمد"), invoice("b", "1002", "بسمة"));
        InvoiceStore store = new InvoiceStore(a);
        tap(a.getWindow().getDecorView(), "تعديل", 1); // second card: "a"
        assertEquals("تعديل الفاتورة", shadowOf(dialog()).getTitle().toString());
        List<EditText> f = fields();
        assertEquals("أحمد", f.get(0).getText().toString());
        assertEquals("1001", f.get(1).getText().toString());
        assertEquals("10", f.get(2).getText().toString());
        assertEquals("50", f.get(5).getText().toString());
        f.get(0).setText("أحمد علي");
        press(AlertDialog.BUTTON_POSITIVE);
        List<InvoiceStore.Invoice> all = store.all();
        assertEquals(2, all.size());
        assertEquals("b", all.get(0).id);
        assertEquals("a", all.get(1).id);
        assertEquals("أحمد علي", all.get(1).client);
        assertTrue(texts(a).contains("فاتورة 1001 · أحمد علي"));
    }

    @Test
    public void deleteRemovesThatCardOnly() {
        MainActivity a = startWith(invoice("a", "1001", "أحمد"), invoice("b", "1002", "بسمة"));
        InvoiceStore store = new InvoiceStore(a);
        tap(a.getWindow().getDecorView(), "حذف", 0);
        List<String> t = texts(a);
        assertFalse(t.contains("فاتورة 1002 · بسمة"));
        assertTrue(t.contains("فاتورة 1001 · أحمد"));
        assertEquals("a", store.all().get(0).id);
    }

    @Test
    public void newNumberAfterADeleteRepeatsNoStoredNumber() {
        MainActivity a = startWith(invoice("a", "1001", "أحمد"), invoice("b", "1002", "بسمة"));
        tap(a.getWindow().getDecorView(), "حذف", 1); // second card: "a"
        tap(a, "فاتورة جديدة");
        assertEquals("1003", fields().get(1).getText().toString());
    }

    @Test
    public void anUnreadableFileIsNeitherOverwrittenNorReportedSaved() throws Exception {
        MainActivity a = start();
        File file = new File(a.getFilesDir(), "invoices.json");
        String json = "[{\"id\":\"a\",\"number\":\"1001\",\"client\":\"أحمد\"},5]";
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        a = start();
        tap(a, "فاتورة جديدة");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("تعذر الحفظ", ShadowToast.getTextOfLatestToast());
        tap(a, "حذف");
        assertEquals(json, new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertTrue(texts(a).contains("فاتورة 1001 · أحمد"));
    }

    @Test
    public void invoicesAreKeptAcrossStarts() {
        MainActivity a = start();
        tap(a, "فاتورة جديدة");
        fields().get(0).setText("منى");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(a.getFilesDir(), "invoices.json").exists());
        assertTrue(texts(start()).contains("فاتورة 1001 · منى"));
    }

    @Test
    public void sharePdfSendsAReadableOnePagePdf() throws Exception {
        InvoiceStore.Invoice v = invoice("a", "1001", "أحمد");
        MainActivity a = startWith(v);
        tap(a, "مشاركة PDF");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(InvoiceStore.asText(v), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("application/pdf", a.getContentResolver().getType(uri));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = a.getContentResolver().openInputStream(uri)) { in.transferTo(bo); }
        String pdf = new String(bo.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("/Count 1 "));
        assertTrue(pdf.contains("/Width 1240 /Height 1754"));
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("فاتورة_1001.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bo.size(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertThrows(FileNotFoundException.class, () -> a.getContentResolver().openOutputStream(uri));
    }

    @Test
    public void sharePdfGoesOnToASecondPageForThirtyItems() throws Exception {
        InvoiceStore.Invoice v = invoice("a", "1001", "أحمد");
        while (v.items.size() < 30) v.items.add(new InvoiceStore.Item());
        MainActivity a = startWith(v);
        tap(a, "مشاركة PDF");
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = a.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) { in.transferTo(bo); }
        assertTrue(new String(bo.toByteArray(), StandardCharsets.ISO_8859_1).contains("/Count 2 "));
    }

    @Test
    public void shareFailureToastsAndStartsNothing() throws Exception {
        MainActivity a = startWith(invoice("a", "1001", "أحمد"));
        // A folder where the page's JPEG goes makes rendering fail.
        assertTrue(new File(a.getFilesDir(), "invoice_1001.jpg").mkdir());
        tap(a, "مشاركة PDF");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("تعذر تجهيز الفاتورة", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selfCheckShowsInvoiceArithmeticPassing() {
        MainActivity a = start();
        tap(a, "فحص ذاتي");
        String msg = shadowOf(dialog()).getMessage().toString();
        assertTrue(msg, msg.startsWith("✔ حساب الفاتورة"));
        assertTrue(msg.contains("قبل الضريبة 6000 · ضريبة 14% = 840 · الإجمالي 6840"));
    }

    @Test
    public void storeFillsDefaultsForMissingFields() throws Exception {
        MainActivity a = start();
        try (FileOutputStream out = new FileOutputStream(new File(a.getFilesDir(), "invoices.json"))) {
            out.write("[{\"id\":\"x\",\"items\":[{}]}]".getBytes(StandardCharsets.UTF_8));
        }
        InvoiceStore.Invoice v = new InvoiceStore(a).all().get(0);
        assertEquals("", v.client);
        assertEquals(14, v.vatRate, 0);
        assertEquals(1, v.items.get(0).qty, 0);
        assertEquals(0, v.items.get(0).price, 0);
        assertEquals("", v.items.get(0).desc);
    }

    @Test
    public void numDropsNearWholeDecimalsAndKeepsTwoOtherwise() {
        assertEquals("130", InvoiceStore.num(130.00004));
        assertEquals("18.20", InvoiceStore.num(18.2));
    }
}
