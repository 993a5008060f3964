/*
 * Keeps all invoices as one JSON array in the app's private files directory and rebuilds the
 * Invoice and Item objects from it on every read. put and remove each read the whole list with
 * all, change it in memory and rewrite the file with save, unless all could not read it whole.
 * Derived amounts are never stored:
 * subtotal, VAT and total are recomputed from the items each time. num and asText format these
 * amounts for display.
 */
package com.bellebex.invoice;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * مخزن الفواتير الضريبية (14% افتراضيّاً). كل فاتورة: عميل + عناصر
 * (وصف، كمية، سعر) + نسبة ضريبة. الإجماليّات تُحسَب، والـ PDF يُولَّد محلّيّاً.
 * يُحفَظ JSON في ملف خاص بالتطبيق (لا يحتاج صلاحيّات تخزين).
 */
public class InvoiceStore {

    private final Context ctx;

    /** بند واحد داخل الفاتورة. */
    public static class Item {
        public String desc = "";
        public double qty = 1, price = 0;
        /**
         * The line total is quantity times price with no rounding; rounding happens only when num
         * formats it.
         */
        public double total() { return qty * price; }
    }

    /** فاتورة كاملة. */
    public static class Invoice {
        public String id;          // معرّف فريد
        public String client = "";
        public String number = ""; // رقم الفاتورة الداخلي/الضريبي
        public long date;          // epoch ms
        /**
         * The VAT rate is a percentage, so 14 means 14%.
         */
        public double vatRate = 14;
        public List<Item> items = new ArrayList<>();
        /**
         * subtotal walks the items on every call, and vat and total call it again. For example,
         * items 2×50 and 1×30 give a subtotal of 130, VAT at 14% of 18.2 and a total of 148.2.
         */
        public double subtotal() { double s = 0; for (Item i : items) s += i.total(); return s; }
        public double vat() { return subtotal() * vatRate / 100.0; }
        public double total() { return subtotal() + vat(); }
    }

    public InvoiceStore(Context ctx) { this.ctx = ctx; }

    private File file() { return new File(ctx.getFilesDir(), "invoices.json"); }

    /** Set by all() when it could not read the file whole; put and remove then leave it as it is. */
    private boolean unreadable;

    public List<Invoice> all() {
        List<Invoice> out = new ArrayList<>();
        unreadable = false;
        try {
            File f = file();
            // A missing file yields an empty list, which is also the state before the first save.
            if (!f.exists()) return out;
            FileInputStream fis = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = fis.read(buf)) > 0) bo.write(buf, 0, n);
            fis.close();
            JSONArray arr = new JSONArray(new String(bo.toByteArray(), "UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Invoice v = new Invoice();
                v.id = o.optString("id");
                v.client = o.optString("client");
                v.number = o.optString("number");
                v.date = o.optLong("date");
                // Missing fields fall back to defaults: VAT 14, quantity 1, price 0, and empty
                // strings or 0 for the rest, so partial entries still load.
                v.vatRate = o.optDouble("vat", 14);
                JSONArray it = o.optJSONArray("items");
                if (it != null) for (int j = 0; j < it.length(); j++) {
                    JSONObject io = it.getJSONObject(j);
                    Item x = new Item();
                    x.desc = io.optString("desc");
                    x.qty = io.optDouble("qty", 1);
                    x.price = io.optDouble("price", 0);
                    v.items.add(x);
                }
                out.add(v);
            }
        } catch (Exception e) { unreadable = true; }
        return out;
    }

    /** Returns false when the file could not be written; its old contents then stay. */
    public boolean save(List<Invoice> invoices) {
        try {
            JSONArray arr = new JSONArray();
            for (Invoice v : invoices) {
                JSONObject o = new JSONObject();
                o.put("id", v.id);
                o.put("client", v.client);
                o.put("number", v.number);
                o.put("date", v.date);
                o.put("vat", v.vatRate);
                JSONArray it = new JSONArray();
                for (Item x : v.items) {
                    JSONObject io = new JSONObject();
                    io.put("desc", x.desc);
                    io.put("qty", x.qty);
                    io.put("price", x.price);
                    it.put(io);
                }
                o.put("items", it);
                arr.put(o);
            }
            // The file is rewritten in full each time: a temporary file replaces the old one
            // only once it is written whole.
            File tmp = new File(ctx.getFilesDir(), "invoices.json.tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            fos.write(arr.toString().getBytes("UTF-8"));
            fos.close();
            return tmp.renameTo(file());
        } catch (Exception ignored) { return false; }
    }

    /** يضيف/يحدّث فاتورة (بالمعرّف). */
    public boolean put(Invoice v) {
        List<Invoice> list = all();
        if (unreadable) return false;
        boolean found = false;
        // Matches on id and replaces the invoice in place, keeping its position. An id that is not
        // found is inserted at index 0, so the newest invoice comes first.
        for (int i = 0; i < list.size(); i++) if (list.get(i).id.equals(v.id)) { list.set(i, v); found = true; break; }
        if (!found) list.add(0, v);
        return save(list);
    }

    public boolean remove(String id) {
        List<Invoice> list = all();
        if (unreadable) return false;
        // Only the first invoice with that id is removed. An unknown id leaves the list unchanged,
        // but the file is still rewritten.
        for (int i = 0; i < list.size(); i++) if (list.get(i).id.equals(id)) { list.remove(i); break; }
        return save(list);
    }

    /** نصّ عربيّ عادي للفاتورة. */
    public static String asText(Invoice v) {
        StringBuilder b = new StringBuilder();
        b.append("فاتورة رقم ").append(v.number).append('\n');
        b.append("العميل: ").append(v.client).append('\n');
        b.append("التاريخ: ").append(new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(v.date))).append("\n\n");
        for (Item it : v.items) {
            // Each line shows the description, quantity and line total but not the unit price; for
            // example, quantity 2 at price 50 gives × 2 = 100.
            b.append("• ").append(it.desc).append(" × ").append(num(it.qty))
                    .append(" = ").append(num(it.total())).append('\n');
        }
        b.append("\nالإجمالي قبل الضريبة: ").append(num(v.subtotal())).append('\n');
        b.append("الضريبة (").append(num(v.vatRate)).append("%): ").append(num(v.vat())).append('\n');
        b.append("الإجمالي: ").append(num(v.total())).append('\n');
        return b.toString();
    }

    /** رقم بدون كسور زائدة. */
    public static String num(double d) {
        // Values within 0.0001 of a whole number print without decimals, so 130.00004 gives 130.
        // Anything else gets two decimals with a dot regardless of device locale, so 18.2 gives
        // 18.20.
        if (Math.abs(d - Math.rint(d)) < 1e-4) return String.valueOf((long) Math.rint(d));
        return String.format(Locale.US, "%.2f", d);
    }
}
