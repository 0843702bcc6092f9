/*
 * Binds entries to inflated rows that show a label and an icon over a tinted background, and is
 * used for both normal and drop-down views. The constructor picks one of two modes: plain labels
 * with icon and color maps keyed by label, or MenuItems whose icons load asynchronously. getCount
 * and getItem read the adapter's own label list. Each row's icon view is tagged with its position,
 * so MenuItem's loader can tell when the row has been recycled.
 */
package com.beltavio.android.backend.utils.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltavio.android.backend.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextIconMenuChooserArrayAdapter extends ArrayAdapter<String>
{
    private int textViewResourceId = -1;

    /**
     * The labels, by position. Both constructors fill it and also add it to the superclass list.
     */
    private List<String> entryTexts = null;
    private Map<String,Bitmap> entryTextIconMap = null;
    private RelativeLayout iconBackground = null;
    private Map<String,Integer> entryTextBackgroundColorMap = null;
    
    /**
     * Non-null only in MenuItem mode. getCustomView chooses its branch on this field.
     */
    private List<MenuItem> entryMenuItems = null;

    /**
     * Views of the row bound most recently, overwritten on every bind.
     */
    private TextView label = null;
    private ImageView icon = null;
    private Integer textColor = null;
    private LayoutInflater inflater = null;

    public TextIconMenuChooserArrayAdapter(Context context, int textViewResourceId,
    		List<String> entryTexts, Map<String, Bitmap> entryTextIconMap, Map<String,Integer> entryTextBackgroundColorMap)
    {
        super(context, textViewResourceId);
        this.textViewResourceId = textViewResourceId;
        this.entryTexts = entryTexts;
        this.entryTextIconMap = entryTextIconMap;
        this.entryTextBackgroundColorMap = entryTextBackgroundColorMap;
        this.inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The maps are looked up by label text, so duplicate labels share one icon and one color.
        super.addAll(entryTexts);
    }
    
    public TextIconMenuChooserArrayAdapter(Context context, int textViewResourceId,
    		List<MenuItem> entryMenuItems) {
    	super(context, textViewResourceId);
        List<String> entryTexts = new ArrayList<String>();
    	this.entryMenuItems = entryMenuItems;
    	for(MenuItem menuItem : entryMenuItems) {
    		entryTexts.add(menuItem.getLabel());
    	}
        this.textViewResourceId = textViewResourceId;
        this.entryTexts = entryTexts;
        this.inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        super.addAll(entryTexts);
    }
    

    public void setTextColor(Integer color){
        this.textColor = color;
    }

    @Override
    public int getCount() {
        return entryTexts.size();
    }

    @Override
    public String getItem(int position) {
        return entryTexts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getDropDownView (int position, View convertView, ViewGroup parentView)
    {
        return getCustomView(position, convertView, parentView);
    }


    @Override
    public View getView (int position, View convertView, ViewGroup parentView)
    {
        return getCustomView(position, convertView, parentView);
    }

    public View getCustomView (int position, View convertView, ViewGroup parentView)
    {
        // A recycled row keeps whatever was set on it for an earlier position, unless a step below
        // sets that value again.
        if(convertView == null)
        {
            convertView = inflater.inflate(textViewResourceId, parentView, false);
        }

        this.label = (TextView)convertView.findViewById(R.id.menuEntryName);
        String entryLabel = entryTexts.get(position);
        label.setText(entryLabel);
        // Two lines by default. A label with no space is held to one line: it is ellipsized at the
        // end below API 26, or auto-sized from 10 to 15 sp in 2 sp steps from API 26.
        label.setLines(2);
        if(!entryLabel.contains(" ")) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setMaxLines(1);
            } else {
                //Use lower number for automatic reference font size cause labels will shrink (and longer labels will shrink even more)
                label.setMaxLines(1);
                label.setAutoSizeTextTypeUniformWithConfiguration(10,15, 2, TypedValue.COMPLEX_UNIT_SP);
            }
        } else {
            // Clears the ellipsis and auto-sizing that a recycled single-word row may carry.
            // setLines(2) above has already undone the one-line limit.
            label.setEllipsize(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                label.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            }
        }
        
        
        this.icon = (ImageView) convertView.findViewById(R.id.menuEntryIcon);
        // MenuItem's loader task compares this tag before setting the icon, so it must be set
        // before fillImageViewAsync runs.
        this.icon.setTag(position);
        this.iconBackground = (RelativeLayout) convertView.findViewById(R.id.menuEntryIconBackground);
        if(entryMenuItems != null) {
        	MenuItem entryMenuEntry = entryMenuItems.get(position);
        	entryMenuEntry.fillImageViewAsync(this.icon);
        	// MULTIPLY tints the background drawable by the item's color. The default color 0
        	// gives a fully transparent result.
        	iconBackground.getBackground().setColorFilter(entryMenuEntry.getBackgroundColor(), PorterDuff.Mode.MULTIPLY);

        	Integer fontColor = entryMenuEntry.getFontColor();
            if(fontColor != null){
                label.setTextColor(fontColor);
            }
        } else {
        	// A label missing from the icon map yields a null bitmap, which clears the icon. A
        	// missing color leaves a recycled row's previous filter in place.
        	this.icon.setImageBitmap(entryTextIconMap.get(entryTexts.get(position)));

        	Integer entryBackgroundColor = entryTextBackgroundColorMap.get(entryTexts.get(position));
            if(entryBackgroundColor != null){
            	iconBackground.getBackground().setColorFilter(entryBackgroundColor, PorterDuff.Mode.MULTIPLY);
            }
            if(textColor!= null){
                label.setTextColor(this.textColor);
            }
        }
        
        return convertView;
    }
}
