package com.app.hubert.guide.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the NewbieGuide library's page (see NewbieGuide): a layout shown over the whole
 * activity, removed by a click on one of its remove views, or anywhere if everywhere-cancelable.
 */
public class GuidePage {

    private int layoutRes;
    private int[] removeIds = new int[0];
    private boolean everywhereCancelable = true;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    public GuidePage setLayoutRes(int layoutRes, int... removeIds) {
        this.layoutRes = layoutRes;
        this.removeIds = removeIds;
        return this;
    }

    public GuidePage setEverywhereCancelable(boolean everywhereCancelable) {
        this.everywhereCancelable = everywhereCancelable;
        return this;
    }

    /**
     * Inflates the page full size on top of parent. The page takes every touch, so the screen
     * below cannot be used while it shows.
     */
    public View addTo(ViewGroup parent, View.OnClickListener onRemove) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        view.setClickable(true);
        if (everywhereCancelable) {
            view.setOnClickListener(onRemove);
        }
        for (int id : removeIds) {
            view.findViewById(id).setOnClickListener(onRemove);
        }
        parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }
}
