/*
 * Holds one row of a download list. It combines server fields (id, URL, labels, PDF flag) with
 * runtime state (header flag, download status string, progress, storage values, file name and
 * counter). The two constructors fill different subsets: the first sets the download-state fields,
 * the second sets fileName and counter. Anything else is set through the public fields or setters.
 * equals decides which stored entry a removal matches by comparing counter and id only, and
 * NameComparator orders rows by label.
 */
package com.sydavik.hypnosisapp.Pojo;

import java.util.Comparator;
import java.util.Objects;

public class DownlaodListModel {
    /**
     * Starts as "" for objects built here, but the first constructor overwrites it with its
     * argument, which may be null.
     */
    public String storage="";
    public String id;
    public String fileURL;
    public String lbl_downlaod_name;
    public String lbl_downlaod_desc;
    public String fileName;
    public String fileLocation;
    public boolean isHeader;
    public String isDownloading;
    public int progress=0;
    public String isPdfOrNot;
    public String multipleStorageFile;
    /**
     * One half of the equality key together with id; the first constructor leaves it 0.
     */
    public int counter;

    /**
     * Leaves fileName and fileLocation null and counter 0, so equals tells models built here apart
     * by id alone.
     */
    public DownlaodListModel(String id, String fileURL, String lbl_downlaod_name, String lbl_downlaod_desc, String isPdfOrNot, boolean isHeader, String isDownloading, int progress, String storage, String multipleStorageFile) {
        this.id = id;
        this.fileURL = fileURL;
        this.lbl_downlaod_name = lbl_downlaod_name;
        this.lbl_downlaod_desc = lbl_downlaod_desc;
        this.isPdfOrNot = isPdfOrNot;
        this.isHeader = isHeader;
        this.isDownloading = isDownloading;
        this.progress = progress;
        this.storage = storage;
        this.multipleStorageFile = multipleStorageFile;


    }

    /**
     * Leaves storage as "", progress 0 and isDownloading, multipleStorageFile and fileLocation
     * null. A model built here equals another only when both counter and id match.
     */
    public DownlaodListModel(String id, String fileURL, String lbl_downlaod_name, String lbl_downlaod_desc, String isPdfOrNot, boolean isHeader, String fileName,int counter) {
        this.id = id;
        this.fileURL = fileURL;
        this.lbl_downlaod_name = lbl_downlaod_name;
        this.lbl_downlaod_desc = lbl_downlaod_desc;
        this.isPdfOrNot = isPdfOrNot;
        this.isHeader = isHeader;
        this.fileName=fileName;
        this.counter = counter;

    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMultipleStorageFile() {
        return multipleStorageFile;
    }

    public void setMultipleStorageFile(String multipleStorageFile) {
        this.multipleStorageFile = multipleStorageFile;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public String getStorage() {
        return storage;
    }
    public void setStorage(String storage) {
        this.storage = storage;
    }
    public int getProgress() {
        return progress;
    }
    public void setProgress(int progress) {
        this.progress = progress;
    }
    public String getIsPdfOrNot() {
        return isPdfOrNot;
    }

    public void setIsPdfOrNot(String isPdfOrNot) {
        this.isPdfOrNot = isPdfOrNot;
    }

    public String getIsDownloading() {
        return isDownloading;
    }

    public void setIsDownloading(String isDownloading) {
        this.isDownloading = isDownloading;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getfileURL() {
        return fileURL;
    }

    public void setfileURL(String fileURL) {
        this.fileURL = fileURL;
    }

    public String getLbl_downlaod_name() {
        return lbl_downlaod_name;
    }

    public void setLbl_downlaod_name(String lbl_downlaod_name) {
        this.lbl_downlaod_name = lbl_downlaod_name;
    }

    public String getLbl_downlaod_desc() {
        return lbl_downlaod_desc;
    }

    public void setLbl_downlaod_desc(String lbl_downlaod_desc) {
        this.lbl_downlaod_desc = lbl_downlaod_desc;
    }

    /**
     * Compares only lbl_downlaod_name upper-cased. For example, "beta" and "Alpha" become "BETA"
     * and "ALPHA", so Alpha sorts first. Names differing only in case, such as "song" and "Song",
     * compare as 0, and id and other fields play no part.
     */
    public static Comparator<DownlaodListModel> NameComparator
            = new Comparator<DownlaodListModel>() {


        public int compare(DownlaodListModel s1, DownlaodListModel s2) {

            String name1 = s1.getLbl_downlaod_name().toUpperCase();
            String name2 = s2.getLbl_downlaod_name().toUpperCase();

            //ascending order, ignoring case
            return name1.compareTo(name2);
        }};

    // Two models are equal when their counters and ids match
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null)
            return false;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // model.
        if (getClass() != o.getClass())
            return false;

        DownlaodListModel other = (DownlaodListModel) o;
        // Comparing the counters through their decimal strings gives the same result as comparing
        // the ints: 3 becomes "3" on both sides, and ignoring case changes nothing for digits.
        // Objects.equals treats two null ids as equal, so two models with counter 0 and null id
        // match. fileURL, name, progress and the other fields are ignored.
        if (!String.valueOf(this.counter).equalsIgnoreCase(String.valueOf(other.counter)) || !Objects.equals(id, other.id)) {
            return false;
        }

        return true;
    }
}
