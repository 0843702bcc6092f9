package com.beltavio.android.lbs.poi;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import at.ixdavan.bauinf.db.mapping.AbstractFileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.MimeType.TYPE;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds HTML text with files placed before and after it, and groups those files by media type as
 * labelled images.
 */
public class FileTextContent {
	/**
	 * Shared across instances and set once on first use to half the screen, e.g. 1080x1920 gives
	 * 540x960.
	 */
	public static float IMAGE_SCALE = -1f;
	public static int IMAGE_WIDTH = -1;
	public static int IMAGE_HEIGHT = -1;
	private static final int NO_RES_INT = -1;
	protected String textContentHtml;
	protected Spanned textContentSpanned;
	protected List<? extends AbstractFileStore> filesBeforeTextContent;
	protected List<? extends AbstractFileStore> filesAfterTextContent;
	public enum FilePlacement {
		BEFORE_TEXT_CONTENT,
		AFTER_TEXT_CONTENT;
	}

	public String getTextContentHtml() {
		return textContentHtml;
	}

	public Spanned getTextContentHtmlSpanned() {
		if (textContentSpanned == null && textContentHtml != null) {
			// Cast assumes Html.fromHtml returns a SpannableStringBuilder.
			SpannableStringBuilder builder = (SpannableStringBuilder) Html.fromHtml(textContentHtml);
			if (builder != null){
				textContentSpanned = trimSpannable(builder);
			}
		}
		return textContentSpanned;
	}

    /**
     * Strips leading and trailing newlines in place, keeping the spans on the remaining text;
     * all-newline text becomes empty.
     */
    private SpannableStringBuilder trimSpannable(SpannableStringBuilder spannable) {
		String spannableAsString = spannable.toString();
		int trimFront = 0;
		while(spannableAsString.length() > 0 && spannableAsString.startsWith("\n")) {
			spannableAsString = spannableAsString.substring(1);
			trimFront++;
		}
		int trimEnd = 0;
		while(spannableAsString.length() > 0 && spannableAsString.endsWith("\n")) {
			spannableAsString = spannableAsString.substring(0, spannableAsString.length()-1);
			trimEnd++;
		}
		// Front is cut first, so the end offset uses the shortened length.
		spannable = spannable.delete(0, trimFront);
		spannable = spannable.delete(spannable.length() - trimEnd, spannable.length());
		return spannable;
	}

	/**
	 * Returns the image files (GIF, JPEG, PNG) at the given placement as labelled images.
	 *
	 * @param filePlacement the file placement (either before or after the text content)
	 * @return a new <code>List</code>, empty if no matching files are set at this position
	 */
	public List<LabelledImage> getImageCollection(FilePlacement filePlacement) {
		return getImageCollection(getFilesAt(filePlacement));
	}

	/**
	 * Returns the audio files (MP3) at the given placement as labelled images.
	 *
	 * @param filePlacement the file placement (either before or after the text content)
	 * @return a new <code>List</code>, empty if no matching files are set at this position
	 */
	public List<LabelledImage> getAudioCollection(FilePlacement filePlacement) {
		return getAudioCollection(getFilesAt(filePlacement));
	}

	/**
	 * Returns the video files (MPEG) at the given placement as labelled images.
	 *
	 * @param filePlacement the file placement (either before or after the text content)
	 * @return a new <code>List</code>, empty if no matching files are set at this position
	 */
	public List<LabelledImage> getVideoCollection(FilePlacement filePlacement) {
		return getVideoCollection(getFilesAt(filePlacement));
	}

	/**
	 * Returns the document files (PDF, HTML, plain text) at the given placement as labelled images.
	 *
	 * @param filePlacement the file placement (either before or after the text content)
	 * @return a new <code>List</code>, empty if no matching files are set at this position
	 */
	public List<LabelledImage> getDocumentCollection(FilePlacement filePlacement) {
		return getDocumentCollection(getFilesAt(filePlacement));
	}

	private List<LabelledImage> getImageCollection(List<? extends AbstractFileStore> files) {
		return getLabelledCollection(files, TYPE.imageGIF, TYPE.imageJPEG, TYPE.imagePNG);
	}

	private List<LabelledImage> getAudioCollection(List<? extends AbstractFileStore> files) {
		return getLabelledCollection(R.drawable.play_sound, files, TYPE.audioMp3);
	}

	private List<LabelledImage> getVideoCollection(List<? extends AbstractFileStore> files) {
		return getLabelledCollection(R.drawable.play_video, files, TYPE.videoMPEG);
	}

