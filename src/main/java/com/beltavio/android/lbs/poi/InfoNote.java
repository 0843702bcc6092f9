/*
 * Holds one note attached to a point of interest: a label, optional text, an optional picture
 * wrapped in a LabelledImage, and optional references to picture, text, sound, video and PDF
 * files. Every file setter given a non-null file overwrites the shared fileName, so the most
 * recently set file decides both the sort order in compareTo and the date that
 * getNoteCreationDateString parses from that name. The formatted date is computed once and cached.
 * freeMemory passes through to the picture so its cached bitmap and file reference can be dropped.
 */
package com.beltavio.android.lbs.poi;

import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.io.File;
import java.util.Date;

public class InfoNote implements Comparable<InfoNote> {

    private int id;

    private String label;
    private String textNote;
    private LabelledImage picNote;
    /**
     * Null until getNoteCreationDateString first runs; after that the cached text is returned even
     * if fileName changes later.
     */
    private String creationDateString;
    /**
     * Last non-null file name given to any setter wins; for example setSoundFile followed by
     * setPdfFile leaves the PDF's name here.
     */
    private String fileName;
    private File bigPicFile;
    private File textFile;
    private File soundFile;
    private File videoFile;
    private File pdfFile;
    private int picRotation = 0;

    /**
     * These endings line up with LabelledImage.evaluateMimeType, which maps .png to PNG, .m4v to
     * MPEG video, .3gp to the MP3 audio type, .txt to HTML text and .pdf to PDF.
     */
    public static final String PICTURE_FILE_ENDING_STRING = ".png";
    public static final String VIDEO_FILE_ENDING_STRING = ".m4v";
    public static final String SOUND_FILE_ENDING_STRING = ".3gp";
    public static final String TEXT_FILE_ENDING_STRING = ".txt";
    public static final String PDF_FILE_ENDING_STRING = ".pdf";

    /**
     * Every file field starts null, so each has*Note check is false and fileName stays null until
     * a setter supplies one.
     */
    public InfoNote(String inLabel) {
        label = inLabel;
    }

    public InfoNote(String inLabel, LabelledImage inPicNote) {
        label = inLabel;
        picNote = inPicNote;
    }

    public void setInfoNoteID(int aID) {
        id = aID;
    }

    public int getInfoNoteID() {
        return id;
    }

    public void setSoundFile(File aFile) {
        soundFile = aFile;
        if(aFile != null){
            fileName = aFile.getName();
        }
    }

    public File getSoundFile() {
        return soundFile;
    }

    public void setVideoFile(File aFile) {
        videoFile = aFile;
        if(aFile != null) {
            fileName = aFile.getName();
        }
    }

    public File getVideoFile() {
        return videoFile;
    }

    public void setTextNote(String aTextNote) {
        textNote = aTextNote;
    }

    public String getTextNote() {
        return textNote;
    }

    /**
     * The rotation is only stored here and read back through getPictureRotation.
     */
    public void setPicNote(LabelledImage aPicNote, int aRotation) {
        picNote = aPicNote;
        picRotation = aRotation;
        if(picNote != null) {
            // getDataFile on a database-backed image writes the blob to a temporary file on first
            // call, so setting a picture can cause disk I/O.
            File picFile = picNote.getDataFile();
            if (picFile != null) {
                fileName = picFile.getName();
            }
        }
    }

    public LabelledImage getPicNote() {
        return picNote;
    }

    public void setPdfFile(File aFile) {
        pdfFile = aFile;
        if(aFile != null) {
            fileName = aFile.getName();
        }
    }

    public File getPdfFile() {
        return pdfFile;
    }


    public void setInfoNoteLabel(String aLabel) {
        label = aLabel;
    }

    public String getInfoNoteLabel() {
        return label;
    }

    /**
     * Answers from bigPicFile, not picNote, so a note given only a LabelledImage reports false
     * here.
     */
    public boolean hasPicNote() {
        return bigPicFile != null;
    }

    public int getPictureRotation() {
        return picRotation;
    }

    public boolean hasTextNote() {
        return textNote != null;
    }

    public boolean hasSoundNote() {
        return soundFile != null;
    }

    public boolean hasVideoNote() {
        return videoFile != null;
    }

    public boolean hasPdfNote() {
        return pdfFile != null;
    }


    public void setBigPictureFile(File aFile) {
        bigPicFile = aFile;
        if(aFile != null) {
            fileName = aFile.getName();
        }
    }

    public File getBigPictureFile() {
        return bigPicFile;
    }

    public void setTextFile(File aFile) {
        textFile = aFile;
        if(aFile != null) {
            fileName = aFile.getName();
        }
    }

    public File getTextFile() {
        return textFile;
    }

    /**
     * Releases the picture's cached bitmap and data file reference; the file fields of this note
     * are left untouched.
     */
    public void freeMemory(){
        if(picNote != null){
            picNote.freeMemory();
        }
    }

    public String getNoteCreationDateString(){
        if(creationDateString == null){
            String creationDatePart = "";
            creationDateString = "";
            if(fileName != null){
                // A name like "<stamp>_photo.png" yields "<stamp>" as the first part; a name with
                // no underscore yields the whole name.
                String[] fileNameSplit = fileName.split("_");
                // String.split drops trailing empty parts, so a name made only of underscores
                // gives an empty array and the part stays empty.
                if(fileNameSplit.length > 0){
                    creationDatePart = fileNameSplit[0];
                }
            }
            Date creationDate = AndroidTaskProvider.getDateFromTimeStamp(creationDatePart);
            // If formatting throws, the string stays empty and is cached, so later calls return it
            // without retrying.
            try {
                creationDateString = AndroidTaskProvider.getLocalFormattedTimeStamp(creationDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return creationDateString;
    }

    @Override
    public String toString(){
        return "InfoNote{" +
                "id=" + id +
                ", label='" + label + '\'' +
                ", textNote='" + textNote + '\'' +
                ", picNote=" + picNote +
                ", creationDateString='" + creationDateString + '\'' +
                ", fileName='" + fileName + '\'' +
                ", bigPicFile=" + bigPicFile +
                ", textFile=" + textFile +
                ", soundFile=" + soundFile +
                ", videoFile=" + videoFile +
                ", pdfFile=" + pdfFile +
                ", picRotation=" + picRotation +
                '}';
    }

    @Override
    public int compareTo(InfoNote another) {
        // Notes lacking a file name come before named ones and compare as equal among themselves.
        if(fileName != null && another != null && another.fileName != null) {
            // Plain String ordering, so names that begin with a sortable timestamp come out in
            // time order.
            return fileName.compareTo(another.fileName);
        }
        // Exactly one side has a name here; if this note has none it returns -1, if only this one
        // has a name it returns 1.
        if(another != null && (fileName != null || another.fileName != null)) {
            return fileName == null ? -1 : 1;
        }
        // Also reached when another is null, which is treated as equal.
        return 0;
    }
}
