/*
 * Shows a single-choice list dialog in one of two modes: a fixed list whose pick is reported by
 * index and text, or a file browser that lists one folder per dialog. Picking a row dismisses the
 * dialog through SPPopup.onClick. onClosePopup then either reports the chosen item or file path to
 * the callback or, for a folder row, opens a new popup for that folder, carrying over the root,
 * suffixes and callback. No closed listener is passed, so close() only reaches onClosePopup.
 */
package com.garvira.comm.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPStringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SPPopupChoice extends SPPopup {
    public interface SPChoiceCallback {
        void OnPopupChoicedIndex(int index, CharSequence itemText);
    }

    private SPChoiceCallback mCallback;

    private CharSequence[] mItems;
    /**
     * Null in the fixed-list mode; onClosePopup uses this to tell the two modes apart.
     */
    private String mRootDir = null;
    private String mCurrentDir = null;
    private String[] mSuffixes = null;

    protected SPPopupChoice(SPChoiceCallback callback) {
        super(null);

        mCallback = callback;
    }

    public static SPPopupChoice singleChoice(Context context, CharSequence title, CharSequence[] items, int index, SPChoiceCallback callback) {
        SPPopupChoice popup = new SPPopupChoice(callback);
        popup.mItems = items;
        AlertDialog.Builder builder = popup.build(context, title, null, null, null, "取消", null);
        // index preselects a row; -1 selects none, as AlertDialog allows.
        builder.setSingleChoiceItems(items, index, popup);
        popup.createDialog(builder);
        popup.mDialog.show();
        return popup;
    }

    public static SPPopupChoice choiceFile(Context context, String[] suffixes, SPChoiceCallback callback) {
        SPPopupChoice popup = new SPPopupChoice(callback);
        // Listing has to run before build() because the dialog title is the root folder that the
        // listing picks.
        popup.listSubFiles(null, null, suffixes);
        AlertDialog.Builder builder = popup.build(context, popup.mRootDir, null, null, null, "取消", null);
        builder.setSingleChoiceItems(popup.mItems, 0, popup);
        popup.createDialog(builder);
        popup.mDialog.show();
        return popup;
    }

    private void listSubFiles(String rootDir, String currentDir, String[] suffixes) {
        mSuffixes = suffixes;

        // When no external card is found, the internal card path is the root. Otherwise the root
        // is the file-system separator, which lists only the two card entries.
        if (TextUtils.isEmpty(rootDir) || rootDir.equals(File.separator)) {
            mRootDir = (SPFileUtil.getExtSdCardPath(null) == null) ? SPFileUtil.getSdCardPath() : File.separator;
        } else {
            mRootDir = rootDir;
        }

        if (TextUtils.isEmpty(currentDir)) {
            currentDir = mRootDir;
        }
        mCurrentDir = currentDir;

        if (mCurrentDir.equals(File.separator)) {
            mItems = new String[] { "[内部存储]", "[SD 卡]" };
        } else {
            List<String> items = new ArrayList<>();

            File[] listFiles = new File(mCurrentDir).listFiles();
            if (listFiles != null) {
                for (File f : listFiles) {
                    if (f.getName().startsWith(".")) {
                        continue;
                    }
                    if (!f.canRead()) {
                        continue;
                    }
                    // Folders are wrapped in brackets so onClosePopup can tell them apart from
                    // files.
                    if (f.isDirectory()) {
                        items.add("[" + f.getName() + "]");
                    } else if (f.isFile()) {
                        // A file is kept when any suffix ends its name or matches it through
                        // SPStringUtil.wildcardMatches. The break stops a file that matches two
                        // suffixes from being listed twice. With no suffixes, every file is kept.
                        if ((mSuffixes != null) && (mSuffixes.length > 0)) {
                            for (int i = 0; i < mSuffixes.length; i++) {
                                if (f.getName().endsWith(mSuffixes[i])
                                        || SPStringUtil.wildcardMatches(f.getName(), mSuffixes[i])) {
                                    items.add(f.getName());
                                    break;
                                }
                            }
                        } else {
                            items.add(f.getName());
                        }
                    }
                }
            }
            // Natural String order puts '[' after capital letters and digits but before lowercase
            // letters, so Notes.txt, [Music], a.txt sort in that order. The up entry is inserted
            // afterwards so it stays on top.
            Collections.sort(items);

            if (!mRootDir.equals(mCurrentDir)) {
                items.add(0, "[..]");
            }

            mItems = items.toArray(new String[items.size()]);
        }
    }

    @Override
    protected void onClosePopup(int which) {
        // Only list rows count; the cancel button's negative code falls outside the range and
        // reports nothing.
        if ((mItems != null) && (which >= 0) && (which < mItems.length)) {
            if (mCallback != null) {
                if (TextUtils.isEmpty(mRootDir) || TextUtils.isEmpty(mCurrentDir)) {
                    mCallback.OnPopupChoicedIndex(which, mItems[which]);
                } else {
                    String path = mItems[which].toString();

                    File f;
                    // Brackets are stripped to get the folder name; for example, [Music] under
                    // /sdcard gives /sdcard/Music.
                    if (path.startsWith("[") && path.endsWith("]")) {
                        f = new File(mCurrentDir + File.separator
                                + path.substring(1, path.length() - 1));
                    } else {
                        f = new File(mCurrentDir + File.separator + path);
                    }

                    if (f.isFile()) {
                        mCallback.OnPopupChoicedIndex(which, f.getAbsolutePath());
                    } else {
                        String newDir = null;
                        if (path.equals("[内部存储]")) {
                            newDir = SPFileUtil.getSdCardPath();
                        } else if (path.equals("[SD 卡]")) {
                            newDir = SPFileUtil.getExtSdCardPath(null);
                        } else {
                            // Going up from the top of either card returns to the root list.
                            // Anywhere else it moves to the parent, for example from
                            // /sdcard/Music/Pop to /sdcard/Music, and a null parent opens nothing.
                            if (path.equals("[..]")) {
                                if (mCurrentDir.equals(SPFileUtil.getSdCardPath())
                                        || mCurrentDir.equals(SPFileUtil.getExtSdCardPath(null))) {
                                    newDir = mRootDir;
                                } else {
                                    File parent = new File(mCurrentDir);
                                    newDir = parent.getParent();
                                }
                            } else {
                                if (f.isDirectory()) {
                                    newDir = f.getAbsolutePath();
                                }
                            }
                        }
                        if (newDir != null) {
                            // The current dialog was already dismissed by onClick, so browsing
                            // replaces it with a new popup titled with the new folder and with row
                            // 0 preselected.
                            SPPopupChoice popup = new SPPopupChoice(mCallback);
                            popup.listSubFiles(mRootDir, newDir, mSuffixes);
                            AlertDialog.Builder builder = popup.build(mDialog.getContext(), newDir, null, null, null, "取消", null);
                            builder.setSingleChoiceItems(popup.mItems, 0, popup);
                            popup.createDialog(builder);
                            popup.mDialog.show();
                        }
                    }
                }
            }
        }
    }
}
