/*
 * Stand-in for the TBS SDK's document reader view (com.tencent.tbs:tbssdk: the served jar's reader
 * runs only on the X5 core it downloads at run time, and it lacks QbSdk.openFileReader). Shows the
 * file plainly: a text file's text, any other file its name and size.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TbsReaderView extends FrameLayout {

    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    private final TextView content;

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
        content = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        addView(scroll);
    }

    /** Whether a file of this type can be shown: here every file can, plainly. */
    public boolean preOpen(String fileType, boolean isInstallPlugin) {
        return true;
    }

    /** Shows the file at the bundle's "filePath". */
    public void openFile(Bundle params) {
        File file = new File(params.getString("filePath"));
        String text = null;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            if (text.indexOf('\0') >= 0) text = null;
        } catch (CharacterCodingException e) {
            // not text
        } catch (IOException e) {
            content.setText(file.getName() + "\n" + e.getMessage());
            return;
        }
        content.setText(text != null ? text
                : file.getName() + "\n" + Formatter.formatFileSize(getContext(), file.length()));
    }

    public void onStop() {
    }
}
