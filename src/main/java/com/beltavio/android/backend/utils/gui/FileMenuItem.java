/*
 * A menu item tied to a file. It reports an update as available when its primary action is a
 * backend download action. It can also supply its own database id, which MenuItem uses for
 * equality and hashing.
 */
package com.beltavio.android.backend.utils.gui;

import android.graphics.Bitmap;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;

import java.io.File;
import java.util.UUID;

public class FileMenuItem extends MenuItem {

    private static final String TAG = FileMenuItem.class.getCanonicalName();

    final boolean updateAvailable;
    private final File wrappedFile;
    private final UUID dbId;

    public FileMenuItem(MenuItemAction primaryAction, MenuItemAction secondaryAction, String label,
                        Bitmap iconBitmap, File iconFile, Integer backgroundColor, File wrappedFile, UUID dbId){
        super(primaryAction, secondaryAction, label, iconBitmap, iconFile, backgroundColor);
        this.updateAvailable = primaryAction instanceof BELTAVIOBackend.DownloadAction;
        this.wrappedFile = wrappedFile;
        this.dbId = dbId;
    }

	public boolean isUpdateAvailable(){
		return updateAvailable;
	}
	
	public File getFile(){
		return wrappedFile;
	}

    @Override
    protected UUID getDatabaseId() {
	    // A null dbId falls back to the id taken from the actions, so equals and hashCode keep
	    // working for items built without one.
	    return dbId == null ? super.getDatabaseId() : dbId;
    }
}
