/*
 * Feeds a ListView with the info notes of the current POI, ordered by descending note ID, and
 * turns each row into an interactive note card. setInfoNotes refills the backing list and notifies
 * the view. getView recycles row views through a ViewHolder, chooses which text to show, and wires
 * the row's image, share, delete and edit controls through setupButtons. Those listeners work on
 * the note's files on disk: they open or share them through a chooser intent, delete them after a
 * confirmation, or rewrite companion text files from an edit dialog. After a delete or a save, the
 * activity's view controller is asked to invalidate the info screen list. The adapter methods are
 * synchronized on the adapter, so a list swap cannot run at the same time as a row read.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.InfoNote;
import com.beltavio.android.lbs.poi.LabelledImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class NoteListAdapter extends BaseAdapter {
	
	private final String TAG = "NoteListAdapter";
	private final BELTAVIOLbsBaseActivity lbsController;
	/**
	 * The same list instance is kept and refilled by setInfoNotes, so getCount, getItem and
	 * getView read the latest sorted snapshot.
	 */
	private List<InfoNote> infoNotes = new ArrayList<InfoNote>();
	private ListView listView;
	
	public NoteListAdapter(final ListView listView, final BELTAVIOLbsBaseActivity lbsActivity) {
		this.listView = listView;
		this.lbsController = lbsActivity;
	}
	
	/**
	 * Replaces the contents with the map's values, sorted by descending note ID. A null map leaves
	 * the list empty. notifyDataSetChanged runs in both cases, so the ListView redraws even when
	 * the list was only cleared.
	 */
	public synchronized void setInfoNotes(final Map<Integer, InfoNote> noteMap) {
		infoNotes.clear();
		if (null != noteMap) {
			infoNotes.addAll(noteMap.values());
			Collections.sort(infoNotes, new Comparator<InfoNote>() {
				@Override
				public int compare(final InfoNote lhs, final InfoNote rhs) {
					// The result is positive when rhs has the larger ID, which puts larger IDs
					// first: IDs 3, 7, 5 end up as 7, 5, 3.
					return rhs.getInfoNoteID() -  lhs.getInfoNoteID() ;
				}
			});
		}
		notifyDataSetChanged();
	}

	@Override
	public synchronized int getCount() {
		return infoNotes.size();
	}

	@Override
	public synchronized Object getItem(final int position) {
		return infoNotes.get(position);
	}

	@Override
	public synchronized long getItemId(final int position) {
		// The row position serves as the ID, so an ID refers to a different note after
		// setInfoNotes reorders or changes the list.
		return position;
	}

	@Override
	public synchronized View getView(final int position, View convertView, final ViewGroup parent) {
		// Only a freshly inflated row gets a ViewHolder. A recycled row reuses the holder stored
		// in its tag, so every convertView passed back must have come from this method.
		if (null == convertView) {
			convertView = lbsController.getLayoutInflater().inflate(R.layout.note_list_row, null);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) convertView.findViewById(R.id.noteTextView);
			viewHolder.editButton = convertView.findViewById(R.id.btnEditNoteFrame);
			viewHolder.delButton = convertView.findViewById(R.id.btnDeleteNoteFrame);
			viewHolder.shareButton = convertView.findViewById(R.id.btnShareNoteFrame);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.noteImageView);
			viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.noteDate);
			convertView.setTag(viewHolder);
		}
		
		final InfoNote currentInfoNote = infoNotes.get(position);
		final ViewHolder currentViewHolder = (ViewHolder)convertView.getTag();
		((ViewHolder)convertView.getTag()).imageView.setTag(position);
		// Listeners are reattached on every bind because a recycled row would otherwise keep
		// closures over the note it showed before.
		setupButtons(currentInfoNote, currentViewHolder);
		
		// media without text shows the label, text with or without media shows the text
		if ((currentInfoNote.hasPicNote() || currentInfoNote.hasSoundNote() || currentInfoNote.hasVideoNote() || currentInfoNote.hasPdfNote()) &&
				!currentInfoNote.hasTextNote()) {
			// Media-only note: its label stands in for the text, and the image view is made
			// visible and given the picture note.
			currentViewHolder.fillNoteWithData(currentInfoNote.getInfoNoteLabel(), currentInfoNote.getNoteCreationDateString(), 
					currentInfoNote.getPicNote(), currentInfoNote.getPictureRotation());
		} else if (currentInfoNote.hasTextNote() && 
				(!currentInfoNote.hasPicNote() && !currentInfoNote.hasSoundNote() && !currentInfoNote.hasVideoNote() && !currentInfoNote.hasPdfNote())) {
			// Text-only note: the two-argument fill hides the image view and shows the text file's
			// content.
			currentViewHolder.fillNoteWithData(currentInfoNote.getTextNote(), currentInfoNote.getNoteCreationDateString());		
		} else if ((currentInfoNote.hasPicNote() || currentInfoNote.hasSoundNote() || currentInfoNote.hasVideoNote() || currentInfoNote.hasPdfNote()) && 
				currentInfoNote.hasTextNote()) {
			// Media plus text: the text is shown together with the picture.
			currentViewHolder.fillNoteWithData(currentInfoNote.getTextNote(), currentInfoNote.getNoteCreationDateString(), currentInfoNote.getPicNote(), 
					currentInfoNote.getPictureRotation());		
		} else {
			// Reached only when the note has neither text nor media; the row then keeps whatever
			// the view held before.
			Log.e(TAG, "Data storage logic failed for " + currentInfoNote);
		}
		return convertView;
	}
	
	private void setupButtons(final InfoNote currentInfoNote, final ViewHolder  currentViewHolder) {
		// Opens the note's main file in an external viewer. The first match wins, in the order
		// picture, sound, video, pdf, text, so a note with a picture and text opens the picture.
		currentViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				File fileToOpen = null;
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				String type = null;
				
				if (currentInfoNote.hasPicNote()) {
					fileToOpen = currentInfoNote.getBigPictureFile();
					type = "image/*";
					intent.setType(type);
				} else if (currentInfoNote.hasSoundNote()) {
					fileToOpen = currentInfoNote.getSoundFile();
					type = "audio/*";
					intent.setType(type);
				} else if (currentInfoNote.hasVideoNote()) {
					fileToOpen = currentInfoNote.getVideoFile();
					type = "video/*";
					intent.setType(type);
				} else if (currentInfoNote.hasPdfNote()) {
					fileToOpen = currentInfoNote.getPdfFile();
					type = "application/pdf";
					intent.setType(type);
				} else if (currentInfoNote.hasTextNote()) {
					fileToOpen = currentInfoNote.getTextFile();
					type = "text/plain";
					intent.setType(type);
				} else {
					Log.e(TAG, "unknown MIME type: " + type);
				}
				
				Uri uri = null;
				if (Build.VERSION.SDK_INT > 23) {
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Context context = AndroidTaskProvider.getActivityContext();
					uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", fileToOpen);
				} else {
					uri = Uri.fromFile(fileToOpen);
				}
	
				intent.setData(uri);
				 
				try {
					// The chooser is started from the activity context held by
					// AndroidTaskProvider, with an empty title.
					AndroidTaskProvider.getActivityContext().startActivity(Intent.createChooser(intent, ""));
				} catch (final ActivityNotFoundException e) {
					// Tell the user that no app can show this file
					AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.no_application_for_viewing_found));
					e.printStackTrace();
				}
			}
		});
		// Builds an ACTION_SEND intent whose subject is the notes label plus the current POI's
		// label, and whose EXTRA_TEXT is the note's text.
		currentViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent sendIntent = new Intent();
				
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, AndroidTaskProvider.getString(R.string.notes_tab_indicator) + ": " + 
						lbsController.getCurrentPoi().getLabel());
				sendIntent.putExtra(Intent.EXTRA_TEXT, currentInfoNote.getTextNote());
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				String type = null;
				File fileToOpen = null;
				
				// As in the open action, a note with both text and media shares the media, and its
				// text travels along in EXTRA_TEXT. Only a text note is shared as text/plain.
				if (currentInfoNote.hasPicNote()) {
					fileToOpen = currentInfoNote.getBigPictureFile();
					type = "image/*";
					sendIntent.setType(type);
				} else if (currentInfoNote.hasSoundNote()) {
					fileToOpen = currentInfoNote.getSoundFile();
					type = "audio/*";
					sendIntent.setType(type);
				} else if (currentInfoNote.hasVideoNote()) {
					fileToOpen = currentInfoNote.getVideoFile();
					type = "video/*";
					sendIntent.setType(type);
				} else if (currentInfoNote.hasTextNote() && !currentInfoNote.hasPdfNote()) {
					type = "text/plain";
					sendIntent.setType(type);
				} else if (currentInfoNote.hasPdfNote()) {
					fileToOpen = currentInfoNote.getPdfFile();
					type = "application/pdf";
					sendIntent.setType(type);
				}
				
				// Only a note with a file gets EXTRA_STREAM; a text-only note is shared through
				// EXTRA_TEXT alone. On newer APIs, setFlags replaces the flags added earlier with
				// the same single read grant.
				if (null != fileToOpen) {
					Uri uri = null;
					if (Build.VERSION.SDK_INT > 23) {
						sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						Context context = AndroidTaskProvider.getActivityContext();
						uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", fileToOpen);
					} else {
						uri = Uri.fromFile(fileToOpen);
					}

					sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
				}
				final Context currentActivity = AndroidTaskProvider.getActivityContext();
				currentActivity.startActivity(Intent.createChooser(sendIntent, 
						AndroidTaskProvider.getString(R.string.share_via)));
			}
		});
		// Asks for confirmation, then deletes every file the note has and clears the matching
		// references on the note object.
		currentViewHolder.delButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(lbsController);
				dialogBuilder.setTitle(lbsController.getString(R.string.note_delete_title));
				dialogBuilder.setMessage(lbsController.getString(R.string.note_delete_message));
				dialogBuilder.setPositiveButton(lbsController.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						if (currentInfoNote.hasPicNote()) {
							deleteFileFromSDCard(currentInfoNote.getBigPictureFile());
							currentInfoNote.setBigPictureFile(null);
							// A picture note clears both the big-file reference and the picture
							// itself, resetting the rotation to 0.
							currentInfoNote.setPicNote(null, 0);
						}
						if (currentInfoNote.hasTextNote()) {
							deleteFileFromSDCard(currentInfoNote.getTextFile());
							currentInfoNote.setTextFile(null);
						}
						if (currentInfoNote.hasSoundNote()) {
							deleteFileFromSDCard(currentInfoNote.getSoundFile());
							currentInfoNote.setSoundFile(null);
						}
						if (currentInfoNote.hasVideoNote()) {
							deleteFileFromSDCard(currentInfoNote.getVideoFile());
							currentInfoNote.setVideoFile(null);
						}
						if (currentInfoNote.hasPdfNote()) {
							deleteFileFromSDCard(currentInfoNote.getPdfFile());
							currentInfoNote.setPdfFile(null);
						}
						// The list is rebuilt through the view controller rather than by editing
						// infoNotes directly.
						lbsController.getViewController().invalidateInfoScreenList();
					}
				});
				dialogBuilder.setNegativeButton(lbsController.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface di, final int arg1) {
						// Do nothing
					}
				});
				dialogBuilder.show();
			}
		});
		currentViewHolder.editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				showTextEditor(currentInfoNote, currentViewHolder);				
			}
		});

		// Made clickable so that a tap on the text opens the same editor as the edit button.
		currentViewHolder.textView.setClickable(true);
		currentViewHolder.textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				showTextEditor(currentInfoNote, currentViewHolder);			
			}
		});
	}
	
	/**
	 * Shows a dialog prefilled with the note's text and saves the edited text into the note's text
	 * file and into a .txt sibling of each media file. Line breaks are stored as <br/>, and
	 * Html.fromHtml turns them back into breaks when the text is loaded or shown.
	 */
	public void showTextEditor(final InfoNote currentInfoNote, final ViewHolder viewHolder) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(lbsController);
		builder.setTitle(lbsController.getString(R.string.note_edit_title));
		
		final View editTextDialogLayout = lbsController.getLayoutInflater().inflate(R.layout.input_text_layout, null);
		
		final EditText input = (EditText) editTextDialogLayout.findViewById(R.id.inputText);	
		input.setHint(AndroidTaskProvider.getString(R.string.text_note_message));
		// getTextFromNote reads the text file; for a note without one it falls back to the row's
		// displayed text, which is the label for media-only notes.
		input.setText(Html.fromHtml(getTextFromNote(currentInfoNote, viewHolder)));
		
		final View btnClearText = editTextDialogLayout.findViewById(R.id.clearInputText);
		btnClearText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View clickedView) {
				input.setText("");
			}
		});

		builder.setView(editTextDialogLayout);

		builder.setPositiveButton(lbsController.getString(R.string.save), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Example: "a\nb" is saved as "a<br/>b".
				final String textNote = input.getText().toString().replaceAll("\\n", "<br/>");
				
				// An existing text file is overwritten in place.
				if (currentInfoNote.hasTextNote()) {
					final File textNoteFile = currentInfoNote.getTextFile();
					writeTextFileToSD(textNoteFile, textNote);
				} 
				
				if (currentInfoNote.hasPicNote()) {
					// The .txt path comes from swapping the extension, for example photo.png
					// becomes photo.txt; the blocks below do the same for .3gp, .m4v and .pdf.
					// String.replace swaps every occurrence of the extension in the path, not only
					// the last one.
					final String newFilePath = currentInfoNote.getBigPictureFile().toString().replace(".png", ".txt");
					final File fileTxtNote = new File(newFilePath);
					try {
						// createNewFile returns false for a file that already exists;
						// writeTextFileToSD truncates and writes it either way.
						fileTxtNote.createNewFile();
						writeTextFileToSD(fileTxtNote, textNote);
					} catch (final IOException e) {
						Log.e(TAG, "failed to write file: " + fileTxtNote);
					}
				} else {
					Log.e(TAG, "Data storage logic failed");
				}
				if (currentInfoNote.hasSoundNote()) {
					final String newFilePath = currentInfoNote.getSoundFile().toString().replace(".3gp", ".txt");
					final File fileTxtNote = new File(newFilePath);
					try {
						fileTxtNote.createNewFile();
						writeTextFileToSD(fileTxtNote, textNote);
					} catch (final IOException e) {
						Log.e(TAG, "failed to write file: " + fileTxtNote);
					}
				} else {
					Log.e(TAG, "Data storage logic failed");
				}
				if (currentInfoNote.hasVideoNote()) {
					final String newFilePath = currentInfoNote.getVideoFile().toString().replace(".m4v", ".txt");
					final File fileTxtNote = new File(newFilePath);
					try {
						fileTxtNote.createNewFile();
						writeTextFileToSD(fileTxtNote, textNote);
					} catch (final IOException e) {
						Log.e(TAG, "failed to write file: " + fileTxtNote);
					}
				} else {
					Log.e(TAG, "Data storage logic failed");
				}
				if (currentInfoNote.hasPdfNote()) {
					final String newFilePath = currentInfoNote.getPdfFile().toString().replace(".pdf", ".txt");
					final File fileTxtNote = new File(newFilePath);
					try {
						fileTxtNote.createNewFile();
						writeTextFileToSD(fileTxtNote, textNote);
					} catch (final IOException e) {
						Log.e(TAG, "failed to write file: " + fileTxtNote);
					}
				} else {
					Log.e(TAG, "Data storage logic failed");
				}
				lbsController.getViewController().invalidateInfoScreenList();
			}

		});
		builder.setNegativeButton(lbsController.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// nothing
			}
		});
		
		final AlertDialog dialog = builder.create();
		// Focus and the ALWAYS_VISIBLE soft-input mode are set before show, so the keyboard opens
		// together with the dialog.
		input.requestFocus();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		dialog.show();
	}
	
	/**
	 * Plays the file once through a new MediaPlayer, using the same FileProvider or file-URI split
	 * as the open action. prepare() runs synchronously, and an IOException is only logged.
	 */
	private void playSound(final File soundFile) {
        final MediaPlayer mPlayer = new MediaPlayer();

        try {
        	Uri soundURI = null;
			if (Build.VERSION.SDK_INT > 23) {
				Context context = AndroidTaskProvider.getActivityContext();
				soundURI = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", soundFile);
    		} else {
    			soundURI = Uri.fromFile(soundFile);
    		}
        	mPlayer.setDataSource(AndroidTaskProvider.getActivityContext(), soundURI);
            mPlayer.prepare();
            mPlayer.start();
        } catch (final IOException e) {
            Log.e(TAG, "prepare() failed");
        }
	}
	
	/**
	 * PrintWriter(File) creates or truncates the file, and the text is written with no trailing
	 * newline. Its FileNotFoundException is an IOException, so it is caught here.
	 */
	private void writeTextFileToSD(final File textNoteFile, final String textNote) {
		try {
			PrintWriter out = new PrintWriter(textNoteFile);
			out.write(textNote);
		    out.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns whether the file itself was deleted. The parent directory is deleted too when
	 * listFiles returns null or an empty array.
	 */
	private boolean deleteFileFromSDCard(final File fileToDelete) {
		final boolean success = fileToDelete.delete();

		// remove the folder once it is empty
		final File[] filesLeftInFolder = fileToDelete.getParentFile().listFiles();
		if (!(null != filesLeftInFolder && filesLeftInFolder.length != 0)) {
			fileToDelete.getParentFile().delete();
		}
		return success;
	}
	
	/**
	 * Lines are joined with nothing between them, so raw line breaks in the file are lost; saved
	 * text carries its breaks as <br/> instead. On any read error the result stays "".
	 */
	private String getTextFromNote(final InfoNote noteObject, final ViewHolder viewHolder) {
		String noteText = "";
		if (noteObject.hasTextNote()) {
			try {
				FileInputStream fis = new FileInputStream(noteObject.getTextFile());
				InputStreamReader isr = new InputStreamReader(fis);

			    BufferedReader bufferedReader = new BufferedReader(isr);
			    StringBuilder sb = new StringBuilder();
			    String line = bufferedReader.readLine();
			    while (null != line) {
			        sb.append(line);
			        line = bufferedReader.readLine();
			    }
			    noteText = sb.toString();
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}			
		} else {
			noteText = viewHolder.textView.getText().toString();
		}
		
		return noteText;
	}
	
	/**
	 * Caches a row's child views so that recycled rows skip repeated findViewById calls.
	 */
	static class ViewHolder {
		private View delButton;
		private View shareButton;
		private View editButton;
		private TextView textView;
		private ImageView imageView;
		private TextView dateTextView;
		
		/**
		 * Text-only variant: hides the image and clears the position tag that getView set on it.
		 */
		private void fillNoteWithData(final String noteDescription, final String noteDate) {
			textView.setText(Html.fromHtml(noteDescription), BufferType.EDITABLE);
			dateTextView.setText(noteDate);
			imageView.setVisibility(View.GONE);
			imageView.setTag(null);
			imageView.invalidate();
			textView.invalidate();
		}
		
		/**
		 * Image variant: the picture loads asynchronously into the image view, which keeps the row
		 * position in its tag.
		 */
		private void fillNoteWithData(final String noteDescription, final String noteDate, final LabelledImage picNote, final int rotation) {
			textView.setText(Html.fromHtml(noteDescription), BufferType.EDITABLE);
			dateTextView.setText(noteDate);
			imageView.setVisibility(View.VISIBLE);
			picNote.fillImageViewAsynchronoulsy(imageView);
			imageView.invalidate();
			textView.invalidate();
		}
		
	}
	
}
