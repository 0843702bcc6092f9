// Stand-in for the APK expansion zip library (not served by any registry): finds the app's
// expansion files in its obb folder and opens them as one ZipResourceFile. Only the members that
// the code calls.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    /**
     * @return the files main.&lt;mainVersion&gt;.&lt;package&gt;.obb and patch.&lt;patchVersion&gt;.&lt;package&gt;.obb
     *         of the obb folder that exist (a version of 0 or less is not looked for), the patch's
     *         entries over the main's; null when there is none
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion)
            throws IOException {
        List<File> files = new ArrayList<File>();
        addIfExists(files, context, "main", mainVersion);
        addIfExists(files, context, "patch", patchVersion);
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }

    private static void addIfExists(List<File> files, Context context, String kind, int version) {
        if (version > 0) {
            // The library looks in external storage's Android/obb/<package>, only when that
            // storage is mounted; this stub uses Context.getObbDir with no mount check.
            File file = new File(context.getObbDir(), kind + "." + version + "." + context.getPackageName() + ".obb");
            if (file.isFile()) {
                files.add(file);
            }
        }
    }
}
