/*
 * Models a menu entry with a label, an optional icon, background and font colors, and up to two
 * actions that run on request. A bitmap passed in is used as is; otherwise the icon is decoded
 * from the icon file on first request and then cached. fillImageViewAsync shows a shared loading
 * bitmap while a background task decodes the icon. That task compares the view's Integer tag at
 * start and at delivery, so a recycled list row does not receive another entry's icon. Identity
 * rests on a database id taken from the actions, with label and icon file as the fallback.
 */
package com.beltavio.android.backend.utils.gui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.UUID;

public class MenuItem {

    /**
     * A loading placeholder shared by every item, decoded at MENU_ICON_SIZE square by the first
     * constructor call that finds it unset.
     */
    private static Bitmap progressBitmap;

	private static final int MENU_ICON_SIZE = 256;
	
	private final Integer backgroundColor;
    /**
     * Used when no background color is given. A null color passed to the full constructor is also
     * replaced by it.
     */
    public static final Integer DEFAULT_BACKGROUND_COLOR = 0;

	private Bitmap iconBitmap = null;
	private Integer fontColor = DEFAULT_FONT_COLOR;
	public static final Integer DEFAULT_FONT_COLOR = Color.BLACK;

	/**
	 * An action an item can run. A non-null database id from it identifies the item in equals and
	 * hashCode.
	 */
	public interface MenuItemAction {
		public void run(MenuItemActionResultListener l);
		public UUID getDatabaseId();
	}

    private final MenuItemAction primaryAction;
    private final MenuItemAction secondaryAction;

    private final String label;
    private final File iconFile;

	public MenuItem(MenuItemAction primaryAction, MenuItemAction secondaryAction, String label, Bitmap iconBitmap, File iconFile, Integer backgroundColor) {
        if(progressBitmap == null) {
            progressBitmap = AndroidTaskProvider.getSampledBitmap(R.drawable.loading,
                    MENU_ICON_SIZE, MENU_ICON_SIZE);
        }

        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
        this.label = label;
		this.iconBitmap = iconBitmap;
        this.iconFile = iconFile;
        this.backgroundColor = backgroundColor == null ? DEFAULT_BACKGROUND_COLOR : backgroundColor;
	}
    public MenuItem(MenuItemAction primaryAction, MenuItemAction secondaryAction, String label, Bitmap iconBitmap, Integer backgroundColor) {
        this(primaryAction, secondaryAction, label, iconBitmap, null, backgroundColor);
    }
    public MenuItem(MenuItemAction primaryAction, MenuItemAction secondaryAction, String label, File iconFile, Integer backgroundColor) {
        this(primaryAction, secondaryAction, label, null, iconFile, backgroundColor);
    }
    public MenuItem(MenuItemAction primaryAction, MenuItemAction secondaryAction, String label, File iconFile) {
        this(primaryAction, secondaryAction, label, null, iconFile, DEFAULT_BACKGROUND_COLOR);
    }
    public MenuItem(MenuItemAction primaryAction, MenuItemAction secondaryAction, String label, Bitmap iconBitmap) {
        this(primaryAction, secondaryAction, label, iconBitmap, null, DEFAULT_BACKGROUND_COLOR);
    }
    public MenuItem(MenuItemAction primaryAction, MenuItemAction secondaryAction, String label) {
        this(primaryAction, secondaryAction, label, null, null, DEFAULT_BACKGROUND_COLOR);
    }

	public void doPrimaryAction() {
		doPrimaryAction(null);
	}

	/**
	 * Without a primary action, the user is told the entry is not implemented yet, naming it by
	 * its label. The listener is then never called.
	 */
	public void doPrimaryAction(MenuItemActionResultListener l) {
		if (primaryAction != null) {
			primaryAction.run(l);
		} else {
			AndroidTaskProvider.informUserNotImplementedYet(this.label);
		}
	}
	
	public void doSecondaryAction() {
		doSecondaryAction(null);
	}
	
	/**
	 * A missing secondary action is skipped silently, so the listener gets no callback at all.
	 */
	public void doSecondaryAction(MenuItemActionResultListener l) {
        if (secondaryAction != null) {
            secondaryAction.run(l);
        }
	}
		
	public String getLabel() {
		return label;
	}

    /**
     * Decodes the icon file on the first call and caches the result. It stays null when neither a
     * bitmap nor a file was given. The decode runs on the calling thread, which includes the
     * loader task's background thread.
     */
    public Bitmap getIconBitmap() {
        if(iconBitmap == null && iconFile != null) {
            iconBitmap = AndroidTaskProvider.getSampledBitmap(iconFile,MENU_ICON_SIZE,MENU_ICON_SIZE);
        }
        return iconBitmap;
    }

