package de.evlator.ui.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import de.evlator.io.FileManager;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class provides cached access to typefaces: normal, bold, italic, bold-italic
 */
public final class TypefaceCache {
    
    /**
     * Only static members; the class is never instantiated.
     */
    private TypefaceCache() {
        // no instantiation
    }
    
    /**
     * get typface saved in assets directory
     *
     * Supported filenames: (use lower case filenames!):
     * <pre>
     *      "name.ttf", "name_bold.ttf", "name_italic.ttf", "name_bold_italic.ttf"
     * </pre>
     *
     * @param context The context, cannot be <code>null</code>!
     * @param name The name of the requested typeface, cannot be <code>null</code>! (the start
     *            of the file name in the asset font directories)
     * @param style The requested style, 0 to 3
     * @return the requested typeface
     */
    public static Typeface getAssetTypeface(Context context, String name, int style) {
        // check parametes
        if (name == null || style < 0 || style > 3 || name.length() == 0) {
            // Styles outside 0 to 3 would index past the four-slot arrays, so they are refused
            // with null, as are null and empty names.
            Log.e(TypefaceCache.class, "wrong call - " + name + " [" + (style == Typeface.NORMAL ? "normal" : style == Typeface.BOLD ? "bold" : style == Typeface.ITALIC ? "italic" : style == Typeface.BOLD_ITALIC ? "bold-italic" : "unknown") + "]");
            return null;
        }
        
        // init font cache
        AssetTypefaceData aData = aAssetFonts.get(context.getApplicationContext());
        // Caches are keyed by the application context so all activities share one. The weak map
        // drops the entry once that context is collected.
        if (aData == null) {
            aAssetFonts.put(context.getApplicationContext(), aData = new AssetTypefaceData(context));
        }
        
        // do we have it already?
        String key = name.toLowerCase(Locale.ENGLISH);
        // Keys and file names are lowercased with Locale.ENGLISH so matching does not depend on
        // the device locale. Array slots are Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC, 0 to
        // 3.
        Typeface[] fonts;
        // A present key with a null value means the directories were already searched and nothing
        // was found, so the search is not repeated.
        if (aData.fonts.containsKey(key)) {
            if ((fonts = aData.fonts.get(key)) != null) {
                if (fonts[style] != null) {
                    // easy access
                    return fonts[style];
                } else if (style == Typeface.BOLD_ITALIC) {
                    // try to substitute italic style for bold-italic
                    if (fonts[Typeface.ITALIC] != null) {
                        Log.w(TypefaceCache.class, "no " + key + " [bold-italic] - using " + key + " [italic]");
                        // The substitute is written into the slot, so later calls return it
                        // directly and the warning is logged only once per style.
                        return fonts[style] = fonts[Typeface.ITALIC];
                    }
                    // try to substitute normal style for bold-italic
                    if (fonts[Typeface.NORMAL] != null) {
                        Log.w(TypefaceCache.class, "no " + key + " [bold-italic] - using " + key + " [normal]");
                        return fonts[style] = fonts[Typeface.NORMAL];
                    }
                    // try to substitute bold style for bold-italic
                    if (fonts[Typeface.BOLD] != null) {
                        Log.w(TypefaceCache.class, "no " + key + " [bold-italic] - using " + key + " [bold]");
                        return fonts[style] = fonts[Typeface.BOLD];
                    }
                    // no way reaching up here
                } else if (style == Typeface.BOLD) {
                    // try to substitute normal style for bold
                    if (fonts[Typeface.NORMAL] != null) {
                        Log.w(TypefaceCache.class, "no " + key + " [bold] - using " + key + " [normal]");
                        return fonts[style] = fonts[Typeface.NORMAL];
                    }
                } else if (style == Typeface.ITALIC) {
                    // try to substitute normal style for italic
                    if (fonts[Typeface.NORMAL] != null) {
                        Log.w(TypefaceCache.class, "no " + key + " [italic] - using " + key + " [normal]");
                        return fonts[style] = fonts[Typeface.NORMAL];
                    }
                }
                // no way substituting style!
                Log.e(TypefaceCache.class, "failed to get " + key + " [" + (style == Typeface.NORMAL ? "normal" : style == Typeface.BOLD ? "bold" : style == Typeface.ITALIC ? "italic" : style == Typeface.BOLD_ITALIC ? "bold-italic" : "unknown") + "] - no adaption");
            } else {
                // no fonts by that 'key' available
                Log.e(TypefaceCache.class, "failed to get " + key + " [" + (style == Typeface.NORMAL ? "normal" : style == Typeface.BOLD ? "bold" : style == Typeface.ITALIC ? "italic" : style == Typeface.BOLD_ITALIC ? "bold-italic" : "unknown") + "] - no fonts by that name found");
            }
        } else {
            // find out what was provided by the asset font directories
            String[] files;
            AssetManager oAssets = context.getAssets();
            fonts = null;
            
            boolean normal = false;
            boolean bold = false;
            boolean italic = false;
            boolean bold_italic = false;
            // The trailing dot keeps prefixes apart: "name_bold." does not match
            // "name_bold_italic.ttf", and "name." does not match "name_bold.ttf".
            String normal_ = key + ".";
            String bold_ = key + "_bold.";
            String italic_ = key + "_italic.";
            String boldItalic_ = key + "_bold_italic.";
            Typeface tmpFont;
            try {
                // Iterates a copy of the entries because directories are removed from dirs during
                // the loop, which would break iteration over the live map.
                for (Map.Entry<String, String[]> anEntry : aData.dirs.entrySet().toArray(new Map.Entry[0])) {
                    tmpFont = null;
                    // A null listing means the directory has not been listed yet. It is listed
                    // once and stored, while empty or unreadable directories are dropped for good.
                    if ((files = anEntry.getValue()) == null) {
                        // try to list
                        try {
                            files = oAssets.list(anEntry.getKey());
                            if (files != null && files.length > 0) {
                                // save
                                anEntry.setValue(files);
                            } else {
                                // no files in that directory
                                aData.dirs.remove(anEntry.getKey());
                                continue;
                            }
                        } catch (IOException eExc) {
                            // no access to that asset directory
                            aData.dirs.remove(anEntry.getKey());
                            continue;
                        }
                    }
                    String fileName;
                    for (int i = 0; i < files.length; ++i) {
                        fileName = files[i].toLowerCase(Locale.ENGLISH);
                        // Only files for styles not yet found are loaded.
                        if ((!normal && fileName.startsWith(normal_)) || (!bold && fileName.startsWith(bold_)) ||
                            (!italic && fileName.startsWith(italic_)) || (!bold_italic && fileName.startsWith(boldItalic_))) {
                            // prepare typeface
                            try {
                                tmpFont = Typeface.createFromAsset(oAssets, anEntry.getKey() + "/" + files[i]);
                                if (tmpFont != null) {
                                    // check for filename indicated style
                                    if (fonts == null) {
                                        fonts = new Typeface[4];
                                    }
                                    // The slot comes from the style the loaded font reports, while
                                    // the flags below follow the file name. A "_bold" file
                                    // reporting normal fills slot 0 and still marks bold as found.
                                    int nStyle = tmpFont.getStyle();
                                    // Directories are searched best density first, so on a
                                    // duplicate style the earlier font stays.
                                    if (fonts[nStyle] != null) {
                                        Log.w(TypefaceCache.class, "duplicate " + key + " [" + (nStyle == Typeface.NORMAL ? "normal" : nStyle == Typeface.BOLD ? "bold" : nStyle == Typeface.ITALIC ? "italic" : nStyle == Typeface.BOLD_ITALIC ? "bold-italic" : "unknown") + "] seen");
                                    } else {
                                        fonts[nStyle] = tmpFont;
                                        normal |= fileName.startsWith(normal_);
                                        bold |= fileName.startsWith(bold_);
                                        italic |= fileName.startsWith(italic_);
                                        bold_italic |= fileName.startsWith(boldItalic_);
                                    }
                                }
                            } catch (Throwable eExc) {
                                // font file could not be loaded
                                Log.e(TypefaceCache.class, eExc);
                            }
                            // Every file looked at, loaded or not, leaves the cached listing so no
                            // later search opens it again. --i revisits the index that now holds
                            // the next file.
                            if (files.length == 1) {
                                // the only file of this directory is used up
                                aData.dirs.remove(anEntry.getKey());
                            } else {
                                // the file was looked at, remove it from the list
                                // and check the next one at the same index
                                files = Helper.remove(files, i, 1);
                                anEntry.setValue(files);
                                --i;
                            }
                            // Stops once all four file names were seen.
                            if (normal && bold && italic && bold_italic) {
                                // stop searching if all styles were found
                                break;
                            }
                        }
                    }
                    if (normal && bold && italic && bold_italic) {
                        // no need to look into further directories
                        break;
                    }
                }
            } catch (Throwable eExc) {
                // Any other failure ends the search; styles found so far are still cached below.
                Log.e(TypefaceCache.class, eExc);
            }
            
            // fonts may be null here, which marks the name as having no fonts. The call below then
            // resolves through the cached branch, substitution included, with one level of
            // recursion.
            aData.fonts.put(key, fonts);
            
            // resolve the requested style through the cache
            return getAssetTypeface(context, key, style);
        }
        // Reached when the cached entry is null or no substitute exists.
        return null;
    }
    
