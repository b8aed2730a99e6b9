package com.garvira.comm.app;

import android.content.Context;
import android.view.View;

/**
 * Resources looked up by name in the host app's package, so the SDK's screens use the layouts
 * and ids the host ships.
 */
public class SPResourseKit {

    public static int getResId(Context context, String type, String name) {
        // 0 when the host has no resource of that type and name.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static View findViewByName(View root, String name) {
        return root.findViewById(getResId(root.getContext(), "id", name));
    }

    public static View inflateByName(Context context, String name) {
        // With no parent, layout_ attributes on the layout's root are dropped.
        return View.inflate(context, getResId(context, "layout", name), null);
    }
}
