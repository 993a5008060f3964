/*
 * Keeps a screen of saved invoices from InvoiceStore, rebuilt on every resume, with a card per
 * invoice offering edit, PDF share and delete. Creating or editing opens a dialog of text fields
 * that hold the working values; a shared refresh routine copies them back into the Invoice and
 * recomputes subtotal, VAT and total. Saving writes the invoice to the store and redraws the list.
 * Sharing renders a PDF through InvoicePdf and sends it together with the invoice's plain-text
 * form. selfCheckExtra checks the tax arithmetic on a fixed sample.
 */
package com.bellebex.invoice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellebex.core.BellebexActivity;
import com.bellebex.core.ShareProvider;
import com.bellebex.core.Ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** فواتير: list → edit → share as PDF. */
public class MainActivity extends BellebexActivity {

    /**
     * Created in build() and used by every list, save and delete action afterwards, so build must
     * run before render.
     */
    private InvoiceStore store;
    private LinearLayout list;

    @Override protected String screenTitle() { return "فاتورة ضريبية"; }

    @Override
    protected void build() {
        store = new InvoiceStore(this);
        TextView add = Ui.button(this, "فاتورة جديدة", true);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { edit(null); }
        });
        body.addView(add, Ui.full());
        addSection("الفواتير");
        list = Ui.col(this);
        body.addView(list, Ui.full());
    }

    /**
     * Rendering here rather than in build means the list is rebuilt from the store each time the
     * screen comes back into view.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    private void render() {
        // Every card is rebuilt from scratch, so render can be called after any change without
        // leaving duplicates.
        list.removeAllViews();
        final List<InvoiceStore.Invoice> all = store.all();
        // An empty store shows a single centred message and returns before the card loop.
        if (all.isEmpty()) {
            TextView e = Ui.tv(this, "مفيش فواتير لسه.", 13, 0xFF9A958B, false);
            e.setGravity(Gravity.CENTER); e.setPadding(0, dp(20), 0, dp(20));
            list.addView(e); return;
        }
        // The loop variable is final so each button listener keeps its own invoice.
        for (final InvoiceStore.Invoice i : all) {
            LinearLayout row = Ui.card(this, 12);
            row.addView(Ui.tv(this, "فاتورة " + i.number + " · " + i.client, 14, 0xFFF4F0E6, true));
            TextView meta = Ui.tv(this,
                    i.items.size() + " بند · إجمالي " + InvoiceStore.num(i.total()) + " ج.م",
                    12, 0xFF9A958B, false);
            meta.setPadding(0, dp(4), 0, 0);
            row.addView(meta);
            LinearLayout acts = Ui.row(this);
            TextView ed = Ui.button(this, "تعديل", false);
            ed.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { edit(i); } });
            TextView sh = Ui.button(this, "مشاركة PDF", false);
            sh.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { sharePdf(i); } });
            TextView del = Ui.button(this, "حذف", false);
            del.setOnClickListener(new View.OnClickListener() {
                // Deletion is by id and has no confirmation step; the list is redrawn straight
                // away so the card disappears, or stays with a toast when the store refused.
                public void onClick(View v) { if (!store.remove(i.id)) toast("تعذر الحفظ"); render(); }
            });
            Ui.addButton(acts, ed, 1); Ui.addButton(acts, sh, 1); Ui.addButton(acts, del, 1);
            row.addView(Ui.spacer(this, 8));
            row.addView(acts);
            list.addView(row);
        }
    }

    /**
     * Numeric fields allow a decimal point but have no signed flag, so the keyboard offers no
     * minus key.
     */
    private EditText field(String hint, String val, boolean num) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setText(val);
        if (num) e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return e;
    }

    /** Edit/create dialog — client, number, VAT rate and one row of inputs per item. */
    private void edit(final InvoiceStore.Invoice src) {
        // When editing, inv is the stored object itself, so the save handler changes it in place
        // before put().
        final InvoiceStore.Invoice inv = src != null ? src : new InvoiceStore.Invoice();
        if (src == null) {
            inv.id = "inv_" + System.currentTimeMillis();
            inv.date = System.currentTimeMillis();
            // The number is one past the highest numeric number stored, at least 1001, e.g. 1001
            // to 1003 stored give "1004", so no stored number repeats; it stays editable in the
            // dialog.
            long last = 1000;
            for (InvoiceStore.Invoice o : store.all()) last = Math.max(last, (long) parse(o.number, 0));
            inv.number = String.valueOf(last + 1);
            // A new invoice starts with one empty item so the item loop below draws one input row.
            inv.items.add(new InvoiceStore.Item()); // one blank line to start
        }

        final LinearLayout wrap = Ui.col(this);
        int pad = dp(16);
        wrap.setPadding(pad, pad, pad, 0);
        ScrollView sv = new ScrollView(this);
        sv.addView(wrap);

        final EditText client  = field("اسم العميل", inv.client, false);
        final EditText number  = field("رقم الفاتورة", inv.number, false);
        final EditText vatRate = field("نسبة الضريبة %", InvoiceStore.num(inv.vatRate), true);
        wrap.addView(Ui.tv(this, "العميل", 11, 0xFF9A958B, false));
        wrap.addView(client);
        wrap.addView(Ui.tv(this, "رقم الفاتورة", 11, 0xFF9A958B, false));
        wrap.addView(number);
        wrap.addView(Ui.tv(this, "نسبة الضريبة (14% هي المعتادة)", 11, 0xFF9A958B, false));
        wrap.addView(vatRate);

        // Items: a vertical stack, one line per item with desc + qty/price inputs.
        final LinearLayout items = Ui.col(this);
        wrap.addView(Ui.spacer(this, 6));
        wrap.addView(Ui.tv(this, "البنود", 11, 0xFF9A958B, false));
        wrap.addView(items);

        final TextView totals = Ui.tv(this, "", 13, 0xFFD4AF37, true);
        wrap.addView(Ui.spacer(this, 6));
        wrap.addView(totals);

        // Each entry holds the description, quantity and price fields of one item line, in that
        // order; refresh reads them by index 0, 1 and 2.
        final List<EditText[]> rows = new ArrayList<EditText[]>();
        // Pull all current field values back into inv, then refresh totals.
        final Runnable refresh = new Runnable() {
            // Items are rebuilt entirely from the fields, so rows is the only source of truth
            // while the dialog is open. An unparsable quantity becomes 1, an unparsable price 0
            // and an unparsable VAT rate 14.
            public void run() {
                inv.items.clear();
                for (EditText[] r : rows) {
                    InvoiceStore.Item it = new InvoiceStore.Item();
                    it.desc = r[0].getText().toString().trim();
                    it.qty = parse(r[1].getText().toString(), 1);
                    it.price = parse(r[2].getText().toString(), 0);
                    inv.items.add(it);
                }
                inv.vatRate = parse(vatRate.getText().toString(), 14);
                totals.setText("قبل الضريبة " + InvoiceStore.num(inv.subtotal())
                        + " · ضريبة " + InvoiceStore.num(inv.vat())
                        + " · الإجمالي " + InvoiceStore.num(inv.total()) + " ج.م");
            }
        };
        // Builds one input line per existing item, giving the description twice the width of the
        // quantity and price fields.
        for (InvoiceStore.Item it : inv.items) {
            final EditText[] r = new EditText[] {
                    field("وصف البند", it.desc, false),
                    field("الكمية", InvoiceStore.num(it.qty), true),
                    field("السعر", InvoiceStore.num(it.price), true)
            };
            rows.add(r);
            LinearLayout line = Ui.row(this);
            Ui.addButton(line, r[0], 2f);
            Ui.addButton(line, r[1], 1f);
            Ui.addButton(line, r[2], 1f);
            items.addView(line);
        }

        TextView addItem = Ui.button(this, "+ بند", false);
        addItem.setOnClickListener(new View.OnClickListener() {
            // New lines default to quantity 1 and price 0 and are appended to rows, so refresh and
            // save include them.
            public void onClick(View v) {
                final EditText[] r = new EditText[] {
                        field("وصف البند", "", false),
                        field("الكمية", "1", true),
                        field("السعر", "0", true)
                };
                rows.add(r);
                LinearLayout line = Ui.row(MainActivity.this);
                Ui.addButton(line, r[0], 2f);
                Ui.addButton(line, r[1], 1f);
                Ui.addButton(line, r[2], 1f);
                items.addView(line);
            }
        });
        wrap.addView(Ui.spacer(this, 8));
        wrap.addView(addItem, Ui.full());

        new AlertDialog.Builder(this)
                .setTitle(src == null ? "فاتورة جديدة" : "تعديل الفاتورة")
                .setView(sv)
                .setPositiveButton("حفظ", new DialogInterface.OnClickListener() {
                    // Client and number are copied in first, then refresh fills items and VAT
                    // rate, so the stored invoice matches every field shown.
                    public void onClick(DialogInterface d, int w) {
                        inv.client = client.getText().toString().trim();
                        inv.number = number.getText().toString().trim();
                        refresh.run();
                        boolean saved = store.put(inv);
                        render();
                        toast(saved ? "اتحفظت" : "تعذر الحفظ");
                    }
                })
                .setNegativeButton("إلغاء", null)
                .show();
        // Runs once after show so the totals line is filled when the dialog opens. No listener in
        // this code calls refresh again before save, so the totals do not change while typing.
        refresh.run();
    }

    /** Parse a decimal field tolerantly (comma accepted as decimal point; unparsable → fallback). */
    private static double parse(String s, double fallback) {
        // A comma is turned into a point, so "2,5" parses as 2.5. Empty text, a null argument or
        // any other failure returns the fallback.
        try { return Double.parseDouble(s.trim().replace(",", ".")); }
        catch (Exception e) { return fallback; }
    }

    /** Render a real PDF and share it, with plain text as a message fallback. */
    private void sharePdf(InvoiceStore.Invoice i) {
        try {
            // The PDF is written under the app's private files directory and is shared only
            // through the URI built below.
            File f = InvoicePdf.render(i, getFilesDir());
            if (f == null) { toast("تعذر تجهيز الفاتورة"); return; }
            Uri uri = ShareProvider.uriFor(this, f);
            Intent s = new Intent(Intent.ACTION_SEND);
            s.setType("application/pdf");
            s.putExtra(Intent.EXTRA_STREAM, uri);
            s.putExtra(Intent.EXTRA_TEXT, InvoiceStore.asText(i));
            // This flag lets the chosen receiving app read the private file through the URI.
            s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(s, "مشاركة الفاتورة"));
        } catch (Exception e) {
            toast("تعذر تجهيز الفاتورة");
        }
    }

    @Override
    protected String[] selfCheckExtra() {
        // Returns a label, "1" or "0" for pass or fail, and a readable detail line. Results are
        // compared within 0.001 because doubles may not match exactly.
        try {
            InvoiceStore.Invoice i = new InvoiceStore.Invoice();
            i.vatRate = 14;
            InvoiceStore.Item a = new InvoiceStore.Item(); a.qty = 2; a.price = 1500d;
            InvoiceStore.Item b = new InvoiceStore.Item(); b.qty = 1; b.price = 3000d;
            i.items.add(a); i.items.add(b);
            // subtotal 6000, vat 14% = 840, total 6840
            boolean ok = Math.abs(i.subtotal() - 6000d) < 0.001
                    && Math.abs(i.vat() - 840d) < 0.001
                    && Math.abs(i.total() - 6840d) < 0.001;
            return new String[] { "حساب الفاتورة", ok ? "1" : "0",
                    "قبل الضريبة " + InvoiceStore.num(i.subtotal()) + " · ضريبة 14% = "
                    + InvoiceStore.num(i.vat()) + " · الإجمالي " + InvoiceStore.num(i.total()) };
        } catch (Throwable t) {
            // Any Throwable, including errors, is reported as a failed check with the exception's
            // class name rather than crashing.
            return new String[] { "حساب الفاتورة", "0", "خطأ: " + t.getClass().getSimpleName() };
        }
    }
}