    /** The cache of asset fonts w/ its directories */
    private static WeakHashMap<Context, AssetTypefaceData> aAssetFonts = new WeakHashMap<Context, AssetTypefaceData>();
    
    /**
     * Per application context: loaded families by lowercased name, plus the candidate asset
     * directories with their lazily filled listings.
     */
    private static class AssetTypefaceData {
        
        /** For a given <em>typeface name</em> the corresponding <em>Typeface</em> */
        LinkedHashMap<String, Typeface[]> fonts;
        /** For a given <em>asset directory</em> the files in it */
        LinkedHashMap<String, String[]> dirs;
        
        public AssetTypefaceData(Context context) {
            // for all typefaces the instance caches once loaded
            fonts = new LinkedHashMap<String, Typeface[]>();
            // for all possible asset directories as fallback
            dirs = new LinkedHashMap<String, String[]>();
            
            // prepare these directories, best matching density first
            LinkedHashSet<String> oAssetDirs = new LinkedHashSet<String>();
            // Order: directories at or below the device density from highest down, then
            // "fonts-ldpi" and "fonts", then higher densities ascending. 213 is the tvdpi density,
            // so those devices try hdpi first.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            if (metrics.densityDpi >= 480) {
                oAssetDirs.add("fonts-xxhdpi");
            }
            if (metrics.densityDpi >= 320) {
                oAssetDirs.add("fonts-xhdpi");
            }
            if (metrics.densityDpi >= 213) {
                oAssetDirs.add("fonts-hdpi");
            }
            if (metrics.densityDpi >= 160) {
                oAssetDirs.add("fonts-mdpi");
            }
            oAssetDirs.add("fonts-ldpi");
            oAssetDirs.add("fonts");
            // Re-adding leaves a directory at its first position in the LinkedHashSet, so these
            // lines only append the densities above the device. Example at 320 dpi: xhdpi, hdpi,
            // mdpi, ldpi, fonts, xxhdpi.
            oAssetDirs.add("fonts-mdpi");
            oAssetDirs.add("fonts-hdpi");
            oAssetDirs.add("fonts-xhdpi");
            oAssetDirs.add("fonts-xxhdpi");
            // reduction to existing directories in this package for better speed
            AssetManager oAssets = context.getAssets();
            // without an asset manager no directories are searched
            if (oAssets != null) {
                try {
                    String[] sFontDirs = oAssets.list("");
                    if (sFontDirs != null) {
                        // retainAll keeps the order above and drops directories absent from the
                        // asset root; null values mark them as not listed yet. If the root cannot
                        // be listed, dirs stays empty and every name is cached as having no fonts.
                        oAssetDirs.retainAll(Arrays.asList(sFontDirs));
                        for (String aDir : oAssetDirs.toArray(new String[0])) {
                            dirs.put(aDir, null);
                        }
                    }
                } catch (IOException eExc) {
                    // the asset root could not be listed --> just forget about
                }
            }
        }
    }
    
    /**
     * get typface saved in raw resources directory
     *
     * @param context The context, cannot be <code>null</code>!
     * @param id The id of the raw resource
     * @return the requested raw typeface
     */
    public static Typeface getRawTypeface(Context context, int id) {
        Typeface typeface;
        
        // init font cache
        RawTypefaceData data = aRawFonts.get(context.getApplicationContext());
        if (data == null) {
            aRawFonts.put(context.getApplicationContext(), data = new RawTypefaceData());
        }
        
        // do we have it already?
        int index = data.fonts.indexOfKey(id);
        // A negative index means the id was never loaded. Failed loads below store nothing, so
        // they are retried on the next call.
        if (index < 0) {
            // need a temporary file with a real name in order to load the typeface
            File file = FileManager.createRandomFile("typefacecache_", "", context.getCacheDir());
            // The raw resource is copied into a new file in the cache directory and loaded from
            // there; without that file the result is null.
            if (file == null) {
                return null;
            }
            
            // open the id and put the content into created file
            InputStream inputstream = context.getResources().openRawResource(id);
            try {
                // A failed copy returns null; the finally block still closes the stream.
                if (!FileManager.putContent(file, inputstream)) {
                    return null;
                }
                
                // create the typeface
                typeface = Typeface.createFromFile(file);
                
                // remember for further use
                data.fonts.put(id, typeface);
            } finally {
                // no matter what happens close the stream
                try {
                    inputstream.close();
                } catch (IOException eExc) {
                    // just log
                    Log.e(TypefaceCache.class, eExc);
                }
                // the temporary copy is not needed any longer
                if (!file.delete()) {
                    Log.w(TypefaceCache.class, "could not delete " + file);
                }
            }
        } else {
            // it was loaded before, just return
            typeface = data.fonts.valueAt(index);
        }
        
        return typeface;
    }
    
    /** The known fonts saved in raw resources */
    private static WeakHashMap<Context, RawTypefaceData> aRawFonts = new WeakHashMap<Context, RawTypefaceData>();
    
    /**
     * Loaded raw typefaces by resource id, per application context.
     */
    private static class RawTypefaceData {
        
        /** For a given <em>typeface id</em> the corresponding <em>Typeface</em> */
        SparseArray<Typeface> fonts;
        
        public RawTypefaceData() {
            // for all typefaces the instance caches once loaded
            fonts = new SparseArray<Typeface>();
        }
    }
    
    /**
     * get typface of existing TypeFace
     *
     * @param context The context, cannot be <code>null</code>!
     * @param typeface The Typeface
     * @param style The requested style, -1 for any
     * @return the requested typeface
     */
    public static Typeface getAssetTypeface(Context context, Typeface typeface, int style) {
        // in case use default, but not ALL, style
        if (typeface == null) {
            // defaultFromStyle takes 0 to 3, so -1 (any style) maps to normal.
            return Typeface.defaultFromStyle(style == -1 ? Typeface.NORMAL : style);
        }
        
        // look for this typeface by given style, or all, and supply with fallback
        AssetTypefaceData data = aAssetFonts.get(context.getApplicationContext());
        // Only families already loaded through getAssetTypeface(Context, String, int) for this
        // application context are searched. Any other typeface is returned unchanged.
        if (data != null) {
            for (Typeface[] oAssetTypefaces : data.fonts.values()) {
                if (oAssetTypefaces != null) {
                    for (Typeface oTestTypeface : oAssetTypefaces) {
                        // The given typeface is passed as the alternative when select finds no
                        // style in its family.
                        if (typeface.equals(oTestTypeface)) {
                            return Helper.selectNotNull(new Typeface[] { select(oAssetTypefaces, style, null), typeface });
                        }
                    }
                }
            }
        }
        return typeface;
    }
    
    /**
     * style must be -1 or 0 to 3; other values index past the four-slot array. key appears only in
     * log text, and callers here pass null. Unlike the name lookup, a missing normal style falls
     * back to bold, and substitutes are written back into the cached array.
     */
    private static Typeface select(Typeface[] oAssetTypefaces, int style, String key) {
        // in case of ALL styles use the first available one
        if (style == -1) {
            // With -1 the first non-null slot wins, in the order normal, bold, italic,
            // bold-italic.
            for (Typeface oAssetTypeface : oAssetTypefaces) {
                if (oAssetTypeface != null) {
                    return oAssetTypeface;
                }
            }
        } else {
            if (oAssetTypefaces[style] != null) {
                // easy access
                return oAssetTypefaces[style];
            } else if (style == Typeface.BOLD_ITALIC) {
                // try to substitute italic style for bold-italic
                if (oAssetTypefaces[Typeface.ITALIC] != null) {
                    Log.w(TypefaceCache.class, "no " + key + " [bold-italic] - using " + key + " [italic]");
                    return oAssetTypefaces[style] = oAssetTypefaces[Typeface.ITALIC];
                }
                // try to substitute normal style for bold-italic
                if (oAssetTypefaces[Typeface.NORMAL] != null) {
                    Log.w(TypefaceCache.class, "no " + key + " [bold-italic] - using " + key + " [normal]");
                    return oAssetTypefaces[style] = oAssetTypefaces[Typeface.NORMAL];
                }
                // try to substitute bold style for bold-italic
                if (oAssetTypefaces[Typeface.BOLD] != null) {
                    Log.w(TypefaceCache.class, "no " + key + " [bold-italic] - using " + key + " [bold]");
                    return oAssetTypefaces[style] = oAssetTypefaces[Typeface.BOLD];
                }
            } else if (style == Typeface.BOLD) {
                // try to substitute normal style for bold
                if (oAssetTypefaces[Typeface.NORMAL] != null) {
                    Log.w(TypefaceCache.class, "no " + key + " [bold] - using " + key + " [normal]");
                    return oAssetTypefaces[style] = oAssetTypefaces[Typeface.NORMAL];
                }
            } else if (style == Typeface.ITALIC) {
                // try to substitute normal style for italic
                if (oAssetTypefaces[Typeface.NORMAL] != null) {
                    Log.w(TypefaceCache.class, "no " + key + " [italic] - using " + key + " [normal]");
                    return oAssetTypefaces[style] = oAssetTypefaces[Typeface.NORMAL];
                }
            } else if (style == Typeface.NORMAL) {
                // try to substitute bold style for normal
                if (oAssetTypefaces[Typeface.BOLD] != null) {
                    Log.w(TypefaceCache.class, "no " + key + " [normal] - using " + key + " [bold]");
                    return oAssetTypefaces[style] = oAssetTypefaces[Typeface.BOLD];
                }
            }
            // no way substituting style!
            Log.e(TypefaceCache.class, "failed to get " + key + " [" + (style == Typeface.NORMAL ? "normal" : style == Typeface.BOLD ? "bold" : style == Typeface.ITALIC ? "italic" : style == Typeface.BOLD_ITALIC ? "bold-italic" : "unknown") + "] - no adaption");
        }
        // Null when no substitute exists, and for -1 when every slot is empty.
        return null;
    }
}
