package xss.it.pdf.annotations;

import com.daldevo.it.pdf.LicenseErrors;

/**
 * A file attachment annotation: the attached file's name, content and description, plus
 * the icon name.
 */
public final class PdfFileAttachmentAnnotation extends PdfMarkupAnnotation {
    private String fileName = "";
    /**
     * An empty array by default, so fileSize is 0 and fileBytes returns an empty copy until a file
     * is stored.
     */
    private byte[] fileBytes = new byte[0];
    private String description = "";
    private String iconName = "";

    public PdfFileAttachmentAnnotation() {
        super("FileAttachment");
    }

    /**
     * The attached file name.
     */
    public String fileName() {
        return fileName;
    }

    /**
     * The icon name, or the empty string when absent.
     */
    public String iconName() {
        return iconName;
    }

    public void setIconName(String name) {
        throw LicenseErrors.licenseException("PdfFileAttachmentAnnotation.setIconName");
    }

    /**
     * The size in bytes of the attached file.
     */
    public int fileSize() {
        return fileBytes.length;
    }

    /**
     * A copy of the attached file's content.
     */
    public byte[] fileBytes() {
        // The clone keeps callers from changing the stored content through the returned array.
        return fileBytes.clone();
    }

    /**
     * The file description, or the empty string when absent.
     */
    public String description() {
        return description;
    }

    public PdfFileAttachmentAnnotation attachFile(String fileName, byte[] bytes) {
        throw LicenseErrors.licenseException("PdfFileAttachmentAnnotation.attachFile");
    }

    public PdfFileAttachmentAnnotation attachFile(String fileName, byte[] bytes, String description) {
        throw LicenseErrors.licenseException("PdfFileAttachmentAnnotation.attachFile");
    }

    void storeFile(String fileName, byte[] fileBytes) {
        this.fileName = fileName;
        // The array is kept as passed, not copied, so later writes to it by the caller show in
        // fileBytes.
        this.fileBytes = fileBytes;
    }

    void storeDescription(String description) {
        this.description = description;
    }

    void storeIconName(String iconName) {
        this.iconName = iconName;
    }
}
