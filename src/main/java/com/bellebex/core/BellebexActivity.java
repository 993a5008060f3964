/*
 * The base of every Bellebex screen: a dark page that scrolls, a header with the screen's title
 * and a self-check button, and the body that the subclass fills in build(). The self-check runs
 * the rows the screen adds through selfCheckExtra and shows each one as passed or failed.
 */
package com.bellebex.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public abstract class BellebexActivity extends Activity {

    protected LinearLayout body;

    protected abstract String screenTitle();

    /** Fills body; runs once from onCreate. */
    protected abstract void build();

    /** One extra self-check row: label, "1" or "0" for pass or fail, detail. None by default. */
    protected String[] selfCheckExtra() { return null; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView page = new ScrollView(this);
        page.setBackgroundColor(Ui.PAGE);
        page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout root = Ui.col(this);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        Ui.addButton(head, Ui.tv(this, screenTitle(), 22, Ui.TEXT, true), 1);
        TextView check = Ui.button(this, "فحص ذاتي", false);
        check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { selfCheck(); }
        });
        head.addView(check);
        root.addView(head, Ui.full());
        root.addView(Ui.spacer(this, 14));
        body = Ui.col(this);
        root.addView(body, Ui.full());
        page.addView(root);
        setContentView(page);
        build();
    }

    private void selfCheck() {
        String[] r = selfCheckExtra();
        String msg = r == null ? "لا توجد فحوص"
                : ("1".equals(r[1]) ? "✔ " : "✘ ") + r[0] + "\n" + r[2];
        new AlertDialog.Builder(this).setTitle("الفحص الذاتي").setMessage(msg)
                .setPositiveButton("تمام", null).show();
    }

    protected void addSection(String title) {
        TextView t = Ui.tv(this, title, 16, Ui.GOLD, true);
        t.setPadding(0, dp(18), 0, dp(8));
        body.addView(t);
    }

    protected int dp(int v) { return Ui.dp(this, v); }

    protected void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