	/**
	 * The view's tag must hold its position as an Integer before this call. With a null tag, the
	 * loader task never shows its result.
	 */
	public void fillImageViewAsync(ImageView iv) {
        if(iconBitmap == null) {
            iv.setImageBitmap(progressBitmap);

            // Each call made while no bitmap is cached starts a new task on the shared pool.
            FileBitmapLoaderTask fileBitmapLoaderTask = new FileBitmapLoaderTask(iv);
            fileBitmapLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            iv.setImageBitmap(getIconBitmap());
        }
    }

	private class FileBitmapLoaderTask extends AsyncTask<Void,Void,Bitmap> {
		/**
		 * The tag as it was when the task started. A different tag at delivery means the view has
		 * been recycled for another row.
		 */
		private final Integer imageViewPositonOnStart;
		private final WeakReference<ImageView> imageViewWeakReference;
		
		public FileBitmapLoaderTask(ImageView iv) {
			this.imageViewPositonOnStart = (Integer) iv.getTag();
			this.imageViewWeakReference = new WeakReference<ImageView>(iv);
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			// Reapplies the placeholder on the UI thread through onProgressUpdate before the
			// decode, which may be slow.
			publishProgress();
			return getIconBitmap();
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			ImageView iv = imageViewWeakReference.get();
			if(iv != null) {
				Integer currentImageViewPositon = (Integer) iv.getTag();
				if(imageViewPositonOnStart != null && imageViewPositonOnStart.equals(currentImageViewPositon))
					iv.setImageBitmap(progressBitmap);
			}
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result, from a missing icon file or a failed decode, leaves the placeholder
			// showing.
			if(imageViewWeakReference != null && result != null) {
				ImageView iv = imageViewWeakReference.get();
				if(iv != null) {
					Integer currentImageViewPositon = (Integer) iv.getTag();
					if(imageViewPositonOnStart != null && imageViewPositonOnStart.equals(currentImageViewPositon))
						iv.setImageBitmap(result);
				}
			}
		}
	}

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

	public void setFontColor(Integer fontColor) {
		this.fontColor = fontColor;
	}

    public Integer getFontColor() {
        return fontColor;
    }

    /**
     * The primary action's id wins. The secondary action's id is used only when the primary action
     * is absent or returns null.
     */
    protected UUID getDatabaseId() {
        UUID uid = primaryAction != null ? primaryAction.getDatabaseId() : null;
        return uid != null ? uid : (secondaryAction != null ? secondaryAction.getDatabaseId() : null);
    }

    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        if(obj != null && obj instanceof MenuItem) {
            MenuItem mi = (MenuItem) obj;

            // Ids decide the result only when both items have one. Otherwise label and icon file
            // are compared with null-safe equality, which also covers the case where only one side
            // has an id.
            UUID thisUid = getDatabaseId();
            UUID miUid = mi.getDatabaseId();
            if(thisUid != null && miUid != null) {
                res = thisUid.equals(miUid);
            } else {
                res = (this.label == mi.label || (this.label != null && this.label.equals(mi.label))) &&
                        (this.iconFile == mi.iconFile || (this.iconFile != null && this.iconFile.equals(mi.iconFile)));
            }
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Items without an id hash by label and icon file, matching how equals compares them.
        UUID uid = getDatabaseId();
        return uid != null ? uid.hashCode()
                : 31 * (label != null ? label.hashCode() : 0) + (iconFile != null ? iconFile.hashCode() : 0);
    }
	
	/**
	 * Orders items by label with String.compareTo, so the order is case-sensitive and a null label
	 * throws NullPointerException.
	 */
	public static class AlphabeticalComparator implements Comparator<MenuItem> {
		@Override
		public int compare(MenuItem menuItem1, MenuItem menuItem2) {
			String label1 = menuItem1.getLabel();
			String label2 = menuItem2.getLabel();
			return label1.compareTo(label2);
		}
	}

    public interface MenuItemActionResultListener {
		public void actionDone();
		public void actionAborted();
	}

    /**
     * A listener with empty callbacks, for subclasses that need only one of the two.
     */
    public static class MenuItemActionResultAdapter implements MenuItemActionResultListener {
		@Override
		public void actionDone() {
		}
		@Override
		public void actionAborted() {
		}
	}
}