	/**
	 * Result lists PDFs first, then HTML, then plain text, each with its own symbol image.
	 */
	private List<LabelledImage> getDocumentCollection(List<? extends AbstractFileStore> files) {
		List<LabelledImage> collection = new ArrayList<LabelledImage>();
		List<LabelledImage> subCollection = getLabelledCollection(
				R.drawable.show_documents_pdf_symbol,
				files, TYPE.applicationPDF);
		collection.addAll(subCollection);
		subCollection = getLabelledCollection(
				R.drawable.show_documents_html_symbol,
				files, TYPE.textHTML);
		collection.addAll(subCollection);
		subCollection = getLabelledCollection(
				R.drawable.show_documents_txt_symbol,
				files, TYPE.textPLAIN);
		collection.addAll(subCollection);
		return collection;
	}

	/**
	 * Returns the files matching the given types as labelled images without a resource image.
	 * @param files
	 * @param typesCollection
	 * @return
	 */
	private List<LabelledImage> getLabelledCollection(
			List<? extends AbstractFileStore> files,
			TYPE... typesCollection) {
		return getLabelledCollection(NO_RES_INT, files, typesCollection);
	}

	/**
	 * Returns the files matching the given types as labelled images, scaled to the screen size.
	 * @param fillImageResourceId
	 * @param files
	 * @param typesCollection
	 * @return
	 */
	private List<LabelledImage> getLabelledCollection(
			int fillImageResourceId, //NO_RES_INT if no resource image should be used
			List<? extends AbstractFileStore> files,
			TYPE... typesCollection) {
		// Frees memory before building images, which can be large.
		AndroidTaskProvider.freeMemory();
		// IMAGE_HEIGHT below zero marks the sizes as not yet computed.
		if (IMAGE_HEIGHT < 0) {//init this once; screen size values are determined here
			IMAGE_SCALE = 0.5f;
			IMAGE_WIDTH = (int) (AndroidTaskProvider.getScreenWidth() * IMAGE_SCALE);
			IMAGE_HEIGHT = (int) (AndroidTaskProvider.getScreenHeight() * IMAGE_SCALE);
		}
		List<LabelledImage> collection = new ArrayList<LabelledImage>();
		List<AbstractFileStore> typeFileCollection = getAbstractFilesCollection(files, typesCollection);
		LabelledImage labelledImage;
		for (AbstractFileStore typeFile : typeFileCollection) {
			// With a resource id the file is shown by that symbol instead of its own image.
			if (fillImageResourceId != NO_RES_INT) {
				labelledImage = new LabelledImage(
						fillImageResourceId,
						IMAGE_WIDTH, IMAGE_HEIGHT,
						typeFile);
			} else {
				labelledImage = new LabelledImage(typeFile, IMAGE_WIDTH, IMAGE_HEIGHT);
			}
			collection.add(labelledImage);
		}
		return collection;
	}

	public boolean hasFiles(FilePlacement filePlacement) {
		List<? extends AbstractFileStore> files = getFilesAt(filePlacement);
		return files != null && files.size() > 0;
	}

	/**
	 * Returns null for a placement whose list was never set.
	 */
	private List<? extends AbstractFileStore> getFilesAt(FilePlacement filePlacement) {
		List<? extends AbstractFileStore> results = null;
		switch (filePlacement) {
			case BEFORE_TEXT_CONTENT:
				results = filesBeforeTextContent;
				break;
			case AFTER_TEXT_CONTENT:
				results = filesAfterTextContent;
				break;
		}
		return results;
	}

	/**
	 * Returns the files whose mime type matches one of the given types.
	 * </p>If <code>validFiles</code> is <code>null</code> or has no matching
	 * file entries at all, an empty <code>List</code> is returned.
	 *
	 * @param validFiles the original file collection
	 * @param typesCollection the type(s) that are allowed
	 * @return the new, matching file collection, never <code>null</code>
	 */
	private List<AbstractFileStore> getAbstractFilesCollection(
			List<? extends AbstractFileStore> validFiles,
			TYPE... typesCollection) {

		List<AbstractFileStore> typeFileCollection = new ArrayList<AbstractFileStore>();
		if (validFiles != null) {
			MimeType mimeType;
			for (AbstractFileStore abstractFiles : validFiles) {
				mimeType = abstractFiles.getMimeType();
				boolean equalsTypes = false;
				for (TYPE type : typesCollection) {
					// Stops at the first matching type, so each file is added only once.
					equalsTypes |= mimeType.equals(type.getInstance());
					if (equalsTypes) {
						break;
					}
				}
				if (equalsTypes) {
					typeFileCollection.add(abstractFiles);
				}
			}
		}
		return typeFileCollection;
	}
}
