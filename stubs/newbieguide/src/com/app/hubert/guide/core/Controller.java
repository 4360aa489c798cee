package com.app.hubert.guide.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the NewbieGuide library's controller (see NewbieGuide): shows the pages one after
 * the other over the activity's decor view and remembers shown labels in SharedPreferences.
 */
public class Controller {

    private final Builder builder;
    private int index;
    private View current;

    Controller(Builder builder) {
        this.builder = builder;
    }

    void show() {
        SharedPreferences sp = builder.activity.getSharedPreferences("NewbieGuide", Context.MODE_PRIVATE);
        if (!builder.alwaysShow && sp.getBoolean(builder.label, false)) {
            return;
        }
        sp.edit().putBoolean(builder.label, true).apply();
        showPage();
        if (builder.listener != null) {
            builder.listener.onShowed(this);
        }
    }

    private void showPage() {
        ViewGroup decor = (ViewGroup) builder.activity.getWindow().getDecorView();
        current = builder.pages.get(index).addTo(decor, v -> remove());
    }

    private void remove() {
        ((ViewGroup) current.getParent()).removeView(current);
        if (++index < builder.pages.size()) {
            showPage();
        } else if (builder.listener != null) {
            builder.listener.onRemoved(this);
        }
    }
}
